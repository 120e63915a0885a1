package jes.beehive.model;

public class Constant {

	public enum WHETHER {
		Y, N
	}

	/** Keys of the values kept in a CalcContext. */
	public enum CALC_CONTEXT_ATTR {
		/**
		 * The constant names are used as keys. Renaming one changes the key under which values are
		 * stored and read.
		 */
		errorMsg, calcResult, bankIds
	}
}
