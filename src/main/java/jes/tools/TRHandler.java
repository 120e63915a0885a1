/*
 * Callback that supplies extra attributes for each tr when a sheet is rendered as HTML.
 */
package jes.tools;

import org.apache.poi.ss.usermodel.Sheet;

public interface TRHandler {

	String getTRAttribute(Sheet sheet, int rowIndex);
}
