package jes.beehive.entity.design;

import java.util.Arrays;

/**
 * The style of one cell of a caliber (BEEHIVE_CELL). unit and precisionNum -1 (and empty texts) mean "inherit from
 * the row, the column, the report". rowNum/colNum (1-based) are not stored.
 */
public class Cell {
	private String caliberId;
	private String rowId;
	private String colId;
	private int rowNum;
	private int colNum;
	private String dataType;
	private int unit = -1;
	private int precisionNum = -1;
	private String viewFormat;
	private String readOnly;
	private String inReport;

	public Cell() {
	}

	public Cell(String caliberId, String rowId, String colId) {
		this.caliberId = caliberId;
		this.rowId = rowId;
		this.colId = colId;
	}

	/** dataType#unit#precisionNum#viewFormat#readOnly#inReport; a default cell gives N#-1#-1##N#Y. */
	public String getInfo() {
		// inReport defaults to "Y" only in the text; the field itself stays null.
		return getCompileInfo() + "#" + def(inReport, "Y");
	}

	/** The info without inReport. */
	public String getCompileInfo() {
		// Unset unit and precisionNum are written as -1, so they read back as -1 (inherit).
		return join(def(dataType, "N"), unit, precisionNum, viewFormat, def(readOnly, "N"));
	}

	public void setPropertyByInfo(String info) {
		// Six parts are expected. Any surplus from an unescaped '#' goes into part 3 (viewFormat).
		String[] p = parts(info, 6, 3);
		dataType = text(p, 0);
		// Non-numeric text here throws NumberFormatException.
		unit = num(p, 1);
		precisionNum = num(p, 2);
		viewFormat = text(p, 3);
		readOnly = text(p, 4);
		inReport = text(p, 5);
	}

	private static String def(String s, String d) {
		return s == null || s.isEmpty() ? d : s;
	}

	/** Joins the values with '#'; null as "", and '%' and '#' inside a text as %25 and %23. */
	static String join(Object... values) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			Object v = values[i];
			// '%' must be escaped before '#'. Otherwise the '%' of a fresh %23 would be escaped
			// again into %2523.
			sb.append(i == 0 ? "" : "#").append(v == null ? "" : v.toString().replace("%", "%25").replace("#", "%23"));
		}
		return sb.toString();
	}

	/** Splits info at '#' into count parts; surplus parts (a '#' written as such) stay in part free. */
	static String[] parts(String info, int count, int free) {
		// The -1 limit keeps trailing empty parts, so every field stays at its index. A shorter
		// info is returned as is, and text/num read the missing parts as null/-1.
		String[] p = info.split("#", -1);
		int extra = p.length - count;
		if (extra <= 0) {
			return p;
		}
		String[] q = new String[count];
		for (int i = 0; i < count; i++) {
			// For example count 6, free 3 and "a#b#c#d#e#f#g" (7 parts, extra 1) give a, b, c,
			// "d#e", f, g.
			q[i] = i < free ? p[i] : i > free ? p[i + extra] : String.join("#", Arrays.copyOfRange(p, free, free + extra + 1));
		}
		return q;
	}

	/** Part i of a split info text, decoded; null when missing or empty. */
	static String text(String[] p, int i) {
		// Decoding runs in reverse order of encoding: %23 first, then %25. So a literal "%23",
		// stored as "%2523", comes back unchanged.
		return i < p.length && !p[i].isEmpty() ? p[i].replace("%23", "#").replace("%25", "%") : null;
	}

	/** Part i as a number; -1 when missing or empty. */
	static int num(String[] p, int i) {
		// Surrounding spaces are ignored. Any other non-numeric text throws NumberFormatException.
		return i < p.length && !p[i].trim().isEmpty() ? Integer.parseInt(p[i].trim()) : -1;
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

	public int getRowNum() {
		return rowNum;
	}

	public void setRowNum(int rowNum) {
		this.rowNum = rowNum;
	}

	public int getColNum() {
		return colNum;
	}

	public void setColNum(int colNum) {
		this.colNum = colNum;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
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

	public String getInReport() {
		return inReport;
	}

	public void setInReport(String inReport) {
		this.inReport = inReport;
	}
}
