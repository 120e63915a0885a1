package jes.subsystem.s;

import java.sql.Timestamp;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/** The log lines of background jobs, per thread id, in the order they were written (SEQ). */
@Service
public class OnlineLogService {
	@Autowired
	private JdbcTemplate jdbcTemplate;

	public void insertOnlineLog(String threadId, String message, String userId) {
		// LOG_TIME comes from this JVM's clock, not the database's. SEQ is not written here, so
		// getOnlineLog orders by whatever the database puts in it.
		jdbcTemplate.update("insert into JES_ONLINE_LOG (THREAD_ID, MESSAGE, USER_ID, LOG_TIME) values (?, ?, ?, ?)",
				threadId, message, userId, new Timestamp(System.currentTimeMillis()));
	}

	/**
	 * An unknown thread id gives an empty list.
	 */
	public List<String> getOnlineLog(String threadId) {
		return jdbcTemplate.queryForList("select MESSAGE from JES_ONLINE_LOG where THREAD_ID = ? order by SEQ",
				String.class, threadId);
	}
}
