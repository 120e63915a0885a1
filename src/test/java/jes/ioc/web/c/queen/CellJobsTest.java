/*
 * Integration tests for report design jobs 14-17 and 19, each starting from a freshly uploaded
 * template report. They cover generating and editing rows and columns, testing and saving cell
 * formulas, setting cell properties, assigning departments to cells, and browsing the subject and
 * index tree. Requests go through MockMvc with an f parameter that names the function path.
 * Outcomes are checked both in the JSON responses and directly in the database tables through
 * JdbcTemplate.
 */
package jes.ioc.web.c.queen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jes.JobTestBase;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** 任务14-17、19: 行列、单元格公式、单元格属性、适用机构、科目指标 */
public class CellJobsTest extends JobTestBase {

	private int count(String sql, Object... args) {
		return jdbc.queryForObject(sql, Integer.class, args);
	}

	/**
	 * Builds a JSON POST for the cell-design function and sends body, serialized, as the request
	 * content.
	 */
	private static MockHttpServletRequestBuilder cellPost(String url, String caliberId, Object body) throws Exception {
		return post(url).param("f", "*.R0101.design.cell").param("caliberId", caliberId)
				.contentType(MediaType.APPLICATION_JSON).content(JSON.writeValueAsString(body));
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> maps(List<?> list) {
		return (List<Map<String, Object>>) list;
	}

	/** 任务14 */
	@Test
	public void rowsAndCols() throws Exception {
		String caliberId = newReport("RB11");
		List<Map<String, Object>> rows = maps(callList(get("/getRows.ajax").param("f", "*.R0101.design.cell")
				.param("caliberId", caliberId).param("num", "1")));
		// Each of the five template rows becomes R1-R5. R3 maps to sheet row index 2, whose first
		// cell is 现金.
		assertEquals("R1,R2,R3,R4,R5", rows.stream().map(r -> (String) r.get("rowId")).collect(Collectors.joining(",")));
		assertEquals("现金", rows.get(2).get("rowName"));
		List<Map<String, Object>> cols = maps(callList(get("/getCols.ajax").param("f", "*.R0101.design.cell")
				.param("caliberId", caliberId).param("num", "2")));
		// Column names come from the second sheet row, which holds the headers 项目, 期初 and 期末.
		assertEquals("项目,期初,期末", cols.stream().map(c -> (String) c.get("colName")).collect(Collectors.joining(",")));
		assertEquals(5, count("select count(*) from BEEHIVE_ROW where CALIBER_ID = ?", caliberId));

		// The whole edited list is posted back, and only the name of R3 differs.
		rows.get(2).put("rowName", "库存现金");
		assertEquals("success", call(cellPost("/setRows.ajax", caliberId, rows)));
		assertEquals("库存现金", jdbc.queryForObject("select ROW_NAME from BEEHIVE_ROW where CALIBER_ID = ? and ROW_ID = 'R3'",
				String.class, caliberId));

		// A formula on column C2 is inserted first, so the test can see the rename of C2 to QC
		// carry over into BEEHIVE_FORMULA.
		jdbc.update("insert into BEEHIVE_FORMULA (CALIBER_ID, ROW_ID, COL_ID, CALC_TYPE, GROUP_ID, CONTENT)"
				+ " values (?, 'R5', 'C2', 'calc', '1', 'v(''R3'',''C2'')')", caliberId);
		// oldColId marks the stored id that this entry renames.
		cols.get(1).put("oldColId", "C2");
		cols.get(1).put("colId", "QC");
		assertEquals("success", call(cellPost("/setCols.ajax", caliberId, cols)));
		assertEquals("QC", jdbc.queryForObject("select COL_ID from BEEHIVE_FORMULA where CALIBER_ID = ?", String.class, caliberId));
		// The rename keeps the column count at three.
		assertEquals(3, count("select count(*) from BEEHIVE_COLUMN where CALIBER_ID = ?", caliberId));

		// isWithin answers within, row or col depending on which coordinate lies outside the grid.
		// Row 9 exceeds the five rows, and column 9 exceeds the three columns.
		assertEquals("within", isWithin(caliberId, 3, 2));
		assertEquals("row", isWithin(caliberId, 9, 2));
		assertEquals("col", isWithin(caliberId, 3, 9));
	}

	private String isWithin(String caliberId, int row, int col) throws Exception {
		return call(get("/isWithin.ajax").param("f", "*.R0101.design.cell").param("caliberId", caliberId)
				.param("row", "" + row).param("col", "" + col));
	}

	/** 任务15, 含不能解析的公式被拒绝 */
	@Test
	public void formulas() throws Exception {
		String caliberId = newReport("RB12");
		generateRowsAndCols(caliberId);
		String content = "v('R3','C2') + v('R4','C2') == v('R5','C2')";
		List<?> formulas = List.of(formula(caliberId, "verify", content));

		Map<?, ?> tested = callJson(cellPost("/testFormula.ajax", caliberId, formulas).param("rowId", "R5").param("colId", "C2"));
		// Testing must report result true and a message that names the rule as verify[1].
		assertEquals(String.valueOf(tested), "true", tested.get("result"));
		assertTrue(String.valueOf(tested.get("msg")).contains("verify[1]"));

		Map<?, ?> saved = callJson(cellPost("/setFormula.ajax", caliberId, formulas).param("rowId", "R5").param("colId", "C2")
				.param("ssId", "R1104"));
		assertEquals(String.valueOf(saved), "保存成功！", saved.get("result"));
		// Saving writes exactly one audit log entry whose content mentions the caliber id.
		assertEquals(1, count("select count(*) from JES_AUDIT_LOG where OPER_OBJECT = 'BEEHIVE_FORMULA' and OPER_CONTENT like ?",
				"%" + caliberId + "%"));

		// 编辑器默认的计算公式同样先校验
		List<?> bad = List.of(formula(caliberId, "calc", "v('R3','C2' +"));
		// The malformed calc formula is refused with 公式定义不正确 both when saving and when testing.
		Map<?, ?> refused = callJson(cellPost("/setFormula.ajax", caliberId, bad).param("rowId", "R5").param("colId", "C2")
				.param("ssId", "R1104"));
		assertTrue(String.valueOf(refused), String.valueOf(refused.get("result")).contains("公式定义不正确"));
		refused = callJson(cellPost("/testFormula.ajax", caliberId, bad).param("rowId", "R5").param("colId", "C2"));
		assertTrue(String.valueOf(refused), String.valueOf(refused.get("result")).contains("公式定义不正确"));

		List<Map<String, Object>> stored = maps(callList(get("/getFormula.ajax").param("f", "*.R0101.design.cell")
				.param("caliberId", caliberId).param("rowId", "R5").param("colId", "C2")));
		// Only the earlier valid formula is stored, so the refused save left it in place.
		assertEquals(1, stored.size());
		assertEquals(content, stored.get(0).get("content"));
		// 编辑器新增的公式是自定义公式(systemFlag N)，可以导出
		String page = call(get("/reportDesign.do").param("f", "*.R0101.design").param("ssId", "R1104").param("reportId", "RB12"));
		// The design page must render the stored formula with systemFlag 'N', the flag the editor
		// sent.
		assertTrue(page.contains("systemFlag: 'N'"));
		MockHttpServletResponse exported = mvc.perform(get("/exportQuick.do").param("f", "*.R0101.design").param("caliberId", caliberId)
				.param("reportId", "RB12").param("type", "formula").param("formulas", "verify")).andReturn().getResponse();
		Workbook book = WorkbookFactory.create(new ByteArrayInputStream(exported.getContentAsByteArray()));
		// In the exported workbook, sheet <verify> holds the formula at row 4, column 1 as the
		// group id, '#', and the content.
		assertEquals("1#" + content, book.getSheet("<verify>").getRow(4).getCell(1).getStringCellValue());

		Map<?, ?> desc = callJson(cellPost("/createFormulaDesc.ajax", caliberId, Map.of("content", content))
				.param("rowId", "R5").param("colId", "C2"));
		// The description replaces the row id R3 with its name 现金.
		assertTrue(String.valueOf(desc), String.valueOf(desc.get("desc")).contains("现金"));

		String js = call(get("/getFunctionDefineJs.html"));
		// The function definition script must declare beehiveFunctions and contain a sum entry.
		assertTrue(js, js.startsWith("var beehiveFunctions") && js.contains("\"sum\""));
	}

	/** 公式编辑器新增的一行: 单元格 R5/C2 的第1组公式 */
	private static Map<String, String> formula(String caliberId, String calcType, String content) {
		// Map.of rejects null values, so every field is given one.
		return Map.of("caliberId", caliberId, "rowId", "R5", "colId", "C2", "calcType", calcType, "groupId", "1", "systemFlag", "N",
				"content", content);
	}

	/** 任务16 */
	@Test
	public void cellProperties() throws Exception {
		String caliberId = newReport("RB13");
		generateRowsAndCols(caliberId);
		// The precision is set on the row directly in the database. The cell must then report the
		// row's precision 3 without having its own setting, and its unit defaults to 4.
		jdbc.update("update BEEHIVE_ROW set PRECISION_NUM = 3 where CALIBER_ID = ? and ROW_ID = 'R3'", caliberId);
		Map<?, ?> cell = (Map<?, ?>) callJson(getCell(caliberId, "R3", "C2")).get("data");
		assertEquals(3, cell.get("precisionNum"));
		assertEquals(4, cell.get("unit"));

		// Setting only unit=1 on one cell must succeed and change that cell's unit.
		Map<?, ?> one = callJson(post("/setCell.ajax").param("f", "*.R0101.design.cell").param("ssId", "R1104")
				.param("caliberId", caliberId).param("rowId", "R3").param("colId", "C2").param("unit", "1"));
		assertEquals(Boolean.TRUE, one.get("success"));
		assertEquals(1, ((Map<?, ?>) callJson(getCell(caliberId, "R3", "C2")).get("data")).get("unit"));

		// # separates several ids, so R3#R4 by C2#C3 covers four cells, and all four are marked
		// read-only.
		callJson(post("/setCell.ajax").param("f", "*.R0101.design.cell").param("ssId", "R1104").param("caliberId", caliberId)
				.param("rowId", "R3#R4").param("colId", "C2#C3").param("readOnly", "Y"));
		assertEquals(4, count("select count(*) from BEEHIVE_CELL where CALIBER_ID = ? and READ_ONLY = 'Y'", caliberId));
	}

	private static MockHttpServletRequestBuilder getCell(String caliberId, String rowId, String colId) {
		return get("/getCell.ajax").param("f", "*.R0101.design.cell").param("caliberId", caliberId)
				.param("rowId", rowId).param("colId", colId);
	}

	/** 任务17 */
	@Test
	public void deptCells() throws Exception {
		String caliberId = newReport("RB14");
		generateRowsAndCols(caliberId);
		// Two rows by one column with two departments gives 2 × 2 = 4 rows in BEEHIVE_DEPT_CELL,
		// and the report's COUNT_DEPT becomes 2.
		Map<?, ?> set = callJson(post("/setDeptCell.ajax").param("f", "*.R0101.design.deptCell").param("caliberId", caliberId)
				.param("rowId", "R3#R4").param("colId", "C2").param("deptId", "D01,D02"));
		assertEquals(Boolean.TRUE, set.get("success"));
		assertEquals(4, count("select count(*) from BEEHIVE_DEPT_CELL where CALIBER_ID = ?", caliberId));
		assertEquals(2, count("select COUNT_DEPT from BEEHIVE_REPORT where REPORT_ID = 'RB14'"));
		Map<?, ?> cell = (Map<?, ?>) callJson(get("/getDeptCell.ajax").param("f", "*.R0101.design.deptCell")
				.param("caliberId", caliberId).param("rowId", "R3").param("colId", "C2")).get("data");
		String depts = (String) cell.get("deptId");
		assertTrue(depts, depts.contains("D01") && depts.contains("D02"));

		// An empty deptId clears every assignment and resets COUNT_DEPT to 0.
		callJson(post("/setDeptCell.ajax").param("f", "*.R0101.design.deptCell").param("caliberId", caliberId)
				.param("rowId", "R3#R4").param("colId", "C2").param("deptId", ""));
		assertEquals(0, count("select count(*) from BEEHIVE_DEPT_CELL where CALIBER_ID = ?", caliberId));
		assertEquals(0, count("select COUNT_DEPT from BEEHIVE_REPORT where REPORT_ID = 'RB14'"));
	}

	/** 任务19 */
	@Test
	public void indexInfo() throws Exception {
		// merge with key (INDEX_CODE) upserts by code, so a rerun updates the existing rows
		// instead of failing on duplicates.
		String insert = "merge into jes_index_info (INDEX_CODE, INDEX_NAME, PARENT_CODE, KM_FLAG, SUBJECT_TYPE, FREQ)"
				+ " key (INDEX_CODE) values (?, ?, ?, ?, 'RB资产类', 'M')";
		jdbc.update(insert, "RBK1", "现金科目", null, "Y");
		jdbc.update(insert, "RBK11", "库存现金", "RBK1", "Y");
		jdbc.update(insert, "RBZ1", "现金指标", null, "N");

		// Node ids form the tree: root lists subject types as root:<type>, a type node lists its
		// subjects, and a subject code lists its children.
		List<?> root = callList(tree("root"));
		// 同类科目有两条，根节点只列一次
		assertEquals(1, root.stream().filter(n -> "root:RB资产类".equals(((Map<?, ?>) n).get("id"))).count());
		List<?> subjects = callList(tree("root:RB资产类"));
		assertEquals("RBK1", ((Map<?, ?>) subjects.get(0)).get("id"));
		// Exactly one entry, RBK1, is expected under the type, even though three codes share it.
		assertEquals(1, subjects.size());
		List<?> children = callList(tree("RBK1"));
		assertEquals("库存现金", ((Map<?, ?>) children.get(0)).get("text"));

		// The combobox source for RBK1 returns two entries. The form source returns the record for
		// RBK11 with its PARENT_CODE.
		List<?> combo = (List<?>) callJson(grid("RBK1", "combobox")).get("datas");
		assertEquals(2, combo.size());
		List<?> form = (List<?>) callJson(grid("RBK11", "form")).get("datas");
		assertEquals("RBK1", ((Map<?, ?>) form.get(0)).get("PARENT_CODE"));
	}

	private static MockHttpServletRequestBuilder tree(String node) {
		return get("/getIndexInfoTree.ajax").param("f", "*.R0101.design.kmzd").param("ssId", "R1104").param("type", "km")
				.param("node", node);
	}

	private static MockHttpServletRequestBuilder grid(String id, String source) {
		return get("/getIndexInfoGrid.ajax").param("f", "*.R0101.design.kmzd").param("ssId", "R1104").param("id", id)
				.param("type", "Y").param("source", source);
	}
}
