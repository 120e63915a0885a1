/*
 * Holds one row's design and converts it to and from a '#'-separated info text with Cell's
 * helpers. It uses the same scheme as Col, but with no width. The info omits caliberId, realRowNum
 * and oldRowId, so setPropertyByInfo keeps them as they were.
 */
package jes.beehive.entity.design;

/**
 * A row of a caliber (BEEHIVE_ROW); realRowNum is the 1-based sheet row. unit and precisionNum -1 mean "inherit".
 * oldRowId (not stored) is the id before a rename in the row grid.
 */
public class Row {
	private String caliberId;
	private String rowId;
	private String oldRowId;
	private int realRowNum;
	private String rowName;
	private String dataType;
	private String viewFormat;
	private String readOnly;
	/**
	 * -1 is written as -1 and reads back as -1, so "inherit" survives a round trip through the
	 * info text. An unset text also survives, as an empty part that reads back as null.
	 */
	private int unit = -1;
	private int precisionNum = -1;
	private String expendFlag;

	public Row() {
	}

	public Row(String caliberId, String rowId, int realRowNum) {
		this.caliberId = caliberId;
		this.rowId = rowId;
		this.realRowNum = realRowNum;
	}

	/**
	 * unit and precisionNum keep -1; viewFormat, readOnly and expendFlag stay null.
	 */
	public Row(String caliberId, String rowId, int realRowNum, String rowName, String dataType) {
		this(caliberId, rowId, realRowNum);
		this.rowName = rowName;
		this.dataType = dataType;
	}

	/** rowId#dataType#unit#precisionNum#viewFormat#readOnly#expendFlag#rowName ('%' and '#' in texts as %25, %23). */
	public String getInfo() {
		// The name goes through join on its own, so a name A#B is written A%23B. Row R1 with
		// dataType N and nothing else set gives R1#N#-1#-1####A%23B.
		return getCompileInfo() + "#" + Cell.join(rowName);
	}

	/** The info without the row name. */
	public String getCompileInfo() {
		// Two rows that differ only in name give the same text here.
		return Cell.join(rowId, dataType, unit, precisionNum, viewFormat, readOnly, expendFlag);
	}

	public void setPropertyByInfo(String info) {
		// Expects eight parts, with viewFormat taking any surplus. Extra pieces from an unescaped
		// '#' join into viewFormat and the parts after it shift back, so rowName stays last.
		String[] p = Cell.parts(info, 8, 4);
		rowId = Cell.text(p, 0);
		dataType = Cell.text(p, 1);
		unit = Cell.num(p, 2);
		precisionNum = Cell.num(p, 3);
		viewFormat = Cell.text(p, 4);
		readOnly = Cell.text(p, 5);
		expendFlag = Cell.text(p, 6);
		rowName = Cell.text(p, 7);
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

	public String getOldRowId() {
		return oldRowId;
	}

	public void setOldRowId(String oldRowId) {
		this.oldRowId = oldRowId;
	}

	public int getRealRowNum() {
		return realRowNum;
	}

	public void setRealRowNum(int realRowNum) {
		this.realRowNum = realRowNum;
	}

	public String getRowName() {
		return rowName;
	}

	public void setRowName(String rowName) {
		this.rowName = rowName;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getViewFormat() {
		return viewFormat;
	}

	public void setViewFormat(String viewFormat) {
		this.viewFormat = viewFormat;
	}

	public String getReadOnly() {
		return readOnly;
	}

	public void setReadOnly(String readOnly) {
		this.readOnly = readOnly;
	}

	public int getUnit() {
		return unit;
	}

	public void setUnit(int unit) {
		this.unit = unit;
	}

	public int getPrecisionNum() {
		return precisionNum;
	}

	public void setPrecisionNum(int precisionNum) {
		this.precisionNum = precisionNum;
	}

	public String getExpendFlag() {
		return expendFlag;
	}

	public void setExpendFlag(String expendFlag) {
		this.expendFlag = expendFlag;
	}
}
