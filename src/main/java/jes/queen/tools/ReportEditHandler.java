/*
 * Puts a position marker "${r<row>c<col>}" in front of each cell's content, using 1-based numbers,
 * so row 0 column 2 gives "${r1c3}" followed by the content.
 */
package jes.queen.tools;

import jes.tools.TDHandler;

import org.apache.poi.ss.usermodel.Sheet;

public class ReportEditHandler implements TDHandler {

	@Override
	public String getTDContent(Sheet sheet, int rowIndex, int cellIndex,String content) {
		content = "${r"+(rowIndex+1)+"c"+(cellIndex+1)+"}" + content ;
		return content;
	}

	@Override
	public String getTDAttribute(Sheet sheet, int rowIndex, int cellIndex) {
		return null;
	}

}
