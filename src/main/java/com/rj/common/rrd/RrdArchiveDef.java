/*
 * Holds one archive's settings read from a parsed document: the Type text, mapped to a ConsolFun,
 * plus the Size and TimePeriodCount integers that RrdDefinition passes to addArchive.
 */
package com.rj.common.rrd;

import com.rj.common.xmlparser.Document;

import java.util.logging.Logger;

import org.rrd4j.ConsolFun;

public class RrdArchiveDef {
	Document document;
	Logger logger;
	
	String name = null;
	String type = null;
	public ConsolFun consolFun = null;
	Integer size = null;
	Integer timePeriodCount = null;
	
	public RrdArchiveDef() {
		super();
	};
	
	public RrdArchiveDef(Document document, Logger log) {
		super();
		this.document = document;
		this.logger = log;
		// Type must be present, because parseConsolFun calls compareToIgnoreCase on it.
		type = this.document.getValue("Type");
		parseConsolFun();
		size = this.document.getInt("Size");
		timePeriodCount = this.document.getInt("TimePeriodCount");
	}
	
	private void parseConsolFun() {
		// Matching ignores case, so "max" maps to MAX. A value matching none of the six names
		// leaves consolFun null.
		if (type.compareToIgnoreCase("AVERAGE") == 0) consolFun = ConsolFun.AVERAGE;
		if (type.compareToIgnoreCase("FIRST") == 0) consolFun = ConsolFun.FIRST;
		if (type.compareToIgnoreCase("LAST") == 0) consolFun = ConsolFun.LAST;
		if (type.compareToIgnoreCase("MAX") == 0) consolFun = ConsolFun.MAX;
		if (type.compareToIgnoreCase("MIN") == 0) consolFun = ConsolFun.MIN;
		if (type.compareToIgnoreCase("TOTAL") == 0) consolFun = ConsolFun.TOTAL;
		
	}

}
