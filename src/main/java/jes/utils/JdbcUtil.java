package jes.utils;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JdbcUtil {

	/**
	 * Key form is an optional alias and dot, then the column, a colon, and eq or like. The alias
	 * is dropped; only the column reaches the SQL.
	 */
	private static final Pattern KEY = Pattern.compile("^(?:\\w+\\.)?(\\w+):(eq|like)$");

	/**
	 * Replaces the literal ${condition} in sql with " and COLUMN = #{__cN}" / " and COLUMN like #{__cN}"
	 * for every key "alias.COLUMN:eq|like" with a non-empty value; the values go into the same map as __cN.
	 */
	public static String makeSqlCondition(Map<String, String> condition, String sql) {
		StringBuilder where = new StringBuilder();
		if (condition != null) {
			int n = 0;
			// Iterating a sorted copy numbers __cN in key order and lets the loop put into
			// condition without a ConcurrentModificationException.
			for (Map.Entry<String, String> e : new TreeMap<String, String>(condition).entrySet()) {
				Matcher m = KEY.matcher(e.getKey());
				if (!m.matches() || e.getValue() == null || e.getValue().isEmpty()) {
					continue;
				}
				String param = "__c" + n++;
				if ("eq".equals(m.group(2))) {
					where.append(" and ").append(m.group(1)).append(" = #{").append(param).append("}");
					condition.put(param, e.getValue());
				} else {
					where.append(" and ").append(m.group(1)).append(" like #{").append(param).append("}");
					// Wrapping in % matches the value anywhere in the column.
					condition.put(param, "%" + e.getValue() + "%");
				}
			}
		}
		// With no usable keys the placeholder becomes an empty string.
		return sql.replace("${condition}", where.toString());
	}
}
