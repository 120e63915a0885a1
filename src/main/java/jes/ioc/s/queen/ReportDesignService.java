/*
 * Service layer for designing reports: reports, their dated calibers, and each caliber's rows,
 * columns, cells, department cells and formulas, persisted through ReportMapper and batched
 * through MybatisBatchDAO. Publishing a caliber (releaseCaliber) creates or widens the report's
 * physical tables and renders an HTML template from the stored Excel template, and createCellRel
 * then records which cells each formula reads. Excel and upgrade packages move definitions in and
 * out as workbooks whose sheets are named <template>, <style>, <report> and one "<operId>" per
 * formula type, with "**" cells marking the data region. Bulk imports run on AsynRunner threads,
 * log progress through OnlineLogService under a thread id, and finish by building cell relations
 * and clearing the report cache.
 */
package jes.ioc.s.queen;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import jes.beehive.entity.Operate;
import jes.beehive.entity.design.Caliber;
import jes.beehive.entity.design.CaliberTreeNode;
import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.DeptCell;
import jes.beehive.entity.design.Formula;
import jes.beehive.entity.design.FormulaKey;
import jes.beehive.entity.design.FormulaType;
import jes.beehive.entity.design.Report;
import jes.beehive.entity.design.Row;
import jes.beehive.model.Constant;
import jes.beehive.model.report.ReportDefine;
import jes.beehive.model.report.ReportGlobalConfig;
import jes.beehive.model.report.cell.CellKey;
import jes.beehive.model.report.reportdata.ReportData;
import jes.beehive.mvel.context.CalcContext;
import jes.beehive.mvel.context.CalcResult;
import jes.beehive.mvel.context.TaskContext;
import jes.beehive.mvel.engine.Engine;
import jes.beehive.mvel.function.ExpressEngine;
import jes.ioc.dao.beehive.ReportMapper;
import jes.ioc.dao.queen.QueenIndexInfoMapperDAO;
import jes.ioc.s.beehive.FunctionParserService;
import jes.ioc.s.beehive.ReportOperateService;
import jes.ioc.s.beehive.ReportService;
import jes.pub.entity.AuditLog;
import jes.pub.model.EasyResult4FormSubmit;
import jes.pub.model.TreeModel;
import jes.pub.model.TreeNodeModel;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.pub.runtime.dao.BatchHandler;
import jes.pub.runtime.dao.MybatisBatchDAO;
import jes.queen.model.ExportFormula;
import jes.queen.model.ExportStyle;
import jes.queen.model.ExportTemplate;
import jes.queen.model.ImportFormula;
import jes.queen.model.ImportStyle;
import jes.queen.model.Position;
import jes.queen.model.ReportConstant;
import jes.queen.model.ReportControl;
import jes.queen.tools.ReleaseTDHandler;
import jes.queen.tools.ReleaseTRHandler;
import jes.subsystem.s.AsynRunner;
import jes.subsystem.s.AuditLogService;
import jes.subsystem.s.JdbcSupportDAO;
import jes.subsystem.s.OnlineLogService;
import jes.tools.zip.ZipOutputStream4POI;
import jes.utils.BeanUtil;
import jes.utils.DateUtil;
import jes.utils.FileUtil;
import jes.utils.Poi4ExcelUtil;
import jes.utils.StringUtil;
import jes.utils.StringUtils;

import org.apache.ibatis.session.RowBounds;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.object.BatchSqlUpdate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * 
 * @ClassName: ReportDesignService
 * @Description: 报表设计可操作项相关
 */
@Service
public class ReportDesignService {
	// 升级文件中更新SQL脚本文件名
	public static final String UPDATE_FILE_NAME = "update.sql";
	@Autowired
	private ReportMapper reportMapper;
	@Autowired
	private QueenIndexInfoMapperDAO indexInfoMapperDAO;
	@Autowired
	private MybatisBatchDAO mybatisBatchDAO;
	@Autowired
	private JdbcSupportDAO jdbcSupportDAO;
	@Autowired
	private OnlineLogService onlineLogService;
	@Autowired
	private ReportOperateService reportOperateService;
	@Autowired
	private ReportService reportService;
	@Autowired
	private AuditLogService auditLogService;
	/**
	 * Runs the bulk upload jobs; each job installs the caller's Login on its worker thread before
	 * doing any work.
	 */
	@Autowired
	AsynRunner asynRunner;
	@Autowired
	private FunctionParserService functionParserService;

	private static final Logger logger = Logger.getLogger(ReportDesignService.class);

	public void setReportMapper(ReportMapper reportMapper) {
		this.reportMapper = reportMapper;
	}

	public void setMybatisBatchDAO(MybatisBatchDAO mybatisBatchDAO) {
		this.mybatisBatchDAO = mybatisBatchDAO;
	}

	
	public int saveReport(Report report) {
		return 0;
	}

	public List<Report> getReportBySsid(String ssId) {
		return reportMapper.getReportBySsid(ssId);
	}

	/**
	 * Copies the caller's ssId into the mapper filter key "f.ss_id:eq" so the page query is
	 * limited to that space; the passed map is changed in place, and RowBounds(start, limit)
	 * selects the page.
	 */
	public List<Report> getReportByPage(int start, int limit, Map<String, String> map) {
		map.put("f.ss_id:eq", map.get("ssId"));
		return reportMapper.getReportByPage(map, new RowBounds(start, limit));
	}

	public int getReportCount(int start, int limit, Map<String, String> map) {
		return reportMapper.getReportCount(new RowBounds(start, limit), map);
	}

	/**
	 * The update runs only when the report still exists; otherwise a failure result naming the
	 * report is returned and nothing is written. After the update, dependent base items are
	 * refreshed and the required-department count is recomputed from the first caliber getCalibers
	 * returns; a report without calibers skips that count.
	 */
	@Transactional
	public EasyResult4FormSubmit setReportInfo(Report report) {
		EasyResult4FormSubmit ajaxResult = new EasyResult4FormSubmit();
		// 防止报表被删除并发编辑冲突
		if (reportMapper.checkRepeatReportId(report.getReportId()) > 0) {
			reportMapper.updateByPrimaryKeySelective(report);
			// 更新依赖该报表的制度基础项
			reportMapper.updateBaseReportByReportId(report);
			// 更新报表所需填报部门数量
			List<Caliber> calibers = reportMapper.getCalibers(report.getReportId());
			if (calibers != null && calibers.size() > 0) {
				updateReportCountDept(calibers.get(0).getCaliberId());
			}
		} else {
			ajaxResult.setSuccess(false);
			ajaxResult.setMsg("保存失败：【" + report.getReportId() + "】报表已删除！");
		}

		return ajaxResult;
	}

	/**
	 * 批量更新报表的货币单位和精度
	 * @param reportIds
	 * @param precisionNum
	 * @param baseUnit
	 * @return
	 */
	@Transactional
	public EasyResult4FormSubmit batchUpdateReportInfo(List<String> reportIds, String precisionNum, String baseUnit) {
		// Empty baseUnit or precisionNum strings leave that attribute unchanged; non-empty ones
		// must parse as short and int. Missing reports are gathered into one message with
		// success=false, but the reports that were found stay updated because no exception is
		// raised. Example: ids [A, B] with B missing updates A and reports only B.
		EasyResult4FormSubmit ajaxResult = new EasyResult4FormSubmit();
		StringBuffer rt = new StringBuffer();
		for (String reportId : reportIds) {
			Report report = reportMapper.selectByPrimaryKey(reportId);
			if (report != null) {
				if (StringUtil.isNotEmpty(baseUnit)) {
					report.setBaseUnit(Short.valueOf(baseUnit));
				}
				if (StringUtil.isNotEmpty(precisionNum)) {
					report.setPrecisionNum(Integer.valueOf(precisionNum));
				}
				reportMapper.updateByPrimaryKeySelective(report);
				// 更新依赖该报表的制度基础项
				reportMapper.updateBaseReportByReportId(report);
			} else {
				rt.append("报表").append(reportId).append(":没有找到！");
			}
		}
		if (StringUtils.isNotEmpty(rt.toString())) {
			ajaxResult.setSuccess(false);
			ajaxResult.setMsg(rt.toString());
		}

		return ajaxResult;
	}

	/**
	 * 更新行为参数报表的基础属性
	 * @param report
	 * @return
	 */
	@Transactional
	public EasyResult4FormSubmit updateReportBrParasInfo(Report report) {
		// The attributes set below are overwritten with the base report's values, so the form's
		// copies of them are ignored and a derived report keeps from the request only its id,
		// name, base link and behaviour parameters. A missing base report returns a failure before
		// any write.
		EasyResult4FormSubmit ajaxResult = new EasyResult4FormSubmit();
		// 防止报表被删除并发编辑冲突
		if (reportMapper.checkRepeatReportId(report.getReportId()) > 0) {
			// 获取主子报表基础属性对象
			Report baseReport = reportMapper.selectByPrimaryKey(report.getBaseReport());
			if (baseReport == null) {
				ajaxResult.setSuccess(false);
				ajaxResult.setMsg("保存失败：【" + report.getBaseReport() + "】被衍生的报表已删除！");
				return ajaxResult;
			}
			// 除报表名称和行为参数外，其余属性继承被衍生报表
			report.setSsId(baseReport.getSsId());
			report.setReportFreqence(baseReport.getReportFreqence());
			report.setReportBatch(baseReport.getReportBatch());
			report.setSystemFlag(baseReport.getSystemFlag());
			report.setBaseUnit(baseReport.getBaseUnit());
			report.setLengthFlag(baseReport.getLengthFlag());
			report.setTolerance(baseReport.getTolerance());
			report.setAnalyzeOnline(baseReport.getAnalyzeOnline());
			report.setAuotPages(baseReport.getAuotPages());
			report.setSaveType(baseReport.getSaveType());
			report.setStatus1(baseReport.getStatus1());
			report.setStatus2(baseReport.getStatus2());
			report.setStatus3(baseReport.getStatus3());
			report.setStatus4(baseReport.getStatus4());
			report.setStatus5(baseReport.getStatus5());
			report.setStatus6(baseReport.getStatus6());
			report.setStatus7(baseReport.getStatus7());
			report.setStatus8(baseReport.getStatus8());
			report.setCreateUser(baseReport.getCreateUser());
			report.setModifyUser(baseReport.getModifyUser());
			report.setModifyTime(baseReport.getModifyTime());
			report.setCreateUser(baseReport.getCreateUser());
			report.setCanForceSubmit(baseReport.getCanForceSubmit());
			report.setNeedTotalVerify(baseReport.getNeedTotalVerify());
			report.setUsingFlag(baseReport.getUsingFlag());
			//继承精度
			report.setPrecisionNum(baseReport.getPrecisionNum());
			reportMapper.updateByPrimaryKeySelective(report);
			// 更新口径
			List<Caliber> calibers = reportMapper.getCalibers(baseReport.getReportId());
			if (calibers != null && calibers.size() > 0) {
				// releaseCaliber runs for the derived report id with the base report's first
				// caliber, so the derived report's physical tables are created or extended from
				// the base caliber's columns and that caliber's HTML template is re-rendered.
				releaseCaliber(report.getReportId(), calibers.get(0));
			}
		} else {
			ajaxResult.setSuccess(false);
			ajaxResult.setMsg("保存失败：【" + report.getReportId() + "】报表已删除！");
		}

		return ajaxResult;
	}

	/**
	 * 衍生行为参数报表
	 * @param report
	 * @return
	 */
	@Transactional
	public EasyResult4FormSubmit setReportBrParasInfo(Report report) {
		// The base report must still exist and the new id must be unused, otherwise a failure
		// result is returned without writing. All base attributes are copied with
		// BeanUtils.copyProperties, then id, name, base link and both behaviour parameters are
		// replaced; a blank parameter in the request becomes an empty string instead of the base's
		// value.
		EasyResult4FormSubmit ajaxResult = new EasyResult4FormSubmit();
		// 获取主子报表基础属性对象
		Report baseReport = reportMapper.selectByPrimaryKey(report.getBaseReport());
		if (baseReport == null) {
			ajaxResult.setSuccess(false);
			ajaxResult.setMsg("保存失败：【" + report.getBaseReport() + "】被衍生的报表已删除！");
			return ajaxResult;
		}
		// 防止报表被删除并发编辑冲突
		if (reportMapper.checkRepeatReportId(report.getReportId()) <= 0) {
			Report localReport = new Report();
			BeanUtils.copyProperties(baseReport, localReport);
			// 重新设置报表名称和报表编码
			localReport.setReportId(report.getReportId());
			localReport.setReportName(report.getReportName());

			localReport.setBaseReport(report.getBaseReport());
			localReport.setBrPara1("");
			localReport.setBrPara2("");
			// 更新行为参数
			if (StringUtil.isNotEmpty(report.getBrPara1())) {
				localReport.setBrPara1(report.getBrPara1());
			}
			if (StringUtil.isNotEmpty(report.getBrPara2())) {
				localReport.setBrPara2(report.getBrPara2());
			}
			reportMapper.insertSelective(localReport);
			// 衍生口径和单元格关联
			List<Caliber> calibers = reportMapper.getCalibers(baseReport.getReportId());
			if ((calibers != null) && (calibers.size() > 0)) {
				// The new report gets its physical tables from the base report's first caliber,
				// createCellRel runs on that base caliber, and the report cache is cleared so
				// later reads see the new report. Without any base caliber none of this runs and
				// only the report row is inserted.
				releaseCaliber(report.getReportId(), calibers.get(0));
				createCellRel(calibers.get(0));
				reportService.clearReportCache();
			}
		} else {
			ajaxResult.setSuccess(false);
			ajaxResult.setMsg("保存失败：【" + report.getReportId() + "】衍生报表编号重复！");
		}
		return ajaxResult;
	}

	public List<Caliber> getCalibers(String reportId) {
		return reportMapper.getCalibers(reportId);
	}

	/**
	 * 获取最后一条口径信息
	 * @param reportId
	 * @return
	 */
	public Caliber getLastCaliber(String reportId){
	    // The "last" caliber is simply the first element of getCalibers, so it depends on the
	    // mapper's ordering; a null or empty list yields null.
	    List<Caliber> calibers =  reportMapper.getCalibers(reportId);
	    return CollectionUtils.isEmpty(calibers) ? null : calibers.get(0);
	}
	
	/**
	 * 
	 * @Title: getCalibersNoTemplate
	 * @Description: 获取口径对象list,不包含模板与html模板字段
	 * @param reportId
	 * @return List<Caliber>
	 */
	public List<Caliber> getCalibersNoTemplate(String reportId){
		return reportMapper.getCalibersNoTemplate(reportId);
	}
	
	public Caliber getCaliber(String caliberId) {
		return reportMapper.getCaliberById(caliberId);
	}

	public List<Map<String, String>> getCaliberEndDate(String ssId) {
		return reportMapper.getCaliberEndDate(ssId);
	}

	@Transactional
	public int deleteReport(String reportId) {
		// Every caliber is removed with its cells, rows, columns and formulas through
		// deleteCaliber before the report row itself; physical tables and derived reports are left
		// untouched, unlike the two-argument overload.
		List<Caliber> calibers = reportMapper.getCalibers(reportId);
		for (Caliber caliber : calibers) {
			deleteCaliber(caliber.getCaliberId());
		}
		return reportMapper.deleteByPrimaryKey(reportId);
	}
	
	/**
	 * 
	 * @Title: deleteReport
	 * @Description: 删除报表，dropTable为Y时同时删除报表的物理表
	 * @param reportId
	 * @param dropTable 是否删除物理表
	 * @return int
	 */
	@Transactional
	public int deleteReport(String reportId, String dropTable) {
		// dropTable must be non-null; it is compared case-insensitively, so "y" also drops tables.
		List<Caliber> calibers = reportMapper.getCalibers(reportId);
		if (dropTable.equalsIgnoreCase("Y")) {
			// Table names are REPORT_PHYSICAL_TABLE_PRE + reportId lower-cased, plus a second
			// table with REPORT_PHYSICAL_TABLE_SUF appended. Both drops share one try, so when the
			// first fails the second is not attempted; the failure is only logged as a warning and
			// the deletion continues.
			String rsTable = (ReportGlobalConfig.REPORT_PHYSICAL_TABLE_PRE+reportId).toLowerCase();
			String dropTableName = "drop table ";
			try {
				jdbcSupportDAO.executeSql(dropTableName + rsTable);
				String newTable = rsTable+ReportGlobalConfig.REPORT_PHYSICAL_TABLE_SUF;
				jdbcSupportDAO.executeSql(dropTableName + newTable);
			} catch (Exception e) {
				logger.warn("物理表["+rsTable+"]不存在,不必删除.");
			}
		}
		for (Caliber caliber : calibers) {
			deleteCaliber(caliber.getCaliberId());
		}
		//查询行为参数衍生报表
		List<Report> reports = reportMapper.getReportsByBaseReport(reportId);
		// Each report derived from this one is removed through deleteBrParasRsReport, which
		// deletes its report row and, with dropTable Y, its two physical tables.
		for (Report report : reports) {
			//删除衍生的行为参数报表
			deleteBrParasRsReport(report.getReportId(), dropTable);
		}
		return reportMapper.deleteByPrimaryKey(reportId);
	}

	
	/**
	 * 
	 * @Title: deleteBrParasRsReport
	 * @Description: 删除行为参数报表及物理表
	 * @param reportId 报表编码
	 * @param dropTable 是否删除物理表
	 * @return int
	 */
	public int deleteBrParasRsReport(String reportId, String dropTable) {
		// Same drop logic as the owning report's deletion, but a failed drop is logged as an error
		// with the exception. The report row is deleted in either case and the mapper's count is
		// returned.
		if (dropTable.equalsIgnoreCase("Y")) {
			String rsTable = (ReportGlobalConfig.REPORT_PHYSICAL_TABLE_PRE+reportId).toLowerCase();
			String dropTableName = "drop table ";
			try {
				jdbcSupportDAO.executeSql(dropTableName + rsTable);
				String newTable = (rsTable+ReportGlobalConfig.REPORT_PHYSICAL_TABLE_SUF).toLowerCase();
				jdbcSupportDAO.executeSql(dropTableName + newTable);
			} catch (Exception e) {
				logger.error("物理表"+rsTable+"不存在!", e);
			}
		}
		return reportMapper.deleteByPrimaryKey(reportId);
	}

	/***
	 * 删除口径和修改上一个口径结束日期为新口径
	 * 
	 * @param ssId
	 * @param caliberId
	 * @param oldCaliberId
	 * @param endTime
	 */
	@Transactional
	public void deleteCaliberAndLastReport(String ssId, String caliberId, String oldCaliberId, String endTime) {
		// The caliber is read before deletion because its reportId is still needed afterwards to
		// check whether the report has any calibers left. The audit entry is prepared first but
		// written only after every delete and update has run, so a failure on the way leaves no
		// audit record.
		Caliber caliber = reportMapper.getCaliberById(caliberId);
		AuditLog auditlog = new AuditLog();
		auditlog.setOperType("口径操作");
		auditlog.setOperDateTime(DateUtil.getNowTime());
		auditlog.setOperUser(LoginManager.getUserId());
		auditlog.setOperObject("BEEHIVE_CALIBER");
		auditlog.setSsId(ssId);
		auditlog.setOperContent("报表ID:" + Caliber.getReportIdByCaliberId(caliberId) + ";口径ID:" + caliberId + ",删除口径！");
		auditlog.setOperObjectKey("报表ID:" + Caliber.getReportIdByCaliberId(caliberId) + ";口径ID:" + caliberId);
		deleteCaliber(caliberId);
		// When a previous caliber id is given, its end date is set to endTime so it covers the
		// span of the deleted caliber; an empty oldCaliberId skips this.
		if (StringUtil.isNotEmpty(oldCaliberId)) {
			Caliber oldCaliber = new Caliber();
			oldCaliber.setCaliberId(oldCaliberId);
			oldCaliber.setEndDate(endTime);
			reportMapper.updateCaliber(oldCaliber);// 更新last-endTime
		}
		//如口径已删除完，则将报表一并删除
		if(caliber != null && CollectionUtils.isEmpty(reportMapper.getCalibers(caliber.getReportId()))){
		    reportMapper.deleteByPrimaryKey(caliber.getReportId());
		}
		auditLogService.addAuditLog(auditlog);
	}

	/**
	 * 删除口径 ,同时删除单元格配置、公式配置
	 * @param caliberId
	 */
	@Transactional
	public void deleteCaliber(String caliberId) {
		// Child records go first, then the caliber row, so nothing is left referring to a removed
		// caliber. Report deletion, caliber deletion and the cover-mode imports all rely on this
		// order.
		reportMapper.deleteCells(caliberId);
		reportMapper.deleteRows(caliberId);
		reportMapper.deleteCols(caliberId);
		reportMapper.deleteFormulaByCaliberId(caliberId);
		reportMapper.deleteCaliber(caliberId);
	}

	/**
	 * 删除口径配置及指定标识的口径公式，同时删除单元格配置
	 * @param caliberId
	 * @param systemFlag 删除口径公式标识
	 */
	@Transactional
	public void deleteCaliberFormula(String caliberId, String systemFlag) {
		// Unlike deleteCaliber, only formulas carrying the given systemFlag are removed; the
		// others stay under the same caliberId, which is why saveBee can reinsert a caliber with
		// that id in update mode and keep its custom formulas.
		reportMapper.deleteCells(caliberId);
		reportMapper.deleteRows(caliberId);
		reportMapper.deleteCols(caliberId);
		reportMapper.deleteSystemFlagFormula(caliberId, systemFlag);
		reportMapper.deleteCaliber(caliberId);
	}
	
	/**
	 * rollbackFor = Exception.class makes checked exceptions roll back too, so a failed caliber
	 * insert also undoes the report insert. A reportId that already exists returns a failure
	 * result and writes nothing.
	 */
	@Transactional(rollbackFor = Exception.class)
	public EasyResult4FormSubmit insertExcelTemplate(Report report, Caliber caliber) {
		EasyResult4FormSubmit result = null;
		int size = reportMapper.checkRepeatReportId(report.getReportId());
		if (0 < size) {
			result = new EasyResult4FormSubmit(false, "报表模板导入失败，【" + report.getReportId() + "】已经存在！");
		} else {
			reportMapper.insertSelective(report);
			reportMapper.insertCaliber(caliber);
			result = new EasyResult4FormSubmit();
		}
		return result;
	}

	public EasyResult4FormSubmit uploadExcelTemplate(Caliber caliber) {
		// Writes the given caliber through updateCaliber; importTemplate passes one carrying only
		// the id and the new Excel template bytes. The result is a success object whenever no
		// exception is thrown.
		reportMapper.updateCaliber(caliber);
		return new EasyResult4FormSubmit();
	}

	public List<Row> getRows(String caliberId, int firstDataRow) {

		// Stored rows take priority: they are returned as they are when present, and firstDataRow
		// == -1 returns them even when empty. Otherwise rows are generated from the first sheet of
		// the caliber's Excel template, reading the 1-based column number firstDataRow of each
		// sheet row as the row name.
		List<Row> rows = reportMapper.getRows(caliberId);
		if (!CollectionUtils.isEmpty(rows) || firstDataRow == -1) {
			return rows;
		}
		Caliber caliber = reportMapper.getCaliberById(caliberId);
		ByteArrayInputStream in = new ByteArrayInputStream(caliber.getExcelTemplate());
		Workbook workbook = Poi4ExcelUtil.getWorkbook(in);
		if (null != workbook) {
			Sheet sheet = workbook.getSheetAt(0);
			for (int i = 0; i <= sheet.getLastRowNum(); i++) {
				org.apache.poi.ss.usermodel.Row row = sheet.getRow(i);
				if (null != row) {
					// Sheet rows with no cell in that column are skipped, yet ids and numbers
					// follow the sheet index, so numbering can have gaps. Example: firstDataRow 2
					// reads column index 1, and sheet row index 4 becomes REPORT_PREFIX_ROW + "5"
					// with number 5.
					Cell cell = row.getCell(firstDataRow - 1);// POI中index从0开始
					if (null != cell) {
						String rowName = Poi4ExcelUtil.getCellValue(cell);
						// Empty values become "", and names longer than 100 characters are trimmed
						// and cut to their first 100 characters.
						if (StringUtil.isEmpty(rowName)) {
							rowName = "";
						} else if ((100 < rowName.length()))
							rowName = StringUtils.trim(rowName).substring(0, 100);
						rows.add(new Row(caliberId, ReportGlobalConfig.REPORT_PREFIX_ROW + (i + 1), i + 1, rowName, "N"));
					}
				}
			}
		}
		// Generated rows are saved through setRows so later calls read them from the table instead
		// of parsing the template again.
		setRows(rows, caliberId);
		return rows;
	}

	/**
	 * Replaces the caliber's whole row set in one transaction: all stored rows are deleted, then
	 * every row in datas is batch-inserted. Rows whose non-empty oldRowId differs from rowId then
	 * have their formulas moved to the new id through updateFormulaByRowId, so renaming a row
	 * keeps its formulas.
	 */
	@Transactional
	public void setRows(final List<Row> datas, String caliberId) {
		this.reportMapper.deleteRows(caliberId);
		this.mybatisBatchDAO.execute(ReportMapper.class, new BatchHandler<ReportMapper, Row>() {

			public List<Row> getDatas() {
				return datas;
			}

			public void doIt(ReportMapper mapper, Row data) {
				mapper.insertRow(data);
			}
		});

		for (Row row : datas) {
			if (StringUtils.isNotEmpty(row.getOldRowId()) && !StringUtils.equals(row.getRowId(), row.getOldRowId())) {
				this.reportMapper.updateFormulaByRowId(row);
			}
		}

	}

	/**
	 * Runs updateRowStyle once per row in a single batch; unlike setRows nothing is deleted or
	 * inserted.
	 */
	public void updateRowsStyle(final List<Row> importRows) {
		this.mybatisBatchDAO.execute(ReportMapper.class, new BatchHandler<ReportMapper, Row>() {

			public List<Row> getDatas() {
				return importRows;
			}

			public void doIt(ReportMapper mapper, Row data) {
				mapper.updateRowStyle(data);
			}
		});

	}

	/**
	 * Runs updateColStyle once per column in a single batch, without deleting or inserting
	 * columns.
	 */
	public void updateColsStyle(final List<Col> importCols) {
		this.mybatisBatchDAO.execute(ReportMapper.class, new BatchHandler<ReportMapper, Col>() {

			public List<Col> getDatas() {
				return importCols;
			}

			public void doIt(ReportMapper mapper, Col data) {
				mapper.updateColStyle(data);
			}
		});

	}

	/**
	 * 获取列配置列表，若列不存在则根据模板文件自动生成
	 * @param caliberId
	 * @param firstDataCol
	 * @return
	 */
	public List<Col> getCols(String caliberId, int firstDataCol) {
		// Mirrors getRows: stored columns take priority and firstDataCol == -1 returns them even
		// when empty. Otherwise one DATA column is generated per cell of the template's 1-based
		// sheet row firstDataCol; example: firstDataCol 3 reads sheet row index 2, whose cell
		// index 0 becomes REPORT_PREFIX_COL + "1". A missing row generates nothing, and the empty
		// list is still saved through setCols.
		List<Col> cols = reportMapper.getCols(caliberId);
		if (!CollectionUtils.isEmpty(cols) || firstDataCol == -1) {
			return cols;
		}
		Caliber caliber = reportMapper.getCaliberById(caliberId);
		ByteArrayInputStream in = new ByteArrayInputStream(caliber.getExcelTemplate());
		Workbook workbook = Poi4ExcelUtil.getWorkbook(in);
		if (null != workbook) {
			Sheet sheet = workbook.getSheetAt(0);
			org.apache.poi.ss.usermodel.Row row = sheet.getRow(firstDataCol - 1);
			if (null != row) {
				for (int i = 0; i < row.getLastCellNum(); i++) {
					Cell cell = row.getCell(i);
					String colName = Poi4ExcelUtil.getCellValue(cell);
					if (StringUtil.isEmpty(colName)) {
						colName = "";
					} else if ((100 < colName.length()))
						colName = StringUtils.trim(colName).substring(0, 100);
					cols.add(new Col(caliberId, ReportGlobalConfig.REPORT_PREFIX_COL + (i + 1), i + 1, colName, "DATA", "N", "", "N"));
				}
			}
		}
		setCols(cols, caliberId);
		return cols;
	}

	/**
	 * Deletes all stored columns, batch-inserts datas, then moves formulas for each column whose
	 * colId differs from oldColId. Unlike setRows there is no emptiness check, so a column with no
	 * oldColId also reaches updateFormulaByColId.
	 */
	@Transactional
	public void setCols(final List<Col> datas, String caliberId) {
		this.reportMapper.deleteCols(caliberId);
		this.mybatisBatchDAO.execute(ReportMapper.class, new BatchHandler<ReportMapper, Col>() {

			public List<Col> getDatas() {
				return datas;
			}

			public void doIt(ReportMapper mapper, Col data) {
				mapper.insertCol(data);
			}
		});

		for (Col col : datas) {
			if (!col.getColId().equals(col.getOldColId())) {
				this.reportMapper.updateFormulaByColId(col);
			}
		}
	}

	public List<Formula> getAllFormula(String caliberId, String rowId, String colId) {
		return this.reportMapper.getAllFormula(caliberId, rowId, colId);
	}

	public List<Formula> getSystemFlagFormula(String caliberId, String calcType, String systemFlag) {
		return this.reportMapper.getSystemFlagFormula(caliberId, calcType, systemFlag);
	}

	public List<Formula> getFormula(String caliberId, String calcType) {
		return this.reportMapper.getFormulaByType(caliberId, calcType);
	}

	/**
	 * Replaces the formulas stored for one caliber/row/column position with datas in one
	 * transaction; the return value is the constant 1, not a row count.
	 */
	@Transactional
	public int setFormula(final List<Formula> datas, String caliberId, String rowId, String colId) {
		this.reportMapper.deleteAllFormula(caliberId, rowId, colId);
		this.mybatisBatchDAO.execute(ReportMapper.class, new BatchHandler<ReportMapper, Formula>() {

			public List<Formula> getDatas() {
				return datas;
			}

			public void doIt(ReportMapper mapper, Formula data) {
				mapper.insertFormula(data);
			}
		});
		return 1;
	}

	/**
	 * 
	 * @Title: singleSaveFormulas
	 * @Description: 口径单独一个公式类型列表公式保存.
	 * @param caliberId
	 * @param calcType
	 * @param datas
	 * @param saveType full时先清空该类型公式，否则更新已有公式
	 * @return void
	 */
	@Transactional
	public void singleSaveFormulas(String caliberId, String calcType, final List<Formula> datas, String saveType) {
		// 清空当前口径下该组公式
		if ("full".equals(saveType)) {
			// Full mode removes every stored formula of this type, so all of datas is inserted
			// fresh. In the other mode updateFormulas rewrites the matching formulas and shrinks
			// datas to the unmatched ones, so only those are inserted; when nothing of this type
			// is stored yet, datas stays whole.
			this.reportMapper.deleteFormulaByType(caliberId, calcType);
		} else {
			// 更新已有公式
			updateFormulas(caliberId, calcType, datas);
		}
		insertFormulas(datas);
	}

	/**
	 * 
	 * @Title: DelAndAddFormulas
	 * @Description: 口径单独一个公式类型列表公式保存
	 * @param caliberId 口径编码
	 * @param calcType 公式类型
	 * @param datas 要导入的公式list
	 * @param systemFlag 更新N类型的输入。Y 系统 N 自定义
	 * @param uploadType 上传模式
	 * @return void
	 */
	@Transactional
	public void DelAndAddFormulas(String caliberId, String calcType, final List<Formula> datas, String systemFlag,
			String uploadType) {
		// 更新模式
		if (uploadType.equals(ReportConstant.UPLOAD_TYPE.beeUploadUpdate.toString())
				&& (calcType.equals("calc") || calcType.equals("total"))) {
			// Update mode applies only to calc and total formulas: updateBeeFormulas rewrites
			// matches and leaves only new formulas in datas. Otherwise systemFlag decides: Y
			// updates matches the same way, N first deletes stored formulas flagged N, and an
			// empty or other flag deletes the whole type. insertFormulas then inserts whatever
			// datas holds.
			updateBeeFormulas(caliberId, calcType, datas);
			// 更新已有公式，不删除数据库中已有公式
		} else if (StringUtil.isNotEmpty(systemFlag) && "Y".equals(systemFlag)) {
			updateFormulas(caliberId, calcType, datas);
		} else if (StringUtil.isNotEmpty(systemFlag) && "N".equals(systemFlag)) {
			this.reportMapper.deleteFormulaBySystemFlag(caliberId, calcType, systemFlag);
		} else {
			// 先物理删除所有当前口径下此群组的公式，再导入新公式list
			this.reportMapper.deleteFormulaByType(caliberId, calcType);
		}
		insertFormulas(datas);
	}

	
	/**
	 * 
	 * @Title: insertFormulas
	 * @Description: 公式列表批量插入数据库
	 * @param datas
	 * @return void
	 */
	private void insertFormulas(final List<Formula> datas) {
		// Batch-inserts datas as given; each caller has already deleted or updated the stored
		// formulas that would conflict.
		this.mybatisBatchDAO.execute(ReportMapper.class, new BatchHandler<ReportMapper, Formula>() {

			public List<Formula> getDatas() {
				return datas;
			}

			public void doIt(ReportMapper mapper, Formula data) {
				mapper.insertFormula(data);
			}
		});
	}

	/**
	 * 
	 * @Title: updateBeeFormulas
	 * @Description: 更新模式导入公式：已存在的公式直接更新，datas中只保留待新增的公式
	 * @param caliberId 口径编码
	 * @param calcType 公式类型
	 * @param datas 要导入的公式list
	 * @return void
	 */
	private void updateBeeFormulas(String caliberId, String calcType, final List<Formula> datas) {
		// 匹配待导入公式是否已经存在map
		Map<FormulaKey, Formula> map = new HashMap<FormulaKey, Formula>();
		final List<Formula> updateFormulas = new ArrayList<Formula>();
		List<Formula> newFormulas = new ArrayList<Formula>();
		// 查询当前口径下类型为calcType的公式列表
		List<Formula> formulas = getFormula(caliberId, calcType);
		// With no stored formulas of this type the method returns at once and datas stays
		// unchanged, so the caller inserts every entry without the systemFlag and groupId
		// adjustments below.
		if ((formulas == null) || (formulas.size() <= 0)) {
			return;
		}
		// 更新公式列表不为空时，进行已有公式更新
		for (Formula formula : formulas) {
			FormulaKey key = new FormulaKey();
			// FormulaKey is filled from the formula's same-named properties and the HashMap lookup
			// relies on FormulaKey's equals/hashCode, so two formulas match when those key
			// properties are equal.
			BeanUtils.copyProperties(formula, key);
			map.put(key, formula);
		}
		for (Formula formula : datas) {
			FormulaKey key = new FormulaKey();
			BeanUtils.copyProperties(formula, key);
			// A matched formula is updated only for type "0" (systemFlag Y) or "2" (systemFlag N),
			// both with groupId "1"; a matched formula of any other type is neither updated nor
			// kept for insert. Unmatched formulas get Y for type "0" and N otherwise, groupId "1",
			// and are queued as new.
			if (map.containsKey(key)) {
				if (formula.getType().equals("0")) {
					formula.setSystemFlag("Y");
					formula.setGroupId("1");
					updateFormulas.add(formula);
				}
				if (formula.getType().equals("2")) {
					formula.setGroupId("1");
					formula.setSystemFlag("N");
					updateFormulas.add(formula);
				}
			} else {
				if (formula.getType().equals("0")) {
					formula.setSystemFlag("Y");
				} else {
					formula.setSystemFlag("N");
				}
				formula.setGroupId("1");
				newFormulas.add(formula);
			}
		}

		this.mybatisBatchDAO.execute(ReportMapper.class, new BatchHandler<ReportMapper, Formula>() {

			public List<Formula> getDatas() {
				return updateFormulas;
			}

			public void doIt(ReportMapper mapper, Formula data) {
				mapper.updateFormula(data);
			}
		});
		// datas is rewritten in place, so the caller's list now holds only the formulas to insert;
		// callers must pass a mutable list.
		datas.clear();
		datas.addAll(newFormulas);
	}

	/**
	 * 
	 * @Title: updateFormulas
	 * @Description: 导入公式：已存在的公式直接更新，datas中只保留待新增的公式
	 * @param caliberId 口径编码
	 * @param calcType 公式类型
	 * @param datas 要导入的公式list
	 * @return void
	 */
	private void updateFormulas(String caliberId, String calcType, final List<Formula> datas) {
		// 匹配待导入公式是否已经存在map
		Map<FormulaKey, Formula> map = new HashMap<FormulaKey, Formula>();
		final List<Formula> updateFormulas = new ArrayList<Formula>();
		List<Formula> newFormulas = new ArrayList<Formula>();
		// 查询当前口径下类型为calcType的公式列表
		List<Formula> formulas = getFormula(caliberId, calcType);
		// Same matching as updateBeeFormulas but without touching systemFlag or groupId: every
		// matched formula is updated and every other one stays in datas for insertion. Example:
		// stored keys {A, B} and datas {B, C} update B and leave datas as {C}.
		if ((formulas == null) || (formulas.size() <= 0)) {
			return;
		}
		// 更新公式列表不为空时，进行已有公式更新
		for (Formula formula : formulas) {
			FormulaKey key = new FormulaKey();
			BeanUtils.copyProperties(formula, key);
			map.put(key, formula);
		}
		for (Formula formula : datas) {
			FormulaKey key = new FormulaKey();
			BeanUtils.copyProperties(formula, key);
			if (map.containsKey(key)) {
				updateFormulas.add(formula);
			} else {
				newFormulas.add(formula);
			}
		}

		this.mybatisBatchDAO.execute(ReportMapper.class, new BatchHandler<ReportMapper, Formula>() {

			public List<Formula> getDatas() {
				return updateFormulas;
			}

			public void doIt(ReportMapper mapper, Formula data) {
				mapper.updateFormula(data);
			}
		});
		datas.clear();
		datas.addAll(newFormulas);
	}

	/**
	 * Two separate batches: every formula in datas is deleted by its key before any is inserted,
	 * so each one replaces the stored formula with the same key.
	 */
	@Transactional
	public void setFormulas(final List<Formula> datas) {
		this.mybatisBatchDAO.execute(ReportMapper.class, new BatchHandler<ReportMapper, Formula>() {

			public List<Formula> getDatas() {
				return datas;
			}

			public void doIt(ReportMapper mapper, Formula data) {
				mapper.deleteFormulaByKey(data);
			}
		});
		this.mybatisBatchDAO.execute(ReportMapper.class, new BatchHandler<ReportMapper, Formula>() {

			public List<Formula> getDatas() {
				return datas;
			}

			public void doIt(ReportMapper mapper, Formula data) {
				mapper.insertFormula(data);
			}
		});
	}

	public jes.beehive.entity.design.Cell getCell(String caliberId, String rowId, String colId) {
		jes.beehive.entity.design.Cell cell = reportMapper.getCell(caliberId, rowId, colId);
		Row row = reportMapper.getRow(caliberId, rowId);
		Col col = reportMapper.getCol(caliberId, colId);
		Caliber caliber = reportMapper.getCaliberById(caliberId);
		Report report = reportMapper.getReportById(caliber.getReportId());
		// A cell with no stored record is built from its row's and column's real numbers; the row,
		// column, caliber and report looked up above must exist for this to work.
		if (cell == null) {
			cell = new jes.beehive.entity.design.Cell();// 初始化一个默认cell
			cell.setCaliberId(caliberId);
			cell.setRowId(rowId);
			cell.setColId(colId);
			cell.setRowNum(row.getRealRowNum());
			cell.setColNum(col.getRealColNum());
		}
		// Each attribute falls back from cell to row to column; for text attributes an empty
		// string means unset. Example: a cell without data type on a row typed number takes the
		// row's type, and the column is not consulted.
		if (StringUtil.isEmpty(cell.getDataType())) {// data_type
			cell.setDataType(row.getDataType());// 取行类型
		}
		if (StringUtil.isEmpty(cell.getDataType())) {// data_type
			cell.setDataType(col.getDataType());// 取列类型
		}
		if (StringUtil.isEmpty(cell.getViewFormat())) {// view_format
			cell.setViewFormat(row.getViewFormat());// 取行显示格式
		}
		if (StringUtil.isEmpty(cell.getViewFormat())) {// view_format
			cell.setViewFormat(col.getViewFormat());// 取列显示格式
		}
		if (StringUtil.isEmpty(cell.getReadOnly())) {// read_only
			cell.setReadOnly(row.getReadOnly());// 取行显示只读
		}
		if (StringUtil.isEmpty(cell.getReadOnly())) {// read_only
			cell.setReadOnly(col.getReadOnly());// 取列显示只读
		}
		if (cell.getUnit() == -1) {// unit
			cell.setUnit(row.getUnit());// 取行相关制度的货币单位
		}
		if (cell.getUnit() == -1) {// unit
			cell.setUnit(col.getUnit());// 取列相关制度的货币单位
		}
		if (cell.getUnit() == -1) {// unit
			cell.setUnit(report.getBaseUnit());// 取报表相关制度的货币单位
		}
		// Unit and precision use -1 as unset and fall back from cell to row to column to report.
		// Example: cell, row and column precision all -1 and report precisionNum 4 gives 4; a row
		// value of 0 stops the chain because only -1 counts as unset.
		if (cell.getPrecisionNum() == -1) {// precision_num
			cell.setPrecisionNum(row.getPrecisionNum());// 取行精度配置
		}
		if (cell.getPrecisionNum() == -1) {// precision_num
			cell.setPrecisionNum(col.getPrecisionNum());// 取列精度配置
		}
		if (cell.getPrecisionNum() == -1) {// precision_num
			cell.setPrecisionNum(report.getPrecisionNum());// 取报表精度配置
		}
		return cell;
	}

	public List<DeptCell> getDeptCell(String caliberId, String rowId, String colId) {
		return reportMapper.getDeptCell(caliberId, rowId, colId);
	}

	/**
	 * Delete then insert replaces the single cell at this caliber/row/column; the insert count is
	 * returned.
	 */
	@Transactional
	public int setCell(jes.beehive.entity.design.Cell cell) {
		reportMapper.deleteCell(cell.getCaliberId(), cell.getRowId(), cell.getColId());
		return reportMapper.insertCell(cell);
	}

	/**
	 * The cell's department assignment is deleted first; a new one is inserted only for a
	 * non-blank deptId, so a blank deptId clears the cell. The result is the insert count, or the
	 * delete count when clearing, and the report's required-department count is recomputed either
	 * way.
	 */
	@Transactional
	public int setDeptCell(DeptCell cell) {
		int result = reportMapper.deleteDeptCell(cell.getCaliberId(), cell.getRowId(), cell.getColId());
		if (!StringUtil.isBlank(cell.getDeptId())) {
			result = reportMapper.insertDeptCell(cell);
		}
		updateReportCountDept(cell.getCaliberId());
		return result;
	}

	/**
	 * importCells must be non-empty: after the batch delete, the department count is recomputed
	 * only for the caliber of the first element.
	 */
	@Transactional
	public void delDeptCells(final List<DeptCell> importCells) {
		mybatisBatchDAO.execute(ReportMapper.class, new BatchHandler<ReportMapper, DeptCell>() {
			@Override
			public List<DeptCell> getDatas() {
				return importCells;
			}

			@Override
			public void doIt(ReportMapper mapper, DeptCell data) {
				mapper.deleteDeptCell(data.getCaliberId(), data.getRowId(), data.getColId());
			}
		});
		updateReportCountDept(importCells.get(0).getCaliberId());
	}

	/**
	 * 
	 * @Title: updateReportCountDept
	 * @Description: 更新报表所需填报部门数量
	 * @param caliberId
	 * @return void
	 */
	public void updateReportCountDept(String caliberId) {
		// Counts the rows deptCellGroup returns for the caliber and adds each department listed
		// comma-separated in the report's status1 that is not among them. Example: grouped
		// departments {A, B} and status1 "B,C" give 2 + 1 = 3; no grouped rows and status1 "A,B"
		// give 2; both empty give 0.
		jes.beehive.model.report.Report report = reportService.getReportFromDB(caliberId);
		Report temp = reportMapper.selectByPrimaryKey(report.getReportId());
		List<DeptCell> list = reportMapper.deptCellGroup(caliberId);
		Map<String, DeptCell> map = new HashMap<String, DeptCell>();
		int count = 0;
		String[] statusDepts = new String[] {};
		if (StringUtils.isNotEmpty(temp.getStatus1())) {
			statusDepts = temp.getStatus1().split(",");
		}
		if ((list != null) && (!list.isEmpty())) {
			for (DeptCell deptCell : list) {
				map.put(deptCell.getDeptId(), deptCell);
			}
			count = list.size();
			for (String str : statusDepts) {
				if (!map.containsKey(str)) {
					count++;
				}
			}
		} else {
			count = statusDepts.length;
		}
		temp.setCountDept(count);
		reportMapper.updateByPrimaryKeySelective(temp);
	}

	/**
	 * Every imported position is deleted in one batch and inserted in a second, so each imported
	 * cell replaces the stored cell at the same caliber/row/column while other stored cells are
	 * kept, unlike saveCells.
	 */
	@Transactional
	public void setCells(final List<jes.beehive.entity.design.Cell> importCells) {
		this.mybatisBatchDAO.execute(ReportMapper.class, new BatchHandler<ReportMapper, jes.beehive.entity.design.Cell>() {

			public List<jes.beehive.entity.design.Cell> getDatas() {
				return importCells;
			}

			public void doIt(ReportMapper mapper, jes.beehive.entity.design.Cell data) {
				mapper.deleteCell(data.getCaliberId(), data.getRowId(), data.getColId());
			}
		});

		this.mybatisBatchDAO.execute(ReportMapper.class, new BatchHandler<ReportMapper, jes.beehive.entity.design.Cell>() {
			public List<jes.beehive.entity.design.Cell> getDatas() {
				return importCells;
			}

			public void doIt(ReportMapper mapper, jes.beehive.entity.design.Cell data) {
				mapper.insertCell(data);
			}
		});
	}

	/**
	 * Replaces the entire cell set of the caliber: all stored cells are deleted, not only the
	 * imported positions.
	 */
	@Transactional
	public void saveCells(final List<jes.beehive.entity.design.Cell> importCells, String caliberId) {
		this.reportMapper.deleteCells(caliberId);
		this.mybatisBatchDAO.execute(ReportMapper.class, new BatchHandler<ReportMapper, jes.beehive.entity.design.Cell>() {
			public List<jes.beehive.entity.design.Cell> getDatas() {
				return importCells;
			}

			public void doIt(ReportMapper mapper, jes.beehive.entity.design.Cell data) {
				mapper.insertCell(data);
			}
		});
	}

	/**
	 * Same replace-by-position pattern as setCells for department cells; importCells must be
	 * non-empty because the count is recomputed from the first element's caliber.
	 */
	@Transactional
	public void setDeptCells(final List<DeptCell> importCells) {
		this.mybatisBatchDAO.execute(ReportMapper.class, new BatchHandler<ReportMapper, DeptCell>() {

			public List<DeptCell> getDatas() {
				return importCells;
			}

			public void doIt(ReportMapper mapper, DeptCell data) {
				mapper.deleteDeptCell(data.getCaliberId(), data.getRowId(), data.getColId());
			}
		});
		this.mybatisBatchDAO.execute(ReportMapper.class, new BatchHandler<ReportMapper, DeptCell>() {
			public List<DeptCell> getDatas() {
				return importCells;
			}

			public void doIt(ReportMapper mapper, DeptCell data) {
				mapper.insertDeptCell(data);
			}
		});
		updateReportCountDept(importCells.get(0).getCaliberId());
	}

	/**
	 * Names the bound a real row/column number fails: "row" when no row has realRowNum, otherwise
	 * "col" when no column has realColNum, else "within"; the row is checked first, so both
	 * missing yields "row".
	 */
	public String isWithin(String caliberId, int realRowNum, int realColNum) {
		Row row = reportMapper.getRowByReal(caliberId, realRowNum);
		if(row == null){
			return "row";
		}
		Col col = reportMapper.getColByReal(caliberId,realColNum);
		if(col == null){
			return "col";
		}
		return "within";
	}
	
	/**
	 * Builds a flat tree with one CaliberTreeNode per report of the space, each holding that
	 * report's calibers, all added at the root.
	 */
	public TreeModel getCalibersTree(String ssId) {
		TreeModel tree = new TreeModel();
		List<Report> reports = reportMapper.getReportBySsid(ssId);
		for (Report report : reports) {
			CaliberTreeNode node = new CaliberTreeNode(report);
			List<Caliber> calibers = reportMapper.getCalibers(report.getReportId());
			node.addCalibers(calibers);
			tree.addNode(node, null);
		}
		return tree;
	}

	/**
	 * Returns one tree level per call depending on id: "root" gives subject types with ids
	 * prefixed "root:", an id containing that prefix gives the index items of that subject, and
	 * any other id gives items whose parent code is id. kmBeeFlag "km" filters KM_FLAG = Y, "zb"
	 * filters N, other values apply no flag filter. Every node is marked non-leaf so it can be
	 * expanded.
	 */
	public TreeModel getIndexInfoTree(String ssId, String id, String kmBeeFlag) {
		TreeModel tree = new TreeModel();
		List<Map<String, String>> indexCodeLst = new ArrayList<Map<String, String>>();
		String parCode = "";
		String route = "";

		Map<String, String> map = new HashMap<String, String>();
		if ("km".equals(kmBeeFlag)) {
			map.put("f.KM_FLAG:eq", "Y");
		}
		if ("zb".equals(kmBeeFlag)) {
			map.put("f.KM_FLAG:eq", "N");
		}

		if ("root".equals(id)) {
			// 获取科目的根节点
			route = "root:";
			List<Map<String, String>> indexInfoTree = indexInfoMapperDAO.getIndexInfoTreeByKmFlag(map);
			for (Map<String, String> subjectTypeMap : indexInfoTree) {
				String text = subjectTypeMap.get("SUBJECT_TYPE");
				TreeNodeModel node = new TreeNodeModel(route + text, text, false, null, null);
				node.setIconCls("star-full-icon");
				node.setOther(kmBeeFlag);
				node.setLeaf(false);
				tree.addNode(node, null);
			}
		} else if (id.contains("root:")) {
			// 获取科目下的指标项目
			parCode = id.replace("root:", "");
			// Example: a subject node with text T has id "root:T", which becomes parCode T;
			// replace removes every occurrence of "root:", and without a km/zb flag the flag
			// passed here is null.
			indexCodeLst = indexInfoMapperDAO.getIndexInfoTreeByPar(map.get("f.KM_FLAG:eq"), parCode);
			for (Map<String, String> indexCodes : indexCodeLst) {
				String id4indexCode = indexCodes.get("INDEX_CODE");
				String name = indexCodes.get("INDEX_NAME");
				TreeNodeModel node = new TreeNodeModel(id4indexCode, name, false, null, null);
				node.setIconCls("star-full-icon");
				node.setOther(kmBeeFlag);
				node.setLeaf(false);
				tree.addNode(node, null);
			}
		} else {

			map.put("f.PARENT_CODE:eq", id);
			indexCodeLst = indexInfoMapperDAO.getIndexInfoTreeByInd(map);
			for (Map<String, String> indexCodes : indexCodeLst) {
				String id4indexCode = indexCodes.get("INDEX_CODE");
				String name = indexCodes.get("INDEX_NAME");
				TreeNodeModel node = new TreeNodeModel(id4indexCode, name, false, null, null);
				node.setIconCls("star-full-icon");
				node.setOther(kmBeeFlag);
				node.setLeaf(false);
				tree.addNode(node, null);
			}

		}
		return tree;
	}

	/**
	 * "combobox" queries by id and flag directly, while "form" filters the map by KM_FLAG and
	 * INDEX_CODE = id; any other formOrGrid returns the empty list.
	 */
	public List<Map<String, String>> getIndexInfoGrid(String ssId, String id, String kmBeeFlag, String formOrGrid) {
		List<Map<String, String>> grids = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();
		map.put("f.KM_FLAG:eq", kmBeeFlag);
		if ("combobox".equals(formOrGrid)) {
			grids = indexInfoMapperDAO.getIndexInfoComboGrid(id, kmBeeFlag);

		}
		if ("form".equals(formOrGrid)) {
			map.put("f.INDEX_CODE:eq", id);
			grids = indexInfoMapperDAO.getIndexInfoFormGrid(map);
		}

		return grids;
	}

	/**
	 * Returns the first missing piece as a message, rows checked before columns, or null when both
	 * exist; batchReportRelease skips a report when this is non-null.
	 */
	public String checkCaliber(Caliber caliber) {
		List<Row> rows = reportMapper.getRows(caliber.getCaliberId());
		if (CollectionUtils.isEmpty(rows)) {
			return "尚未定义行信息";
		}
		List<Col> cols = reportMapper.getCols(caliber.getCaliberId());
		if (CollectionUtils.isEmpty(cols)) {
			return "尚未定义列信息";
		}
		return null;
	}

	/**
	 * 
	 * @Title: batchReportRelease
	 * @Description:一键发布
	 * @param onlineThreadId
	 * @param reportIds
	 * @param ssId
	 * @return void
	 */
	public void batchReportRelease(String onlineThreadId, List<String> reportIds, String ssId) {
		// Two passes: each report's first caliber is checked and released, with any failure logged
		// and the report skipped, and only after every report is processed does createCellRel run
		// for the released calibers. A report without calibers is only logged.
		List<Caliber> calibers4CellRel = new ArrayList<Caliber>();
		onlineLogService.insertOnlineLog(onlineThreadId, "一键发布开始！", LoginManager.getUserId());
		for (String reportId : reportIds) {
			// 更新报表的口径
			List<Caliber> calibers = reportMapper.getCalibers(reportId);
			if ((calibers != null) && (calibers.size() > 0)) {
				String checkMsg = checkCaliber(calibers.get(0));
				if (StringUtils.isNotEmpty(checkMsg)) {
					onlineLogService.insertOnlineLog(onlineThreadId, "报表" + reportId + ":" + checkMsg, LoginManager.getUserId());
					continue;
				}
				String msg4caliber = releaseCaliber(reportId, calibers.get(0));

				if (StringUtils.isNotEmpty(msg4caliber)) {
					onlineLogService.insertOnlineLog(onlineThreadId, "报表" + reportId + ":" + msg4caliber, LoginManager.getUserId());
					continue;
				}
				calibers4CellRel.add(calibers.get(0));
				onlineLogService.insertOnlineLog(onlineThreadId, "报表" + reportId + ":发布成功！", LoginManager.getUserId());

			} else {
				onlineLogService.insertOnlineLog(onlineThreadId, "报表" + reportId + "没有找到口径信息！", LoginManager.getUserId());
			}
		}
		// Cell relations are built only for calibers whose release returned no message; their
		// parse errors are concatenated into one log line per report.
		if (calibers4CellRel.size() > 0) {
			onlineLogService.insertOnlineLog(onlineThreadId, "开始单元格解析请耐心等待！", LoginManager.getUserId());
			for (Caliber caliber : calibers4CellRel) {
				List<String> errorMsg = createCellRel(caliber);
				if ((errorMsg != null) && (errorMsg.size() > 0)) {
					StringBuffer buffer = new StringBuffer();
					for (String msg : errorMsg) {
						buffer.append(msg);
					}
					onlineLogService.insertOnlineLog(onlineThreadId, caliber.getReportId() + ":" + buffer.toString(), LoginManager.getUserId());
				} else {
					onlineLogService.insertOnlineLog(onlineThreadId, caliber.getReportId() + "解析成功!", LoginManager.getUserId());
				}
			}
			onlineLogService.insertOnlineLog(onlineThreadId, "单元格解析结束!", LoginManager.getUserId());

		}
		onlineLogService.insertOnlineLog(onlineThreadId, "一键发布结束！", LoginManager.getUserId());

	}

	/**
	 * 
	 * @Title: releaseCaliber
	 * @Description: 发布口径，成功时返回null，失败时返回错误信息
	 */
	public String releaseCaliber(String reportId, Caliber caliber) {

		Report report = null;

		// An empty reportId selects the caliber's own report; a derived report passes its own id
		// with its base report's caliber, so the tables follow that caliber's columns but carry
		// the derived report's table name.
		if (StringUtil.isEmpty(reportId)) {
			report = reportMapper.getReportById(caliber.getReportId());
		} else {
			report = reportMapper.getReportById(reportId);
		}
		String msg4Exception = null;

		List<Col> cols = reportMapper.getCols(caliber.getCaliberId());

		// isRowLength decides whether the tables get the REPORT_PHYSICAL_TABLE_REALRID column and
		// use it in the primary key instead of REPORT_PHYSICAL_TABLE_RID.
		boolean realRowFlag = report.isRowLength();
		// 物理表名
		String originalRsTableName = report.getPhysicalTableName();
		// 扩展物理表名
		String newRsTableName = originalRsTableName+ReportGlobalConfig.REPORT_PHYSICAL_TABLE_SUF;
		String sql = null;
		Map<String, String> fieldTypes = null;

		// Any failure reading the main table's field types is treated as the table not existing,
		// which leads to creating both tables below.
		try {
			fieldTypes = JdbcSupportDAO.getFieldType(originalRsTableName);
		} catch (Exception e) {
			fieldTypes = null;
		}
		try {
			if (fieldTypes != null) {
				// Existing tables are only extended: each column whose upper-cased id is missing
				// from the field-type map is added to both the main and the suffixed table as
				// VARCHAR of its colWidth; nothing is dropped or resized here. For db2 the form is
				// "add COLUMN name type", for other databases "add (name type)".
				for (Col col : cols) {
					String colId = col.getColId();
					if (StringUtil.isNotEmpty(colId)) {
						colId = colId.toUpperCase();
					}
					if (!fieldTypes.containsKey(colId)) {
						if ("db2".equals(JdbcSupportDAO.getDbType().toString())) {
							sql = "alter table " + originalRsTableName + " add COLUMN ";
							sql += col.getColId() + " VARCHAR(" + col.getColWidth() + ") ";
							this.jdbcSupportDAO.executeSql(sql);
							sql = "alter table " + newRsTableName + " add COLUMN ";
							sql += col.getColId() + " VARCHAR(" + col.getColWidth() + ") ";
							this.jdbcSupportDAO.executeSql(sql);
						} else {
							sql = "alter table " + originalRsTableName + " add (";
							sql += col.getColId() + " VARCHAR(" + col.getColWidth() + "))";
							this.jdbcSupportDAO.executeSql(sql);
							sql = "alter table " + newRsTableName + " add (";
							sql += col.getColId() + " VARCHAR(" + col.getColWidth() + "))";
							this.jdbcSupportDAO.executeSql(sql);
						}
					}
				}
			} else {
				// create table;
				sql = getCreateTableSql(cols, realRowFlag, originalRsTableName).toString();
				this.jdbcSupportDAO.executeSql(sql);
				sql = getCreateTableSql(cols, realRowFlag, newRsTableName).toString();
				this.jdbcSupportDAO.executeSql(sql);
			}
		} catch (Exception e) {
			// On any DDL failure the method returns before setting the using flag or rendering
			// HTML, and the message carries the create statement even when the failure came from
			// an alter.
			logger.error(((fieldTypes != null) ? "修改" : "创建") + "报表失败", e);
			return "创建报表失败：" + getCreateTableSql(cols, realRowFlag, originalRsTableName).toString();
		}

		// The report is marked in use only after its tables are in place.
		report.setUsingFlag(Constant.WHETHER.Y.toString());
		reportMapper.updateByPrimaryKeySelective(report);

		// 生成html
		try {
			// Rows and columns are keyed "key_" + real number and cells by row/column id so the
			// HTML handlers can find the definition behind each template row and cell while
			// rendering. The HTML is stored as UTF-8 bytes; a failure here is returned as a
			// message, and the table changes and using flag already written are not undone by this
			// method.
			List<Row> rows = reportMapper.getRows(caliber.getCaliberId());
			List<jes.beehive.entity.design.Cell> cells = reportMapper.getCells(caliber.getCaliberId());
			Map<String, Row> rowMap = new HashMap<String, Row>();
			Map<String, Col> colMap = new HashMap<String, Col>();
			Map<CellKey, jes.beehive.entity.design.Cell> cellMap = new HashMap<CellKey, jes.beehive.entity.design.Cell>();
			for (Row row : rows) {
				rowMap.put("key_" + row.getRealRowNum(), row);
			}
			for (Col col : cols) {
				colMap.put("key_" + col.getRealColNum(), col);
			}
			for (jes.beehive.entity.design.Cell cell : cells) {
				cellMap.put(new CellKey(cell.getRowId(), cell.getColId()), cell);
			}
			ByteArrayInputStream in = new ByteArrayInputStream(caliber.getExcelTemplate());
			String html = Poi4ExcelUtil.getHtml(in, new ReleaseTRHandler(rowMap), new ReleaseTDHandler(rowMap, colMap, cellMap), report.getVirtualReportId());
			Caliber temp = new Caliber();
			temp.setCaliberId(caliber.getCaliberId());
			temp.setHtmlTemplate(html.getBytes("UTF-8"));
			reportMapper.updateCaliber(temp);
		} catch (Exception e) {
			logger.error("保存html模板失败", e);
			msg4Exception = "保存html模板失败";
		}
		return msg4Exception;
	}

	/**
	 * The statement lists the date, bank and row-id constants as NOT NULL VARCHARs, the
	 * real-row-id column when realRowFlag, then each caliber column as VARCHAR(colWidth), and
	 * closes with PK_<table> over date, bank and either real row id or row id. Example: table T
	 * with one column C1 of width 20 and realRowFlag false ends with "C1 VARCHAR(20), CONSTRAINT
	 * PK_T PRIMARY KEY (" followed by the date, bank and row-id constants and "))".
	 */
	private StringBuffer getCreateTableSql(List<Col> cols, boolean realRowFlag, String tableName) {
		StringBuffer sql = new StringBuffer("create table ").append(tableName).append(" (");
		sql.append(ReportGlobalConfig.REPORT_PHYSICAL_TABLE_DDATE).append(" VARCHAR(10) not null,");
		sql.append(ReportGlobalConfig.REPORT_PHYSICAL_TABLE_BANKID).append(" VARCHAR(20) not null,");
		sql.append(ReportGlobalConfig.REPORT_PHYSICAL_TABLE_RID).append(" VARCHAR(20) not null,");
		if (realRowFlag) {
			sql.append(ReportGlobalConfig.REPORT_PHYSICAL_TABLE_REALRID).append(" VARCHAR(10) not null,");
		}
		for (Col col : cols) {
			sql.append(col.getColId()).append(" VARCHAR(").append(col.getColWidth()).append("),");
		}
		sql.append(" CONSTRAINT PK_").append(tableName).append(" PRIMARY KEY (");

		sql.append(ReportGlobalConfig.REPORT_PHYSICAL_TABLE_DDATE).append(",");
		sql.append(ReportGlobalConfig.REPORT_PHYSICAL_TABLE_BANKID).append(",");
		if (realRowFlag) {
			sql.append(ReportGlobalConfig.REPORT_PHYSICAL_TABLE_REALRID);
		} else {
			sql.append(ReportGlobalConfig.REPORT_PHYSICAL_TABLE_RID);
		}
		sql.append("))");
		return sql;
	}

	/**
	 * 
	 * @Title: uploadQuick
	 * @Description: excel导入制度
	 * @param in
	 * @param caliberId
	 * @param type 导入内容，template（模板）、style（样式）、formula（公式）、all（样式、公式、模板、主空间excel模板）
	 * @param report
	 * @param uploadType 公式的导入方式
	 * @return
	 * @throws IOException EasyResult4FormSubmit
	 */
	@Transactional(rollbackFor = Exception.class)
	public EasyResult4FormSubmit uploadQuick(InputStream in, String caliberId, String type, Report report,
			String uploadType) throws IOException {
		// Parses the stream into a POI workbook and hands it to uploadQuickByWorkbook with the
		// same arguments.
		Workbook workbook = Poi4ExcelUtil.getWorkbook(in);
		return uploadQuickByWorkbook(workbook, caliberId, type, report, uploadType);
	}

	/**
	 * 获取公式类型
	 * @return
	 */
	public List<Operate> getFormulaType() {
		// Returns the operate list itself; each operate's operId names a formula sheet "<operId>"
		// in import and export workbooks.
		List<Operate> operates = reportOperateService.getAllOperateList();
		List<FormulaType> formulaTypes = new ArrayList<FormulaType>();
		for (int i = 0; i < operates.size(); i++) {
			formulaTypes.add(new FormulaType(operates.get(i).getOperId(), operates.get(i).getOperName(), Integer.valueOf(operates.get(i).getMaxGroup()).intValue(), 
					Integer.valueOf(operates.get(i).getStartGroup()).intValue()));
		}
		return operates;
	}
	/**
	 * 公式导入
	 * @param workbook
	 * @param reportId 报表编码
	 * @param systemFlag 是否系统公式标识
	 * @param uploadType 上传模式
	 * @return
	 */
	public String formulasUpload(Workbook workbook,String reportId,String systemFlag,String uploadType){
		// Imports formula sheets into the report's first caliber: for each operate whose
		// "<operId>" sheet exists, ImportFormula.setSingleInfoTo loads it with systemFlag and
		// uploadType. Failures from all sheets are joined with newlines; an empty string means
		// every present sheet loaded, and a report without calibers yields a single error text.
		List<Caliber> calibers = reportMapper.getCalibers(reportId);
		StringBuffer sb = new StringBuffer();
		if(!CollectionUtils.isEmpty(calibers)){
		String caliberId = calibers.get(0).getCaliberId();
		List<Row> rows = this.reportMapper.getRows(caliberId);
		List<Col> cols = this.reportMapper.getCols(caliberId);
		List<jes.beehive.entity.design.Cell> cells = this.reportMapper.getCells(caliberId);
		Map<String, jes.beehive.entity.design.Cell> cellMap = new HashMap<String, jes.beehive.entity.design.Cell>();
		for (jes.beehive.entity.design.Cell c : cells) {
			cellMap.put(StringUtil.safeJoin(c.getRowId(), c.getColId()), c);
		}
		for(Operate operate : getFormulaType()){
			Sheet sheet = workbook.getSheet("<" + operate.getOperId() + ">");
			if (null != sheet) {
				ImportFormula importFormula = new ImportFormula(rows, cols, cellMap, this, operate,caliberId,systemFlag,uploadType);
				EasyResult4FormSubmit result = importFormula.setSingleInfoTo(sheet);
				if (!result.isSuccess())
				{
					sb.append(result.getMsg()+"\n");
				}
			}
		}
		}else{
			sb.append(" reportId【"+reportId+"】口径不存在！");
		}
		return sb.toString();
	}
	
	/**
	 * 
	 * @Title: uploadQuickByWorkbook
	 * @Description: excel导入制度
	 * @param workbook
	 * @param caliberId
	 * @param type 导入内容，template（模板）、style（样式）、formula（公式）、all（样式、公式、模板、主空间excel模板）
	 * @param report
	 * @param uploadType 公式的导入方式
	 * @return
	 * @throws IOException EasyResult4FormSubmit
	 */
	@Transactional(rollbackFor = Exception.class)
	public EasyResult4FormSubmit uploadQuickByWorkbook(Workbook workbook, String caliberId, String type, Report report,
			String uploadType) throws IOException {
		EasyResult4FormSubmit ajaxResult = null;
		List<jes.beehive.entity.design.Cell> cells = this.reportMapper.getCells(caliberId);
		
		List<Row> rows = this.reportMapper.getRows(caliberId);
		List<Col> cols = this.reportMapper.getCols(caliberId); 

		// For template and style imports a workbook lacking the named sheet gets its first sheet
		// renamed to it, so a plain single-sheet workbook can be uploaded.
		if (StringUtils.equals("template", type) || StringUtils.equals("style", type)) {
			String sbType = "<" + type + ">";
			if (null == workbook.getSheet(sbType)) {
				workbook.setSheetName(0, sbType);
			}
		}
		if (StringUtils.equals("template", type)) {
			if (null == workbook.getSheet("<template>")) {
				return new EasyResult4FormSubmit(false, "未找到名为&lt;template&gt;的工作页");
			}
			ajaxResult = importTemplate(caliberId, workbook);
		} else if (StringUtils.equals("style", type)) {
			Sheet sheet = workbook.getSheet("<style>");
			if (null != sheet) {
				ImportStyle is = new ImportStyle(rows, cols, cells, this, caliberId);
				ajaxResult = is.setInfoTo(sheet);
			} else {
				return new EasyResult4FormSubmit(false, "未找到名为&lt;style&gt;的工作页");
			}
		} else if (StringUtils.equals("formula", type)) {
			// Formula failures are gathered as HTML table rows inside a scrollable div, which is
			// closed and set as the message only when something failed; ImportFormula gets a null
			// systemFlag here.
			Map<String, jes.beehive.entity.design.Cell> cellMap = new HashMap<String, jes.beehive.entity.design.Cell>();
			for (jes.beehive.entity.design.Cell c : cells) {
				cellMap.put(StringUtil.safeJoin(c.getRowId(), c.getColId()), c);
			}
			ajaxResult = new EasyResult4FormSubmit();
			StringBuffer msg = new StringBuffer();
			msg.append("<div style=\"height:300px;width:500px;overflow:auto\">");
			msg.append("<table>");
			for(Operate operate : getFormulaType()){
				Sheet sheet = workbook.getSheet("<" + operate.getOperId() + ">");
				if (null != sheet) {
					ImportFormula importFormula = new ImportFormula(rows, cols, cellMap, this, operate,caliberId,null,uploadType);
					EasyResult4FormSubmit result = importFormula.setInfoTo(sheet);
					if (!result.isSuccess()) {
						ajaxResult.setSuccess(false);
						msg.append(result.getMsg());
					}
				}
			}
			if (!ajaxResult.isSuccess()) {
				msg.append("</table></div>");
				ajaxResult.setMsg(msg.toString());
			}
		} else if (StringUtils.equals("all", type)) {
			// The "all" import runs style, formulas, <report> and the template last, because
			// importTemplate deletes every sheet except <template>; running it earlier would
			// remove the sheets the other steps read. Each step runs even after an earlier one
			// failed; a failure only flips success and appends its message.
			Sheet template = workbook.getSheet("<template>"); 
			if (null == template) { 
				template = workbook.getSheetAt(0);
				workbook.setSheetName(0, "<template>");
			}

			if (null == template) { 
				return new EasyResult4FormSubmit(false, "导入失败：未找到名为template的工作页");
			}
			StringBuffer msg = new StringBuffer();
			msg.append("<div style=\"height:300px;width:500px;overflow:auto\">");
			msg.append("<table>");
			ajaxResult = new EasyResult4FormSubmit(true, "");
			Sheet sheet = workbook.getSheet("<style>");
			if (null != sheet) {
				ImportStyle is = new ImportStyle(rows, cols, cells, this, caliberId);
				EasyResult4FormSubmit styleAjax = is.setInfoTo(sheet);
				if (!styleAjax.isSuccess()) {
					ajaxResult.setSuccess(false);
					msg.append(styleAjax.getMsg());
				}
			}
			Map<String, jes.beehive.entity.design.Cell> cellMap = new HashMap<String, jes.beehive.entity.design.Cell>();
			for (jes.beehive.entity.design.Cell c : cells) {
				cellMap.put(StringUtil.safeJoin(c.getRowId(), c.getColId()), c);
			}
			
			for(Operate operate : getFormulaType()){
				sheet = workbook.getSheet("<" + operate.getOperId() + ">");
				if (null != sheet) {
					ImportFormula importFormula = new ImportFormula(rows, cols, cellMap, this, operate,caliberId,null,uploadType);
					EasyResult4FormSubmit formulaAjax = importFormula.setInfoTo(sheet);
					if (!formulaAjax.isSuccess()) {
						ajaxResult.setSuccess(false);
						msg.append(formulaAjax.getMsg());
					}
				}
			}
			// 导入制度信息
			sheet = workbook.getSheet("<report>");
			if (null != sheet) {
				EasyResult4FormSubmit reportSheet = getReportSheet(sheet, caliberId, report);
				if (!reportSheet.isSuccess()) {
					ajaxResult.setSuccess(false);
					msg.append(reportSheet.getMsg());
				}
			}

			EasyResult4FormSubmit templateAjax = importTemplate(caliberId, workbook);
			if (!templateAjax.isSuccess()) {
				ajaxResult.setSuccess(false);
				msg.append("<tr><th>").append(templateAjax.getMsg()).append("</th></tr>");
			}
			if (!ajaxResult.isSuccess()) {
				msg.append("</table></div>");
				ajaxResult.setMsg(msg.toString());
			}
		}
		// A type outside template, style, formula and all leaves ajaxResult null, and null is
		// returned.
		return ajaxResult;
	}

	/**
	 * 
	 * @Title: getReportSheet
	 * @Description: 获取report页信息
	 * @param sheet
	 * @param caliberId
	 * @param report
	 * @return
	 * @throws IOException EasyResult4FormSubmit
	 */
	public EasyResult4FormSubmit getReportSheet(Sheet sheet, String caliberId, Report report) throws IOException {
		// The <report> sheet is read as key/value pairs: column 0 holds a field name and column 2
		// its value, for every row above the "**" marker from getBottomStar. createBeanForMap
		// applies matching names to the report and a new caliber; dates lose the backtick
		// setReportSheet adds on export and have slashes replaced, so "`yyyy/MM/dd" becomes
		// "yyyy-MM-dd". Caliber and report are updated when stored and inserted otherwise, and any
		// exception becomes a failure result.
		try {
			Position bottomStar = getBottomStar(sheet);
			if (bottomStar != null) {
				Map<String, String> reportMap = new HashMap<String, String>();
				for (int i = 0; i < bottomStar.getRow(); i++) {
					org.apache.poi.ss.usermodel.Row nextRow = sheet.getRow(i);
					if (nextRow != null) {
						reportMap.put(String.valueOf(nextRow.getCell(0)), String.valueOf(nextRow.getCell(2)));
					}
				}
				report = (Report) createBeanForMap(report, reportMap);
				Caliber caliber = (Caliber) createBeanForMap(new Caliber(), reportMap);
				if(StringUtil.isNotEmpty(caliber.getStartDate())){
					caliber.setStartDate(caliber.getStartDate().replace("`", "").replace("/", "-"));
				}
				if(StringUtil.isNotEmpty(caliber.getEndDate())){
					caliber.setEndDate(caliber.getEndDate().replace("`", "").replace("/", "-"));
				}
				caliber.setCaliberId(caliberId);
				Caliber tempCaliber = reportMapper.getCaliberByIdNoTemplate(caliberId);
				if (tempCaliber != null) {
					reportMapper.updateCaliber(caliber);
				} else {
					reportMapper.insertCaliber(caliber);
				}
				if (reportMapper.getReportById(report.getReportId()) != null) {
					reportMapper.updateByPrimaryKeySelective(report);
				} else {
					reportMapper.insertSelective(report);
				}
			}
			return new EasyResult4FormSubmit();
		} catch (Exception e) {
			logger.warn("导入<report>页出错", e);
			return new EasyResult4FormSubmit(false, "导入<report>页出错");
		}

	}

	public String findReportIdByCaliberId(String caliberId) {
		return reportMapper.getCaliberById(caliberId).getReportId();
	}

	/**
	 * 
	 * @Title: importTemplate
	 * @Description: 导入模板到报表模板
	 * @param caliberId
	 * @param workbook
	 * @return
	 * @throws IOException EasyResult4FormSubmit
	 */
	private EasyResult4FormSubmit importTemplate(String caliberId, Workbook workbook) throws IOException {
		// Reduces the workbook to the bare template: <template>, or the first sheet renamed to it,
		// is moved to index 0 and every later sheet is removed, which is why callers run this
		// after importing the other sheets.
		Sheet sheet = workbook.getSheet("<template>");
		if (null == sheet) {
			sheet = workbook.getSheetAt(0);
			workbook.setSheetName(0, "<template>");
		}
		workbook.setSheetOrder("<template>", 0);
		for (int i = workbook.getNumberOfSheets() - 1; i > 0; i--) {
			workbook.removeSheetAt(i);
		}
		// The top "**" marker's column sets the data width and the bottom marker's row the data
		// height. Example: top marker in column index 6 and bottom marker in row index 30 remove
		// the cells from column 6 rightward and the rows from 30 downward.
		Position topStar = getTopStar(sheet);
		int cellNum = topStar.getCol();
		Position bottomStar = getBottomStar(sheet);
		int rowNum = bottomStar.getRow();
		// maxCellNum is the widest row among rows 0 to lastRowNum - 1 and marks where the column
		// clean-up stops.
		short maxCellNum = 0;
		for (int i = 0; i < sheet.getLastRowNum(); i++) {
			org.apache.poi.ss.usermodel.Row nextRow = sheet.getRow(i);
			if (null != nextRow) {
				short sCellNum = nextRow.getLastCellNum();
				if (maxCellNum <= sCellNum) {
					maxCellNum = sCellNum;
				}
			}
		}

		if (cellNum < maxCellNum) {
			for (int i = 0; i < sheet.getLastRowNum(); i++) {
				for (int j = cellNum; j < maxCellNum; j++) {
					org.apache.poi.ss.usermodel.Row nextRow = sheet.getRow(i);
					if (nextRow != null) {
						Cell cell = nextRow.getCell(j);
						if (cell != null) {
							nextRow.removeCell(cell);
						}
					}
				}
			}

		}
		if (rowNum <= sheet.getLastRowNum()) {
			for (int i = rowNum; i < sheet.getLastRowNum() + 1; i++) {
				if (sheet.getRow(i) != null) {
					sheet.removeRow(sheet.getRow(i));

				}
			}
		}
		// 删除**
		if (0 < topStar.getRow()) {
			// When the top marker is below the first row, its column is unhidden and its cells
			// between the two marker rows are removed.
			sheet.setColumnHidden(topStar.getCol(), false);
			for (int i = topStar.getRow(); i < bottomStar.getRow(); i++) {
				org.apache.poi.ss.usermodel.Row nextRow = sheet.getRow(i);
				if (nextRow != null) {
					Cell cell = nextRow.getCell(topStar.getCol());
					if (cell != null) {
						nextRow.removeCell(cell);
					}
				}
			}
		}
		if (0 < bottomStar.getCol()) {
			if (sheet.getRow(rowNum) != null) {
				sheet.removeRow(sheet.getRow(bottomStar.getRow()));
			}
		}

		// The trimmed workbook is serialised in memory and stored as the caliber's Excel template;
		// a serialisation or save failure becomes a failure result, and the buffer is closed in
		// any case.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			workbook.write(out);
			out.flush();
			Caliber caliber = new Caliber();
			caliber.setCaliberId(caliberId);
			caliber.setExcelTemplate(out.toByteArray());
			return uploadExcelTemplate(caliber);

		} catch (Exception e1) {
			logger.error("更新模板失败", e1);
			return new EasyResult4FormSubmit(false, "模板更新失败，请重新确认模板信息");
		} finally {
			out.close();
		}
	}

	public void exportQuick(Workbook workbook, OutputStream os, Caliber caliber, String type, String[] formulaType, Report report) throws Exception {
		// The sheets written depend on type, and the whole workbook is written to os at the end;
		// the template, style and formula writers all work from the rows, columns and cell map
		// loaded here.
		List<Row> rows = this.reportMapper.getRows(caliber.getCaliberId());
		List<Col> cols = this.reportMapper.getCols(caliber.getCaliberId());
		List<jes.beehive.entity.design.Cell> cells = this.reportMapper.getCells(caliber.getCaliberId());
		Map<String, jes.beehive.entity.design.Cell> cellMap = new HashMap<String, jes.beehive.entity.design.Cell>();
		for (jes.beehive.entity.design.Cell c : cells) {
			cellMap.put(StringUtil.safeJoin(c.getRowId(), c.getColId()), c);
		}
		if (StringUtils.equals("template", type)) {

			workbook.setSheetName(0, "<template>");
			ExportTemplate et = new ExportTemplate(rows, cols);
			et.setInfoTo(workbook.getSheetAt(0));
		} else if (StringUtils.equals("style", type)) {

			workbook.setSheetName(0, "<style>");
			ExportStyle ts = new ExportStyle(rows, cols, cellMap);
			ts.setInfoTo(workbook.getSheetAt(0));
		} else if (StringUtils.equals("formula", type)) {
			// For formula exports sheet 0 is cloned once per requested formula type and each clone
			// filled by ExportFormula; sheet 0 is removed afterwards so only the "<type>" sheets
			// remain.
			for (String sheetName : formulaType) {
				workbook.cloneSheet(0);
				workbook.setSheetName(workbook.getNumberOfSheets() - 1, "<" + sheetName + ">");
				List<Formula> formulas = getFormula(caliber.getCaliberId(), sheetName);
				ExportFormula ef = new ExportFormula(rows, cols, cellMap, formulas);
				ef.setInfoTo(workbook.getSheet("<" + sheetName + ">"));
			}
			workbook.removeSheetAt(0);
		} else if (StringUtils.equals("all", type)) {
			// For "all", the template is annotated first, the style sheet is cloned from that
			// annotated sheet, one sheet per operate follows, and the <report> sheet is created
			// last and moved to the front.
			workbook.setSheetName(0, "<template>");
			ExportTemplate et = new ExportTemplate(rows, cols);
			et.setInfoTo(workbook.getSheetAt(0));

			workbook.cloneSheet(0);
			workbook.setSheetName(1, "<style>");
			ExportStyle ts = new ExportStyle(rows, cols, cellMap);
			ts.setInfoTo(workbook.getSheetAt(1));

			List<Operate> operates = reportOperateService.getAllOperateList();
			List<String> opers = new ArrayList<String>();
			for (int i = 0; i < operates.size(); i++) {
				opers.add(operates.get(i).getOperId());
			}
			for (String sheetName : opers) {
				workbook.cloneSheet(0);
				workbook.setSheetName(workbook.getNumberOfSheets() - 1, "<" + sheetName + ">");
				List<Formula> formulas = getFormula(caliber.getCaliberId(), sheetName);
				ExportFormula ef = new ExportFormula(rows, cols, cellMap, formulas);
				ef.setInfoTo(workbook.getSheet("<" + sheetName + ">"));
			}

			// 导出制度信息
			workbook.createSheet("<report>");
			// The report and caliber are read again from the mapper so the <report> sheet shows
			// stored values rather than the caller's objects.
			Report repo = reportMapper.getReportById(report.getReportId());
			Caliber cal = reportMapper.getCaliberById(caliber.getCaliberId());
			setReportSheet(workbook, repo, cal);
			workbook.setSheetOrder("<report>", 0);
		}
		workbook.write(os);
	}

	/**
	 * 设置制度信息页
	 * @param workbook
	 * @param report
	 * @param caliber
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 */
	public void setReportSheet(Workbook workbook, Report report, Caliber caliber) throws IllegalArgumentException, IllegalAccessException {
		// Each declared field of the report and caliber becomes [display name, value] in one map
		// keyed by field name, so a caliber field with the same name as a report field replaces
		// it. Caliber startDate and endDate values get a leading backtick, which the importers
		// strip again.
		Sheet sheet = workbook.getSheet("<report>");
		Field[] fields = report.getClass().getDeclaredFields();
		Field[] calfields = caliber.getClass().getDeclaredFields();
		Map<String, String[]> dataMap = new HashMap<String, String[]>();
		for (int i = 0; i < fields.length; i++) {
			Field field = fields[i];
			field.setAccessible(true);
			Object obj = field.get(report);
			String[] value = new String[2];
			value[0] = ReportConstant.getReportHashMap(field.getName());
			value[1] = obj == null ? "" : obj.toString();
			dataMap.put(field.getName(), value);
		}
		for (int i = fields.length; i < fields.length + calfields.length; i++) {
			Field field = calfields[i - fields.length];
			field.setAccessible(true);
			Object obj = field.get(caliber);
			if (field.getName() != "reportId") {
				String[] value = new String[2];
				value[0] = ReportConstant.getReportHashMap(field.getName());
				if(field.getName().equals("startDate") || field.getName().equals("endDate")){
					value[1] = obj == null ? "" : "`" + obj.toString();
				}else{
					value[1] = obj == null ? "" : obj.toString();
				}
				dataMap.put(field.getName(), value);
			}
		}
		CellStyle stripeStyle = workbook.createCellStyle();
		CellStyle textStyle = workbook.createCellStyle();
		DataFormat df = workbook.createDataFormat();
		stripeStyle.setFillForegroundColor(IndexedColors.PALE_BLUE.getIndex());
		stripeStyle.setFillBackgroundColor(IndexedColors.PALE_BLUE.getIndex());
		stripeStyle.setFillPattern(CellStyle.FINE_DOTS);
		stripeStyle.setDataFormat(df.getFormat("@"));
		textStyle.setDataFormat(df.getFormat("@"));
		sheet.setDefaultColumnStyle(0, textStyle);
		sheet.setDefaultColumnStyle(1, textStyle);
		sheet.setDefaultColumnStyle(2, textStyle);
		boolean flag = true;
		int startRow = 0;
		// Rows are written in ReportConstant.reportHashMap key order, skipping keys with no value
		// or no display name. Columns are field name, display name and value, every other row is
		// striped, and all three columns use text format "@" so values stay strings.
		for (String key : ReportConstant.reportHashMap.keySet()) {
			String[] value = dataMap.get(key);
			if (null == value || null == value[0])
				continue;

			org.apache.poi.ss.usermodel.Row row = sheet.createRow(startRow);
			row.setRowStyle(textStyle);
			Cell valueCell = row.createCell(2);
			valueCell.setCellValue(value[1]);
			valueCell.setCellType(Cell.CELL_TYPE_STRING);
			Cell keyCell = row.createCell(0);
			keyCell.setCellValue(key);
			keyCell.setCellType(Cell.CELL_TYPE_STRING);
			Cell nameCell = row.createCell(1);
			nameCell.setCellValue(value[0]);
			nameCell.setCellType(Cell.CELL_TYPE_STRING);
			if (flag) {
				keyCell.setCellStyle(stripeStyle);
				nameCell.setCellStyle(stripeStyle);
				valueCell.setCellStyle(stripeStyle);
				flag = false;
			} else flag = true;
			startRow++;
		}
		// This "**" marker one row below the last entry is what getBottomStar finds on import; the
		// importers read only the rows above it.
		Cell markCell = sheet.createRow(sheet.getLastRowNum() + 1).createCell(0);
		markCell.setCellType(Cell.CELL_TYPE_STRING);
		markCell.setCellValue("**");
		sheet.autoSizeColumn(0);
		sheet.autoSizeColumn(1);
		sheet.autoSizeColumn(2);
	}

	/**
	 * 获取页信息源位置
	 * @param sheet
	 * @return
	 */
	public static Position getTopStar(Sheet sheet) {
		// Scans rows 0 to lastRowNum - 1 and returns the first row whose last cell reads "**", as
		// (row, index of that cell); without a marker it returns (0, widest lastCellNum). Example:
		// row 2 with five cells and "**" in the fifth gives (2, 4); no marker and rows of 3 and 7
		// cells give (0, 7).
		Position position = null;
		// 获取嵌套内容最大的行
		short maxCellNum = 0;
		for (short i = 0; i < sheet.getLastRowNum(); i++) {
			org.apache.poi.ss.usermodel.Row nextRow = sheet.getRow(i);
			if(nextRow != null){
				if (StringUtils.equals("**", Poi4ExcelUtil.getCellValue(nextRow.getCell(nextRow.getLastCellNum() - 1)))) {
					position = new Position(i, nextRow.getLastCellNum() - 1);
					return position;
				} else {
					if (sheet.getRow(i) != null && maxCellNum < nextRow.getLastCellNum()) {
						maxCellNum = nextRow.getLastCellNum();
					}
				}
			}
		}
		if (null == position) {
			position = new Position(0, maxCellNum);
		}
		return position;
	}

	public static Position getBottomStar(Sheet sheet) {
		// Searches from the last row up to row 1, left to right within each row, and returns the
		// first "**" cell found, so the lowest marker wins and row 0 is not examined. Without a
		// marker it returns (lastRowNum + 1, 0), so callers that read rows 0 to row - 1 take the
		// whole sheet; the result is non-null in every case.
		Position position = null;
		for (int i = sheet.getLastRowNum(); i > 0; i--) {
			org.apache.poi.ss.usermodel.Row nextRow = sheet.getRow(i);
			if (null != nextRow) {
				for (short j = 0; j < (nextRow.getLastCellNum()); j++) {
					if (StringUtils.equals("**", Poi4ExcelUtil.getCellValue(nextRow.getCell(j)))) {
						position = new Position(i, j);
						return position;
					}
				}
			}
		}
		if (null == position) {
			position = new Position(sheet.getLastRowNum() + 1, 0);
		}
		return position;
	}

	public void insertCaliber(Caliber caliber) {
		reportMapper.insertCaliber(caliber);
	}

	public void updateCaliber(Caliber caliber) {
		reportMapper.updateCaliber(caliber);
	}

	public void copyCaliber(String originCaliberId, String toCaliberId) {
		// Copies cells, rows, columns and formulas from one caliber id to another; the caliber
		// record itself is not copied here.
		reportMapper.copyCells(originCaliberId, toCaliberId);
		reportMapper.copyRows(originCaliberId, toCaliberId);
		reportMapper.copyCols(originCaliberId, toCaliberId);
		reportMapper.copyFormula(originCaliberId, toCaliberId);
	}

	/**
	 * 
	 * @Title: makeExcel
	 * @Description: 批量导出制度excel压缩包
	 * @param reportsIdList
	 * @param response
	 * @param zipName
	 * @throws Exception void
	 */
	public void makeExcel(List<String> reportsIdList, HttpServletResponse response, String zipName) throws Exception {

		// Streams a zip attachment named zipName_<today>.zip: each report's first caliber is
		// exported with systemFlag "N" as <caliberId>_all.<workbook file type>, and reports
		// without calibers are skipped.
		response.setContentType("application/bin");
		response.addHeader("Content-Disposition", "attachment;filename=" + zipName + "_" + DateUtil.getTodayYYYYMMDD() + ".zip");
		OutputStream out = response.getOutputStream();
		ZipOutputStream4POI zos = new ZipOutputStream4POI(out);
		try {
			for (String reportId : reportsIdList) {
				List<Caliber> calibers = reportMapper.getCalibers(reportId);
				if ((calibers != null) && (calibers.size() > 0)) {
					Workbook workbook = exportBeeOrExcel(calibers.get(0), "N");
					zos.putNextEntry(new ZipEntry(calibers.get(0).getCaliberId() + "_all." + Poi4ExcelUtil.getWorkbookFileType(workbook)));
					workbook.write(zos);
				}
			}
			
		} catch (Exception e) {
			// On failure an error-text entry with the exception text is appended, so the client
			// still receives a zip holding whatever entries were written before.
			logger.error("制度批量导出失败!", e);
			zos.putNextEntry(new ZipEntry("导出失败错误日志.txt"));
			zos.write(String.valueOf(e).getBytes());
		} finally {
			try {
				if (zos != null) {
					zos.flush();
					zos.closeStream();
				}
				if (out != null) {
					out.close();
				}
				response.flushBuffer();
			} catch (Exception e) {
				logger.warn(e);
			}
		}
	}

	/**
	 * 
	 * @Title: makeBee
	 * @Description: 制度导出：根据导出类型进行口径筛选导出，并附带license文件和更新SQL脚本
	 * @param reportsIdList
	 * @param response
	 * @param licenseStr
	 * @param zipName
	 * @param updateFile
	 * @param exportType
	 * @throws Exception void
	 */
	public void makeBee(List<String> reportsIdList, HttpServletResponse response, String licenseStr, String zipName, MultipartFile updateFile,
			String exportType) throws Exception {
		// Builds an upgrade package: one .bee workbook per chosen caliber, then a license entry,
		// then update.sql. exportType "new" keeps only the first caliber getCalibersByEndDate
		// returns for the fixed end-date literal; any other value exports every caliber of the
		// report. Exports use systemFlag "Y", so custom and system formulas are both included, and
		// the caliber ids collected here drive the generated SQL.
		response.setContentType("application/bin");//license 文件采用application/bin
		response.addHeader("Content-Disposition", "attachment;filename=" + zipName + "_" + DateUtil.getTodayYYYYMMDD() + ".beehive");
		List<String> needAddToInstIdList = new ArrayList<String>();
		OutputStream out = response.getOutputStream();
		ZipOutputStream4POI zos = new ZipOutputStream4POI(out);
		try {
			String date = "2099-12-31";
			//生成bee-制度升级包制度
			for (String reportId : reportsIdList) {
				List<Caliber> calibers = new ArrayList<Caliber>();
				//获取符合导出条件的口径对象列表
				if(exportType.equals("new")){
					List<Caliber> latestCalibers = reportMapper.getCalibersByEndDate(reportId, date);
					if (latestCalibers != null && latestCalibers.size() >0) {
						calibers.add(latestCalibers.get(0));
					}
				}else{
					calibers = reportMapper.getCalibers(reportId);
				}
				for(Caliber c : calibers){
					Workbook workbook = exportBeeOrExcel(c, "Y");
					zos.putNextEntry(new ZipEntry(c.getCaliberId() + "_all.bee"));
					// 写入到制度升级包文件
					workbook.write(zos);
					needAddToInstIdList.add(c.getCaliberId());
				}
			}
			
			//生成制度升级license文件
			zos.putNextEntry(new ZipEntry("bee.lisence"));
			// The license text goes through ReportControl.getEncryptStr and is written with the
			// platform default charset.
			zos.write(ReportControl.getEncryptStr(licenseStr).getBytes());
			// 添加更新 SQL脚本文件，直接放在升级包根目录下 update.sql
			zos.putNextEntry(new ZipEntry(UPDATE_FILE_NAME));
			// update.sql sits at the package root, where beeUpload4Asyn looks it up by
			// UPDATE_FILE_NAME and executes it after importing the .bee entries.
			createUpdateSqlFile(zipName, updateFile, needAddToInstIdList, zos);
		} catch (Exception e) {
			logger.error("生成制度失败!", e);
			zos.putNextEntry(new ZipEntry("导出失败错误日志.txt"));
			zos.write(String.valueOf(e).getBytes());
		} finally {
			try {
				if (zos != null) {
					zos.flush();
					zos.closeStream();
				}
				if (out != null) {
					out.close();
				}
				response.flushBuffer();
			} catch (Exception e) {
				logger.warn(e);
			}
		}
	}

	
	
	/**
	 * 
	 * @Title: createUpdateSqlFile
	 * @Description: 将用户上传的SQL语句文件，或默认的SQL语句写入到文件
	 * @param moduleCode 制度升级包名称
	 * @param updateFile 用户选择的SQL语句包
	 * @param needAddToInstIdList 需要导出的口径编码
	 * @param zos
	 * @throws IOException void
	 */
	private void createUpdateSqlFile(String moduleCode, MultipartFile updateFile, List<String> needAddToInstIdList, ZipOutputStream4POI zos)
			throws IOException {
		// A non-empty upload is copied verbatim. Otherwise the module code picks generated SQL:
		// three codes use r1104_report_info, JRTJ uses jrtj_report_info and jrtj_column keyed by
		// report id, and any other code writes the empty upload, leaving update.sql empty.
		if (0 < updateFile.getSize()) {// 当用户选上传了文件时,不使用默认配置
			zos.write(updateFile.getBytes());
		} else if ("R1104".equals(moduleCode) || "Q1104".equals(moduleCode) || "F1104".equals(moduleCode)) {
			writeUpdateSql(needAddToInstIdList, zos,"r1104_report_info");
		} else if ("JRTJ".equals(moduleCode)) {
			//口径编码只取@前的报表编码
			List<String> jrtjNeedAddToInstIdList = new ArrayList<String>();
			// Caliber ids are built as reportId + "@" + start date (see saveBee), so the part
			// before '@' is the report id; an id "A@B" gives "A".
			for (String needAddToInstId : needAddToInstIdList) {
				jrtjNeedAddToInstIdList.add(needAddToInstId.split("@")[0]);
			}
			writeUpdateSql(jrtjNeedAddToInstIdList, zos,"jrtj_report_info");
			writeUpdateSql(jrtjNeedAddToInstIdList, zos,"jrtj_column");
		} else {
			zos.write(updateFile.getBytes());
		}
	}

	/**
	 * 
	 * @Title: writeUpdateSql
	 * @Description: 生成SQL文件
	 * @param needAddToInstIdList
	 * @param zos
	 * @param reportTableName SQL语句查询的目标表名
	 * @throws IOException void
	 */
	private void writeUpdateSql(List<String> needAddToInstIdList, ZipOutputStream4POI zos, String reportTableName) throws IOException {
		List<Map<String, Object>> list = null;
		// Example: ids [A, B] give " where REPORT_ID in ('A','B')". The delete for that set is
		// written first and then one insert per current row, so running the file replaces exactly
		// those reports' rows in the target table.
		String where = " where REPORT_ID in ('"+StringUtil.collectionToDelimitedString(needAddToInstIdList, "','")+"')";
		String deleteSql = "delete from " + reportTableName + where + ";\r\n";
		String checkSql = "select * from " + reportTableName + where;	

		list = jdbcSupportDAO.queryForList(checkSql);
		zos.write(deleteSql.getBytes("GBK"));
		// 需要将结果集信息转化为INSERT语句文件写入输出流中。
		for (Map<String, Object> map : list) {
			StringBuilder columnBuilder = new StringBuilder(" (");// 表的字段名
			StringBuilder valueBuilder = new StringBuilder(" VALUES (");// 该值对应的字段的值
			Set<Map.Entry<String, Object>> entrys = map.entrySet();// 每一条数据的字段名/字段值集合
			Object tempValue = null;
			// Non-numeric values are quoted with their quotes doubled by escapeSql; numbers and
			// nulls are written bare, a null appearing as null. Example: {REPORT_ID=A, N=5,
			// X=null} gives insert into t (REPORT_ID,N,X) VALUES ('A',5,null); column order
			// follows the map's entry order.
			for (Map.Entry<String, Object> entryTemp : entrys) { // 拼SQL脚本文件对应的字段名和值
				columnBuilder.append(entryTemp.getKey()).append(",");
				tempValue = entryTemp.getValue();
				if (null != tempValue && !(tempValue instanceof Number)) {// 如果值不为空且不是number类型，就需要添加单引号
					valueBuilder.append("'" + escapeSql(tempValue.toString()) + "'");
				} else {
					valueBuilder.append(tempValue);
				}
				valueBuilder.append(",");
			}
			columnBuilder.deleteCharAt(columnBuilder.length() - 1).append(")");// 去掉最后一个“，”
			valueBuilder.deleteCharAt(valueBuilder.length() - 1).append(")");// 去掉最后一个“，”
			columnBuilder.append(valueBuilder);
			// Statements end with ";" and CRLF and are GBK encoded, matching beeExecuteSql, which
			// reads GBK and splits on ';'.
			zos.write(("insert into " + reportTableName + columnBuilder.toString() + ";\r\n").getBytes("GBK"));// 写完一条记录及时换行
		}
	}

	// SQL字符串中的单引号转义
	private static String escapeSql(String value) {
		// Doubles single quotes for SQL string literals: a'b becomes a''b, and null stays null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * 
	 * @Title: exportBeeOrExcel
	 * @Description: 制度导出
	 * @param caliber
	 * @param systemFlagStr 是否系统公式,导出excel时传递"N";制度升级导出时传递"Y"
	 * @return
	 * @throws Exception Workbook
	 */
	public Workbook exportBeeOrExcel(Caliber caliber, String systemFlagStr) throws Exception {
		// Builds the full export workbook from the caliber's stored Excel template, ending with
		// sheets <report>, <template>, <style>, then one "<operId>" sheet per operate. Style and
		// formula sheets are clones taken after ExportTemplate has written row and column info, so
		// they share that layout.
		Workbook workbook = Poi4ExcelUtil.getWorkbook(new ByteArrayInputStream(caliber.getExcelTemplate()));
		List<Row> rows = reportMapper.getRows(caliber.getCaliberId());
		List<Col> cols = reportMapper.getCols(caliber.getCaliberId());
		List<jes.beehive.entity.design.Cell> cells = reportMapper.getCells(caliber.getCaliberId());
		Map<String, jes.beehive.entity.design.Cell> cellMap = new HashMap<String, jes.beehive.entity.design.Cell>();
		for (jes.beehive.entity.design.Cell c : cells) {
			cellMap.put(StringUtil.safeJoin(c.getRowId(), c.getColId()), c);
		}

		workbook.setSheetName(0, "<template>");
		ExportTemplate et = new ExportTemplate(rows, cols);
		et.setInfoTo(workbook.getSheetAt(0));//在sheet0中写入行列信息
		workbook.cloneSheet(0);
		workbook.setSheetName(1, "<style>");//复制sheet0页写入样式信息
		ExportStyle ts = new ExportStyle(rows, cols, cellMap);
		ts.setInfoTo(workbook.getSheetAt(1));
		//导出公式信息
		exportFormula(workbook, caliber.getCaliberId(), rows, cols, cellMap, systemFlagStr);
		// 导出制度信息
		workbook.createSheet("<report>");
		Report report = reportMapper.getReportById(caliber.getReportId());
		Caliber cal = reportMapper.getCaliberById(caliber.getCaliberId());
		setReportSheet(workbook, report, cal);
		workbook.setSheetOrder("<report>", 0);// <report>移动到第一位
		return workbook;
	}

	/**
	 * @Title: exportFormula
	 * @Description: 导出公式信息
	 * @param workbook
	 * @param caliberId
	 * @param rows
	 * @param cols
	 * @param cellMap
	 * @param systemFlagStr 是否系统公式,导出excel时传递"N";制度升级导出时传递"Y"
	 * void
	 */
	public void exportFormula(Workbook workbook, String caliberId, List<Row> rows, List<Col> cols, Map<String, jes.beehive.entity.design.Cell> cellMap, String systemFlagStr) {
		// 导出公式信息
		List<Formula> formulas;
		// For every operate a fresh clone of sheet 0 is appended and filled; "N" limits formulas
		// to those flagged N, any other value exports all formulas of the type. Sheet 0 must
		// already be the annotated template when this runs.
		List<Operate> allOperateList = reportOperateService.getAllOperateList();
		for (Operate operate : allOperateList) {
			String sheetName = operate.getOperId();
			workbook.cloneSheet(0);
			workbook.setSheetName(workbook.getNumberOfSheets() - 1, "<" + sheetName + ">");
			// 查询口径公式
			if ("N".equals(systemFlagStr)) {
				// 只导出非系统公式
				formulas = getSystemFlagFormula(caliberId, sheetName,
						systemFlagStr);
			} else {
				formulas = getFormula(caliberId, sheetName);
			}
			ExportFormula ef = new ExportFormula(rows, cols, cellMap, formulas);
			ef.setInfoTo(workbook.getSheet("<" + sheetName + ">"));
		}
	}

	/**
	 * 
	 * @Title: excelUpload
	 * @Description: 批量excel导入制度，异步执行
	 * @param ssId
	 * @param threadId 在线查看执行进度使用
	 * @param zipname
	 * @param in
	 * @param uploadType 上传模式
	 */
	public void excelUpload(final String ssId, final String threadId, final String zipname, final InputStream in, final String uploadType) {
		// The caller's Login is captured on the calling thread and set on the worker before the
		// import, so LoginManager lookups inside excelUpload4Asyn return the caller's user and
		// institution; the stream is read on the worker after this method returns.
		final Login login = LoginManager.getLogin();
		asynRunner.run(new Runnable() {
			public void run() {
				LoginManager.setLogin(login);
				excelUpload4Asyn(ssId, threadId, zipname, in, uploadType);
			}
		});
	}

	/**
	 * 
	 * @Title: excelUpload4Asyn
	 * @Description: 批量excel导入制度具体操作
	 * @param ssId
	 * @param onlineThreadId 在线查看执行进度使用threadID
	 * @param zipname
	 * @param in
	 * @param uploadType 上传模式
	 * @return List<String>
	 */
	public List<String> excelUpload4Asyn(String ssId, String onlineThreadId, String zipname, InputStream in, String uploadType) {
		// Handles one .xls/.xlsx file or a zip of them; each workbook goes through saveExcel,
		// which appends imported calibers to calibers4CellRel. Only zip entry failures are added
		// to the returned messages; a single file's result is only logged.
		List<String> messages = new ArrayList<String>();
		List<Caliber> calibers4CellRel = new ArrayList<Caliber>();

		try{
		if (zipname.toLowerCase().endsWith(".xls") || zipname.toLowerCase().endsWith(".xlsx")) {//1. 单个excel文件
			onlineLogService.insertOnlineLog(onlineThreadId, "开始批量导入请耐心等待！", LoginManager.getUserId());
			String msg = saveExcel(ssId, zipname, in, calibers4CellRel, uploadType);
			if (StringUtils.isNotEmpty(msg)) {
				onlineLogService.insertOnlineLog(onlineThreadId, zipname + msg, LoginManager.getUserId());
			} else {
				onlineLogService.insertOnlineLog(onlineThreadId, zipname + "导入成功！", LoginManager.getUserId());
			}
			onlineLogService.insertOnlineLog(onlineThreadId, "批量导入完成！", LoginManager.getUserId());

		} else if (zipname.toLowerCase().endsWith(".zip")) {//2. zip文件excel
			// 临时生成一个压缩文件，用于解析
			File zipTempFile = File.createTempFile("XLS", "zip", new File(FileUtil.getJesTempDir()));
			ZipFile zipFile = null;
			try {
				// The zip is copied to a temp file because ZipFile opens a File, and entry names
				// are decoded as GBK; the ZipFile, input stream and temp file are released in the
				// finally block.
				FileCopyUtils.copy(in, new FileOutputStream(zipTempFile));
				zipFile = new ZipFile(zipTempFile, "GBK");
				onlineLogService.insertOnlineLog(onlineThreadId, "批量导入开始请耐心等待！", LoginManager.getUserId());
				for (Enumeration<?> en = zipFile.getEntries(); en.hasMoreElements();) {
					ZipEntry zipEntry = (ZipEntry) en.nextElement();
					if (zipEntry.getName().toLowerCase().endsWith(".xls") || zipEntry.getName().toLowerCase().endsWith(".xlsx")) {
						String msg = saveExcel(ssId, zipEntry.getName(), zipFile.getInputStream(zipEntry), calibers4CellRel, uploadType);
						if (StringUtils.isNotEmpty(msg)) {
							messages.add(msg);
							onlineLogService.insertOnlineLog(onlineThreadId, zipEntry.getName() + msg, LoginManager.getUserId());
						} else {
							onlineLogService.insertOnlineLog(onlineThreadId, zipEntry.getName() + "执行成功！", LoginManager.getUserId());	
						}
					}
				}
				onlineLogService.insertOnlineLog(onlineThreadId, "批量导入完成！", LoginManager.getUserId());
			} finally {
				ZipFile.closeQuietly(zipFile);
				in.close();
				zipTempFile.delete();
			}
		} else {
			onlineLogService.insertOnlineLog(onlineThreadId, "【" + zipname + "】未识别的文件扩展名!", LoginManager.getUserId());
		}
		} catch(Exception e){
			onlineLogService.insertOnlineLog(onlineThreadId, e.getMessage(), LoginManager.getUserId());
		}

		// Cell relations are built only after all workbooks are imported, and then the report
		// cache is cleared; this also runs after the import loop threw, for the calibers saved
		// before the failure.
		if (calibers4CellRel.size() > 0) {
			onlineLogService.insertOnlineLog(onlineThreadId, "开始单元格解析请耐心等待！", LoginManager.getUserId());
			for (Caliber caliber : calibers4CellRel) {
				List<String> errorMsg = createCellRel(caliber);
				if ((errorMsg != null) && (errorMsg.size() > 0)) {
					StringBuffer buffer = new StringBuffer();
					for (String msg : errorMsg) {
						buffer.append("<tr><td>").append(msg).append("</td></tr>");
					}
					onlineLogService.insertOnlineLog(onlineThreadId, caliber.getReportId() + ":" + buffer.toString(), LoginManager.getUserId());
				} else {
					onlineLogService.insertOnlineLog(onlineThreadId, caliber.getReportId() +"解析成功!", LoginManager.getUserId());

				}

			}
			reportService.clearReportCache();
			onlineLogService.insertOnlineLog(onlineThreadId, "单元格解析结束!", LoginManager.getUserId());

		}

		return messages;
	}

	/**
	 * 
	 * @Title: beeUpload
	 * @Description: 批量制度升级，异步执行
	 * @param ssId
	 * @param onlineThreadId 在线查看执行进度使用
	 * @param zipname
	 * @param in
	 * @param map 控制字段的各种标识符
	 * @param uploadType 上传模式
	 */
	public void beeUpload(final String ssId, final String onlineThreadId, final String zipname, final InputStream in, final Map map, final String uploadType) {

		// Same login hand-over as excelUpload, running beeUpload4Asyn on the worker.
		final Login login = LoginManager.getLogin();
		asynRunner.run(new Runnable() {
			public void run() {
				LoginManager.setLogin(login);
				beeUpload4Asyn(ssId, onlineThreadId, zipname, in, map, uploadType);
			}
		});
	}

	/**
	 * 
	 * @Title: historyUpload
	 * @Description: 历史库导入制度处理方法
	 * @param ssId
	 * @param onlineThreadId
	 * @param zipname
	 * @param in
	 * @param map
	 * @param uploadType 上传模式
	 * void
	 */
	public void historyUpload(final String ssId, final String onlineThreadId, final String zipname, final InputStream in, final Map map,
			final String uploadType) {

		// Same body as beeUpload; the history path is chosen inside beeUpload4Asyn by a
		// "historyBee" key in map.
		final Login login = LoginManager.getLogin();
		asynRunner.run(new Runnable() {
			public void run() {
				LoginManager.setLogin(login);
				beeUpload4Asyn(ssId, onlineThreadId, zipname, in, map, uploadType);
			}
		});
	}

	/**
	 * 
	 * @Title: uploadFormulas
	 * @Description: 单个公式列表导入
	 * @param ssId
	 * @param onlineThreadId 在线查看执行进度使用
	 * @param zipname
	 * @param in
	 * @param systemFlag 是否系统公式标识
	 * @param uploadType 上传模式
	 * void
	 */
	public void uploadFormulas(final String ssId, final String onlineThreadId, final String zipname, final InputStream in, final String systemFlag,
			final String uploadType) {

		// Same login hand-over as excelUpload, running uploadFormulas4Asyn on the worker.
		final Login login = LoginManager.getLogin();
		asynRunner.run(new Runnable() {
			public void run() {
				LoginManager.setLogin(login);
				uploadFormulas4Asyn(ssId, onlineThreadId, zipname, in, systemFlag, uploadType);

			}
		});
	}
	/**
	 * 
	 * @Title: uploadFormulas4Asyn
	 * @Description: 单个公式列表导入具体实现
	 * @param ssId
	 * @param onlineThreadId 在线查看执行进度使用
	 * @param zipname
	 * @param in
	 * @param systemFlag 是否系统公式标识
	 * @param uploadType 上传模式
	 * @return List<String>
	 */
	public List<String> uploadFormulas4Asyn(String ssId, String onlineThreadId, String zipname, InputStream in, String systemFlag, String uploadType) {
		// The report id comes from the file name: for .xls the last four characters are cut and
		// "_formula" removed, so "R01_formula.xls" gives "R01"; zip entries are cut at their last
		// '.'. Only .xls single files are accepted, and every zip entry is read as a workbook
		// whatever its extension.
		List<String> messages = new ArrayList<String>();
		String operationName = "公式导入";
		File tempFile = null;
		try {
			if (zipname.toLowerCase().endsWith(".xls")) {
				onlineLogService.insertOnlineLog(onlineThreadId, operationName + "开始请耐心等待！", LoginManager.getUserId());
				String msg = formulasUpload(Poi4ExcelUtil.getWorkbook(in), zipname.substring(0, zipname.length()-4).replace("_formula", ""), systemFlag, uploadType);

				if (StringUtils.isNotEmpty(msg)) {
					messages.add(msg);
					onlineLogService.insertOnlineLog(onlineThreadId, zipname + msg, LoginManager.getUserId());
				} else {
					onlineLogService.insertOnlineLog(onlineThreadId, zipname + operationName + "成功！", LoginManager.getUserId());
				}
				onlineLogService.insertOnlineLog(onlineThreadId, operationName + "完成！", LoginManager.getUserId());
			} else if (zipname.toLowerCase().endsWith(".zip")) {
				// 临时生成一个文件，用于解析
				tempFile = File.createTempFile("BEE", "zip", new File(FileUtil.getJesTempDir()));
				ZipFile zipFile = null;
				try {
					FileCopyUtils.copy(in, new FileOutputStream(tempFile));
					zipFile = new ZipFile(tempFile);
					onlineLogService.insertOnlineLog(onlineThreadId, operationName + "开始请耐心等待！", LoginManager.getUserId());
					@SuppressWarnings("rawtypes")
					Enumeration entries = zipFile.getEntries();
					while (entries.hasMoreElements()) {
						ZipEntry entry = (ZipEntry) entries.nextElement();
						String msg = formulasUpload(Poi4ExcelUtil.getWorkbook(zipFile.getInputStream(entry)), entry.getName().substring(0, entry.getName().lastIndexOf('.')).replace("_formula", ""), systemFlag, uploadType);
						if (StringUtils.isNotEmpty(msg)) {
							messages.add(msg);
							onlineLogService.insertOnlineLog(onlineThreadId, entry.getName() + msg, LoginManager.getUserId());
						} else {
							onlineLogService.insertOnlineLog(onlineThreadId, entry.getName() + operationName+ "成功！", LoginManager.getUserId());
						}
					}
					onlineLogService.insertOnlineLog(onlineThreadId, operationName + "完成！", LoginManager.getUserId());
					zipFile.close();
				} catch (Exception e) {
					// Any failure while reading the zip ends the run with one generic
					// parse-failure message, whichever entry caused it.
					messages.add("公式导入excel文件解析失败");
					onlineLogService.insertOnlineLog(onlineThreadId, "公式导入excel文件解析失败！", LoginManager.getUserId());
				} finally {
					ZipFile.closeQuietly(zipFile);
					tempFile.delete();
				}
			}else{
				onlineLogService.insertOnlineLog(onlineThreadId, "【" + zipname + "】未识别的文件扩展名!", LoginManager.getUserId());
			}
		} catch(Exception e){
			onlineLogService.insertOnlineLog(onlineThreadId, e.getMessage(), LoginManager.getUserId());

		}
		return messages;
	}



	/**
	 * 
	 * @Title: beeUpload4Asyn
	 * @Description: 批量制度升级具体操作流程
	 * @param ssId 数据空间
	 * @param onlineThreadId 在线查看执行进度使用ThreadID
	 * @param zipname
	 * @param in 需要导入的制度文件
	 * @param map 控制字段的各种标识符：初始化标识符、历史公式拷贝标识符等
	 * @param uploadType 上传模式
	 * @return List<String>
	 */
	public List<String> beeUpload4Asyn(String ssId, String onlineThreadId, String zipname, InputStream in, Map map, String uploadType) {
		// Runs an upgrade or history import from a .bee workbook or a .zip/.beehive package. map
		// carries option flags and receives the thread id under "threadId", which checkOldFormula
		// reads for logging; a "historyBee" key sends each workbook to saveHistoryBee instead of
		// saveBee.
		List<String> messages = new ArrayList<String>();
		List<Caliber> calibers4CellRel = new ArrayList<Caliber>();
		File tempFile = null;
		String operationName = "";
		map.put("threadId", onlineThreadId);

		if (map.containsKey("historyBee")) {
			operationName = "历史口径导入"; 
		} else {
			operationName = "制度升级";
		}
		try {
			if (zipname.toLowerCase().endsWith(".bee")) {
				onlineLogService.insertOnlineLog(onlineThreadId, operationName + "开始请耐心等待！", LoginManager.getUserId());
				String msg = "";
				if (map.containsKey("historyBee")) {// 历史口径上传
					msg = saveHistoryBee(ssId, zipname, in, map, uploadType);
				} else {
					msg = saveBee(ssId, zipname, in, map, calibers4CellRel, uploadType);
				}
				if (StringUtils.isNotEmpty(msg)) {
					messages.add(msg);
					onlineLogService.insertOnlineLog(onlineThreadId, zipname + msg, LoginManager.getUserId());
				}
			} else if (zipname.toLowerCase().endsWith(".zip") || zipname.toLowerCase().endsWith(".beehive")) {
				// 临时生成一个压缩文件，用于解析
				tempFile = File.createTempFile("BEE", "zip", new File(FileUtil.getJesTempDir()));
				ZipFile zipFile = null;
				try {
					// Both extensions are copied the same way to a temp file before opening it as
					// a zip.
					if(zipname.toLowerCase().endsWith(".beehive")){
						FileCopyUtils.copy(in, new FileOutputStream(tempFile));
					}else{
						FileCopyUtils.copy(in, new FileOutputStream(tempFile));
					}
					zipFile = new ZipFile(tempFile);
					onlineLogService.insertOnlineLog(onlineThreadId, operationName + "开始请耐心等待！", LoginManager.getUserId());
					@SuppressWarnings("rawtypes")
					Enumeration entries = zipFile.getEntries();
					while (entries.hasMoreElements()) {
						ZipEntry entry = (ZipEntry) entries.nextElement();
						if (entry.getName().toLowerCase().endsWith(".bee")) {
							String msg = "";
							if (map.containsKey("historyBee")) {// 历史口径上传
								msg = saveHistoryBee(ssId, entry.getName(), zipFile.getInputStream(entry), map, uploadType);
							} else {
								msg = saveBee(ssId, entry.getName(), zipFile.getInputStream(entry), map, calibers4CellRel, uploadType);
							}
							if (StringUtils.isNotEmpty(msg)) {
								messages.add(msg);
								onlineLogService.insertOnlineLog(onlineThreadId, entry.getName() + msg, LoginManager.getUserId());
							}
						}
					}
					// After the .bee entries, the package's update.sql, if present, is executed
					// statement by statement.
					ZipEntry updateSqlEntry = zipFile.getEntry(UPDATE_FILE_NAME);
					if (null != updateSqlEntry) {
						 InputStream stream = zipFile.getInputStream(updateSqlEntry);
						 beeExecuteSql(stream, onlineThreadId);
						 try {
							stream.close();
						} catch (Exception e) {
							//do nothing
						}
					}
					zipFile.close();
				} catch (Exception e) {
					// Any exception reaching this catch, whether from opening the zip, reading an
					// entry or the SQL step, is reported as the authorization message.
					messages.add("您升级的制度没有得到授权，无法升级制度！");
					onlineLogService.insertOnlineLog(onlineThreadId, "您的制度没有得到授权，无法执行！", LoginManager.getUserId());

				} finally {
					ZipFile.closeQuietly(zipFile);
					in.close();
					tempFile.delete();
				}
			}else{
				onlineLogService.insertOnlineLog(onlineThreadId, "【" + zipname + "】未识别的文件扩展名!", LoginManager.getUserId());

			}
		} catch(Exception e){
			logger.error("", e);
			onlineLogService.insertOnlineLog(onlineThreadId, e.getMessage(), LoginManager.getUserId());

		}

		// Only saveBee adds calibers for cell relations; history imports release their caliber but
		// build no relations here. The completion line and cache clearing run whatever happened
		// above.
		if (calibers4CellRel.size() > 0) {
			onlineLogService.insertOnlineLog(onlineThreadId, "开始单元格解析请耐心等待！", LoginManager.getUserId());
			for (Caliber caliber : calibers4CellRel) {
				List<String> errorMsg = createCellRel(caliber);
				if ((errorMsg != null) && (errorMsg.size() > 0)) {
					StringBuffer buffer = new StringBuffer();
					for (String msg : errorMsg) {
						buffer.append(msg);
					}
					onlineLogService.insertOnlineLog(onlineThreadId, caliber.getReportId() + ":" + buffer.toString(), LoginManager.getUserId());
				} else {
					onlineLogService.insertOnlineLog(onlineThreadId, caliber.getReportId() +"解析成功!", LoginManager.getUserId());
				}
			}
			onlineLogService.insertOnlineLog(onlineThreadId, "单元格解析结束!", LoginManager.getUserId());

		}
		onlineLogService.insertOnlineLog(onlineThreadId, operationName + "完成！", LoginManager.getUserId());
		//流程结束之后，自动清除缓存
		reportService.clearReportCache();
		return messages;
	}

	/**
	 * 执行升级包中的sql语句
	 * @Title: beeExecuteSql
	 * @param stream
	 * @param onlineThreadId
	 * void
	 */
	private void beeExecuteSql(InputStream stream, String onlineThreadId) {
		// Reads the whole stream as GBK text and splits it on ';'; each non-blank piece runs
		// separately, and a failing statement is logged and skipped so later ones still run. Log
		// numbers are positions in the split array, blanks included: "a;;b" logs statements 1 and
		// 3.
		BufferedReader reader = null;
		try {	
			reader = new BufferedReader(new InputStreamReader(stream, "GBK")); 
		} catch (UnsupportedEncodingException e1) {
			//do nothing
		}//添加GBK支持读取windows下ANSI格式
		String line = null;
		StringBuffer sqlStr = new StringBuffer();// 将sql文件内容读取为字符串 
		try {
			while ((line = reader.readLine()) != null) {
				sqlStr.append(line).append("\n");
			}
		} catch (IOException e) {
			onlineLogService.insertOnlineLog(onlineThreadId, e.toString(), LoginManager.getUserId());
		} finally {
			try {
				reader.close();
			} catch (IOException e2) {
				onlineLogService.insertOnlineLog(onlineThreadId, e2.toString(), LoginManager.getUserId());
			} // 关闭reader流 
		}
		
		if (StringUtil.isNotEmpty(sqlStr.toString())) {
			String[] sql = sqlStr.toString().split(";");
			for (int i = 0; i < sql.length; i++) {
				if(StringUtil.isNotBlank(sql[i])){//跳过空白语句
					try {
						jdbcSupportDAO.executeSql(sql[i]);
						onlineLogService.insertOnlineLog(onlineThreadId, "第" + String.valueOf(i + 1) + "条sql语句执行成功!", LoginManager.getUserId());
					} catch (Exception e) {
						logger.error("第" + String.valueOf(i + 1)+"执行失败",e);
						onlineLogService.insertOnlineLog(onlineThreadId, "第" + String.valueOf(i + 1) + "条sql语句<" + sql[i] + ">执行失败!", LoginManager.getUserId());
					}
				}
			}
		}
	}

	private String saveHistoryBee(String ssId, String zipname, InputStream in, Map map, String uploadType) throws IOException {
		// Imports one history workbook as a dated caliber of a system report (systemFlag Y). The
		// <report> sheet must supply reportId, startDate and endDate, and a start after the end is
		// refused; these checks return a message before anything is written, and the caliber id is
		// reportId + "@" + normalised start date.
		Workbook workbook = null;
		try {
			workbook = Poi4ExcelUtil.getWorkbook(in);
			Sheet sheet = workbook.getSheet("<report>");
			Report report = new Report();
			Caliber caliber = new Caliber();
			if (sheet == null) {
				return ":中没有找到<report>信息页,请确认后重新导入!";
			}
			Position bottomStar = getBottomStar(sheet);
			Map<String, String> reportMap = null;
			if (bottomStar != null) {
				reportMap = new HashMap<String, String>();
				for (int i = 0; i < bottomStar.getRow(); i++) {
					org.apache.poi.ss.usermodel.Row nextRow = sheet.getRow(i);
					if (nextRow != null) {
						reportMap.put(String.valueOf(nextRow.getCell(0)), String.valueOf(nextRow.getCell(2)));
					}
				}
			} else {
				return ":<report>信息页中没有数据,请确认后重新导入!";
			}
			report = (Report) createBeanForMap(report, reportMap);
			caliber = (Caliber) createBeanForMap(caliber, reportMap);

			if (StringUtil.isEmpty(report.getReportId())) {
				return ":的<report>信息页中没有找到reportId的值,请确认后重新导入!";
			} 
			if (StringUtil.isEmpty(caliber.getStartDate())) {
				return ":的<report>信息页中没有找到startDate的值,请确认后重新导入!";
			} 
			if (StringUtil.isEmpty(caliber.getEndDate())) {
				return ":的<report>信息页中没有找到endDate的值,请确认后重新导入!";
			}
			caliber.setStartDate(caliber.getStartDate().replace("`", "").replace("/", "-"));
			caliber.setEndDate(caliber.getEndDate().replace("`", "").replace("/", "-"));
			Date startTime = DateUtil.formatJavaDateTime(caliber.getStartDate(), "yyyy-MM-dd");
			Date endTime = DateUtil.formatJavaDateTime(caliber.getEndDate(), "yyyy-MM-dd");
			if (startTime.after(endTime)) {
				return ":开始日期在结束日起之后请重新导入!";
			}
			String caliberId = report.getReportId() + "@" + caliber.getStartDate();

			report.setSsId(ssId);
			report.setSystemFlag("Y");
			caliber.setCaliberId(caliberId);
			caliber.setReportId(report.getReportId());

			// A new report gets report and caliber inserted. For an existing caliber, cover mode
			// deletes it with its children and reinserts it, skip mode returns, and other modes
			// keep it. A caliber new to the report is fitted between neighbours: the first caliber
			// from getBeforeCalibersByStartDate gets its end date moved from the new start, and
			// the new caliber's end date is derived from the next caliber's start.
			if (reportMapper.getReportById(report.getReportId()) == null) {
				reportMapper.insertSelective(report);
				reportMapper.insertCaliber(caliber);
			} else {
				if (reportMapper.getCaliberByIdNoTemplate(caliberId) != null) {
					if (uploadType.equals(ReportConstant.UPLOAD_TYPE.beeUploadCover.toString())) {
						deleteCaliber(caliberId);
						reportMapper.insertCaliber(caliber);
					}
					if (uploadType.equals(ReportConstant.UPLOAD_TYPE.beeUploadSkip.toString())) {
						return ":历史口径已经存在，已经跳过导入！";
					}
				} else {
					List<Caliber> calibers = reportMapper.getBeforeCalibersByStartDate(report.getReportId(),caliber.getStartDate());
					List<Caliber> afterCalibers = reportMapper.getAfterCalibersByStartDate(report.getReportId(),caliber.getStartDate());
					if (calibers != null && calibers.size() > 0) {
						calibers.get(0).setEndDate(DateUtil.getOffsetDay(1, caliber.getStartDate()));
						reportMapper.updateCaliber(calibers.get(0));
					}
					if(afterCalibers != null && afterCalibers.size() >0){
						caliber.setEndDate(DateUtil.getOffsetDay(1, afterCalibers.get(0).getStartDate()));
					}
					reportMapper.insertCaliber(caliber);
				}
				workbook.removeSheetAt(workbook.getSheetIndex("<report>"));
			}
			EasyResult4FormSubmit result = uploadBeeOrExcel(workbook, caliberId, report, uploadType);
			if (!result.isSuccess()) {
				return result.getMsg();
			}
			// The parsed caliber fields are written again after the sheet import, and the caliber
			// is then released; history imports add nothing to the cell-relation list.
			reportMapper.updateCaliber(caliber);
			String rs = releaseCaliber(report.getReportId(), reportMapper.getCaliberById(caliberId));
			if (StringUtil.isEmpty(rs)) {
				return "历史制度导入成功！";
			} else {
				return rs;
			}
		} catch (Exception e) {
			logger.error("制度文件【" + zipname + "】升级时发生异常！", e);
			return "制度文件【" + zipname + "】升级时发生异常！";
		}
	}

	private String saveBee(String ssId, String zipname, InputStream in, Map map, List<Caliber> calibers4CellRel, String uploadType)
			throws IOException {
		// Imports one upgrade workbook as a system report (systemFlag Y) with the same <report>
		// parsing and checks as saveHistoryBee; the caliber id is reportId + "@" + start date, so
		// report R01 starting on day D gives "R01@D". Exceptions become a message naming the file
		// instead of propagating.
		StringBuffer buffer = new StringBuffer();
		Workbook workbook = null;
		try {
			workbook = Poi4ExcelUtil.getWorkbook(in);
			Sheet sheet = workbook.getSheet("<report>");
			Report report = new Report();
			Caliber caliber = new Caliber();
			if (sheet == null) {
				return ":中没有找到<report>信息页,请确认后重新导入!";
			}
			Position bottomStar = getBottomStar(sheet);
			Map<String, String> reportMap = null;
			if (bottomStar != null) {
				reportMap = new HashMap<String, String>();
				for (int i = 0; i < bottomStar.getRow(); i++) {
					org.apache.poi.ss.usermodel.Row nextRow = sheet.getRow(i);
					if (nextRow != null) {
						reportMap.put(String.valueOf(nextRow.getCell(0)), String.valueOf(nextRow.getCell(2)));
					}
				}
			} else {
				return ":<report>信息页中没有数据,请确认后重新导入!";
			}
			report = (Report) createBeanForMap(report, reportMap);
			caliber = (Caliber) createBeanForMap(caliber, reportMap);

			if (StringUtil.isEmpty(report.getReportId())) {
				return ":的<report>信息页中没有找到reportId的值,请确认后重新导入!";
			}
			if (StringUtil.isEmpty(caliber.getStartDate())) {
				return ":的<report>信息页中没有找到startDate的值,请确认后重新导入!";
			}
			if (StringUtil.isEmpty(caliber.getEndDate())) {
				return ":的<report>信息页中没有找到endDate的值,请确认后重新导入!";
			}
			caliber.setStartDate(caliber.getStartDate().replace("`", "").replace("/", "-"));
			caliber.setEndDate(caliber.getEndDate().replace("`", "").replace("/", "-"));
			Date startTime = DateUtil.formatJavaDateTime(caliber.getStartDate(), "yyyy-MM-dd");
			Date endTime = DateUtil.formatJavaDateTime(caliber.getEndDate(), "yyyy-MM-dd");
			if (startTime.after(endTime)) {
				return ":开始日期在结束日起之后请重新导入!";
			}
			String caliberId = report.getReportId() + "@" + caliber.getStartDate();

			report.setSsId(ssId);
			report.setSystemFlag("Y");
			caliber.setCaliberId(caliberId);
			caliber.setReportId(report.getReportId());

			if (reportMapper.getReportById(report.getReportId()) == null) {
				reportMapper.insertSelective(report);
				reportMapper.insertCaliber(caliber);
			} else if (reportMapper.getCaliberByIdNoTemplate(caliberId) != null) {
				// An existing caliber is handled by uploadType: cover deletes it with cells, rows,
				// columns and all formulas, update deletes the same but keeps custom (N) formulas,
				// and skip returns; both deleting modes reinsert the caliber row before the sheet
				// import.
				if (uploadType.equals(ReportConstant.UPLOAD_TYPE.beeUploadCover.toString())) {
					deleteCaliber(caliberId);
					reportMapper.insertCaliber(caliber);
				}
				if (uploadType.equals(ReportConstant.UPLOAD_TYPE.beeUploadUpdate.toString())) {
					// 更新模式下只清空系统公式
					deleteCaliberFormula(caliberId, "Y");
					reportMapper.insertCaliber(caliber);
				}
				if (uploadType.equals(ReportConstant.UPLOAD_TYPE.beeUploadSkip.toString())) {
					return ":口径已经存在，已经跳过更新！";
				}
			} else {
				// A caliber new to an existing report must start after the start of the first
				// caliber getCalibers returns; that caliber then has its end date moved according
				// to the new start.
				List<Caliber> list = reportMapper.getCalibers(report.getReportId());
				if (list != null && list.size() > 0) {
					for (int i = 0; i < list.size(); i++) {
						Date startTimeTemp = DateUtil.formatJavaDateTime(caliber.getStartDate(), "yyyy-MM-dd");
						Date endTimeTemp = DateUtil.formatJavaDateTime(list.get(0).getStartDate(), "yyyy-MM-dd");
						if (!startTimeTemp.after(endTimeTemp)) {
							return ":新制度口径的开始日期早于已有口径的开始日期，请修改口径重新导入";
						}
						// 上一口径的结束日期改为新口径开始日期的前一天
						list.get(0).setEndDate(DateUtil.getOffsetDay(1, caliber.getStartDate()));
						reportMapper.updateCaliber(list.get(0));
					}
				}
				reportMapper.insertCaliber(caliber);
			}
			EasyResult4FormSubmit result = uploadBeeOrExcel(workbook, caliberId, report, uploadType);
			if (!result.isSuccess()) {
				return result.getMsg() + " 制度升级失败，请检查制度！";
			}
			// 初始化货币单位和精度
			if ("Y".equals(map.get("initValue"))) {
				// With initValue Y, map must hold baseUnit and precisionNum strings that parse as
				// short and int.
				report.setBaseUnit(Short.valueOf((String) map.get("baseUnit")).shortValue());
				report.setPrecisionNum(Integer.valueOf((String) map.get("precisionNum")));
				reportMapper.updateByPrimaryKeySelective(report);
			}
			// Release runs after the sheet import so the tables and HTML follow the imported
			// columns; the caliber is queued for cell relations even when release returned an
			// error message.
			String rs = releaseCaliber(report.getReportId(), reportMapper.getCaliberById(caliberId));
			if (calibers4CellRel != null) {
				calibers4CellRel.add(caliber);
			}
			// 拷贝上一口径的公式和单元格属性
			if ("Y".equals(map.get("copyFormula")) || "Y".equals(map.get("copyReadOnly"))
					|| "Y".equals(map.get("copyPrecisionNum"))) {
				// Copy options bring custom formulas, precision or read-only settings over from
				// the previous caliber; the copy outcome text is placed before the release outcome
				// in the returned message.
				EasyResult4FormSubmit copyResult = copyFormulaAndcell(ssId, report.getReportId(), caliberId, caliber.getStartDate(), map);
				if (!copyResult.isSuccess()) {
					result.setSuccess(false);
				}
				buffer.append(copyResult.getMsg() + "  ");
			}
			if (!StringUtil.isEmpty(rs)) {
				buffer.append(rs);
			} else {
				buffer.append("制度升级成功！");
			}
			return buffer.toString();
		} catch (Exception e) {
			logger.error("制度文件【" + zipname + "】升级时发生异常！", e);
			return "制度文件【" + zipname + "】升级时发生异常！";
		}
	}

	/**
	 * 公式校验：对于解析不通过的公式，从公式库中删除
	 * @param report
	 * @param dataDate
	 * @param oldFormulas
	 * @param map
	 */
	public void checkOldFormula(jes.beehive.model.report.Report report, String dataDate, List<Formula> oldFormulas, Map map) {
		// Validates formulas against the new report definition and deletes from the formula table
		// each one whose cell does not exist there, whose evaluation reports errors, or whose
		// evaluation throws. Only formulas whose operate has save verification enabled are
		// checked, and an empty list returns at once.
		if (oldFormulas.size() <= 0) {
			return;
		}
		// Data is built without the cache for dataDate and the current login's institution, and
		// one CalcContext is reused for every formula.
		String instId = LoginManager.getLogin().getInstId();
		ReportData reportData = reportService.buildReportDataNoCache(report, dataDate, instId, new HashMap());
		CalcContext context = Engine.getContextInstance(new TaskContext(), reportData);
		Map<String, Operate> opers = reportOperateService.getAllOperateMap();
		ReportDefine reportDefine = report.getReportDefine();
		for (Formula formulaTemp : oldFormulas) {
			String rowId = formulaTemp.getRowId();
			String colId = formulaTemp.getColId();
			// A blank row or column id is replaced by the definition's first row or column for
			// positioning; on the copy only one of the two is filled, the row taking precedence.
			if (StringUtils.isEmpty(rowId)) {
				rowId = reportDefine.getFirstRow().getRowId();
			}
			if (StringUtils.isEmpty(colId)) {
				colId = reportDefine.getFirstCol().getColId();
			}

			if (!opers.get(formulaTemp.getCalcType()).isSaveVerify()) {
				// 判定一下保存校验是否开启
				continue;
			}
			// 复制公式
			Formula formula = new Formula();
			BeanUtil.copyProperties(formulaTemp, formula);
			try {

				if (StringUtil.isBlank(formula.getRowId())) {
					formula.setRowId(rowId);
				} else if (StringUtil.isBlank(formula.getColId())) {
					formula.setColId(colId);
				}
				context.setFormula(formula);
				context.setRowNum(report.getReportDefine().getRows().get(rowId).getRealRowNum());
				if (report.getReportDefine().getCell(rowId, colId) == null) {
					onlineLogService.insertOnlineLog(map.get("threadId").toString(), "reportId【" + context.getReportId() + "】,rowID【" + formulaTemp.getRowId()
							+ "】,colId【" + formulaTemp.getColId() + "】,formulaType【" + formulaTemp.getCalcType() + "】,groupId【"
							+ formulaTemp.getGroupId() + "】,content【" + formulaTemp.getContent() + "】不匹配新制度,没有拷贝!", LoginManager.getUserId());
					//cells 不存在，删除当前公式
					reportMapper.deleteFormulaByKey(formulaTemp);
				}
				context.setCell(report.getReportDefine().getCell(rowId, colId));
				ExpressEngine.calc(formula.getContent());
				// 检查解析错误信息，有则删除当前公式
				@SuppressWarnings("unchecked")
				List<String> error = (List<String>) context.get(Constant.CALC_CONTEXT_ATTR.errorMsg.name());
				if (!CollectionUtils.isEmpty(error)) {
					onlineLogService.insertOnlineLog(map.get("threadId").toString(), "reportId【" + context.getReportId() + "】,rowID【" + formulaTemp.getRowId()
							+ "】,colId【" + formulaTemp.getColId() + "】,formulaType【" + formulaTemp.getCalcType() + "】,groupId【"
							+ formulaTemp.getGroupId() + "】,content【" + formulaTemp.getContent() + "】不匹配新制度,没有拷贝!", LoginManager.getUserId());
					//解析出错，删除当前公式
					reportMapper.deleteFormulaByKey(formulaTemp);
					// The shared context's error list is cleared so the next formula's check
					// starts empty.
					error.clear();
					continue;
				}
			} catch (Exception e) {
				onlineLogService.insertOnlineLog(map.get("threadId").toString(), "reportId【" + context.getReportId() + "】,rowID【" + formulaTemp.getRowId()
						+ "】,colId【" + formulaTemp.getColId() + "】,formulaType【" + formulaTemp.getCalcType() + "】,groupId【"
						+ formulaTemp.getGroupId() + "】,content【" + formulaTemp.getContent() + "】不匹配新制度,没有拷贝!", LoginManager.getUserId());
				//解析异常，删除当前公式
				reportMapper.deleteFormulaByKey(formulaTemp);
			}
		}

	}

	@Transactional(rollbackFor = Exception.class)
	public EasyResult4FormSubmit uploadBeeOrExcel(Workbook workbook, String caliberId, Report report, String uploadType) throws IOException {
		// Imports style, then each "<operId>" formula sheet with the report's systemFlag, then the
		// template last because importTemplate removes all other sheets. Each failure flips
		// success and appends its message, and the message is set only on failure, ending with a
		// newline.
		EasyResult4FormSubmit result = new EasyResult4FormSubmit(true, "");
		List<jes.beehive.entity.design.Cell> cells = this.reportMapper.getCells(caliberId);
		List<Row> rows = this.reportMapper.getRows(caliberId);
		List<Col> cols = this.reportMapper.getCols(caliberId);
		StringBuffer msg = new StringBuffer();
		Sheet sheet = workbook.getSheet("<style>");
		if (null != sheet) {
			ImportStyle is = new ImportStyle(rows, cols, cells, this, caliberId);
			EasyResult4FormSubmit styleAjax = is.setInfoTo(sheet);
			if (!styleAjax.isSuccess()) {
				result.setSuccess(false);
				msg.append(styleAjax.getMsg());
			}
		}

		Map<String, jes.beehive.entity.design.Cell> cellMap = new HashMap<String, jes.beehive.entity.design.Cell>();
		for (jes.beehive.entity.design.Cell c : cells) {
			cellMap.put(StringUtil.safeJoin(c.getRowId(), c.getColId()), c);
		}
		for(Operate operate : getFormulaType()){
			sheet = workbook.getSheet("<" + operate.getOperId() + ">");
			if (null != sheet) {
				ImportFormula importFormula = new ImportFormula(rows, cols, cellMap, this, operate,caliberId,report.getSystemFlag(),uploadType);
				EasyResult4FormSubmit formulaAjax = importFormula.setInfoTo(sheet);
				if (!formulaAjax.isSuccess()) {
					result.setSuccess(false);
					msg.append(formulaAjax.getMsg());
				}
			}
		}
		EasyResult4FormSubmit templateAjax = importTemplate(caliberId, workbook);
		if (!templateAjax.isSuccess()) {
			result.setSuccess(false);
			msg.append("<tr><th>").append(templateAjax.getMsg()).append("</th></tr>");
		}
		if(!result.isSuccess()){
			msg.append("\n");
			result.setMsg(msg.toString());
		}
		return result;
	}

	private String saveExcel(String ssId, String zipname, InputStream in, List<Caliber> calibers, String uploadType) throws IOException {
		// Imports one plain Excel workbook as a custom report (systemFlag N). Unlike saveBee, an
		// existing caliber is deleted with all its children and reinserted whatever uploadType
		// says, and a new caliber must start after every existing caliber's start.
		Workbook workbook = null;
		try {
			workbook = Poi4ExcelUtil.getWorkbook(in);
			Sheet sheet = workbook.getSheet("<report>");
			Report report = new Report();
			Caliber caliber = new Caliber();
			if (sheet == null) {
				return ":中没有找到<report>信息页,请确认后重新导入!";
			}
			Position bottomStar = getBottomStar(sheet);
			Map<String, String> reportMap = null;
			if (bottomStar != null) {
				reportMap = new HashMap<String, String>();
				for (int i = 0; i < bottomStar.getRow(); i++) {
					org.apache.poi.ss.usermodel.Row nextRow = sheet.getRow(i);
					if (nextRow != null) {
						reportMap.put(String.valueOf(nextRow.getCell(0)), String.valueOf(nextRow.getCell(2)));
					}
				}
			} else {
				return ":<report>信息页中没有数据,请确认后重新导入!";
			}
			report = (Report) createBeanForMap(report, reportMap);
			caliber = (Caliber) createBeanForMap(caliber, reportMap);

			if (StringUtil.isEmpty(report.getReportId())) {
				return ":的<report>信息页中没有找到reportId的值,请确认后重新导入!";
			} else if (StringUtil.isEmpty(caliber.getStartDate())) {
				return ":的<report>信息页中没有找到startDate的值,请确认后重新导入!";
			} else if (StringUtil.isEmpty(caliber.getEndDate())) {
				return ":的<report>信息页中没有找到endDate的值,请确认后重新导入!";
			}
			caliber.setStartDate(caliber.getStartDate().replace("`", "").replace("/", "-"));
			caliber.setEndDate(caliber.getEndDate().replace("`", "").replace("/", "-"));
			Date startTime = DateUtil.formatJavaDateTime(caliber.getStartDate(), "yyyy-MM-dd");
			Date endTime = DateUtil.formatJavaDateTime(caliber.getEndDate(), "yyyy-MM-dd");
			if (startTime.after(endTime)) {
				return ":开始日期在结束日起之后请重新导入!";
			}
			String caliberId = report.getReportId() + "@" + caliber.getStartDate();

			report.setSsId(ssId);
			report.setSystemFlag("N");
			caliber.setCaliberId(caliberId);
			caliber.setReportId(report.getReportId());

			if (reportMapper.getReportById(report.getReportId()) == null) {
				reportMapper.insertSelective(report);
				reportMapper.insertCaliber(caliber);
			} else {
				if (reportMapper.getCaliberByIdNoTemplate(caliberId) != null) {
						deleteCaliber(caliberId);
						reportMapper.insertCaliber(caliber);
				} else {
					List<Caliber> list = reportMapper.getCalibers(report.getReportId());
					if (list != null && list.size() > 0) {
						for (int i = 0; i < list.size(); i++) {
							Date startTimeTemp = DateUtil.formatJavaDateTime(caliber.getStartDate(), "yyyy-MM-dd");
							Date endTimeTemp = DateUtil.formatJavaDateTime(list.get(i).getStartDate(), "yyyy-MM-dd");
							if (!startTimeTemp.after(endTimeTemp)) {
								return ":开始日期大于已有口径的开始日期，请修改口径重新导入";
							}

							list.get(0).setEndDate(DateUtil.getOffsetDay(1, caliber.getStartDate()));
							reportMapper.updateCaliber(list.get(0));
						}
					}
					reportMapper.insertCaliber(caliber);
				}
			}
			EasyResult4FormSubmit result = uploadBeeOrExcel(workbook, caliberId, report, uploadType);
			if (!result.isSuccess()) {
				return result.getMsg();
			}
			// The caliber joins the caller's list only after a completed sheet import; an empty
			// return means import and release both succeeded.
			String rs = releaseCaliber(report.getReportId(), reportMapper.getCaliberById(caliberId));
			calibers.add(caliber);
			StringBuffer buffer = new StringBuffer();
			if (!StringUtil.isEmpty(rs)) {
				buffer.append(rs);
			}
			return buffer.toString();
		} catch (Exception e) {
			logger.error("制度文件【" + zipname + "】升级时发生异常！", e);
			return "制度文件【" + zipname + "】升级时发生异常！";
		}
	}

	/**
	 * 
	 * @Title: copyFormulaAndcell
	 * @Description: 复制新制度所依赖的上一口径的非系统公式和单元格属性
	 * @param ssId
	 * @param reportId
	 * @param newCaliberId
	 * @param startDateStr
	 * @param map
	 * @return
	 */
	@Transactional
	public EasyResult4FormSubmit copyFormulaAndcell(String ssId, String reportId, String newCaliberId, String startDateStr, Map map) {
		EasyResult4FormSubmit result = new EasyResult4FormSubmit();
		try {
			// The previous caliber is looked up with getCaliber for the date
			// DateUtil.getOffsetDay(1, startDateStr) gives; without one the result fails with a
			// blank message and nothing is copied.
			String endDate = DateUtil.getOffsetDay(1, startDateStr);
			Caliber old = reportMapper.getCaliber(reportId, endDate);
			if (old == null) {
				result.setSuccess(false);
				result.setMsg(" ");
				return result;
			}
			if ("Y".equals(map.get("copyFormula"))) {
				List<Formula> copyErrorMsg = new ArrayList<Formula>();
				// This formula list is fetched before the bulk insert below and is what
				// checkOldFormula later validates and prunes.
				List<Formula> formulaList = reportMapper.getOldFormulas(newCaliberId, old.getCaliberId());

				jes.beehive.model.report.Report reportObj = reportService.getReportFromDB(newCaliberId);
				String newId = escapeSql(newCaliberId);
				String oldId = escapeSql(old.getCaliberId());
				// 拷贝口径公式
				StringBuffer sql = new StringBuffer("INSERT INTO beehive_formula (");
				// The INSERT ... SELECT copies the old caliber's custom (SYSTEM_FLAG N) formulas
				// under the new id when their position exists in the new caliber (row and column,
				// or a row-only or column-only formula whose row or column exists), no formula
				// with the same position, CALC_TYPE and GROUP_ID is already there, and the target
				// cell is not marked IN_REPORT N. Ids are quote-escaped before being embedded.
				sql.append("CALIBER_ID, ROW_ID, COL_ID, CALC_TYPE, GROUP_ID, ");
				sql.append("NEED_MEMO, SYSTEM_FLAG, ENABLED, CONTENT, CONTENT_DESC) ");
				sql.append("SELECT   '").append(newId).append("' as CALIBER_ID , a.ROW_ID, a.COL_ID, ");
				sql.append("a.CALC_TYPE, a.GROUP_ID, a.NEED_MEMO, a.SYSTEM_FLAG, a.ENABLED, a.CONTENT, a.CONTENT_DESC  ");
				sql.append(" FROM beehive_formula  a where a.CALIBER_ID='").append(oldId).append("' ");
				sql.append("and a.SYSTEM_FLAG='N' ");
				sql.append(" and (   ");
				sql.append("    (      a.ROW_ID in(SELECT ROW_ID FROM beehive_row where CALIBER_ID='").append(newId).append("') ");
				sql.append("      and  a.COL_ID in(SELECT COL_ID FROM beehive_column where CALIBER_ID='").append(newId).append("') ) ");
				sql.append("   or  (      a.ROW_ID in(SELECT ROW_ID FROM beehive_row where CALIBER_ID='").append(newId).append("') ");
				sql.append("      and  a.COL_ID is null ) ");
				sql.append("    or  ");
				sql.append("    (      a.ROW_ID is null ");
				sql.append("      and  a.COL_ID in(SELECT COL_ID FROM beehive_column where CALIBER_ID='").append(newId).append("') ) ");
				sql.append(" )   ");
				sql.append(" and  not exists (SELECT * FROM beehive_formula b where  b.CALIBER_ID='").append(newId).append("'");
				sql.append("          and ( (a.ROW_ID=b.ROW_ID and a.COL_ID=b.COL_ID ) ");
				sql.append("          or (a.COL_ID is null and  b.COL_ID is null and b.ROW_ID =  a.ROW_ID)  ");
				sql.append("          or (a.ROW_ID is null and b.ROW_ID is null and b.COL_ID =  a.COL_ID )  )");
				sql.append("          and a.CALC_TYPE=b.CALC_TYPE and a.GROUP_ID=b.GROUP_ID)");
				sql.append(" and  not exists (SELECT * FROM beehive_cell c where  c.CALIBER_ID='").append(newId)
						.append("'").append(" and a.ROW_ID=c.ROW_ID and a.COL_ID=c.COL_ID  and c.IN_REPORT='N')");
				jdbcSupportDAO.executeSql(sql.toString());

				// 解析公式是否合法
				checkOldFormula(reportObj, startDateStr, formulaList, map);
		        
			    result.setMsg(" 上一口径存在，拷贝公式成功！");
			}
			// Precision and read-only copying update the new caliber's rows, columns and cells
			// from the old caliber through the mapper.
			if ("Y".equals(map.get("copyPrecisionNum"))) {
				this.reportMapper.updateRowPrecisionNum(old.getCaliberId(), newCaliberId);
				this.reportMapper.updateColPrecisionNum(old.getCaliberId(), newCaliberId);
				this.reportMapper.updateCellPrecisionNum(old.getCaliberId(), newCaliberId);
			}
			if ("Y".equals(map.get("copyReadOnly"))) {
				this.reportMapper.updateRowReadOnly(old.getCaliberId(), newCaliberId);
				this.reportMapper.updateColReadOnly(old.getCaliberId(), newCaliberId);
				this.reportMapper.updateCellReadOnly(old.getCaliberId(), newCaliberId);
			}
			// Old cells absent from the new caliber are then inserted as copies with the new
			// caliber id, so cell-level settings without a matching new cell are carried over as
			// well.
			if ("Y".equals(map.get("copyPrecisionNum")) || "Y".equals(map.get("copyReadOnly"))) {
					// 拷贝新口径中不存在的单元格
					List<jes.beehive.entity.design.Cell> history = this.reportMapper.getCells(old.getCaliberId());
					for (jes.beehive.entity.design.Cell c : history) {
						jes.beehive.entity.design.Cell newCell = this.reportMapper.getCell(newCaliberId, c.getRowId(), c.getColId());
						if (newCell == null) {
							newCell = new jes.beehive.entity.design.Cell();
							BeanUtil.copyProperties(c, newCell);
							newCell.setCaliberId(newCaliberId);
							this.reportMapper.insertCell(newCell);
						}
					}
			}

			result.setSuccess(true);
			return result;
		} catch (Exception e) {
			result.setSuccess(false);
			result.setMsg(e.toString());
			return result;
		}

	}

	/**
	 * 清空公式
	 * @param datas
	 */
	@Transactional(rollbackFor = Exception.class)
	public void clearFormulas(final List<Formula> datas) {
		// Deletes each formula by its key in one batch.
		this.mybatisBatchDAO.execute(ReportMapper.class, new BatchHandler<ReportMapper, Formula>() {
			public List<Formula> getDatas() {
				return datas;
			}

			public void doIt(ReportMapper mapper, Formula data) {
				mapper.deleteFormulaByKey(data);
			}
		});
	}

	/**
	 * 批量生成公式描述
	 * 
	 * @param onlineThreadId
	 * @param reportIds
	 */
	public void batchCreateFmlDesc(String onlineThreadId, List<String> reportIds) {
		// For every caliber of each report, formulas of the five listed types without a
		// description get one from createFormulaDesc with the caliber's start date; copies
		// carrying it are batch-updated once per report, and existing descriptions are left alone.
		onlineLogService.insertOnlineLog(onlineThreadId, "开始生成公式描述！", LoginManager.getUserId());

		for (final String reportId : reportIds) {
			List<Formula> lst = new LinkedList<Formula>();
			// 查询口径公式
			List<Caliber> calibers = this.reportMapper.getCalibers(reportId);
			for (Caliber caliber : calibers) {
				final String caliberId = caliber.getCaliberId();
				jes.beehive.model.report.Report report = reportService.getReportFromDB(caliberId);
				String[] groups = new String[] { "calc", "verify", "warning", "calc_reports", "total" };

				for (String groupStr : groups) {
					Map<FormulaKey, Formula> formulas = report.getReportDefine().getFormulasByType(groupStr);
					if (null == formulas) {
						continue;
					}
					for (Formula formula : formulas.values()) {
						if (StringUtil.isBlank(formula.getContentDesc())) {
							String desc = createFormulaDesc(caliber.getStartDate(), caliberId, formula.getContent());
							Formula newFormula = new Formula();
							BeanUtils.copyProperties(formula, newFormula);
							newFormula.setContentDesc(desc);
							lst.add(newFormula);
						}
					}
				}
			}

			this.mybatisBatchDAO.execute(ReportMapper.class, new BatchHandler<ReportMapper, Formula>() {
				public List<Formula> getDatas() {
					return lst;
				}

				public void doIt(ReportMapper mapper, Formula data) {
					mapper.updateFormula(data);
				}
			});
			onlineLogService.insertOnlineLog(onlineThreadId, reportId + "生成公式描述完成！", LoginManager.getUserId());
		}
		onlineLogService.insertOnlineLog(onlineThreadId, "生成公式描述结束！", LoginManager.getUserId());
	}

	/**
	 * 
	 * @Title: createCellRelForCalibers
	 * @Description: 创建口径list中各个口径的cellrel信息，返回最后一个口径的解析错误信息
	 * @param calibers
	 * @return List<String>
	 */
	public List<String> createCellRelForCalibers(List<Caliber> calibers) {
		// Builds relations for every caliber but keeps only the last call's errors: with three
		// calibers where only the first fails, the result is empty. A null or empty list gives an
		// empty result.
		List<String> errorMsg = new ArrayList<String>();
		if ((calibers != null) && calibers.size() > 0) {
			for (Caliber caliber : calibers) {
				errorMsg = createCellRel(caliber);
			}
		}
		return errorMsg;
	}

	/**
	 * 创建指定口径的cellrel的关联信息
	 * 
	 * @return 公式解析错误信息
	 */
	public List<String> createCellRel(final Caliber caliber) {

		// Rebuilds beehive_cell_rel for one caliber: rows whose date range contains the caliber's
		// start date are deleted, each calc, verify and warning formula is evaluated to collect
		// the cells it reads, and the distinct relations are batch-inserted with the caliber's
		// start and end dates. Evaluation errors are collected per formula and returned, not
		// thrown.
		String sql = "INSERT INTO beehive_cell_rel (REPORT_ID, CELL_ID, REPORT_REL, CELL_REL, CALC_TYPE, GROUP_ID, START_DATE, END_DATE) VALUES(?, ?, ?, ?, ?, ?, ?, ?)";
		String sqlDelete = "DELETE FROM beehive_cell_rel WHERE REPORT_ID=? AND ? BETWEEN START_DATE AND END_DATE";
		String reportId = caliber.getReportId();
		String endDate = caliber.getEndDate();
		// Eight VARCHAR types match the insert's placeholders; the BatchSqlUpdate sends every 1000
		// queued rows, and flush() at the end sends the rest.
		int[] paramTypes = new int[] { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR };
		// 批量插入单元格关联信息
		final BatchSqlUpdate batchInsert = new BatchSqlUpdate(JdbcSupportDAO.getJdbcTemplate().getDataSource(), sql, paramTypes, 1000);

		final List<String> errorMsg = new ArrayList<String>();

		final String instId = LoginManager.getLogin().getInstId();
		// 删除口径起始日期所在区间内已有的关联信息
		JdbcSupportDAO.getJdbcTemplate().update(sqlDelete, new Object[] { reportId, caliber.getStartDate() });

		Set<String> relKeys = new HashSet<String>();

		jes.beehive.model.report.Report report = reportService.getReport(reportId, endDate);

		// Reports whose batch value is 9 or more get no relations; the delete above has already
		// run for them.
		if (report.getReportBatch() >= 9) {
			return errorMsg;
		}
		// Data is built for the caliber's end date with batch and record modes switched on; the
		// results list placed in the context before each evaluation is then read for the
		// referenced cells.
		ReportData reportData = reportService.buildReportDataNoCache(report, endDate, instId, new HashMap());
		CalcContext context = Engine.getContextInstance(new TaskContext(), reportData);
		context.setBatch(true);
		context.setRecord(true);
		ReportDefine reportDefine = report.getReportDefine();
		//只遍历三种存在关联性信息的公式类型即可
		String[] groups = new String[] { "calc", "verify", "warning" };

		for (String groupStr : groups) {

			Collection<Formula> formulaList = null;
			Map<FormulaKey, Formula> formulas = null;

			// 校验公式中行编码或列编码为空的按整行整列展开
			if (ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_VERIFY.equals(groupStr)) {
				// Verify formulas come straight from the mapper and are expanded: one without a
				// row id becomes a copy per definition row, one without a column id a copy per
				// column. Example: a column-only formula on C2 in a report with rows R1 and R2
				// becomes formulas keyed (R1, C2) and (R2, C2).
				List<Formula> items = reportMapper.getVerifyFormulas(caliber.getCaliberId());
				formulas = new HashMap<FormulaKey, Formula>();
				for (Formula formula : items) {
					if (StringUtils.isEmpty(formula.getRowId())) {
						for (Row row : reportDefine.getRowValues()) {
							FormulaKey key = new FormulaKey();
							BeanUtil.copyProperties(formula, key);
							key.setRowId(row.getRowId());
							Formula tempFormula = new Formula();
							BeanUtil.copyProperties(formula, tempFormula);
							tempFormula.setRowId(row.getRowId());
							formulas.put(key, tempFormula);
						}
					} else if (StringUtils.isEmpty(formula.getColId())) {
						for (Col col : reportDefine.getColValues()) {
							FormulaKey key = new FormulaKey();
							BeanUtil.copyProperties(formula, key);
							key.setColId(col.getColId());
							Formula tempFormula = new Formula();
							BeanUtil.copyProperties(formula, tempFormula);
							tempFormula.setColId(col.getColId());
							formulas.put(key, tempFormula);
						}
					} else {
						FormulaKey key = new FormulaKey();
						BeanUtil.copyProperties(formula, key);
						formulas.put(key, formula);
				}
				}
			} else {
				formulas = report.getReportDefine().getFormulasByType(groupStr);
			}

			// Cross-report formulas (calc_reports) are merged into the calc group, so their
			// relations are stored under type calc; a calc_reports key equal to a calc key
			// replaces that entry.
			boolean isCalcGroup = ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_CALC.equals(groupStr);
			if (isCalcGroup) {
				Map<FormulaKey, Formula> tempMap = report.getReportDefine().getFormulasByType("calc_reports");
				if (null == formulas) {
					// 如果公式集合为空，则新建集合
					formulas = new HashMap<FormulaKey, Formula>();
				}
				// 合并跨报表计算公式
				if (!CollectionUtils.isEmpty(tempMap)) {
					formulas.putAll(tempMap);
				}
			}

			if (null == formulas || 0 == formulas.size()) {
				continue;
			}

			formulaList = formulas.values();

			for (Formula formulaObj : formulaList) {
				List<CalcResult> results = new ArrayList<CalcResult>();
				context.putValue(Constant.CALC_CONTEXT_ATTR.calcResult.name(), results);
				Formula formula = new Formula();
				BeanUtil.copyProperties(formulaObj, formula);
				String rowId = formula.getRowId();
				String colId = formula.getColId();

				try {
					context.setFormula(formula);
					// A blank row or column id is set to the definition's first row or column for
					// positioning; when rowId is blank only the row is filled.
					if (StringUtil.isBlank(rowId)) {
						formula.setRowId(rowId = reportDefine.getRowValues().iterator().next().getRowId());
					} else if (StringUtil.isBlank(colId)) {
						formula.setColId(colId = reportDefine.getColValues().iterator().next().getColId());
					}
					context.setRowNum(reportDefine.getRows().get(rowId).getRealRowNum());
					context.setCell(reportDefine.getCell(rowId, colId));

					ExpressEngine.calc(formula.getContent());
					for (CalcResult e : results) {
						// Results lacking either row or column are skipped, as are references to
						// the formula's own cell in the same report.
						if (e.getRow() == null || e.getCol() == null) {
							//仅保存存在显式行列关联的关系，过滤掉全行列关系信息
							continue;
						}
						if (reportId.equals(e.getReportId()) && rowId.equals(e.getRow().getRowId()) && colId.equals(e.getCol().getColId())) {
							continue;
						}

						String tempGroupStr = formula.getGroupId();

						// 计算公式关联非本期数据时群组记为2
						if (isCalcGroup && !endDate.equals(e.getDataDate())) {
							// The group in the key is the formula's group id, except that a calc
							// reference to a different data date is stored with group "2".
							tempGroupStr = "2";
						}
						// Key layout is reportId@row#col@refReport@refRow#refCol@type@group;
						// R@R1#C2@S@R3#C4@calc@1 splits into REPORT_ID R, CELL_ID R1#C2,
						// REPORT_REL S, CELL_REL R3#C4, CALC_TYPE calc, GROUP_ID 1. The HashSet
						// drops duplicates found by different formulas.
						relKeys.add(reportId + "@" + rowId + "#" + colId + "@" + e.getReportId() + "@" + e.getRow().getRowId() + "#" + e.getCol().getColId() + "@" + groupStr + "@" + tempGroupStr);
					}
				} catch (Exception e) {
					logger.warn("createCellRel(String[] caliberIds)", e);
					errorMsg.add("\nreportId【" + report.getReportId() + "】，rowId【" + rowId + "】，colId【" + colId + "】，formulaType【" + groupStr + "】，groupId【"
							+ formula.getGroupId() + "】公式解析失败！");
				}
			}
		}

		for (String relKeyStr : relKeys) {

			String[] cellIds = relKeyStr.split("@");
			// Relations to a report that getReport cannot find at the caliber's end date are not
			// stored.
			if (null == reportService.getReport(cellIds[2], endDate)) {
				continue;
			}

			// 插入关联信息
			batchInsert.update(new Object[] { cellIds[0], cellIds[1], cellIds[2], cellIds[3], cellIds[4], cellIds[5], caliber.getStartDate(), caliber.getEndDate() });
		}
		batchInsert.flush();
		return errorMsg;
	}

	
	/**
	 * 
	 * @Title: createFormulaDesc
	 * @Description: 创建形式化公式描述
	 * @param startDate
	 * @param caliberId
	 * @param content
	 * @return String
	 */
	public String createFormulaDesc(String startDate, String caliberId, String content) {
		return FunctionParserService.createDesc(content, startDate, caliberId);
	}

	/**
	 * 根据map中的值设置对象属性
	 * @param obj
	 * @param map
	 * @return
	 * @throws Exception
	 */
	public Object createBeanForMap(Object obj, Map<String, String> map) throws Exception {
		// Fills obj through public setters named after its own declared fields, ignoring inherited
		// ones: field startDate uses setStartDate with the field's exact type. Absent or empty map
		// values leave the field unchanged; a non-empty value for a field without such a public
		// setter makes getMethod throw, which the importers turn into a failure message.
		Class<?> classType = obj.getClass();
		Field[] fields = classType.getDeclaredFields();

		for (Field field : fields) {
			String fieldName = field.getName();
			Class<?> fieldType = field.getType();

			String firstLetter = fieldName.substring(0, 1).toUpperCase();
			String setMethodName = "set" + firstLetter + fieldName.substring(1);
			if (map.containsKey(fieldName) && StringUtils.isNotEmpty(map.get(fieldName))) {
				Method setMethod = classType.getMethod(setMethodName, new Class[] { fieldType });
				setMethod.invoke(obj,
						new Object[] { convertCompatibleType(map.get(fieldName), fieldType) });
			}
		}
		return obj;
	}
	
	public Object convertCompatibleType(Object value, Class<?> targetType) {
		// Values already assignable are returned unchanged; a primitive target never matches here,
		// so strings for int or short fields go through the conversions below. Example: "12" for a
		// short field gives Short 12, "yes" for a boolean gives false since only "true" in any
		// case parses as true, and a non-numeric string for a number throws NumberFormatException.
		// Unhandled combinations return the value unchanged.
		String jsonFormat = "yyyy-MM-dd HH:mm:ss";
		if(value == null || targetType == null || targetType.isAssignableFrom(value.getClass())) {
			return value;
		}
		if(value instanceof String) {
			String stringValue = (String) value;
			// A char target needs exactly one character, otherwise IllegalArgumentException is
			// thrown.
			if(char.class.equals(targetType) || Character.class.equals(targetType)) {
				if(stringValue.length() != 1) {
					throw new IllegalArgumentException(String.format("CAN NOT convert String(%s) to char! when convert String to char, the String MUST only 1 char.", stringValue));
				}
				return stringValue.charAt(0);
			} else if(targetType.isEnum()) {
				return Enum.valueOf((Class<Enum>)targetType, stringValue);
			} else if(targetType == BigInteger.class) {
				return new BigInteger(stringValue);
			} else if(targetType == BigDecimal.class) {
				return new BigDecimal(stringValue);
			} else if(targetType == Short.class || targetType == short.class) {
				return new Short(stringValue);
			}else if(targetType == Integer.class || targetType == int.class) {
				return new Integer(stringValue);
			}else if(targetType == Long.class || targetType == long.class) {
				return new Long(stringValue);
			} else if(targetType == Double.class || targetType == double.class) {
				return new Double(stringValue);
			} else if(targetType == Float.class || targetType == float.class) {
				return new Float(stringValue);
			} else if(targetType == Byte.class || targetType == byte.class) {
				return new Byte(stringValue);
			} else if(targetType == Boolean.class || targetType == boolean.class) {
				return new Boolean(stringValue);
			} else if(targetType == Date.class){
				// Dates are parsed with the full yyyy-MM-dd HH:mm:ss pattern; a bare date string
				// fails and is rethrown as IllegalStateException.
				try {
					    SimpleDateFormat sdf = new SimpleDateFormat(jsonFormat); 
				        return sdf.parse(stringValue);
				}catch(ParseException e){
					throw new IllegalStateException("Failed to parse date "+value+" by format "+jsonFormat+", cause: "+e.getMessage(),e);
				}
			}
		}else if(value instanceof Number) {
			// Numbers are narrowed or widened with the Number accessors; BigInteger goes through
			// longValue, BigDecimal through doubleValue, and a Date target reads the number as
			// epoch milliseconds.
			Number number = (Number) value;
			if(targetType == byte.class || targetType == Byte.class) {
				return number.byteValue();
			} else if(targetType == short.class || targetType == Short.class) {
				return number.shortValue();
			} else if(targetType == int.class || targetType == Integer.class) {
				return number.intValue();
			} else if(targetType == long.class || targetType == Long.class) {
				return number.longValue();
			} else if(targetType == float.class || targetType == Float.class) {
				return number.floatValue();
			} else if(targetType == double.class || targetType == Double.class) {
				return number.doubleValue();
			} else if(targetType == BigInteger.class) {
				return BigInteger.valueOf(number.longValue());
			} else if(targetType == BigDecimal.class) {
				return BigDecimal.valueOf(number.doubleValue());
			} else if(targetType == Date.class) {
				return new Date(number.longValue());
			}
		}
		return value;
	}

	public static void main(String[] args){  
		String regex = "\\s*v(.+?)";
		String input = "v()+v(\"11\",\"112\")";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(input);
		String returnString = null;
		while (m.find()) {
			returnString = m.group();
		}
		
		Integer i = new Integer("2.2");
		System.out.println(i);
	}
}
