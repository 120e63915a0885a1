/*
 * Holds the five key fields of a Formula so that ReportDefine can index formulas in a map. There,
 * a later formula with an equal key replaces the earlier one.
 */
package jes.beehive.entity.design;

import java.util.Objects;

/** The key fields of a Formula, under the same property names; compared by value. */
public class FormulaKey {
	/**
	 * ReportDefine fills a key with BeanUtils.copyProperties, which copies by property name, so a
	 * field renamed here or in Formula would stay null.
	 */
	private String caliberId;
	private String rowId;
	private String colId;
	private String calcType;
	private String groupId;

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

	public String getCalcType() {
		return calcType;
	}

	public void setCalcType(String calcType) {
		this.calcType = calcType;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof FormulaKey)) {
			return false;
		}
		FormulaKey k = (FormulaKey) o;
		// Each field is compared null-safely, so two keys with null rowId and otherwise equal
		// values count as equal.
		return Objects.equals(caliberId, k.caliberId) && Objects.equals(rowId, k.rowId) && Objects.equals(colId, k.colId)
				&& Objects.equals(calcType, k.calcType) && Objects.equals(groupId, k.groupId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(caliberId, rowId, colId, calcType, groupId);
	}
}
