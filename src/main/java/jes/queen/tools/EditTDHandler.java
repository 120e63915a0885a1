/*
 * Renders an editable form. Each cell that belongs to the report becomes an empty text input whose
 * CSS classes and attributes encode alignment, read-only state and display format. Any other cell
 * keeps its sheet content. The cell map is taken once, in the constructor, from the report
 * definition, and it is keyed by 1-based position.
 */
package jes.queen.tools;

import java.util.Map;

import jes.beehive.model.report.Report;
import jes.beehive.model.report.cell.Cell;
import jes.beehive.model.report.cell.CellKey;
import jes.pub.runtime.JesConfig;
import jes.tools.TDHandler;

import org.apache.poi.ss.usermodel.Sheet;

public class EditTDHandler implements TDHandler {

	private Map<CellKey,Cell> cellsMap ;
	private String reportDeptId ;
	private String userDeptId ;
	private Report report ;
	
	public EditTDHandler(String reportDeptId,String userDeptId,Report report){
		super();
		
		this.cellsMap = report.getReportDefine().getNumKeyOfCells() ;
		this.reportDeptId = reportDeptId ;
		this.userDeptId = userDeptId ;
		this.report = report ;
				
	}
	
	@Override
	public String getTDContent(Sheet sheet, int rowIndex, int cellIndex,String content) {
		Cell dCell = cellsMap.get(new CellKey(rowIndex+1, cellIndex+1)) ;
	
		StringBuilder html = new StringBuilder();
		
		if(null!=dCell && dCell.isInReport()){
			// Example: a numeric cell the user may edit, with alignment inheritance off, gets
			// class " i rt it"; a read-only one gets " i rt ro".
			String className = " i";
			String dType = " dtype=" + dCell.getDataType() ;
			// The per-report setting ssId + ".REPORT_NUMERIC_ALIGN_INHERIT" defaults to "N". When
			// it is "Y", the jc class replaces the right alignment given to numeric cells.
			if("Y".equals(JesConfig.getConfigValue(report.getSsId()+".REPORT_NUMERIC_ALIGN_INHERIT", "N"))){
				className += " jc" ;
			}else if(dCell.isNumeric()){
				className += " rt" ;
			}
			// A cell that deptFlag rejects for this report department and user department is also
			// locked, along with cells defined as read-only.
			if(dCell.isReadOnly() || !dCell.isInReport() || !dCell.deptFlag(reportDeptId, userDeptId)){
				className += " ro" ;
				// Adds readOnly as a bare attribute after dtype, next to the ro class.
				dType += " readOnly" ;
			}else{
				className += " it" ;
			}
			
			String percentStyle = "" ;
			if(dCell.isPercentage()){
				percentStyle = "style='display:inline;width:90%;'" ;
			}
			// Thousandth cells get the focus and blur handlers getFocus and missFocus.
			if(dCell.isThousandth()){
				dType += " onblur=missFocus(this) onfocus=getFocus(this)";
			}
			html.append("<input ").append(dType).append(" class='").append(className).append("' ")
			    .append(percentStyle).append(" type='text' value=''/>");
			
			// The % sign is placed after the input, which the 90% width leaves room for.
			if(dCell.isPercentage()){
				html.append("%");
			}
		}else if(content != null){
			html.append(content);
		}
		
		// A cell that is not in the report and has null content returns an empty string.
		content = html.toString();
		return content ;
	}

	@Override
	public String getTDAttribute(Sheet sheet, int rowIndex, int cellIndex) {
		
		return null;
	}

}
