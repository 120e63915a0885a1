/*
 * Turns a sheet into a release template. Wherever a defined row and a defined column cross, the
 * cell becomes a "${rowId#colId}" placeholder, and columns get expand and data-type attributes.
 * The rows and cols maps are looked up by keys of the form "key_" plus the 1-based sheet position.
 */
package jes.queen.tools;

import java.util.Map;

import jes.beehive.entity.design.Cell;
import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Row;
import jes.beehive.model.report.cell.CellKey;
import jes.tools.TDHandler;
import jes.utils.StringUtils;

import org.apache.poi.ss.usermodel.Sheet;

public class ReleaseTDHandler implements TDHandler{

	private Map<String,Row> rows ;
	private Map<String,Col> cols ;
	private Map<CellKey,Cell> cellsMap ;
	
	public ReleaseTDHandler(Map<String,Row> rows,Map<String,Col> cols,Map<CellKey,Cell> cellsMap){
		super();
		this.rows = rows ;
		this.cols = cols ;
		this.cellsMap = cellsMap ;
	}
	
	@Override
	public String getTDContent(Sheet sheet, int rowIndex, int cellIndex,String content) {
		
		if(StringUtils.isEmpty(content))content = "&nbsp;" ;
		// Example: rowIndex 0 and cellIndex 2 look up "key_1" and "key_3".
		Row xrow = rows.get("key_"+(rowIndex+1));
		Col xcol = cols.get("key_"+(cellIndex+1));
		if(xrow!=null && xcol!=null){
			Cell cell = cellsMap.get(new CellKey(xrow.getRowId(), xcol.getColId()));
			// A crossing with no cell definition still gets a placeholder; only cells marked "N"
			// for in-report keep their content.
			if(null == cell || !"N".equals(cell.getInReport())){
				// Example: row A10 and column C3 give "${A10#C3}".
				content = "${"+xrow.getRowId()+"#"+xcol.getColId()+"}";
			}
		}
		
		return content;
	}

	@Override
	public String getTDAttribute(Sheet sheet, int rowIndex, int cellIndex) {
		Col xcol = cols.get("key_"+(cellIndex+1));
		if(xcol!=null){
			// Each fragment starts with a double quote. A column with neither flag returns an
			// empty string, not null.
			StringBuilder attr = new StringBuilder() ;
			if("Y".equals(xcol.getExpendFlag())){
				attr.append("\" expend=\"Y\" ");
			}
			if("ALY".equals(xcol.getDataType())){
				attr.append("\" dataType=\"ALY\" ");
			}
			return attr.toString();
		}else{
			return null;
		}
		
	}

}
