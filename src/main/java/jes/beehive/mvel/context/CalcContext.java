package jes.beehive.mvel.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.beehive.entity.design.Formula;
import jes.beehive.model.Constant.CALC_CONTEXT_ATTR;
import jes.beehive.model.report.cell.Cell;
import jes.beehive.model.report.reportdata.ReportData;
import jes.ioc.s.beehive.ReportService;

/** The state of a calculation on one report's data; bound to a thread by Engine.getContextInstance. */
public class CalcContext {
	private final TaskContext taskContext;
	private final ReportData reportData;
	/**
	 * Holds the errorMsg list from the start; calcResult appears only with the first recorded
	 * result.
	 */
	private final Map<String, Object> values = new HashMap<String, Object>();
	/** Data of other reports at the same date and institution (null: none valid then). */
	private final Map<String, ReportData> otherData = new HashMap<String, ReportData>();
	private Formula formula;
	private int rowNum;
	private Cell cell;
	private boolean record;
	private boolean batch;

	public CalcContext(TaskContext taskContext, ReportData reportData) {
		this.taskContext = taskContext;
		this.reportData = reportData;
		values.put(CALC_CONTEXT_ATTR.errorMsg.name(), new ArrayList<String>());
	}

	public Object get(String key) {
		return values.get(key);
	}

	public void putValue(String key, Object value) {
		values.put(key, value);
	}

	/** Appends a message to the list under errorMsg. */
	@SuppressWarnings("unchecked")
	public void addError(String msg) {
		List<String> l = (List<String>) values.get(CALC_CONTEXT_ATTR.errorMsg.name());
		// The list is made again if putValue replaced it with null. Any other non-list value under
		// that key makes the cast fail.
		if (l == null) {
			l = new ArrayList<String>();
			values.put(CALC_CONTEXT_ATTR.errorMsg.name(), l);
		}
		l.add(msg);
	}

	/** Appends a reference to the list under calcResult when the context records. */
	@SuppressWarnings("unchecked")
	public void addResult(CalcResult result) {
		// When record is false, results are dropped and calcResult is never created.
		if (!record)
			return;
		List<CalcResult> l = (List<CalcResult>) values.get(CALC_CONTEXT_ATTR.calcResult.name());
		if (l == null) {
			l = new ArrayList<CalcResult>();
			values.put(CALC_CONTEXT_ATTR.calcResult.name(), l);
		}
		l.add(result);
	}

	/** The data of another report at this context's date and institution, null when that report is not valid then. */
	public ReportData getOtherData(String reportId) {
		// containsKey rather than a null check, so a cached null is not fetched again.
		if (!otherData.containsKey(reportId)) {
			ReportService service = ReportService.getInstance();
			// With no ReportService instance the report counts as missing, and that stays cached
			// for this context.
			otherData.put(reportId, service == null ? null : service.getReportData(reportId, getDataDate(), getInstId()));
		}
		return otherData.get(reportId);
	}

	public TaskContext getTaskContext() {
		return taskContext;
	}

	public ReportData getReportData() {
		return reportData;
	}

	public String getReportId() {
		return reportData.getReport().getReportId();
	}

	public String getDataDate() {
		return reportData.getDataDate();
	}

	public String getInstId() {
		return reportData.getInstId();
	}

	public Formula getFormula() {
		return formula;
	}

	public void setFormula(Formula formula) {
		this.formula = formula;
	}

	public int getRowNum() {
		return rowNum;
	}

	public void setRowNum(int rowNum) {
		this.rowNum = rowNum;
	}

	public Cell getCell() {
		return cell;
	}

	public void setCell(Cell cell) {
		this.cell = cell;
	}

	public boolean isRecord() {
		return record;
	}

	public void setRecord(boolean record) {
		this.record = record;
	}

	public boolean isBatch() {
		return batch;
	}

	public void setBatch(boolean batch) {
		this.batch = batch;
	}
}
