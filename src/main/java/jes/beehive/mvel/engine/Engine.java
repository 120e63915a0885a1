package jes.beehive.mvel.engine;

import jes.beehive.entity.design.Formula;
import jes.beehive.model.report.cell.Cell;
import jes.beehive.mvel.context.CalcContext;
import jes.beehive.mvel.context.TaskContext;
import jes.beehive.mvel.function.ExpressEngine;
import jes.beehive.model.report.reportdata.ReportData;

/** Binds calculation contexts to threads and evaluates formulas in them. */
public class Engine {
	/**
	 * One context per thread. Each getContextInstance replaces the thread's previous context.
	 */
	private static final ThreadLocal<CalcContext> CONTEXT = new ThreadLocal<CalcContext>();

	/** Makes a context on the report data and binds it to the current thread. */
	public static CalcContext getContextInstance(TaskContext taskContext, ReportData reportData) {
		CalcContext context = new CalcContext(taskContext, reportData);
		CONTEXT.set(context);
		return context;
	}

	/** The context bound to the current thread, or null. */
	public static CalcContext getContext() {
		return CONTEXT.get();
	}

	/** Evaluates the formula on its cell in the current thread's context; what it gives, null included. */
	public static Object calc(Formula formula) {
		// Throws IllegalStateException when the thread has no context.
		CalcContext context = ExpressEngine.context();
		context.setFormula(formula);
		// null when the formula names no cell of the report. The row number then keeps its
		// previous value.
		Cell cell = context.getReportData().getReport().getReportDefine().getCell(formula.getRowId(), formula.getColId());
		context.setCell(cell);
		if (cell != null)
			context.setRowNum(cell.getRow().getRealRowNum());
		return ExpressEngine.calc(formula.getContent());
	}
}
