/*
 * Compiles and runs formula text with MVEL 2, exposing v and sum as imported functions that read
 * cells through the CalcContext that Engine binds to the current thread. v finds a row and column
 * in this report's design or another report's, records the reference, and returns a BigDecimal for
 * numeric cells or text otherwise; sum adds its arguments. Lookup failures go to the context's
 * error list and yield zero, so the formula keeps running. A wrong argument count or a missing
 * context throws.
 */
package jes.beehive.mvel.function;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.mvel2.MVEL;
import org.mvel2.ParserConfiguration;
import org.mvel2.ParserContext;
import org.mvel2.integration.impl.MapVariableResolverFactory;

import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Row;
import jes.beehive.model.report.ReportDefine;
import jes.beehive.model.report.cell.Cell;
import jes.beehive.model.report.cell.CellValue;
import jes.beehive.model.report.reportdata.ReportData;
import jes.beehive.mvel.context.CalcContext;
import jes.beehive.mvel.context.CalcResult;
import jes.beehive.mvel.engine.Engine;
import jes.utils.StringUtil;

/** Evaluates formula texts (MVEL 2) with the functions v and sum against the current thread's CalcContext. */
public class ExpressEngine {
	private static final ParserConfiguration CONFIG = new ParserConfiguration();
	private static final List<ExpressModel> FUNCTIONS;

	static {
		try {
			// Static imports let formulas call v(...) and sum(...) with no class prefix; a missing
			// method stops the class from initialising.
			CONFIG.addImport("v", ExpressEngine.class.getMethod("v", Object[].class));
			CONFIG.addImport("sum", ExpressEngine.class.getMethod("sum", Object[].class));
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException(e);
		}
		List<ExpressModel> l = new ArrayList<ExpressModel>();
		l.add(new ExpressModel("v", "取单元格的值：v() 当前单元格；v(行号, 列号) 本表单元格；v(报表编号, 行号, 列号) 同一日期有效的其他报表的单元格。"
				+ "数值单元格返回数值（空为0），字符单元格返回字符串"));
		l.add(new ExpressModel("sum", "求和：sum(a, b, ...) 返回各参数数值之和"));
		FUNCTIONS = Collections.unmodifiableList(l);
	}

	/** The functions a formula may use. */
	public static List<ExpressModel> getFunctionList() {
		return FUNCTIONS;
	}

	/** Evaluates a formula text; a syntax error throws. */
	public static Object calc(String expr) {
		// Called first so that a thread without a context fails before any compiling.
		context();
		// A null formula becomes an empty expression. Each call compiles again with a new parser
		// context over the shared configuration and runs with an empty variable map, so formulas
		// reach only the imported functions.
		Serializable compiled = MVEL.compileExpression(expr == null ? "" : expr, new ParserContext(CONFIG));
		return MVEL.executeExpression(compiled, new MapVariableResolverFactory(new HashMap<String, Object>()));
	}

	/** The context bound to the current thread. */
	public static CalcContext context() {
		CalcContext context = Engine.getContext();
		if (context == null)
			throw new IllegalStateException("当前线程没有计算上下文");
		return context;
	}

	/** v(): the current cell; v(rowId, colId): a cell of this report; v(reportId, rowId, colId): another report's. */
	public static Object v(Object... args) {
		CalcContext c = context();
		switch (args.length) {
		case 0:
			if (c.getCell() == null)
				return error(c, "v()没有当前单元格");
			return value(c, c.getReportId(), c.getReportData(), c.getCell().getRowId(), c.getCell().getColId());
		case 2:
			return value(c, c.getReportId(), c.getReportData(), text(args[0]), text(args[1]));
		case 3:
			String reportId = text(args[0]);
			// A report id equal to the current one reuses this context's data. Other reports are
			// loaded once per context and cached, even when the result is null.
			ReportData data = reportId.equals(c.getReportId()) ? c.getReportData() : c.getOtherData(reportId);
			if (data == null)
				return error(c, "报表[" + reportId + "]在" + c.getDataDate() + "不存在");
			return value(c, reportId, data, text(args[1]), text(args[2]));
		default:
			throw new IllegalArgumentException("v()的参数个数不正确：" + args.length);
		}
	}

	/** The sum of the numbers among its arguments (numeric texts count, blanks and other values are 0). */
	public static BigDecimal sum(Object... args) {
		BigDecimal sum = BigDecimal.ZERO;
		for (Object o : args) {
			if (o instanceof BigDecimal)
				sum = sum.add((BigDecimal) o);
			else if (o instanceof Number)
				sum = sum.add(new BigDecimal(o.toString()));
			else if (o instanceof String)
				sum = sum.add(number((String) o));
		}
		return sum;
	}

	private static Object value(CalcContext c, String reportId, ReportData data, String rowId, String colId) {
		ReportDefine define = data.getReport().getReportDefine();
		Row row = define.getRows().get(rowId);
		if (row == null)
			return error(c, "报表[" + reportId + "]没有行[" + rowId + "]");
		Col col = define.getCol(colId);
		if (col == null)
			return error(c, "报表[" + reportId + "]没有列[" + colId + "]");
		// This is recorded before the value is read, so a reference counts even when the cell has
		// no stored value.
		c.addResult(new CalcResult(reportId, row, col, data.getDataDate()));
		Cell cell = define.getCell(rowId, colId);
		CellValue cv = data.get(rowId, colId);
		String text = cv == null ? null : cv.getValue();
		if (cell.isNumeric())
			return number(text);
		return text == null ? "" : text;
	}

	private static BigDecimal number(String text) {
		if (StringUtil.isBlank(text))
			return BigDecimal.ZERO;
		try {
			// Thousands separators are dropped, so " 1,234.5 " becomes 1234.5; text that still
			// fails to parse counts as 0.
			return new BigDecimal(text.trim().replace(",", ""));
		} catch (NumberFormatException e) {
			return BigDecimal.ZERO;
		}
	}

	private static BigDecimal error(CalcContext c, String msg) {
		c.addError(msg);
		return BigDecimal.ZERO;
	}

	private static String text(Object o) {
		return o == null ? "" : o.toString();
	}
}
