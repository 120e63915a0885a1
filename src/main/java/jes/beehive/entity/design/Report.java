/*
 * Holds one report's settings as fields with getters and setters, plus three derived getters.
 * isRowLength reads lengthFlag, getPhysicalTableName builds a table name from a configured prefix,
 * and getVirtualReportId returns reportId. The model Report subclass copies these fields with
 * BeanUtils.copyProperties, which pairs getters and setters by name. The derived getters have no
 * setters, so they are not copied but recomputed from reportId.
 */
package jes.beehive.entity.design;

import jes.beehive.model.report.ReportGlobalConfig;

/**
 * A report definition (BEEHIVE_REPORT). Fields are reached by reflection (ReportDesignService.setReportSheet/
 * createBeanForMap): each has a public setter of exactly its type; the names that the report sheet carries are the
 * keys of ReportConstant.reportHashMap. baseUnit is an int because callers pass int, short and Short.
 */
public class Report {
	/**
	 * Every derived getter below uses this, so it must be set before they are called.
	 */
	private String reportId;
	private String reportName;
	private String ssId;
	private String reportFreqence;
	/**
	 * Boxed like tolerance, precisionNum and countDept, so null means unset rather than zero.
	 */
	private Short reportBatch;
	private String systemFlag;
	/**
	 * A report that never gets a base unit keeps 4.
	 */
	private int baseUnit = 4;
	private String lengthFlag;
	private Double tolerance;
	private String analyzeOnline;
	/**
	 * The setter name must match this spelling for both reflection and BeanUtils copying to find
	 * it.
	 */
	private String auotPages;
	private String saveType;
	private String baseReport;
	private String brPara1;
	private String brPara2;
	private String createUser;
	private String modifyUser;
	/**
	 * Kept as text, not as a date type, so the code that sets it decides the format.
	 */
	private String modifyTime;
	private String currModifyUser;
	private String canForceSubmit;
	private String needTotalVerify;
	private String usingFlag;
	/**
	 * An Integer here, while rows, columns and cells use int with -1 for unset.
	 */
	private Integer precisionNum;
	private String status1;
	private String status2;
	private String status3;
	private String status4;
	private String status5;
	private String status6;
	private String status7;
	private String status8;
	private Integer countDept;

	/** Row-variable (R) or row-and-column-variable (A) report. */
	public boolean isRowLength() {
		// Case-sensitive: lowercase r or a, any other letter, and null all give false.
		return "R".equals(lengthFlag) || "A".equals(lengthFlag);
	}

	public String getPhysicalTableName() {
		// Lowercases the whole name, prefix included, so reportId AB1 ends the name in ab1. A null
		// reportId appends the text null.
		return (ReportGlobalConfig.REPORT_PHYSICAL_TABLE_PRE + reportId).toLowerCase();
	}

	/**
	 * Returns reportId as it stands; the model Report subclass does not override it.
	 */
	public String getVirtualReportId() {
		return reportId;
	}

	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public String getSsId() {
		return ssId;
	}

	public void setSsId(String ssId) {
		this.ssId = ssId;
	}

	public String getReportFreqence() {
		return reportFreqence;
	}

	public void setReportFreqence(String reportFreqence) {
		this.reportFreqence = reportFreqence;
	}

	public Short getReportBatch() {
		return reportBatch;
	}

	public void setReportBatch(Short reportBatch) {
		this.reportBatch = reportBatch;
	}

	public String getSystemFlag() {
		return systemFlag;
	}

	public void setSystemFlag(String systemFlag) {
		this.systemFlag = systemFlag;
	}

	public int getBaseUnit() {
		return baseUnit;
	}

	/**
	 * A null Short passed here throws NullPointerException when it is unboxed to int.
	 */
	public void setBaseUnit(int baseUnit) {
		this.baseUnit = baseUnit;
	}

	public String getLengthFlag() {
		return lengthFlag;
	}

	public void setLengthFlag(String lengthFlag) {
		this.lengthFlag = lengthFlag;
	}

	public Double getTolerance() {
		return tolerance;
	}

	public void setTolerance(Double tolerance) {
		this.tolerance = tolerance;
	}

	public String getAnalyzeOnline() {
		return analyzeOnline;
	}

	public void setAnalyzeOnline(String analyzeOnline) {
		this.analyzeOnline = analyzeOnline;
	}

	public String getAuotPages() {
		return auotPages;
	}

	public void setAuotPages(String auotPages) {
		this.auotPages = auotPages;
	}

	public String getSaveType() {
		return saveType;
	}

	public void setSaveType(String saveType) {
		this.saveType = saveType;
	}

	public String getBaseReport() {
		return baseReport;
	}

	public void setBaseReport(String baseReport) {
		this.baseReport = baseReport;
	}

	public String getBrPara1() {
		return brPara1;
	}

	public void setBrPara1(String brPara1) {
		this.brPara1 = brPara1;
	}

	public String getBrPara2() {
		return brPara2;
	}

	public void setBrPara2(String brPara2) {
		this.brPara2 = brPara2;
	}

	public String getCreateUser() {
		return createUser;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	public String getModifyUser() {
		return modifyUser;
	}

	public void setModifyUser(String modifyUser) {
		this.modifyUser = modifyUser;
	}

	public String getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(String modifyTime) {
		this.modifyTime = modifyTime;
	}

	public String getCurrModifyUser() {
		return currModifyUser;
	}

	public void setCurrModifyUser(String currModifyUser) {
		this.currModifyUser = currModifyUser;
	}

	public String getCanForceSubmit() {
		return canForceSubmit;
	}

	public void setCanForceSubmit(String canForceSubmit) {
		this.canForceSubmit = canForceSubmit;
	}

	public String getNeedTotalVerify() {
		return needTotalVerify;
	}

	public void setNeedTotalVerify(String needTotalVerify) {
		this.needTotalVerify = needTotalVerify;
	}

	public String getUsingFlag() {
		return usingFlag;
	}

	public void setUsingFlag(String usingFlag) {
		this.usingFlag = usingFlag;
	}

	public Integer getPrecisionNum() {
		return precisionNum;
	}

	public void setPrecisionNum(Integer precisionNum) {
		this.precisionNum = precisionNum;
	}

	public String getStatus1() {
		return status1;
	}

	public void setStatus1(String status1) {
		this.status1 = status1;
	}

	public String getStatus2() {
		return status2;
	}

	public void setStatus2(String status2) {
		this.status2 = status2;
	}

	public String getStatus3() {
		return status3;
	}

	public void setStatus3(String status3) {
		this.status3 = status3;
	}

	public String getStatus4() {
		return status4;
	}

	public void setStatus4(String status4) {
		this.status4 = status4;
	}

	public String getStatus5() {
		return status5;
	}

	public void setStatus5(String status5) {
		this.status5 = status5;
	}

	public String getStatus6() {
		return status6;
	}

	public void setStatus6(String status6) {
		this.status6 = status6;
	}

	public String getStatus7() {
		return status7;
	}

	public void setStatus7(String status7) {
		this.status7 = status7;
	}

	public String getStatus8() {
		return status8;
	}

	public void setStatus8(String status8) {
		this.status8 = status8;
	}

	public Integer getCountDept() {
		return countDept;
	}

	public void setCountDept(Integer countDept) {
		this.countDept = countDept;
	}
}
