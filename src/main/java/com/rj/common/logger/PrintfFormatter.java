/*
 * Formats log records as one header line with the timestamp, sequence number, level and source
 * class and method. The message follows, expanded as a printf-style template with the record's
 * parameters. Continuation lines and each line of an attached exception chain are prefixed with a
 * separator, so a multi-line entry stays grouped.
 */
package com.rj.common.logger;

import com.prisator.PrintfTemplate;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class PrintfFormatter extends Formatter {

	// A Custom formatter

	private static final String SEPARATOR_LINE = "++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++";
	/**
	 * Number of plus signs in the separator; it must not exceed the length of SEPARATOR_LINE.
	 */
	private int separatorLength;
	private String dateFormat;

	/** Creates new PrintfFormatter */
	public PrintfFormatter() {
		// Defaults to a 14-digit timestamp pattern and a 14-character separator.
		this.configure("yyyyMMddHHmmss", 14);
	}

	public PrintfFormatter(String dateFormat, int separatorLength) {
		this.configure(dateFormat, separatorLength);
	}

	public void configure(String dateFormat, int separatorLength) {
		this.dateFormat = dateFormat;
		this.separatorLength = separatorLength;
	}

	public String format(LogRecord record) {
		String template = "%s %5d %-7s %s.%s ";
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(record.getMillis());
		Long sequence = new Long(record.getSequenceNumber());
		SimpleDateFormat df = new SimpleDateFormat(this.dateFormat);
		df.setCalendar(calendar);
		String date = df.format(calendar.getTime());
		String sepPattern = "%s %5d %-7s";
		// The separator follows the header's column widths. For sequence 42 and length 14, it is
		// 14 plus signs, the number right-aligned in five columns, then seven blank columns.
		String sep = new PrintfTemplate(sepPattern).format(new Object[] { SEPARATOR_LINE.substring(0, this.separatorLength), sequence, "" });
		StringBuffer sb = new StringBuffer();
		sb.append(new PrintfTemplate(template).format(new Object[] { date, sequence, record.getLevel(), record.getSourceClassName(), record.getSourceMethodName(), record.getSourceMethodName() }));
		PrintfTemplate pt = new PrintfTemplate(record.getMessage());
		// The message itself is the template, so a literal percent sign in it is read as a format
		// directive.
		String[] lines = pt.format(record.getParameters()).split("\n");
		for (int i = 0; i < lines.length; i++) {
			if (i > 0) {
				sb.append(sep);
			}
			sb.append(lines[i]).append(System.getProperty("line.separator"));
		}
		
		 int level = 0;
		 Throwable t = record.getThrown();
		    // Walks the cause chain and numbers each exception from 00, so nested causes can be
		    // told apart.
		    while (t != null) {
		    	sb.append(new PrintfTemplate("%s %02d %s %s\n").format(new Object[]{sep, new Integer(level), t.getClass().getName(), (t.getMessage()==null)?"":t.getMessage() }));
		    	StackTraceElement trace[] = t.getStackTrace();
		    	for (int i=0; i < trace.length; i++)
		    		sb.append(new PrintfTemplate("%s %02d %s\n").format(new Object[]{sep, new Integer(level), trace[i].toString()}));
		    	t = t.getCause();
		    	level++;
		    }
		return sb.toString();
	}
}
