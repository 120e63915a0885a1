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

	private List<Row> rows ;
	private List<Col> cols ;
	private String ssId ;
	private ReportDesignService rds ;
	public ImportTemplateRange(String ssId,ReportDesignService rds){
		super( null,  null);
		this.rds = rds ;
		this.ssId = ssId ;
		rows = new ArrayList<Row>();
		cols = new ArrayList<Col>();
	}
	@Override
	public EasyResult4FormSubmit setInfoTo(Sheet sheet) {
        Position topBeg = ReportDesignService.getTopStar(sheet) ;
        Position downBeg = ReportDesignService.getBottomStar(sheet) ;
        if(topBeg!=null){
        	for(int ri=topBeg.getRow()+1;ri<downBeg.getRow();ri++){
				Row rangeRow = null ;
        		org.apache.poi.ss.usermodel.Row row = sheet.getRow(ri);
        		if(row!=null){
        			String rowId = Poi4ExcelUtil.getCellValue(row.getCell(topBeg.getCol()));;
        			if(StringUtils.isNotEmpty(rowId)){
        				rangeRow = new Row(ssId,rowId,ri+1);
        				if(downBeg!=null){
        					String rowName = Poi4ExcelUtil.getCellValue(row.getCell(downBeg.getCol()));;
        					if(StringUtils.isNotEmpty(rowName)){
        						rangeRow.setRowName(rowName);
        					}
        				}
        				rows.add(rangeRow);
        			}
        		}
        	}
        }
        if(downBeg!=null){
    		org.apache.poi.ss.usermodel.Row colIdRow = sheet.getRow(downBeg.getRow());
    		org.apache.poi.ss.usermodel.Row colNameRow = null ;
    		if(topBeg!=null){
    			colNameRow =  sheet.getRow(topBeg.getRow());;
    		}
        	for(int ci=downBeg.getCol()+1;ci<topBeg.getCol();ci++){
				Col rangeCol = null ;
				org.apache.poi.ss.usermodel.Cell cell = colIdRow.getCell(ci);
				String colId = Poi4ExcelUtil.getCellValue(cell);
				if(StringUtils.isNotEmpty(colId)){
					rangeCol = new Col(ssId,colId,ci+1);
					if(colNameRow!=null){
						String colName = Poi4ExcelUtil.getCellValue(colNameRow.getCell(ci));
						if(StringUtils.isNotEmpty(colName)){
							rangeCol.setColName(colName);
						}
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
			if(!CollectionUtils.isEmpty(rows))rds.setRows(rows, ssId);
			if(!CollectionUtils.isEmpty(cols))rds.setCols(cols, ssId);
			result = new EasyResult4FormSubmit();
		}catch(Exception e){
			result = new EasyResult4FormSubmit(false,"导入失败，请检查行列ID是否唯一");
		}
		return result;
	}

}
