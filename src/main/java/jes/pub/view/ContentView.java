/*
 * A Spring MVC view that writes the model's content entry, converted with toString, as the
 * response body under the view's configured content type; a missing entry gives an empty body.
 */
package jes.pub.view;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.view.AbstractView;

/**
 * 将模型中的 content 按原样输出(页面或脚本)
 */
public class ContentView extends AbstractView {

	@Override
	protected void renderMergedOutputModel(Map<String, Object> model,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		response.setContentType(getContentType());
		Object content = model.get("content");
		response.getWriter().write(content == null ? "" : content.toString());
	}
}
