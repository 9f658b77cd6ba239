package com.rj.common.apache.abstraction;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.logging.Log;

/**
 * Commons Logging implementation that forwards to java.util.logging.
 * 
 * The Apache log levels are mapped to Java log levels through a map.
 */
public class ApacheLog2JavaLog implements Log {

	/**
	 * Commons Logging levels; each maps to a java.util.logging Level in the levels table below.
	 */
	enum LogLevel {

		TRACE,
		DEBUG,
		INFO,
		WARN,
		ERROR,
		FATAL;


		/**
		 * Returns enum element given the element's name
		 *
		 * @param name string
		 * @return E
		 */
		public static LogLevel fromName(String name) {

			// Case-sensitive; an unknown name throws IllegalArgumentException.
			return Enum.valueOf(LogLevel.class, name);
		}
	}

	private static HashMap<LogLevel, Level> levels = new HashMap<LogLevel, Level>();

	static {
		levels.put(LogLevel.TRACE, Level.FINEST);
		levels.put(LogLevel.DEBUG, Level.FINER);
		levels.put(LogLevel.INFO, Level.INFO);
		levels.put(LogLevel.WARN, Level.WARNING);
		levels.put(LogLevel.ERROR, Level.SEVERE);
		// ERROR and FATAL share SEVERE, so the mapping cannot be reversed uniquely.
		levels.put(LogLevel.FATAL, Level.SEVERE);
	}

	/**
	 * Prefix of the system properties com.rj.common.apache.abstraction.apachelog2javalog.log.<logName>
	 * that redirect a log name to another java logger.
	 */
	protected static final String loggerPrefix = "com.rj.common.apache.abstraction.apachelog2javalog.";

	private Logger logger = null;
	private String name = null;


	/**
	 * Returns a java logger for an apache <tt>logName</tt> of form ...x.y.z. The system
	 * properties for ...x.y.z, ...x.y and ...x are tried in turn; the first one set names
	 * the logger. If none are set, the provided <tt>logName</tt> is used for the logger.
	 *
	 * @param logName String
	 */
	public ApacheLog2JavaLog(String logName) {

		if(logName == null) {
			throw new NullPointerException("Logger name can not be null");
		}

		int pIx = -1;
		String newName = logName;
		String keep = newName;
		String newProp = readProperty(loggerPrefix + "log." + newName);

		this.name = logName;

		// Shortens the name one segment at a time, e.g. "a.b.c" tries properties for "a.b.c", then
		// "a.b", then "a", stopping at the first one set.
		for (pIx = String.valueOf(newName).lastIndexOf("."); newProp == null && pIx > -1;
			 newProp = readProperty(loggerPrefix + "log." + newName), pIx = String.valueOf(newName).lastIndexOf(".")) {
			newName = newName.substring(0, pIx);
		}

		// The property value names the logger; if none is set, the full original name is used, not
		// the shortened one.
		newName = newProp != null ? newProp : keep;

		logger = Logger.getLogger(newName);
	}

	/**
	 * Reads a system property; returns null if it is not set or may not be read
	 *
	 * @param key String
	 */
	private static String readProperty(String key) {
		String val = null;

		try {
			val = System.getProperty(key);
		} catch (SecurityException se) {
		}

		return val;
	}


	/**
	 * Returns null when the java logger has no own level or one outside the table; for SEVERE
	 * either ERROR or FATAL may come back, depending on HashMap order.
	 */
	public LogLevel getLevel() {
		Level l = logger.getLevel();
		LogLevel result = null;
		for (LogLevel key : levels.keySet()) {
			// Identity comparison, so only the exact Level constants stored in the table match.
			if (levels.get(key) == l) {
				result = key;
				break;
			}
		}

		return result;
	}

	public ApacheLog2JavaLog(Class clazz) {
		this(clazz.getName());
	}

	/**
	 * In every overload taking a Throwable, the Throwable is logged together with the
	 * message.
	 */
	public void debug(Object message, Throwable t) {
		logMessage(levels.get(LogLevel.DEBUG), message, t);
	}

	public void debug(Object message) {
		logMessage(levels.get(LogLevel.DEBUG), message);
	}

	public void error(Object message) {
		logMessage(levels.get(LogLevel.ERROR), message);
	}

	public void error(Object message, Throwable t) {
		logMessage(levels.get(LogLevel.ERROR), message, t);
	}

	public void fatal(Object message) {
		logMessage(levels.get(LogLevel.FATAL), message);
	}

	public void fatal(Object message, Throwable t) {
		logMessage(levels.get(LogLevel.FATAL), message, t);
	}

	public void info(Object message) {
		logMessage(levels.get(LogLevel.INFO), message);
	}

	public void info(Object message, Throwable t) {
		logMessage(levels.get(LogLevel.INFO), message, t);
	}

	public boolean isDebugEnabled() {
		return logger.isLoggable(levels.get(LogLevel.DEBUG));
	}

	public boolean isErrorEnabled() {
		return logger.isLoggable(levels.get(LogLevel.ERROR));
	}

	public boolean isFatalEnabled() {
		return logger.isLoggable(levels.get(LogLevel.FATAL));
	}

	public boolean isInfoEnabled() {
		return logger.isLoggable(levels.get(LogLevel.INFO));
	}

	public boolean isTraceEnabled() {
		return logger.isLoggable(levels.get(LogLevel.TRACE));
	}

	public boolean isWarnEnabled() {
		return logger.isLoggable(levels.get(LogLevel.WARN));
	}

	public void trace(Object message, Throwable t) {
		logMessage(levels.get(LogLevel.TRACE), message, t);
	}

	public void trace(Object message) {
		logMessage(levels.get(LogLevel.TRACE), message);
	}

	public void warn(Object message, Throwable t) {
		logMessage(levels.get(LogLevel.WARN), message, t);
	}

	public void warn(Object message) {
		logMessage(levels.get(LogLevel.WARN), message);
	}

	public void logMessage(Level l, Object messageObj) {

		// A null level is ignored; a null message is logged as "null".
		if (l != null && logger.isLoggable(l)) {
			this.logger.log(l, String.valueOf(messageObj));
		}
	}

	private void logMessage(Level l, Object messageObj, Throwable t) {
		if (l != null && logger.isLoggable(l)) {
			this.logger.log(l, String.valueOf(messageObj), t);
		}
	}
}
