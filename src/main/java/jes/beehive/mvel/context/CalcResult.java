/*
 * An immutable record of one cell that a formula referred to. ExpressEngine.value builds it once
 * the row and column exist, and CalcContext keeps it only while recording.
 */
package jes.beehive.mvel.context;

import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Row;

/** A cell that a formula referred to. */
public class CalcResult {
	private final String reportId;
	private final Row row;
	private final Col col;
	private final String dataDate;

	public CalcResult(String reportId, Row row, Col col, String dataDate) {
		this.reportId = reportId;
		this.row = row;
		this.col = col;
		this.dataDate = dataDate;
	}

	public String getReportId() {
		return reportId;
	}

	public Row getRow() {
		return row;
	}

	public Col getCol() {
		return col;
	}

	public String getDataDate() {
		return dataDate;
	}
}
