/*
 * An institution's id and name, filled by InstMapper through the column aliases instId and
 * instName of its recursive query.
 */
package jes.pub.entity;

public class Inst {
	private String instId;
	private String instName;

	public String getInstId() {
		return instId;
	}

	public void setInstId(String instId) {
		this.instId = instId;
	}

	public String getInstName() {
		return instName;
	}

	public void setInstName(String instName) {
		this.instName = instName;
	}
}
