package jes.beehive.model.report.reportdata;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import jes.beehive.model.report.Report;
import jes.beehive.model.report.cell.CellValue;
import jes.utils.StringUtil;

/** The values of one report for one data date and institution, keyed rowId#colId. */
public class ReportData {
	private final Report report;
	private final String dataDate;
	private final String instId;
	/**
	 * Insertion order is kept, so getValues returns the values in put order.
	 */
	private final Map<String, CellValue> values = new LinkedHashMap<String, CellValue>();

	public ReportData(Report report, String dataDate, String instId) {
		this.report = report;
		this.dataDate = dataDate;
		this.instId = instId;
	}

	/** Puts a cell's value; a value without a cell (a formula on no cell of the report) is ignored. */
	public void put(CellValue value) {
		// A null value is ignored as well.
		if (value == null || value.getCell() == null)
			return;
		// get builds the key with the same safeJoin, so a put and a lookup by the same ids meet.
		// Putting the same cell again replaces the earlier value.
		values.put(StringUtil.safeJoin(value.getCell().getRowId(), value.getCell().getColId()), value);
	}

	public CellValue get(String rowId, String colId) {
		return values.get(StringUtil.safeJoin(rowId, colId));
	}

	public Collection<CellValue> getValues() {
		return values.values();
	}

	public Report getReport() {
		return report;
	}

	public String getDataDate() {
		return dataDate;
	}

	public String getInstId() {
		return instId;
	}
}
