package unnamed;

/**
 * A text answer of the server to one request: a key-value message (LabelWrapper), whose text is
 * the body and whose value the request id, or an answer that carries only the request's cookie.
 */
public interface NewsRequest {

	String getText();

	/**
	 * The cookie is the id the request was sent with.
	 */
	default int getCookie() {
		return getCode();
	}

	default int getCode() {
		return 0;
	}

	default int getRequestId() {
		return getCookie();
	}

	/**
	 * The body of a story, or the JSON of a calendar batch.
	 */
	default String getBody() {
		return getText();
	}

	/**
	 * The text of a story answer; without text nothing is shown.
	 */
	default String getUrl() {
		return getText();
	}

	default String getHeadline() {
		return null;
	}
}
