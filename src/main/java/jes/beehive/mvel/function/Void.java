package jes.beehive.mvel.function;

/** The result of a formula that yields nothing. */
public final class Void {
	/**
	 * The only instance, since the constructor is private; compare by identity.
	 */
	public static final Void VOID = new Void();

	private Void() {
	}

	@Override
	public String toString() {
		return "VOID";
	}
}
