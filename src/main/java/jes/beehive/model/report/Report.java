package jes.beehive.model.report;

import org.springframework.beans.BeanUtils;

/** A report with the design of one of its calibers. */
public class Report extends jes.beehive.entity.design.Report {
	private ReportDefine reportDefine;

	/** Copies the report's properties and adds the caliber's design. */
	public Report(jes.beehive.entity.design.Report report, ReportDefine reportDefine) {
		// Copies every property that has a getter and setter of matching name. reportDefine is set
		// only afterwards.
		BeanUtils.copyProperties(report, this);
		this.reportDefine = reportDefine;
	}

	public ReportDefine getReportDefine() {
		return reportDefine;
	}

	public String getPhysicalInitTableName() {
		// The physical table name with ReportGlobalConfig.REPORT_PHYSICAL_TABLE_SUF appended.
		return getPhysicalTableName() + ReportGlobalConfig.REPORT_PHYSICAL_TABLE_SUF;
	}
}
