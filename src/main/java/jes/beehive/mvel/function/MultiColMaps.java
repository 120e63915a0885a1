package jes.beehive.mvel.function;

import java.util.Map;

/** A formula result spanning several columns: one map (institution id to value) per column. */
public interface MultiColMaps extends Iterable<Map<String, Object>> {
}
