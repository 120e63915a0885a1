/*
 * Because the Login is held in a ThreadLocal, only the thread that called setLogin sees it, and it
 * stays until it is replaced.
 */
package jes.pub.runtime;

/** The signed-in Login of the current thread. */
public class LoginManager {
	private static final ThreadLocal<Login> LOGIN = new ThreadLocal<Login>();

	public static Login getLogin() {
		return LOGIN.get();
	}

	public static void setLogin(Login login) {
		LOGIN.set(login);
	}

	public static String getUserId() {
		Login login = LOGIN.get();
		return login == null ? null : login.getUserId();
	}
}
