package unnamed;

/**
 * A news query: the keywords (name) with the end date (timestamp, -1 or 0 for none), and the
 * filters that narrow it. Blank filters, and a null and-flag, are left out of the request.
 */
public class QueryParams extends NamedTimestamp {

	private final String instrument;
	private final String region;
	private final String subject;
	private final String currency;
	private final Boolean andFlag;

	public QueryParams(String keywords, long endDate, String instrument, String region, String subject,
			String currency, Boolean andFlag) {
		super(keywords, endDate);
		this.instrument = instrument;
		this.region = region;
		this.subject = subject;
		this.currency = currency;
		this.andFlag = andFlag;
	}

	public String getInstrument() {
		return instrument;
	}

	public String getRegion() {
		return region;
	}

	public String getSubject() {
		return subject;
	}

	public String getCurrency() {
		return currency;
	}

	public Boolean getAndFlag() {
		return andFlag;
	}
}
