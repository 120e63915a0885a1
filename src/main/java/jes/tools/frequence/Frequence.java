/*
 * Moves a yyyy-MM-dd date to the last day of the month, quarter, half-year or year that contains
 * it, as chosen by FrequenceType. A daily or null type keeps the date as given. The result is
 * stored as an ISO date string, and a malformed input makes LocalDate.parse throw.
 */
package jes.tools.frequence;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class Frequence {

	private final String dataDate;

	private Frequence(String dataDate) {
		this.dataDate = dataDate;
	}

	/** the period of type that contains dataDate (yyyy-MM-dd); getDataDate() is its last day */
	public static Frequence getInstance(String dataDate, FrequenceType type) {
		LocalDate d = LocalDate.parse(dataDate.trim(), DateTimeFormatter.ISO_LOCAL_DATE);
		if (type != null) {
			switch (type) {
			case M:
				d = d.withDayOfMonth(d.lengthOfMonth());
				break;
			case Q:
				// (month + 2) / 3 * 3 gives the last month of the quarter, for example May is (5 +
				// 2) / 3 * 3 = 6.
				d = endOfMonth(d, (d.getMonthValue() + 2) / 3 * 3);
				break;
			case H:
				d = endOfMonth(d, d.getMonthValue() <= 6 ? 6 : 12);
				break;
			case Y:
				d = endOfMonth(d, 12);
				break;
			default:
				break;
			}
		}
		return new Frequence(d.toString());
	}

	private static LocalDate endOfMonth(LocalDate d, int month) {
		LocalDate first = d.withDayOfMonth(1).withMonth(month);
		return first.withDayOfMonth(first.lengthOfMonth());
	}

	public String getDataDate() {
		return dataDate;
	}
}
