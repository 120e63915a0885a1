/*
 * Turns the FrequenceType values into code/name maps for choosing report frequencies. It returns
 * either all of them or only those that a subsystem's REPORT_FREQS setting lists, in the enum's
 * declared order.
 */
package jes.beehive.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jes.pub.runtime.JesConfig;
import jes.tools.frequence.FrequenceType;

public class FrequenceModel {

	public static List<Map<String, String>> getAllFreqs() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (FrequenceType t : FrequenceType.values()) {
			list.add(freq(t));
		}
		return list;
	}

	/** the frequencies named by the setting <ssId>.REPORT_FREQS (comma-separated letters), else all */
	public static List<Map<String, String>> getFreqs(String ssId) {
		String codes = JesConfig.getConfigValue(ssId + ".REPORT_FREQS");
		if (codes == null || codes.trim().isEmpty()) {
			return getAllFreqs();
		}
		// Codes are upper-cased and stripped of spaces before they are matched against enum names,
		// so "m, q" gives [M, Q]; unknown codes are skipped.
		List<String> wanted = Arrays.asList(codes.toUpperCase().replace(" ", "").split(","));
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (FrequenceType t : FrequenceType.values()) {
			if (wanted.contains(t.name())) {
				list.add(freq(t));
			}
		}
		return list;
	}

	private static Map<String, String> freq(FrequenceType t) {
		Map<String, String> m = new HashMap<String, String>();
		// code is the enum constant's name, and name is its getName() label.
		m.put("code", t.name());
		m.put("name", t.getName());
		return m;
	}
}
