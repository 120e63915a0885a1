package jes.beehive.model.report.cell;

/** The value (text) of one cell in a report's data. */
public class CellValue {
	private final Cell cell;
	private String value;

	public CellValue(Cell cell) {
		this.cell = cell;
	}

	public Cell getCell() {
		return cell;
	}

	public String getValue() {
		return value;
	}

	/** Sets the value from its stored text. */
	public void setValueFromDb(String text) {
		// Stored as given. A null stays null, which v() reads as 0 or as an empty string.
		this.value = text;
	}
}
