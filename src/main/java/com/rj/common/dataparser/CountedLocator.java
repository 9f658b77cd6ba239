/*
 * Holds the shared settings of locators that count units from one end of the text: how many to
 * count, whether to start at the top or bottom, and what to do when the search fails. The
 * constructor reads them from the definition document and loadSettings reads them from a string
 * map. toXml and saveSettings write them back out. Subclasses do the search and call handleError
 * when it fails.
 */
package com.rj.common.dataparser;

import com.prisator.ApplicationException;
import com.prisator.DbLogger;
import com.rj.common.xmlparser.Document;

import java.sql.Connection;
import java.util.HashMap;
import java.util.logging.Logger;

abstract public class CountedLocator extends LocatorNode {
	Integer count = 1;
	Boolean fromTop = true;
	String startFrom = null;
	String onErrorAction = null;
	
	public CountedLocator(LocatorGroup parent, Document definition, String type, String sourceKind, String sourceId, Logger logger, Connection connection) {
		super(parent, definition, type, sourceKind, sourceId, logger, connection);

		if(this.document != null) {
			this.onErrorAction = this.document.getValue("strOnErrorAction", "Ignore");
			// Empty text and the literal word "null" count as missing, so an unset action falls
			// back to Ignore.
			if(this.onErrorAction == null || this.onErrorAction.length() == 0 || this.onErrorAction.compareToIgnoreCase("null") == 0) {
				this.onErrorAction = "Ignore";
			}
			this.count = this.document.getInt("nCount", 1);
			this.fromTop = this.document.getBoolean("fFromTop", true);
			this.startFrom = this.document.getValue("strStartFrom", (String)null);
			// When strStartFrom is present it decides the direction instead of fFromTop.
			if(this.startFrom != null) {
				// Any value other than "Top", compared without case, selects counting from the
				// bottom.
				if(this.startFrom.compareToIgnoreCase("Top") == 0) {
					this.fromTop = true;
				} else {
					this.fromTop = false;
				}
			}
		}
	}

	@Override
	public String toXml() {
		// A locator loaded only from fFromTop has no startFrom text, so it is derived here:
		// fromTop true gives "Top", false gives "Bottom".
		if(this.startFrom == null) {
			this.startFrom = this.fromTop ? "Top" : "Bottom";
		}
		return super.toXml() 
				+ "\t\t\t<strStartFrom>" + this.startFrom + "</strStartFrom>\n"
				+ "\t\t\t<nCount>" + count + "</nCount>" + "\n"
				+ "\t\t\t<strOnErrorAction>" + this.onErrorAction + "</strOnErrorAction>" + "\n"
						;
	}
	
	public void loadSettings(HashMap<String, String> settings) {
		// load settings from map
		this.startFrom = settings.get("strStartFrom");
		if(this.startFrom == null || this.startFrom.compareToIgnoreCase("null") == 0 || this.startFrom.compareToIgnoreCase("Top") == 0) {
			this.fromTop = true;
		} else {
			this.fromTop = false;
		}
		// A missing or non-numeric nCount makes Integer.parseInt throw NumberFormatException.
		count = Integer.parseInt(settings.get("nCount"));
		this.onErrorAction = settings.get("strOnErrorAction");
		if(this.onErrorAction == null || this.onErrorAction.length() == 0 || this.onErrorAction.compareToIgnoreCase("null") == 0) {
			this.onErrorAction = "Ignore";
		}
	}

	/**
	 * strStartFrom is rebuilt from fromTop rather than taken from startFrom, so the map only ever
	 * holds "Top" or "Bottom".
	 */
	public HashMap<String, String> saveSettings() {
		String positionFrom = "Top";
		if(fromTop) {
			positionFrom = "Top";
		} else {
			positionFrom = "Bottom";
		}

		HashMap<String, String> settings = new HashMap<String, String>();

		// save settings to map
		settings.put("strStartFrom", positionFrom);
		settings.put("nCount", count.toString());
		if(this.onErrorAction == null || this.onErrorAction.length() == 0 || this.onErrorAction.compareToIgnoreCase("null") == 0) {
			this.onErrorAction = "Ignore";
		}
		settings.put("strOnErrorAction", this.onErrorAction);
				
		return settings;		
	}
	
	/**
	 * Only Log and Fail act: Ignore, empty text and any unknown action stay silent. Fail logs the
	 * error and then throws ApplicationException.
	 */
	public void handleError(String errorDetails) {
		if(this.onErrorAction != null && this.onErrorAction.length() != 0 && this.onErrorAction.compareToIgnoreCase("Ignore") != 0) {
			if(this.onErrorAction.compareToIgnoreCase("Log") == 0) {
				DbLogger.insertLog(this.connection, "Error", "Inventory", this.sourceFile, this.sourceName, errorDetails);
			}
			if(this.onErrorAction.compareToIgnoreCase("Fail") == 0) {
				DbLogger.insertLog(this.connection, "Error", "Inventory", this.sourceFile, this.sourceName, errorDetails);
				throw new ApplicationException("Element not found for:" + this.sourceFile + ":" + this.sourceName + " Details:" + errorDetails);
			}
		}
	}
}
