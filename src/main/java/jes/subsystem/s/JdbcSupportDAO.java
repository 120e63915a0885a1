/*
 * Exposes the Spring JdbcTemplate through static methods so that code which is not a bean can run
 * SQL. The setter stores the injected template in a static field, so static calls made before the
 * container injects it find null. Besides running raw SQL, it reports the database kind and a
 * table's column types.
 */
package jes.subsystem.s;

import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class JdbcSupportDAO {
	private static JdbcTemplate jdbcTemplate;

	@Autowired
	public void setJdbcTemplate(JdbcTemplate template) {
		jdbcTemplate = template;
	}

	public static JdbcTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}

	/** The database's kind in lower case, e.g. "h2" or "db2". */
	public static String getDbType() {
		// A ConnectionCallback borrows one connection to read the product name from its metadata;
		// any name starting with DB2, such as DB2/NT, becomes db2, and H2 becomes h2.
		String name = jdbcTemplate.execute((ConnectionCallback<String>) con -> con.getMetaData().getDatabaseProductName());
		name = name.toLowerCase();
		return name.startsWith("db2") ? "db2" : name;
	}

	/** Upper-case column name to its type name; throws (DataAccessException) when the table does not exist. */
	public static Map<String, String> getFieldType(String tableName) {
		// The condition 1!=1 is never true, so no rows come back and only the result's metadata is
		// read.
		return jdbcTemplate.query("select * from " + tableName + " where 1!=1", rs -> {
			Map<String, String> types = new HashMap<String, String>();
			ResultSetMetaData meta = rs.getMetaData();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				// Labels are upper-cased so that lookups do not depend on how the database cases
				// its column names.
				types.put(meta.getColumnLabel(i).toUpperCase(), meta.getColumnTypeName(i));
			}
			return types;
		});
	}

	public void executeSql(String sql) {
		jdbcTemplate.execute(sql);
	}

	public List<Map<String, Object>> queryForList(String sql) {
		return jdbcTemplate.queryForList(sql);
	}
}
