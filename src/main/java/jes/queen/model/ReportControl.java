/*
 * Decides which report features are on for the running license mode. The static block builds one
 * flag map per mode, keyed by the mode's Chinese label. getControlMap reads the license from
 * configuration and picks the matching map.
 */
package jes.queen.model;

import java.util.HashMap;
import java.util.Map;

import jes.pub.runtime.JesConfig;
import jes.pub.runtime.Lisence;
import jes.utils.EncryptUtil;

public class ReportControl {
	//addReport,uploadReport,newReport,makeExcel,excelUpload
	private static final Map<String,Map<String,Boolean>> controlMap = new HashMap<String, Map<String,Boolean>>();
	static{
		// The flag keys are the five actions listed above, and each mode sets all five.
		// Maintenance mode enables every one of them. In-house mode disables only newReport.
		// Ordinary use enables only uploadReport.
		Map<String,Boolean> update = new HashMap<String, Boolean>();
		Map<String,Boolean> inLine = new HashMap<String, Boolean>();
		Map<String,Boolean> common = new HashMap<String, Boolean>();
		update.put("addReport", true);
		update.put("uploadReport", true);
		update.put("newReport", true);
		update.put("makeExcel", true);
		update.put("excelUpload", true);
		
		inLine.put("addReport", true);
		inLine.put("uploadReport", true);
		inLine.put("newReport", false);
		inLine.put("makeExcel", true);
		inLine.put("excelUpload", true);
		
		common.put("addReport", false);
		common.put("uploadReport", true);
		common.put("newReport", false);
		common.put("makeExcel", false);
		common.put("excelUpload", false);
		
		controlMap.put("制度维护", update);
		controlMap.put("行内表", inLine);
		controlMap.put("普通使用", common);
	}
	public static Map<String,Boolean> getControlMap(){
		Lisence lisence = Lisence.valueOf(JesConfig.getConfigValue("JES_QUEEN_LISENCE"));
		String lisenceType = lisence.getMode();
		Map<String,Boolean> result = controlMap.get(lisenceType);
		// An unknown license mode falls back to ordinary use, the most restricted set.
		if(result==null){
			result = controlMap.get("普通使用");
		}
		// Returns the shared static map itself, so a caller that changes it changes the flags for
		// every later call.
		return result ;
	}
	
	public static String getEncryptStr(String str){
		String result = EncryptUtil.encrypt(str);
		// Wraps the EncryptUtil output in "==" on both sides.
		return "=="+result+"==";
	}
}
