/*
 * MyBatis mapper that reads rows of jes_index_info back as column-name-to-value maps. Three
 * queries take their SQL from QueenIndexInfoSqlProvider, which turns the passed condition map into
 * a where clause. The other two use fixed SQL with named parameters bound as CHAR or VARCHAR.
 */
package jes.ioc.dao.queen;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.SelectProvider;

public interface QueenIndexInfoMapperDAO {
    @SelectProvider(type = QueenIndexInfoSqlProvider.class, method = "getIndexInfoTreeByKmFlag")
    public List<Map<String,String>> getIndexInfoTreeByKmFlag(Map<String, String> condition);
    /**
     * Returns only top-level entries for the given subject type and KM flag, meaning rows whose
     * PARENT_CODE is an empty string or null.
     */
    @Select("SELECT  INDEX_CODE ,INDEX_NAME,PARENT_CODE,KM_FLAG   from    jes_index_info WHERE  SUBJECT_TYPE=#{subjectType,jdbcType=CHAR} and  KM_FLAG=#{kmFlag,jdbcType=CHAR} and (PARENT_CODE='' or PARENT_CODE is null)  ")
    public List<Map<String,String>> getIndexInfoTreeByPar(@Param("kmFlag")String kmFlag,@Param("subjectType")String subjectType);

    @SelectProvider(type = QueenIndexInfoSqlProvider.class, method = "getIndexInfoTreeByInd")
    public List<Map<String,String>> getIndexInfoTreeByInd(Map<String, String> condition);

    /**
     * Returns the children of parentCode under kmFlag plus the row whose INDEX_CODE is parentCode.
     * Because AND binds before OR, that parent row matches whatever its KM_FLAG is.
     */
    @Select("SELECT  INDEX_CODE ,INDEX_NAME,PARENT_CODE,KM_FLAG,FREQ,CURR_FLAG ,V0,V1,V2   from    jes_index_info WHERE  KM_FLAG=#{kmFlag,jdbcType=CHAR} and PARENT_CODE=#{parentCode,jdbcType=VARCHAR} or INDEX_CODE=#{parentCode,jdbcType=VARCHAR} ")
    public List<Map<String,String>> getIndexInfoComboGrid(@Param("parentCode")String parentCode,@Param("kmFlag")String kmFlag);

    @SelectProvider(type = QueenIndexInfoSqlProvider.class, method = "getIndexInfoFormGrid")
    public List<Map<String,String>> getIndexInfoFormGrid(Map<String, String> condition);
}
