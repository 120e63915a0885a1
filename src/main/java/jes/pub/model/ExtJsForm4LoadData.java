package jes.pub.model;

public class ExtJsForm4LoadData<T> {
	/**
	 * Always true: there is no setter, so a load result cannot report failure.
	 */
	private boolean success = true;
	private T data;

	public boolean isSuccess() {
		return success;
	}

	public T getData() {
		return data;
	}

	// Object: one caller passes an element of a raw List
	@SuppressWarnings("unchecked")
	public void setData(Object data) {
		this.data = (T) data;
	}
}
