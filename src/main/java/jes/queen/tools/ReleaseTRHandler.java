package jes.queen.tools;

import java.util.Map;

import jes.beehive.entity.design.Row;
import jes.tools.TRHandler;

import org.apache.poi.ss.usermodel.Sheet;

/**
 * Gives each template row an id attribute with its escaped row ID, plus expand="Y" for rows whose
 * expendFlag is "Y". Rows are matched by "key_" plus the 1-based sheet row number.
 */
public class ReleaseTRHandler implements TRHandler {

	private Map<String,Row> rows = null ;
	
	public ReleaseTRHandler(Map<String,Row> rows){
		super();
		this.rows = rows ;
	}
	@Override
	public String getTRAttribute(Sheet sheet, int rowIndex) {
		Row xrow = rows.get("key_"+(rowIndex+1));
		StringBuilder attr = new StringBuilder();
		// A position with no defined row returns an empty string, never null.
		if(null != xrow){
			attr.append(" id=\"" + escapeAttribute(String.valueOf(xrow.getRowId())) + "\"");
			if ("Y".equals(xrow.getExpendFlag())) {
				attr.append(" expand=\"Y\" ");
			}
		}
		return attr.toString();
	}

	/**
	 * Escapes &, <, >, " and ' so a row ID cannot break out of the quoted id value.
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
