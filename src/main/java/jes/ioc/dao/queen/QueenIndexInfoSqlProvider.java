/*
 * Builds the SQL text for the mapper's provider-backed queries. Each method passes a fixed SELECT
 * on jes_index_info, sorted by INDEX_CODE, together with the caller's condition map to
 * JdbcUtil.makeSqlCondition, whose result MyBatis runs.
 */
package jes.ioc.dao.queen;

import java.util.Map;

import jes.utils.JdbcUtil;

public class QueenIndexInfoSqlProvider {
    public String getIndexInfoTreeByKmFlag(Map<String, String> condition){
        // The (1=1) lets whatever replaces ${condition} start with AND, whether or not any
        // condition is present.
        String sql="SELECT INDEX_CODE ,INDEX_NAME,PARENT_CODE,KM_FLAG,SUBJECT_TYPE ,FREQ  from " +
                "jes_index_info  where (1=1) ${condition}   order by INDEX_CODE";
        return JdbcUtil.makeSqlCondition(condition,sql);
    }
    public String getIndexInfoTreeByInd(Map<String, String> condition){
        String sql="SELECT INDEX_CODE ,INDEX_NAME,PARENT_CODE,KM_FLAG,SUBJECT_TYPE ,FREQ  from " +
                "jes_index_info  where (1=1) ${condition}   order by INDEX_CODE";
        return JdbcUtil.makeSqlCondition(condition,sql);
    }
    public String getIndexInfoFormGrid(Map<String, String> condition){
        String sql="SELECT INDEX_CODE ,INDEX_NAME,PARENT_CODE,KM_FLAG,SUBJECT_TYPE,FREQ,V0,V1,V2   from " +
                "jes_index_info  where (1=1) ${condition}   order by INDEX_CODE";
        return JdbcUtil.makeSqlCondition(condition,sql);
    }
}
