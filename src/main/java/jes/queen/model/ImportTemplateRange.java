/*
 * Reads a row and column layout from an uploaded sheet and stores it as row and column definitions
 * for one caliber. Two marker cells, the top and bottom stars located by ReportDesignService,
 * bound the area. Rows lie strictly between the two stars' rows and take their ID from the top
 * star's column and their name from the bottom star's column. Columns lie strictly between the two
 * stars' columns and take their ID from the bottom star's row and their name from the top star's
 * row. setInfoTo fills the two lists, then saveInfo writes them through the service.
 */
package jes.queen.model;

import java.util.ArrayList;
import java.util.List;

import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Row;
import jes.ioc.s.queen.ReportDesignService;
import jes.pub.model.EasyResult4FormSubmit;
import jes.utils.Poi4ExcelUtil;
import jes.utils.StringUtils;

import org.apache.poi.ss.usermodel.Sheet;
import org.springframework.util.CollectionUtils;

public class ImportTemplateRange  extends ImportHandler{

	/**
	 * Filled by setInfoTo and read by saveInfo, so one instance carries the state of one import.
	 */
	private List<Row> rows ;
	private List<Col> cols ;
	private String caliberId ;
	private ReportDesignService rds ;
	public ImportTemplateRange(String caliberId,ReportDesignService rds){
		super( null,  null);
		this.rds = rds ;
		this.caliberId = caliberId ;
		rows = new ArrayList<Row>();
		cols = new ArrayList<Col>();
	}
	@Override
	public EasyResult4FormSubmit setInfoTo(Sheet sheet) {
        // Example: with the top star at row 2, column 5 and the bottom star at row 10, column 1,
        // rows 3 to 9 read IDs from column 5 and names from column 1, and columns 2 to 4 read IDs
        // from row 10 and names from row 2.
        Position topStar = ReportDesignService.getTopStar(sheet) ;
        Position bottomStar = ReportDesignService.getBottomStar(sheet) ;
        if(topStar!=null){
        	for(int ri=topStar.getRow()+1;ri<bottomStar.getRow();ri++){
				Row rangeRow = null ;
        		org.apache.poi.ss.usermodel.Row row = sheet.getRow(ri);
        		if(row!=null){
        			// A blank ID cell skips the sheet row, so only marked rows become definitions.
        			String rowId = Poi4ExcelUtil.getCellValue(row.getCell(topStar.getCol()));
        			if(StringUtils.isNotEmpty(rowId)){
        				// ri is the POI index, which starts at 0; ri+1 stores the 1-based sheet
        				// row number.
        				rangeRow = new Row(caliberId,rowId,ri+1);
        				if(bottomStar!=null){
        					String rowName = Poi4ExcelUtil.getCellValue(row.getCell(bottomStar.getCol()));
        					if(StringUtils.isNotEmpty(rowName)){
        						rangeRow.setRowName(rowName);
        					}
        				}
        				rows.add(rangeRow);
        			}
        		}
        	}
        }
        if(bottomStar!=null){
    		org.apache.poi.ss.usermodel.Row colIdRow = sheet.getRow(bottomStar.getRow());
    		org.apache.poi.ss.usermodel.Row colNameRow = null ;
    		if(topStar!=null){
    			colNameRow =  sheet.getRow(topStar.getRow());
    		}
        	for(int ci=bottomStar.getCol()+1;ci<topStar.getCol();ci++){
				Col rangeCol = null ;
				org.apache.poi.ss.usermodel.Cell cell = colIdRow.getCell(ci);
				String colId = Poi4ExcelUtil.getCellValue(cell);
				if(StringUtils.isNotEmpty(colId)){
					// Stores the 1-based sheet column number, as is done for rows.
					rangeCol = new Col(caliberId,colId,ci+1);
					if(colNameRow!=null){
						String colName = Poi4ExcelUtil.getCellValue(colNameRow.getCell(ci));
						if(StringUtils.isNotEmpty(colName)){
							rangeCol.setColName(colName);
						}
						// The column is kept only when the top star's row exists in the sheet.
						cols.add(rangeCol);
					}
				}
        	}
        }        
		return saveInfo();
	}

	@Override
	protected void setRowInfo(Row rangeRow, String arg) {

	}
	@Override
	protected void setColInfo(Col rangeCol, String arg) {

	}

	@Override
	protected void setCellInfo(Row rangeRow, Col rangeCol,
			String cellValue) {


	}
	@Override
	protected EasyResult4FormSubmit saveInfo() {
		EasyResult4FormSubmit result = null ;
		try{
			if(!CollectionUtils.isEmpty(rows))rds.setRows(rows, caliberId);
			if(!CollectionUtils.isEmpty(cols))rds.setCols(cols, caliberId);
			result = new EasyResult4FormSubmit();
		}catch(Exception e){
			// Any exception from either write gives a failed result asking the user to check that
			// row and column IDs are unique.
			result = new EasyResult4FormSubmit(false,"导入失败，请检查行列ID是否唯一");
		}
		return result;
	}

}
