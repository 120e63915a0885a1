/*
 * Reads a report's style sheet and saves it. Row definitions come from the top marker's column,
 * column definitions from the bottom marker's row, and cell styles from the grid between them.
 * setInfoTo parses each text through the set*Info methods into the constructor's lists, then calls
 * saveInfo. saveInfo adds any new column to the physical tables before storing rows, columns and
 * cells.
 */
package jes.queen.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jes.beehive.entity.design.Cell;
import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Row;
import jes.beehive.model.report.ReportGlobalConfig;
import jes.ioc.s.queen.ReportDesignService;
import jes.pub.model.EasyResult4FormSubmit;
import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.Poi4ExcelUtil;
import jes.utils.StringUtil;
import jes.utils.StringUtils;

import org.apache.poi.ss.usermodel.Sheet;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.util.CollectionUtils;

public class ImportStyle extends ImportHandler {

	// 处理结果(导入前面板为空，没有rowId,colId信息，此处需处理)
	private List<Cell> importCells;
	private List<Row> importRows;
	private List<Col> importCols;
	/**
	 * Parse failures; they never stop the import and are listed after everything is saved.
	 */
	private List<String> errors;
	private ReportDesignService reportDesignService;
	// 目标采集表的caliberId
	private String caliberId = null;

	/**
	 * 导入样式构造方法 用这个
	 * 
	 * @param importRows
	 * @param importCols
	 * @param importCells
	 * @param reportDesignService
	 */
	public ImportStyle(List<Row> importRows, List<Col> importCols,
			List<Cell> importCells, ReportDesignService reportDesignService) {
		super(importRows,importCols);
		this.reportDesignService = reportDesignService;
		this.importCells = importCells;
		this.importRows = importRows;
		this.importCols = importCols;
		// The caliber id is read from the first incoming row before clearing; with no rows it
		// stays null.
		if (importRows.size() > 0) {
			this.caliberId = this.importRows.get(0).getCaliberId();
		}
		// The caller's lists are emptied and refilled with the import results. The base class
		// holds the same lists, so this class walks the sheet itself.
		this.importCells.clear();
		this.importRows.clear();
		this.importCols.clear();
		this.errors = new ArrayList<String>();
	}

	public ImportStyle(List<Row> importRows, List<Col> importCols,
			List<Cell> importCells, ReportDesignService reportDesignService,
			String caliberId) {
		super(importRows,importCols);
		this.reportDesignService = reportDesignService;
		this.importRows = importRows;
		this.importCols = importCols;
		this.importCells = importCells;
		this.importRows.clear();
		this.importCols.clear();
		this.importCells.clear();
		this.errors = new ArrayList<String>();
		this.caliberId = caliberId;
	}

	@Override
	protected void setRowInfo(Row row, String info) {
		// Only texts that parse are kept, with ids and the one-based row number copied from the
		// placeholder row.
		try {
			if (StringUtils.isNotEmpty(info)) {
				Row r = new Row(row.getCaliberId(), row.getRowId(), row
						.getRealRowNum());
				r.setPropertyByInfo(info);
				this.importRows.add(r);
			}
		} catch (Exception e) {
			errors.add(e.getMessage());
		}
	}

	@Override
	protected void setColInfo(Col col, String info) {
		try {
			if (StringUtils.isNotEmpty(info)) {
				Col c = new Col(col.getCaliberId(), col.getColId(), col
						.getRealColNum());
				c.setPropertyByInfo(info);
				this.importCols.add(c);
			}
		} catch (Exception e) {
			errors.add(e.getMessage());
		}
	}

	@Override
	protected void setCellInfo(Row row, Col col, String info) {
		try {
			if (StringUtils.isNotEmpty(info)) {
				// 默认样式的单元格不导入
				if (!StringUtils.equals("N#-1#-1##N#Y", info)) {
					Cell c = new Cell(row.getCaliberId(), row.getRowId(), col
							.getColId());
					c.setPropertyByInfo(info);
					this.importCells.add(c);
				}
			}
		} catch (Exception e) {
			errors.add(e.getMessage());
		}
	}

	@Override
	public EasyResult4FormSubmit setInfoTo(Sheet sheet) {
		// Example: the top marker at row 0, column 10 and the bottom marker at row 20, column 0
		// give design rows 1 to 19 and columns 1 to 9.
		Position topStar = ReportDesignService.getTopStar(sheet);
		Position bottomStar = ReportDesignService.getBottomStar(sheet);
		Set<String> keys = new LinkedHashSet<String>();
		// 导入行
		org.apache.poi.ss.usermodel.Row hssfRow;
		String cellStr;
		if (topStar == null) {
			return new EasyResult4FormSubmit(false,
					"请检查报表:style页，在空白处是否有单元格没有清除,请清除空白单元格!");
		}
		if (bottomStar == null) {
			return new EasyResult4FormSubmit(false,
					"请检查报表:style页，在空白处是否有单元格没有清除,请清除空白单元格!");
		}
		for (int i = topStar.getRow() + 1; i < bottomStar.getRow(); i++) {
			cellStr = null;
			hssfRow = sheet.getRow(i);
			if (hssfRow != null) {
				org.apache.poi.ss.usermodel.Cell cell = hssfRow.getCell(topStar.getCol());
				if (cell == null) {
					cellStr = "";
				} else {
					cellStr = Poi4ExcelUtil.getCellValue(cell).trim();
				}
				if (null != cellStr && !"".equals(cellStr)) {
					// A duplicate stops the import before anything is saved; the message shows
					// zero-based numbers.
					if (!keys.add(cellStr))
						return new EasyResult4FormSubmit(false, "第"
								+ topStar.getCol() + "列" + "第"
								+ hssfRow.getRowNum() + "行"
								+ "出现重复主键插入，请修改主键！");
					this.setRowInfo(new Row(caliberId, "", hssfRow
							.getRowNum() + 1), cellStr);
				}
			}
		}

		// 导入列
		keys.clear();
		for (int col = bottomStar.getCol() + 1; col < topStar.getCol(); col++) {
			cellStr = null;
			hssfRow = sheet.getRow(bottomStar.getRow());
			if (hssfRow != null) {
				org.apache.poi.ss.usermodel.Cell cell = hssfRow.getCell(col);
				if (cell == null) {
					cellStr = "";
				} else {
					cellStr = Poi4ExcelUtil.getCellValue(cell).trim();
				}
				if (null != cellStr && !"".equals(cellStr)) {
					// The key is the text before the first '#' after removing "&nbsp;": "AMT#120"
					// gives AMT, and a second AMT column stops the import.
					String colInfo = cellStr.replace("&nbsp;", "");
					String colId = colInfo.split("#")[0];
					if (!keys.add(colId))
						return new EasyResult4FormSubmit(false, "第"
								+ bottomStar.getRow() + "行" + "第"
								+ hssfRow.getCell(col).getColumnIndex() + "列"
								+ "出现重复主键插入，" + colId + " 请修改列ID！");
					this.setColInfo(new Col(caliberId, "", hssfRow.getCell(
							col).getColumnIndex() + 1), colInfo);
				}
			}
		}
		// 导入cell
		for (Row row : this.importRows) {
			for (Col col : this.importCols) {
				cellStr = null;
				hssfRow = sheet.getRow(row.getRealRowNum() - 1);
				if (hssfRow != null) {
					org.apache.poi.ss.usermodel.Cell cell = hssfRow
							.getCell(col.getRealColNum() - 1);
					if (cell == null) {
						cellStr = "";
					} else {
						if (org.apache.poi.ss.usermodel.Cell.CELL_TYPE_STRING == cell.getCellType()) {
							cellStr = cell.getStringCellValue().trim();
						} else {
							cellStr = "";
						}
					}
				}
				this.setCellInfo(row, col, cellStr);
			}
		}

		return this.saveInfo();
	}

	@Override
	// 查询物理表是否存在，存在则为缺少的列补充字段，没有删除列动作
	protected EasyResult4FormSubmit saveInfo() {
		String reportId = this.reportDesignService
				.findReportIdByCaliberId(caliberId);
		String tableName = (ReportGlobalConfig.REPORT_PHYSICAL_TABLE_PRE + reportId)
				.toLowerCase();
		String tmpTableName = tableName+ReportGlobalConfig.REPORT_PHYSICAL_TABLE_SUF;
		SqlRowSet sqlRowSet = null;
		// The false condition returns no rows but still gives column metadata. A failing query
		// counts as no table, and no columns are added.
		String countSql = "select * from  " + tableName
				+ " where 1!=1";
		try {
			sqlRowSet =JdbcSupportDAO.getJdbcTemplate().queryForRowSet(countSql);
		} catch (Exception e) {
			sqlRowSet = null;
		}
		// 保存操作
		
		if (sqlRowSet != null) {// 存在该表
			 for (Col col : importCols) {
				 // findColumn throws for an unknown upper-cased id, and the catch adds that
				 // column.
				 String columnName = col.getColId();
				 if(StringUtil.isNotEmpty(columnName))
					 columnName = columnName.toUpperCase();
				 
				 try {
					 sqlRowSet.findColumn(columnName);
				 } catch(Exception e) {//找不到会报异常
					 // A bad name or width returns at once. Columns added earlier in this loop
					 // stay, and nothing else is saved.
					 if (!isColumnName(columnName)) {
						 return new EasyResult4FormSubmit(false,
								 "列ID【" + columnName + "】不合法，请修改列ID！");
					 }
					 int colWidth;
					 try {
						 colWidth = Integer.parseInt(String.valueOf(col.getColWidth()).trim());
					 } catch (NumberFormatException ne) {
						 return new EasyResult4FormSubmit(false,
								 "列【" + columnName + "】宽度定义不合法，请检查样式sheet页列定义！");
					 }
					 // DB2 gets "add COLUMN name VARCHAR(n)", others "add (name VARCHAR(n))"; both
					 // the main and the temporary table are altered.
					 if("db2".equals(JdbcSupportDAO.getDbType().toString())){
					 
						 StringBuffer sb = new StringBuffer("alter table ").append(
								tableName).append(" add  COLUMN ");
						 sb.append(columnName).append(" VARCHAR(").append(colWidth).append(")");
						 JdbcSupportDAO.getJdbcTemplate().execute(sb.toString());					
						 StringBuffer sb2 = new StringBuffer("alter table ").append(
									tmpTableName).append(" add  COLUMN ");
						 sb2.append(columnName).append(" VARCHAR(").append(colWidth).append(")");
						 JdbcSupportDAO.getJdbcTemplate().execute(sb2.toString());
						 
					 }else{
						 
						 StringBuffer sb = new StringBuffer("alter table ").append(
								tableName).append(" add (");
						 sb.append(columnName).append(" VARCHAR(").append(colWidth).append("))");
						 JdbcSupportDAO.getJdbcTemplate().execute(sb.toString());
						 
						 StringBuffer sb2 = new StringBuffer("alter table ").append(
									tmpTableName).append(" add (");
						sb2.append(columnName).append(" VARCHAR(").append(colWidth).append("))");
						JdbcSupportDAO.getJdbcTemplate().execute(sb2.toString());
					 }
				}
			}
		}
		
		
		
		try {
			// A row failure returns before columns and cells are saved; cell failures are not
			// caught here.
			reportDesignService.setRows(importRows, caliberId);
		} catch (Exception e) {
			return new EasyResult4FormSubmit(false,
					"行插入失败，请检查样式sheet页行定义是否存在错误！");
		}
		try {
			reportDesignService.setCols(importCols, caliberId);
		} catch (Exception e) {
			return new EasyResult4FormSubmit(false,
					"列插入失败，请检查样式sheet页列定义是否存在错误！");
		}
		reportDesignService.saveCells(this.importCells, caliberId);
		if (CollectionUtils.isEmpty(errors)) {
			return new EasyResult4FormSubmit();
		}
		// With errors, the result gives the row, column and cell counts, the error count and each
		// message.
		StringBuffer sb = new StringBuffer("导入样式：行定义"
				+ this.importRows.size()).append("条，列定义"
				+ this.importCols.size()).append("条，单元格定义"
				+ this.importCells.size()).append("条。忽略错误信息" + this.errors.size())
				.append("条");
		for (String error : errors) {
			sb.append("\n").append(error);
		}
		return new EasyResult4FormSubmit(false, sb.toString());
	}

	/**
	 * The name must start with a letter and hold only letters, digits, '_', '$' or '#'. AMT_1
	 * passes, while 1AMT, AMT-1, null and empty fail.
	 */
	private static boolean isColumnName(String name) {
		if (name == null || name.length() == 0 || !Character.isLetter(name.charAt(0))) {
			return false;
		}
		for (char ch : name.toCharArray()) {
			if (!Character.isLetterOrDigit(ch) && ch != '_' && ch != '$' && ch != '#') {
				return false;
			}
		}
		return true;
	}
}
