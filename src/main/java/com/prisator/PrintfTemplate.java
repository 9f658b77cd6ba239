package com.prisator;

import java.util.IllegalFormatException;

/**
 * A C printf style pattern (%s, %5d, %-7s, %02d ...) filled in with String.format.
 * Arguments beyond the pattern's slots are ignored. A text that is not a valid pattern, such as a
 * log message holding a '%', comes back as it is.
 */
public class PrintfTemplate {

	String pattern;

	public PrintfTemplate(String pattern) {
		this.pattern = pattern;
	}

	public String format(Object[] args) {
		try {
			return String.format(pattern, args);
		} catch (IllegalFormatException e) {
			return pattern;
		}
	}
}
