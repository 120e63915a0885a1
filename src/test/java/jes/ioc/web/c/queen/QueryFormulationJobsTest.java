/*
 * Checks the formula query feature end to end: the rendered page, the formula types, a paged
 * search, and an Excel export that is edited and imported back. The report is moved to subsystem
 * R1105 and two formulas are inserted directly, and the requests then query and export that
 * subsystem. The export's CONTENT column is found by its header name. One formula is rewritten and
 * a blank row opened under the header before the import.
 */
package jes.ioc.web.c.queen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

import jes.JobTestBase;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Test;
import org.springframework.mock.web.MockMultipartFile;

/** 任务25: 公式查询(QueryFormulationController) */
public class QueryFormulationJobsTest extends JobTestBase {

	/**
	 * Sent as f on every request in this test.
	 */
	private static final String F = "*.R1104.queryFormulation";

	@Test
	public void job25FormulaQuery() throws Exception {
		String caliberId = newReport("RC20");
		generateRowsAndCols(caliberId);
		// 导出只取所给子系统的公式
		jdbc.update("update BEEHIVE_REPORT set SS_ID = 'R1105' where REPORT_ID = 'RC20'");
		// Both formulas use column C2 and group 1, and they differ in row, calc type and content.
		String sql = "insert into BEEHIVE_FORMULA (CALIBER_ID, ROW_ID, COL_ID, CALC_TYPE, GROUP_ID, SYSTEM_FLAG, ENABLED, CONTENT) values (?, ?, 'C2', ?, '1', 'N', 'Y', ?)";
		jdbc.update(sql, caliberId, "R5", "calc", "v('R3','C2') + v('R4','C2')");
		jdbc.update(sql, caliberId, "R3", "verify", "v('R3','C2') >= 0");

		String page = call(get("/queryFormulation.do").param("f", F).param("ssId", "R1105"));
		// The page must have its subsystem and loader function filled in and contain no unresolved
		// $! marker.
		assertTrue(page, page.contains("ssId: 'R1105'") && page.contains("function qfLoad(") && !page.contains("$!"));
		List<?> types = callList(get("/getFormulaType.ajax").param("f", F));
		// Map.of compares by entries, so any returned map with calc mapped to 计算 matches.
		assertTrue(String.valueOf(types), types.contains(Map.of("INFO_KEY", "calc", "INFO_VALUE", "计算")));

		Map<?, ?> result = callJson(get("/queryFormula.ajax").param("f", F).param("ssId", "R1105").param("reportId", "RC20")
				.param("start", "1").param("limit", "1"));
		// With start 1 and limit 1 the reply reports the total of 2 but carries one formula,
		// expected to be R3's verify formula.
		assertEquals(2, result.get("count"));
		List<?> list = (List<?>) result.get("listQueryFormula");
		assertEquals(1, list.size());
		Map<?, ?> row = (Map<?, ?>) list.get(0);
		assertEquals("RC20|" + caliberId + "|R3|verify|v('R3','C2') >= 0", row.get("reportId") + "|" + row.get("caliberId")
				+ "|" + row.get("rowId") + "|" + row.get("calcType") + "|" + row.get("content"));

		// 导出的工作簿改一条公式后导入
		byte[] xls = mvc.perform(get("/exportExcel").param("f", F).param("ssId", "R1105")).andReturn().getResponse().getContentAsByteArray();
		Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(xls));
		Sheet sheet = wb.getSheetAt(0);
		// content stays -1 when no header reads CONTENT.
		int content = -1, updated = 0;
		for (int i = 0; i < sheet.getRow(0).getLastCellNum(); i++) {
			// If CONTENT appeared twice, the last matching column would win.
			content = "CONTENT".equals(sheet.getRow(0).getCell(i).getStringCellValue()) ? i : content;
		}
		for (int i = 1; i <= sheet.getLastRowNum(); i++) {
			Row r = sheet.getRow(i);
			// Only the calc formula's text matches, so exactly one cell is rewritten, to the sum
			// form.
			if (r.getCell(content).getStringCellValue().equals("v('R3','C2') + v('R4','C2')")) {
				r.getCell(content).setCellValue("sum(v('R3','C2'), v('R4','C2'))");
				updated++;
			}
		}
		assertEquals(1, updated);
		// 数据行之间的空行跳过
		sheet.shiftRows(1, sheet.getLastRowNum(), 1);
		sheet.removeRow(sheet.getRow(1));
		// The file part is named formula, and success is reported as the msg 导入成功.
		Map<?, ?> imported = callJson(multipart("/importExcel").file(new MockMultipartFile("formula", "formula.xls", null, toBytes(wb)))
				.param("f", F));
		assertEquals("导入成功", imported.get("msg"));
		// R5's calc formula now holds the text rewritten in the workbook.
		assertEquals("sum(v('R3','C2'), v('R4','C2'))", jdbc.queryForObject("select CONTENT from BEEHIVE_FORMULA"
				+ " where CALIBER_ID = ? and ROW_ID = 'R5' and CALC_TYPE = 'calc'", String.class, caliberId));
	}
}
