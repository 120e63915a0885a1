/*
 * Lists the subsystems as maps of SS_ID and SS_NAME, ordered by SS_ID, read from JES_SUBSYSTEM on
 * each call through the injected JdbcTemplate.
 */
package jes.ioc.s.beehive;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class SubSystemService2 {
	@Autowired
	private JdbcTemplate jdbcTemplate;

	public List<Map<String, Object>> getSsIdList() {
		return jdbcTemplate.queryForList("select SS_ID, SS_NAME from JES_SUBSYSTEM order by SS_ID");
	}
}
