package unnamed;

/**
 * The country a login is made for, stored with the account when the login succeeds: the one
 * chosen on the login screen, or the one saved by the last login.
 */
public class LoginCredentials {

	private final String isoCountryCode;
	private final String country;

	public LoginCredentials(String isoCountryCode, String country) {
		this.isoCountryCode = isoCountryCode;
		this.country = country;
	}

	public String getIsoCountryCode() {
		return isoCountryCode;
	}

	public String getCountry() {
		return country;
	}
}
