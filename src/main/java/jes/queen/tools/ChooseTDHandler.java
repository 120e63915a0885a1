package jes.queen.tools;

import jes.beehive.model.report.Report;
import jes.beehive.model.report.cell.Cell;
import jes.tools.TDHandler;
import jes.utils.StringUtils;

import org.apache.poi.ss.usermodel.Sheet;

/**
 * Prepares cells for picking. Blank content becomes a non-breaking space, and each defined cell
 * gets a choose attribute made of "$"-separated IDs. The flag given to the constructor decides
 * whether the report ID leads that list.
 */
public class ChooseTDHandler implements TDHandler {

	private Report report ;
	
	private boolean isSelfDSet ;
	
	public ChooseTDHandler(Report report,boolean isSelfDSet){
		super();
		this.report = report ;
		this.isSelfDSet = isSelfDSet ;
	}
	
	@Override
	public String getTDContent(Sheet sheet, int rowIndex, int cellIndex,String content) {
		
		// Without the non-breaking space an empty cell could render with no height.
		if(StringUtils.isEmpty(content))content = "&nbsp;";
		return content;
	}
	
	@Override
	public String getTDAttribute(Sheet sheet, int rowIndex, int cellIndex) {

		// Converts to 1-based positions, because the report definition counts from 1.
		Cell cell = report.getReportDefine().testCell(rowIndex+1, cellIndex+1) ;
		
		if(cell!=null){
			// Example: report R1, row 10, column 3 gives choose='$R1$10$3', or choose='$10$3' when
			// isSelfDSet is true.
			StringBuilder choose = new StringBuilder("choose='$");
			if(!isSelfDSet)
				choose.append(escapeAttribute(String.valueOf(report.getReportId()))).append("$");
			
			choose.append(escapeAttribute(String.valueOf(cell.getRowId()))).append("$")
				.append(escapeAttribute(String.valueOf(cell.getColId()))).append("'");

			return choose.toString();
		}
		
		return null;
	}

	/**
	 * Escapes &, <, >, " and ' so an ID cannot break out of the single-quoted attribute value.
	 */
	private static String escapeAttribute(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
