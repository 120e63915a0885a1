/*
 * Static string helpers: null-or-empty and null-or-blank tests, JSON serialization through one
 * shared Jackson ObjectMapper, joining, truncation and null-safe conversion to text.
 */
package jes.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class StringUtil {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}

	public static String jsonFromObject(Object o) {
		try {
			return MAPPER.writeValueAsString(o);
		} catch (JsonProcessingException e) {
			throw new RuntimeException("JSON转换失败", e);
		}
	}

	/**
	 * A null part becomes empty, so (null, "C1") gives "#C1".
	 */
	public static String safeJoin(String rowId, String colId) {
		return (rowId == null ? "" : rowId) + "#" + (colId == null ? "" : colId);
	}

	@SuppressWarnings("rawtypes")
	public static String collectionToDelimitedString(Collection coll, String delim) {
		if (coll == null || coll.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		Iterator it = coll.iterator();
		while (it.hasNext()) {
			// Elements are appended through their string form, so a null element prints as "null".
			sb.append(it.next());
			if (it.hasNext()) {
				sb.append(delim);
			}
		}
		return sb.toString();
	}

	public static String safeCut(String s, int n) {
		if (s == null || s.length() <= n) {
			return s;
		}
		// A negative n yields the empty string rather than an exception, and a string no longer
		// than n comes back unchanged.
		return s.substring(0, Math.max(n, 0));
	}

	public static String idNameText(String id, String name) {
		// A null or empty id gives the name alone. For example ("", "Cash") gives "Cash" and
		// ("01", "Cash") gives "01-Cash".
		return isEmpty(id) ? name : id + "-" + name;
	}

	public static String convertToStr(Object o) {
		if (o == null) {
			return "";
		}
		if (o instanceof BigDecimal) {
			// toPlainString avoids exponent notation, so 1E+3 prints as 1000.
			return ((BigDecimal) o).toPlainString();
		}
		return o.toString();
	}
}
