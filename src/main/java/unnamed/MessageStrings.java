package unnamed;

/**
 * Keys of the reasons an alert was deleted. LocalizedAlert shows the string resource named after
 * the key (lower case, non-word characters as '_'), or the key itself when there is none.
 */
public final class MessageStrings {

	public static final String deletedByUser = "Deleted by user";
	public static final String deletedByAdmin = "Deleted by admin";
	public static final String expiredLabel = "Expired";

	private MessageStrings() {
	}
}
