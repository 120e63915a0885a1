/*
 * A MyBatis mapper that lists a subsystem's summary types from JES_SUMMARY_TYPE, each as a map
 * keyed by column, ordered by id.
 */
package jes.subsystem.dao;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface SummaryRelaMapper {
	@Select("select SUMMARY_TYPE_ID, SUMMARY_TYPE_NAME from JES_SUMMARY_TYPE where SS_ID = #{ssId} order by SUMMARY_TYPE_ID")
	List<Map<String, Object>> getSummaryTypesBySsId(@Param("ssId") String ssId);
}
