/*
 * Base export that writes per-cell text from getCellInfo into a POI sheet over the rows × cols
 * grid, then places "**" at the top and bottom marker positions. Subclasses supply the text
 * through the abstract lookups and tune behaviour through clearCell and hiddenFlag, or override
 * setInfoTo entirely.
 */
package jes.queen.model;

import java.util.List;

import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Row;
import jes.ioc.s.queen.ReportDesignService;
import jes.utils.StringUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;

public abstract class ExportHandler
{
    private List<Row> rows;
    private List<Col> cols;
    /**
     * Read by ExportStyle.setInfoTo to hide the marker column and row after writing; false by
     * default.
     */
    protected boolean hiddenFlag = false;
    /**
     * When true, every grid cell is blanked before writing, so cells with no info end up empty;
     * when false, they keep their old content.
     */
    protected boolean clearCell = true;

    protected abstract String getRowInfo(Row row);

    protected abstract String getColInfo(Col col);

    protected abstract String getCellInfo(String rowId, String colId);

    public ExportHandler(List<Row> rows, List<Col> cols)
    {
        this.rows = rows;
        this.cols = cols;
    }

    public void setInfoTo(Sheet sheet)
    {
        // Without a top marker the default is row 0 just past its last cell; without a bottom
        // marker it is column 0 of the row below the last row.
        Position topStar = ReportDesignService.getTopStar(sheet);
        if (topStar == null)
        {
            topStar = new Position(0, sheet.getRow(0).getLastCellNum());
        }

        Position bottomStar = ReportDesignService.getBottomStar(sheet);
        if (bottomStar == null)
        {
            bottomStar = new Position(sheet.getLastRowNum() + 1, 0);
        }

        final int cellType = Cell.CELL_TYPE_STRING;

        for (Row row : rows)
        {
            for (Col col : cols)
            {
                org.apache.poi.ss.usermodel.Row excelRow = sheet.getRow(row.getRealRowNum() - 1);
                if (excelRow == null)
                {
                    excelRow = sheet.createRow(row.getRealRowNum() - 1);
                }

                Cell cell = excelRow.getCell(col.getRealColNum() - 1);
                if (cell == null)
                {
                    cell = excelRow.createCell(col.getRealColNum() - 1);
                }

                if (clearCell)
                {
                    // 清空单元格原有内容
                    cell.setCellType(cellType);
                    cell.setCellValue("");
                }

                // An empty or null result leaves the cell as it stands after the optional clear.
                String info = getCellInfo(row.getRowId(), col.getColId());
                if (StringUtils.isNotEmpty(info))
                {
                    cell.setCellType(cellType);
                    cell.setCellValue(info);
                }
            }
        }

        if (topStar != null)
        {
            // The marker column is unhidden before writing, so markers hidden by an earlier export
            // show again; the marker row itself must already exist.
            sheet.setColumnHidden(topStar.getCol(), false);
            org.apache.poi.ss.usermodel.Row excelRow = sheet.getRow(topStar.getRow());
            Cell cell = excelRow.getCell(topStar.getCol());

            if (cell == null)
            {
                cell = excelRow.createCell(topStar.getCol());
            }
            cell.setCellType(cellType);
            cell.setCellValue("**");
        }

        if (bottomStar != null)
        {
            org.apache.poi.ss.usermodel.Row row = sheet.getRow(bottomStar.getRow());
            if (row == null)
            {
                row = sheet.createRow(bottomStar.getRow());
            }
            // The bottom marker row is created if missing and given back its height.
            row.setZeroHeight(false);

            Cell cell = row.getCell(bottomStar.getCol());
            if (cell == null)
            {
                cell = row.createCell(bottomStar.getCol());
            }
            cell.setCellType(cellType);
            cell.setCellValue("**");
        }
    }
}
