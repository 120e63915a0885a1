/*
 * Session data for a signed-in user: user id, institution id and the User entity; LoginManager
 * keeps one per thread.
 */
package jes.pub.runtime;

import jes.pub.entity.User;

public class Login {
	private String userId;
	private String instId;
	private User user;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getInstId() {
		return instId;
	}

	public void setInstId(String instId) {
		this.instId = instId;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
}
