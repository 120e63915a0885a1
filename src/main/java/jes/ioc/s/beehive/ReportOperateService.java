package jes.ioc.s.beehive;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

import jes.beehive.entity.Operate;
import jes.beehive.entity.design.Formula;
import jes.beehive.model.report.Report;
import jes.beehive.model.report.cell.CellValue;
import jes.beehive.model.report.reportdata.ReportData;
import jes.beehive.mvel.context.CalcContext;
import jes.beehive.mvel.context.TaskContext;
import jes.beehive.mvel.engine.Engine;
import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.StringUtil;

/** The formula operation types (table BEEHIVE_OPERATE) and running a type's formulas on a report's data. */
@Service
public class ReportOperateService {
	/**
	 * Maps one BEEHIVE_OPERATE row. Every column except SAVE_VERIFY is kept as the string read.
	 */
	private static final RowMapper<Operate> OPERATE = (rs, i) -> {
		Operate o = new Operate();
		o.setOperId(rs.getString("OPER_ID"));
		o.setOperName(rs.getString("OPER_NAME"));
		o.setSimpleName(rs.getString("SIMPLE_NAME"));
		o.setMaxGroup(rs.getString("MAX_GROUP"));
		o.setStartGroup(rs.getString("START_GROUP"));
		o.setSystemFlag(rs.getString("SYSTEM_FLAG"));
		String saveVerify = rs.getString("SAVE_VERIFY");
		// SAVE_VERIFY counts as true for Y or true in any case, or for exactly 1. Null and any
		// other text give false.
		o.setSaveVerify("Y".equalsIgnoreCase(saveVerify) || "true".equalsIgnoreCase(saveVerify) || "1".equals(saveVerify));
		return o;
	};

	@Autowired
	private ReportService reportService;

	/** Every operation type, in SORT_NO order. */
	public List<Operate> getAllOperateList() {
		return JdbcSupportDAO.getJdbcTemplate().query("select OPER_ID, OPER_NAME, SIMPLE_NAME, MAX_GROUP, START_GROUP, SYSTEM_FLAG, SAVE_VERIFY"
				+ " from BEEHIVE_OPERATE order by SORT_NO, OPER_ID", OPERATE);
	}

	/** Every operation type by its id. */
	public Map<String, Operate> getAllOperateMap() {
		// LinkedHashMap keeps the SORT_NO order of the list. A repeated OPER_ID would keep its
		// first position but take the later row.
		Map<String, Operate> map = new LinkedHashMap<String, Operate>();
		for (Operate o : getAllOperateList())
			map.put(o.getOperId(), o);
		return map;
	}

	/** With false (the only use): every operation type. */
	public List<Operate> getOperateList(boolean flag) {
		if (flag)
			throw new UnsupportedOperationException("getOperateList(true)");
		return getAllOperateList();
	}

	/**
	 * Evaluates the formulas of the type on the report data of the current thread's context (a fresh one on the stored
	 * data when none is bound for this report, date and institution) and writes each value into its cell.
	 */
	public ReportData calc(String operId, Report report, String dataDate, String instId, boolean flag) {
		// The context is set up before any formula runs, because Engine.calc below is given only
		// the formula.
		ReportData data = context(report, dataDate, instId, flag).getReportData();
		for (List<Formula> formulas : report.getReportDefine().getFormulaAsRow(operId).values()) {
			for (Formula f : formulas) {
				Object v = Engine.calc(f);
				// A null or VOID result writes nothing, so the cell keeps whatever value the data
				// already held.
				if (v == null || v == jes.beehive.mvel.function.Void.VOID)
					continue;
				// The cell comes from the data's own report. For a reused context this may be a
				// different Report object with the same id.
				CellValue cv = new CellValue(data.getReport().getReportDefine().getCell(f.getRowId(), f.getColId()));
				cv.setValueFromDb(StringUtil.convertToStr(v));
				data.put(cv);
			}
		}
		return data;
	}

	/** The checks of the type that give false, keyed rowId#colId with their texts (";"-joined); empty when all pass. */
	public Map<String, String> verify(String operId, Report report, String dataDate, String instId, boolean flag) {
		context(report, dataDate, instId, flag);
		// Keys follow formula order. Two failing checks on one cell give their texts joined as
		// "text1;text2".
		Map<String, String> failed = new LinkedHashMap<String, String>();
		for (List<Formula> formulas : report.getReportDefine().getFormulaAsRow(operId).values()) {
			for (Formula f : formulas) {
				Object v = Engine.calc(f);
				// Only Boolean false or the string "false" fail. Any other result passes, null
				// included.
				if (Boolean.FALSE.equals(v) || "false".equals(v))
					failed.merge(StringUtil.safeJoin(f.getRowId(), f.getColId()), f.getContent(), (a, b) -> a + ";" + b);
			}
		}
		return failed;
	}

	private CalcContext context(Report report, String dataDate, String instId, boolean flag) {
		// flag must be false. True throws before any context is read.
		if (flag)
			throw new UnsupportedOperationException("flag=true");
		CalcContext c = Engine.getContext();
		// A bound context is reused only for the same report id, date and institution.
		// String.valueOf lets a null instId match a null one. dataDate must not be null. Otherwise
		// a new context is built on the stored data with no extra values.
		if (c == null || !report.getReportId().equals(c.getReportId()) || !dataDate.equals(c.getDataDate())
				|| !String.valueOf(instId).equals(String.valueOf(c.getInstId())))
			c = Engine.getContextInstance(new TaskContext(), reportService.buildReportDataNoCache(report, dataDate, instId, new HashMap<String, String>()));
		return c;
	}
}
