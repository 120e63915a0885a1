/*
 * Holds one audit record as plain strings: operation type, date-time, user, object and its key,
 * subsystem id and content. AuditLogService copies each field into the matching column of
 * JES_AUDIT_LOG, so a field added here is stored only once that insert names it.
 */
package jes.pub.entity;

public class AuditLog {
	private String operType;
	/**
	 * Kept as text rather than a date type, so its format is whatever the caller sets, and it is
	 * stored unchanged.
	 */
	private String operDateTime;
	private String operUser;
	private String operObject;
	private String operObjectKey;
	private String ssId;
	private String operContent;

	public String getOperType() {
		return operType;
	}

	public void setOperType(String operType) {
		this.operType = operType;
	}

	public String getOperDateTime() {
		return operDateTime;
	}

	public void setOperDateTime(String operDateTime) {
		this.operDateTime = operDateTime;
	}

	public String getOperUser() {
		return operUser;
	}

	public void setOperUser(String operUser) {
		this.operUser = operUser;
	}

	public String getOperObject() {
		return operObject;
	}

	public void setOperObject(String operObject) {
		this.operObject = operObject;
	}

	public String getOperObjectKey() {
		return operObjectKey;
	}

	public void setOperObjectKey(String operObjectKey) {
		this.operObjectKey = operObjectKey;
	}

	public String getSsId() {
		return ssId;
	}

	public void setSsId(String ssId) {
		this.ssId = ssId;
	}

	public String getOperContent() {
		return operContent;
	}

	public void setOperContent(String operContent) {
		this.operContent = operContent;
	}
}
