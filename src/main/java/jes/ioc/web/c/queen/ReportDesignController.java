/*
 * Serves the screens and Ajax calls for designing reports: it lists reports, imports and exports
 * Excel templates per caliber, and edits report, caliber, row, column, cell, formula and
 * department-cell definitions. It also previews calculation, verification and initialisation runs,
 * and releases reports one at a time or in batches. Most handlers read the caliber through
 * ReportMapper or the built report through ReportService, hand persistence to ReportDesignService,
 * and write an AuditLog entry after a change. Pages are made by merging scripts under VM_PATH with
 * one shared map, so a later template can use values put into the map earlier. Batch jobs and the
 * file uploads return a random UUID string as the result message, and the same string is passed to
 * the service as the run's id.
 */
package jes.ioc.web.c.queen;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import jes.beehive.entity.Operate;
import jes.beehive.entity.design.Caliber;
import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.DeptCell;
import jes.beehive.entity.design.Formula;
import jes.beehive.entity.design.Report;
import jes.beehive.entity.design.Row;
import jes.beehive.model.Constant;
import jes.beehive.model.report.ReportDefine;
import jes.beehive.model.report.ReportGlobalConfig;
import jes.beehive.model.report.cell.Cell;
import jes.beehive.model.report.cell.CellKey;
import jes.beehive.model.report.cell.CellValue;
import jes.beehive.model.report.reportdata.ReportData;
import jes.beehive.mvel.context.CalcContext;
import jes.beehive.mvel.context.TaskContext;
import jes.beehive.mvel.engine.Engine;
import jes.beehive.mvel.function.ExpressEngine;
import jes.beehive.mvel.function.ExpressModel;
import jes.beehive.mvel.function.MultiColMaps;
import jes.beehive.tools.FrequenceModel;
import jes.ioc.dao.beehive.ReportMapper;
import jes.ioc.s.beehive.ReportOperateService;
import jes.ioc.s.beehive.ReportService;
import jes.ioc.s.beehive.SubSystemService2;
import jes.ioc.s.queen.ReportDesignService;
import jes.pub.entity.AuditLog;
import jes.pub.entity.Inst;
import jes.pub.model.EasyResult4FormSubmit;
import jes.pub.model.ExtJsForm4LoadData;
import jes.pub.model.TreeModel;
import jes.pub.runtime.JesConfig;
import jes.pub.runtime.Login;
import jes.pub.runtime.LoginManager;
import jes.queen.model.ReportConstant;
import jes.queen.model.ReportControl;
import jes.queen.tools.CellStyleTDHandler;
import jes.queen.tools.ChooseTDHandler;
import jes.queen.tools.DesignTDHandler;
import jes.queen.tools.EditTDHandler;
import jes.queen.tools.ReleaseTRHandler;
import jes.queen.tools.ViewDeptCellTDHandler;
import jes.queen.tools.ViewFormulaTDHandler;
import jes.subsystem.dao.DictionaryMapper;
import jes.subsystem.dao.InstMapper;
import jes.subsystem.dao.SummaryRelaMapper;
import jes.subsystem.s.AsynRunner;
import jes.subsystem.s.AuditLogService;
import jes.subsystem.s.DictionaryService;
import jes.subsystem.s.MessagesSupport;
import jes.tools.frequence.Frequence;
import jes.tools.frequence.FrequenceType;
import jes.tools.zip.ZipOutputStream4POI;
import jes.utils.BeanUtil;
import jes.utils.DateUtil;
import jes.utils.Poi4ExcelUtil;
import jes.utils.StringUtil;
import jes.utils.StringUtils;
import jes.utils.TextTemplateUtil;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.tools.zip.ZipEntry;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class ReportDesignController {

	private static final Logger logger = Logger
			.getLogger(ReportDesignController.class);
	@Autowired
	private ReportMapper reportMapper;
	@Autowired
	private ReportService reportService;
	@Autowired
	private ReportDesignService reportDesignService;
	@Autowired
	private ReportOperateService reportOperateService;
	@Autowired
	private DictionaryMapper dictionaryMapper;
	@Autowired
	private InstMapper instMapper;
	@Autowired
	private SubSystemService2 subSystemService2;
	@Autowired
	private AuditLogService auditLogService;
	@Autowired
	private SummaryRelaMapper summaryRelaMapper;
	/**
	 * Classpath prefix for the script templates merged into pages. Every template path in this
	 * controller is built from it except the online log window, which is read from its own folder.
	 */
	public static final String VM_PATH = "jes/queen/vm/";
	/**
	 * Runs batch release and batch formula-description jobs off the request thread. See
	 * batchReportRelease for how the login is carried into the worker.
	 */
	@Autowired
	AsynRunner asynRunner;

	/**
	 * Replaces the injected design service, so the controller can also be wired by hand instead of
	 * only by autowiring.
	 */
	public void setReportDesignService(ReportDesignService reportDesignService) {
		this.reportDesignService = reportDesignService;
	}

	/**
	 * 跳转到报表定义页面
	 * 
	 * @param modelMap
	 * @param ssId
	 *            子系统ID
	 * @return
	 */
	@RequestMapping(value = "reportDesignList.do", params = "f=*.R0101.query")
	public String reportDesignList(ModelMap modelMap,
			@RequestParam("ssId") String ssId) {
		// One map collects the subsystem id, the frequency list, the button flags and the caliber
		// end dates, and it is handed to each template merge in turn. The upload and online-log
		// window scripts are merged first and stored back into the map, so the main list script
		// can embed them.
		Map map = new HashMap();
		map.put("ssId", ssId);
		//查询子系统的频度
		map.put("freqList", StringUtil.jsonFromObject(FrequenceModel.getFreqs(ssId)));
		//查询按钮权限
		Map buttons =ReportControl.getControlMap();
		// Button flags are copied only when the control map exists. Otherwise those five keys are
		// absent and the template sees no value for them.
		if(buttons!=null){
			map.put("addReport", buttons.get("addReport"));
			map.put("uploadReport", buttons.get("uploadReport"));
			map.put("newReport", buttons.get("newReport"));
			map.put("makeExcel", buttons.get("makeExcel"));
			map.put("excelUpload", buttons.get("excelUpload"));
		}
		//口径截止日期
		map.put("endDateList",StringUtil.jsonFromObject(reportDesignService.getCaliberEndDate(ssId)));
		map.put("uploadWin", TextTemplateUtil.mergingByClassPath(
				VM_PATH + "uploadWin.js", map));
		map.put("onlineLogWin", TextTemplateUtil.mergingByClassPath(
				"jes/beehive/vm/onlineLogWin.js", map));
		String jsContent = TextTemplateUtil.mergingByClassPath(
				VM_PATH + "reportDesignList.js",
				map);
		modelMap.put("content", jsContent);
		return "nojspDownload";
	}

	/**
	 * 分页查询报表清单
	 * 
	 * @param start
	 *            起始行
	 * @param limit
	 *            每页行数
	 * @param keyWordMap
	 *            查询条件
	 * @return
	 */
	@RequestMapping(value = "getReportDesignList.ajax", params = "f=*.R0101.query")
	@ResponseBody
	public Map<String, Object> getReportDesignList(
			@RequestParam("start") int start, @RequestParam("limit") int limit,
			@RequestParam HashMap<String, String> keyWordMap) {
		// The page rows and the total count come from two separate service calls with the same
		// arguments. This lets the grid page through the data while still knowing the full size.
		HashMap<String, Object> reportListMap = new HashMap<String, Object>();
		List reportList = reportDesignService.getReportByPage(start, limit,
				keyWordMap);
		int totalProperty = reportDesignService.getReportCount(start, limit,
				keyWordMap);
		reportListMap.put("datas", reportList);
		reportListMap.put("total", totalProperty);
		return reportListMap;
	}

	/**
	 * 报表模板导入(上传新报表)
	 * 
	 * @param file
	 *            导入的文件
	 * @param reportId
	 *            报表编号
	 * @param startDate
	 *            开始日期
	 * @param ssId
	 *            子系统ID
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "uploadReportTemplet.do", method = RequestMethod.POST, params = "f=*.R0101.upload")
	@ResponseBody
	public String uploadReportTemplet(
			@RequestParam(value = "file", required = false) MultipartFile file,
			@RequestParam("reportId") String reportId,
			@RequestParam("startDate") String startDate,
			@RequestParam("ssId") String ssId, HttpServletResponse response) {
		// result stays null until insertExcelTemplate returns. The catch block uses that to tell
		// whether a report row already exists and has to be removed.
		EasyResult4FormSubmit result = null;
		// A missing or zero-byte file skips all database work and returns the generic import
		// failure message.
		if (null != file && 0 < file.getSize()) {
			try {
				// The new report gets fixed defaults (batch 0, base unit 4, monthly frequency "M",
				// tolerance 0, precision 2, system flag N, not in use) and the creating user from
				// the current login. Its name is the report id plus the localised "new report"
				// label.
				Report report = new Report();
				report.setReportId(reportId);
				report.setReportName(reportId
						+ "_"
						+ MessagesSupport
								.getMessage(
										"queen.src.jes.ioc.web.c.queen.ReportDesignController.xjbb",
										null, "新建报表", null));
				report.setReportBatch(Short.valueOf("0"));
				report.setBaseUnit(4);
				report.setReportFreqence("M");
				report.setLengthFlag("N");
				report.setTolerance(0.0);
				report.setSaveType("R");
				report.setSsId(ssId);
				report.setPrecisionNum(2);
				report.setNeedTotalVerify("Y");
				report.setSystemFlag("N");
				report.setCreateUser(LoginManager.getLogin().getUserId());
				report.setUsingFlag(Constant.WHETHER.N.toString());
				// The first caliber starts at the requested date and ends at 2099-12-31.
				// makeCaliberId is called only after the report id and start date are set, the
				// same order setCaliber uses.
				Caliber caliber = new Caliber();
				caliber.setReportId(reportId);
				caliber.setStartDate(startDate);
				caliber.makeCaliberId();
				caliber.setEndDate("2099-12-31");
				// 日志记录
				AuditLog auditlog = new AuditLog();
				auditlog.setOperType(MessagesSupport
						.getMessage(
								"queen.src.jes.ioc.web.c.queen.ReportDesignController.xjbb",
								null, "新建报表", null));
				auditlog.setOperDateTime(DateUtil.getNowTime());
				auditlog.setOperUser(LoginManager.getUserId());
				auditlog.setOperObject("BEEHIVE_REPORT");
				auditlog.setSsId(ssId);
				StringBuffer text = new StringBuffer();
				text.append(MessagesSupport.getMessage(
						"queen.src.jes.ioc.web.c.queen.ReportDesignController.bbid",
						null, "报表ID:", null)
						+ reportId)
						.append(MessagesSupport
								.getMessage(
										"queen.src.jes.ioc.web.c.queen.ReportDesignController.kjid",
										null, "口径ID:", null)
								+ caliber.getCaliberId())
						.append(";"
								+ MessagesSupport
										.getMessage(
												"queen.src.jes.ioc.web.c.queen.ReportDesignController.xjlbb",
												null, "新建了报表!", null));
				auditlog.setOperObjectKey(text.toString());
				// Creation has two steps: first insert the report and its caliber, then parse the
				// uploaded workbook into them with scope "all" and the newUpload type.
				result = reportDesignService.insertExcelTemplate(report,
						caliber);
				// If the insert fails, its result is returned as is and nothing is logged.
				if (!result.isSuccess()) {
					text.append(result.getMsg());
					return StringUtil.jsonFromObject(result);
				} else {
					String type = ReportConstant.UPLOAD_TYPE.newUpload.toString();
					result = reportDesignService.uploadQuick(
							file.getInputStream(), caliber.getCaliberId(),
							"all", report, type);
					// A failed parse deletes the report just inserted, so no half-built report is
					// left. The audit entry is still written, with the failure message appended to
					// its content.
					if (!result.isSuccess()) {
						text.append(result.getMsg());
						// 删除报表
						reportDesignService.deleteReport(reportId);
					}
					auditlog.setOperContent(text.toString());
					auditLogService.addAuditLog(auditlog);
				}
			} catch (Exception e) {
				logger.error("报表模板导入解析失败:", e);
				// Coming here with a successful result means the insert worked and a later step
				// threw, so the new report is removed. If the insert itself threw, result is still
				// null and nothing is deleted. The client then gets the generic parse-failure
				// message.
				if (null != result && result.isSuccess()) reportDesignService.deleteReport(reportId); // 导入失败，删除已建的报表
				result = new EasyResult4FormSubmit(
						false,
						MessagesSupport
								.getMessage(
										"queen.src.jes.ioc.web.c.queen.ReportDesignController.bbdrjxsb",
										null, "报表模板导入解析失败!", null));
			}
		} else {
			result = new EasyResult4FormSubmit(
					false,
					MessagesSupport
							.getMessage(
									"queen.src.jes.ioc.web.c.queen.ReportDesignController.bbdrjxsb",
									null, "报表模板导入解析失败!", null));
		}

		return StringUtil.jsonFromObject(result);
	}

	/**
	 * 快速导入模板
	 * 
	 * @param response
	 * @param file
	 *            导入的文件
	 * @param ssId
	 *            子系统ID
	 * @param caliberId
	 *            口径ID
	 * @param reportId
	 *            报表ID
	 * @return
	 */
	@RequestMapping(value = "uploadQuick.do", method = RequestMethod.POST, params = "f=*.R0101.design")
	@ResponseBody
	public String uploadQuick(HttpServletResponse response,
			@RequestParam("file") MultipartFile file,
			@RequestParam("ssId") String ssId,
			@RequestParam("caliberId") String caliberId,
			@RequestParam("reportId") String reportId,
			@RequestParam("type") String type) {
		// Imports a workbook into an existing caliber. The type parameter (uploadReportTemplet
		// passes "all") goes straight to the service and is also put into the error log.
		EasyResult4FormSubmit result = null;
		if (null != file && 0 < file.getSize()) {
			try {
				// The stored report is reused, but its ssId is replaced by the request's value, so
				// the service gets the subsystem the user is working in.
				Report report = reportMapper.getReportById(reportId);
				report.setSsId(ssId);
				String uploadType = ReportConstant.UPLOAD_TYPE.QuickUpload.toString();
				result = reportDesignService.uploadQuick(file.getInputStream(),
						caliberId, type, report, uploadType);
			} catch (Exception e) {
				logger.error("导入失败，类型【" + type + "】:", e);
				result = new EasyResult4FormSubmit(
						false,
						MessagesSupport
								.getMessage(
										"queen.src.jes.ioc.web.c.queen.ReportDesignController.drsb",
										null, "导入失败!", null));
			}
		} else {
			result = new EasyResult4FormSubmit(
					false,
					MessagesSupport
							.getMessage(
									"queen.src.jes.ioc.web.c.queen.ReportDesignController.drsb",
									null, "导入失败!", null));
		}
		return StringUtil.jsonFromObject(result);
	}

	/**
	 * 快速导出模板
	 * 
	 * @param caliberId
	 * @param request
	 * @param response
	 * @param reportId
	 * @return
	 */
	@RequestMapping(value = "exportQuick.do", params = "f=*.R0101.design")
	public String exportQuick(
			@RequestParam(value = "caliberId") String caliberId,
			@RequestParam("type") String type, HttpServletRequest request,
			HttpServletResponse response,
			@RequestParam(value = "reportId") String reportId) {
		// Writes the caliber's template, processed by the service, straight to the response. When
		// the caliber id is unknown nothing is written.
		Caliber caliber = reportMapper.getCaliberById(caliberId);
		Report report = reportMapper.getReportById(reportId);
		// 获取模板
		OutputStream os = null;
		if (caliber != null) {
			Workbook wb;
			try {
				// The workbook is parsed before the header is set because the download name ends
				// with the workbook's own file type. For example, report R1 and type T give R1_T
				// followed by that type, URL-encoded as UTF-8.
				wb = Poi4ExcelUtil.getWorkbook(new ByteArrayInputStream(caliber
						.getExcelTemplate()));
				os = response.getOutputStream();
				response.addHeader(
						"Content-Disposition",
						"attachment;filename="
								+ URLEncoder.encode(caliber.getReportId()
										+ "_"
										+ type
										+ "."
										+ Poi4ExcelUtil
												.getWorkbookFileType(wb),
										"UTF-8"));

				// formulas is an optional comma-separated list. When the parameter is absent or
				// empty, the service receives null.
				String[] formulas = null;
				if (StringUtils.isNotEmpty(request.getParameter("formulas"))) {
					formulas = StringUtils.split(
							request.getParameter("formulas"), ",");
				}
				reportDesignService.exportQuick(wb, os, caliber, type,
						formulas, report);
			} catch (Exception e) {
				logger.error("", e);
				// The failure reaches the browser as a script alert that shows the exception
				// message and then closes the window.
				response.reset(); // 已取输出流时仍可用getWriter写出提示
				response.setContentType("text/html;charset=GBK");
				try {
					response.getWriter()
							.println(
									"<script>alert('"
											+ MessagesSupport
													.getMessage(
															"queen.src.jes.ioc.web.c.queen.ReportDesignController.scwjsb",
															null,
															"生成文件失败.失败原因",
															null) + "："
											+ e.getMessage() + "');"
											+ "window.close();</script>");
					response.flushBuffer();
				} catch (IOException e1) {
					logger.error("导出模板失败!", e1);
				}
			} finally {
				// The output stream is closed whether or not the export succeeded, and an error
				// while closing is ignored.
				try {
					if (os != null) {
						os.close();
					}
					os = null;
				} catch (IOException e) {
				}
			}
		}
		return null;
	}

	/**
	 * 根据口径导出报表模板
	 * 
	 * @param caliberId
	 *            口径编号
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "exportReportTempletByCaliber.do", params = "f=*.R0101.design")
	public String exportReportTempletByCaliber(
			@RequestParam(value = "caliberId") String caliberId,
			HttpServletResponse response) {
		// Sends the stored template bytes unchanged. The download name always ends in .xls, unlike
		// exportQuick, which asks the workbook for its file type.
		Caliber caliber = reportMapper.getCaliberById(caliberId);
		if (caliber != null) {
			try {
				response.addHeader(
						"Content-Disposition",
						"attachment;filename="
								+ URLEncoder.encode(
										caliber.getReportId() + ".xls",
										"UTF-8"));
				StreamUtils.copy(caliber.getExcelTemplate(),
						response.getOutputStream());
			} catch (Exception e) {
				response.reset(); // 已取输出流时仍可用getWriter写出提示
				response.setContentType("text/html;charset=GBK");
				try {
					response.getWriter()
							.println(
									"<script>alert('"
											+ MessagesSupport
													.getMessage(
															"queen.src.jes.ioc.web.c.queen.ReportDesignController.scwjsb",
															null,
															"生成文件失败.失败原因",
															null) + "："
											+ e.getMessage() + "');"
											+ "window.close();</script>");
					response.flushBuffer();
				} catch (IOException e1) {
					logger.error("导出模板失败!", e1);
				}
			}
		}
		return null;
	}

	/**
	 * 报表定义
	 * 
	 * @param modelMap
	 * @param ssId
	 * @param reportId
	 *            报表ID
	 * @return
	 */
	@RequestMapping(value = "reportDesign.do", params = "f=*.R0101.design")
	public String reportDesign(ModelMap modelMap,
			@RequestParam("ssId") String ssId,
			@RequestParam("reportId") String reportId) {
		// 取报表的所有口径
		List<Caliber> calibersNoTemplate = reportDesignService
				.getCalibersNoTemplate(reportId);
		// Only the first caliber returned by getCalibersNoTemplate is shown, and it is fetched
		// again through the mapper to get its template bytes. With no calibers the content key is
		// never set and the bare view is returned.
		if (!CollectionUtils.isEmpty(calibersNoTemplate)) {
			Caliber endDateCaliber = calibersNoTemplate.get(0);
			Caliber endCaliber = reportMapper.getCaliberById(endDateCaliber
					.getCaliberId());
			String html = null;
			String reportPreviewFlag = "";
			// Without a template the designer shows an upload prompt instead of the grid, and the
			// preview flag stays empty.
			if (null == endCaliber.getExcelTemplate()) {
				// 请上传模板
				html = MessagesSupport
						.getMessage(
								"queen.src.jes.ioc.web.c.queen.ReportDesignController.qscmb",
								null, "请上传模板！", null);
				reportPreviewFlag = "";
			} else {
				// 返回报表html
				html = Poi4ExcelUtil.getHtml(new ByteArrayInputStream(
						endCaliber.getExcelTemplate()), new DesignTDHandler(),
						reportId);
			}
			// Order matters here. Each editor script is merged with the map as filled so far, so
			// values such as brParas, instsList, functions and calibers must be put before the
			// scripts that use them.
			Map map = new HashMap();
			map.put("ssId", ssId);
			map.put("caliberId", endCaliber.getCaliberId());
			map.put("reportId", reportId);
			map.put("startDate", endCaliber.getStartDate());
			map.put("endDate", endCaliber.getEndDate());
			map.put("fixRows", String.valueOf(endCaliber.getFixRows()));
			map.put("fixCols", String.valueOf(endCaliber.getFixCols()));
			map.put("html", html);
			map.put("brParas", getBrParas());

			map.put("instsList", getInstsList());
			map.put("instRelaStore", getInstRelaList(ssId));
			map.put("functions",
					StringUtil.jsonFromObject(ExpressEngine.getFunctionList()));

			map.put("calibers", StringUtil.jsonFromObject(calibersNoTemplate));
			// lengthFlag is the report's isRowLength, read through the reportId stored on the
			// caliber rather than the request parameter.
			map.put("lengthFlag",
					reportMapper.getReportById(endCaliber.getReportId())
							.isRowLength());

			// 查询按钮权限
			Map buttons = ReportControl.getControlMap();
			if (buttons != null) {
				map.put("addReport", buttons.get("addReport"));
				map.put("uploadReport", buttons.get("uploadReport"));
				map.put("newReport", buttons.get("newReport"));
				map.put("makeExcel", buttons.get("makeExcel"));
				map.put("excelUpload", buttons.get("excelUpload"));
			}
			map.put("reportInfoEditor", TextTemplateUtil.mergingByClassPath(
					VM_PATH
							+ "reportInfoEditor.js", map));
			map.put("caliberEditor", TextTemplateUtil.mergingByClassPath(
					VM_PATH + "caliberEditor.js",
					map));
			map.put("uploadWinCaliber", TextTemplateUtil.mergingByClassPath(
					VM_PATH
							+ "uploadWinCaliber.js", map));
			map.put("cellEditor",
					TextTemplateUtil.mergingByClassPath(
							VM_PATH
									+ "cellEditor.js", map));
			map.put("deptCell",
					TextTemplateUtil.mergingByClassPath(
							VM_PATH
									+ "deptCell.js", map));
			// operateList first holds every operation, for the formula, row/column and export
			// editors. It is replaced below by getOperateList(false) before reportPreview is
			// merged, so the two groups of scripts see different lists.
			map.put("operateList", reportOperateService.getAllOperateList());
			map.put("formulaEditor", TextTemplateUtil.mergingByClassPath(
					VM_PATH + "formulaEditor.js",
					map));
			map.put("rowColEditor", TextTemplateUtil.mergingByClassPath(
					VM_PATH + "rowColEditor.js",
					map));
			map.put("exportFormula", TextTemplateUtil.mergingByClassPath(
					VM_PATH + "exportFormula.js",
					map));

			// ssId的store
			List operateList = reportOperateService
					.getOperateList(false);
			map.put("ssIdStore", subSystemService2.getSsIdList());
			map.put("operateList", operateList);

			// reportPreview is merged after ssIdStore and the narrower operateList are in the map.
			// departIdStore is added later, so only the final reportDesign script can use it.
			map.put("reportPreview", TextTemplateUtil.mergingByClassPath(
					VM_PATH + "reportPreview.js",
					map));
			map.put("departIdStore",
					StringUtil.jsonFromObject(reportMapper.selectDepartId()));
			String jsContent = TextTemplateUtil.mergingByClassPath(
					VM_PATH + "reportDesign.js",
					map);
			modelMap.put("content", jsContent);
		}
		return "nojsp";
	}

	/**
	 * Builds the drop-down data for the branch parameters. Each dictionary row gets DICT_KEY_VALUE
	 * from idNameText of its key and value, and a "please select" row with an empty key is
	 * inserted at index 0 so it is listed first.
	 */
	private String getBrParas() {
		List keyValue = dictionaryMapper.getKeyValue();
		Map empty = new HashMap();
		Map map = null;
		for (int i = 0, n = keyValue.size(); i < n; i++) {
			map = (HashMap) keyValue.get(i);
			map.put("DICT_KEY_VALUE",
					StringUtil.idNameText((String) map.get("DICT_KEY"),
							(String) map.get("DICT_VALUE")));
		}
		empty.put("DICT_VALUE", MessagesSupport.getMessage(
				"queen.src.jes.ioc.web.c.queen.ReportDesignController.qxz",
				null, "请选择", null));
		empty.put("DICT_KEY", "");
		empty.put("DICT_KEY_VALUE",
				StringUtil.idNameText((String) empty.get("DICT_KEY"),
						(String) empty.get("DICT_VALUE")));
		keyValue.add(0, empty);
		return StringUtil.jsonFromObject(keyValue);
	}

	/**
	 * Lists the institutions below the login's institution and puts two extra entries in front.
	 * Index 0 has an empty id and is labelled as the user's own institution; index 1 has the id
	 * "C1".
	 */
	private String getInstsList() {
		List list = instMapper.selectLowerById(LoginManager.getLogin()
				.getInstId());
		Inst selfInst = new Inst();
		Inst variableInst = new Inst();
		variableInst.setInstId("C1");
		variableInst.setInstName(MessagesSupport
				.getMessage(
						"queen.src.jes.ioc.web.c.queen.ReportDesignController.qcbjg",
						null, "取变长表机构", null));
		selfInst.setInstId("");
		selfInst.setInstName(MessagesSupport.getMessage(
				"queen.src.jes.ioc.web.c.queen.ReportDesignController.bh",
				null, "本行", null));
		list.add(0, selfInst);
		list.add(1, variableInst);
		return StringUtil.jsonFromObject(list);
	}

	/**
	 * Summary relation types of the subsystem, turned into JSON for the designer's store.
	 */
	private String getInstRelaList(String ssId) {
		List list = summaryRelaMapper.getSummaryTypesBySsId(ssId);
		return StringUtil.jsonFromObject(list);
	}

	/**
	 * 根据基准表获得机构标识1、机构标识2下拉框list
	 * 
	 * @param baseReport
	 *            基础报表编号
	 * @param dictType
	 *            字典类型
	 * @param brParaNum
	 *            机构标识序号
	 * @param ssId
	 *            子系统ID
	 * @return
	 */
	@RequestMapping(value = "getBrParaListKeys.ajax", params = "f=*.R0101.getBrParaListKeys")
	@ResponseBody
	public Object getBrParaListKeys(
			@RequestParam("baseReport") String baseReport,
			@RequestParam("dictType") String dictType,
			@RequestParam("brParaNum") String brParaNum,
			@RequestParam("ssId") String ssId) {
		// When brParaNum is given, the dictType parameter is ignored and taken from the base
		// report instead. "2" selects brPara2; "1" or any other value keeps brPara1.
		if (StringUtils.isNotEmpty(brParaNum)) {
			Report report = reportMapper.getReportById(baseReport);
			dictType = report.getBrPara1(); // 默认取机构标识1的字典
			if (brParaNum.equals("1"))
				dictType = report.getBrPara1();
			if (brParaNum.equals("2"))
				dictType = report.getBrPara2();
		}
		// Each dictionary entry gains key_value built by idNameText. A header entry holding only a
		// value label is placed at index 0, so the returned list is one longer than the
		// dictionary.
		List dictList = DictionaryService.getInstance().getDictListFromCache(
				dictType);
		Map map = new HashMap();
		Map dictMap = null;
		for (int i = 0, n = dictList.size(); i < n; i++) {
			dictMap = (Map) dictList.get(i);
			dictMap.put("key_value",
					StringUtil.idNameText((String) dictMap.get("key"),
							(String) dictMap.get("value")));
		}
		map.put("value", MessagesSupport.getMessage(
				"queen.src.jes.ioc.web.c.queen.ReportDesignController.zdx",
				null, "字典项", null));
		dictList.add(0, map);
		return dictList;
	}

	/**
	 * 刷新页面模板
	 * 
	 * @param caliberId
	 *            口径ID
	 * @return
	 */
	@RequestMapping(value = "refreshTemplate.ajax", params = "f=*.R0101.design")
	@ResponseBody
	public String refreshTemplate(
			@RequestParam(value = "caliberId") String caliberId) {
		// Returns the same designer HTML that reportDesign embeds, rendered with DesignTDHandler,
		// or a prompt string when the caliber has no template.
		Caliber caliber = reportMapper.getCaliberById(caliberId);
		if (null == caliber.getExcelTemplate()) {
			return MessagesSupport
					.getMessage(
							"queen.src.jes.ioc.web.c.queen.ReportDesignController.qscmb",
							null, "请上传模板！", null);
		} else {
			return Poi4ExcelUtil.getHtml(
					new ByteArrayInputStream(caliber.getExcelTemplate()),
					new DesignTDHandler(),
					Caliber.getReportIdByCaliberId(caliberId));
		}

	}

	/**
	 * 加载页面口径模板
	 * 
	 * @param modelMap
	 * @param caliberId
	 *            口径ID
	 * @param loaderType
	 *            类型(template，模板；viewFormula，查看公式；getCellStyle，获取单元格样式；viewDeptCell，查看适用机构；reportPreview，报表预览)
	 * @return
	 */
	@RequestMapping(value = "loaderTemplate.ajax", params = "f=*.R0101.design")
	public String loaderTemplate(ModelMap modelMap,
			@RequestParam("caliberId") String caliberId,
			@RequestParam("loaderType") String loaderType) {
		// A caliber without a template returns before any branch. The loaderType branches below
		// are independent checks on the same value, so an unknown type leaves html empty and an
		// empty page is returned.
		Caliber caliber = reportMapper.getCaliberById(caliberId);
		String html = "";
		if (null == caliber.getExcelTemplate()) {
			modelMap.put(
					"content",
					MessagesSupport
							.getMessage(
									"queen.src.jes.ioc.web.c.queen.ReportDesignController.qscmb",
									null, "请上传模板！", null));
			return "nojsp";
		}
		if (StringUtils.equals(ReportConstant.LOADER_TYPE.template.toString(),
				loaderType)) {
			html = Poi4ExcelUtil.getHtml(
					new ByteArrayInputStream(caliber.getExcelTemplate()),
					new DesignTDHandler(),
					Caliber.getReportIdByCaliberId(caliberId));
		}
		if (StringUtils.equals(
				ReportConstant.LOADER_TYPE.viewFormula.toString(), loaderType)) {
			jes.beehive.model.report.Report report = reportService.getReportFromDB(caliberId);
			List allOperates = reportOperateService.getAllOperateList();
			// A new map is filled from the report definition so its keys can be walked, but the
			// Cell objects in it are the same instances. The filtering below therefore works on
			// those cells' own formula lists.
			Map<CellKey, Cell> numKeyOfCells = new HashMap<CellKey, Cell>();
			numKeyOfCells.putAll(report.getReportDefine().getNumKeyOfCells());
			Set<CellKey> keyset = numKeyOfCells.keySet();
			for (CellKey key : keyset) {
				Cell cell = numKeyOfCells.get(key);
				List<Formula> forList = cell.getFormulas().get(
						ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_VERIFY);
				// In the verify list, formulas whose calc type is the calculation type are
				// removed. A list left empty is dropped from the cell's formulas, so
				// ViewFormulaTDHandler sees only verification formulas.
				if (forList != null && forList.size() > 0) {
					// 剔除报表运行公式，只保留校验公式
					for (Iterator<Formula> itera = forList.iterator(); itera
							.hasNext();) {
						if (itera
								.next()
								.getCalcType()
								.equals(ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_CALC)) {
							itera.remove();
						}
					}
					if (forList != null && forList.size() == 0) {
						cell.getFormulas().remove(
								ReportGlobalConfig.REPORT_BATCH_OPERATE_TYPE_VERIFY);
					}
				}
			}
			html = Poi4ExcelUtil.getHtml(
					new ByteArrayInputStream(caliber.getExcelTemplate()), null,
					new ViewFormulaTDHandler(numKeyOfCells, allOperates),
					Caliber.getReportIdByCaliberId(caliberId));
		}
		if (StringUtils.equals(
				ReportConstant.LOADER_TYPE.getCellStyle.toString(), loaderType)) {
			jes.beehive.model.report.Report report = reportService.getReportFromDB(caliberId);
			html = Poi4ExcelUtil
					.getHtml(new ByteArrayInputStream(
							caliber.getExcelTemplate()), null,
							new CellStyleTDHandler(report.getReportDefine()
									.getNumKeyOfCells()), Caliber
									.getReportIdByCaliberId(caliberId));
		}
		if (StringUtils.equals(
				ReportConstant.LOADER_TYPE.viewDeptCell.toString(), loaderType)) {
			jes.beehive.model.report.Report report = reportService.getReportFromDB(caliberId);
			List departIdList = reportMapper.selectDepartId();
			html = Poi4ExcelUtil.getHtml(
					new ByteArrayInputStream(caliber.getExcelTemplate()), null,
					new ViewDeptCellTDHandler(report.getReportDefine()
							.getNumKeyOfCells(), departIdList),
							Caliber.getReportIdByCaliberId(caliberId));
		}
		if (StringUtils.equals(
				ReportConstant.LOADER_TYPE.reportPreview.toString(), loaderType)) {
			// The preview needs rows, then columns, then a report frequency. The first one missing
			// becomes the page content, with no HTML rendered.
			List<Row> rows = reportMapper.getRows(caliberId);
			if (CollectionUtils.isEmpty(rows)) {
				modelMap.put("content", MessagesSupport
						.getMessage(
								"queen.src.jes.ioc.web.c.queen.ReportDesignController.qxdyhsx",
								null, "请先定义行属性！", null)); // 提示作为页面内容返回
				return "nojsp";
			}
			List cols = reportMapper.getCols(caliberId);
			if (CollectionUtils.isEmpty(cols)) {
				modelMap.put("content", MessagesSupport
						.getMessage(
								"queen.src.jes.ioc.web.c.queen.ReportDesignController.qxvmb",
								null, "请先定义列属性！", null)); // 提示作为页面内容返回
				return "nojsp";
			}
			jes.beehive.model.report.Report report = reportService.getReportFromDB(caliberId);
			if (StringUtil.isBlank(report.getReportFreqence())) {
				modelMap.put("content", MessagesSupport
						.getMessage(
								"queen.src.jes.ioc.web.c.queen.ReportDesignController.qxdybbpd",
								null, "请先定义报表频度！", null)); // 提示作为页面内容返回
				return "nojsp";
			}
			// Rows are keyed as "key_" plus their real row number; a row with real number 5
			// becomes "key_5". ReleaseTRHandler receives this map, and EditTDHandler gets the
			// report status, the login user's department and the report.
			Map map = new HashMap();
			for (Iterator<Row> it = rows.iterator(); it.hasNext();) {
				Row row = it.next();
				map.put("key_" + row.getRealRowNum(), row);
			}
			html = Poi4ExcelUtil.getHtml(
					new ByteArrayInputStream(caliber.getExcelTemplate()),
					new ReleaseTRHandler(map),
					new EditTDHandler(report.getStatus1(), LoginManager
							.getLogin().getUser().getDepartId(), report),
							report.getVirtualReportId());
		}
		modelMap.put("content", html);
		return "nojsp";
	}

	/**
	 * 选择单元格跳转至单元格选择界面
	 * 
	 * @param modelMap
	 * @param caliberId
	 *            口径ID
	 * @param isSelf
	 *            isSelf=true选择自身
	 * @return
	 */
	@RequestMapping(value = "getReportChooseView.do", params = "f=*.R0101.design.cell")
	public String getReportChooseView(ModelMap modelMap,
			@RequestParam("caliberId") String caliberId,
			@RequestParam("isSelf") boolean isSelf) {
		// Unlike the other renderers, this reads the template from the built report's caliber and
		// passes isSelf unchanged to ChooseTDHandler, along with the whole report.
		jes.beehive.model.report.Report report = reportService.getReportFromDB(caliberId);
		ReportDefine rd = report.getReportDefine();
		String html = Poi4ExcelUtil.getHtml(new ByteArrayInputStream(rd
				.getCaliber().getExcelTemplate()), new ChooseTDHandler(report,
				isSelf), Caliber.getReportIdByCaliberId(caliberId));
		Map map = new HashMap();
		map.put("html", html);
		map.put("reportId", report.getReportId());
		modelMap.put("content", TextTemplateUtil.mergingByClassPath(
				VM_PATH + "reportChoose.js", map));
		return "nojsp";
	}

	/**
	 * 获得报表基础信息
	 * 
	 * @param reportId
	 *            报表ID
	 * @return
	 */
	@RequestMapping(value = "getReportInfo.ajax", params = "f=*.R0101.design")
	@ResponseBody
	public ExtJsForm4LoadData<Report> getReportInfo(
			@RequestParam("reportId") String reportId) {
		// Wraps the stored report in the shape an ExtJS form load expects.
		Report report = reportMapper.getReportById(reportId);
		ExtJsForm4LoadData<Report> extJsForm4LoadData = new ExtJsForm4LoadData<Report>();
		extJsForm4LoadData.setData(report);
		return extJsForm4LoadData;
	}

	/**
	 * 保存基础信息
	 * 
	 * @param report
	 * @return
	 */
	@RequestMapping(value = "setReportInfo.ajax", params = "f=*.R0101.design")
	@ResponseBody
	public Object setReportInfo(@Valid Report report) {
		// The audit entry is written after the service call whatever its result. Its content and
		// its object key carry the same report id, name and change text.
		EasyResult4FormSubmit efs = this.reportDesignService
				.setReportInfo(report);
		// 日志记录
		AuditLog auditlog = new AuditLog();
		auditlog.setOperType(MessagesSupport
				.getMessage(
						"queen.src.jes.ioc.web.c.queen.ReportDesignController.bbxxcz",
						null, "报表定义信息操作", null)); // 报表定义信息操作
		auditlog.setOperDateTime(DateUtil.getNowTime()); // 操作时间
		auditlog.setOperUser(LoginManager.getUserId()); // 操作人ID
		auditlog.setOperObject("BEEHIVE_REPORT"); // 操作对象
		auditlog.setSsId(report.getSsId()); // 操作子系统
		auditlog.setOperContent(MessagesSupport.getMessage(
				"queen.src.jes.ioc.web.c.queen.ReportDesignController.bbid",
				null, "报表ID:", null)
				+ report.getReportId()
				+ ";"
				+ MessagesSupport
						.getMessage(
								"queen.src.jes.ioc.web.c.queen.ReportDesignController.bb,c",
								null, "报表名称", null)
				+ ":" + report.getReportName() + "," + MessagesSupport.getMessage(
				"queen.src.jes.ioc.web.c.queen.ReportDesignController.jcxxxg", null,
				"基础信息修改", null) + "!");// 操作内容
		auditlog.setOperObjectKey(MessagesSupport.getMessage(
				"queen.src.jes.ioc.web.c.queen.ReportDesignController.bbid",
				null, "报表ID:", null)
				+ report.getReportId()
				+ ";"
				+ MessagesSupport
						.getMessage(
								"queen.src.jes.ioc.web.c.queen.ReportDesignController.bb,c",
								null, "报表名称", null)
				+ ":" + report.getReportName() + "," + MessagesSupport.getMessage(
				"queen.src.jes.ioc.web.c.queen.ReportDesignController.jcxxxg", null,
				"基础信息修改", null) + "!");// 操作对象键
		this.auditLogService.addAuditLog(auditlog);
		return efs;
	}

	/**
	 * 批量更新报表
	 * 
	 * @param precisionNum
	 *            精度
	 * @param baseUnit
	 *            基准单位
	 * @param reportIds
	 *            要更新的报表数组
	 * @param response
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "batchUpdateReportInfo.ajax", params = "f=*.R0101.batchReport")
	@ResponseBody
	public EasyResult4FormSubmit batchUpdateReportInfo(
			@RequestParam("precisionNum") String precisionNum,
			@RequestParam("baseUnit") String baseUnit,
			@RequestParam("reportIds") List<String> reportIds,
			HttpServletResponse response, HttpServletRequest request) {
		// When baseUnit and precisionNum are both empty, the service is not called and a default
		// result is returned. Otherwise the service gets the ids and both values, including an
		// empty one.
		EasyResult4FormSubmit result = null;
		if (StringUtil.isEmpty(baseUnit) && StringUtil.isEmpty(precisionNum)) {
			result = new EasyResult4FormSubmit();
		} else {
			result = reportDesignService.batchUpdateReportInfo(reportIds,
					precisionNum, baseUnit);
		}
		return result;
	}

	/**
	 * 保存报表信息
	 * 
	 * @param report
	 * @return
	 */
	@RequestMapping(value = "setReportBrParasInfo.ajax", params = "f=*.R0101.setBrParas")
	@ResponseBody
	public Object setReportBrParasInfo(@Valid Report report) {
		return this.reportDesignService.setReportBrParasInfo(report);
	}

	/**
	 * 修改报表信息
	 * 
	 * @param report
	 * @return
	 */
	@RequestMapping(value = "updateReportBrParasInfo.ajax", params = "f=*.R0101.updateBrParas")
	@ResponseBody
	public Object updateReportBrParasInfo(@Valid Report report) {
		return this.reportDesignService.updateReportBrParasInfo(report);
	}

	/**
	 * 新增或修改口径
	 * 
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "setCaliber.ajax", params = "f=*.R0101.design")
	@ResponseBody
	public EasyResult4FormSubmit setCaliber(HttpServletRequest request) {
		// All values are read from the raw request. Any exception in the steps below becomes a
		// caliber-update failure message, and then no audit entry is written. An empty caliberId
		// means create; any other value means update.
		try {
			// 日志记录
			String ssId = request.getParameter("ssId");
			AuditLog auditlog = new AuditLog();
			auditlog.setOperType(MessagesSupport
					.getMessage(
							"queen.src.jes.ioc.web.c.queen.ReportDesignController.kjcz",
							null, "口径操作", null)); // 口径操作
			auditlog.setOperDateTime(DateUtil.getNowTime()); // 操作时间
			auditlog.setOperUser(LoginManager.getUserId()); // 操作人ID
			auditlog.setOperObject("BEEHIVE_CALIBER"); // 操作对象
			auditlog.setSsId(ssId);
			if (StringUtils.isEmpty(request.getParameter("caliberId"))) {
				// 新建口径，修改上一个口径结束日期
				String lastCaliberId = request.getParameter("lastCaliberId");
				// With copyCaliber=Y the previous caliber is loaded, given the new dates and a
				// fresh id, and inserted. Only then is its content copied from lastCaliberId, so
				// the copy goes into a caliber that is already stored.
				if (StringUtils.equals(
						request.getParameter("copyCaliber"),
						"Y")) {
					// 复制口径
					Caliber newCaliber  = reportDesignService
							.getCaliber(lastCaliberId);
					newCaliber.setStartDate(request.getParameter("startDate"));
					newCaliber.setEndDate(request.getParameter("endDate"));
					newCaliber.makeCaliberId();
					reportDesignService.insertCaliber(newCaliber);
					reportDesignService.copyCaliber(lastCaliberId,
							newCaliber.getCaliberId());
					auditlog.setOperContent(MessagesSupport.getMessage(
							"queen.src.jes.ioc.web.c.queen.ReportDesignController.bbid",
							null, "报表ID:", null)
							+ newCaliber.getReportId()
							+ ";"
							+ MessagesSupport
									.getMessage(
											"queen.src.jes.ioc.web.c.queen.ReportDesignController.kjid",
											null, "口径ID", null)
							+ ":"
							+ newCaliber.getCaliberId()
							+ ","
							+ MessagesSupport
									.getMessage(
											"queen.src.jes.ioc.web.c.queen.ReportDesignController.xzkbkj",
											null, "新增并拷贝上一口径", null)
							+ "!");
					auditlog.setOperObjectKey(MessagesSupport
							.getMessage(
									"queen.src.jes.ioc.web.c.queen.ReportDesignController.bbid",
									null, "报表ID:", null)
							+ newCaliber.getReportId()
							+ ";"
							+ MessagesSupport
									.getMessage(
											"queen.src.jes.ioc.web.c.queen.ReportDesignController.kjid",
											null, "口径ID", null)
							+ ":"
							+ newCaliber.getCaliberId());
				} else {
					// 新增口径
					Caliber newCaliber = new Caliber();
					newCaliber.setReportId(request.getParameter("reportId"));
					newCaliber.setStartDate(request.getParameter("startDate"));
					newCaliber.setEndDate(request.getParameter("endDate"));
					newCaliber.makeCaliberId();
					newCaliber.setFixRows(ServletRequestUtils
							.getIntParameter(request, "fixRows", 0));
					newCaliber.setFixCols(ServletRequestUtils
							.getIntParameter(request, "fixCols", 0));
					newCaliber.setMaxRows(ServletRequestUtils
							.getIntParameter(request, "maxRows", 0));
					newCaliber.setMaxCols(ServletRequestUtils
							.getIntParameter(request, "maxCols", 0));
					reportDesignService.insertCaliber(newCaliber);
					auditlog.setOperContent(MessagesSupport.getMessage(
							"queen.src.jes.ioc.web.c.queen.ReportDesignController.bbid",
							null, "报表ID:", null)
							+ newCaliber.getReportId()
							+ ";"
							+ MessagesSupport
									.getMessage(
											"queen.src.jes.ioc.web.c.queen.ReportDesignController.kjid",
											null, "口径ID", null)
							+ ":"
							+ newCaliber.getCaliberId()
							+ ","
							+ MessagesSupport
									.getMessage(
											"queen.src.jes.ioc.web.c.queen.ReportDesignController.xzkj",
											null, "新增口径", null)
							+ "!");
					auditlog.setOperObjectKey(MessagesSupport.getMessage(
							"queen.src.jes.ioc.web.c.queen.ReportDesignController.bbid",
							null, "报表ID:", null)
							+ newCaliber.getReportId()
							+ ";"
							+ MessagesSupport
									.getMessage(
											"queen.src.jes.ioc.web.c.queen.ReportDesignController.kjid",
											null, "口径ID", null)
							+ ":" + newCaliber.getCaliberId());
				}
				// Both creation paths then set the previous caliber's end date to lastEndDate.
				// Only the id and end date are filled, so updateCaliber receives no other fields.
				Caliber lastCaliber = new Caliber();
				lastCaliber.setCaliberId(lastCaliberId);
				lastCaliber.setEndDate(request.getParameter("lastEndDate"));
				reportDesignService.updateCaliber(lastCaliber);
			} else {
				// 修改口径
				Caliber newCaliber = new Caliber();
				newCaliber.setCaliberId(request.getParameter("caliberId"));
				newCaliber.setFixRows(ServletRequestUtils
						.getIntParameter(request, "fixRows", 0));
				newCaliber.setFixCols(ServletRequestUtils
						.getIntParameter(request, "fixCols", 0));
				newCaliber.setMaxRows(ServletRequestUtils
						.getIntParameter(request, "maxRows", 0));
				newCaliber.setMaxCols(ServletRequestUtils
						.getIntParameter(request, "maxCols", 0));
				reportDesignService.updateCaliber(newCaliber);
				String reportId = request.getParameter("reportId");

				auditlog.setOperContent(MessagesSupport.getMessage(
						"queen.src.jes.ioc.web.c.queen.ReportDesignController.bbid",
						null, "报表ID:", null)
						+ reportId
						+ ";"
						+ MessagesSupport
								.getMessage(
										"queen.src.jes.ioc.web.c.queen.ReportDesignController.kjid",
										null, "口径ID", null)
						+ ":"
						+ newCaliber.getCaliberId()
						+ ","
						+ MessagesSupport
								.getMessage(
										"queen.src.jes.ioc.web.c.queen.ReportDesignController.xgkj",
										null, "修改口径", null) + "！");
				auditlog.setOperObjectKey(MessagesSupport.getMessage(
						"queen.src.jes.ioc.web.c.queen.ReportDesignController.bbid",
						null, "报表ID:", null)
						+ reportId
						+ ";"
						+ MessagesSupport
								.getMessage(
										"queen.src.jes.ioc.web.c.queen.ReportDesignController.kjid",
										null, "口径ID", null)
						+ ":" + newCaliber.getCaliberId());
			}
			auditLogService.addAuditLog(auditlog);
		} catch (Exception e) {
			logger.error("", e);
			return new EasyResult4FormSubmit(
					false,
					MessagesSupport
							.getMessage(
									"queen.src.jes.ioc.web.c.queen.ReportDesignController.kjgxsb",
									null, "口径更新失败！", null));
		}
		return new EasyResult4FormSubmit();
	}

	/**
	 * 删除报表
	 * 
	 * @param reportId
	 *            报表ID
	 * @param deleteMess
	 * @return
	 */
	@RequestMapping(value = "deleteReport.ajax", params = "f=*.R0101.delete")
	@ResponseBody
	public EasyResult4FormSubmit deleteReport(
			@RequestParam("reportId") String reportId,
			@RequestParam("deleteMess") String deleteMess) {
		// The service returns a count. Any positive value means success; zero or less means
		// failure.
		if (reportDesignService.deleteReport(reportId, deleteMess) > 0) {
			return new EasyResult4FormSubmit(
					true,
					MessagesSupport
							.getMessage(
									"queen.src.jes.ioc.web.c.queen.ReportDesignController.scxg",
									null, "删除成功", null));
		} else {
			return new EasyResult4FormSubmit(
					false,
					MessagesSupport
							.getMessage(
									"queen.src.jes.ioc.web.c.queen.ReportDesignController.scsb",
									null, "删除失败", null));
		}
	}

	/**
	 * 删除口径，并恢复上一口径的结束日期
	 * 
	 * @param caliberId
	 *            口径ID
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "deleteCaliber.ajax", params = "f=*.R0101.delete")
	@ResponseBody
	public String deleteCaliber(
			@RequestParam("caliberId") String caliberId,
			HttpServletRequest request) {
		// Deletes the caliber and sets the previous caliber's end date in one service call.
		// Exceptions are caught and reported only as the string failure, with nothing logged.
		try {
			String ssId = request.getParameter("ssId");
			String lastCaliberId = request.getParameter("lastCaliberId");
			String lastEndDate = request.getParameter("lastEndDate");
			reportDesignService.deleteCaliberAndLastReport(ssId, caliberId,
					lastCaliberId, lastEndDate);
		} catch (Exception e) {
			return "failure";
		}
		return "success";
	}

	/**
	 * 查询行属性
	 * 
	 * @param caliberId
	 *            口径ID
	 * @param num
	 *            行号
	 * @return
	 */
	@RequestMapping(value = "getRows.ajax", params = "f=*.R0101.design.cell")
	@ResponseBody
	public List<Row> getRows(@RequestParam("caliberId") String caliberId,
			@RequestParam("num") int num) {
		return reportDesignService.getRows(caliberId, num);
	}

	/**
	 * 新增或修改行属性
	 * 
	 * @param gridData
	 *            所有数据行
	 * @param caliberId
	 *            口径ID
	 * @return
	 */
	@RequestMapping(value = "setRows.ajax", params = "f=*.R0101.design.cell")
	@ResponseBody
	public String setRows(@RequestBody List<Row> gridData,
			@RequestParam("caliberId") String caliberId) {
		// Returns the plain string success or failure. The exception is neither logged nor passed
		// back; setCols below follows the same contract.
		try {
			reportDesignService.setRows(gridData, caliberId);
		} catch (Exception e) {
			return "failure";
		}
		return "success";
	}

	/**
	 * 查询列属性
	 * 
	 * @param caliberId
	 * @param num
	 * @return
	 */
	@RequestMapping(value = "getCols.ajax", params = "f=*.R0101.design.cell")
	@ResponseBody
	public List<Col> getCols(@RequestParam("caliberId") String caliberId,
			@RequestParam("num") int num) {
		return reportDesignService.getCols(caliberId, num);
	}

	/**
	 * 新增或修改列属性
	 * 
	 * @param gridData
	 *            所有数据行
	 * @param caliberId
	 *            口径ID
	 * @return
	 */
	@RequestMapping(value = "setCols.ajax", params = "f=*.R0101.design.cell")
	@ResponseBody
	public String setCols(@RequestBody List<Col> gridData,
			@RequestParam("caliberId") String caliberId) {
		try {
			reportDesignService.setCols(gridData, caliberId);
		} catch (Exception e) {
			return "failure";
		}
		return "success";
	}

    /**
     * 判断行列属性是否包含某个单元格
     * @param caliberId
     * @param row
     * @param col
     * @return
     */
	@RequestMapping(value = "isWithin.ajax", params = "f=*.R0101.design.cell")
	@ResponseBody
	public String isWithin(@RequestParam("caliberId") String caliberId,
			@RequestParam("row") int row, @RequestParam("col") int col)
	{
		return reportDesignService.isWithin(caliberId, row, col);
	}

	/**
	 * 获取某个单元格所有公式
	 * 
	 * @param caliberId
	 *            口径ID
	 * @param rowId
	 *            行ID
	 * @param colId
	 *            列ID
	 * @return
	 */
	@RequestMapping(value = "getFormula.ajax", params = "f=*.R0101.design.cell")
	@ResponseBody
	public List<Formula> getFormula(@RequestParam("caliberId") String caliberId,
			@RequestParam("rowId") String rowId,
			@RequestParam("colId") String colId) {
		return reportDesignService.getAllFormula(caliberId, rowId, colId);
	}
	
	
	/**
	 * 校验公式
	 * 
	 * @param result
	 *            存放校验结果
	 * @param gridData
	 *            所有数据行(包含所有公式数据)
	 * @param caliberId
	 *            口径ID
	 * @param rowId
	 *            行ID
	 * @param colId
	 *            列ID
	 * @param addInfo
	 *            是否附带公式返回值
	 * @return
	 */
	private boolean testFormula(Map<String, String> result,List<Formula> gridData,
			String caliberId, String rowId, String colId,boolean addInfo) {
		// Evaluates each submitted formula against report data built for the login's institution
		// at the caliber's end date, and stops at the first error. The data is bound to a fresh
		// CalcContext, which is loaded with the formula, row number and cell before each
		// evaluation and read back for errorMsg afterwards.
		StringBuilder msg = new StringBuilder();
		String instId = LoginManager.getLogin().getInstId();
		jes.beehive.model.report.Report report = reportService.getReportFromDB(caliberId);
		String endDate = report.getReportDefine().getCaliber().getEndDate();
		ReportData rd = reportService.buildReportDataNoCache(report, endDate,
				instId, new HashMap<String, String>());
		TaskContext tc = new TaskContext();
		CalcContext cc = Engine.getContextInstance(tc, rd);
		Map<String, Operate> operates = reportOperateService.getAllOperateMap();
		// Formulas whose operation type is not marked isSaveVerify are skipped, so they are
		// neither evaluated nor listed in msg.
		for (Formula f : gridData) {
			// 只校验保存时需要校验的公式类型
			if (!operates.get(f.getCalcType()).isSaveVerify())
				continue;
			// A copy is evaluated so that the row or column id filled in below does not change the
			// submitted formula, which setFormula saves afterwards.
			Formula nf = new Formula();
			BeanUtil.copyProperties(f, nf);
			try {
				// A blank rowId gets the current row; otherwise a blank colId gets the current
				// column. Only one of the two is filled, so when both are blank only the row is
				// set.
				if (StringUtil.isBlank(nf.getRowId())) {
					nf.setRowId(rowId);
				} else if (StringUtil.isBlank(nf.getColId())) {
					nf.setColId(colId);
				}
				cc.setFormula(nf);
				// The row number is the real row number of the rowId request parameter, not of the
				// formula's own row.
				cc.setRowNum(report.getReportDefine().getRows().get(rowId)
						.getRealRowNum());
				cc.setCell(report.getReportDefine().getCell(rowId, colId));
				Object value = ExpressEngine.calc(nf.getContent());
				List vs = (List) cc
						.get(Constant.CALC_CONTEXT_ATTR.errorMsg.name());
				// An empty errorMsg list means this formula passed. In test mode each formula adds
				// its type, group and value, cut to 200 characters. In save mode it adds the
				// compact form type:group; which ends up in the audit text.
				if (CollectionUtils.isEmpty(vs)) {
					// 正常信息
					if (addInfo) {
						if (value == null)
							value = "";
						msg.append("<BR>"
								+ nf.getCalcType()
								+ "["
								+ nf.getGroupId()
								+ "]"
								+ MessagesSupport
										.getMessage(
												"queen.src.jes.ioc.web.c.queen.ReportDesignController.ggfhl",
												null, "公式,返回了", null) + ":"
								+ StringUtil.safeCut(value.toString(), 200)); // 公式返回了
					} else {
						msg.append(nf.getCalcType()).append(
								":" + nf.getGroupId());
						msg.append(";");
					}
				} else {
					// 异常信息
					result.put(
							"result",
							"【"
									+ StringUtil.collectionToDelimitedString(vs,
											"】，【") + "】");
					return false;
				}
			} catch (Exception e) {
				// An exception during evaluation also ends the check, and the result names the
				// formula content that failed.
				logger.warn("公式定义不正确", e);
				result.put(
						"result",
						nf.getContent()
								+ MessagesSupport
										.getMessage(
												"queen.src.jes.ioc.web.c.queen.ReportDesignController.gsdyb",
												null, "公式定义不正确请确认！", null)); // 公式定义不正确请确认！
				return false;
			}
		}
		// msg is stored only when every formula passed.
		result.put("msg", msg.toString());
		return true;
	}

	/**
	 * 保存公式
	 * 
	 * @param gridData
	 *            所有数据行(包含所有公式数据)
	 * @param caliberId
	 *            口径ID
	 * @param rowId
	 *            行ID
	 * @param colId
	 *            列ID
	 * @param ssId
	 *            子系统ID
	 * @return
	 */
	@RequestMapping(value = "setFormula.ajax", params = "f=*.R0101.design.cell")
	@ResponseBody
	public Map<String,String> setFormula(@RequestBody List<Formula> gridData,
			@RequestParam("caliberId") String caliberId,
			@RequestParam("rowId") String rowId,
			@RequestParam("colId") String colId,
			@RequestParam("ssId") String ssId) {
		// Formulas are saved only after the check passes in save mode. On failure the map holds
		// only result with the error text, and nothing is saved or logged. On success the check's
		// msg goes into the audit content, and result becomes the save-success message.
		Map<String,String> result = new HashMap<String, String>();
		if(testFormula(result, gridData, caliberId, rowId, colId,false)){
			reportDesignService.setFormula(gridData, caliberId, rowId, colId);
			AuditLog auditlog = new AuditLog();
			auditlog.setOperType(MessagesSupport
					.getMessage(
							"queen.src.jes.ioc.web.c.queen.ReportDesignController.dsdy",
							null, "公式定义", null)); // 公式定义操作
			auditlog.setOperDateTime(DateUtil.getNowTime()); // 操作时间
			auditlog.setOperUser(LoginManager.getUserId()); // 操作人ID
			auditlog.setOperObject("BEEHIVE_FORMULA"); // 操作对象
			auditlog.setSsId(ssId); // 所属子系统
			auditlog.setOperContent(MessagesSupport.getMessage(
					"queen.src.jes.ioc.web.c.queen.ReportDesignController.kjid",
					null, "口径ID", null)
					+ ":"
					+ caliberId
					+ ";"
					+ MessagesSupport
							.getMessage(
									"queen.src.jes.ioc.web.c.queen.ReportDesignController.hid",
									null, "行ID", null)
					+ rowId
					+ ";"
					+ MessagesSupport
							.getMessage(
									"queen.src.jes.ioc.web.c.queen.ReportDesignController.lid",
									null, "列ID", null) + colId + ";定义了公式:["
					+ result.get("msg") + "]");
			auditlog.setOperObjectKey(MessagesSupport.getMessage(
					"queen.src.jes.ioc.web.c.queen.ReportDesignController.kjid",
					null, "口径ID", null)
					+ ":"
					+ caliberId
					+ ";"
					+ MessagesSupport
							.getMessage(
									"queen.src.jes.ioc.web.c.queen.ReportDesignController.hid",
									null, "行ID", null)
					+ rowId
					+ ";"
					+ MessagesSupport
							.getMessage(
									"queen.src.jes.ioc.web.c.queen.ReportDesignController.lid",
									null, "列ID", null) + colId + "定义了公式!");
			auditLogService.addAuditLog(auditlog);
			result.put("result", MessagesSupport.getMessage(
					"queen.src.jes.ioc.web.c.queen.ReportDesignController.bccg1",
					null, "保存成功！", null));
		}
		return result;
	}
	
	/**
	 * 测试公式是否正确
	 * @param gridData
	 * @param caliberId
	 * @param rowId
	 * @param colId
	 * @return
	 */
	@RequestMapping(value = "testFormula.ajax", params = "f=*.R0101.design.cell")
	@ResponseBody
	public Map<String,String> testFormula(@RequestBody List<Formula> gridData,
			@RequestParam("caliberId") String caliberId,
			@RequestParam("rowId") String rowId,
			@RequestParam("colId") String colId){
		// Runs the same check in test mode. Success adds result="true" next to msg; failure leaves
		// result holding the error text.
		Map<String,String> result = new HashMap<String, String>();
		if(testFormula(result, gridData, caliberId, rowId, colId,true))
			result.put("result", "true");
		return result;
	}
	
	/**
	 * 根据公式创建公式文本描述
	 * @param formula
	 * @param caliberId
	 * @param rowId
	 * @param colId
	 * @return
	 */
	@RequestMapping(value = "createFormulaDesc.ajax", params = "f=*.R0101.design.cell")
	@ResponseBody
	public Map<String, Object> createFormulaDesc(@RequestBody Formula formula,
			@RequestParam("caliberId") String caliberId,
			@RequestParam("rowId") String rowId,
			@RequestParam("colId") String colId) {
		Map<String, Object> result = new HashMap<String, Object>();
		// The description is built for the caliber's start date, taken from the built report
		// rather than from the request.
		jes.beehive.model.report.Report report = reportService.getReportFromDB(caliberId);
		result.put("desc", reportDesignService.createFormulaDesc(
				report.getReportDefine().getCaliber().getStartDate(),
				caliberId, formula.getContent()));
		return result;
	}

	/**
	 * 获取单元格属性
	 * 
	 * @param caliberId
	 *            口径ID
	 * @param rowId
	 *            行ID
	 * @param colId
	 *            列ID
	 * @return
	 */
	@RequestMapping(value = "getCell.ajax", params = "f=*.R0101.design.cell")
	@ResponseBody
	public ExtJsForm4LoadData<jes.beehive.entity.design.Cell> getCell(
			@RequestParam("caliberId") String caliberId,
			@RequestParam("rowId") String rowId,
			@RequestParam("colId") String colId) {
		jes.beehive.entity.design.Cell cell = reportDesignService.getCell(caliberId, rowId, colId);
		ExtJsForm4LoadData<jes.beehive.entity.design.Cell> extJsForm4LoadData = new ExtJsForm4LoadData<jes.beehive.entity.design.Cell>();
		extJsForm4LoadData.setData(cell);
		return extJsForm4LoadData;
	}

	/**
	 * 获取适用机构信息
	 * 
	 * @param caliberId
	 *            口径ID
	 * @param rowId
	 *            行ID
	 * @param colId
	 *            列ID
	 * @return
	 */
	@RequestMapping(value = "getDeptCell.ajax", params = "f=*.R0101.design.deptCell")
	@ResponseBody
	public ExtJsForm4LoadData<DeptCell> getDeptCell(
			@RequestParam("caliberId") String caliberId,
			@RequestParam("rowId") String rowId,
			@RequestParam("colId") String colId) {
		ExtJsForm4LoadData<DeptCell> extJsForm4LoadData = new ExtJsForm4LoadData<DeptCell>();
		// The service returns one record per department. With none, an empty record for the
		// requested cell is returned so the form still knows its caliber, row and column.
		List<DeptCell> cells = reportDesignService.getDeptCell(caliberId, rowId, colId);
		// 只返回第一个，其机构ID为所有机构ID的拼接
		if (cells == null || cells.size() == 0) {
			DeptCell cell = new DeptCell();
			cell.setCaliberId(caliberId);
			cell.setRowId(rowId);
			cell.setColId(colId);
			extJsForm4LoadData.setData(cell);
		} else {
			String deptIds = "";
			// Ids are prepended, so records for departments A then B give "B,A,", reversed and
			// with a trailing comma. That string replaces the deptId of the first record, which is
			// the one returned.
			for (Iterator<DeptCell> it = cells.iterator(); it.hasNext();) {
				DeptCell deptCell = it.next();
				deptIds = deptCell.getDeptId() + "," + deptIds;
			}
			cells.get(0).setDeptId(deptIds);
			extJsForm4LoadData.setData(cells.get(0));
		}

		return extJsForm4LoadData;
	}

	/**
	 * 保存单元格定义
	 * 
	 * @param cell
	 *            单元格
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "setCell.ajax", params = "f=*.R0101.design.cell")
	@ResponseBody
	public EasyResult4FormSubmit setCell(@Valid jes.beehive.entity.design.Cell cell,
			HttpServletRequest request) {
		// rowId and colId may each hold several ids separated by #. A single pair goes through
		// setCell; any # expands the request to every row-column pair.
		String rowId = cell.getRowId();
		String colId = cell.getColId();
		String ssId = request.getParameter("ssId");
		String caliberId = cell.getCaliberId();
		StringBuffer bf = new StringBuffer();
		AuditLog auditlog = new AuditLog();
		auditlog.setOperType(MessagesSupport.getMessage(
				"queen.src.jes.ioc.web.c.queen.ReportDesignController.dygcz",
				null, "单元格设置操作", null)); // 单元格设置操作
		auditlog.setOperDateTime(DateUtil.getNowTime()); // 操作时间
		auditlog.setOperUser(LoginManager.getUserId()); // 操作人ID
		auditlog.setOperObject("BEEHIVE_CELL"); // 操作对象
		auditlog.setSsId(ssId); // 所属子系统

		if (-1 == rowId.indexOf("#") && -1 == colId.indexOf("#")) {
			// 单个单元格
			int result = reportDesignService.setCell(cell);
			// A count of zero or less from setCell reports failure and writes no audit entry.
			if (0 < result) {
				bf.append("[");
				bf.append(cell.getRowId());
				bf.append(":" + cell.getColId());
				bf.append("]");
				auditlog.setOperContent(MessagesSupport.getMessage(
						"queen.src.jes.ioc.web.c.queen.ReportDesignController.kjid",
						null, "口径ID", null)
						+ ":"
						+ caliberId
						+ ";"
						+ MessagesSupport
								.getMessage(
										"queen.src.jes.ioc.web.c.queen.ReportDesignController.szdyg",
										null, "设置了单元格", null) + ":"
						+ bf.toString());
				auditlog.setOperObjectKey(MessagesSupport.getMessage(
						"queen.src.jes.ioc.web.c.queen.ReportDesignController.kjid",
						null, "口径ID", null)
						+ ":"
						+ caliberId
						+ ";"
						+ MessagesSupport
								.getMessage(
										"queen.src.jes.ioc.web.c.queen.ReportDesignController.szdyg",
										null, "设置了单元格", null) + "!");
				auditLogService.addAuditLog(auditlog);
				return new EasyResult4FormSubmit(
						true,
						MessagesSupport
								.getMessage(
										"queen.src.jes.ioc.web.c.queen.ReportDesignController.bccg1",
										null, "保存成功！", null));
			} else {
				return new EasyResult4FormSubmit(
						false,
						MessagesSupport
								.getMessage(
										"queen.src.jes.ioc.web.c.queen.ReportDesignController.bcsb",
										null, "保存失败！", null));
			}
		} else {
			// Each pair gets a copy of the submitted cell with its own ids. For rowId "r1#r2" and
			// colId "c1#c2", four cells are saved and the audit text lists
			// r1:c1;r1:c2;r2:c1;r2:c2;. This path always reports success.
			List<jes.beehive.entity.design.Cell> cellList = new LinkedList<jes.beehive.entity.design.Cell>();
			String[] rowArray = rowId.split("#");
			String[] colArray = colId.split("#");
			bf.append("[");
			for (String row : rowArray) {
				for (String col : colArray) {
					jes.beehive.entity.design.Cell c = new jes.beehive.entity.design.Cell();
					BeanUtil.copyProperties(cell, c);
					c.setRowId(row);
					c.setColId(col);
					cellList.add(c);
					bf.append(c.getRowId());
					bf.append(":" + c.getColId());
					bf.append(";");
				}
			}
			bf.append("]");
			reportDesignService.setCells(cellList);
			auditlog.setOperContent(MessagesSupport.getMessage(
					"queen.src.jes.ioc.web.c.queen.ReportDesignController.kjid",
					null, "口径ID", null)
					+ ":"
					+ caliberId
					+ ";"
					+ MessagesSupport
							.getMessage(
									"queen.src.jes.ioc.web.c.queen.ReportDesignController.szdyg",
									null, "设置了单元格", null) + ":"
					+ bf.toString());
			auditlog.setOperObjectKey(MessagesSupport.getMessage(
					"queen.src.jes.ioc.web.c.queen.ReportDesignController.kjid",
					null, "口径ID", null)
					+ ":"
					+ caliberId
					+ ";"
					+ MessagesSupport
							.getMessage(
									"queen.src.jes.ioc.web.c.queen.ReportDesignController.szdyg",
									null, "设置了单元格", null) + "!");
			auditLogService.addAuditLog(auditlog);
			return new EasyResult4FormSubmit(
					true,
					MessagesSupport
							.getMessage(
									"queen.src.jes.ioc.web.c.queen.ReportDesignController.bccg1",
									null, "保存成功！", null));
		}
	}

	/**
	 * 保存适用机构信息
	 * 
	 * @param cell
	 *            单元格
	 * @return
	 */
	@RequestMapping(value = "setDeptCell.ajax", params = "f=*.R0101.design.deptCell")
	@ResponseBody
	public EasyResult4FormSubmit setDeptCell(@Valid DeptCell cell) {
		// Row and column ids are expanded as in setCell, using # as the separator. An empty deptId
		// deletes the department records of all those cells; otherwise one record is saved per
		// department per cell.
		String rowId = cell.getRowId();
		String colId = cell.getColId();
		String deptId = cell.getDeptId();
		List<DeptCell> cellList = new LinkedList<DeptCell>();
		String[] rowArray = StringUtils.split(rowId, "#");
		String[] colArray = StringUtils.split(colId, "#");
		for (String row : rowArray) {
			for (String col : colArray) {
				DeptCell c = new DeptCell();
				BeanUtil.copyProperties(cell, c);
				c.setRowId(row);
				c.setColId(col);
				cellList.add(c);
			}
		}

		if (StringUtils.isEmpty(deptId)) {
			reportDesignService.delDeptCells(cellList);
		} else {
			// For two cells and deptId "d1,d2,d3", six records are built, department by
			// department.
			String[] deptIdArray = StringUtils.split(deptId, ",");
			List<DeptCell> deptCellList = new LinkedList<DeptCell>();
			for (String dept : deptIdArray) {
				for (DeptCell rowColCell : cellList) {
					DeptCell deptCell = new DeptCell();
					BeanUtil.copyProperties(rowColCell, deptCell);
					deptCell.setDeptId(dept);
					deptCellList.add(deptCell);
				}

			}
			reportDesignService.setDeptCells(deptCellList);
		}
		return new EasyResult4FormSubmit(
				true,
				MessagesSupport
						.getMessage(
								"queen.src.jes.ioc.web.c.queen.ReportDesignController.bccg1",
								null, "保存成功！", null));
	}
	
	/**
	 * 获取频度
	 * @return
	 */
	@RequestMapping("getAllFrequences.ajax")
	@ResponseBody
	public List<Map<String,String>> getFrequences(){
		return FrequenceModel.getAllFreqs();
	}

	/**
	 * 提交执行结果
	 * 
	 * @param affected
	 *            影响行数
	 * @return
	 */
	@SuppressWarnings("unused")
	private String extjsAjaxReturn(int affected) {
		// Maps an affected-row count to the strings the row and column handlers return: a positive
		// count gives success, zero or less gives failure.
		if (0 < affected) {
			return "success";
		} else {
			return "failure";
		}
	}

	/**
	 * 构建口径树
	 * 
	 */
	@RequestMapping(value = "getCaliberTree.ajax", params = "f=*.R0101.design.cell")
	@ResponseBody
	public TreeModel getCalibersTree(@RequestParam("ssId") String ssId) {
		return reportDesignService.getCalibersTree(ssId);
	}

	/**
	 * 构建指标信息树
	 * 
	 */
	@RequestMapping(value = "getIndexInfoTree.ajax", params = "f=*.R0101.design.kmzd")
	@ResponseBody
	public TreeModel getIndexInfoTree(@RequestParam("ssId") String ssId,
			HttpServletRequest request, HttpServletResponse response,
			@RequestParam("type") String type) {
		// The tree node id comes from the node request parameter rather than a bound argument, so
		// a request without it passes null to the service.
		String id = request.getParameter("node");
		return reportDesignService.getIndexInfoTree(ssId, id, type);
	}

	/**
	 * 构建指标信息表
	 * 
	 */
	@RequestMapping(value = "getIndexInfoGrid.ajax", params = "f=*.R0101.design.kmzd")
	@ResponseBody
	public Map<String, Object> getIndexInfoGrid(
			@RequestParam("ssId") String ssId, @RequestParam("id") String id,
			@RequestParam("type") String type,
			@RequestParam("source") String source) {
		HashMap<String, Object> indexInfoGridMap = new HashMap<String, Object>();
		indexInfoGridMap.put(
				"datas",
				reportDesignService.getIndexInfoGrid(ssId, id, type, source));
		return indexInfoGridMap;
	}

	/**
	 * 获取所有口径
	 * 
	 * @param reportId
	 * @return
	 */
	@RequestMapping(value = "getCalibers.ajax", params = "f=*.R0101.design")
	@ResponseBody
	public List<Caliber> getCalibers(@RequestParam("reportId") String reportId) {
		return reportDesignService.getCalibers(reportId);
	}

	/**
	 * 发布报表
	 * 
	 * @param reportId
	 *            报表ID
	 * @param caliberId
	 *            口径ID
	 * @return
	 */
	@RequestMapping(value = "reportRelease.ajax", params = "f=*.R0101.design")
	@ResponseBody
	public EasyResult4FormSubmit reportRelease(
			@RequestParam("reportId") String reportId,
			@RequestParam("caliberId") String caliberId) {
		// Release runs three steps in order: checkCaliber, releaseCaliber, then createCellRel. A
		// non-empty message from either of the first two is returned as the failure text and stops
		// the chain before the cache is touched.
		Caliber caliber = reportMapper.getCaliberById(caliberId);

		// 对数据进行校验
		String checkInfo = reportDesignService.checkCaliber(caliber);
		if (StringUtils.isNotEmpty(checkInfo))
			return new EasyResult4FormSubmit(false, checkInfo);

		String reportInfo = reportDesignService.releaseCaliber(reportId,
				caliber);
		if (StringUtils.isNotEmpty(reportInfo))
			return new EasyResult4FormSubmit(false, reportInfo);
		List<String> errList = null;
		try {
			errList = reportDesignService.createCellRel(caliber);
			// Cell relation errors come back as an HTML table with one row per message. The report
			// cache is still cleared because releaseCaliber has already run.
			if (errList != null && errList.size() > 0) {
				StringBuffer err = new StringBuffer();
				for (Iterator<String> it = errList.iterator(); it.hasNext();) {
					String q = it.next();
					err.append("<tr><td>").append(q).append("</td></tr>");
				}
				reportService.clearReportCache();
				return new EasyResult4FormSubmit(false, "<table>" + err + "</table>");
			}
		} catch (Exception e) {
			// When createCellRel throws, a generic cell-parse failure is returned and the cache is
			// not cleared.
			logger.error(e);
			return new EasyResult4FormSubmit(
					false,
					MessagesSupport
							.getMessage(
									"queen.src.jes.ioc.web.c.queen.ReportDesignController.dygjxsb",
									null, "单元格解析失败！", null));
		}
	
		// 发布后让该报表数据缓存为最新。
		reportService.clearReportCache();
		return new EasyResult4FormSubmit();
	}
	
	/**
	 * 批量发布
	 * @param ssId
	 * @param reportIds
	 * @return
	 */
	@RequestMapping(value="batchReportRelease.ajax",params="f=*.R0101.batchRelease")
	@ResponseBody
	public EasyResult4FormSubmit batchReportRelease(@RequestParam("ssId") final String ssId,  @RequestParam("reportIds") final List<String> reportIds){
		// Returns at once, with the random id as the message. The same id goes to the service so
		// the run can be identified.
		final String threadId = UUID.randomUUID().toString();
		// The login is captured here on the request thread and set again inside the runnable, so
		// code on the worker thread that reads LoginManager sees the requesting user. The cache is
		// cleared only after the whole batch finishes.
		final Login login = LoginManager.getLogin();
		asynRunner.run(new Runnable(){
			public void run() {
				LoginManager.setLogin(login);
				reportDesignService.batchReportRelease(threadId,reportIds,ssId);
				// 发布后让该报表数据缓存为最新。
				reportService.clearReportCache();
			} 
		});
		return new EasyResult4FormSubmit(true,threadId);
	}
	
	/**
	 * 批量生成公式文字描述
	 * @param ssId
	 * @param reportIds
	 * @return
	 */
	@RequestMapping(value="batchCreateFmlDesc.ajax",params="f=*.R0101.batchCreateFmlDesc")
	@ResponseBody
	public EasyResult4FormSubmit batchCreateFmlDesc(@RequestParam("ssId") String ssId,  @RequestParam("reportIds") final List<String> reportIds){
		// Runs like batchReportRelease, except that it sets no login on the worker thread and
		// clears no cache.
		final String threadId = UUID.randomUUID().toString();
		asynRunner.run(new Runnable(){
			public void run() {
				reportDesignService.batchCreateFmlDesc(threadId,reportIds);
			} 
		});
		return new EasyResult4FormSubmit(true,threadId);
	}
	
	/**
	 * 获取最新口径
	 * @param reportId
	 * @return
	 */
	@RequestMapping(value = "getLastCaliber.ajax", params = "f=*.R0101.design")
	@ResponseBody
	public Caliber getLastCaliber(@RequestParam("reportId") String reportId){
		return reportDesignService.getLastCaliber(reportId);
	}


	/**
	 * 获取单个口径
	 * @param caliberId
	 * @return
	 */
	@RequestMapping(value = "getCaliber.ajax", params = "f=*.R0101.design")
	@ResponseBody
	public Caliber getCaliber(@RequestParam("caliberId") String caliberId){
		return reportDesignService.getCaliber(caliberId);
	}

	/**
	 * 报表预览
	 * 
	 * @param caliberId
	 *            口径ID
	 * @return
	 */
	@RequestMapping(value = "reportPreview.ajax", params = "f=*.R0101.design")
	@ResponseBody
	public String reportPreview(
			@RequestParam(value = "caliberId") String caliberId) {
		// Returns either the first unmet prerequisite message (template, rows, columns, frequency,
		// in that order) or the editable preview HTML, built as in loaderTemplate's reportPreview
		// branch.
		Caliber caliber = reportMapper.getCaliberById(caliberId);
		if (null == caliber.getExcelTemplate()) {
			// 请先上传模板
			return MessagesSupport
					.getMessage(
							"queen.src.jes.ioc.web.c.queen.ReportDesignController.java",
							null, "请先上传模板！", null);
		}
		List<Row> rows = reportMapper.getRows(caliberId);
		if (CollectionUtils.isEmpty(rows)) {
			// 请先定义行属性
			return MessagesSupport
					.getMessage(
							"queen.src.jes.ioc.web.c.queen.ReportDesignController.qxdyhsx",
							null, "请先定义行属性！", null);
		}
		List cols = reportMapper.getCols(caliberId);
		if (CollectionUtils.isEmpty(cols)) {
			return MessagesSupport
					.getMessage(
							"queen.src.jes.ioc.web.c.queen.ReportDesignController.qxvmb",
							null, "请先定义列属性！", null);
		}
		jes.beehive.model.report.Report report = reportService.getReportFromDB(caliberId);
		if (StringUtil.isBlank(report.getReportFreqence())) {
			return MessagesSupport
					.getMessage(
							"queen.src.jes.ioc.web.c.queen.ReportDesignController.qxdybbpd",
							null, "请先定义报表频度！", null);
		} 
		Map map = new HashMap();
		for (Iterator<Row> it = rows.iterator(); it.hasNext();) {
			Row row = it.next();
			map.put("key_" + row.getRealRowNum(), row);
		}
		return Poi4ExcelUtil.getHtml(new ByteArrayInputStream(caliber
				.getExcelTemplate()), new ReleaseTRHandler(map), new EditTDHandler(
				report.getStatus1(), LoginManager.getLogin().getUser()
						.getDepartId(), report), report.getVirtualReportId());
	}

	/**
	 * 报表运行预览
	 * @param operId
	 *            公式类型
	 * @param caliberId
	 *            口径ID
	 * @param dataDate
	 *            日期
	 * @param params
	 *            前台填写的参数Map
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "previewCalc.ajax", params = "f=*.R0101.design")
	public Map<String, String> previewCalc(
			@RequestParam("operId") String operId,
			@RequestParam("caliberId") String caliberId,
			@RequestParam("dataDate") String dataDate,
			@RequestParam Map<String, String> params) {
		// The entered date is replaced by the data date that Frequence derives for the report's
		// frequency, and that value is used for every later call.
		Map<String, String> map = null;
		String instId = LoginManager.getLogin().getInstId();
		jes.beehive.model.report.Report report = reportService.getReportFromDB(caliberId);
		dataDate = Frequence
				.getInstance(dataDate, FrequenceType.getTypeByString(report.getReportFreqence())).getDataDate();
		ReportData rd = reportService.buildReportDataNoCache(report, dataDate,
				instId, params);
		// Report data is built with all request parameters and bound to a fresh CalcContext. The
		// calculation result then replaces rd, and the error list is read from that context
		// afterwards.
		TaskContext tc = new TaskContext();
		CalcContext cc = Engine.getContextInstance(tc, rd);
		try {
			rd = reportOperateService.calc(operId, report, dataDate, instId,false);
			// 判断是否有异常信息
			List vs = (List) cc.get(Constant.CALC_CONTEXT_ATTR.errorMsg.name());
			// If the context collected errors, the map holds only an exception entry with the
			// joined messages.
			if (!CollectionUtils.isEmpty(vs)) {
				map = new HashMap<String, String>();
				map.put("exception","【"+StringUtil.collectionToDelimitedString(vs,"】，【") + "】");
				return map;
			}
			// Without errors the result is the view form of the calculated data. A thrown
			// exception yields only an exception entry carrying its message.
			map = reportService.reportDataToViewData(rd);
		} catch (Exception e) {
			logger.error("计算公式解析失败:", e);
			map = new HashMap<String, String>();
			map.put("exception",
							MessagesSupport
									.getMessage(
											"queen.src.jes.ioc.web.c.queen.ReportDesignController.jjgsjxsb",
											null, "计算公式解析失败", null) + ":"
									+ e.getMessage());
		}
		return map;
	}

	/**
	 * 统计运行预览
	 * 
	 * @param operId
	 * @param caliberId
	 * @param dataDate
	 * @param params
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "previewVerify.ajax", params = "f=*.R0101.design")
	public Object previewVerify(@RequestParam("operId") String operId,
			@RequestParam("caliberId") String caliberId,
			@RequestParam("dataDate") String dataDate,
			@RequestParam Map<String, String> params) {
		// Same setup as previewCalc, except that recording is switched on in the context before
		// verify runs.
		Map<String, Object> map = new HashMap<String, Object>();
		String instId = LoginManager.getLogin().getInstId();

		jes.beehive.model.report.Report report = reportService.getReportFromDB(caliberId);
		dataDate = Frequence
				.getInstance(dataDate, FrequenceType.getTypeByString(report.getReportFreqence())).getDataDate();
		ReportData rd = reportService.buildReportDataNoCache(report, dataDate,
				instId, params);

		TaskContext tc = new TaskContext();
		CalcContext cc = Engine.getContextInstance(tc, rd);
		cc.setRecord(true);

		try {
			Map r = reportOperateService.verify(
					operId, report, dataDate, instId,false);
			// 判断是否有异常信息
			List vs = (List) cc.get(Constant.CALC_CONTEXT_ATTR.errorMsg.name());
			if (!CollectionUtils.isEmpty(vs)) {
				map.put("exception","【"+StringUtil.collectionToDelimitedString(vs,"】，【") + "】");
				return map;
			}
			// resultL holds the verify result map, and resultFlag is true exactly when that map is
			// empty.
			map.put("resultL", r);
			map.put("resultFlag", (r.size() == 0));
		} catch (Exception e) {
			logger.error("公式解析失败:", e);
			map.put("exception",
							MessagesSupport
									.getMessage(
											"queen.src.jes.ioc.web.c.queen.ReportDesignController.gsjxsb",
											null, "公式解析失败", null) + ":"
									+ e.getMessage());
		}
		return map;
	}

	/**
	 * 报表初始化预览
	 * 
	 * @param operId
	 * @param caliberId
	 * @param dataDate
	 * @return
	 */
	@SuppressWarnings("unchecked")
	@ResponseBody
	@RequestMapping(value = "previewInit.ajax", params = "f=*.R0101.design")
	public Object previewInit(@RequestParam("operId") String operId,
			@RequestParam("caliberId") String caliberId,
			@RequestParam("dataDate") String dataDate) {
		// Runs the formulas of one operation type cell by cell against empty report data and
		// returns the filled values, without going through reportOperateService.
		String instId = LoginManager.getLogin().getInstId();
		
		
		jes.beehive.model.report.Report report = reportService.getReportFromDB(caliberId);
		// 根据频度修改日期
		dataDate = Frequence
				.getInstance(dataDate, FrequenceType.getTypeByString(report.getReportFreqence())).getDataDate();
		ReportData rd = new ReportData(
				report, dataDate, instId);
		TaskContext tc = new TaskContext();
		CalcContext cc = Engine.getContextInstance(tc, rd);
		// bankIds is set to the institution id wrapped in single quotes; 0101 becomes '0101'.
		cc.putValue(Constant.CALC_CONTEXT_ATTR.bankIds.name(), "'" + instId
				+ "'");

		// Formulas come grouped by row id, and that id is the row key for every cell written
		// below.
		Map<String, List<Formula>> fs = report.getReportDefine()
				.getFormulaAsRow(operId);
		Map<String, String> map = null;
		try {
			outer: for (Iterator<Map.Entry<String, List<Formula>>> iter = fs.entrySet()
					.iterator(); iter.hasNext();) {
				Map.Entry<String, List<Formula>> entry = iter.next();
				String cid = entry.getKey();
				for (Iterator<Formula> it = entry.getValue().iterator(); it
						.hasNext();) {
					Formula f = it.next();
					// Logging
					boolean isLog = "Y".equals(JesConfig.getConfigValue(
							report.getSsId() + "." + report.getSsId()
									+ "_BATCH_OPER_LOG", "N"));
					if (isLog)
						logger.info("start --- reportId[" + report.getReportId() + "] bankId[" + instId
								+ "] dataDate[" + dataDate + "] rowId[" + f.getRowId() + "] colId[" + f.getColId() 
								+ "] formulaType[" + f.getCalcType() + "] formula[" + f.getContent() + "]");
					Object v = Engine.calc(f);
					// Logging
					if (isLog)
						logger.info("end --- reportId[" + report.getReportId() + "] bankId[" + instId
								+ "] dataDate[" + dataDate + "] rowId[" + f.getRowId() + "] colId[" + f.getColId() 
								+ "] formulaType[" + f.getCalcType() + "] formula[" + f.getContent() + "] result[" + v + "]");
					// A null result leaves the cell unset and moves on to the next formula.
					if (null == v)
						continue;
					CellValue cv = null;
					String colid = f.getColId();

					// The VOID marker ends the whole run. The stored report data is loaded into
					// rd, and the data in both the result table and the init table for this date
					// and institution is deleted.
					if (v == jes.beehive.mvel.function.Void.VOID) {
						rd = reportService.getReportData(
								report.getReportId(), dataDate, instId);
						// 删除运行结果表和初始化表数据
					reportService.deleteReportData(dataDate, instId,
								report.getPhysicalTableName());
					reportService.deleteReportData(dataDate, instId,
								report.getPhysicalInitTableName());
						break outer;
					}
					// A MultiColMaps result fills consecutive columns starting at the formula's
					// column, each map giving the value for the login's institution. Three maps on
					// column c1 write c1 and the next two columns from getNextCol; the loop stops
					// early when there is no next column.
					if (v instanceof MultiColMaps) {
						Iterator<Map<String, Object>> maps = ((MultiColMaps) v)
								.iterator();
						while (maps.hasNext()) {
							Map<String, Object> m = maps.next();
							cv = new CellValue(report.getReportDefine()
									.getCell(cid, colid));
							cv.setValueFromDb(StringUtil
									.convertToStr(m == null ? null : m
											.get(instId)));
							rd.put(cv);
							Col col = report.getReportDefine()
									.getNextCol(colid);
							if (col == null)
								break;
							colid = col.getColId();
						}
					} else {
						String value = null;
						// A Map result is read by institution id; any other result is converted to
						// a string as it is.
						if (v instanceof Map)
							value = StringUtil
									.convertToStr(v == null ? null : ((Map) v)
											.get(instId));
						else
							value = StringUtil.convertToStr(v);
						cv = new CellValue(report.getReportDefine().getCell(
								cid, colid));

						cv.setValueFromDb(value);
						rd.put(cv);
					}
				}
			}
			// 判断是否有异常信息
			List vs = (List) cc.get(Constant.CALC_CONTEXT_ATTR.errorMsg.name());
			if (!CollectionUtils.isEmpty(vs)) {
				map = new HashMap<String, String>();
				map.put("exception","【"+StringUtil.collectionToDelimitedString(vs,"】，【") + "】");
				return map;
			}
			return reportService.reportDataToViewData(rd);
		} catch (Exception e) {
			logger.error("计算公式解析失败:", e);
			map = new HashMap<String, String>();
			map.put("exception",MessagesSupport
									.getMessage(
											"queen.src.jes.ioc.web.c.queen.ReportDesignController.jjgsjxsb",
											null, "计算公式解析失败", null) + ":"
									+ e.getMessage());
		}
		return map;
	}

	/**
	 * 批量生成制度包
	 * 
	 * @param reportIds
	 * @param makeType
	 *            模板类型
	 * @return
	 */
	@RequestMapping(value = "makeBee.do", params = "f=*.R0101.makeBee")
	public void makeBee(@RequestParam(value = "file") MultipartFile file,
			@RequestParam(value = "ssId") String ssId,
			@RequestParam(value = "bankName") String bankName,
			@RequestParam(value = "makeType") String makeType,
			@RequestParam(value = "reportIds") List<String> reportIds,
			HttpServletResponse response, HttpServletRequest request) {
		// The service writes the package to the response itself. Failures are only logged, and the
		// client is not sent an error message.
		try {
			// 导出制度包
			reportDesignService.makeBee(reportIds, response, bankName, ssId,
					file, makeType);
		} catch (Exception e) {
			logger.error("导出制度包失败", e);
		}
	}

	/**
	 * 批量导出口径
	 * 
	 * @param reportIds
	 * @param response
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "makeExcel.do", params = "f=*.R0101.makeExcel")
	public void makeExcel(@RequestParam(value = "ssId") String ssId,
			@RequestParam(value = "reportIds") List<String> reportIds,
			HttpServletResponse response, HttpServletRequest request) {
		// Same pattern as makeBee: the service writes the response, and exceptions are only
		// logged.
		try {
			// 导出口径文件
			reportDesignService.makeExcel(reportIds, response, ssId);
		} catch (Exception e) {
			logger.error("批量导出失败", e);
		}
	}

	/**
	 * 批量导出公式文件
	 * 
	 * @param reportIds
	 * @param response
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "bacthExportFormula.do", params = "f=*.R0101.bacthExportFormula")
	public void batchExportFormula(
			@RequestParam(value = "ssId") String ssId,
			@RequestParam(value = "reportIds") List<String> reportIds,
			HttpServletResponse response, HttpServletRequest request) {
		// Streams a zip named ssId_formula_ plus today's date plus .zip, with one formula workbook
		// per report. Entry names are encoded as GBK.
		ZipOutputStream4POI zipOut = null;
		response.setContentType("application/zip");
		String zipName = ssId + "_formula_" + DateUtil.getTodayYYYYMMDD()
				+ ".zip";
		response.addHeader("Content-Disposition", "attachment;filename="
				+ zipName);
		try {
			zipOut = new ZipOutputStream4POI(response.getOutputStream());
			zipOut.setEncoding("GBK");
			for (String reportId : reportIds) {
				try {
					List<Caliber> calibers = reportMapper
							.getCalibers(reportId);
					// Only the first caliber listed for a report is exported. A report without
					// calibers adds no entry.
					if (calibers != null && calibers.size() > 0) {
						Caliber caliber = calibers.get(0);
						Workbook wb = Poi4ExcelUtil
								.getWorkbook(new ByteArrayInputStream(caliber
										.getExcelTemplate()));
						List<Row> rows = reportMapper.getRows(caliber
								.getCaliberId());
						List<Col> cols = reportMapper.getCols(caliber
								.getCaliberId());
						List<jes.beehive.entity.design.Cell> oldCells = reportMapper
								.getCells(caliber.getCaliberId());
						// Cells are keyed by safeJoin of row and column id, so exportFormula can
						// look up each cell's stored definition.
						Map<String, jes.beehive.entity.design.Cell> cells = new HashMap<String, jes.beehive.entity.design.Cell>();
						for (Iterator<jes.beehive.entity.design.Cell> it = oldCells.iterator(); it
								.hasNext();) {
							jes.beehive.entity.design.Cell o = it.next();
							cells.put(StringUtil.safeJoin(o.getRowId(),
									o.getColId()), o);
						}
						reportDesignService.exportFormula(wb,
								caliber.getCaliberId(), rows, cols, cells, "N");
						// The first sheet is removed after exportFormula has run, so only the
						// sheets after it are written to the entry.
						wb.removeSheetAt(0); // 删除索引为0的sheet
						zipOut.putNextEntry(new ZipEntry(reportId + "_formula"
								+ "."
								+ Poi4ExcelUtil.getWorkbookFileType(wb))); // 创建压缩文件名
						wb.write(zipOut);
					}
				} catch (Exception e) {
					logger.error(reportId + " 导出报表公式失败!", e);
					zipOut.putNextEntry(new ZipEntry(
							reportId
									+ MessagesSupport
											.getMessage(
													"queen.src.jes.ioc.web.c.queen.ReportDesignController.dccwrz",
													null, "导出失败错误日志.txt",
													null)));
					zipOut.write(String.valueOf(e.getMessage()).getBytes());
				}
			}
		} catch (IOException e) {
			// Only an IOException outside the per-report handling reaches here. The response then
			// gets a script alert showing the message.
			response.setContentType("text/html;charset=GBK");
			try {
				response.getWriter()
						.println(
								"<script>alert('"
										+ MessagesSupport
												.getMessage(
														"queen.src.jes.ioc.web.c.queen.ReportDesignController.dcbbsb",
														null, "导出报表公式失败.失败原因",
														null) + "："
										+ e.getMessage() + "');</script>");
				response.flushBuffer();
			} catch (IOException e1) {
				logger.error("导出报表公式失败!", e1);
			}
			logger.error("导出报表公式失败", e);
		} finally {
			// The zip is flushed before closeStream, and any error at this point is only logged as
			// a warning.
			try {
				if (zipOut != null) {
					zipOut.flush();
					zipOut.closeStream();
				}
			} catch (Exception e) {
				logger.warn(e);
			}
		}
	}

	/**
	 * 上传
	 * 
	 * @param ssId
	 * @param file
	 * @param response
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "beeUpload.do", method = RequestMethod.POST, params = "f=*.R0101.beeUpload")
	@ResponseBody
	public String beeUpload(@RequestParam("ssId") String ssId,
			@RequestParam("file") MultipartFile file,
			HttpServletResponse response, HttpServletRequest request) {

		// Collects the copy and precision options from the request and maps coverOrskip to an
		// upload type: cover, update and skip each have their own type, and any other value leaves
		// it empty. On success the random id is returned as the message.
		EasyResult4FormSubmit result = null;
		UUID threadId = UUID.randomUUID();
		if (null != file && 0 < file.getSize()) {
			try {
				Map params = new HashMap();
				params.put("initValue", request.getParameter("initValue"));
				params.put("precisionNum",
						request.getParameter("precisionNum"));
				params.put("baseUnit", request.getParameter("baseUnit"));
				params.put("copyFormula", request.getParameter("copyFormula"));
				params.put("copyReadOnly",
						request.getParameter("copyReadOnly"));
				params.put("copyPrecisionNum",
						request.getParameter("copyPrecisionNum"));
				String coverOrskip = request.getParameter("coverOrskip");
				String uploadType = "";
				if (coverOrskip.equals("cover")) {
					uploadType = ReportConstant.UPLOAD_TYPE.beeUploadCover.toString();
				}
				if (coverOrskip.equals("update")) {
					uploadType = ReportConstant.UPLOAD_TYPE.beeUploadUpdate.toString();
				}
				if (coverOrskip.equals("skip")) {
					uploadType = ReportConstant.UPLOAD_TYPE.beeUploadSkip.toString();
				}
				this.reportDesignService.beeUpload(ssId, threadId.toString(),
						file.getOriginalFilename(), file.getInputStream(),
						params, uploadType);
				result = new EasyResult4FormSubmit(true, threadId.toString());
			} catch (Exception e) {
				logger.error("报表模板导入解析失败:", e);
				// Failures return the exception's toString as the message instead of a localised
				// text.
				result = new EasyResult4FormSubmit(false, e.toString());
			}
		} else {
			result = new EasyResult4FormSubmit(
					false,
					MessagesSupport
							.getMessage(
									"queen.src.jes.ioc.web.c.queen.ReportDesignController.wjwk",
									null, "文件为空请重新上传！", null));
		}
		return StringUtil.jsonFromObject(result);
	}

	/**
	 * 历史口径上传
	 * 
	 * @param ssId
	 * @param file
	 * @param response
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "historyUpload.do", method = RequestMethod.POST, params = "f=*.R0101.pastUpload")
	@ResponseBody
	public String historyUpload(@RequestParam("ssId") String ssId,
			@RequestParam("file") MultipartFile file,
			HttpServletResponse response, HttpServletRequest request) {

		EasyResult4FormSubmit result = null;
		UUID threadId = UUID.randomUUID();
		if (null != file && 0 < file.getSize()) {
			try {
				Map params = new HashMap();
				// Accepts only cover and skip, reusing the bee upload types, and marks the run
				// with historyBee=Y instead of passing the copy options.
				String coverOrskip = request.getParameter("coverOrskip");
				String uploadType = "";
				if (coverOrskip.equals("cover")) {
					uploadType = ReportConstant.UPLOAD_TYPE.beeUploadCover.toString();
				}
				if (coverOrskip.equals("skip")) {
					uploadType = ReportConstant.UPLOAD_TYPE.beeUploadSkip.toString();
				}
				params.put("historyBee", "Y");
				this.reportDesignService.historyUpload(ssId,
						threadId.toString(), file.getOriginalFilename(),
						file.getInputStream(), params, uploadType);
				result = new EasyResult4FormSubmit(true, threadId.toString());
			} catch (Exception e) {
				logger.error("历史口径导入解析失败:", e);
				result = new EasyResult4FormSubmit(false, e.toString());
			}
		} else {
			result = new EasyResult4FormSubmit(
					false,
					MessagesSupport
							.getMessage(
									"queen.src.jes.ioc.web.c.queen.ReportDesignController.wjwk",
									null, "文件为空请重新上传！", null));
		}
		return StringUtil.jsonFromObject(result);
	}

	/**
	 * zip 公式上传
	 * 
	 * @param ssId
	 * @param flag
	 * @param file
	 * @param response
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "uploadFormulas.do", method = RequestMethod.POST, params = "f=*.R0101.uploadFormulas")
	@ResponseBody
	public String uploadFormulas(@RequestParam("ssId") String ssId,
            @RequestParam("flag") String flag,
            @RequestParam("file") MultipartFile file,
            HttpServletResponse response, HttpServletRequest request) {

		EasyResult4FormSubmit result = null;
		UUID threadId = UUID.randomUUID();
		if (null != file && 0 < file.getSize()) {
			try {

                // flag is passed through unchanged, and the id returned to the client is the one
                // the service receives.
                String uploadType = ReportConstant.UPLOAD_TYPE.formulasUpload.toString();
                this.reportDesignService.uploadFormulas(ssId,
                        threadId.toString(), file.getOriginalFilename(),
                        file.getInputStream(), flag, uploadType);
				result = new EasyResult4FormSubmit(true, threadId.toString());
			} catch (Exception e) {
				logger.error("公式导入解析失败:", e);
				result = new EasyResult4FormSubmit(false, e.toString());
			}
		} else {
			result = new EasyResult4FormSubmit(
					false,
					MessagesSupport
							.getMessage(
									"queen.src.jes.ioc.web.c.queen.ReportDesignController.wjwk",
									null, "文件为空请重新上传！", null));
		}
		return StringUtil.jsonFromObject(result);
	}

	/**
	 * 口径EXCEL导入
	 * 
	 * @param ssId
	 * @param file
	 * @param response
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "excelUpload.do", method = RequestMethod.POST, params = "f=*.R0101.excelUpload")
	@ResponseBody
	public String excelUpload(@RequestParam("ssId") String ssId,
			@RequestParam("file") MultipartFile file,
			HttpServletResponse response, HttpServletRequest request) {

		EasyResult4FormSubmit result = null;
		UUID threadId = UUID.randomUUID();
		if (null != file && 0 < file.getSize()) {
			try {
				// Same contract as the other uploads: an empty file gives a localised message,
				// success gives the run id, and failure gives the exception text.
				String uploadType = ReportConstant.UPLOAD_TYPE.excetUpload.toString();
				this.reportDesignService.excelUpload(ssId, threadId.toString(),
						file.getOriginalFilename(), file.getInputStream(),uploadType);
				result = new EasyResult4FormSubmit(true, threadId.toString());
			} catch (Exception e) {
				logger.error("报表模板导入解析失败:", e);
				result = new EasyResult4FormSubmit(false, e.toString());
			}
		} else {
			result = new EasyResult4FormSubmit(
					false,
					MessagesSupport
							.getMessage(
									"queen.src.jes.ioc.web.c.queen.ReportDesignController.wjwk",
									null, "文件为空请重新上传！", null));
		}
		return StringUtil.jsonFromObject(result);
	}

	/**
	 * 查看公式
	 * 
	 * @param caliberId
	 *            口径ID
	 * @return
	 */
	@RequestMapping(value = "viewFormula.ajax", method = RequestMethod.POST, params = "f=*.R0101.design")
	@ResponseBody
	public String viewFormula(
			@RequestParam(value = "caliberId") String caliberId) {
		// Unlike the viewFormula branch of loaderTemplate, the cells are passed as the report
		// definition holds them, so calculation formulas are not filtered out.
		Caliber caliber = reportMapper.getCaliberById(caliberId);
		jes.beehive.model.report.Report report = reportService.getReportFromDB(caliberId);
		List allOperates = reportOperateService.getAllOperateList();
		return Poi4ExcelUtil.getHtml(new ByteArrayInputStream(caliber
				.getExcelTemplate()), null, new ViewFormulaTDHandler(report
				.getReportDefine().getNumKeyOfCells(), allOperates),
				Caliber.getReportIdByCaliberId(caliberId));
	}

	/**
	 * 查看适用机构
	 * 
	 * @param caliberId
	 *            口径ID
	 * @return
	 */
	@RequestMapping(value = "viewDeptCell.ajax", method = RequestMethod.POST, params = "f=*.R0101.design")
	@ResponseBody
	public String viewDeptCell(
			@RequestParam(value = "caliberId") String caliberId) {
		// Same rendering as loaderTemplate's viewDeptCell branch, returned directly as the
		// response body.
		Caliber caliber = reportMapper.getCaliberById(caliberId);
		jes.beehive.model.report.Report report = reportService.getReportFromDB(caliberId);
		List departIdList = reportMapper.selectDepartId();
		return Poi4ExcelUtil.getHtml(new ByteArrayInputStream(caliber
				.getExcelTemplate()), null, new ViewDeptCellTDHandler(
				report.getReportDefine().getNumKeyOfCells(), departIdList),
				Caliber.getReportIdByCaliberId(caliberId));
	}

	/**
	 * 查看单元格样式
	 * 
	 * @param caliberId
	 *            口径ID
	 * @return
	 */
	@RequestMapping(value = "getCellStyle.ajax", method = RequestMethod.POST, params = "f=*.R0101.design")
	@ResponseBody
	public String getCellStyle(
			@RequestParam(value = "caliberId") String caliberId) {
		// Same rendering as loaderTemplate's getCellStyle branch, returned directly as the
		// response body.
		Caliber caliber = reportMapper.getCaliberById(caliberId);
		jes.beehive.model.report.Report report = reportService.getReportFromDB(caliberId);
		return Poi4ExcelUtil.getHtml(new ByteArrayInputStream(caliber
				.getExcelTemplate()), null, new CellStyleTDHandler(report
				.getReportDefine().getNumKeyOfCells()),
				Caliber.getReportIdByCaliberId(caliberId));
	}

    /**
     * 函数定义信息，下发给codeMirror做高亮用
     */
    private String js4CodeMirror = null;
    @RequestMapping(value = "getFunctionDefineJs.html", method = RequestMethod.GET)
    @ResponseBody
    public String getFunctionDefineJs4CodeMirror() {
        // The script is built once per controller instance, under its lock, and then reused. Only
        // the first occurrence of each function name is written.
        synchronized (this) {
            if (js4CodeMirror == null) {
                StringBuilder builder = new StringBuilder();
                HashSet names = new HashSet();
                builder.append("var beehiveFunctions = {\n");
                for (ExpressModel model : ExpressEngine.getFunctionList()) {
                    if (names.add(model.getName())) {
                        builder.append("\"").append(model.getName()).append("\": {type: \"").append(model.getName()).append("\", style: \"keyword\"},");
                    }
                }
                // Removes the last character, which is the comma after the final entry. With no
                // functions it removes the newline instead, giving var beehiveFunctions = {}.
                builder.deleteCharAt(builder.length() -1);
                builder.append("}");
                js4CodeMirror = builder.toString();
            }
        }
        return js4CodeMirror;
    }
}
