/*
 * A MyBatis mapper over JES_INST. selectLowerById starts at the given id and follows PARENT_ID
 * links with a recursive query, returning that institution and all of its descendants ordered by
 * INST_ID; an unknown id gives an empty list.
 */
package jes.subsystem.dao;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

import jes.pub.entity.Inst;

public interface InstMapper {
	/** The institution and every institution under it, directly or indirectly. */
	@Select("with recursive T (INST_ID, INST_NAME) as ("
			+ " select INST_ID, INST_NAME from JES_INST where INST_ID = #{instId}"
			+ " union all select I.INST_ID, I.INST_NAME from JES_INST I join T on I.PARENT_ID = T.INST_ID)"
			+ " select INST_ID as \"instId\", INST_NAME as \"instName\" from T order by INST_ID")
	List<Inst> selectLowerById(@Param("instId") String instId);
}
