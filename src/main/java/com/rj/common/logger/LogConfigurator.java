/*
 * Configures java.util.logging loggers from an XML document. Each LogEntry under the first Log
 * element sets a logger's level and attaches handlers, which are built once per name and shared
 * between loggers. File handlers record their paths so getHandlerFile can report which file a
 * logger writes to. Other methods read or change levels at run time, reload levels from another
 * document, or replace a logger's file handlers.
 */
package com.rj.common.logger;

import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class LogConfigurator
{
	/**
	 * Handlers created so far, keyed by element name, so several loggers reuse one instance.
	 */
	HashMap handlersByName;
	/**
	 * Maps a logger name to the file of the last handler attached to it; the value is null when
	 * that handler is not a file handler.
	 */
	HashMap<String, String> loggerFiles = null;
	/**
	 * Maps a handler element name to its file pattern; only FileHandler entries are added.
	 */
	HashMap<String, String> handlerFiles = null;

	public LogConfigurator(Document doc)
	{
		try
		{
			handlersByName = new HashMap();
			loggerFiles = new HashMap<String, String>();
			handlerFiles = new HashMap<String, String>();

			ArrayList logLA = doc.findElements("Log");
			XmlElement logNode = (XmlElement) logLA.get(0);
			ArrayList logEntries = logNode.findElementsIn(doc, "LogEntry");
			for (int x = 0; x < logEntries.size(); x++)
			{
				XmlElement entryNode = (XmlElement) logEntries.get(x);
				String loggerName = entryNode.getValue("name", "");
				Logger l = Logger.getLogger(loggerName);
				// Level.parse accepts names such as FINE or numeric values; a missing
				// logging_level falls back to WARNING.
				l.setLevel(Level.parse(entryNode.getValue("logging_level", "WARNING")));

				Handler[] handlers = l.getHandlers();
				// Existing handlers are detached first so output is not duplicated. Handlers
				// already in handlersByName stay open because other loggers share them.
				for (int x2 = 0; x2 < handlers.length; x2++)
				{
					l.removeHandler(handlers[x2]);
					if (!handlersByName.containsValue(handlers[x2]))
						handlers[x2].close();
				}

				ArrayList handlerEntries = entryNode.findElementsIn(doc, "HandlerEntry");
				for (int y = 0; y < handlerEntries.size(); y++)
				{
					XmlElement handlerEntryNode = (XmlElement) handlerEntries.get(y);
					String handlerName = handlerEntryNode.getValue("name", "Handler1");
					Handler h = (Handler) handlersByName.get(handlerName);
					if (h == null)
					{
						// A handler's settings live in a child of the first Log element whose tag
						// is the handler name. For example, HandlerEntry name FileOut points at a
						// FileOut element.
						ArrayList nodeLA = doc.findElements("Log").get(0).findElementsIn(doc, handlerName);
						XmlElement handlerNode = (XmlElement) nodeLA.get(0);
						String logType = handlerNode.getValue("type", "Handler");
						if (logType.equals("FileHandler"))
						{
							File f = new File(handlerNode.getValue("file", "out.log"));
							File parent = f.getAbsoluteFile().getParentFile();
							// The directory check is skipped for patterns containing %, since
							// FileHandler expands those itself.
							if (f.getPath().indexOf('%') < 0 && (parent == null || !parent.exists()))
								throw new Exception("Could not initialize file handler '" + f.getAbsolutePath() + "'." + "Containing directory does not exist");
							String file = handlerNode.getValue("file", "out.log");
							// Defaults are 1000000 bytes per file, one file, and appending unless
							// append_file is 0.
							h = new FileHandler(file, handlerNode.getInt("byte_limit", new Integer(1000000)).intValue(),
									handlerNode.getInt("file_count", new Integer(1)).intValue(),
									handlerNode.getInt("append_file", new Integer(1)).intValue() != 0);
							handlerFiles.put(handlerName, file);
						}
						else if (logType.equals("Handler"))
						{
							// Handler classes are loaded by name and need a public no-argument
							// constructor.
							h = (Handler) Class.forName(handlerNode.getValue("handler", "java.util.logging.ConsoleHandler")).newInstance();
						}
						else
						{
							throw new RuntimeException("Invalid log type " + logType);
						}
						h.setLevel(Level.parse(handlerNode.getValue("logging_level", "ALL")));
						h.setFormatter((Formatter) Class.forName(handlerNode.getValue("formatter", "com.rj.common.logger.PrintfFormatter")).newInstance());
						handlersByName.put(handlerName, h);
					}
					l.addHandler(h);
					loggerFiles.put(loggerName, handlerFiles.get(handlerName));
				}
			}
		}
		catch (Throwable t)
		{
			// Rethrows the original error unchanged, so checked exceptions from file or reflection
			// calls escape a constructor that declares none.
			throw LogConfigurator.<RuntimeException>sneakyThrow(t);
		}
	}

	public String getLoggerLevels()
	{
		// Lists every logger registered with the LogManager, sorted by name. Each line reads
		// [name]=[LEVEL], with null for loggers whose level is inherited.
		ArrayList a = Collections.list(LogManager.getLogManager().getLoggerNames());
		Collections.sort(a);
		String res = "\n<Loggers>\n";
		for (Iterator i = a.iterator(); i.hasNext();)
		{
			String ln = (String) i.next();
			res = res + "[" + ln + "]=";
			String level;
			if (Logger.getLogger(ln).getLevel() == null)
				level = "null";
			else
				level = Logger.getLogger(ln).getLevel().toString();
			res = res + "[" + level + "]" + "   \r\n";
		}
		res = res + "</Loggers>";
		return res;
	}

	public String getLoggerLevel(String ln)
	{
		String level;
		if (Logger.getLogger(ln).getLevel() == null)
			level = "null";
		else
			level = Logger.getLogger(ln).getLevel().toString();
		return level;
	}

	public void setLoggerLevel(String ln, String level)
	{
		Logger.getLogger(ln).setLevel(Level.parse(level));
	}

	public void loadLoggerLevels(Document confDoc)
	{
		ArrayList logLA = confDoc.findElements("Log");
		XmlElement logNode = (XmlElement) logLA.get(0);
		ArrayList logEntries = logNode.findElementsIn(confDoc, "LogEntry");
		for (int x = 0; x < logEntries.size(); x++)
		{
			XmlElement entryNode = (XmlElement) logEntries.get(x);
			String loggerName = entryNode.getValue("name", "");
			Logger l = Logger.getLogger(loggerName);
			l.setLevel(Level.parse(entryNode.getValue("logging_level", "WARNING")));
		}
	}

	// Add a filehandler for a logger and set the level
	// Deletes all other filehandlers of the logger
	public Logger addFileHandler(String lname, String fname, String level, String formatter, int byte_limit, int file_count, boolean append_file) throws IOException,
			ClassNotFoundException, IllegalAccessException, InstantiationException
	{
		Logger l = Logger.getLogger(lname);
		Handler[] handlers = l.getHandlers();
		for (int x = 0; x < handlers.length; x++)
		{
			// Handlers are matched by a class name containing FileHandler, ignoring case, so
			// subclasses with such names are removed too.
			String hname = handlers[x].getClass().getName();
			if (hname.toUpperCase().indexOf("FileHandler".toUpperCase()) > -1)
			{
				l.removeHandler(handlers[x]);
				handlers[x].close();
			}
		}
		Handler h = new FileHandler(fname, byte_limit, file_count, append_file);
		h.setLevel(Level.parse(level));
		h.setFormatter((Formatter) Class.forName(formatter).newInstance());
		l.addHandler(h);
		return l;
	}

	public String getHandlerFile(String name)
	{
		return loggerFiles.get(name);
	}

	public static void setLevelRecursive(Logger l, String level)
	{
		l.setLevel(Level.parse(level));
		Handler[] handlers = l.getHandlers();
		for (Handler handler : handlers)
		{
			handler.setLevel(Level.parse(level));
		}

		// The direct parent's handlers are also set, since records pass up to them; ancestors
		// beyond the parent are not touched.
		handlers = l.getParent().getHandlers();

		for (Handler handler : handlers)
		{
			handler.setLevel(Level.parse(level));
		}
	}

	// Rethrows any throwable, checked or not, without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
	{
		throw (T) t;
	}
}
