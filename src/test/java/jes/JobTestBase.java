/*
 * Shared base for the job integration tests. It boots the Spring MVC context from spring-mvc.xml
 * as a web application, builds a MockMvc with the login filter before each test, and gives
 * subclasses a JdbcTemplate for direct database checks. It builds an .xls report template in
 * memory and uploads it to create a report, then generates that report's rows and columns, so
 * tests call newReport before generateRowsAndCols. Responses are read as UTF-8 and parsed into
 * maps or lists with a shared ObjectMapper.
 */
package jes;

import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import jes.pub.runtime.LoginFilter;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 各任务测试的公共部分: 与 web.xml 相同的 Spring 配置、登录过滤器，以及测试自己生成的报表模板
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("classpath:spring-mvc.xml")
public abstract class JobTestBase {

	protected static final ObjectMapper JSON = new ObjectMapper();

	@Autowired
	protected WebApplicationContext wac;
	@Autowired
	protected JdbcTemplate jdbc;
	protected MockMvc mvc;

	@Before
	public void setUpMvc() {
		// A fresh MockMvc is built for each test, with the LoginFilter added explicitly so that
		// requests pass through it; the context setup alone does not register it.
		mvc = MockMvcBuilders.webAppContextSetup(wac).addFilters(new LoginFilter()).build();
	}

	/** 报表模板: 标题(合并)、表头和三行数据 */
	protected static byte[] templateBytes() throws Exception {
		return templateBytes(new HSSFWorkbook());
	}

	/**
	 * Layout: row 0 holds a title merged over columns 0-2, row 1 holds the headers, and rows 2-4
	 * hold three data lines with empty amount cells.
	 */
	protected static byte[] templateBytes(Workbook wb) throws Exception {
		Sheet sheet = wb.createSheet("sheet1");
		sheet.createRow(0).createCell(0).setCellValue("资产负债表");
		sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 2));
		String[][] lines = { { "项目", "期初", "期末" }, { "现金", "", "" }, { "存款", "", "" }, { "合计", "", "" } };
		for (int i = 0; i < lines.length; i++) {
			org.apache.poi.ss.usermodel.Row row = sheet.createRow(i + 1);
			for (int j = 0; j < 3; j++) {
				row.createCell(j).setCellValue(lines[i][j]);
			}
		}
		return toBytes(wb);
	}

	protected static byte[] toBytes(Workbook wb) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Writing to a byte array lets the same template be sent as a multipart file without
		// touching the file system.
		wb.write(out);
		return out.toByteArray();
	}

	protected String call(RequestBuilder request) throws Exception {
		MvcResult result = mvc.perform(request).andReturn();
		// JSON 无 charset 时按 UTF-8 读(浏览器亦如此)
		return result.getResponse().getContentAsString(java.nio.charset.StandardCharsets.UTF_8);
	}

	protected Map<?, ?> callJson(RequestBuilder request) throws Exception {
		return JSON.readValue(call(request), Map.class);
	}

	protected List<?> callList(RequestBuilder request) throws Exception {
		return JSON.readValue(call(request), List.class);
	}

	/** 新建报表(任务3)，返回其口径ID */
	protected String newReport(String reportId) throws Exception {
		Map<?, ?> result = callJson(multipart("/uploadReportTemplet.do")
				.file(new MockMultipartFile("file", reportId + ".xls", null, templateBytes()))
				.param("f", "*.R0101.upload").param("reportId", reportId)
				.param("startDate", "2026-01-01").param("ssId", "R1104"));
		assertTrue(String.valueOf(result), Boolean.TRUE.equals(result.get("success")));
		// The returned caliber id is built here as reportId@startDate, matching the startDate sent
		// above, for example RB11@2026-01-01. The server response itself is only checked for
		// success.
		return reportId + "@2026-01-01";
	}

	/** 生成行列(任务14): 行名在第1列，列名在第2行 */
	protected void generateRowsAndCols(String caliberId) throws Exception {
		// num=1 reads row names from column 1 and num=2 reads column names from row 2, as the
		// method comment says. The returned lists are discarded.
		callList(get("/getRows.ajax").param("f", "*.R0101.design.cell").param("caliberId", caliberId).param("num", "1"));
		callList(get("/getCols.ajax").param("f", "*.R0101.design.cell").param("caliberId", caliberId).param("num", "2"));
	}
}
