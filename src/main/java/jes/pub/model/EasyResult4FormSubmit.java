/*
 * The outcome of a form submit as a success flag and a message.
 */
package jes.pub.model;

public class EasyResult4FormSubmit {
	/**
	 * Starts as true, so the no-argument constructor reports success until setSuccess(false) is
	 * called.
	 */
	private boolean success = true;
	private String msg;

	public EasyResult4FormSubmit() {
	}

	public EasyResult4FormSubmit(boolean success, String msg) {
		this.success = success;
		this.msg = msg;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
