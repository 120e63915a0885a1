package jes.tools.frequence;

public enum FrequenceType {
	D("日"), M("月"), Q("季"), H("半年"), Y("年");

	private final String name;

	FrequenceType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** the type for its letter; null for null or an unknown letter */
	public static FrequenceType getTypeByString(String code) {
		if (code == null) {
			return null;
		}
		for (FrequenceType t : values()) {
			// Matches the constant's letter, trimmed and case-insensitive, never the text from
			// getName.
			if (t.name().equalsIgnoreCase(code.trim())) {
				return t;
			}
		}
		return null;
	}
}
