/*
 * Formats log records with the same header and separator layout as PrintfFormatter, but writes the
 * message text as it is, without expanding record parameters. Continuation lines, and each
 * exception in the cause chain with its stack frames, are printed under the separator so an entry
 * stays grouped.
 */
package com.rj.common.logger;

import com.prisator.PrintfTemplate;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class SimplePrintFormatter extends Formatter
{
	private static final String SEPARATOR_LINE = "++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++";
	/**
	 * Length of the plus-sign prefix of the separator, taken from the start of SEPARATOR_LINE.
	 */
	private int separatorLength;
	private String dateFormat;

	/** Creates new SimplePrintFormatter */
	public SimplePrintFormatter()
	{
		this.configure("yyyyMMddHHmmss", 14);
	}

	public SimplePrintFormatter(String dateFormat, int separatorLength)
	{
		this.configure(dateFormat, separatorLength);
	}

	public void configure(String dateFormat, int separatorLength)
	{
		this.dateFormat = dateFormat;
		this.separatorLength = separatorLength;
	}

	public String format(LogRecord record)
	{
		String template = "%s %5d %-7s %s.%s ";
		Calendar calendar = Calendar.getInstance();
		// The date pattern is applied to the record's own time, not the current time.
		calendar.setTimeInMillis(record.getMillis());
		Long sequence = new Long(record.getSequenceNumber());
		SimpleDateFormat df = new SimpleDateFormat(this.dateFormat);
		df.setCalendar(calendar);
		String date = df.format(calendar.getTime());
		String sepPattern = "%s %5d %-7s";
		String sep = new PrintfTemplate(sepPattern).format(new Object[] { SEPARATOR_LINE.substring(0, this.separatorLength), sequence, "" });
		StringBuffer sb = new StringBuffer();
		sb.append(new PrintfTemplate(template).format(new Object[] { date, sequence, record.getLevel(), record.getSourceClassName(), record.getSourceMethodName(), record.getSourceMethodName() }));
		
		// Splits only on newline, so a carriage return before it stays in the line. A trailing
		// newline adds no empty last line, because split drops trailing empty strings.
		String[] lines = record.getMessage().split("\n");
		
		for (int i = 0; i < lines.length; i++)
		{
			if (i > 0)
				sb.append(sep);
			sb.append(lines[i]).append(System.getProperty("line.separator"));
		}

		int level = 0;
		Throwable t = record.getThrown();
		while (t != null)
		{
			// Level numbers the exception's depth in the cause chain: 00 for the thrown one and 01
			// for its cause.
			sb.append(new PrintfTemplate("%s %02d %s %s\n").format(new Object[] { sep, new Integer(level), t.getClass().getName(),
					(t.getMessage() == null) ? "" : t.getMessage() }));
			StackTraceElement trace[] = t.getStackTrace();
			for (int i = 0; i < trace.length; i++)
				sb.append(new PrintfTemplate("%s %02d %s\n").format(new Object[] { sep, new Integer(level), trace[i].toString() }));
			t = t.getCause();
			level++;
		}
		return sb.toString();
	}
}
