package com.prisator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Null tolerant string utilities
 */
public class StringUtils {

	/**
	 * Replaces every occurrence of a text by another, literally (no regular expression)
	 * @param s input string, may be null
	 * @param find text to replace
	 * @param replacement replacing text
	 * @return the replaced string, null for a null input
	 */
	public static String replace(String s, String find, String replacement) {
		if (s == null || find == null || find.length() == 0) {
			return s;
		}
		return s.replace(find, replacement == null ? "" : replacement);
	}

	/**
	 * Splits a string on a literal separator, dropping trailing empty fields as String.split does
	 * @param s input string
	 * @param separator separator text
	 * @return the fields, an empty array for a null input
	 */
	public static String[] split(String s, String separator) {
		return split(s, separator, 0);
	}

	/**
	 * Splits a string on a literal separator into at most limit fields
	 * @param s input string
	 * @param separator separator text
	 * @param limit as in String.split: 2 gives key and rest, -1 keeps trailing empty fields
	 * @return the fields, an empty array for a null input
	 */
	public static String[] split(String s, String separator, int limit) {
		if (s == null) {
			return new String[0];
		}
		return s.split(Pattern.quote(separator), limit);
	}

	/**
	 * Same as split with a limit, as a list
	 */
	public static ArrayList<String> splitList(String s, String separator, int limit) {
		return new ArrayList<String>(Arrays.asList(split(s, separator, limit)));
	}

	/**
	 * Splits a string on each of the delimiter characters, dropping empty tokens
	 * @param s input string
	 * @param delimiters every character is a delimiter
	 * @return the tokens, an empty array for a null input
	 */
	public static String[] tokenize(String s, String delimiters) {
		ArrayList<String> tokens = new ArrayList<String>();
		if (s != null) {
			StringTokenizer tokenizer = new StringTokenizer(s, delimiters);
			while (tokenizer.hasMoreTokens()) {
				tokens.add(tokenizer.nextToken());
			}
		}
		return tokens.toArray(new String[tokens.size()]);
	}

	/**
	 * @return true for null, empty or whitespace only strings
	 */
	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * @return true if the string parses as an integer
	 */
	public static boolean isNumeric(String s) {
		try {
			Integer.parseInt(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * @return true if both strings are null or equal
	 */
	public static boolean sameText(String s1, String s2) {
		return s1 == null ? s2 == null : s1.equals(s2);
	}

	/**
	 * Removes the last character, e.g. the trailing separator of "a,b,c,"
	 * @return the shortened string; null and "" are returned as they are
	 */
	public static String removeLastChar(String s) {
		if (s == null || s.length() == 0) {
			return s;
		}
		return s.substring(0, s.length() - 1);
	}

	/**
	 * @return the trimmed string, null for null
	 */
	public static String trim(String s) {
		return s == null ? null : s.trim();
	}

	/**
	 * @return the string without trailing whitespace, null for null
	 */
	public static String trimEnd(String s) {
		if (s == null) {
			return null;
		}
		int end = s.length();
		while (end > 0 && Character.isWhitespace(s.charAt(end - 1))) {
			end--;
		}
		return s.substring(0, end);
	}

	/**
	 * Pads a string on the right up to a width, e.g. pad("", 80, "=") gives a line of 80 '='
	 * @param s input string
	 * @param width wanted length
	 * @param filler text appended until the width is reached
	 * @return the padded string
	 */
	public static String pad(String s, int width, String filler) {
		StringBuilder sb = new StringBuilder(s == null ? "" : s);
		while (sb.length() < width) {
			sb.append(filler);
		}
		return sb.toString();
	}

	/**
	 * Joins rows as lines of ';' separated fields, the first row holding the headers
	 */
	public static String joinRows(ArrayList<ArrayList<String>> rows) {
		StringBuilder sb = new StringBuilder();
		if (rows != null) {
			for (ArrayList<String> row : rows) {
				sb.append(StringArrays.join(row.toArray(new String[row.size()]), ";"));
				sb.append("\n");
			}
		}
		return sb.toString();
	}

	/**
	 * @return index of the first character of s that is one of chars, -1 if none
	 */
	public static int indexOfAny(String s, String chars) {
		if (s != null && chars != null) {
			for (int i = 0; i < s.length(); i++) {
				if (chars.indexOf(s.charAt(i)) > -1) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Finds the count-th occurrence of a text or regular expression
	 * @param s text to search
	 * @param find text or regular expression
	 * @param count 1 for the first occurrence
	 * @param fromTop counts from the start if true, from the end otherwise
	 * @param isRegex find is a regular expression
	 * @return index of the occurrence, -1 if there are fewer occurrences
	 */
	public static Integer indexOfNthMatch(String s, String find, Integer count, Boolean fromTop, Boolean isRegex) {
		if (s == null || find == null) {
			return -1;
		}
		ArrayList<Integer> found = new ArrayList<Integer>();
		if (isRegex) {
			Matcher m = Pattern.compile(find).matcher(s);
			while (m.find()) {
				found.add(m.start());
			}
		} else {
			int pos = s.indexOf(find);
			while (pos > -1) {
				found.add(pos);
				pos = s.indexOf(find, pos + Math.max(1, find.length()));
			}
		}
		if (count < 1 || count > found.size()) {
			return -1;
		}
		return fromTop ? found.get(count - 1) : found.get(found.size() - count);
	}

	/**
	 * Finds a word boundary; words are separated by any of the separator characters.
	 * The boundaries are the starts of the words followed by the end of the text: from the top
	 * boundary 0 is the start of the first word and 1 that of the second; from the bottom
	 * boundary 1 is the end of the text and 2 the start of the last word.
	 * @return the boundary position, -1 if there is no such boundary
	 */
	public static Integer findWordBoundary(String s, String separators, Integer count, Boolean fromTop) {
		ArrayList<Integer> boundaries = new ArrayList<Integer>();
		for (int i = 0; i < s.length(); i++) {
			if (separators.indexOf(s.charAt(i)) == -1 && (i == 0 || separators.indexOf(s.charAt(i - 1)) > -1)) {
				boundaries.add(i);
			}
		}
		boundaries.add(s.length());
		Integer index = fromTop ? count : boundaries.size() - count;
		if (index < 0 || index >= boundaries.size()) {
			return -1;
		}
		return boundaries.get(index);
	}

	/**
	 * @return how many times sub occurs in s
	 */
	public static int countOccurrences(String s, String sub) {
		int count = 0;
		if (s != null && sub != null && sub.length() > 0) {
			int pos = s.indexOf(sub);
			while (pos > -1) {
				count++;
				pos = s.indexOf(sub, pos + sub.length());
			}
		}
		return count;
	}

	/**
	 * Finds the next @name@ placeholder at or after a position
	 * @return the placeholder with its '@' delimiters, null if none
	 */
	public static String findPlaceholder(String s, Integer from) {
		if (s == null || from >= s.length()) {
			return null;
		}
		int start = s.indexOf('@', from);
		if (start == -1) {
			return null;
		}
		int end = s.indexOf('@', start + 1);
		if (end == -1) {
			return null;
		}
		return s.substring(start, end + 1);
	}

	/**
	 * Removes the control characters other than tab and line breaks
	 */
	public static String clean(String s) {
		return s == null ? null : s.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F]", "");
	}

	/**
	 * Keeps only the letters, digits and '_' of a name
	 */
	public static String cleanName(String s) {
		return s == null ? null : s.replaceAll("[^A-Za-z0-9_]", "");
	}

	/**
	 * Keeps only the digits of a number text
	 */
	public static String cleanNumber(String s) {
		return s == null ? null : s.replaceAll("[^0-9]", "");
	}

	/**
	 * Trims a SQL command and drops its trailing ';'
	 */
	public static String cleanSql(String s) {
		if (s == null) {
			return null;
		}
		s = s.trim();
		while (s.endsWith(";")) {
			s = s.substring(0, s.length() - 1).trim();
		}
		return s;
	}

	/**
	 * Doubles single quotes for use inside a SQL string literal
	 */
	public static String escapeQuotes(String s) {
		return replace(s, "'", "''");
	}

	/**
	 * Escapes the characters that XML element text and attribute values can't hold as they are;
	 * null stays null
	 */
	public static String escapeXml(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * Turns a SQL literal as the monitored elements build it ('it''s') back into its value (it's);
	 * other values are returned as they are
	 */
	public static String escape(String s) {
		if (s != null && s.length() > 1 && s.startsWith("'") && s.endsWith("'")) {
			return replace(s.substring(1, s.length() - 1), "''", "'");
		}
		return s;
	}

	/**
	 * Drops the part after the last separator, "10.1.2.0" gives "10.1.2"
	 */
	public static String stripLastOctet(String s, String separator) {
		int pos = s.lastIndexOf(separator);
		return pos == -1 ? s : s.substring(0, pos);
	}

	/**
	 * @return two lower case hex digits for each byte
	 */
	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/**
	 * Builds the usage text of a command line tool
	 * @param command command line synopsis
	 * @param options pairs of option name and description
	 */
	public static String formatUsage(String command, String[][] options) {
		int width = 0;
		for (String[] option : options) {
			width = Math.max(width, option[0].length());
		}
		StringBuilder sb = new StringBuilder("Usage: " + command + "\n");
		for (String[] option : options) {
			sb.append("  " + pad(option[0], width, " ") + "  ");
			sb.append(replace(option[1], "\n", "\n    " + pad("", width, " ")) + "\n");
		}
		return sb.toString();
	}
}
