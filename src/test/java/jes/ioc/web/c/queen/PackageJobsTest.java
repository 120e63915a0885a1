/*
 * Exercises exporting design packages as zip downloads and importing them back through background
 * jobs whose progress is read from the online log. The helpers build a designed report with one
 * calculation formula, unzip downloads into entry-ordered byte maps, and upload files. After each
 * upload they poll the log, using the thread ID returned in the reply's msg, until an end line
 * appears. The import tests take their exports first, then delete or change database rows, then
 * import and check that the formula or rows come back. startingOn rewrites an exported workbook's
 * start date, so that an import creates a new caliber instead of covering the existing one.
 */
package jes.ioc.web.c.queen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jes.JobTestBase;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.util.StreamUtils;

/** 任务23(导出制度包)、24(后台导入)、26(在线日志) */
public class PackageJobsTest extends JobTestBase {

	/**
	 * The doubled quotes are SQL escapes, so this matches the stored text v('R3','C2') +
	 * v('R4','C2') written by designed.
	 */
	private static final String FORMULA_COUNT = "select count(*) from BEEHIVE_FORMULA where CALIBER_ID = ? and CONTENT = 'v(''R3'',''C2'') + v(''R4'',''C2'')'";

	/** 新建报表、生成行列、写一条计算公式 */
	private String designed(String reportId) throws Exception {
		String caliberId = newReport(reportId);
		generateRowsAndCols(caliberId);
		// Row R5, column C2 gets a calc formula summing R3 and R4 of column C2; the export and
		// import tests track this single row through FORMULA_COUNT.
		jdbc.update("insert into BEEHIVE_FORMULA (CALIBER_ID, ROW_ID, COL_ID, CALC_TYPE, GROUP_ID, SYSTEM_FLAG, ENABLED, CONTENT)"
				+ " values (?, 'R5', 'C2', 'calc', '1', 'N', 'Y', 'v(''R3'',''C2'') + v(''R4'',''C2'')')", caliberId);
		return caliberId;
	}

	private byte[] download(MockHttpServletRequestBuilder request) throws Exception {
		// Returns the body bytes whatever the status code; the callers unzip them or read them as
		// a workbook.
		return mvc.perform(request).andReturn().getResponse().getContentAsByteArray();
	}

	/** 导出包的各个文件 */
	private static Map<String, byte[]> unzip(byte[] zip) throws Exception {
		// A LinkedHashMap keeps the archive's entry order, which job23 asserts through
		// keySet().toString().
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		// ZipInputStream signals end of stream at each entry boundary, so copyToByteArray reads
		// exactly one entry per pass.
		for (ZipEntry e; (e = in.getNextEntry()) != null;) {
			entries.put(e.getName(), StreamUtils.copyToByteArray(in));
		}
		return entries;
	}

	private MockHttpServletRequestBuilder makeBee(String reportId) {
		// Sends an empty, unnamed file part together with the export options; makeType all and the
		// single report ID choose the package contents.
		return multipart("/makeBee.do").file(new MockMultipartFile("file", "", null, new byte[0]))
				.param("f", "*.R0101.makeBee").param("ssId", "R1104").param("bankName", "测试银行")
				.param("makeType", "all").param("reportIds", reportId);
	}

	private MockHttpServletRequestBuilder exportRequest(String url, String f, String reportId) {
		return get(url).param("f", f).param("ssId", "R1104").param("reportIds", reportId);
	}

	/** 上传到后台导入，按线程ID轮询在线日志直到出现结束行 */
	private List<?> upload(String url, String f, String name, byte[] bytes, String endLine, String... params) throws Exception {
		MockHttpServletRequestBuilder request = multipart(url).file(new MockMultipartFile("file", name, null, bytes))
				.param("f", f).param("ssId", "R1104");
		// The extra params come as name, value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException when it reaches the last name.
		for (int i = 0; i < params.length; i += 2) {
			request.param(params[i], params[i + 1]);
		}
		Map<?, ?> result = callJson(request);
		// A started job replies success with its thread ID in msg, which the polling below passes
		// as threadId.
		assertEquals(Boolean.TRUE, result.get("success"));
		List<?> log = null;
		// The loop polls at most 100 times, 100 ms apart, so a job has about ten seconds to write
		// endLine, and each poll fetches the whole log again.
		for (int i = 0; i < 100 && (log == null || !log.contains(endLine)); i++) {
			Thread.sleep(100);
			log = callList(get("/getOnlineLog.ajax").param("f", "*.onlineLog").param("threadId", (String) result.get("msg")));
		}
		// The last log fetched is the failure message when the end line never arrived.
		assertTrue(String.valueOf(log), log.contains(endLine));
		return log;
	}

	@Test
	public void job23ExportPackages() throws Exception {
		designed("RC10");
		Map<String, byte[]> bee = unzip(download(makeBee("RC10")));
		// The package must hold exactly three entries in this order: the caliber workbook named
		// caliber ID plus _all.bee, the license file and update.sql.
		assertEquals("[RC10@2026-01-01_all.bee, bee.lisence, update.sql]", bee.keySet().toString());
		Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(bee.get("RC10@2026-01-01_all.bee")));
		assertEquals("<report>", wb.getSheetName(0));
		assertNotNull(wb.getSheet("<calc>"));
		assertTrue(bee.get("bee.lisence").length > 0);
		// update.sql is decoded as GBK, and it begins by deleting the caliber from a table whose
		// prefix is the lower-cased subsystem ID.
		String sql = new String(bee.get("update.sql"), "GBK");
		assertTrue(sql, sql.startsWith("delete from r1104_report_info where REPORT_ID in ('RC10@2026-01-01');"));
		// The Excel and formula exports are zipped as well: the first holds an .xls with a
		// <template> sheet, the second a workbook with a <calc> sheet.
		Map<String, byte[]> excel = unzip(download(exportRequest("/makeExcel.do", "*.R0101.makeExcel", "RC10")));
		assertNotNull(WorkbookFactory.create(new ByteArrayInputStream(excel.get("RC10@2026-01-01_all.xls"))).getSheet("<template>"));
		Map<String, byte[]> formulas = unzip(download(exportRequest("/bacthExportFormula.do", "*.R0101.bacthExportFormula", "RC10")));
		wb = WorkbookFactory.create(new ByteArrayInputStream(formulas.get("RC10_formula.xls")));
		assertNotNull(wb.getSheet("<calc>"));
	}

	@Test
	public void job24BackgroundImports() throws Exception {
		String caliberId = designed("RC11");
		// 导入任务23导出的包
		byte[] beehiveZip = download(makeBee("RC11"));
		byte[] bee = unzip(beehiveZip).get("RC11@2026-01-01_all.bee");
		byte[] excelZip = download(exportRequest("/makeExcel.do", "*.R0101.makeExcel", "RC11"));
		byte[] formulaZip = download(exportRequest("/bacthExportFormula.do", "*.R0101.bacthExportFormula", "RC11"));

		// Removing the formula first lets the count after import prove that the package restored
		// it.
		jdbc.update("delete from BEEHIVE_FORMULA where CALIBER_ID = ?", caliberId);
		// The zip is uploaded under a .beehive name with cover, and the log must report both the
		// workbook's upgrade and its first SQL statement.
		List<?> log = upload("/beeUpload.do", "*.R0101.beeUpload", "RC11.beehive", beehiveZip, "制度升级完成！", "coverOrskip", "cover");
		assertTrue(String.valueOf(log), log.contains("RC11@2026-01-01_all.bee制度升级成功！") && log.contains("第1条sql语句执行成功!"));
		assertEquals(1, jdbc.queryForObject(FORMULA_COUNT, Integer.class, caliberId).intValue());
		// 首行首列放导出的**标志，不随包导入
		assertEquals(4, jdbc.queryForObject("select count(*) from BEEHIVE_ROW where CALIBER_ID = ? and REAL_ROW_NUM > 1", Integer.class, caliberId).intValue());
		// The same zip goes in under a .zip name with update, then the bare .bee with skip;
		// because the caliber now exists, skip must log that it skipped the update.
		log = upload("/beeUpload.do", "*.R0101.beeUpload", "RC11.zip", beehiveZip, "制度升级完成！", "coverOrskip", "update");
		assertTrue(String.valueOf(log), log.contains("RC11@2026-01-01_all.bee制度升级成功！"));
		log = upload("/beeUpload.do", "*.R0101.beeUpload", "RC11.bee", bee, "制度升级完成！", "coverOrskip", "skip");
		assertTrue(String.valueOf(log), log.contains("RC11.bee:口径已经存在，已经跳过更新！"));

		// The historical import has its own endpoint, f value and end line, but takes the same
		// cover option.
		log = upload("/historyUpload.do", "*.R0101.pastUpload", "RC11.bee", bee, "历史口径导入完成！", "coverOrskip", "cover");
		assertTrue(String.valueOf(log), log.contains("RC11.bee历史制度导入成功！"));

		jdbc.update("delete from BEEHIVE_FORMULA where CALIBER_ID = ?", caliberId);
		// Restores the deleted formula from the formula zip with flag N; the count is back at one
		// afterwards.
		log = upload("/uploadFormulas.do", "*.R0101.uploadFormulas", "RC11.zip", formulaZip, "公式导入完成！", "flag", "N");
		assertTrue(String.valueOf(log), log.contains("RC11_formula.xls公式导入成功！"));
		assertEquals(1, jdbc.queryForObject(FORMULA_COUNT, Integer.class, caliberId).intValue());

		// excelUpload takes no extra options, and the formula count staying at one shows that
		// parsing the template adds no duplicate.
		log = upload("/excelUpload.do", "*.R0101.excelUpload", "RC11.zip", excelZip, "单元格解析结束!");
		assertTrue(String.valueOf(log), log.contains("RC11@2026-01-01_all.xls执行成功！"));
		assertEquals(1, jdbc.queryForObject(FORMULA_COUNT, Integer.class, caliberId).intValue());

		// .xlsx 模板的报表: 公式包里是 .xlsx
		jdbc.update("update BEEHIVE_CALIBER set EXCEL_TEMPLATE = ? where CALIBER_ID = ?", templateBytes(new XSSFWorkbook()), caliberId);
		formulaZip = download(exportRequest("/bacthExportFormula.do", "*.R0101.bacthExportFormula", "RC11"));
		jdbc.update("delete from BEEHIVE_FORMULA where CALIBER_ID = ?", caliberId);
		log = upload("/uploadFormulas.do", "*.R0101.uploadFormulas", "RC11.zip", formulaZip, "公式导入完成！", "flag", "N");
		assertTrue(String.valueOf(log), log.contains("RC11_formula.xlsx公式导入成功！"));
		assertEquals(1, jdbc.queryForObject(FORMULA_COUNT, Integer.class, caliberId).intValue());
		// excelUpload 解析单元格之后，发布按已存的公式记录关联
		jdbc.update("update BEEHIVE_FORMULA set CONTENT = 'v(''R3'',''C3'')' where CALIBER_ID = ?", caliberId);
		// The formula text was changed directly in the database, and the relation R3#C3 shows that
		// release reads the stored formula record.
		callJson(post("/reportRelease.ajax").param("f", "*.R0101.design").param("reportId", "RC11").param("caliberId", caliberId));
		assertEquals("[R3#C3]", jdbc.queryForList("select CELL_REL from beehive_cell_rel where REPORT_ID = 'RC11'", String.class).toString());
	}

	/** 导出的口径工作簿改为新的开始日期 */
	private static byte[] startingOn(byte[] book, String startDate) throws Exception {
		Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(book));
		// Every row of <report> is scanned, and a row whose first cell reads startDate gets its
		// third cell replaced with the new date prefixed by a backtick.
		for (org.apache.poi.ss.usermodel.Row row : wb.getSheet("<report>")) {
			if ("startDate".equals(row.getCell(0).getStringCellValue())) {
				row.getCell(2).setCellValue("`" + startDate);
			}
		}
		return toBytes(wb);
	}

	/** 任务24: 新口径的制度包按选项只拷贝上一口径的只读属性，不拷贝精度 */
	@Test
	public void job24BeeUploadCopiesReadOnly() throws Exception {
		String caliberId = designed("RC12");
		// Moving the workbook to start 2026-07-01 makes the import create RC12@2026-07-01 instead
		// of covering the existing caliber.
		byte[] bee = startingOn(unzip(download(makeBee("RC12"))).get("RC12@2026-01-01_all.bee"), "2026-07-01");
		// These values are set after the export, so the new caliber can only get them by copying
		// from the previous caliber.
		jdbc.update("update BEEHIVE_ROW set READ_ONLY = 'Y', PRECISION_NUM = 3 where CALIBER_ID = ? and ROW_ID = 'R3'", caliberId);
		upload("/beeUpload.do", "*.R0101.beeUpload", "RC12.bee", bee, "制度升级完成！", "coverOrskip", "cover", "copyReadOnly", "Y");
		Map<String, Object> row = jdbc.queryForMap("select READ_ONLY, PRECISION_NUM from BEEHIVE_ROW where CALIBER_ID = 'RC12@2026-07-01' and ROW_ID = 'R3'");
		assertEquals("Y", row.get("READ_ONLY"));
		// With copyReadOnly Y the new row takes READ_ONLY Y but keeps precision -1 instead of the
		// previous caliber's 3.
		assertEquals(-1, ((Number) row.get("PRECISION_NUM")).intValue());
	}

	/** 任务24: excel导入新口径，只截止最新的口径 */
	@Test
	public void job24ExcelUploadNewCaliber() throws Exception {
		String caliberId = designed("RC13");
		// Copies the design into a second caliber running 2026-07-01 to 2099-12-31, which cuts the
		// first caliber off at 2026-06-30.
		callJson(post("/setCaliber.ajax").param("f", "*.R0101.design").param("ssId", "R1104").param("reportId", "RC13")
				.param("copyCaliber", "Y").param("lastCaliberId", caliberId).param("lastEndDate", "2026-06-30")
				.param("startDate", "2026-07-01").param("endDate", "2099-12-31"));
		byte[] xls = unzip(download(exportRequest("/makeExcel.do", "*.R0101.makeExcel", "RC13"))).get("RC13@2026-07-01_all.xls");
		// Re-imports the second caliber's workbook with its start moved to 2027-01-01.
		upload("/excelUpload.do", "*.R0101.excelUpload", "RC13.xls", startingOn(xls, "2027-01-01"), "单元格解析结束!");
		// Ordered by start, the first caliber keeps 2026-06-30, the second is cut to 2026-12-31
		// (the day before 2027-01-01), and the new caliber takes over 2099-12-31.
		assertEquals("[2026-06-30, 2026-12-31, 2099-12-31]", jdbc.queryForList("select END_DATE from BEEHIVE_CALIBER"
				+ " where REPORT_ID = 'RC13' order by START_DATE", String.class).toString());
	}

	@Test
	public void job24EmptyUpload() throws Exception {
		Map<?, ?> result = callJson(multipart("/beeUpload.do").file(new MockMultipartFile("file", "x.bee", null, new byte[0]))
				.param("f", "*.R0101.beeUpload").param("ssId", "R1104").param("coverOrskip", "cover"));
		assertEquals(Boolean.FALSE, result.get("success"));
		// A zero-byte upload is refused at once with the message 文件为空请重新上传！ and no thread ID.
		assertEquals("文件为空请重新上传！", result.get("msg"));
		// 未选覆盖方式: 失败，不给线程ID
		for (String[] url : new String[][] { { "/beeUpload.do", "*.R0101.beeUpload" }, { "/historyUpload.do", "*.R0101.pastUpload" } }) {
			// A non-empty file without coverOrskip must fail on both endpoints, and the URL labels
			// which endpoint failed.
			result = callJson(multipart(url[0]).file(new MockMultipartFile("file", "x.bee", null, "x".getBytes(StandardCharsets.UTF_8)))
					.param("f", url[1]).param("ssId", "R1104"));
			assertEquals(url[0], Boolean.FALSE, result.get("success"));
		}
	}

	@Test
	public void job26OnlineLog() throws Exception {
		// A .txt upload is accepted and gets a thread ID, but the log then holds only the
		// unrecognised-extension line.
		List<?> log = upload("/excelUpload.do", "*.R0101.excelUpload", "x.txt", "x".getBytes(StandardCharsets.UTF_8), "【x.txt】未识别的文件扩展名!");
		assertEquals(Collections.singletonList("【x.txt】未识别的文件扩展名!"), log);
		// An unknown thread ID yields an empty list, not an error.
		assertEquals(Collections.emptyList(), callList(get("/getOnlineLog.ajax").param("f", "*.onlineLog").param("threadId", "none")));
	}
}
