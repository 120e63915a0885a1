package jes.ioc.s.beehive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.stereotype.Service;

import jes.beehive.entity.Operate;
import jes.beehive.entity.design.Caliber;
import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.DeptCell;
import jes.beehive.entity.design.Formula;
import jes.beehive.entity.design.Row;
import jes.beehive.model.report.Report;
import jes.beehive.model.report.ReportDefine;
import jes.beehive.model.report.ReportGlobalConfig;
import jes.beehive.model.report.cell.Cell;
import jes.beehive.model.report.cell.CellValue;
import jes.beehive.model.report.reportdata.ReportData;
import jes.ioc.dao.beehive.ReportMapper;
import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.StringUtil;

/** Reports with their caliber's design, and their data in the physical tables. */
@Service
public class ReportService {
	private static final Logger logger = Logger.getLogger(ReportService.class);
	private static ReportService instance;

	private ReportMapper reportMapper;
	@Autowired
	private ReportOperateService reportOperateService;
	/** Reports by reportId@date. */
	private final Map<String, Report> cache = new ConcurrentHashMap<String, Report>();

	@Autowired
	public void setReportMapper(ReportMapper reportMapper) {
		this.reportMapper = reportMapper;
		// This publishes the bean for static access, so getInstance() returns null until the
		// mapper is injected.
		instance = this;
	}

	/** The bean, for the formula functions. */
	public static ReportService getInstance() {
		return instance;
	}

	/** The report with the design of the caliber (rows, columns, cells, departments, formulas of every type). */
	public Report getReportFromDB(String caliberId) {
		Caliber caliber = reportMapper.getCaliberById(caliberId);
		if (caliber == null)
			return null;
		jes.beehive.entity.design.Report report = reportMapper.getReportById(caliber.getReportId());
		if (report == null)
			return null;
		List<Row> rows = reportMapper.getRows(caliberId);
		List<Col> cols = reportMapper.getCols(caliberId);
		Map<String, String> depts = new HashMap<String, String>();
		List<DeptCell> used = reportMapper.deptCellGroup(caliberId);
		// Department cells are read per row and column pair, one query each. This happens only
		// when the caliber has any department cells at all.
		if (used != null && !used.isEmpty()) {
			for (Row r : rows) {
				for (Col c : cols) {
					List<String> ids = new ArrayList<String>();
					for (DeptCell d : reportMapper.getDeptCell(caliberId, r.getRowId(), c.getColId()))
						ids.add(d.getDeptId());
					// Only cells with departments get an entry, e.g. "D1,D2" under rowId#colId, in
					// the mapper's order.
					if (!ids.isEmpty())
						depts.put(StringUtil.safeJoin(r.getRowId(), c.getColId()), String.join(",", ids));
				}
			}
		}
		List<Formula> formulas = new ArrayList<Formula>();
		// Formulas of every operation type are gathered in SORT_NO order. A null list from the
		// mapper adds none.
		for (Operate o : reportOperateService.getAllOperateList()) {
			List<Formula> l = reportMapper.getFormulaByType(caliberId, o.getOperId());
			if (l != null)
				formulas.addAll(l);
		}
		return new Report(report, new ReportDefine(caliber, report, rows, cols, reportMapper.getCells(caliberId), depts, formulas));
	}

	/** The report with the caliber valid at date, null when none; cached until clearReportCache(). */
	public Report getReport(String reportId, String date) {
		// For example, report R1 at date D gives key "R1@D". Each distinct date string is its own
		// entry, even under one caliber.
		String key = reportId + "@" + date;
		Report report = cache.get(key);
		// A null result is not cached, so a report with no valid caliber is looked up again on
		// every call. Two threads missing at once both read the database.
		if (report == null && (report = findReport(reportId, date)) != null)
			cache.put(key, report);
		return report;
	}

	/** The report with the caliber valid at date as stored, null when none. */
	private Report findReport(String reportId, String date) {
		for (Caliber c : reportMapper.getCalibersNoTemplate(reportId)) {
			// Dates are compared as strings, so they must share one fixed-width format. Both ends
			// are inclusive, and an empty end date leaves the range open. The first caliber in the
			// mapper's order wins.
			if (c.getStartDate().compareTo(date) <= 0 && (StringUtil.isEmpty(c.getEndDate()) || date.compareTo(c.getEndDate()) <= 0))
				return getReportFromDB(c.getCaliberId());
		}
		return null;
	}

	public void clearReportCache() {
		cache.clear();
	}

	/**
	 * The report's data at the date for the institution: the stored rows of its physical table (none when the table
	 * does not exist yet), then the given values keyed rowId#colId (other keys are ignored).
	 */
	public ReportData buildReportDataNoCache(Report report, String dataDate, String instId, Map<String, String> values) {
		ReportData data = new ReportData(report, dataDate, instId);
		ReportDefine define = report.getReportDefine();
		// Stored rows go in first. The given values are put afterwards, cell by cell.
		for (Map<String, Object> stored : select(report.getPhysicalTableName(), dataDate, instId)) {
			String rowId = StringUtil.convertToStr(stored.get(ReportGlobalConfig.REPORT_PHYSICAL_TABLE_RID));
			for (Col col : define.getColValues()) {
				// A column with no cell in this row is skipped, as is a rowId the design does not
				// know.
				Cell cell = define.getCell(rowId, col.getColId());
				if (cell == null)
					continue;
				CellValue cv = new CellValue(cell);
				// Rows from queryForList have case-insensitive keys, so column ids match whatever
				// case the database reports.
				Object v = stored.get(col.getColId());
				cv.setValueFromDb(v == null ? null : v.toString());
				data.put(cv);
			}
		}
		if (values != null) {
			for (Map.Entry<String, String> e : values.entrySet()) {
				// With -1, empty parts are kept. "r#" gives two parts, while "a#b#c" gives three
				// and is ignored. Only exactly one "#" names a cell.
				String[] ids = e.getKey().split("#", -1);
				Cell cell = ids.length == 2 ? define.getCell(ids[0], ids[1]) : null;
				if (cell == null)
					continue;
				CellValue cv = new CellValue(cell);
				cv.setValueFromDb(e.getValue());
				data.put(cv);
			}
		}
		return data;
	}

	/** Rows of a physical table for the date and institution (as maps with case-insensitive keys); none without the table. */
	private List<Map<String, Object>> select(String table, String dataDate, String instId) {
		try {
			// A BadSqlGrammarException is read as a missing table and gives no rows. Other data
			// access errors propagate.
			return JdbcSupportDAO.getJdbcTemplate().queryForList("select * from " + table + " where "
					+ ReportGlobalConfig.REPORT_PHYSICAL_TABLE_DDATE + "=? and " + ReportGlobalConfig.REPORT_PHYSICAL_TABLE_BANKID + "=?",
					dataDate, instId);
		} catch (BadSqlGrammarException e) {
			logger.debug("物理表[" + table + "]不存在", e);
			return Collections.emptyList();
		}
	}

	/**
	 * The stored data of the report valid at the date, null when no caliber is valid then; the report is read as stored,
	 * so that a formula's reference to it leaves the cache that a release reads alone.
	 */
	public ReportData getReportData(String reportId, String dataDate, String instId) {
		Report report = findReport(reportId, dataDate);
		return report == null ? null : buildReportDataNoCache(report, dataDate, instId, null);
	}

	/** Deletes the rows of the date and institution from a physical table; a missing table is ignored. */
	public void deleteReportData(String dataDate, String instId, String tableName) {
		try {
			JdbcSupportDAO.getJdbcTemplate().update("delete from " + tableName + " where "
					+ ReportGlobalConfig.REPORT_PHYSICAL_TABLE_DDATE + "=? and " + ReportGlobalConfig.REPORT_PHYSICAL_TABLE_BANKID + "=?",
					dataDate, instId);
		} catch (BadSqlGrammarException e) {
			// This is logged but not rethrown, so deleting from a table never created returns
			// normally.
			logger.warn("物理表[" + tableName + "]不存在,不必删除.");
		}
	}

	/** The values keyed rowId#colId. */
	public Map<String, String> reportDataToViewData(ReportData data) {
		Map<String, String> view = new LinkedHashMap<String, String>();
		// A null value becomes "". A later cell with the same key replaces the earlier one but
		// keeps its position.
		for (CellValue cv : data.getValues())
			view.put(StringUtil.safeJoin(cv.getCell().getRowId(), cv.getCell().getColId()), cv.getValue() == null ? "" : cv.getValue());
		return view;
	}
}
