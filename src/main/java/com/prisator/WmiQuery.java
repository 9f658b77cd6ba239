package com.prisator;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.jawin.COMException;
import org.jawin.DispatchPtr;
import org.jawin.win32.Ole32;

/**
 * Runs a WMI query on a host through the COM bridge. Row 0 of the result holds the column names of
 * the query's select list, each later row one object's values in that order; null when the host
 * or the query fails.
 */
public class WmiQuery {

	public static ArrayList<ArrayList<String>> queryWmi(String host, String namespace, String user, String password, String query, Logger log)
	{
		ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
		ArrayList<String> header = new ArrayList<String>();
		String select = query.replaceFirst("(?is)^\\s*SELECT\\s+(.*?)\\s+FROM\\s.*$", "$1");
		for (String column : select.split(","))
			header.add(column.trim());
		rows.add(header);
		try {
			Ole32.CoInitialize();
			DispatchPtr locator = new DispatchPtr("WbemScripting.SWbemLocator");
			DispatchPtr services;
			if (host.compareTo("127.0.0.1") == 0) services = (DispatchPtr)locator.invoke("ConnectServer", host, namespace);
			else services = (DispatchPtr)locator.invoke("ConnectServer", host, namespace, user, password);
			DispatchPtr objects = (DispatchPtr)services.invoke("ExecQuery", query);
			int count = (Integer)objects.get("Count");
			for (int i = 0; i < count; i++) {
				DispatchPtr object = (DispatchPtr)objects.invoke("ItemIndex", i);
				ArrayList<String> row = new ArrayList<String>();
				for (String column : header) {
					Object value = object.get(column);
					row.add(value == null ? null : value.toString());
				}
				rows.add(row);
			}
		} catch (COMException err) {
			if (log != null) ExceptionFormatter.logTrace(err, log);
			rows = null;
		}
		Ole32.CoUninitialize();
		return rows;
	}
}
