/*
 * Rewrites path strings for the current system, treating it as Windows when File.pathSeparator is
 * ";". normalizePath rewrites separators, toBatchScriptPath adapts command lines to batch files,
 * and getFileName returns the last name element.
 */
package com.rj.common.io;

import com.prisator.StringUtils;
import com.rj.common.args.CommandLine;
import com.rj.common.args.CommandLineParser;

import java.io.File;

public class PathUtils {

	/**
	 * On Windows, "/" becomes "\" and one pass collapses doubled backslashes. Elsewhere,
	 * backslashes become "/" and doubled slashes collapse until none remain, so a\\b//c becomes
	 * a/b/c.
	 */
	public static String normalizePath(String path) {
		String npath = "";
		if (File.pathSeparator.compareTo(";") == 0)
		{
			npath = path;
			npath = StringUtils.replace(npath, "/", "\\");
			npath = StringUtils.replace(npath, "\\\\", "\\");

		} else {
			npath = path.replaceAll("\\\\", "/");
			while (npath.indexOf("\\") != -1) {
				npath = npath.replace('\\', '/');
			}
			while (npath.indexOf("//") != -1) {
				npath = StringUtils.replace(npath, "//", "/");
			}
		}
		return npath;
	}

	/**
	 * Elsewhere the path is returned unchanged. On Windows, each ".sh" becomes ".bat", and a
	 * command lacking ".exe" or ".bat" gets ".bat" appended.
	 */
	public static String toBatchScriptPath(String path) {
		String npath;
		if (File.pathSeparator.compareTo(";") == 0)
		{
			CommandLineParser parser = new CommandLineParser();
			path = StringUtils.replace(path, ".sh", ".bat");
			CommandLine batchFile = new CommandLine(path);
			parser.parse(batchFile);
			if (batchFile.command.indexOf(".exe") == -1
					&& batchFile.command.indexOf(".bat") == -1) {
				batchFile.command = batchFile.command + ".bat";
				path = batchFile.toString();
			}

		}
		npath=path;
		return npath;
	}

	public static String getFileName(String path) {
		File f = new File(path);
		return f.getName();
	}

}
