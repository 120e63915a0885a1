/*
 * Covers the shared helpers: Excel-to-HTML rendering with and without row and cell handlers, cell
 * text conversion, period end dates, and SQL conditions built from request keys that start with f.
 * The two HTML tests share the small workbook from sample(). Its merged block and its gaps
 * exercise spans, covered cells that are skipped, and padding of short rows.
 */
package jes.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.Test;

import jes.tools.TDHandler;
import jes.tools.TRHandler;
import jes.tools.frequence.Frequence;
import jes.tools.frequence.FrequenceType;

public class UtilsTest {

	private static byte[] sample() throws Exception {
		Workbook wb = new HSSFWorkbook();
		Sheet s = wb.createSheet("s");
		Row r0 = s.createRow(0);
		// A1 heads the A1:B2 merge, so this is the only cell of that block that renders, and its <
		// must come out escaped.
		r0.createCell(0).setCellValue("a<b");
		r0.createCell(2).setCellValue(1.0);
		s.createRow(1).createCell(2).setCellValue("x");
		// The only cell in row 2; the HTML still pads this row to three columns.
		s.createRow(2).createCell(0).setCellValue(3.50);
		// The merge covers rows 0 to 1 and columns 0 to 1, so A2 and B2 produce no td.
		s.addMergedRegion(new CellRangeAddress(0, 1, 0, 1));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		wb.close();
		return out.toByteArray();
	}

	@Test
	public void htmlWithoutHandlers() throws Exception {
		String html = Poi4ExcelUtil.getHtml(new ByteArrayInputStream(sample()), null, "R1");
		// Whole numbers lose their trailing zeros (1.0 prints as 1, 3.50 as 3.5), and the cells
		// missing from row 2 become empty td up to the three columns of row 0.
		assertEquals("<table id='R1'>"
				+ "<tr><td rowspan='2' colspan='2'>a&lt;b</td><td>1</td></tr>"
				+ "<tr><td>x</td></tr>"
				+ "<tr><td>3.5</td><td></td><td></td></tr></table>", html);
	}

	@Test
	public void htmlWithHandlers() throws Exception {
		final List<String> calls = new ArrayList<String>();
		TDHandler td = new TDHandler() {
			// Receives the text already escaped, or null for a cell that does not exist.
			public String getTDContent(Sheet sheet, int r, int c, String content) {
				calls.add(r + "," + c + "=" + content);
				return content == null ? "-" : content;
			}

			public String getTDAttribute(Sheet sheet, int r, int c) {
				return r == 2 && c == 1 ? "class='e'" : null;
			}
		};
		TRHandler tr = new TRHandler() {
			public String getTRAttribute(Sheet sheet, int r) {
				return r == 1 ? "k='1'" : null;
			}
		};
		String html = Poi4ExcelUtil.getHtml(new ByteArrayInputStream(sample()), tr, td, "R1");
		assertEquals("<table id='R1'>"
				+ "<tr><td rowspan='2' colspan='2'>a&lt;b</td><td>1</td></tr>"
				+ "<tr k='1'><td>x</td></tr>"
				+ "<tr><td>3.5</td><td class='e'>-</td><td>-</td></tr></table>", html);
		// Calls come row by row; cells hidden by the merge never reach the handler, while missing
		// cells arrive as null.
		assertEquals("[0,0=a&lt;b, 0,2=1, 1,2=x, 2,0=3.5, 2,1=null, 2,2=null]", calls.toString());
	}

	@Test
	public void cellValue() throws Exception {
		Workbook wb = new HSSFWorkbook();
		Row r = wb.createSheet().createRow(0);
		r.createCell(0).setCellValue(12.0);
		r.createCell(1).setCellValue(0.1);
		r.createCell(2).setCellFormula("A1*2");
		r.createCell(3).setCellValue(true);
		r.createCell(4);
		r.createCell(5).setCellValue(1234567890123.0);
		// Evaluating stores the result 24 in the formula cell, and getCellValue then reads that
		// stored result.
		wb.getCreationHelper().createFormulaEvaluator().evaluateFormulaCell(r.getCell(2));
		assertEquals("12", Poi4ExcelUtil.getCellValue(r.getCell(0)));
		assertEquals("0.1", Poi4ExcelUtil.getCellValue(r.getCell(1)));
		assertEquals("24", Poi4ExcelUtil.getCellValue(r.getCell(2)));
		assertEquals("true", Poi4ExcelUtil.getCellValue(r.getCell(3)));
		assertEquals("", Poi4ExcelUtil.getCellValue(r.getCell(4)));
		// Large whole numbers come back as plain digits, not in scientific notation.
		assertEquals("1234567890123", Poi4ExcelUtil.getCellValue(r.getCell(5)));
		// A null cell gives an empty string rather than an error.
		assertEquals("", Poi4ExcelUtil.getCellValue((Cell) null));
		assertEquals("xls", Poi4ExcelUtil.getWorkbookFileType(wb));
		wb.close();
	}

	private static String end(String date, String type) {
		return Frequence.getInstance(date, FrequenceType.getTypeByString(type)).getDataDate();
	}

	@Test
	public void periodEnds() {
		// Month end follows leap years: February 2024 ends on the 29th, February 2023 on the 28th.
		assertEquals("2024-02-29", end("2024-02-10", "M"));
		assertEquals("2023-02-28", end("2023-02-01", "M"));
		assertEquals("2024-03-31", end("2024-01-15", "Q"));
		// A date on the last day of May still belongs to the quarter ending in June.
		assertEquals("2024-06-30", end("2024-05-31", "Q"));
		assertEquals("2024-12-31", end("2024-10-01", "Q"));
		assertEquals("2024-06-30", end("2024-03-15", "H"));
		assertEquals("2024-12-31", end("2024-07-01", "H"));
		assertEquals("2024-12-31", end("2024-02-10", "Y"));
		// Type D and a null type both return the input date itself.
		assertEquals("2024-02-10", end("2024-02-10", "D"));
		assertEquals("2024-02-10", end("2024-02-10", null));
		assertNull(FrequenceType.getTypeByString("X"));
		// An offset of 1 from 2024-03-01 moves back one day and lands on the leap day.
		assertEquals("2024-02-29", DateUtil.getOffsetDay(1, "2024-03-01"));
	}

	@Test
	public void sqlCondition() {
		Map<String, String> m = new HashMap<String, String>();
		m.put("f.KM_FLAG:eq", "Y");
		m.put("f.INDEX_NAME:like", "cash");
		// An empty value adds no condition.
		m.put("f.PARENT_CODE:eq", "");
		// A key containing ';' is left out of the SQL.
		m.put("f.X;drop:eq", "1");
		// Keys without the f. prefix are not turned into conditions.
		m.put("ssId", "S1");
		String sql = JdbcUtil.makeSqlCondition(m, "select * from t where (1=1) ${condition} order by A");
		// ${condition} becomes and-clauses with named placeholders; the space at the start of the
		// clauses gives the double space after (1=1).
		assertEquals("select * from t where (1=1)  and INDEX_NAME like #{__c0} and KM_FLAG = #{__c1} order by A", sql);
		// like values are wrapped in %...%, and each bound value is written back into the map
		// under its placeholder name.
		assertEquals("%cash%", m.get("__c0"));
		assertEquals("Y", m.get("__c1"));
		// The five input keys plus the two placeholders.
		assertEquals(7, m.size());
	}
}
