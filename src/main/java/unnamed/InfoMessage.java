package unnamed;

/**
 * A reply with a title and a subtitle, such as a country code and its name.
 */
public interface InfoMessage {

	String getTitle();

	String getSubtitle();
}
