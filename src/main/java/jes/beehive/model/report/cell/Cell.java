package jes.beehive.model.report.cell;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Formula;
import jes.beehive.entity.design.Row;
import jes.utils.StringUtil;

/**
 * A crossing of a row and a column: its design, the values it leaves unset taken from its row, its column and its
 * report (as ReportDesignService.getCell does; a data type set nowhere is "N", as in a default cell's info), its departments and its formulas by calc type.
 */
public class Cell {
	private final Row row;
	private final Col col;
	private String dataType;
	private String viewFormat;
	private String readOnly;
	private String inReport;
	private int unit;
	private int precisionNum;
	private String deptId;
	private final Map<String, List<Formula>> formulas = new LinkedHashMap<String, List<Formula>>();

	/**
	 * Each unset value falls back to the row, then the column: design, row, column, and for unit
	 * and precision also the report. For example, a design unit that is unset, a blank row unit
	 * and a column unit of 1000 give a unit of 1000. row and col must not be null. report may be
	 * null, and then unit or precision can stay -1.
	 */
	public Cell(jes.beehive.entity.design.Cell design, Row row, Col col, jes.beehive.entity.design.Report report) {
		this.row = row;
		this.col = col;
		if (design != null) {
			dataType = design.getDataType();
			viewFormat = design.getViewFormat();
			readOnly = design.getReadOnly();
			inReport = design.getInReport();
			// num throws NumberFormatException on text that is not a number.
			unit = num(design.getUnit());
			precisionNum = num(design.getPrecisionNum());
		} else {
			// -1 marks a value as unset so that the fallbacks below run.
			unit = -1;
			precisionNum = -1;
		}
		// "N" is the last fallback, so dataType is never null. viewFormat and readOnly can still
		// be null.
		dataType = first(dataType, row.getDataType(), col.getDataType(), "N");
		viewFormat = first(viewFormat, row.getViewFormat(), col.getViewFormat());
		readOnly = first(readOnly, row.getReadOnly(), col.getReadOnly());
		// inReport does not fall back to the row or column: empty means "Y".
		if (StringUtil.isEmpty(inReport))
			inReport = "Y";
		// A 0 from the design is a real value and stops the fallback. Only -1, meaning missing or
		// blank, goes on.
		if (unit == -1)
			unit = num(row.getUnit());
		if (unit == -1)
			unit = num(col.getUnit());
		if (unit == -1 && report != null)
			unit = num(report.getBaseUnit());
		if (precisionNum == -1)
			precisionNum = num(row.getPrecisionNum());
		if (precisionNum == -1)
			precisionNum = num(col.getPrecisionNum());
		if (precisionNum == -1 && report != null)
			precisionNum = num(report.getPrecisionNum());
	}

	/**
	 * Returns the first non-empty value, or null when all are empty.
	 */
	private static String first(String... values) {
		for (String v : values)
			if (!StringUtil.isEmpty(v))
				return v;
		return null;
	}

	/** A number that may come as int, Integer, Short or text; -1 (unset) when missing. */
	private static int num(Object o) {
		if (o instanceof Number)
			return ((Number) o).intValue();
		if (o == null || StringUtil.isBlank(o.toString()))
			return -1;
		return Integer.parseInt(o.toString().trim());
	}

	public Row getRow() {
		return row;
	}

	public Col getCol() {
		return col;
	}

	public String getRowId() {
		return row.getRowId();
	}

	public String getColId() {
		return col.getColId();
	}

	public String getDataType() {
		return dataType;
	}

	public String getViewFormat() {
		return viewFormat;
	}

	public String getReadOnly() {
		return readOnly;
	}

	public String getInReport() {
		return inReport;
	}

	public int getUnit() {
		return unit;
	}

	public int getPrecisionNum() {
		return precisionNum;
	}

	public String getDeptId() {
		return deptId;
	}

	public void setDeptId(String deptId) {
		this.deptId = deptId;
	}

	/** The cell's formulas by calc type (mutable). */
	public Map<String, List<Formula>> getFormulas() {
		return formulas;
	}

	public boolean isNumeric() {
		return "N".equals(dataType);
	}

	public boolean isReadOnly() {
		return "Y".equals(readOnly);
	}

	public boolean isInReport() {
		// Anything but "N", null included, counts as in the report.
		return !"N".equals(inReport);
	}

	/** Any view format but "T" is a percentage (as CellStyleTDHandler shows it). */
	public boolean isPercentage() {
		return StringUtil.isNotBlank(viewFormat) && !isThousandth();
	}

	/** View format "T": per mille. */
	public boolean isThousandth() {
		return "T".equals(viewFormat);
	}

	/**
	 * Whether the user's department may fill this cell: the cell's departments if it has some, else the report's
	 * (reportDeptId, comma separated), else anyone.
	 */
	public boolean deptFlag(String reportDeptId, String userDeptId) {
		// The cell's departments replace the report's and are not merged with them. With deptId
		// "D1, D2", user "D2" matches because each entry is trimmed; userDeptId itself is not
		// trimmed. A null user matches only when there are no departments.
		String depts = StringUtil.isBlank(deptId) ? reportDeptId : deptId;
		if (StringUtil.isBlank(depts))
			return true;
		for (String d : depts.split(","))
			if (d.trim().equals(userDeptId))
				return true;
		return false;
	}
}
