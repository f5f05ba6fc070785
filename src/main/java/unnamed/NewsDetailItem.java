package unnamed;

/**
 * Message 17: four texts answering one request, of which the first is the title (a country code
 * in the login screen's list) and the second the subtitle (its name). The other two are not used.
 */
public class NewsDetailItem extends Message implements InfoMessage {

	private final int requestId;
	private final String title;
	private final String subtitle;

	public NewsDetailItem(int requestId, String part1, String part2, String part3, String part4) {
		super((byte)17);
		this.requestId = requestId;
		this.title = part1;
		this.subtitle = part2;
	}

	public int getRequestId() {
		return requestId;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getSubtitle() {
		return subtitle;
	}
}
