/*
 * Covers releasing a designed report, the batch release and formula-description jobs, and the
 * calculation, verification and initial-value previews. designed writes three formulas on one
 * caliber: a sum into R5 C2, a constant 7 into R3 C3 and a verify rule on R5 C2. The tests then
 * look for these as cell relations, HTML cells, description text and preview results. Release is
 * expected to create the tables br_<report> and br_<report>_init. The batch jobs reply with a
 * thread ID in msg, and waitLog polls the online log for it. In job20Release and job22Previews,
 * database changes made after a first release decide what the second release or the preview does.
 */
package jes.ioc.web.c.queen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import jes.JobTestBase;

import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** 任务20-22: 发布、批量生成公式描述、运行预览 */
public class ReleaseJobsTest extends JobTestBase {

	/** 新建报表、生成行列，并给合计行写计算公式、给现金期末写初始公式 */
	private String designed(String reportId) throws Exception {
		String caliberId = newReport(reportId);
		generateRowsAndCols(caliberId);
		String sql = "insert into BEEHIVE_FORMULA (CALIBER_ID, ROW_ID, COL_ID, CALC_TYPE, GROUP_ID, SYSTEM_FLAG, ENABLED, CONTENT) values (?, ?, ?, ?, '1', 'N', 'Y', ?)";
		jdbc.update(sql, caliberId, "R5", "C2", "calc", "v('R3','C2') + v('R4','C2')");
		// The constant formula that job22's initial-value preview expects back as 7 at R3#C3.
		jdbc.update(sql, caliberId, "R3", "C3", "calc", "7");
		// Verifies that R5 C2 equals the sum; job22 breaks it by sending 31 for R5 against 10 plus
		// 20.
		jdbc.update(sql, caliberId, "R5", "C2", "verify", "v('R5','C2') == v('R3','C2') + v('R4','C2')");
		return caliberId;
	}

	/** 按线程ID轮询在线日志(任务26)，直到出现结束行 */
	private List<?> waitLog(String threadId, String endLine) throws Exception {
		List<?> log = null;
		// Polls up to 100 times, 100 ms apart, about ten seconds in all, fetching the whole log
		// each time.
		for (int i = 0; i < 100 && (log == null || !log.contains(endLine)); i++) {
			Thread.sleep(100);
			log = callList(get("/getOnlineLog.ajax").param("f", "*.onlineLog").param("threadId", threadId));
		}
		assertTrue(String.valueOf(log), log.contains(endLine));
		return log;
	}

	@Test
	public void job20Release() throws Exception {
		String caliberId = designed("RC01");
		// 列公式(无行ID)按首行记关联
		jdbc.update("insert into BEEHIVE_FORMULA (CALIBER_ID, COL_ID, CALC_TYPE, GROUP_ID, CONTENT) values (?, 'C3', 'calc', '1', 'v(''R3'',''C2'')')", caliberId);
		// This builder is performed twice, once here and again after the design changes below.
		MockHttpServletRequestBuilder release = post("/reportRelease.ajax").param("f", "*.R0101.design")
				.param("reportId", "RC01").param("caliberId", caliberId);
		assertEquals(Boolean.TRUE, callJson(release).get("success"));
		assertEquals(1, jdbc.queryForObject("select count(*) from beehive_cell_rel where REPORT_ID = 'RC01' and CELL_ID = 'R1#C3'"
				+ " and CELL_REL = 'R3#C2'", Integer.class).intValue());
		// Release leaves br_rc01 and br_rc01_init in place and empty.
		assertEquals(0, jdbc.queryForObject("select count(*) from br_rc01", Integer.class).intValue());
		assertEquals(0, jdbc.queryForObject("select count(*) from br_rc01_init", Integer.class).intValue());
		// The stored HTML gives row R5 a tr id and one ${row#col} placeholder per cell.
		byte[] html = jdbc.queryForObject("select HTML_TEMPLATE from BEEHIVE_CALIBER where CALIBER_ID = ?", byte[].class, caliberId);
		assertTrue(new String(html, StandardCharsets.UTF_8).contains("<tr  id=\"R5\"><td >${R5#C1}</td><td >${R5#C2}</td>"));
		assertEquals(1, jdbc.queryForObject("select count(*) from beehive_cell_rel where REPORT_ID = 'RC01' and CELL_ID = 'R5#C2'"
				+ " and CELL_REL = 'R3#C2' and CALC_TYPE = 'calc'", Integer.class).intValue());
		// 他表公式引用本表之后改公式、新增一列再发布: 关联按已存的公式，物理表加宽
		String other = newReport("RC07");
		generateRowsAndCols(other);
		// The posted JSON array holds one verify formula on RC07 that refers to RC01's R5 C2 by
		// report ID.
		call(post("/testFormula.ajax").param("f", "*.R0101.design.cell").param("caliberId", other).param("rowId", "R5").param("colId", "C2")
				.contentType(MediaType.APPLICATION_JSON).content("[{\"calcType\":\"verify\",\"groupId\":\"1\",\"content\":\"v('RC01','R5','C2') > 0\"}]"));
		// The derived report RC08 on RC01 exists before the second release.
		callJson(post("/setReportBrParasInfo.ajax").param("f", "*.R0101.setBrParas").param("reportId", "RC08")
				.param("reportName", "衍生表").param("baseReport", "RC01"));
		// The formula changes only in the database, and C4 is added as a fourth column with width
		// 50.
		jdbc.update("update BEEHIVE_FORMULA set CONTENT = 'v(''R3'',''C3'') * 2' where CALIBER_ID = ? and ROW_ID = 'R5' and CALC_TYPE = 'calc'", caliberId);
		jdbc.update("insert into BEEHIVE_COLUMN (CALIBER_ID, COL_ID, REAL_COL_NUM, COL_NAME, COL_WIDTH) values (?, 'C4', 4, '备注', 50)", caliberId);
		assertEquals(Boolean.TRUE, callJson(release).get("success"));
		// The query throws if release did not add C4 to both tables, so running it is the check.
		jdbc.queryForList("select C4 from br_rc01 union all select C4 from br_rc01_init");
		// The relation is rebuilt from the stored formula, so the old R3#C2 and R4#C2 links are
		// gone and only R3#C3 remains.
		assertEquals("[R3#C3]", jdbc.queryForList("select CELL_REL from beehive_cell_rel where REPORT_ID = 'RC01' and CELL_ID = 'R5#C2'"
				+ " and CALC_TYPE = 'calc'", String.class).toString());
	}

	@Test
	public void job20ReleaseWithoutRows() throws Exception {
		String caliberId = newReport("RC02");
		Map<?, ?> result = callJson(post("/reportRelease.ajax").param("f", "*.R0101.design")
				.param("reportId", "RC02").param("caliberId", caliberId));
		assertEquals(Boolean.FALSE, result.get("success"));
		// A caliber with no generated rows cannot be released, and the reply gives 尚未定义行信息.
		assertEquals("尚未定义行信息", result.get("msg"));
	}

	@Test
	public void job20BatchRelease() throws Exception {
		designed("RC03");
		newReport("RC04");
		// Here reportIds is one comma-separated value.
		Map<?, ?> result = callJson(post("/batchReportRelease.ajax").param("f", "*.R0101.batchRelease")
				.param("ssId", "R1104").param("reportIds", "RC03,RC04"));
		List<?> log = waitLog((String) result.get("msg"), "一键发布结束！");
		assertTrue(log.contains("报表RC03:发布成功！"));
		// RC04 fails for lack of rows, yet the job still reaches its end line and RC03 is released
		// with an empty table.
		assertTrue(log.contains("报表RC04:尚未定义行信息"));
		assertEquals(0, jdbc.queryForObject("select count(*) from br_rc03", Integer.class).intValue());
	}

	@Test
	public void job21BatchFormulaDesc() throws Exception {
		String caliberId = designed("RC05");
		Map<?, ?> result = callJson(post("/batchCreateFmlDesc.ajax").param("f", "*.R0101.batchCreateFmlDesc")
				.param("ssId", "R1104").param("reportIds", "RC05"));
		List<?> log = waitLog((String) result.get("msg"), "生成公式描述结束！");
		assertTrue(log.contains("RC05生成公式描述完成！"));
		// After the job the calc formula on R5 C2 has a non-null description.
		assertNotNull(jdbc.queryForObject("select CONTENT_DESC from BEEHIVE_FORMULA where CALIBER_ID = ? and ROW_ID = 'R5'"
				+ " and COL_ID = 'C2' and CALC_TYPE = 'calc'", String.class, caliberId));
	}

	@Test
	public void job22Previews() throws Exception {
		String caliberId = designed("RC06");
		// R3 10 plus R4 20 must preview as 30 at R5#C2, returned as a string.
		Map<?, ?> calc = callJson(preview("/previewCalc.ajax", "calc", caliberId).param("R3#C2", "10").param("R4#C2", "20"));
		assertEquals(30.0, Double.parseDouble((String) calc.get("R5#C2")), 0);
		Map<?, ?> verify = callJson(preview("/previewVerify.ajax", "verify", caliberId)
				.param("R3#C2", "10").param("R4#C2", "20").param("R5#C2", "31"));
		// 31 against the computed 30 fails the verify rule, so resultFlag is false and resultL
		// lists the failure.
		assertEquals(Boolean.FALSE, verify.get("resultFlag"));
		assertFalse(((Map<?, ?>) verify.get("resultL")).isEmpty());
		// 没有结果的初始公式不删除已存的数据
		callJson(post("/reportRelease.ajax").param("f", "*.R0101.design").param("reportId", "RC06").param("caliberId", caliberId));
		// Stores a row for R3 on the preview's data date, after release has created br_rc06.
		jdbc.update("insert into br_rc06 (DDATE, BANKID, RID) values ('2026-01-31', '001', 'R3')");
		// The if branch never runs, so this formula yields no value for R4 C3.
		jdbc.update("insert into BEEHIVE_FORMULA (CALIBER_ID, ROW_ID, COL_ID, CALC_TYPE, GROUP_ID, CONTENT) values (?, 'R4', 'C3', 'calc', '1', 'if (false) { 1 }')", caliberId);
		Map<?, ?> init = callJson(preview("/previewInit.ajax", "calc", caliberId));
		assertEquals(7.0, Double.parseDouble((String) init.get("R3#C3")), 0);
		// The stored row survives the preview while R3#C3 still comes back as 7.
		assertEquals(1, jdbc.queryForObject("select count(*) from br_rc06", Integer.class).intValue());
	}

	private MockHttpServletRequestBuilder preview(String url, String operId, String caliberId) {
		// operId picks the formula type, and dataDate 2026-01-31 matches the DDATE of the row
		// job22 stores.
		return post(url).param("f", "*.R0101.design").param("operId", operId).param("caliberId", caliberId)
				.param("dataDate", "2026-01-31");
	}
}
