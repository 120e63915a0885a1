/*
 * Shows, for each report cell, the formulas attached to it as a comma-separated list of short
 * operation names. Cells with no definition, or marked "N" for in-report, keep their content.
 */
package jes.queen.tools;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jes.beehive.entity.Operate;
import jes.beehive.model.report.cell.Cell;
import jes.beehive.model.report.cell.CellKey;
import jes.tools.TDHandler;
import jes.utils.StringUtil;

import org.apache.poi.ss.usermodel.Sheet;

public class ViewFormulaTDHandler implements TDHandler {
	Map<CellKey,Cell>cells;
	List<Operate> operList;
	
	public ViewFormulaTDHandler(Map<CellKey,Cell>cells,List<Operate> operList){
		this.cells = cells;
		this.operList = operList;
	}
 
	@Override
	public String getTDContent(Sheet sheet, int rowIndex, int cellIndex,String content) {
		CellKey cKey = new CellKey(rowIndex+1, cellIndex+1);
		Cell cell = cells.get(cKey);
		if(cell==null||"N".equals(cell.getInReport()))return content ;
		StringBuilder html = new StringBuilder();
		// Joins the keys of the cell's formula map with commas; a cell with no formulas renders as
		// empty.
		String formula = StringUtil.collectionToDelimitedString(cell.getFormulas().keySet(),",");
		for(Operate oper:operList){
			// Each operation ID is replaced only as a whole comma-separated item. Example: with op
			// 1 named Sum, "1,12" becomes "Sum,12". Quoting keeps regex characters in IDs and
			// names literal.
			formula = formula.replaceAll("(?<![^,])" + Pattern.quote(oper.getOperId()+"") + "(?![^,])", Matcher.quoteReplacement(oper.getSimpleName()+""));
		}
		html.append(formula);
		content = html.toString();
		return content ;
	}

	@Override
	public String getTDAttribute(Sheet sheet, int rowIndex, int cellIndex) {
		return null;
	}

}
