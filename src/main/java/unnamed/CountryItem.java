package unnamed;

/**
 * A country of the login screen's list: its code and the name shown.
 */
public class CountryItem {

	private final String code;
	private final String name;

	public CountryItem(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}
}
