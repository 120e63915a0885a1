/*
 * Immutable holder of an operate's id and name, with maxGroup and startGroup as int; all four
 * values are fixed by the constructor.
 */
package jes.beehive.entity.design;

/** An operate type as the formula editors list it. */
public class FormulaType {
	private final String operId;
	private final String operName;
	private final int maxGroup;
	private final int startGroup;

	public FormulaType(String operId, String operName, int maxGroup, int startGroup) {
		this.operId = operId;
		this.operName = operName;
		this.maxGroup = maxGroup;
		this.startGroup = startGroup;
	}

	public String getOperId() {
		return operId;
	}

	public String getOperName() {
		return operName;
	}

	public int getMaxGroup() {
		return maxGroup;
	}

	public int getStartGroup() {
		return startGroup;
	}
}
