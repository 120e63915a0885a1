/*
 * Stamps only the top and bottom "**" markers onto a template sheet, keeping each marker cell's
 * existing formatting and changing only its alignment to left/top. Its lookups return row ids,
 * column ids and no cell text. The constructor turns hiddenFlag on and clearCell off for any code
 * that reads those flags.
 */
package jes.queen.model;

import java.util.List;

import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Row;
import jes.ioc.s.queen.ReportDesignService;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Sheet;

public class ExportTemplate extends ExportHandler
{
	public ExportTemplate(List<Row> rows,List<Col> cols)
	{
		super(rows,cols);
		super.hiddenFlag = true;
		super.clearCell = false;
	}

	@Override
	protected String getRowInfo(Row row)
	{
		return row.getRowId();
	}

	@Override
	protected String getColInfo(Col col)
	{
		return col.getColId();
	}

	@Override
	protected String getCellInfo(String rowId, String colId)
	{
		return null;
	}
	
	 /**
	  * Overrides the base export so that no grid is written, only the markers, after the same
	  * default-position fallback.
	  */
	 public void setInfoTo(Sheet sheet) {
	     Position topStar = ReportDesignService.getTopStar(sheet);
	        if (topStar == null) {
	            topStar = new Position(0, sheet.getRow(0).getLastCellNum());
	        }

	        Position bottomStar = ReportDesignService.getBottomStar(sheet);
	        if (bottomStar == null) {
	            bottomStar = new Position(sheet.getLastRowNum() + 1, 0);
	        }
		if (topStar != null)
		{
			sheet.setColumnHidden(topStar.getCol(), false);
			org.apache.poi.ss.usermodel.Row excelRow = sheet.getRow(topStar.getRow());
			org.apache.poi.ss.usermodel.Cell cell = excelRow.getCell(topStar.getCol());

			if (cell == null)
			{
				cell = excelRow.createCell(topStar.getCol());
			}
			cell.setCellType(org.apache.poi.ss.usermodel.Cell.CELL_TYPE_STRING);
			//样式
			CellStyle cellStyle = sheet.getWorkbook().createCellStyle();
			// The new style copies the marker cell's current style before the alignment change, so
			// fonts, borders and fills stay; each marker adds one style to the workbook.
			cellStyle.cloneStyleFrom(cell.getCellStyle());
			
			cellStyle.setAlignment(CellStyle.ALIGN_LEFT);
	        cellStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);
	        cell.setCellStyle(cellStyle);
	        
			cell.setCellValue("**");
		}

		if (bottomStar != null)
		{
			org.apache.poi.ss.usermodel.Row row = sheet.getRow(bottomStar.getRow());
			if (row == null)
			{
				row = sheet.createRow(bottomStar.getRow());
			}
			// A hidden bottom marker row is made visible again before its marker is written.
			row.setZeroHeight(false);			
			org.apache.poi.ss.usermodel.Cell cell = row.getCell(bottomStar.getCol());
			if (cell == null)
			{

				cell = row.createCell(bottomStar.getCol());
			}
			cell.setCellType(org.apache.poi.ss.usermodel.Cell.CELL_TYPE_STRING);
			
			CellStyle cellStyle = sheet.getWorkbook().createCellStyle();
			cellStyle.cloneStyleFrom(cell.getCellStyle());
			
			cellStyle.setAlignment(CellStyle.ALIGN_LEFT);
	        cellStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);
	        cell.setCellStyle(cellStyle);
			
			cell.setCellValue("**");
		}
	}
}
