/*
 * Stand-in for the sign-in service, which is not rebuilt here: it signs every request in as the
 * user, institution and department that jes.properties names (login.*) and clears it afterwards.
 */
package jes.pub.runtime;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import jes.pub.entity.User;

public class LoginFilter implements Filter {

	@Override
	public void init(FilterConfig filterConfig) {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		User user = new User();
		user.setUserId(JesConfig.getConfigValue("login.userId"));
		user.setDepartId(JesConfig.getConfigValue("login.departId"));
		Login login = new Login();
		login.setUserId(user.getUserId());
		login.setInstId(JesConfig.getConfigValue("login.instId"));
		login.setUser(user);
		LoginManager.setLogin(login);
		try {
			chain.doFilter(request, response);
		} finally {
			LoginManager.setLogin(null);
		}
	}

	@Override
	public void destroy() {
	}
}
