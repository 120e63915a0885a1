package jes.beehive.model.report.cell;

import java.util.Objects;

/** A cell's key: either its 1-based sheet numbers (row, column) or its ids (rowId, colId). */
public class CellKey {
	/**
	 * Integer and String keys are never equal: CellKey(1, 2) differs from CellKey("1", "2").
	 */
	private final Object row;
	private final Object col;

	public CellKey(int row, int col) {
		this.row = Integer.valueOf(row);
		this.col = Integer.valueOf(col);
	}

	public CellKey(String rowId, String colId) {
		this.row = rowId;
		this.col = colId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof CellKey))
			return false;
		CellKey k = (CellKey) o;
		return Objects.equals(row, k.row) && Objects.equals(col, k.col);
	}

	@Override
	public int hashCode() {
		return Objects.hash(row, col);
	}

	@Override
	public String toString() {
		// For example "1#2" or "R1#C2".
		return row + "#" + col;
	}
}
