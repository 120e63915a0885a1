/*
 * Drives the report-design endpoints through MockMvc and checks both the JSON replies and the
 * database rows they leave behind. Each test builds its own reports with newReport, whose returned
 * string serves as the first caliber's ID, and then calls endpoints in a fixed order, because
 * later calls read what earlier ones wrote. The order runs from report info to batch update, from
 * a derived report to its duplicate and update, and from successive calibers to the caliber tree
 * and deletion. The last sequence is a base report with a derived child, then the cascading
 * delete.
 */
package jes.ioc.web.c.queen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.util.List;
import java.util.Map;

import jes.JobTestBase;

import org.junit.Test;

/** 任务10-13、18: 报表信息、衍生报表、口径、删除报表、频度 */
public class DesignJobsTest extends JobTestBase {

	/**
	 * Used only for count(*) queries, which always return one row, so the Integer result unboxes
	 * without a null.
	 */
	private int count(String sql, Object... args) {
		return jdbc.queryForObject(sql, Integer.class, args);
	}

	/** 任务10 */
	@Test
	public void reportInfo() throws Exception {
		newReport("RB01");
		newReport("RB02");
		// The reply nests the report under "data", so reportId is read from that inner map.
		Map<?, ?> info = callJson(get("/getReportInfo.ajax").param("f", "*.R0101.design").param("reportId", "RB01"));
		assertEquals("RB01", ((Map<?, ?>) info.get("data")).get("reportId"));

		// Saving must change the frequency to Q and also write one BEEHIVE_REPORT audit row for
		// subsystem R1104 whose content holds both the ID and the new name, in that order.
		Map<?, ?> saved = callJson(post("/setReportInfo.ajax").param("f", "*.R0101.design").param("reportId", "RB01")
				.param("reportName", "现金表").param("ssId", "R1104").param("reportFreqence", "Q"));
		assertEquals(Boolean.TRUE, saved.get("success"));
		assertEquals("Q", jdbc.queryForObject("select REPORT_FREQENCE from BEEHIVE_REPORT where REPORT_ID = 'RB01'", String.class));
		assertEquals(1, count("select count(*) from JES_AUDIT_LOG where OPER_OBJECT = 'BEEHIVE_REPORT'"
				+ " and SS_ID = 'R1104' and OPER_CONTENT like '%RB01%现金表%'"));

		// reportIds is sent as a repeated parameter, and the count of 2 shows that both reports
		// got precision 4 and base unit 3, with neither skipped.
		Map<?, ?> batch = callJson(post("/batchUpdateReportInfo.ajax").param("f", "*.R0101.batchReport")
				.param("precisionNum", "4").param("baseUnit", "3").param("reportIds", "RB01", "RB02"));
		assertEquals(Boolean.TRUE, batch.get("success"));
		assertEquals(2, count("select count(*) from BEEHIVE_REPORT where REPORT_ID in ('RB01', 'RB02')"
				+ " and PRECISION_NUM = 4 and BASE_UNIT = 3"));
	}

	/** 任务11 */
	@Test
	public void derivedReports() throws Exception {
		newReport("RB03");
		// Pointing the base report's first branch parameter at dictionary type RB_CURR lets the
		// key lookup below find CNY and USD even though dictType is sent empty.
		jdbc.update("update BEEHIVE_REPORT set BR_PARA1 = 'RB_CURR' where REPORT_ID = 'RB03'");
		// The merge with a key clause upserts, so an existing entry with the same type and key is
		// overwritten rather than duplicated.
		jdbc.update("merge into JES_DICT (DICT_TYPE, DICT_KEY, DICT_VALUE) key (DICT_TYPE, DICT_KEY) values ('RB_CURR', 'CNY', '人民币')");
		jdbc.update("merge into JES_DICT (DICT_TYPE, DICT_KEY, DICT_VALUE) key (DICT_TYPE, DICT_KEY) values ('RB_CURR', 'USD', '美元')");
		// With two dictionary entries the test expects three items, with CNY at index 1, and each
		// item renders as key, hyphen, value.
		List<?> keys = callList(get("/getBrParaListKeys.ajax").param("f", "*.R0101.getBrParaListKeys")
				.param("baseReport", "RB03").param("dictType", "").param("brParaNum", "1").param("ssId", "R1104"));
		assertEquals(3, keys.size());
		assertEquals("CNY-人民币", ((Map<?, ?>) keys.get(1)).get("key_value"));

		Map<?, ?> derived = callJson(post("/setReportBrParasInfo.ajax").param("f", "*.R0101.setBrParas")
				.param("reportId", "RB03_CNY").param("reportName", "人民币表").param("baseReport", "RB03").param("brPara1", "CNY"));
		// The whole reply is the assertion message, so a failure shows what the server answered.
		assertEquals(String.valueOf(derived), Boolean.TRUE, derived.get("success"));
		// The derived report must inherit subsystem R1104 although this request sent no ssId, and
		// must record its base report and branch value.
		assertEquals("R1104|CNY", jdbc.queryForObject("select SS_ID || '|' || BR_PARA1 from BEEHIVE_REPORT"
				+ " where REPORT_ID = 'RB03_CNY' and BASE_REPORT = 'RB03'", String.class));
		// Posting the same derived ID a second time must be rejected.
		Map<?, ?> again = callJson(post("/setReportBrParasInfo.ajax").param("f", "*.R0101.setBrParas")
				.param("reportId", "RB03_CNY").param("reportName", "人民币表").param("baseReport", "RB03").param("brPara1", "CNY"));
		assertEquals(Boolean.FALSE, again.get("success"));

		// The update changes the name and the branch value of the existing derived report in
		// place.
		Map<?, ?> updated = callJson(post("/updateReportBrParasInfo.ajax").param("f", "*.R0101.updateBrParas")
				.param("reportId", "RB03_CNY").param("reportName", "美元表").param("baseReport", "RB03").param("brPara1", "USD"));
		assertEquals(String.valueOf(updated), Boolean.TRUE, updated.get("success"));
		assertEquals("美元表|USD", jdbc.queryForObject("select REPORT_NAME || '|' || BR_PARA1 from BEEHIVE_REPORT"
				+ " where REPORT_ID = 'RB03_CNY'", String.class));
	}

	/** 任务12 */
	@Test
	public void calibers() throws Exception {
		String c1 = newReport("RB04");
		generateRowsAndCols(c1);
		// 复制上一口径
		Map<?, ?> copy = callJson(post("/setCaliber.ajax").param("f", "*.R0101.design").param("ssId", "R1104")
				.param("reportId", "RB04").param("copyCaliber", "Y").param("lastCaliberId", c1)
				.param("lastEndDate", "2026-06-30").param("startDate", "2026-07-01").param("endDate", "9999-12-31"));
		assertEquals(Boolean.TRUE, copy.get("success"));
		// The test expects the copied caliber's ID to be the report ID, '@' and the start date,
		// and its five rows show that the first caliber's rows were copied.
		String c2 = "RB04@2026-07-01";
		assertEquals(5, count("select count(*) from BEEHIVE_ROW where CALIBER_ID = ?", c2));
		// 新增口径
		callJson(post("/setCaliber.ajax").param("f", "*.R0101.design").param("ssId", "R1104").param("reportId", "RB04")
				.param("lastCaliberId", c2).param("lastEndDate", "2026-12-31").param("startDate", "2027-01-01")
				.param("endDate", "9999-12-31").param("fixRows", "1"));
		// This caliber is added without copyCaliber; the call ends c2 at 2026-12-31, so c3 starts
		// 2027-01-01.
		String c3 = "RB04@2027-01-01";
		// 修改口径
		callJson(post("/setCaliber.ajax").param("f", "*.R0101.design").param("ssId", "R1104").param("reportId", "RB04")
				.param("caliberId", c3).param("fixRows", "2").param("maxRows", "50"));
		// The copy, add and modify calls together must leave exactly three caliber audit rows
		// mentioning RB04@.
		assertEquals(3, count("select count(*) from JES_AUDIT_LOG where OPER_OBJECT = 'BEEHIVE_CALIBER' and OPER_CONTENT like '%RB04@%'"));

		List<?> calibers = callList(get("/getCalibers.ajax").param("f", "*.R0101.design").param("reportId", "RB04"));
		assertEquals(3, calibers.size());
		Map<?, ?> last = callJson(get("/getLastCaliber.ajax").param("f", "*.R0101.design").param("reportId", "RB04"));
		assertEquals(c3, last.get("caliberId"));
		assertEquals(2, last.get("fixRows"));
		// The latest caliber carries the values from the modify call, returned as numbers: fixRows
		// 2 and maxRows 50.
		assertEquals(50, last.get("maxRows"));
		Map<?, ?> first = callJson(get("/getCaliber.ajax").param("f", "*.R0101.design").param("caliberId", c1));
		// The first caliber's end date is the lastEndDate given in the copy call.
		assertEquals("2026-06-30", first.get("endDate"));

		List<?> tree = callList(get("/getCaliberTree.ajax").param("f", "*.R0101.design.cell").param("ssId", "R1104"));
		// findFirst().get() throws when RB04 is absent from the tree, which also fails the test.
		Map<?, ?> node = tree.stream().map(n -> (Map<?, ?>) n).filter(n -> "RB04".equals(n.get("id"))).findFirst().get();
		assertEquals(3, ((List<?>) node.get("children")).size());

		// The delete replies with the bare text success; lastCaliberId and lastEndDate reopen the
		// preceding caliber c2 to 9999-12-31, as the next two asserts check.
		assertEquals("success", call(post("/deleteCaliber.ajax").param("f", "*.R0101.delete").param("ssId", "R1104")
				.param("caliberId", c3).param("lastCaliberId", c2).param("lastEndDate", "9999-12-31")));
		assertEquals(2, count("select count(*) from BEEHIVE_CALIBER where REPORT_ID = 'RB04'"));
		assertEquals("9999-12-31", jdbc.queryForObject("select END_DATE from BEEHIVE_CALIBER where CALIBER_ID = ?", String.class, c2));
	}

	/** 任务13 */
	@Test
	public void deleteReport() throws Exception {
		String caliberId = newReport("RB05");
		generateRowsAndCols(caliberId);
		// The base report's physical table is created directly, so the delete can be seen to drop
		// it.
		jdbc.update("create table BR_RB05 (X int)");
		// No branch value is given; the next count of 2 shows that this call created table BR_RB06
		// next to the manual BR_RB05.
		callJson(post("/setReportBrParasInfo.ajax").param("f", "*.R0101.setBrParas")
				.param("reportId", "RB06").param("reportName", "衍生表").param("baseReport", "RB05"));
		assertEquals(1, count("select count(*) from BEEHIVE_REPORT where REPORT_ID = 'RB06'"));
		assertEquals(2, count("select count(*) from INFORMATION_SCHEMA.TABLES where upper(TABLE_NAME) in ('BR_RB05', 'BR_RB06')"));

		// With deleteMess Y the delete must remove the derived report, the calibers, the rows and
		// both physical tables as well.
		Map<?, ?> deleted = callJson(post("/deleteReport.ajax").param("f", "*.R0101.delete").param("reportId", "RB05").param("deleteMess", "Y"));
		assertEquals(Boolean.TRUE, deleted.get("success"));
		assertEquals(0, count("select count(*) from BEEHIVE_REPORT where REPORT_ID in ('RB05', 'RB06')"));
		assertEquals(0, count("select count(*) from BEEHIVE_CALIBER where REPORT_ID = 'RB05'"));
		assertEquals(0, count("select count(*) from BEEHIVE_ROW where CALIBER_ID = ?", caliberId));
		assertEquals(0, count("select count(*) from INFORMATION_SCHEMA.TABLES where upper(TABLE_NAME) in ('BR_RB05', 'BR_RB06')"));

		Map<?, ?> missing = callJson(post("/deleteReport.ajax").param("f", "*.R0101.delete").param("reportId", "RB05").param("deleteMess", "N"));
		// Deleting the report once it is gone must fail.
		assertFalse((Boolean) missing.get("success"));
	}

	/** 任务18 */
	@Test
	public void frequences() throws Exception {
		// This request carries no f parameter; five frequencies are expected, among them code M
		// named 月.
		List<?> freqs = callList(get("/getAllFrequences.ajax"));
		assertEquals(5, freqs.size());
		assertTrue(freqs.stream().anyMatch(f -> "M".equals(((Map<?, ?>) f).get("code")) && "月".equals(((Map<?, ?>) f).get("name"))));
	}
}
