package jes.subsystem.dao;

import java.util.HashMap;
import java.util.List;

import org.apache.ibatis.annotations.Select;

/**
 * The aliases give dictionary types the same DICT_KEY and DICT_VALUE keys that the JES_DICT
 * columns have.
 */
public interface DictionaryMapper {
	/** The dictionary types, as HashMaps with DICT_KEY and DICT_VALUE. */
	@Select("select DICT_TYPE as DICT_KEY, DICT_TYPE_NAME as DICT_VALUE from JES_DICT_TYPE order by DICT_TYPE")
	List<HashMap<String, Object>> getKeyValue();
}
