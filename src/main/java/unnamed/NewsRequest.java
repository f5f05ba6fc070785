package unnamed;

/**
 * A text answer of the server: its text (a story, or the JSON of a calendar batch) and, as its
 * code, the id of the request it answers.
 */
public interface NewsRequest {

	String getText();

	int getCode();
}
