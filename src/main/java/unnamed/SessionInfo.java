/*
 * Immutable value holding a login's configuration, service manager, login status, username,
 * password and token, each set once in the constructor and returned by its getter.
 */
package unnamed;

public final class SessionInfo {
	private final com.veldefen.ui.LoginStatus loginStatus;
	private final AppConfig session;
	private final ServiceManager serviceController;
	private final String username;
	private final String password;
	private final String token;

	/**
	 * Arguments are stored exactly as given, with no null checks; the manager argument is exposed
	 * through getServiceController.
	 */
	public SessionInfo(final AppConfig session,
			final ServiceManager manager, final com.veldefen.ui.LoginStatus loginStatus,
			final String username, final String password, final String token) {
		this.session = session;
		this.loginStatus = loginStatus;
		this.serviceController = manager;
		this.username = username;
		this.password = password;
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	public com.veldefen.ui.LoginStatus getLoginStatus() {
		return loginStatus;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public AppConfig getSession() {
		return session;
	}

	public ServiceManager getServiceController() {
		return serviceController;
	}

}
