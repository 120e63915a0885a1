/*
 * Reads Excel workbooks with POI and renders the first sheet as an HTML table. getCellValue turns
 * each cell into display text. getHtml walks every row up to the last one and every column up to
 * the widest row, and it maps merged regions to rowspan and colspan. Optional TRHandler and
 * TDHandler callbacks can add attributes or replace cell content, and cell text is HTML-escaped
 * before the handlers see it.
 */
package jes.utils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import jes.tools.TDHandler;
import jes.tools.TRHandler;

public class Poi4ExcelUtil {

	private static final Logger logger = Logger.getLogger(Poi4ExcelUtil.class);

	/** an .xls or .xlsx workbook; null when it cannot be read */
	public static Workbook getWorkbook(InputStream in) {
		try {
			return WorkbookFactory.create(in);
		} catch (Exception e) {
			logger.error("读取Excel文件失败", e);
			return null;
		}
	}

	/**
	 * Any workbook that is not an XSSFWorkbook is reported as xls.
	 */
	public static String getWorkbookFileType(Workbook wb) {
		return wb instanceof XSSFWorkbook ? "xlsx" : "xls";
	}

	/** the cell's text as a user sees it; "" for a null or blank cell */
	public static String getCellValue(Cell cell) {
		if (cell == null) {
			return "";
		}
		CellType type = cell.getCellTypeEnum();
		// A formula cell is shown by its cached result, so the formula text never appears and
		// nothing is recalculated here.
		if (type == CellType.FORMULA) {
			type = cell.getCachedFormulaResultTypeEnum();
		}
		switch (type) {
		case STRING:
			return cell.getStringCellValue();
		case NUMERIC:
			if (org.apache.poi.ss.usermodel.DateUtil.isCellDateFormatted(cell)) {
				return new SimpleDateFormat("yyyy-MM-dd").format(cell.getDateCellValue());
			}
			// Going through Double.toString and stripTrailingZeros turns 3.0 into 3 and keeps 0.1
			// as 0.1. toPlainString also avoids exponent notation, so 1.0E10 prints as
			// 10000000000.
			return new BigDecimal(Double.toString(cell.getNumericCellValue())).stripTrailingZeros().toPlainString();
		case BOOLEAN:
			return String.valueOf(cell.getBooleanCellValue());
		default:
			return "";
		}
	}

	public static String getHtml(InputStream in, TDHandler tdHandler, String reportId) {
		return getHtml(in, null, tdHandler, reportId);
	}

	/** the first sheet as one html table; merged regions as rowspan/colspan, handlers may be null */
	public static String getHtml(InputStream in, TRHandler trHandler, TDHandler tdHandler, String reportId) {
		Workbook wb = getWorkbook(in);
		if (wb == null) {
			throw new RuntimeException("无法读取报表模板");
		}
		Sheet sheet = wb.getSheetAt(0);
		// tops maps the top-left "row:col" key of each region to that region. covered holds every
		// cell of every region, including the top-left one, so a hit in tops is what marks a cell
		// as the top-left.
		Map<String, CellRangeAddress> tops = new HashMap<String, CellRangeAddress>();
		Set<String> covered = new HashSet<String>();
		for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
			CellRangeAddress r = sheet.getMergedRegion(i);
			for (int ri = r.getFirstRow(); ri <= r.getLastRow(); ri++) {
				for (int ci = r.getFirstColumn(); ci <= r.getLastColumn(); ci++) {
					covered.add(ri + ":" + ci);
				}
			}
			tops.put(r.getFirstRow() + ":" + r.getFirstColumn(), r);
		}
		int lastRow = sheet.getLastRowNum();
		int colCount = 0;
		for (int ri = 0; ri <= lastRow; ri++) {
			Row row = sheet.getRow(ri);
			if (row != null) {
				// getLastCellNum is one past the last cell index, or -1 for a row with no cells,
				// so it can be used directly as a column count.
				colCount = Math.max(colCount, row.getLastCellNum());
			}
		}
		StringBuilder html = new StringBuilder("<table id='").append(escape(reportId)).append("'>");
		// Guards against an empty sheet, where getLastRowNum can still be 0 and the loop would
		// otherwise emit one empty row.
		for (int ri = 0; ri <= lastRow && sheet.getPhysicalNumberOfRows() > 0; ri++) {
			Row row = sheet.getRow(ri);
			html.append("<tr");
			appendAttribute(html, trHandler == null ? null : trHandler.getTRAttribute(sheet, ri));
			html.append(">");
			for (int ci = 0; ci < colCount; ci++) {
				String key = ri + ":" + ci;
				CellRangeAddress region = tops.get(key);
				// A cell inside a merged region that is not its top-left gets no td, because the
				// spanning td already covers it.
				if (region == null && covered.contains(key)) {
					continue;
				}
				html.append("<td");
				if (region != null) {
					// For example, a region over row 0 and columns 0-2 gives rows = 1 and cols =
					// 3, so only colspan='3' is written.
					int rows = region.getLastRow() - region.getFirstRow() + 1;
					int cols = region.getLastColumn() - region.getFirstColumn() + 1;
					if (rows > 1) {
						html.append(" rowspan='").append(rows).append("'");
					}
					if (cols > 1) {
						html.append(" colspan='").append(cols).append("'");
					}
				}
				appendAttribute(html, tdHandler == null ? null : tdHandler.getTDAttribute(sheet, ri, ci));
				html.append(">");
				String value = getCellValue(row == null ? null : row.getCell(ci));
				// Empty text reaches the handler as null, so a handler can tell a blank cell apart
				// from a cell with content.
				String text = value.isEmpty() ? null : escape(value);
				String content = tdHandler == null ? text : tdHandler.getTDContent(sheet, ri, ci, text);
				if (content != null) {
					html.append(content);
				}
				html.append("</td>");
			}
			html.append("</tr>");
		}
		return html.append("</table>").toString();
	}

	private static void appendAttribute(StringBuilder html, String attribute) {
		if (attribute != null) {
			html.append(" ").append(attribute);
		}
	}

	private static String escape(String s) {
		if (s == null) {
			return "";
		}
		// & is replaced first so that the entities added after it are not escaped a second time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
