package unnamed;

import android.util.Base64;

/**
 * Text form of the packet bytes sent in the xcmd parameter: URL-safe Base64 ('-' and '_'), so it
 * can be appended to the URL as it is.
 */
public final class ByteEncoder {

	private ByteEncoder() {
	}

	/**
	 * @param compact true leaves out the '=' padding, false keeps it
	 */
	public static String encode(byte[] data, boolean compact) {
		int flags = Base64.URL_SAFE | Base64.NO_WRAP;
		if (compact) {
			flags |= Base64.NO_PADDING;
		}
		return Base64.encodeToString(data, flags);
	}

	/**
	 * Reads either form of encode; the padding is optional.
	 */
	public static byte[] decode(String text) {
		return Base64.decode(text, Base64.URL_SAFE);
	}
}
