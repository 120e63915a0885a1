/*
 * Checks the report design page, the HTML fragments for the template, formulas, cell styles,
 * department cells and preview, and the cell chooser. Most fragments are fetched two ways: through
 * loaderTemplate.ajax with a loaderType, and through a POST to the endpoint of the same name. Both
 * results must carry the same markers. templateViews writes formulas, a cell style, a cell outside
 * the report and two department links straight into the tables, so each view has content to show.
 */
package jes.ioc.web.c.queen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import jes.JobTestBase;

import org.junit.Test;
import org.springframework.mock.web.MockMultipartFile;

/** 任务7-9: 报表定义页面、模板视图、单元格选择 */
public class TemplateJobsTest extends JobTestBase {

	private String view(String loaderType, String caliberId) throws Exception {
		// loaderType names the view to load, such as template or reportPreview.
		return call(get("/loaderTemplate.ajax").param("f", "*.R0101.design").param("caliberId", caliberId).param("loaderType", loaderType));
	}

	private String popup(String name, String caliberId) throws Exception {
		// name is the endpoint itself, so popup("viewFormula", id) posts to /viewFormula.ajax.
		return call(post("/" + name + ".ajax").param("f", "*.R0101.design").param("caliberId", caliberId));
	}

	@Test
	public void reportDesignPage() throws Exception {
		newReport("RA21");
		String page = call(get("/reportDesign.do").param("f", "*.R0101.design").param("ssId", "R1104").param("reportId", "RA21"));
		assertTrue(page, page.contains("<div id=\"tpl\"><table") && page.contains("资产负债表"));
		// The caliber id and the open end date are embedded as script data.
		assertTrue(page, page.contains("caliberId: 'RA21@2026-01-01'") && page.contains("\"endDate\":\"2099-12-31\""));
		assertTrue(page, page.contains("\"name\":\"sum\""));
		assertTrue(page, page.contains("['calc', '计算']") && page.contains("['verify', '校验']") && page.contains("计划财务部"));
		// Each editor window the page can open must be defined as a function in its script.
		for (String window : new String[] { "reportInfoEditor", "caliberEditor", "uploadWinCaliber", "rowColEditor", "cellEditor",
				"deptCell", "formulaEditor", "exportFormula", "reportPreview" }) {
			assertTrue(window, page.contains("function " + window + "("));
		}
		assertTrue(!page.contains("$!") && !page.contains("#parse"));
	}

	@Test
	public void templateViews() throws Exception {
		String caliberId = newReport("RA22");
		// 未定义行列时预览给出提示
		assertEquals("请先定义行属性！", popup("reportPreview", caliberId));
		assertEquals("请先定义行属性！", view("reportPreview", caliberId));
		generateRowsAndCols(caliberId);
		// The formula import supplies the calc and verify formulas; the calc_reports row inserted
		// below adds a third kind.
		call(multipart("/uploadQuick.do").file(new MockMultipartFile("file", "f.xls", null, ReportJobsTest.formulaBook("v('R3','C3')")))
				.param("f", "*.R0101.design").param("ssId", "R1104").param("caliberId", caliberId).param("reportId", "RA22")
				.param("type", "formula"));
		jdbc.update("insert into BEEHIVE_CELL (CALIBER_ID, ROW_ID, COL_ID, DATA_TYPE, PRECISION_NUM, READ_ONLY, IN_REPORT) values (?, 'R4', 'C3', 'N', 4, 'Y', 'Y')", caliberId);
		jdbc.update("insert into BEEHIVE_FORMULA (CALIBER_ID, ROW_ID, COL_ID, CALC_TYPE, GROUP_ID, CONTENT) values (?, 'R3', 'C3', 'calc_reports', '1', '1')", caliberId);
		// 报表外的空单元格
		jdbc.update("insert into BEEHIVE_CELL (CALIBER_ID, ROW_ID, COL_ID, DATA_TYPE, PRECISION_NUM, READ_ONLY, IN_REPORT) values (?, 'R4', 'C2', 'N', 4, 'N', 'N')", caliberId);
		// Two department links on the same cell R3C2, which the view joins into one
		// comma-separated entry.
		jdbc.update("insert into BEEHIVE_DEPT_CELL (CALIBER_ID, ROW_ID, COL_ID, DEPT_ID) values (?, 'R3', 'C2', 'D01'), (?, 'R3', 'C2', 'D011')", caliberId, caliberId);

		String template = call(get("/refreshTemplate.ajax").param("f", "*.R0101.design").param("caliberId", caliberId));
		assertTrue(template, template.startsWith("<table") && template.contains("资产负债表") && template.contains("存款"));
		// The template view must match refreshTemplate.ajax exactly.
		assertEquals(template, view("template", caliberId));
		for (String formulas : new String[] { view("viewFormula", caliberId), popup("viewFormula", caliberId) }) {
			// The test expects one marker for each of the three seeded formula kinds.
			assertTrue(formulas, formulas.contains("<td") && formulas.contains(">计<") && formulas.contains(">校<") && formulas.contains(">表<"));
		}
		for (String styles : new String[] { view("getCellStyle", caliberId), popup("getCellStyle", caliberId) }) {
			// Shows the R4C3 style inserted above: precision 4, read-only yes.
			assertTrue(styles, styles.contains("精度：4") && styles.contains("是否只读：是") && styles.contains("getCellStyleValue"));
		}
		for (String depts : new String[] { view("viewDeptCell", caliberId), popup("viewDeptCell", caliberId) }) {
			assertTrue(depts, depts.contains(">计划财务部,D011<"));
		}
		for (String preview : new String[] { view("reportPreview", caliberId), popup("reportPreview", caliberId) }) {
			// R4C2 lies outside the report, and the preview must still render without printing
			// null.
			assertTrue(preview, preview.contains("id=\"R3\"") && preview.contains("<input") && preview.contains("readOnly") && !preview.contains("null"));
		}
	}

	@Test
	public void cellChooser() throws Exception {
		String caliberId = newReport("RA23");
		generateRowsAndCols(caliberId);
		// With isSelf true, references stay within the same report, as $row$col.
		String self = call(get("/getReportChooseView.do").param("f", "*.R0101.design.cell").param("caliberId", caliberId).param("isSelf", "true"));
		assertTrue(self, self.contains("choose='$R3$C2'") && self.contains("资产负债表") && self.contains("RA23"));
		String other = call(get("/getReportChooseView.do").param("f", "*.R0101.design.cell").param("caliberId", caliberId).param("isSelf", "false"));
		// With isSelf false, the report id is put in front, so the reference names its report.
		assertTrue(other, other.contains("choose='$RA23$R3$C2'"));
	}
}
