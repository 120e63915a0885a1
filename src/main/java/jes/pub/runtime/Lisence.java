package jes.pub.runtime;

public class Lisence {
	private Lisence() {
	}

	/**
	 * The text is not read. Every call gives a new instance whose getMode() is null.
	 */
	public static Lisence valueOf(String text) {
		return new Lisence();
	}

	// A mode is given only for a licence the maker issued that can be verified; no maker key is available
	// here (none may be made), so no licence verifies and ReportControl falls back to "普通使用".
	public String getMode() {
		return null;
	}
}
