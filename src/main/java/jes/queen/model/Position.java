/*
 * An immutable pair of row and column numbers, fixed at construction.
 */
package jes.queen.model;

public class Position {

	private final int row;
	private final int col;

	public Position(int row, int col) {
		this.row = row;
		this.col = col;
	}

	public int getRow() {
		return row;
	}

	public int getCol() {
		return col;
	}
}
