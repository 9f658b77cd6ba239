/*
 * Places the cursor at the counted occurrence of a literal text or a regex, counting from the
 * start or the end, using StringUtils.indexOfNthMatch. In the constructor, strTypeOfSearch, when
 * present, overrides fIsRegex: "Regex", ignoring case, means regex, and any other value means
 * literal. Before searching, locate turns escaped \n, \t and \r in the search text into control
 * characters. A miss moves the cursor to the end of the text and is reported through handleError.
 */
package com.rj.common.dataparser;

import com.prisator.BooleanConverter;
import com.rj.common.xmlparser.Document;

import java.sql.Connection;
import java.util.HashMap;
import java.util.logging.Logger;

public class SkipTextLocator extends CountedLocator {
	
	String findText = null;
	Boolean isRegex = false;
	String searchType = null;

	public SkipTextLocator(LocatorGroup parentA, Document definitionA,
			String typeA,String sourceFileA, String sourceNameA,  Logger loggerA, Connection connectionA) {
		super(parentA, definitionA, typeA, sourceFileA, sourceNameA, loggerA, connectionA);
		if (definitionA != null) {
			this.findText = definitionA.getValue("strFindData", (String)null);
			this.isRegex = definitionA.getBoolean("fIsRegex", false);
			this.searchType = definitionA.getValue("strTypeOfSearch", (String) null);
			// With no strTypeOfSearch, fIsRegex alone decides.
			if (this.searchType != null) {
				if (this.searchType.compareToIgnoreCase("Regex") == 0) {
					this.isRegex = true;
				} else {
					this.isRegex = false;
				}
			}
		}
	}

	@Override
	public Integer locate(String startDataA, Boolean headPositionA) {
		Integer result = 0;
		Boolean goodResult = false;
		if (this.findText != null) {
			// turn escaped \n, \t and \r into control characters, keeping double-escaped ones
			this.findText = com.prisator.StringUtils.replace(this.findText, "\\\\n","\\\\@@Marker@@");
			this.findText = com.prisator.StringUtils.replace(this.findText, "\\n","\n");
			this.findText = com.prisator.StringUtils.replace(this.findText, "\\\\@@Marker@@","\\\\n");
			this.findText = com.prisator.StringUtils.replace(this.findText, "\\\\t","\\\\@@Marker@@");
			this.findText = com.prisator.StringUtils.replace(this.findText, "\\t","\t");
			this.findText = com.prisator.StringUtils.replace(this.findText, "\\\\@@Marker@@","\\\\t");
			this.findText = com.prisator.StringUtils.replace(this.findText, "\\\\r","\\\\@@Marker@@");
			this.findText = com.prisator.StringUtils.replace(this.findText, "\\r","\r");
			this.findText = com.prisator.StringUtils.replace(this.findText, "\\\\@@Marker@@","\\\\r");
		}

		if (startDataA != null && startDataA.length() > 0) {
			// A regex result is used as returned, with no match length added, even in head
			// position.
			if (this.isRegex) {
				Boolean isRegex = true;
				result = com.prisator.StringUtils.indexOfNthMatch(startDataA, this.findText, this.count, this.fromTop, isRegex);
			} else {
				result = com.prisator.StringUtils.indexOfNthMatch(startDataA, this.findText, this.count, this.fromTop, false);
				if (result >= 0) {
					// Only in head position does a literal match move past the found text. For
					// example, "END" found at 3 in "abcEND x" gives 6, which leaves " x".
					if (this.findText != null && headPositionA) {
						result = result + this.findText.length();
					}
				}
			} 
		} 
		// On null or empty input the result stays 0 and counts as a success.
		if (result == -1) {
			result = startDataA.length();
		} else {
			goodResult = true;
		}
		// matchEnd is set to the returned cursor itself.
		this.matchEnd = result;
		if (! goodResult) {
			this.handleError("skip text locator for text:" + this.findText + " failed");
		}
		if (result < 0) {
			result = -1;
		}
		return result;
	}

	@Override
	public String toXml() {
		// Stores an empty string in place of a null search text, so the field stays changed after
		// writing.
		if (this.findText == null) {
			this.findText = "";
		}
		return super.toXml()
			+ "\t\t\t<fIsRegex>" + BooleanConverter.toInteger(this.isRegex.booleanValue()) +"</fIsRegex>\n"
			+"\t\t\t<strFindData>" + com.prisator.StringUtils.escapeXml(this.findText) +"</strFindData>\n";
		
	}

	@Override
	public void loadSettings(HashMap<String, String> propertiesA) {
		super.loadSettings(propertiesA);
		// A missing value, or the literal text "null", means a plain-text search.
		if (propertiesA.get("fIsRegex") != null && propertiesA.get("fIsRegex").compareToIgnoreCase("null") != 0) {
			if (com.prisator.StringUtils.isNumeric(propertiesA.get("fIsRegex"))) {
				this.isRegex = BooleanConverter.isNonZero(Integer.valueOf(Integer.parseInt(propertiesA.get("fIsRegex"))));
			} else {
				this.isRegex = BooleanConverter.parseBoolean(propertiesA.get("fIsRegex"));
			}
		} else {
			this.isRegex = false;
		}
		this.findText = propertiesA.get("strFindData");
	}

	@Override
	public HashMap<String, String> saveSettings() {
		HashMap<String, String> m = super.saveSettings();
		m.put("strFindData", this.findText);
		m.put("fIsRegex", this.isRegex.toString());
		return m;
	}

	@Override
	public LocatorNode  copy() {
		SkipTextLocator result = null;
		result =  new SkipTextLocator(this.parent, null, this.type, 
				this.sourceFile, this.sourceName, this.logger, this.connection);
		// searchType is not copied, but isRegex already holds the choice it made, so the copy
		// searches the same way.
		result.loadSettings(this.saveSettings());
		return result;
	}


}
