/*
 * Sends formatted log records to Android's Log under the tag "AndroidMobile". SEVERE goes to
 * error, WARNING to warning and every other level to info. Records the handler's level or filter
 * rejects are dropped. Formatting and write failures go to the handler's ErrorManager instead of
 * being thrown.
 */
package unnamed;

import android.util.Log;

import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Custom android logger that sends messages to the "Android Logcat" adb tool.
 */
public class LogcatHandler extends Handler {

	public LogcatHandler() {
		setFormatter(new LogFormatter());
	}

	@Override
	public synchronized void publish(final LogRecord record) {

		if (!isLoggable(record)) {
			return;
		}

		String msg;
		try {
			msg = getFormatter().format(record);
		} catch (final Exception e) {
			reportError(null, e, ErrorManager.FORMAT_FAILURE);
			return;
		}

		try {
			// Levels are compared by identity, so only the standard SEVERE and WARNING instances
			// leave the info branch.
			if (record.getLevel() == Level.SEVERE) {
				Log.e("AndroidMobile", msg);
			} else if (record.getLevel() == Level.WARNING) {
				Log.w("AndroidMobile", msg);
			} else {
				Log.i("AndroidMobile", msg);
			}
		} catch (final Exception ex) {
			reportError(null, ex, ErrorManager.WRITE_FAILURE);
		}

	}

	/**
	 * Nothing is buffered or opened, so flush and close do nothing.
	 */
	@Override
	public void flush() {

	}

	@Override
	public void close() {

	}

}
