/*
 * Adds the report id, the report name and the caliber dates to the inherited formula fields, so
 * one query row carries them all; it adds no logic.
 */
package jes.beehive.entity.design;

/** A row of the formula query: a formula with its report and caliber. */
public class QueryFormula extends Formula {
	private String reportId;
	private String reportName;
	/**
	 * Dates are kept as text, like Caliber's startDate and endDate.
	 */
	private String startDate;
	private String endDate;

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
}
