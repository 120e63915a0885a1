/*
 * A user's id and department id, with plain getters and setters; Login carries one as the
 * signed-in user.
 */
package jes.pub.entity;

public class User {
	private String userId;
	private String departId;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getDepartId() {
		return departId;
	}

	public void setDepartId(String departId) {
		this.departId = departId;
	}
}
