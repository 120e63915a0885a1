/*
 * Maps each report-definition field name to its Chinese description, and declares two enums that
 * list the upload and loader kinds. The static block fills the map once when the class loads. Some
 * entries also spell out the codes a field accepts, such as Y/N flags, unit codes or save types.
 */
package jes.queen.model;

import java.util.LinkedHashMap;
import java.util.Map;

import jes.beehive.mvel.function.ExpressEngine;
import jes.utils.DateUtil;

public class ReportConstant {
	/**
	 * A LinkedHashMap keeps the insertion order, so iterating lists the fields in the order they
	 * are declared below. The map is public and mutable.
	 */
	public static final Map<String,String> reportHashMap = new LinkedHashMap<String, String>();	
	
	static{
		  reportHashMap.put("reportId", "报表ID");
		  reportHashMap.put("reportName", "报表名称");
		  reportHashMap.put("reportFreqence", "频度");
		  reportHashMap.put("reportBatch", "批次");
		  reportHashMap.put("systemFlag", "制度报表标识 Y:制度报表,N:非制度报表");		  
		  // Unit codes: 1 is yuan, 4 is ten thousand yuan, 8 is hundred million yuan, the same
		  // codes CellStyleTDHandler decodes.
		  reportHashMap.put("baseUnit", "基础单位，通常为\"万元\"1:元,4:万元,8亿元");
		  reportHashMap.put("lengthFlag", "N/C/R/A       是否变长表:固定，列变长，行变长，行列变长");
		  reportHashMap.put("tolerance", "容差");
		  reportHashMap.put("analyzeOnline", "Y/N 是否支持在线分析，可以定义分析列和在线分析列");
		  reportHashMap.put("auotPages", "Y/N 是否自动分页");
		  reportHashMap.put("saveType", "R--行存--报表的一行数据存储于数据库的一行记录中,P--点存--每个单元格存一行");
		  reportHashMap.put("baseReport", "从某张报表扩展其定义值，[模板相同，仅仅是某些公式可以不同]");
		  reportHashMap.put("brPara1", "$p1的值，例如有币种的维度就可以是 1:人民币 14:美元 或 Y:年报,M:月报");
		  reportHashMap.put("brPara2", "$p2的值，例如有币种的维度就可以是 1:人民币 14:美元 或 Y:年报,M:月报");		  
		  reportHashMap.put("createUser", "JES_USER.USER_ID-创建人");
		  reportHashMap.put("modifyUser", "JES_USER.USER_ID-修改人");
		  reportHashMap.put("modifyTime", "最后修改时间");
		  reportHashMap.put("currModifyUser", "当前编辑用户");
		  reportHashMap.put("canForceSubmit", "允许强制提交 Y/N");
		  reportHashMap.put("needTotalVerify", "需要总分校验 Y/N");
		  reportHashMap.put("usingFlag", "Y/N  启用标识，不启用的报表不能加入到任务中");  
		  reportHashMap.put("precisionNum", "四舍五入精度(默认2位小数)");
		  reportHashMap.put("startDate", "开始时间");
		  reportHashMap.put("endDate", "结束时间");
		  reportHashMap.put("fixCols", "固定前几行");
		  reportHashMap.put("fixRows", "固定前几列");
		  reportHashMap.put("maxCols", "最大列");
		  reportHashMap.put("maxRows", "最大行");		  		  
		  reportHashMap.put("status1","授权部门");
		  reportHashMap.put("status2","FORMULA:使用初始化公式进行初始化---本项为默认值; ETL:使用ETL进行初始化");
		 
	}
	/**
	 * Returns null for a key that is not in the map.
	 */
	public static String getReportHashMap(String str){
		return reportHashMap.get(str);
	}	
	
	/**
	 * A manual check that formats a date, prints a lookup of a key that is absent (so it prints
	 * null) and runs an expression through ExpressEngine.
	 */
	public static void main(String[] args){
		System.out.println(DateUtil.formatJavaDateTime("2001-02-01", "yyyy-MM-dd").toString());
		System.out.println(reportHashMap.get("report1Id"));
		ExpressEngine.calc("sum()");
	}
	
	public enum UPLOAD_TYPE{
		newUpload, beeUploadCover, beeUploadUpdate, beeUploadSkip, QuickUpload,historyUpload,excetUpload, formulasUpload 
	}
	
	public enum LOADER_TYPE{
		template,viewFormula,getCellStyle,viewDeptCell,reportPreview
	}	
}
