package jes.ioc.dao.beehive;

import java.util.List;
import java.util.Map;

import jes.beehive.entity.design.Caliber;
import jes.beehive.entity.design.Cell;
import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.DeptCell;
import jes.beehive.entity.design.Formula;
import jes.beehive.entity.design.QueryFormula;
import jes.beehive.entity.design.Report;
import jes.beehive.entity.design.Row;
import jes.utils.JdbcUtil;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.session.RowBounds;

/** Reports, calibers, rows, columns, cells and formulas of the report design. SQL: ReportMapper.xml. */
public interface ReportMapper {

	// ---- report (BEEHIVE_REPORT)
	int checkRepeatReportId(String reportId);

	/**
	 * Returns null when no report has this id.
	 */
	Report selectByPrimaryKey(String reportId);

	Report getReportById(String reportId);

	List<Report> getReportBySsid(String ssId);

	/** map: request parameters; its "alias.COLUMN:eq|like" keys become conditions (JdbcUtil.makeSqlCondition). */
	@SelectProvider(type = PageSql.class, method = "page")
	List<Report> getReportByPage(Map<String, String> map, RowBounds rowBounds);

	/**
	 * Must build the same condition as page, so that the count matches the pages.
	 */
	@SelectProvider(type = PageSql.class, method = "count")
	int getReportCount(RowBounds rowBounds, Map<String, String> map);

	/** Reports derived from reportId (BASE_REPORT = reportId). */
	List<Report> getReportsByBaseReport(String reportId);

	int insertSelective(Report report);

	int updateByPrimaryKeySelective(Report report);

	/** Copies the non-null inheritable properties of report to the reports derived from it. */
	int updateBaseReportByReportId(Report report);

	int deleteByPrimaryKey(String reportId);

	// ---- caliber (BEEHIVE_CALIBER); lists newest first unless said otherwise
	List<Caliber> getCalibers(String reportId);

	List<Caliber> getCalibersNoTemplate(String reportId);

	/**
	 * Calibers of the report that have this end date.
	 */
	List<Caliber> getCalibersByEndDate(@Param("reportId") String reportId, @Param("endDate") String endDate);

	/** Calibers starting before startDate, the nearest first; without templates. */
	List<Caliber> getBeforeCalibersByStartDate(@Param("reportId") String reportId, @Param("startDate") String startDate);

	/** Calibers starting after startDate, the nearest first; without templates. */
	List<Caliber> getAfterCalibersByStartDate(@Param("reportId") String reportId, @Param("startDate") String startDate);

	/** The caliber of the report ending on endDate, without templates; null if none. */
	Caliber getCaliber(@Param("reportId") String reportId, @Param("endDate") String endDate);

	Caliber getCaliberById(String caliberId);

	Caliber getCaliberByIdNoTemplate(String caliberId);

	/** The distinct caliber end dates (key "endDate") of the subsystem's reports, latest first. */
	List<Map<String, String>> getCaliberEndDate(String ssId);

	/**
	 * Returns the affected row count, as do the other int-returning methods here.
	 */
	int insertCaliber(Caliber caliber);

	/** Sets the non-null values (except reportId) of the caliber with caliber.caliberId. */
	int updateCaliber(Caliber caliber);

	int deleteCaliber(String caliberId);

	/**
	 * copyCells, copyRows, copyCols and copyFormula copy one kind of design item from
	 * originCaliberId into toCaliberId.
	 */
	int copyCells(@Param("originCaliberId") String originCaliberId, @Param("toCaliberId") String toCaliberId);

	int copyRows(@Param("originCaliberId") String originCaliberId, @Param("toCaliberId") String toCaliberId);

	int copyCols(@Param("originCaliberId") String originCaliberId, @Param("toCaliberId") String toCaliberId);

	int copyFormula(@Param("originCaliberId") String originCaliberId, @Param("toCaliberId") String toCaliberId);

	// ---- rows and columns (BEEHIVE_ROW, BEEHIVE_COLUMN), ordered by their sheet position
	List<Row> getRows(String caliberId);

	List<Col> getCols(String caliberId);

	Row getRow(@Param("caliberId") String caliberId, @Param("rowId") String rowId);

	Col getCol(@Param("caliberId") String caliberId, @Param("colId") String colId);

	/**
	 * Finds a row by its real sheet row number instead of its id.
	 */
	Row getRowByReal(@Param("caliberId") String caliberId, @Param("realRowNum") int realRowNum);

	Col getColByReal(@Param("caliberId") String caliberId, @Param("realColNum") int realColNum);

	int insertRow(Row row);

	int insertCol(Col col);

	/**
	 * Deletes every row of the caliber. deleteCols does the same for columns.
	 */
	int deleteRows(String caliberId);

	int deleteCols(String caliberId);

	int updateRowStyle(Row row);

	int updateColStyle(Col col);

	/** Renames ROW_ID oldRowId to rowId in the caliber's formulas. */
	int updateFormulaByRowId(Row row);

	/** Renames COL_ID oldColId to colId in the caliber's formulas. */
	int updateFormulaByColId(Col col);

	/** The next six copy PRECISION_NUM / READ_ONLY from the old caliber's rows, columns, cells to the same ids. */
	int updateRowPrecisionNum(@Param("oldCaliberId") String oldCaliberId, @Param("newCaliberId") String newCaliberId);

	int updateColPrecisionNum(@Param("oldCaliberId") String oldCaliberId, @Param("newCaliberId") String newCaliberId);

	int updateCellPrecisionNum(@Param("oldCaliberId") String oldCaliberId, @Param("newCaliberId") String newCaliberId);

	int updateRowReadOnly(@Param("oldCaliberId") String oldCaliberId, @Param("newCaliberId") String newCaliberId);

	int updateColReadOnly(@Param("oldCaliberId") String oldCaliberId, @Param("newCaliberId") String newCaliberId);

	int updateCellReadOnly(@Param("oldCaliberId") String oldCaliberId, @Param("newCaliberId") String newCaliberId);

	// ---- cells (BEEHIVE_CELL) and their departments (BEEHIVE_DEPT_CELL, JES_DEPART)
	List<Cell> getCells(String caliberId);

	Cell getCell(@Param("caliberId") String caliberId, @Param("rowId") String rowId, @Param("colId") String colId);

	int insertCell(Cell cell);

	/**
	 * Deletes one cell's design. Its departments and formulas have their own delete methods.
	 */
	int deleteCell(@Param("caliberId") String caliberId, @Param("rowId") String rowId, @Param("colId") String colId);

	int deleteCells(String caliberId);

	List<DeptCell> getDeptCell(@Param("caliberId") String caliberId, @Param("rowId") String rowId,
			@Param("colId") String colId);

	int insertDeptCell(DeptCell deptCell);

	int deleteDeptCell(@Param("caliberId") String caliberId, @Param("rowId") String rowId,
			@Param("colId") String colId);

	/** One DeptCell (caliberId, deptId) per department used in the caliber. */
	List<DeptCell> deptCellGroup(String caliberId);

	/** All departments as maps with the keys "deptId" and "deptName". */
	List<Map<String, String>> selectDepartId();

	// ---- formulas (BEEHIVE_FORMULA); calcType is the operate id. systemFlag "N" also matches an empty flag.
	/** The formulas of one cell. */
	List<Formula> getAllFormula(@Param("caliberId") String caliberId, @Param("rowId") String rowId,
			@Param("colId") String colId);

	/**
	 * All formulas of the caliber with this calc type, whatever their system flag.
	 */
	List<Formula> getFormulaByType(@Param("caliberId") String caliberId, @Param("calcType") String calcType);

	List<Formula> getSystemFlagFormula(@Param("caliberId") String caliberId, @Param("calcType") String calcType,
			@Param("systemFlag") String systemFlag);

	List<Formula> getVerifyFormulas(String caliberId);

	/**
	 * The old caliber's formulas that copyFormulaAndcell copies into the new caliber (user formulas of rows and columns
	 * the new caliber has, not yet there), with caliberId = newCaliberId. Call it before the copy.
	 */
	List<Formula> getOldFormulas(@Param("newCaliberId") String newCaliberId, @Param("oldCaliberId") String oldCaliberId);

	int insertFormula(Formula formula);

	/** Sets the non-null values of the formula with the formula's key. */
	int updateFormula(Formula formula);

	/**
	 * Deletes the one formula matching the formula's key.
	 */
	int deleteFormulaByKey(Formula formula);

	/** Deletes the formulas of one cell. */
	int deleteAllFormula(@Param("caliberId") String caliberId, @Param("rowId") String rowId,
			@Param("colId") String colId);

	int deleteFormulaByType(@Param("caliberId") String caliberId, @Param("calcType") String calcType);

	int deleteFormulaBySystemFlag(@Param("caliberId") String caliberId, @Param("calcType") String calcType,
			@Param("systemFlag") String systemFlag);

	/**
	 * Deletes the formulas with this system flag across all calc types.
	 */
	int deleteSystemFlagFormula(@Param("caliberId") String caliberId, @Param("systemFlag") String systemFlag);

	/**
	 * Deletes every formula of the caliber.
	 */
	int deleteFormulaByCaliberId(String caliberId);

	/**
	 * The formulas of the reports of condition's ssId with their report and caliber; optional filters in condition:
	 * reportId, reportName, content (contained), caliberId, rowId, colId, calcType, groupId, systemFlag (equal).
	 */
	List<QueryFormula> listQueryFormula(RowBounds rowBounds, Map<String, String> condition);

	int countQueryFormula(RowBounds rowBounds, Map<String, String> condition);

	/** SQL of the report page and count. */
	class PageSql {
		/**
		 * Only these columns are read for a report page.
		 */
		private static final String COLUMNS = "REPORT_ID, REPORT_NAME, SS_ID, REPORT_FREQENCE, REPORT_BATCH, SYSTEM_FLAG, "
				+ "BASE_UNIT, LENGTH_FLAG, TOLERANCE, ANALYZE_ONLINE, AUOT_PAGES, SAVE_TYPE, BASE_REPORT, BR_PARA1, BR_PARA2, "
				+ "CREATE_USER, MODIFY_USER, MODIFY_TIME, CURR_MODIFY_USER, CAN_FORCE_SUBMIT, NEED_TOTAL_VERIFY, USING_FLAG, "
				+ "PRECISION_NUM, STATUS1, STATUS2, STATUS3, STATUS4, STATUS5, STATUS6, STATUS7, STATUS8, COUNT_DEPT";

		public static String page(Map<String, String> map) {
			// ${condition} is replaced with the conditions built from map. "where 1=1" lets every
			// condition be appended the same way. Ordering by REPORT_ID keeps RowBounds pages
			// stable.
			return JdbcUtil.makeSqlCondition(map,
					"select " + COLUMNS + " from BEEHIVE_REPORT f where 1=1 ${condition} order by REPORT_ID");
		}

		public static String count(Map<String, String> map) {
			return JdbcUtil.makeSqlCondition(map, "select count(*) from BEEHIVE_REPORT f where 1=1 ${condition}");
		}
	}
}
