/*
 * Renders each defined report cell as a text input whose title and value summarise the cell's
 * settings. Other cells keep their original content. getTDContent uses 1-based CellKey lookups in
 * the supplied cell map.
 */
package jes.queen.tools;

import java.util.Map;

import jes.beehive.model.report.cell.Cell;
import jes.beehive.model.report.cell.CellKey;
import jes.tools.TDHandler;
import jes.utils.StringUtil;

import org.apache.poi.ss.usermodel.Sheet;

public class CellStyleTDHandler implements TDHandler{

	private Map<CellKey,Cell> cellsMap ;
	
	public CellStyleTDHandler(Map<CellKey,Cell> cellsMap){
		super();
		this.cellsMap = cellsMap ;
	}
	
	@Override
	public String getTDContent(Sheet sheet, int rowIndex, int cellIndex,String content) {		
		
		// The sheet passes 0-based indexes and the map uses 1-based keys, so sheet cell (0,0) is
		// key (1,1).
		CellKey cellKey = new CellKey(rowIndex+1, cellIndex+1) ;
		Cell dCell = cellsMap.get(cellKey);

		// Cells marked "N" for in-report, and positions with no definition, pass through
		// unchanged.
		if(dCell!=null && !"N".equals(dCell.getInReport())){
			StringBuilder html = new StringBuilder("");
			html.append("精度：").append(dCell.getPrecisionNum()).append(", ");
			
			// 数据类型
			String dataType = "N".equals(dCell.getDataType()) ? "数值" : "字符" ;
			html.append("数据类型：").append(dataType).append(", ");
			
			String readOnly = "N".equals(dCell.getReadOnly()) ? "否" : "是";
			html.append("是否只读：").append(readOnly).append(", ");
			
			// Only units 0, 1, 4 and 8 get a label; any other value leaves out the unit part.
			if(0==dCell.getUnit()){
				html.append("单位：").append("使用表定义").append(", ");
			}else if(1==dCell.getUnit()){
				html.append("单位：").append("元").append(", ");
			}else if(4==dCell.getUnit()){
				html.append("单位：").append("万元").append(", ");
			}else if(8==dCell.getUnit()){
				html.append("单位：").append("亿").append(", ");
			}

			if(StringUtil.isNotBlank(dCell.getViewFormat())){
				// "T" means per-mille, and any other non-blank format is shown as percent.
				String viewFormat = "T".equals(dCell.getViewFormat()) ? "千分比" : "百分比";
				html.append("显示格式：").append(viewFormat).append(" ");
			}
			
			// Example: precision 2, data type "N", read-only "Y", unit 4 and no view format give
			// "精度：2, 数据类型：数值, 是否只读：是, 单位：万元, ".
			String style = html.toString();
			html = new StringBuilder();
			html.append("<input type='text' onclick='getCellStyleValue(this)'  ")
				.append(" title='").append(style).append("' ")
				.append("value='").append(style).append("'/>");
			return html.toString();
		}else{
			return content ;
		}		
	}

	@Override
	public String getTDAttribute(Sheet sheet, int rowIndex, int cellIndex) {
		
		return null;
	}

}
