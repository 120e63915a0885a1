/*
 * Holds one caliber's dates, sheet sizes and two template byte arrays, and links the caliber to
 * its report through an id built as reportId@startDate. The static getReportIdByCaliberId reads
 * back the report part of what makeCaliberId builds, so both depend on '@' being the separator.
 */
package jes.beehive.entity.design;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A caliber: the definition of a report valid from startDate to endDate (yyyy-MM-dd), id reportId@startDate
 * (BEEHIVE_CALIBER). Fields are reached by reflection (ReportDesignService.setReportSheet/createBeanForMap):
 * each has a public setter of exactly its type. The templates stay out of JSON.
 */
public class Caliber {
	private String caliberId;
	private String reportId;
	private String startDate;
	private String endDate;
	/**
	 * Boxed, so null means the size was never set, which is different from zero.
	 */
	private Integer fixRows;
	private Integer fixCols;
	private Integer maxRows;
	private Integer maxCols;
	private byte[] excelTemplate;
	private byte[] htmlTemplate;

	/**
	 * Cuts at the first '@': A1@x gives A1, an id with no '@' such as A1 comes back unchanged, and
	 * null gives null.
	 */
	public static String getReportIdByCaliberId(String caliberId) {
		if (caliberId == null) {
			return null;
		}
		int i = caliberId.indexOf('@');
		return i < 0 ? caliberId : caliberId.substring(0, i);
	}

	/** Sets caliberId to reportId@startDate. */
	public void makeCaliberId() {
		// Concatenation writes an unset reportId or startDate as the text null, so set both first.
		// Changing either one later leaves caliberId stale until this runs again.
		this.caliberId = reportId + "@" + startDate;
	}

	public String getCaliberId() {
		return caliberId;
	}

	public void setCaliberId(String caliberId) {
		this.caliberId = caliberId;
	}

	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public Integer getFixRows() {
		return fixRows;
	}

	public void setFixRows(Integer fixRows) {
		this.fixRows = fixRows;
	}

	public Integer getFixCols() {
		return fixCols;
	}

	public void setFixCols(Integer fixCols) {
		this.fixCols = fixCols;
	}

	public Integer getMaxRows() {
		return maxRows;
	}

	public void setMaxRows(Integer maxRows) {
		this.maxRows = maxRows;
	}

	public Integer getMaxCols() {
		return maxCols;
	}

	public void setMaxCols(Integer maxCols) {
		this.maxCols = maxCols;
	}

	@JsonIgnore
	public byte[] getExcelTemplate() {
		return excelTemplate;
	}

	/**
	 * Jackson treats the ignore on the getter as covering the whole property, so JSON input does
	 * not reach this setter either.
	 */
	public void setExcelTemplate(byte[] excelTemplate) {
		this.excelTemplate = excelTemplate;
	}

	@JsonIgnore
	public byte[] getHtmlTemplate() {
		return htmlTemplate;
	}

	public void setHtmlTemplate(byte[] htmlTemplate) {
		this.htmlTemplate = htmlTemplate;
	}
}
