/*
 * Stores AuditLog records by inserting one row into JES_AUDIT_LOG per call through the injected
 * JdbcTemplate.
 */
package jes.subsystem.s;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import jes.pub.entity.AuditLog;

@Service
public class AuditLogService {
	@Autowired
	private JdbcTemplate jdbcTemplate;

	public void addAuditLog(AuditLog log) {
		// Values are bound in the order of the column list. A null field is stored as NULL, and no
		// date or user is filled in here.
		jdbcTemplate.update("insert into JES_AUDIT_LOG (OPER_TYPE, OPER_DATE_TIME, OPER_USER, OPER_OBJECT, OPER_OBJECT_KEY, SS_ID, OPER_CONTENT)"
				+ " values (?, ?, ?, ?, ?, ?, ?)", log.getOperType(), log.getOperDateTime(), log.getOperUser(),
				log.getOperObject(), log.getOperObjectKey(), log.getSsId(), log.getOperContent());
	}
}
