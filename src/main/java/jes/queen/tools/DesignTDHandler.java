/*
 * Shows cells for design: null content becomes a non-breaking space, and in the development
 * environment every kind of blank is drawn as □ so it can be seen.
 */
package jes.queen.tools;

import jes.pub.runtime.JesConfig;
import jes.tools.TDHandler;

import org.apache.poi.ss.usermodel.Sheet;

public class DesignTDHandler implements TDHandler {

	@Override
	public String getTDContent(Sheet sheet, int rowIndex, int cellIndex,String content) {
		
		if(null==content){
			content = "&nbsp;";
		}else if (JesConfig.isDevEnv()) {
			// Converts the &nbsp; entity, the full-width space and the ASCII space. An empty
			// string is not null and stays empty.
			content = content.replaceAll("&nbsp;", "□").replace('　', '□').replace(' ', '□');
		}
		return content;
	}

	@Override
	public String getTDAttribute(Sheet sheet, int rowIndex, int cellIndex) {

		return null;
	}

}
