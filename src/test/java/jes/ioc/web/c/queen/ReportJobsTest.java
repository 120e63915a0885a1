/*
 * Drives the report-design endpoints through the mock MVC client and checks the results in the
 * BEEHIVE tables, the audit log or the returned text. Each test creates a report with newReport,
 * usually generates rows and columns from its template, then uploads or downloads workbooks.
 * Caliber ids have the form reportId@startDate, and upload and export cut the report id back out
 * of them. formulaBook builds formula workbooks in memory, one sheet per formula kind. design
 * turns a caliber's rows, columns, cells and formulas into one string, so two calibers, or one
 * caliber before and after a change, can be compared.
 */
package jes.ioc.web.c.queen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jes.JobTestBase;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;

/** 任务1-6: 报表清单、新建报表、快速导入导出、模板下载 */
public class ReportJobsTest extends JobTestBase {

	/**
	 * Calc formula for R5C3: the sum of rows R3 and R4 in column C3.
	 */
	private static final String SUM = "v('R3','C3') + v('R4','C3')";
	/**
	 * Verify formula for R5C2; quickImport expects it stored without the 1# that formulaBook puts
	 * in front of it.
	 */
	private static final String CHECK = "v('R5','C2') == v('R3','C2') + v('R4','C2')";

	/** 公式页: 合计行的期末为计算公式，期初为校验公式 */
	static byte[] formulaBook(String sum) throws Exception {
		Workbook wb = new HSSFWorkbook();
		// Zero-based row 4, column 2 becomes cell R5C3 on import, as quickImport's check calc:R5C3
		// shows; the calc text carries no group prefix.
		wb.createSheet("<calc>").createRow(4).createCell(2).setCellValue(sum);
		// The 1# prefix puts this verify formula in group 1; the formula lands on R5C2.
		wb.createSheet("<verify>").createRow(4).createCell(1).setCellValue("1#" + CHECK);
		return toBytes(wb);
	}

	private String upload(String type, String caliberId, byte[] book) throws Exception {
		// The report id is everything before '@'; a caliber id without '@' makes indexOf return
		// -1, and substring then throws.
		String reportId = caliberId.substring(0, caliberId.indexOf('@'));
		// Returns the raw response text, and callers check it for "success":true; type picks what
		// the workbook replaces: style, formula, template or all.
		return call(multipart("/uploadQuick.do").file(new MockMultipartFile("file", "q.xls", null, book))
				.param("f", "*.R0101.design").param("ssId", "R1104").param("caliberId", caliberId)
				.param("reportId", reportId).param("type", type));
	}

	private MockHttpServletResponse export(String caliberId, String type, String formulas) throws Exception {
		// Unlike upload, this takes the report id as the first four characters, so it only fits
		// four-character ids such as RA11; it returns the whole mock response so that headers and
		// file bytes can both be checked.
		return mvc.perform(get("/exportQuick.do").param("f", "*.R0101.design").param("caliberId", caliberId)
				.param("reportId", caliberId.substring(0, 4)).param("type", type).param("formulas", formulas))
				.andReturn().getResponse();
	}

	private static Workbook book(MockHttpServletResponse response) throws Exception {
		// WorkbookFactory detects the file format from the downloaded bytes themselves.
		return WorkbookFactory.create(new ByteArrayInputStream(response.getContentAsByteArray()));
	}

	private List<Map<String, Object>> rows(String sql, String caliberId) {
		return jdbc.queryForList(sql, caliberId);
	}

	/** 行、列、单元格和公式的定义(不含口径ID; 首行首列放导出的**标志，不在其中) */
	private String design(String caliberId) {
		// The row and column queries skip number 1, and no query selects CALIBER_ID, so two
		// calibers with the same design give the same text; a fixed ORDER BY on every query keeps
		// the string stable.
		return rows("select ROW_ID, REAL_ROW_NUM, ROW_NAME, READ_ONLY, PRECISION_NUM from BEEHIVE_ROW where CALIBER_ID = ? and REAL_ROW_NUM > 1 order by ROW_ID", caliberId)
				+ "\n" + rows("select COL_ID, REAL_COL_NUM, COL_NAME, DATA_TYPE from BEEHIVE_COLUMN where CALIBER_ID = ? and REAL_COL_NUM > 1 order by COL_ID", caliberId)
				+ "\n" + rows("select ROW_ID, COL_ID, PRECISION_NUM, READ_ONLY, IN_REPORT from BEEHIVE_CELL where CALIBER_ID = ? order by ROW_ID, COL_ID", caliberId)
				+ "\n" + rows("select ROW_ID, COL_ID, CALC_TYPE, GROUP_ID, CONTENT from BEEHIVE_FORMULA where CALIBER_ID = ? order by CALC_TYPE, ROW_ID, COL_ID", caliberId);
	}

	@Test
	public void reportListPage() throws Exception {
		newReport("RA01");
		// The rendered script must embed the subsystem, the code M and the open end date
		// 2099-12-31.
		String js = call(get("/reportDesignList.do").param("f", "*.R0101.query").param("ssId", "R1104"));
		assertTrue(js, js.contains("ssId: 'R1104'") && js.contains("\"code\":\"M\"") && js.contains("2099-12-31"));
		// 普通使用的许可: 只有制度升级按钮
		assertTrue(js, js.contains("uploadReport: 'true' == 'true'") && js.contains("addReport: 'false' == 'true'"));
		// Both window functions must be defined, and no raw $! text may reach the output.
		assertTrue(js, js.contains("function uploadWin(") && js.contains("function onlineLogWin(") && !js.contains("$!"));
	}

	@Test
	public void listReports() throws Exception {
		newReport("RA02");
		newReport("RA03");
		// Page of size 1 starting at 1, filtered by REPORT_ID like RA0: datas is capped by limit,
		// while total counts every match, so it is at least 2 for RA02 and RA03.
		Map<?, ?> page = callJson(get("/getReportDesignList.ajax").param("f", "*.R0101.query").param("ssId", "R1104")
				.param("start", "1").param("limit", "1").param("f.REPORT_ID:like", "RA0"));
		List<?> datas = (List<?>) page.get("datas");
		assertEquals(1, datas.size());
		assertTrue(page.toString(), ((Number) page.get("total")).intValue() >= 2);
		// An exact match on RA03 gives a total of one, and the row comes back under the key
		// reportId.
		page = callJson(get("/getReportDesignList.ajax").param("f", "*.R0101.query").param("ssId", "R1104")
				.param("start", "0").param("limit", "20").param("f.REPORT_ID:eq", "RA03"));
		assertEquals(1, page.get("total"));
		assertEquals("RA03", ((Map<?, ?>) ((List<?>) page.get("datas")).get(0)).get("reportId"));
	}

	@Test
	public void newReportFromTemplate() throws Exception {
		String caliberId = newReport("RA04");
		assertEquals("R1104", jdbc.queryForObject("select SS_ID from BEEHIVE_REPORT where REPORT_ID = 'RA04'", String.class));
		// The uploaded template is stored whole on the caliber, and its <template> sheet keeps the
		// report title in A1.
		byte[] template = jdbc.queryForObject("select EXCEL_TEMPLATE from BEEHIVE_CALIBER where CALIBER_ID = ?", byte[].class, caliberId);
		assertEquals("资产负债表", WorkbookFactory.create(new ByteArrayInputStream(template)).getSheet("<template>")
				.getRow(0).getCell(0).getStringCellValue());
		// Creating the report writes exactly one audit entry whose object key contains the caliber
		// id RA04@2026-01-01.
		assertEquals(1, (int) jdbc.queryForObject("select count(*) from JES_AUDIT_LOG where OPER_OBJECT_KEY like '%RA04@2026-01-01%'", Integer.class));
		// 生成行列: 模板的5行3列
		generateRowsAndCols(caliberId);
		// One BEEHIVE_ROW for each template row, five in all.
		assertEquals(5, (int) jdbc.queryForObject("select count(*) from BEEHIVE_ROW where CALIBER_ID = ?", Integer.class, caliberId));
	}

	@Test
	public void newReportFailures() throws Exception {
		newReport("RA05");
		// Three bad uploads: RA05 a second time with a real template (the marker x selects
		// templateBytes), RA09 with zero bytes and RA08 with text that is not a workbook; each
		// must answer success false.
		for (String[] c : new String[][] { { "RA05", "x" }, { "RA09", "" }, { "RA08", "not a workbook" } }) {
			Map<?, ?> result = callJson(multipart("/uploadReportTemplet.do")
					.file(new MockMultipartFile("file", "t.xls", null, c[1].equals("x") ? templateBytes() : c[1].getBytes()))
					.param("f", "*.R0101.upload").param("reportId", c[0]).param("startDate", "2026-01-01").param("ssId", "R1104"));
			assertEquals(result.toString(), false, result.get("success"));
		}
		// The duplicate is sent again through call so the message text, which names the existing
		// report, can be checked.
		String msg = call(multipart("/uploadReportTemplet.do").file(new MockMultipartFile("file", "t.xls", null, templateBytes()))
				.param("f", "*.R0101.upload").param("reportId", "RA05").param("startDate", "2026-01-01").param("ssId", "R1104"));
		assertTrue(msg, msg.contains("【RA05】已经存在"));
		// 空文件与失败的导入都不留下报表
		assertEquals(0, (int) jdbc.queryForObject("select count(*) from BEEHIVE_REPORT where REPORT_ID in ('RA08', 'RA09')", Integer.class));
		assertEquals(0, (int) jdbc.queryForObject("select count(*) from BEEHIVE_CALIBER where REPORT_ID = 'RA08'", Integer.class));
	}

	@Test
	public void quickImport() throws Exception {
		String caliberId = newReport("RA10");
		generateRowsAndCols(caliberId);
		// style: 行信息在**列，列信息在**行，单元格信息在格内
		Workbook wb = new HSSFWorkbook(new ByteArrayInputStream(templateBytes()));
		Sheet sheet = wb.getSheetAt(0);
		sheet.getRow(0).createCell(3).setCellValue("**");
		for (int i = 1; i < 5; i++) {
			// Row i describes R(i+1) and ends with the row name copied from column A; for example,
			// i=4 gives R5.
			sheet.getRow(i).createCell(3).setCellValue("R" + (i + 1) + "#N#-1#2##N#N#" + sheet.getRow(i).getCell(0).getStringCellValue());
		}
		org.apache.poi.ss.usermodel.Row last = sheet.createRow(5);
		last.createCell(0).setCellValue("**");
		last.createCell(1).setCellValue("C2#DATA#-1#-1##N#N#100#期初");
		last.createCell(2).setCellValue("C3#DATA#-1#-1##N#N#100#期末");
		// Descriptor for cell R5C3, written into that cell itself; the import stores READ_ONLY Y
		// and PRECISION_NUM 4, checked below as Y4.
		sheet.getRow(4).getCell(2).setCellValue("N#-1#4##Y#Y");
		assertTrue(upload("style", caliberId, toBytes(wb)).contains("\"success\":true"));
		// Beyond the first row and column, only the rows and columns named in the descriptors
		// exist.
		assertEquals("[R2, R3, R4, R5][C2, C3]", jdbc.queryForList("select ROW_ID from BEEHIVE_ROW where CALIBER_ID = ? and REAL_ROW_NUM > 1 order by ROW_ID", String.class, caliberId).toString()
				+ jdbc.queryForList("select COL_ID from BEEHIVE_COLUMN where CALIBER_ID = ? and REAL_COL_NUM > 1 order by COL_ID", String.class, caliberId));
		assertEquals("Y4", jdbc.queryForObject("select READ_ONLY || PRECISION_NUM from BEEHIVE_CELL where CALIBER_ID = ? and ROW_ID = 'R5' and COL_ID = 'C3'", String.class, caliberId));
		// formula
		assertTrue(upload("formula", caliberId, formulaBook(SUM)).contains("\"success\":true"));
		// Ordering by CALC_TYPE puts calc before verify in the expected list.
		String formulas = "select CALC_TYPE || ':' || ROW_ID || COL_ID || ':' || CONTENT from BEEHIVE_FORMULA where CALIBER_ID = ? order by CALC_TYPE";
		assertEquals("[calc:R5C3:" + SUM + ", verify:R5C2:" + CHECK + "]", jdbc.queryForList(formulas, String.class, caliberId).toString());
		// template: 第一页替换口径模板
		wb = new HSSFWorkbook(new ByteArrayInputStream(templateBytes()));
		wb.getSheetAt(0).getRow(0).getCell(0).setCellValue("利润表");
		assertTrue(upload("template", caliberId, toBytes(wb)).contains("\"success\":true"));
		byte[] template = jdbc.queryForObject("select EXCEL_TEMPLATE from BEEHIVE_CALIBER where CALIBER_ID = ?", byte[].class, caliberId);
		assertEquals("利润表", WorkbookFactory.create(new ByteArrayInputStream(template)).getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
		// all: 模板与各公式页
		wb = new HSSFWorkbook(new ByteArrayInputStream(formulaBook("v('R3','C3')")));
		wb.createSheet("<template>").createRow(0).createCell(0).setCellValue("现金流量表");
		assertTrue(upload("all", caliberId, toBytes(wb)).contains("\"success\":true"));
		assertEquals("[calc:R5C3:v('R3','C3'), verify:R5C2:" + CHECK + "]", jdbc.queryForList(formulas, String.class, caliberId).toString());
		template = jdbc.queryForObject("select EXCEL_TEMPLATE from BEEHIVE_CALIBER where CALIBER_ID = ?", byte[].class, caliberId);
		assertEquals("现金流量表", WorkbookFactory.create(new ByteArrayInputStream(template)).getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
		// 校验最多20组: 20行不带组号的公式依次为第1到20组
		wb = new HSSFWorkbook();
		// Twenty verify formulas separated by newlines in one cell at row index 3 (R4), none with
		// a group prefix.
		wb.createSheet("<verify>").createRow(3).createCell(1).setCellValue(String.join("\n", Collections.nCopies(20, CHECK)));
		assertTrue(upload("formula", caliberId, toBytes(wb)).contains("\"success\":true"));
		// Each line becomes its own group, so there are 20 distinct GROUP_IDs.
		assertEquals(20, (int) jdbc.queryForObject("select count(distinct GROUP_ID) from BEEHIVE_FORMULA where CALIBER_ID = ? and ROW_ID = 'R4'", Integer.class, caliberId));
	}

	@Test
	public void quickExport() throws Exception {
		String caliberId = newReport("RA11");
		generateRowsAndCols(caliberId);
		// Imports SUM and CHECK, so both formula kinds exist to be exported.
		upload("formula", caliberId, formulaBook(SUM));
		// The R5C3 style is inserted directly so the style export has a descriptor to write.
		jdbc.update("insert into BEEHIVE_CELL (CALIBER_ID, ROW_ID, COL_ID, DATA_TYPE, PRECISION_NUM, READ_ONLY, IN_REPORT) values (?, 'R5', 'C3', 'N', 4, 'Y', 'Y')", caliberId);
		MockHttpServletResponse response = export(caliberId, "template", null);
		// The download name ends with reportId_type.xls.
		assertTrue(response.getHeader("Content-Disposition"), response.getHeader("Content-Disposition").endsWith("RA11_template.xls"));
		// Template export adds ** at row 0, column index 3, just after the template's three
		// columns.
		assertEquals("**", book(response).getSheet("<template>").getRow(0).getCell(3).getStringCellValue());
		// Style export writes the R5C3 descriptor back into row 4, column 2, in the same text the
		// import accepts.
		assertEquals("N#-1#4##Y#Y", book(export(caliberId, "style", null)).getSheet("<style>").getRow(4).getCell(2).getStringCellValue());
		// formulas lists the kinds to export, and each kind becomes its own sheet: two here.
		Workbook formulas = book(export(caliberId, "formula", "calc,verify"));
		assertEquals(2, formulas.getNumberOfSheets());
		// Export puts the group before each formula, so the calc formula, imported without one,
		// comes back as 1#.
		assertEquals("1#" + SUM, formulas.getSheet("<calc>").getRow(4).getCell(2).getStringCellValue());
		assertEquals("1#" + CHECK, formulas.getSheet("<verify>").getRow(4).getCell(1).getStringCellValue());
		// 再导入同一公式页: **标志不是R1行、C1列的公式
		String stored = design(caliberId);
		assertTrue(upload("formula", caliberId, toBytes(formulas)).contains("\"success\":true"));
		assertEquals(stored, design(caliberId));
		// all: 作为新报表导入，得到相同的行、列、样式和公式
		Workbook all = book(export(caliberId, "all", null));
		assertEquals("<report>", all.getSheetName(0));
		Map<?, ?> result = callJson(multipart("/uploadReportTemplet.do").file(new MockMultipartFile("file", "RA12.xls", null, toBytes(all)))
				.param("f", "*.R0101.upload").param("reportId", "RA12").param("startDate", "2026-01-01").param("ssId", "R1104"));
		assertEquals(result.toString(), true, result.get("success"));
		// RA12's caliber id follows the reportId@startDate form; because design omits CALIBER_ID,
		// equal strings mean the same rows, columns, cells and formulas.
		assertEquals(design(caliberId), design("RA12@2026-01-01"));
	}

	@Test
	public void downloadTemplate() throws Exception {
		String caliberId = newReport("RA13");
		// The download returns the stored EXCEL_TEMPLATE bytes unchanged, in a file named after
		// the report id.
		MockHttpServletResponse response = mvc.perform(get("/exportReportTempletByCaliber.do").param("f", "*.R0101.design")
				.param("caliberId", caliberId)).andReturn().getResponse();
		assertTrue(response.getHeader("Content-Disposition").endsWith("filename=RA13.xls"));
		assertArrayEquals(jdbc.queryForObject("select EXCEL_TEMPLATE from BEEHIVE_CALIBER where CALIBER_ID = ?", byte[].class, caliberId),
				response.getContentAsByteArray());
		// If both sides were empty, the byte comparison above would pass on its own; this rules
		// that case out.
		assertFalse(response.getContentAsByteArray().length == 0);
	}
}
