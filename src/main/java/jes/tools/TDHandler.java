/*
 * Callback that supplies cell content and extra td attributes when a sheet is rendered as HTML.
 */
package jes.tools;

import org.apache.poi.ss.usermodel.Sheet;

public interface TDHandler {

	String getTDContent(Sheet sheet, int rowIndex, int cellIndex, String content);

	String getTDAttribute(Sheet sheet, int rowIndex, int cellIndex);
}
