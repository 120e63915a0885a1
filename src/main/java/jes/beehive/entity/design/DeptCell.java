/*
 * Plain bean naming one department for one cell; the cell is identified by its caliber, row and
 * column ids, and the class has no logic.
 */
package jes.beehive.entity.design;

/** One department that fills a cell (BEEHIVE_DEPT_CELL). */
public class DeptCell {
	private String caliberId;
	private String rowId;
	private String colId;
	private String deptId;

	public String getCaliberId() {
		return caliberId;
	}

	public void setCaliberId(String caliberId) {
		this.caliberId = caliberId;
	}

	public String getRowId() {
		return rowId;
	}

	public void setRowId(String rowId) {
		this.rowId = rowId;
	}

	public String getColId() {
		return colId;
	}

	public void setColId(String colId) {
		this.colId = colId;
	}

	public String getDeptId() {
		return deptId;
	}

	public void setDeptId(String deptId) {
		this.deptId = deptId;
	}
}
