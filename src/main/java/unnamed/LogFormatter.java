/*
 * Formats a log record as one line of text. The line holds the level and the record time as
 * day-month-year hour:minute:second in the default time zone. It then holds the source class and
 * method, or the logger name when no class is known, followed by the message. A stack trace is
 * added when the record has one. Numbers are not zero-padded, so five past nine prints as 9:5.
 */
package unnamed;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class LogFormatter extends Formatter {

	/**
	 * Reused for every record, and each call overwrites its time. LogcatHandler's synchronized
	 * publish serializes the calls made through it.
	 */
	private final Calendar calendar;

	public LogFormatter() {
		calendar = Calendar.getInstance();
	}

	@Override
	public String format(final LogRecord record) {

		calendar.setTimeInMillis(record.getMillis());

		int day = calendar.get(Calendar.DAY_OF_MONTH);
		// Calendar months count from zero, so adding one prints January as 1.
		int month = calendar.get(Calendar.MONTH) + 1;
		int year = calendar.get(Calendar.YEAR);
		int sec = calendar.get(Calendar.SECOND);
		int min = calendar.get(Calendar.MINUTE);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);

		final StringBuilder b = new StringBuilder();

		b.append(record.getLevel().getName());
		b.append(" ");
		b.append(day);
		b.append("-");
		b.append(month);
		b.append("-");
		b.append(year);
		b.append(" ");
		b.append(hour);
		b.append(":");
		b.append(min);
		b.append(":");
		b.append(sec);
		b.append(" ");

		if (record.getSourceClassName() != null) {

			b.append(record.getSourceClassName());

			// The method name is only written after a known class name.
			if (record.getSourceMethodName() != null) {
				b.append(" ");
				b.append(record.getSourceMethodName());
			}

		} else {

			b.append(record.getLoggerName());

		}

		b.append(": ");
		b.append(record.getMessage());

		if (record.getThrown() != null) {

			StringWriter w = new StringWriter();
			PrintWriter pw = new PrintWriter(w);
			// The writer starts with a line break and a newline is appended before it, so the
			// trace follows an empty line.
			pw.println();
			record.getThrown().printStackTrace(pw);
			pw.close();

			b.append("\n");
			b.append(w.toString());

		}

		return b.toString();
	}

}
