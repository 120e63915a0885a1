/*
 * Loads the properties once, when the class initialises, and answers every lookup from them
 * afterwards. getConfigValue checks the JVM's System properties on each call, so a value set there
 * later still takes effect, while edits to the file need a restart.
 */
package jes.pub.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/** Settings of the classpath file jes.properties (UTF-8); a System property of the same name wins. */
public class JesConfig {
	private static final Properties PROPS = new Properties();

	static {
		InputStream in = JesConfig.class.getClassLoader().getResourceAsStream("jes.properties");
		// A missing file leaves PROPS empty, so each lookup falls back to System properties or to
		// the given default.
		if (in != null) {
			try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
				PROPS.load(reader);
			} catch (IOException e) {
				// A read failure aborts class initialisation, and any later use of the class fails
				// with NoClassDefFoundError.
				throw new IllegalStateException("jes.properties", e);
			}
		}
	}

	public static String getConfigValue(String key) {
		String value = System.getProperty(key);
		return value != null ? value : PROPS.getProperty(key);
	}

	public static String getConfigValue(String key, String defaultValue) {
		String value = getConfigValue(key);
		return value != null ? value : defaultValue;
	}

	public static boolean isDevEnv() {
		String value = getConfigValue("DEV_ENV");
		// DEV_ENV=Y or TRUE gives true; 1, yes or a missing key gives false.
		return "true".equalsIgnoreCase(value) || "Y".equalsIgnoreCase(value);
	}
}
