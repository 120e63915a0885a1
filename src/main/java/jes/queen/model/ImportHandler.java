/*
 * Base for sheet importers: subclasses handle each row, column and cell text and do the saving,
 * while setInfoTo drives the walk.
 */
package jes.queen.model;

import java.util.List;

import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Row;
import jes.pub.model.EasyResult4FormSubmit;
import jes.utils.Poi4ExcelUtil;

import org.apache.poi.ss.usermodel.Sheet;
import org.springframework.transaction.annotation.Transactional;

public abstract class ImportHandler {
	
	private	List<Row> rows;
	private List<Col> cols;
	
	protected abstract void setRowInfo(Row row, String info) ;

	protected abstract void setColInfo(Col col, String info);

	protected abstract void setCellInfo(Row row, Col col, String info);

	@Transactional
	protected abstract EasyResult4FormSubmit saveInfo();
	
	public ImportHandler(List<Row> rows,List<Col> cols){
		this.rows = rows;
		this.cols = cols;
	}

	/**
	 * Crosses every row with every column and turns one-based real numbers into zero-based POI
	 * indexes. It passes null for a missing sheet row and calls saveInfo once at the end.
	 */
	public EasyResult4FormSubmit setInfoTo(Sheet sheet) {
		
		
		// 导入cell
		org.apache.poi.ss.usermodel.Row hssfRow;
		String cellStr;
		for (Row row : this.rows) {
			for (Col col : this.cols) {
				cellStr = null;
				hssfRow = sheet.getRow(row.getRealRowNum() - 1);
				if (hssfRow != null) {
					cellStr = Poi4ExcelUtil.getCellValue(hssfRow
							.getCell(col.getRealColNum() - 1));
				}
				this.setCellInfo(row, col, cellStr);
			}
		}
		
		return saveInfo();
		
	}
	
}
