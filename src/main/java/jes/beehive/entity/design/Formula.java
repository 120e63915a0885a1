/*
 * Plain bean for one formula row. ReportDefine files each formula under a FormulaKey copied from
 * its five key fields. It spreads a formula that has no rowId or no colId over every row or column
 * of its caliber.
 */
package jes.beehive.entity.design;

/**
 * A formula of a caliber (BEEHIVE_FORMULA). Key: caliberId, rowId, colId, calcType (the operate id), groupId;
 * a null rowId or colId makes it a column or row formula.
 */
public class Formula {
	private String caliberId;
	private String rowId;
	private String colId;
	/**
	 * Holds the operate id. ReportDefine groups formulas by this value, so it is the type passed
	 * to getFormulasByType and getFormulaAsRow.
	 */
	private String calcType;
	/**
	 * Part of the key, so two formulas for the same cell and type can differ only by group.
	 */
	private String groupId;
	private String needMemo;
	private String systemFlag;
	private String enabled;
	private String type;
	private String content;
	private String contentDesc;

	public Formula() {
	}

	/**
	 * The other fields stay null; pass null for rowId or colId to build a column or row formula.
	 */
	public Formula(String caliberId, String rowId, String colId) {
		this.caliberId = caliberId;
		this.rowId = rowId;
		this.colId = colId;
	}

	public String getCaliberId() {
		return caliberId;
	}

	public void setCaliberId(String caliberId) {
		this.caliberId = caliberId;
	}

	public String getRowId() {
		return rowId;
	}

	public void setRowId(String rowId) {
		this.rowId = rowId;
	}

	public String getColId() {
		return colId;
	}

	public void setColId(String colId) {
		this.colId = colId;
	}

	public String getCalcType() {
		return calcType;
	}

	public void setCalcType(String calcType) {
		this.calcType = calcType;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getNeedMemo() {
		return needMemo;
	}

	public void setNeedMemo(String needMemo) {
		this.needMemo = needMemo;
	}

	public String getSystemFlag() {
		return systemFlag;
	}

	public void setSystemFlag(String systemFlag) {
		this.systemFlag = systemFlag;
	}

	public String getEnabled() {
		return enabled;
	}

	public void setEnabled(String enabled) {
		this.enabled = enabled;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContentDesc() {
		return contentDesc;
	}

	public void setContentDesc(String contentDesc) {
		this.contentDesc = contentDesc;
	}
}
