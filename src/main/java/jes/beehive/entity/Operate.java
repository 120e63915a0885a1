/*
 * Holds one operate type as plain fields with a getter and setter each. Nothing here checks or
 * links the values, so callers read back exactly what was set.
 */
package jes.beehive.entity;

/** An operate (formula) type, a row of BEEHIVE_OPERATE: calc, verify, warning, calc_reports, total. */
public class Operate {
	private String operId;
	private String operName;
	private String simpleName;
	/**
	 * Kept as text, while FormulaType has int fields of the same name, so moving a value there
	 * takes a parse.
	 */
	private String maxGroup;
	private String startGroup;
	private String systemFlag;
	/**
	 * Primitive, so an unset flag reads as false.
	 */
	private boolean saveVerify;

	public String getOperId() {
		return operId;
	}

	public void setOperId(String operId) {
		this.operId = operId;
	}

	public String getOperName() {
		return operName;
	}

	public void setOperName(String operName) {
		this.operName = operName;
	}

	public String getSimpleName() {
		return simpleName;
	}

	public void setSimpleName(String simpleName) {
		this.simpleName = simpleName;
	}

	public String getMaxGroup() {
		return maxGroup;
	}

	public void setMaxGroup(String maxGroup) {
		this.maxGroup = maxGroup;
	}

	public String getStartGroup() {
		return startGroup;
	}

	public void setStartGroup(String startGroup) {
		this.startGroup = startGroup;
	}

	public String getSystemFlag() {
		return systemFlag;
	}

	public void setSystemFlag(String systemFlag) {
		this.systemFlag = systemFlag;
	}

	public boolean isSaveVerify() {
		return saveVerify;
	}

	public void setSaveVerify(boolean saveVerify) {
		this.saveVerify = saveVerify;
	}
}
