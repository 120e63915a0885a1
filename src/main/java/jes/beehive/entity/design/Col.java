/*
 * Holds one column's design and converts it to and from a '#'-separated info text using Cell's
 * join, parts, text and num helpers. The info carries only the editable fields, so
 * setPropertyByInfo leaves caliberId, realColNum and oldColId as they were.
 */
package jes.beehive.entity.design;

/**
 * A column of a caliber (BEEHIVE_COLUMN); realColNum is the 1-based sheet column, colWidth the VARCHAR length of its
 * column in the report's physical table. unit and precisionNum -1 mean "inherit". oldColId (not stored) is the id
 * before a rename in the column grid.
 */
public class Col {
	/**
	 * Used as the initial width and also whenever an info text gives a width that is missing, zero
	 * or negative.
	 */
	static final int DEFAULT_WIDTH = 100;

	private String caliberId;
	private String colId;
	/**
	 * Not part of the info text, so setPropertyByInfo leaves it as it was.
	 */
	private String oldColId;
	private int realColNum;
	private String colName;
	private String dataType;
	private String viewFormat;
	private String readOnly;
	private int unit = -1;
	private int precisionNum = -1;
	private String expendFlag;
	private int colWidth = DEFAULT_WIDTH;

	public Col() {
	}

	public Col(String caliberId, String colId, int realColNum) {
		this.caliberId = caliberId;
		this.colId = colId;
		this.realColNum = realColNum;
	}

	/**
	 * unit, precisionNum and colWidth keep their defaults of -1, -1 and DEFAULT_WIDTH.
	 */
	public Col(String caliberId, String colId, int realColNum, String colName, String dataType, String readOnly,
			String viewFormat, String expendFlag) {
		this(caliberId, colId, realColNum);
		this.colName = colName;
		this.dataType = dataType;
		this.readOnly = readOnly;
		this.viewFormat = viewFormat;
		this.expendFlag = expendFlag;
	}

	/**
	 * colId#dataType#unit#precisionNum#viewFormat#readOnly#expendFlag#colWidth#colName ('%' and '#' in texts as %25,
	 * %23).
	 */
	public String getInfo() {
		// Null fields become empty parts. For example, colId C1, dataType N, unit -1 and nothing
		// else set gives C1#N#-1#-1####100#.
		return Cell.join(colId, dataType, unit, precisionNum, viewFormat, readOnly, expendFlag, colWidth, colName);
	}

	public void setPropertyByInfo(String info) {
		// Expects nine parts, with part 4 (viewFormat) taking any surplus.
		// C1#N#-1#2#a#b#Y#E#120#Nm splits into ten, so a#b becomes viewFormat and every later part
		// shifts back one. Shorter texts are kept as split, and their missing parts read as null
		// or -1.
		String[] p = Cell.parts(info, 9, 4);
		colId = Cell.text(p, 0);
		dataType = Cell.text(p, 1);
		unit = Cell.num(p, 2);
		precisionNum = Cell.num(p, 3);
		viewFormat = Cell.text(p, 4);
		readOnly = Cell.text(p, 5);
		expendFlag = Cell.text(p, 6);
		// num uses Integer.parseInt, so a non-numeric unit, precision or width throws
		// NumberFormatException here.
		int width = Cell.num(p, 7);
		colWidth = width > 0 ? width : DEFAULT_WIDTH;
		colName = Cell.text(p, 8);
	}

	public String getCaliberId() {
		return caliberId;
	}

	public void setCaliberId(String caliberId) {
		this.caliberId = caliberId;
	}

	public String getColId() {
		return colId;
	}

	public void setColId(String colId) {
		this.colId = colId;
	}

	public String getOldColId() {
		return oldColId;
	}

	public void setOldColId(String oldColId) {
		this.oldColId = oldColId;
	}

	public int getRealColNum() {
		return realColNum;
	}

	public void setRealColNum(int realColNum) {
		this.realColNum = realColNum;
	}

	public String getColName() {
		return colName;
	}

	public void setColName(String colName) {
		this.colName = colName;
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

	public int getColWidth() {
		return colWidth;
	}

	public void setColWidth(int colWidth) {
		this.colWidth = colWidth;
	}
}
