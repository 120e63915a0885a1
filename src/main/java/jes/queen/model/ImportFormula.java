/*
 * Turns formula text in an Excel sheet into Formula objects for one operation and stores them with
 * one ReportDesignService call. setInfoTo and setSingleInfoTo first run buildDatas. It reads every
 * row-by-column cell, then the row formula column at the top marker, then the column formula row
 * at the bottom marker. Each text goes through analysisFormula, which appends parsed formulas to
 * importFormula and rejected ones to errors. The save step stores what parsed and reports the
 * failures. These lists and the success counter are never cleared.
 */
package jes.queen.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.beehive.entity.Operate;
import jes.beehive.entity.design.Cell;
import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Formula;
import jes.beehive.entity.design.Row;
import jes.ioc.s.queen.ReportDesignService;
import jes.pub.model.EasyResult4FormSubmit;
import jes.utils.Poi4ExcelUtil;
import jes.utils.StringUtil;
import jes.utils.StringUtils;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Sheet;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * 行列及单元格公式处理类
 */
public class ImportFormula extends ImportHandler {
	private static final Logger logger = Logger
			.getLogger(ImportFormula.class);
	/**
	 * 操作
	 */
	private Operate operate;
	/**
	 * 服务类
	 */
	private ReportDesignService reportDesignService;
	/**
	 * 计算成功次数
	 */
	private int correctCount = 0;

	// 原始数据
	private List<Row> rows;
	private List<Col> cols;
	/**
	 * Replaced by the caller's map in both constructors; setCellInfo uses it to skip cells marked
	 * out of the report.
	 */
	private Map<String, Cell> cellMap = new HashMap<String, Cell>();
	// 处理结果
	private List<Formula> importFormula;
	private List<String> errors;
	/**
	 * The first constructor leaves this, systemFlag and uploadType null; they are only passed on
	 * to the service or the flag checks.
	 */
	private String caliberId = null;
	// 标识是否从系统中导入的，为Y表示从系统中导入的
	private String systemFlag = null;
	private String uploadType = null;

	/**
	 * 导入行或列公式 用这个构造函数
	 * 
	 * @param rows
	 * @param cols
	 * @param cellMap
	 * @param reportDesignService
	 * @param operate
	 */
	public ImportFormula(List<Row> rows,List<Col> cols,Map<String, Cell> cellMap,
			ReportDesignService reportDesignService, Operate operate) {
		super(rows,cols);
		this.operate = operate;
		this.rows = rows;
		this.cols = cols;
		this.cellMap = cellMap;
		this.reportDesignService = reportDesignService;
		this.importFormula = new ArrayList<Formula>();
		this.errors = new ArrayList<String>();
	}
	
	/**
	 * 导入公式 用这个构造函数
	 * 
	 * @param rows
	 * @param cols
	 * @param cellMap
	 * @param reportDesignService
	 * @param operate
	 * @param caliberId
	 * @param systemFlag
	 * @param uploadType
	 */
	public ImportFormula(List<Row> rows,List<Col> cols,Map<String, Cell> cellMap,
			ReportDesignService reportDesignService,
			Operate operate, String caliberId, String systemFlag,String uploadType) {

		super(rows,cols);
		this.operate = operate;
		this.caliberId = caliberId;
		this.systemFlag = systemFlag;
		this.uploadType = uploadType;
		this.rows = rows;
		this.cols = cols;
		this.cellMap = cellMap;
		this.reportDesignService = reportDesignService;
		this.importFormula = new ArrayList<Formula>();
		this.errors = new ArrayList<String>();
	}

	/**
	 * 解析单元格中的公式文本，成功的加入公式列表，失败的记录错误信息
	 * 
	 * @param row
	 * @param col
	 * @param info
	 */
	private void analysisFormula(Row row, Col col, String info) {
		// Null or blank text is ignored without an error. When more than one group is allowed, the
		// text is split into one piece per line; otherwise newlines become spaces, so the whole
		// text stays one formula.
		try {
			if (null != info && StringUtils.isNotEmpty(info.trim())) {
				
				String[] operFormulas = null;
				if( Integer.parseInt(operate.getMaxGroup())>1 ){//判断是否是多组公式，多组公式需要对\r\n进行区分
					operFormulas = StringUtils.split(StringUtils.replace(info, "\r", ""),
							"\n");
				}else{
					operFormulas = StringUtils.split(info.replace("\r", " ").replace("\n"," "),
							"\n");
				}
				
				// A non-numeric maxGroup throws here and becomes this cell's error. Example:
				// maxGroup 2 and three lines give one error and no formula from this cell.
				if (operFormulas.length > Integer.parseInt(operate
						.getMaxGroup())) {// 判断是否超出最大计算数
					errors
							.add(errorInfo(row, col, "解析行公式数量【"
									+ operFormulas.length + "】，超过该类型允许的最大数量【"
									+ operate.getMaxGroup() + "】。"));

				} else if (operFormulas.length > 0) {
					if (Integer.parseInt(operate.getMaxGroup()) == 1) {// 判断为单组公式
						String calType;
						String tempStr = operFormulas[0].trim();

						// A leading integer before the first '#' is the calculation type and is
						// cut off: "0#A1+B1" gives type 0 and content A1+B1. Without '#', or with
						// a non-integer prefix such as "SUM#x", the whole text is the content. The
						// type then defaults to 1 when no system flag was given, else 0.
						if (tempStr.indexOf("#") < 0) {
							if(StringUtil.isEmpty(this.systemFlag)) {
								calType = "1";
							} else {
								calType = "0";
							}
						} else {
							calType = StringUtils.substringBefore(
									tempStr, "#");
							if (isInt(calType)) {
							
								tempStr = StringUtils.substringAfter(
										tempStr, "#");
							} else {
								if(StringUtil.isEmpty(this.systemFlag)) {
									calType = "1";
								} else {
									calType = "0";
								}
							}
						}
						
						String content = StringUtils.replace(StringUtils.replace(tempStr, "\r", ""), "\n", "");
						
						// Text such as "0#" leaves empty content and yields neither a formula nor
						// an error.
						if (StringUtils.isNotEmpty(content)) {
							// The caliber id comes from the row when present, else the column; a
							// cell formula carries both ids.
							Formula formula = new Formula(
									row != null ? row.getCaliberId() : col
											.getCaliberId(), row!=null?row.getRowId():null, col!=null?col.getColId():null);
							
							formula.setCalcType(operate.getOperId());
							formula.setSystemFlag(systemFlagSingle(calType));
							formula.setGroupId("1");
							formula.setType(calType);
							formula.setContent(content);
							this.importFormula.add(formula);
							correctCount++;
						}

					} else {// 判断为多组公式
						// count numbers only non-blank lines, so an unprefixed line takes its
						// position among them as its group: for "A1" then "3#B2", A1 is group 1
						// and B2 is group 3.
						int count = 0;
						for (String operFormula : operFormulas) {
							if (!StringUtils.isBlank(operFormula)) {
								operFormula = operFormula.trim();
								String groupStr = null;
								count++;

								String content = "";
								groupStr = (operFormula.indexOf("#") == -1 ? String
										.valueOf(count)
										: StringUtils.substringBefore(
												operFormula, "#"));

								// Groups run up to maxGroup; with maxGroup 3, "4#x" is
								// rejected while "3#x" is accepted.
								if (!isInt(groupStr)
										|| Integer.parseInt(groupStr) > Integer
												.parseInt(operate.getMaxGroup())) {
									// A rejected line leaves content empty, so it adds an error
									// but no formula; the cell's other lines still go on.
									errors
											.add(errorInfo(
													row,
													col,
													"解析行公式错误，未识别的组别数字或大于最大组数【"
															+ Integer
																	.parseInt(operate
																			.getMaxGroup())
															+ "】！"));
								} else {
									content = (operFormula.indexOf("#") == -1 ? operFormula
											: StringUtils.substringAfter(
													operFormula, "#"));
								}

								if (StringUtils.isNotEmpty(content)) {
									content = StringUtils.replace(StringUtils.replace(content, "\r", ""), "\n", "");
									Formula formula = new Formula(
											row != null ? row.getCaliberId()
													: col.getCaliberId(),
											row!=null?row.getRowId():null, col!=null?col.getColId():null);
									
									formula.setCalcType(operate.getOperId());
									formula.setGroupId(groupStr);
									formula.setContent(content);
									formula.setSystemFlag(systemFlagMore(Integer
											.parseInt(groupStr)));
									this.importFormula.add(formula);
									correctCount++;
								}

							}
						}
					}

				}

			}
		} catch (Exception e) {
			// Formulas added from earlier lines of the same cell stay in the list; the failure
			// becomes one error line.
			logger.error("", e);
			errors.add(errorInfo(row, col, e.getMessage()));
		}

	}

	/**
	 * Builds "<operation name>公式第5行第3列,<error>" from the one-based sheet numbers; the row or
	 * column part is dropped when that argument is null.
	 */
	private String errorInfo(Row row, Col col, String error) {
		return new StringBuffer(operate.getOperName()).append("公式")
				.append(row != null ? "第" + row.getRealRowNum() + "行" : "").append(col != null ? "第" + col.getRealColNum() + "列" : "")
				.append(",").append(error).toString();
	}

	/**
	 * 多组公式根据传入的系统标识、该操作的起始组别及系统标识来确定是否为系统中公式
	 * 
	 * @param group
	 * @return
	 */
	private String systemFlagMore(int group) {
		// Example with start group 2 and operate flag Y: group 1 gives N and groups 2 and up give
		// Y. Start group 1 makes every group Y. Any caller flag other than Y or empty gives N.
		if ("N".equals(systemFlag))
			return "N";

		if ("Y".equals(systemFlag)) {
			if (Integer.parseInt(this.operate.getStartGroup()) == 1
					&& "Y".equals(this.operate.getSystemFlag()))
				return "Y";
			else if (group >= Integer.parseInt(this.operate.getStartGroup())
					&& "Y".equals(this.operate.getSystemFlag())) {
				return "Y";
			}
		}

		if(StringUtil.isEmpty(this.systemFlag)) {
			if (Integer.parseInt(this.operate.getStartGroup()) == 1
					&& "Y".equals(this.operate.getSystemFlag())) {
				return "Y";
			} else if (group >= Integer.parseInt(this.operate.getStartGroup())
					&& "Y".equals(this.operate.getSystemFlag())) {
				return "Y";
			}
		}
		return "N";
	}

	/**
	 * 单行公式，根据面板公式类型和传入的系统标识来确定是否为系统中公式
	 * 
	 * @param groupStr
	 * @return
	 */
	private String systemFlagSingle(String groupStr) {
		// Returns Y only for caller flag Y or empty with type 0. With flag Y and no prefix, the
		// type defaults to 0 and yields Y; with an empty flag it defaults to 1 and yields N.
		if ("N".equals(systemFlag))
			return "N";
		else if ("Y".equals(systemFlag)) {
			if (Integer.parseInt(groupStr) == 0)
				return "Y";
			else
				return "N";
		} else if (StringUtil.isEmpty(systemFlag)) {
			if (Integer.parseInt(groupStr) == 0)
				return "Y";
			else
				return "N";
		}
		return "N";
	}

	/**
	 * 判断字符串能否转化为数字
	 * 
	 * @param groupStr
	 * @return
	 */
	private boolean isInt(String groupStr) {
		// Signed text such as "-1" passes; null and out-of-range numbers give false.
		try {
			Integer.parseInt(groupStr);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	@Override
	protected void setRowInfo(Row row, String info) {
		analysisFormula(row, null, info);
		
	}

	@Override
	protected void setColInfo(Col col, String info) {
		analysisFormula(null, col, info);
		
	}

	@Override
	protected void setCellInfo(Row row, Col col, String info) {
		// Cells without a style entry count as in the report; only an explicit N skips the cell's
		// text, with no error.
		Cell cell = cellMap.get(StringUtil.safeJoin(row.getRowId(), col.getColId()));
		if(cell == null) {//没有样式设置的默认为参与报表
			analysisFormula(row, col, info);
		}else if(!"N".equals(cell.getInReport())){//非参与报表的单元格不读取公式
			analysisFormula(row, col, info);
		}
	}

	@Override
	public EasyResult4FormSubmit setInfoTo(Sheet sheet) {
		buildDatas(sheet);
		return saveInfo();
	}

	public EasyResult4FormSubmit setSingleInfoTo(Sheet sheet) {
		buildDatas(sheet);
		return singleSaveInfo();
	}


	/***
	 * 处理导入单个excel数据
	 * @param sheet
	 */
	private void buildDatas(Sheet sheet) {
		// Both markers are zero-based, matching POI indexes below; a missing marker skips its
		// strip.
		Position topStar = ReportDesignService.getTopStar(sheet);
		Position bottomStar = ReportDesignService.getBottomStar(sheet);
		// 导入cell
		org.apache.poi.ss.usermodel.Row hssfRow;
		String cellStr;
		for (Row row : this.rows) {
			for (Col col : this.cols) {
				cellStr = null;
				// Real numbers are one-based, hence the minus one. A missing sheet row passes
				// null, which analysisFormula ignores.
				hssfRow = sheet.getRow(row.getRealRowNum() - 1);
				if (hssfRow != null) {
					cellStr = Poi4ExcelUtil.getCellValue(hssfRow
							.getCell(col.getRealColNum() - 1));
				}
				this.setCellInfo(row, col, cellStr);
			}
		}
		// 导入行
		if (topStar != null) {
			for (Row row : this.rows) {
				cellStr = null;
				hssfRow = sheet.getRow(row.getRealRowNum() - 1);
				// The marker's own row is skipped so the marker text is not parsed as a formula.
				if (hssfRow != null && hssfRow.getRowNum() != topStar.getRow()) {
					cellStr = Poi4ExcelUtil.getCellValue(hssfRow
							.getCell(topStar.getCol()));
				}
				this.setRowInfo(row, cellStr);
			}
		}
		// 导入列
		if (bottomStar != null) {
			hssfRow = sheet.getRow(bottomStar.getRow());
			for (Col col : this.cols) {
				cellStr = null;
				if (hssfRow != null && col.getRealColNum() - 1 != bottomStar.getCol()) {
					cellStr = Poi4ExcelUtil.getCellValue(hssfRow
							.getCell(col.getRealColNum() - 1));
				}
				this.setColInfo(col, cellStr);
			}
		}
	}
	
	

	@Override
	@Transactional
	protected EasyResult4FormSubmit saveInfo() {
		// Formulas are stored even when some texts failed. The result then reads
		// 【name】公式，成功导入N条，失败M条, followed by one error per line.
		this.reportDesignService.DelAndAddFormulas(caliberId, operate
				.getOperId(), importFormula, systemFlag, uploadType);
		if (CollectionUtils.isEmpty(errors)) {
			return new EasyResult4FormSubmit();
		}
		StringBuffer sb = new StringBuffer();
		sb.append("【").append(operate.getOperName()).append("】公式，成功导入")
				.append(this.correctCount).append("条，失败").append(errors.size())
				.append("条");
		for (String error : errors) {
			sb.append("\n").append(error);
		}
		return new EasyResult4FormSubmit(false, sb.toString());
	}
	
	
	/**
	 * Same as saveInfo, but stores through singleSaveFormulas, which takes no upload type.
	 */
	protected EasyResult4FormSubmit singleSaveInfo() {
		this.reportDesignService.singleSaveFormulas(caliberId, operate
				.getOperId(), importFormula,systemFlag);
		if (CollectionUtils.isEmpty(errors)) {
			return new EasyResult4FormSubmit();
		}
		StringBuffer sb = new StringBuffer();
		sb.append("【").append(operate.getOperName()).append("】公式，成功导入")
				.append(this.correctCount).append("条，失败").append(errors.size())
				.append("条");
		for (String error : errors) {
			sb.append("\n").append(error);
		}
		return new EasyResult4FormSubmit(false, sb.toString());
	
	}
}
