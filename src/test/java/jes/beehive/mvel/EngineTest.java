/*
 * Exercises the formula engine on a report built in memory. The report has three rows R1-R3, a
 * numeric column C1 and a text column C2, a calc formula for R3/C1 and a verify formula over C1.
 * setUp enters values and then creates the calc context, so each test evaluates expressions
 * against those values. The tests check results, recorded error messages and referenced cells.
 */
package jes.beehive.mvel;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import jes.beehive.entity.design.Caliber;
import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Formula;
import jes.beehive.entity.design.Row;
import jes.beehive.model.Constant.CALC_CONTEXT_ATTR;
import jes.beehive.model.report.Report;
import jes.beehive.model.report.ReportDefine;
import jes.beehive.model.report.cell.CellValue;
import jes.beehive.model.report.reportdata.ReportData;
import jes.beehive.mvel.context.CalcContext;
import jes.beehive.mvel.context.CalcResult;
import jes.beehive.mvel.context.TaskContext;
import jes.beehive.mvel.engine.Engine;
import jes.beehive.mvel.function.ExpressEngine;
import jes.ioc.dao.beehive.ReportMapper;
import jes.ioc.s.beehive.FunctionParserService;
import jes.ioc.s.beehive.ReportOperateService;
import jes.ioc.s.beehive.ReportService;

/** The formula engine's rules on a report built in memory (no database). */
public class EngineTest {
	private static final String CALIBER = "T1@2024-01-01", DATE = "2024-01-31", INST = "001";
	private List<Row> rows = new ArrayList<Row>();
	private List<Col> cols = new ArrayList<Col>();
	private Report report;
	private ReportData data;
	private CalcContext context;

	private static Formula formula(String rowId, String colId, String type, String content) {
		Formula f = new Formula(CALIBER, rowId, colId);
		f.setCalcType(type);
		f.setGroupId("1");
		f.setContent(content);
		return f;
	}

	@Before
	public void setUp() {
		for (int i = 1; i <= 3; i++) {
			Row r = new Row(CALIBER, "R" + i, i + 1);
			r.setRowName("行" + i);
			rows.add(r);
		}
		cols.add(new Col(CALIBER, "C1", 2));
		cols.add(new Col(CALIBER, "C2", 3));
		cols.get(0).setColName("金额");
		cols.get(0).setDataType("N");
		cols.get(1).setDataType("C");
		Caliber caliber = new Caliber();
		caliber.setCaliberId(CALIBER);
		jes.beehive.entity.design.Report design = new jes.beehive.entity.design.Report();
		design.setReportId("T1");
		// A null row id makes the verify formula apply to C1 in every row, as the R2#C1 failure in
		// calcAndVerifyOnEnteredValues shows.
		List<Formula> formulas = Arrays.asList(formula("R3", "C1", "calc", "v('R1','C1') + v('R2','C1') * 2"),
				formula(null, "C1", "verify", "v() < 10"));
		report = new Report(design, new ReportDefine(caliber, design, rows, cols, null, null, formulas));
		data = new ReportData(report, DATE, INST);
		put("R1", "C1", "1.5");
		put("R2", "C1", "2");
		put("R1", "C2", "abc");
		// The context is created last, after all values are entered. The later ExpressEngine.calc
		// calls take no report argument and work on this context.
		context = Engine.getContextInstance(new TaskContext(), data);
	}

	private void put(String rowId, String colId, String value) {
		// The CellValue is bound to the defined cell for rowId/colId before its text is set and
		// stored in data.
		CellValue cv = new CellValue(report.getReportDefine().getCell(rowId, colId));
		cv.setValueFromDb(value);
		data.put(cv);
	}

	@SuppressWarnings("unchecked")
	private List<String> errors() {
		return (List<String>) context.get(CALC_CONTEXT_ATTR.errorMsg.name());
	}

	@Test
	public void arithmeticOverReferencedCells() {
		// Results are compared with compareTo, so scale does not matter: 1.5 + 2 * 2 = 5.5. Single
		// and double quotes are both accepted as arguments.
		assertEquals(0, new BigDecimal("5.5").compareTo((BigDecimal) ExpressEngine.calc("v('R1','C1') + v(\"R2\",\"C1\") * 2")));
		// An empty numeric cell reads as zero, while an empty text cell, such as R2/C2 below,
		// reads as "".
		assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) ExpressEngine.calc("v('R3','C1')")));
		assertEquals(0, new BigDecimal("3.5").compareTo((BigDecimal) ExpressEngine.calc("sum(v('R1','C1'), v('R2','C1'))")));
		assertEquals("abc", ExpressEngine.calc("v('R1','C2')"));
		assertEquals("", ExpressEngine.calc("v('R2','C2')"));
		// Once a current cell is set, v() with no arguments reads that cell, here R2/C1 = 2.
		context.setCell(report.getReportDefine().getCell("R2", "C1"));
		assertEquals(Boolean.TRUE, ExpressEngine.calc("v() == 2"));
		assertTrue(errors().isEmpty());
	}

	@Test
	public void unknownReferenceIsRecordedNotThrown() {
		// The unknown row R9 and the unknown column C9 each count as zero and each add one error
		// message, so the result is 0 + 0 + 1 = 1 with two errors.
		assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) ExpressEngine.calc("v('R9','C1') + v('R1','C9') + 1")));
		assertEquals(2, errors().size());
	}

	@Test(expected = RuntimeException.class)
	public void syntaxErrorThrows() {
		ExpressEngine.calc("v('R1','C1') +* (");
	}

	@Test
	public void referencesAreRecorded() {
		List<CalcResult> results = new ArrayList<CalcResult>();
		context.putValue(CALC_CONTEXT_ATTR.calcResult.name(), results);
		// References are only appended to the calcResult list after setRecord(true), and each v()
		// call adds one entry in expression order.
		ExpressEngine.calc("v('R1','C1') + v('R2','C2')");
		assertTrue(results.isEmpty());
		context.setRecord(true);
		ExpressEngine.calc("v('R1','C1') + v('R2','C2')");
		assertEquals(2, results.size());
		assertEquals("T1", results.get(0).getReportId());
		assertEquals("R2", results.get(1).getRow().getRowId());
		assertEquals("C2", results.get(1).getCol().getColId());
		assertEquals(DATE, results.get(1).getDataDate());
	}

	@Test
	public void calcAndVerifyOnEnteredValues() {
		ReportOperateService operate = new ReportOperateService();
		// The calc formula fills R3/C1 with 1.5 + 2 * 2 = 5.5. After R2/C1 becomes 20, the verify
		// rule v() < 10 fails only for R2, keyed as row#col.
		Map<String, String> view = new ReportService().reportDataToViewData(operate.calc("calc", report, DATE, INST, false));
		assertEquals(0, new BigDecimal("5.5").compareTo(new BigDecimal(view.get("R3#C1"))));
		assertTrue(operate.verify("verify", report, DATE, INST, false).isEmpty());
		put("R2", "C1", "20");
		Map<String, String> failed = operate.verify("verify", report, DATE, INST, false);
		assertEquals(1, failed.size());
		assertEquals("v() < 10", failed.get("R2#C1"));
	}

	@Test
	public void description() {
		// A dynamic proxy implements ReportMapper. It returns the in-memory rows for getRows, the
		// columns for getCols and null for any other call.
		new FunctionParserService().setReportMapper((ReportMapper) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ReportMapper.class }, (p, m, a) -> {
					return m.getName().equals("getRows") ? rows : m.getName().equals("getCols") ? cols : null;
				}));
		// Known names replace ids, so R1 becomes 行1 and C1 becomes 金额. C2 has no name set, so its
		// id stays as it is.
		assertEquals("[行1,金额] + [行2,C2] * 2", FunctionParserService.createDesc("v('R1','C1') + v(\"R2\", 'C2') * 2", "2024-01-01", CALIBER));
	}
}
