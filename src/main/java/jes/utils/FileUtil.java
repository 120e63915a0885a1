/*
 * Returns the absolute path of the configured JES_TEMP_DIR and creates the directory when it is
 * missing. When the setting is blank it returns the JVM temp directory, and a directory that
 * cannot be created raises IllegalStateException.
 */
package jes.utils;

import java.io.File;

import jes.pub.runtime.JesConfig;

public class FileUtil {

	public static String getJesTempDir() {
		String dir = JesConfig.getConfigValue("JES_TEMP_DIR");
		if (dir == null || dir.trim().isEmpty()) {
			return System.getProperty("java.io.tmpdir");
		}
		File f = new File(dir.trim());
		if (!f.isDirectory() && !f.mkdirs()) {
			throw new IllegalStateException("无法创建临时目录: " + f.getAbsolutePath());
		}
		return f.getAbsolutePath();
	}
}
