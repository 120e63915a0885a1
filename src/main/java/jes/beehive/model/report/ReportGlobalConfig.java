/*
 * String constants for report storage and batch runs: the prefix and suffix of physical table
 * names, the row and column prefixes, and the key column names.
 */
package jes.beehive.model.report;

public class ReportGlobalConfig {
	public static final String REPORT_PHYSICAL_TABLE_PRE = "BR_";
	public static final String REPORT_PHYSICAL_TABLE_SUF = "_INIT";
	public static final String REPORT_PREFIX_ROW = "R";
	public static final String REPORT_PREFIX_COL = "C";
	public static final String REPORT_PHYSICAL_TABLE_DDATE = "DDATE";
	public static final String REPORT_PHYSICAL_TABLE_BANKID = "BANKID";
	public static final String REPORT_PHYSICAL_TABLE_RID = "RID";
	public static final String REPORT_PHYSICAL_TABLE_REALRID = "REALRID";
	/**
	 * These two batch operation types, calc and verify, are the only ones declared here.
	 */
	public static final String REPORT_BATCH_OPERATE_TYPE_CALC = "calc";
	public static final String REPORT_BATCH_OPERATE_TYPE_VERIFY = "verify";
}
