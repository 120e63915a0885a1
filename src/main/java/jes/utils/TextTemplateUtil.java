/*
 * Renders Velocity templates loaded from the classpath into strings. One shared engine is
 * configured and initialised once in the static block, with UTF-8 input. A missing template
 * becomes a RuntimeException that names the path, and the model map becomes the Velocity context.
 */
package jes.utils;

import java.io.StringWriter;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class TextTemplateUtil {

	private static final VelocityEngine ENGINE = new VelocityEngine();

	static {
		// Registers a loader named classpath, and the next property binds that name to
		// ClasspathResourceLoader.
		ENGINE.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
		ENGINE.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
		ENGINE.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
		ENGINE.init();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static String mergingByClassPath(String templatePath, Map model) {
		Template template;
		try {
			template = ENGINE.getTemplate(templatePath, "UTF-8");
		} catch (ResourceNotFoundException e) {
			throw new RuntimeException("模板不存在: " + templatePath, e);
		}
		StringWriter out = new StringWriter();
		template.merge(new VelocityContext(model), out);
		return out.toString();
	}
}
