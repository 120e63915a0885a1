/*
 * Shows, for each report cell, the departments assigned to it, turning its comma-separated
 * department IDs into department names. Cells with no definition, or marked "N" for in-report,
 * keep their content.
 */
package jes.queen.tools;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jes.beehive.model.report.cell.Cell;
import jes.beehive.model.report.cell.CellKey;
import jes.tools.TDHandler;
import jes.utils.StringUtils;

import org.apache.poi.ss.usermodel.Sheet;

public class ViewDeptCellTDHandler implements TDHandler {
	Map<CellKey,Cell>cells;
	List<Map<String,String>> deptList;
	
	public ViewDeptCellTDHandler(Map<CellKey,Cell>cells,List<Map<String,String>> deptList){
		this.cells = cells;
		this.deptList = deptList;
	}
 
	@Override
	public String getTDContent(Sheet sheet, int rowIndex, int cellIndex,String content) {
		CellKey cKey = new CellKey(rowIndex+1, cellIndex+1);
		Cell cell = cells.get(cKey);
		if(cell==null||"N".equals(cell.getInReport()))return content ;
		StringBuilder html = new StringBuilder();
		// A report cell with no department ID renders as empty, replacing the sheet content.
		String deptId = "";
		if(!StringUtils.isEmpty(cell.getDeptId())){
			deptId = cell.getDeptId();
			for(Map<String,String> dept:deptList){
				// The lookarounds match an ID only as a whole comma-separated item. Example:
				// "01,011" with 01 named Finance gives "Finance,011", not "Finance,Finance1".
				// Pattern.quote and quoteReplacement keep regex characters in IDs and names
				// literal.
				deptId = deptId.replaceAll("(?<![^,])" + Pattern.quote(dept.get("deptId")+"") + "(?![^,])", Matcher.quoteReplacement(dept.get("deptName")+""));
			}
		}
		html.append(deptId);
		content = html.toString();
		return content ;
	}

	@Override
	public String getTDAttribute(Sheet sheet, int rowIndex, int cellIndex) {
		return null;
	}

}
