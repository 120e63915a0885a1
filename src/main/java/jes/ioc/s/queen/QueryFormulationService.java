/*
 * Spring service for query formulas, with paged listing through ReportMapper and formula types
 * read from jes_dev_info. Import parses every sheet of an uploaded workbook into header-to-value
 * maps, then applies them as one batch of UPDATEs to BEEHIVE_FORMULA. Export streams the formulas
 * of all reports under one SS_ID through ExcelExportService. getParamSql builds optional IN
 * filters as SQL text.
 */
package jes.ioc.s.queen;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import jes.beehive.entity.design.QueryFormula;
import jes.ioc.dao.beehive.ReportMapper;
import jes.pub.model.EasyResult4FormSubmit;
import jes.subsystem.s.ExcelExportService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.utils.DateUtil;
import jes.utils.Poi4ExcelUtil;

import org.apache.ibatis.session.RowBounds;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class QueryFormulationService {

    @Autowired
    private ExcelExportService excelExportService;
    @Autowired
    private ReportMapper reportMapper;

    public List<QueryFormula> listqueryFormula(int start, int limit, Map<String, String> condition){
        RowBounds rowBounds = new RowBounds(start, limit);
        return reportMapper.listQueryFormula(rowBounds, condition);
    }
    public int countqueryFormula(int start, int limit, Map<String, String> condition){
        // The same RowBounds is handed to the count query, so the count call receives the paging
        // window too.
        RowBounds rowBounds = new RowBounds(start, limit);
        return reportMapper.countQueryFormula(rowBounds, condition);
    }
    public List<Map<String, Object>> getFormulaType(){
        String sql = "select INFO_KEY,INFO_VALUE from jes_dev_info where INFO_TYPE='MVEL_OPERATE_TYPE'";
        // Yields one map per type, with keys INFO_KEY and INFO_VALUE.
        return  JdbcSupportDAO.getJdbcTemplate().queryForList(sql);
    }

    /**
     *导入
     */
    @Transactional
    public EasyResult4FormSubmit importExcel(InputStream inputStream){
        // All rows of all sheets are collected before any update is sent. The success result is
        // returned only if parsing and the batch finish without an exception.
        Workbook workbook = Poi4ExcelUtil.getWorkbook(inputStream);
        batchUpdateFormula(getListFormulaByExcel(workbook));
        return new EasyResult4FormSubmit(true, "导入成功");
    }

    /**
     * 导出
     */
    public  void exportExcel(HttpServletResponse response, String ssId){
        // Name is "formula-" followed by today's date in yyyy-MM-dd form.
        String fileName="formula-"+DateUtil.getNow("yyyy-MM-dd");
        		// Walks from report to caliber to formula, so only formulas reachable from reports
        		// with the given SS_ID are exported. ssId binds the single placeholder.
        		String sql= "select  bf.*"
        				  + " from BEEHIVE_REPORT br"
        				  + " join BEEHIVE_CALIBER bc on br.REPORT_ID=bc.REPORT_ID"
        				  + " join BEEHIVE_FORMULA bf on bc.CALIBER_ID = bf.CALIBER_ID"
        				  + " where br.SS_ID=?";
        excelExportService.export(sql, response, fileName, ssId);
    }

    /**
     * Each non-null, non-empty argument is appended verbatim inside IN (...), and all-empty input
     * returns "". For example, caliberIds "1,2" and rowIds "5" give " and CALIBER_ID IN (1,2) and
     * ROW_ID IN (5)". Callers must pass ready-formatted lists.
     */
    public String getParamSql(String caliberIds, String colIds, String rowIds, String calcTypes, String groupIds){
        StringBuffer sb = new StringBuffer();
        if(null != caliberIds && !caliberIds.equals("")){
            sb.append(" and CALIBER_ID IN ("+caliberIds+")");
        }
        if(null != colIds && !colIds.equals("")){
            sb.append(" and COL_ID IN ("+colIds+")");
        }
        if(null != rowIds && !rowIds.equals("")){
            sb.append(" and ROW_ID IN ("+rowIds+")");
        }
        if(null != calcTypes && !calcTypes.equals("")){
            sb.append(" and CALC_TYPE IN ("+calcTypes+")");
        }
        if(null != groupIds && !groupIds.equals("")){
            sb.append(" and GROUP_ID IN ("+groupIds+")");
        }
        return sb.toString();
    }
    /**
     * excel转化为公式规则
     */
    public List<Map<String,String>> getListFormulaByExcel(Workbook workbook){
        List<Map<String,String>> fList=new ArrayList<>();
        // Row 0 of each sheet is its header. getLastRowNum is a zero-based index, so rows 1
        // through it inclusive are data, and absent rows are skipped.
        for(int m=0;m<workbook.getNumberOfSheets();m++){
            Sheet sheet = workbook.getSheetAt(m);
            int totalRow = sheet.getLastRowNum();
            // The header is read per sheet, so sheets may order their columns differently.
            Row firstRow=sheet.getRow(0);
            for(int i=1;i<=totalRow;i++){
                if(null==sheet.getRow(i)){
                    continue;
                }
                fList.add(getFormulaByExcel(sheet.getRow(i),firstRow));
            }
        }
        return fList;
    }

    /**
     * excel转化为公式规则
     */
    public Map<String,String> getFormulaByExcel(Row row,Row firstRow){
        Map<String,String> formulaMap=new HashMap<>();
        // Reads columns 0 to n-1, where n is the number of physically present header cells, so
        // header cells are expected to be contiguous from the first column.
        for(int i=0;i<firstRow.getPhysicalNumberOfCells();i++){
            Cell cellCondition=row.getCell(i);
            // A missing data cell maps to "". If two header cells share a name, the later column's
            // value wins.
            formulaMap.put(firstRow.getCell(i).getStringCellValue(),getCellValue(cellCondition));
        }
        return formulaMap;
    }

    public void batchUpdateFormula(final List<Map<String,String>> listFormula){
        // Rows are matched on the five key columns and changed only when SYSTEM_FLAG is 'N', null
        // or empty. Sheet rows matching nothing insert nothing, and the key columns are set back
        // to their own values.
        String sql = "UPDATE BEEHIVE_FORMULA SET CALIBER_ID=?,ROW_ID=?,COL_ID=?,CALC_TYPE=?,GROUP_ID=?,NEED_MEMO=?,SYSTEM_FLAG=?,ENABLED=?,CONTENT=?,CONTENT_DESC=? WHERE CALIBER_ID=? AND ROW_ID=? AND COL_ID=? AND CALC_TYPE=? AND GROUP_ID=? AND (SYSTEM_FLAG='N' OR SYSTEM_FLAG IS NULL OR SYSTEM_FLAG = '')";
        JdbcSupportDAO.getJdbcTemplate().batchUpdate(sql, new BatchPreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps, int i) throws SQLException {
                // A column absent from the sheet's header yields null here, which is bound as a
                // null parameter.
                ps.setString(1, listFormula.get(i).get("CALIBER_ID"));
                ps.setString(2, listFormula.get(i).get("ROW_ID"));
                ps.setString(3, listFormula.get(i).get("COL_ID"));
                ps.setString(4, listFormula.get(i).get("CALC_TYPE"));
                ps.setString(5, listFormula.get(i).get("GROUP_ID"));
                ps.setString(6, listFormula.get(i).get("NEED_MEMO"));
                ps.setString(7, listFormula.get(i).get("SYSTEM_FLAG"));
                ps.setString(8, listFormula.get(i).get("ENABLED"));
                ps.setString(9, listFormula.get(i).get("CONTENT"));
                ps.setString(10, listFormula.get(i).get("CONTENT_DESC"));
                // Parameters 11 to 15 repeat the key values for the WHERE clause.
                ps.setString(11, listFormula.get(i).get("CALIBER_ID"));
                ps.setString(12, listFormula.get(i).get("ROW_ID"));
                ps.setString(13, listFormula.get(i).get("COL_ID"));
                ps.setString(14, listFormula.get(i).get("CALC_TYPE"));
                ps.setString(15, listFormula.get(i).get("GROUP_ID"));
            }
            @Override
            public int getBatchSize() {
                // One statement per parsed row; an empty list sends nothing.
                return listFormula.size();
            }
        });
    }


    private String getCellValue(Cell cell){
        if(null==cell){
            return "";
        }
        // Numeric cells are rendered without trailing zeros or exponent. For example, 12.0 gives
        // "12", 1.50 gives "1.5", and 10.0 (stripped to 1E+1) gives "10" through toPlainString.
        if(cell.getCellType()==Cell.CELL_TYPE_NUMERIC){
            return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
        }else {
            // Any non-numeric cell type is converted by Poi4ExcelUtil.
            return  Poi4ExcelUtil.getCellValue(cell);
        }

    }
}
