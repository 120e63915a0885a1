/*
 * Reads the items of JES_DICT through JdbcTemplate. The constructor also stores the bean in a
 * static field, so getInstance() gives code outside Spring the same bean, but it returns null
 * until the container has built it.
 */
package jes.subsystem.s;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class DictionaryService {
	private static DictionaryService instance;
	private final JdbcTemplate jdbcTemplate;

	@Autowired
	public DictionaryService(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
		instance = this;
	}

	public static DictionaryService getInstance() {
		return instance;
	}

	/** The items of a dictionary type as fresh mutable maps {key, value} (callers modify them). */
	public List<Map<String, String>> getDictListFromCache(String dictType) {
		// The query runs on every call and nothing is cached here. An unknown type gives an empty
		// list, and items come sorted by DICT_KEY.
		return jdbcTemplate.query("select DICT_KEY, DICT_VALUE from JES_DICT where DICT_TYPE = ? order by DICT_KEY",
				(rs, i) -> {
					Map<String, String> item = new HashMap<String, String>();
					item.put("key", rs.getString(1));
					item.put("value", rs.getString(2));
					return item;
				}, dictType);
	}
}
