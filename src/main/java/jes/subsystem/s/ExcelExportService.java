/*
 * Builds the whole workbook in memory inside a JdbcTemplate result-set extractor while the
 * connection is open. It then sets the Excel content type and an attachment file name on the
 * servlet response and writes the workbook to it.
 */
package jes.subsystem.s;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.ResultSetMetaData;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/** Sends a query's result (its values bound to the ? of the SQL) as an .xls attachment: first row the column labels, then the values as text. */
@Service
public class ExcelExportService {
	@Autowired
	private JdbcTemplate jdbcTemplate;

	public void export(String sql, HttpServletResponse response, String fileName, Object... args) {
		HSSFWorkbook workbook = jdbcTemplate.query(sql, rs -> {
			HSSFWorkbook wb = new HSSFWorkbook();
			Sheet sheet = wb.createSheet();
			ResultSetMetaData meta = rs.getMetaData();
			int n = meta.getColumnCount();
			Row header = sheet.createRow(0);
			// r counts data rows; the header takes sheet row 0, so the first result row goes to
			// row 1.
			int r = 0;
			// JDBC columns are numbered from 1 and POI cells from 0, hence i - 1.
			for (int i = 1; i <= n; i++) {
				header.createCell(i - 1).setCellValue(meta.getColumnLabel(i));
			}
			while (rs.next()) {
				Row row = sheet.createRow(++r);
				for (int i = 1; i <= n; i++) {
					String value = rs.getString(i);
					// A NULL column leaves its cell absent rather than holding empty text.
					if (value != null) {
						row.createCell(i - 1).setCellValue(value);
					}
				}
			}
			return wb;
		}, args);
		try {
			response.setContentType("application/vnd.ms-excel");
			// .xls is appended here, so callers pass fileName without a suffix.
			response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + ".xls\"");
			OutputStream out = response.getOutputStream();
			workbook.write(out);
			out.flush();
		} catch (IOException e) {
			// An IOException while writing is rethrown unchecked, after the headers may already
			// have been set.
			throw new IllegalStateException(e);
		}
	}
}
