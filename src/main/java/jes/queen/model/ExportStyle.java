/*
 * Writes each design cell's info text into the rows × cols grid of a POI sheet, each row's info
 * into the top marker column and each column's info into the bottom marker row, then sets the "**"
 * markers. Texts come from the design Row and Col objects and from cellMap, keyed by
 * StringUtil.safeJoin(rowId, colId). Marker and info cells share one left/top aligned style
 * created per setInfoTo call. When hiddenFlag is set, the marker column and row are hidden after
 * writing.
 */
package jes.queen.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.beehive.entity.design.Cell;
import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Row;
import jes.ioc.s.queen.ReportDesignService;
import jes.utils.StringUtil;
import jes.utils.StringUtils;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Sheet;

public class ExportStyle extends ExportHandler
{
    private Map<String, Cell> cellMap = new HashMap<String, Cell>();
    private List<Row> rows;
    private List<Col> cols;

    /**
     * 构造方法
     */
	public ExportStyle(List<Row> rows, List<Col> cols, Map<String, Cell> cellMap) {
		super(rows, cols);
		this.cellMap = cellMap;
		this.rows = rows;
		this.cols = cols;
	}

	@Override
	protected String getRowInfo(Row row) {
		return row.getInfo();
    }

    /**
     * Returns the row's compile info instead of its info text.
     */
    protected String getCompileRowInfo(Row row)
    {
        return row.getCompileInfo();
    }

	protected String getColInfo(Col col)
	{
		return col.getInfo();
	}

	@Override
	protected String getCellInfo(String rowId, String colId)
	{
		// A missing design cell yields null, which setInfoTo writes as an empty string.
		Cell cell = cellMap.get(StringUtil.safeJoin(rowId, colId));
		if (cell != null)
		{
			return cell.getInfo();
		}
		return null;
	}

    /**
     * Unlike getCellInfo, this gives null for cells whose inReport is "N".
     */
    protected String getCellCompileInfo(String rowId, String colId)
    {
        Cell cell = cellMap.get(StringUtil.safeJoin(rowId, colId));

        if (cell != null && !"N".equals(cell.getInReport()))
        {
            return cell.getCompileInfo();
        }

        return null;
    }

	@Override
	public void setInfoTo(Sheet sheet) {
		Position topStar =ReportDesignService.getTopStar(sheet);
        if (topStar == null) {
            topStar = new Position(0, sheet.getRow(0).getLastCellNum());
        }

        Position bottomStar = ReportDesignService.getBottomStar(sheet);
        if (bottomStar == null) {
            bottomStar = new Position(sheet.getLastRowNum() + 1, 0);
        }

        final int cellType = org.apache.poi.ss.usermodel.Cell.CELL_TYPE_STRING;

        for (Row row:rows) {
            for (Col col:cols) {
                org.apache.poi.ss.usermodel.Row excelRow = sheet.getRow(row.getRealRowNum() - 1);
                if (excelRow == null) {
                    excelRow = sheet.createRow(row.getRealRowNum() - 1);
                }

                org.apache.poi.ss.usermodel.Cell cell = excelRow.getCell(col.getRealColNum() - 1);
                if (cell == null) {
                    cell = excelRow.createCell(col.getRealColNum() - 1);
                }

                // Every grid cell is overwritten, so cells with no design info become empty
                // strings.
                String info = getCellInfo(row.getRowId(),col.getColId());
                if (StringUtils.isEmpty(info)) {
                    info = "";
                }

                cell.setCellType(cellType);
                cell.setCellValue(info);
            }
        }

        // 标志及行列信息单元格共用的样式
        CellStyle style = sheet.getWorkbook().createCellStyle();

        if (topStar != null) {
            // The marker column is unhidden first. Each row's old cell there is then removed, and
            // only rows with non-empty info get a new one, so stale row info never survives.
            sheet.setColumnHidden(topStar.getCol(), false);
            for (Row row:rows) {
                // Rows are looked up, not created; they exist because the grid loop made them,
                // provided cols is non-empty.
                org.apache.poi.ss.usermodel.Row excelRow = sheet.getRow(row.getRealRowNum() - 1);
                org.apache.poi.ss.usermodel.Cell cell = excelRow.getCell(topStar.getCol());
                if (cell != null) {
                    excelRow.removeCell(cell);
                }

                String info = getRowInfo(row);
                if (StringUtils.isNotEmpty(info)) {
                    cell = excelRow.createCell(topStar.getCol());

                    setCellStyle(cell,style);

                    cell.setCellValue(info);
                }
            }
            org.apache.poi.ss.usermodel.Row excelRow = sheet.getRow(topStar.getRow());
            org.apache.poi.ss.usermodel.Cell cell = excelRow.getCell(topStar.getCol());

            if (cell == null) {
                cell = excelRow.createCell(topStar.getCol());
            }

            setCellStyle(cell,style);

            cell.setCellValue("**");
        }

        if (bottomStar != null) {
            org.apache.poi.ss.usermodel.Row row = sheet.getRow(bottomStar.getRow());
            if (row == null) {
                row = sheet.createRow(bottomStar.getRow());
            }

            // Height is restored before writing, so a previously hidden marker row is visible
            // until hiddenFlag hides it again.
            row.setZeroHeight(false);

            // Each column's cell in the marker row is removed, then recreated only when that
            // column's info is non-empty.
            for (Col col : cols) {
                org.apache.poi.ss.usermodel.Cell colCell = row.getCell(col.getRealColNum() - 1);
                if (colCell != null) {
                    row.removeCell(colCell);
                }

                String info = getColInfo(col);
                if (StringUtils.isNotEmpty(info)) {
                    colCell = row.createCell(col.getRealColNum() - 1);
                    setCellStyle(colCell,style);
                    colCell.setCellValue(info);
                }
            }

            org.apache.poi.ss.usermodel.Cell cell = row.getCell(bottomStar.getCol());
            if (cell == null) {
                cell = row.createCell(bottomStar.getCol());
            }

            setCellStyle(cell,style);

            cell.setCellValue("**");
        }

        // Runs after all values are written; the bottom marker row exists because it was created
        // above.
        if (hiddenFlag)
        {
            // 隐藏开始、结束标志所在行和列
            if (topStar != null)
            {
                sheet.setColumnHidden(topStar.getCol(), true);
            }
            if (bottomStar != null)
            {
                sheet.getRow(bottomStar.getRow()).setZeroHeight(true);
            }
        }
    }

	 /**
	  * Sets the same alignment on the shared style on every call, so all callers end up with one
	  * workbook style.
	  */
	 private void setCellStyle(org.apache.poi.ss.usermodel.Cell cell,CellStyle style) {

	        style.setAlignment(CellStyle.ALIGN_LEFT);
	        style.setVerticalAlignment(CellStyle.VERTICAL_TOP);

	        cell.setCellStyle(style);
	        cell.setCellType(org.apache.poi.ss.usermodel.Cell.CELL_TYPE_STRING);
	    }
}
