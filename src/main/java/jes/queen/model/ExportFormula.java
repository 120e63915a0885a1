/*
 * Writes a report's formulas into a POI sheet as text: each cell formula goes into its grid cell,
 * row-level formulas (no column id) go into the column of the top "**" marker, and column-level
 * formulas (no row id) go into the row of the bottom "**" marker. Each text holds one
 * "groupId#content" line per formula. The lookup methods consume formulaList as they match,
 * removing each formula from the caller's list, so a formula is written at most once. setInfoTo
 * runs the cell grid first, so the row and column passes see only the formulas the grid did not
 * take.
 */
package jes.queen.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jes.beehive.entity.design.Cell;
import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Formula;
import jes.beehive.entity.design.Row;
import jes.ioc.s.queen.ReportDesignService;
import jes.utils.StringUtil;
import jes.utils.StringUtils;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Sheet;

public class ExportFormula extends ExportHandler {
    /**
     * Keyed by StringUtil.safeJoin(rowId, colId); setInfoTo reads each design cell's inReport flag
     * from it.
     */
    private Map<String, Cell> cellMap = new HashMap<String, Cell>();
    /**
     * Holds the caller's list itself, not a copy, so every it.remove() below shrinks that list as
     * the export runs.
     */
    private List<Formula> formulaList;
    private List<Row> rows;
    private List<Col> cols;
    /**
     * Filled by setFormuRows with one entry per matching row-level formula, so a row with two such
     * formulas appears twice.
     */
    private List<Row> formuRows;
    private List<Col> formuCols;

    /**
     * 构造方法
     */
	public ExportFormula(List<Row> rows, List<Col> cols, Map<String, Cell> cellMap,List<Formula> formulaList) {
		super(rows, cols);
		this.rows = rows;
		this.cellMap = cellMap;
		this.cols = cols;
		formuRows = new ArrayList<Row>();
		formuCols = new ArrayList<Col>();
		this.formulaList =formulaList;
	}

	@Override
	protected String getRowInfo(Row row) {
		// Collects every formula whose rowId matches, whatever its colId, one "groupId#content"
		// per line, and removes each from formulaList. With groups 1 and 2 and contents A1+B1 and
		// C1, the buffer is "1#A1+B1\n2#C1\n", and the result drops the final newline.
		StringBuffer buffer = new StringBuffer();
        for (Iterator<Formula> it = formulaList.iterator(); it.hasNext();) {
            Formula formula = it.next();
            if (StringUtils.equals(formula.getRowId(), row.getRowId())) {
                buffer.append(formula.getGroupId()).append("#").append(formula.getContent()).append("\n");
                it.remove();
            }
        }

        // No match gives null rather than an empty string.
        return buffer.length() > 0 ? buffer.substring(0, buffer.length() - 1) : null;
    }

	protected String getColInfo(Col col){
		// Same as getRowInfo, but matches on colId alone.
		StringBuffer buffer = new StringBuffer();
        for (Iterator<Formula> it = formulaList.iterator(); it.hasNext();) {
            Formula formula = it.next();
            if (StringUtils.equals(formula.getColId(), col.getColId())) {
                buffer.append(formula.getGroupId()).append("#").append(formula.getContent()).append("\n");
                it.remove();
            }
        }
        return buffer.length() > 0 ? buffer.substring(0, buffer.length() - 1) : null;
	}

	protected String getCellInfo(Row row, Col col) {
        // Matches on both ids; this is the overload setInfoTo uses for grid cells.
        StringBuffer buffer = new StringBuffer();
        for (Iterator<Formula> it = formulaList.iterator(); it.hasNext();) {
            Formula formula = it.next();
            if (StringUtils.equals(formula.getRowId(), row.getRowId())
                && StringUtils.equals(formula.getColId(), col.getColId())) {
            	//第一组公式中，系统公式标为0组，非系统公式标为1组
            	if(formula.getGroupId().equals("1")){
	                // getGroupId and getSystemFlag are dereferenced directly, so both must be
	                // non-null for any formula that matches the cell.
	                if(formula.getSystemFlag().equals("Y")){
	                	buffer.append("0").append("#").append(formula.getContent()).append("\n");
	                }
	                else{
	                	buffer.append("1").append("#").append(formula.getContent()).append("\n");}
            	}
	            else{
	            	buffer.append(formula.getGroupId()).append("#").append(formula.getContent()).append("\n");	
	            }
	                // Removed whichever group branch ran, so each matched formula is consumed
	                // once.
	                it.remove();
            }
        }
        return buffer.length() > 0 ? buffer.substring(0, buffer.length() - 1) : null;
    }
	

	/**
	 * Moves row-level formulas (empty colId) out of formulaList and records the row in formuRows
	 * once per removed formula; after this, setInfoTo's row pass no longer finds those formulas.
	 */
	protected void setFormuRows(List<Row> list){
		for(Row row:list){
			for(Iterator<Formula> it=this.formulaList.iterator();it.hasNext();){
				Formula formula=it.next();
				if(StringUtils.isEmpty(formula.getColId())&&StringUtils.equals(formula.getRowId(), row.getRowId())){
					formuRows.add(row);
					it.remove();
				}
			}
		}
	}


	/**
	 * Column counterpart of setFormuRows: formulas with an empty rowId and a matching colId are
	 * removed, and their column is recorded in formuCols.
	 */
	protected void setFormuCols(List<Col> list){
		for(Col col:list){
			for(Iterator<Formula> it=this.formulaList.iterator();it.hasNext();){
				Formula formula=it.next();
				if(StringUtils.isEmpty(formula.getRowId())&&StringUtils.equals(formula.getColId(), col.getColId())){
					formuCols.add(col);
					it.remove();
				}
			}
		}
	}


	/**
	 * Uses the raw ids with no group remapping, and consumes matches the same way as the other
	 * lookups.
	 */
	protected String getCellInfo(String rowId,String colId){
        StringBuffer buffer = new StringBuffer();
        for (Iterator<Formula> it = formulaList.iterator(); it.hasNext();) {
            Formula formula = it.next();
            if (StringUtils.equals(formula.getRowId(), rowId)
                && StringUtils.equals(formula.getColId(), colId)) {
                buffer.append(formula.getGroupId()).append("#").append(formula.getContent()).append("\n");
                it.remove();
            }
        }
        return buffer.length() > 0 ? buffer.substring(0, buffer.length() - 1) : null;
    }
	
	
	
	@Override
	public void setInfoTo(Sheet sheet) {
		// Without a top marker the default is row 0 at getLastCellNum, one past the last cell, so
		// cells in columns 0 to 4 put the marker at column 5; row 0 must exist for this.
		Position topStar =ReportDesignService.getTopStar(sheet);
        if (topStar == null) {
            topStar = new Position(0, sheet.getRow(0).getLastCellNum());
        }

        Position bottomStar = ReportDesignService.getBottomStar(sheet);
        // Without a bottom marker the default is column 0 of the row after the last one;
        // lastRowNum 19 gives row 20.
        if (bottomStar == null) {
            bottomStar = new Position(sheet.getLastRowNum() + 1, 0);
        }

        final int cellType = org.apache.poi.ss.usermodel.Cell.CELL_TYPE_STRING;

        for (Row row:rows) {
            for (Col col:cols) {
                // Real row and column numbers are taken as 1-based, so realRowNum 3 maps to POI
                // row index 2.
                org.apache.poi.ss.usermodel.Row excelRow = sheet.getRow(row.getRealRowNum() - 1);
                if (excelRow == null) {
                    excelRow = sheet.createRow(row.getRealRowNum() - 1);
                }

                org.apache.poi.ss.usermodel.Cell cell = excelRow.getCell(col.getRealColNum() - 1);
                if (cell == null) {
                    cell = excelRow.createCell(col.getRealColNum() - 1);
                }

                Cell cellOrm = cellMap.get(StringUtil.safeJoin(row.getRowId(), col.getColId()));
                // Only design cells that exist and are not flagged inReport "N" are blanked here;
                // every grid cell is still overwritten below.
                if (cellOrm != null && !"N".equals(cellOrm.getInReport())) {
                    // 在报表中的单元格先清空内容
                    cell.setCellType(cellType);
                    cell.setCellValue("");
                }

                // A cell without formulas receives an empty string, so old grid text never
                // survives.
                String info = getCellInfo(row,col);
                if (StringUtils.isEmpty(info)) {
                    info = "";
                }

                cell.setCellType(cellType);
                cell.setCellValue(info);
            }
        }

        if (topStar != null) {
        	// The row pass takes leftover formulas with an empty colId and non-empty content. Rows
        	// are looked up, not created, so they must already exist, as the grid loop makes them
        	// when cols is non-empty.
        	for (Row row : rows){
        		StringBuffer buffer = new StringBuffer();
        		for (Iterator<Formula> it = formulaList.iterator();it.hasNext(); ) {
        			Formula formula = it.next();
        			if(StringUtils.isEmpty(formula.getColId())&&StringUtils.equals(formula.getRowId(), row.getRowId())
        					&&StringUtils.isNotEmpty(formula.getContent())){
        				 buffer.append(formula.getGroupId()).append("#").append(formula.getContent()).append("\n");
 	                    it.remove();	
        			}
        		}
        		if(0<buffer.length()){
        			 org.apache.poi.ss.usermodel.Row excelRow = sheet.getRow(row.getRealRowNum() - 1);
        			 org.apache.poi.ss.usermodel.Cell cell = excelRow.getCell(topStar.getCol());
        			 // An existing cell in the marker column is removed and recreated, which drops
        			 // its old value and style; rows with no formulas keep whatever that column
        			 // held.
        			 if (cell != null)
                         excelRow.removeCell(cell);
                     cell = excelRow.createCell(topStar.getCol());
                     setCellStyle(cell);
                     cell.setCellValue(buffer.substring(0, buffer.length() - 1));
        		}
        	}
            // The top marker row is only looked up, so it has to exist in the sheet.
            org.apache.poi.ss.usermodel.Row excelRow = sheet.getRow(topStar.getRow());
            org.apache.poi.ss.usermodel.Cell cell = excelRow.getCell(topStar.getCol());

            if (cell == null) {
                cell = excelRow.createCell(topStar.getCol());
            }

            setCellStyle(cell);

            cell.setCellValue("**");
        }

        if (bottomStar != null) {
            org.apache.poi.ss.usermodel.Row row = sheet.getRow(bottomStar.getRow());
            if (row == null) {
                row = sheet.createRow(bottomStar.getRow());
            }

            // Mirrors the row pass on the bottom marker row, taking leftover formulas with an
            // empty rowId and non-empty content.
            for (Col col : cols) {
            	StringBuffer buffer = new StringBuffer();
        		for (Iterator<Formula> it = formulaList.iterator(); it.hasNext();) {
        			Formula formula = it.next();
        			if(StringUtils.isEmpty(formula.getRowId())&&StringUtils.equals(formula.getColId(), col.getColId())
        					&&StringUtils.isNotEmpty(formula.getContent())){
        				buffer.append(formula.getGroupId()).append("#").append(formula.getContent()).append("\n");
        				 it.remove();
        			
        			}
        		}
                if (0 < buffer.length()){
                	org.apache.poi.ss.usermodel.Cell colCell = row.getCell(col.getRealColNum() - 1);
                	if (colCell != null)
                        row.removeCell(colCell);
                	colCell = row.createCell(col.getRealColNum() - 1);
	                setCellStyle(colCell);
	                colCell.setCellValue(buffer.substring(0, buffer.length() - 1));
                }
            }
            org.apache.poi.ss.usermodel.Cell cell = row.getCell(bottomStar.getCol());

            if (cell == null) {
                cell = row.createCell(bottomStar.getCol());
            }

            setCellStyle(cell);

            cell.setCellValue("**");
        }

	}
	
	 private void setCellStyle(org.apache.poi.ss.usermodel.Cell cell) {
	        // Each call adds a new CellStyle to the workbook, so every info or marker cell gets
	        // its own left/top aligned style.
	        CellStyle style = cell.getSheet().getWorkbook().createCellStyle();

	        style.setAlignment(CellStyle.ALIGN_LEFT);
	        style.setVerticalAlignment(CellStyle.VERTICAL_TOP);

	        cell.setCellStyle(style);
	        cell.setCellType(org.apache.poi.ss.usermodel.Cell.CELL_TYPE_STRING);
	    }
}
