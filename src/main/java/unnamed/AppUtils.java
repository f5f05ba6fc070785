package unnamed;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Base64;

import com.veldefen.ui.BaseApplication;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Application helpers: stored objects, resources by name, simple message dialogs, notifications
 * and hashes.
 */
public final class AppUtils {
	private static final Logger logger = Logger.getLogger(AppUtils.class.getName());

	public static final long millisPerDay = 24L * 60 * 60 * 1000;

	private AppUtils() {
	}

	/**
	 * Reads back an object written by StringUtils.serializeToBase64. Null for null text and for text
	 * that does not hold a readable object.
	 */
	public static Object deserializeFromBase64(String text) {
		if (text == null) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.DEFAULT)));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read a serialized object", e);
			return null;
		}
	}

	/**
	 * The id of the string resource with the given name in the package, or 0 when there is none.
	 */
	public static int getStringResourceId(String name, String packageName) {
		if (name == null) {
			return 0;
		}
		return BaseApplication.resources.getIdentifier(name, "string", packageName);
	}

	/**
	 * Shows the message with an OK button, under the title unless it is null.
	 */
	public static void showMessageDialog(Context context, String title, String message) {
		CustomDialog dialog = new CustomDialog(context);
		if (title != null) {
			dialog.setTitle(title);
		}
		dialog.setMessage(message);
		dialog.setButtonFromResource(DialogInterface.BUTTON_NEUTRAL, R.string.ok, null);
		dialog.show();
	}

	/**
	 * As showMessageDialog, with the texts given as string resources; a title of 0 shows none.
	 */
	public static void showResourceDialog(Context context, int titleId, int messageId) {
		showMessageDialog(context, titleId == 0 ? null : context.getString(titleId), context.getString(messageId));
	}

	public static void cancelAllNotifications(Context context) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}

	/**
	 * The MD5 hash of the UTF-8 text as 32 lowercase hex digits.
	 */
	public static String md5Hex(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xFF));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * True when alerts may be set on the quote: an entry names its exchange (ignoring case) and lists
	 * no types or its type id. An empty collection allows every quote.
	 */
	public static boolean matchesCondition(QuoteSymbol quote, Collection<Annotation> allowed) {
		if (allowed == null || allowed.isEmpty()) {
			return true;
		}
		for (Annotation entry : allowed) {
			if (entry.getValue() != null && entry.getValue().equalsIgnoreCase(quote.getExchange())
					&& (entry.getChildren().isEmpty() || entry.getChildren().contains(String.valueOf(quote.getTypeId())))) {
				return true;
			}
		}
		return false;
	}
}
