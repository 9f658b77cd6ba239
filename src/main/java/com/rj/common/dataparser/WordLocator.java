/*
 * Finds an offset in the text by counting words, split by configurable separator characters, from
 * the top or the bottom, and records matchEnd. Inside a tail position the offset moves back past
 * separators so the cut ends at the previous word.
 */
package com.rj.common.dataparser;

import com.prisator.StringUtils;
import com.rj.common.xmlparser.Document;

import java.sql.Connection;
import java.util.HashMap;
import java.util.logging.Logger;

public class WordLocator extends CountedLocator {
	/**
	 * Null for a locator built without a definition until loadSettings or toXml sets it.
	 */
	String wordSeparators;

	public WordLocator(LocatorGroup parent, Document definition, String type, String sourceKind, String sourceId, Logger logger, Connection connection) {
		super(parent, definition, type, sourceKind, sourceId, logger, connection);

		if(definition != null) {
			this.wordSeparators = this.document.getValue("strWordSeperators", " ,;");
		}
	}

	@Override
	public Integer locate(String bufferText, Boolean haveStored) {
		Integer result = 0;
		Boolean success = false;
		
		if(bufferText != null && bufferText.length() > 0) {
			// From the bottom the boundary search gets count + 1, so count 2 asks for 3.
			Integer findWordCountFrom = count + 1;
			if(fromTop) {
				findWordCountFrom = count;
			}
			result = StringUtils.findWordBoundary(bufferText, this.wordSeparators, findWordCountFrom, fromTop);
		}

		// a tail position ends before any separators that precede the boundary
		if(this.parent.type.compareToIgnoreCase("TailPosition") == 0 && result > 0) {
			Integer lastResult = result;
			result = result - 1;
			// Walks left over separators from just before the boundary, then steps forward one.
			// Example: "ab, cd" with boundary 4 stops at index 1 and returns 2, just after "ab".
			while(this.wordSeparators.indexOf(bufferText.charAt(result)) > -1 && result > 0) {
				Integer foundResult = this.wordSeparators.indexOf(bufferText.charAt(result));
				lastResult = result;
				result--;
			}
			lastResult = result;
			result = result + 1;
		}
		
		// -1 means not found: the text length is returned and handleError decides what to do. Null
		// or empty text keeps 0 and counts as success.
		if(result == -1) {
			success = false;
			result = bufferText.length();
			this.matchEnd = result;
		} else {
			success = true;
			this.matchEnd = result - 1;
		}

		if(!success) {
			handleError("Locator skip words failed");
		}
		if(result < 0) {
			result = -1;
		}

		return result;
	}

	@Override
	public String toXml() {
		if(this.wordSeparators == null) {
			this.wordSeparators = "";
		}
		return super.toXml() + "\t\t\t<strWordSeperators>" + this.wordSeparators + "</strWordSeperators>" + "\n";
	}
	
	@Override
	public void loadSettings(HashMap<String, String> settings) {
		super.loadSettings(settings);
		// load settings from map
		wordSeparators = settings.get("strWordSeperators");
		if(wordSeparators == null) {
			this.wordSeparators = "";
		}
	}
	
	@Override
	public HashMap<String, String> saveSettings() {
		HashMap<String, String> settings = super.saveSettings();

		// save settings to map
		settings.put("strWordSeperators", wordSeparators);
				
		return settings;
	}

	@Override
	public LocatorNode copy() {
		WordLocator copy = new WordLocator(this.parent, (Document)null, this.type, this.sourceFile, this.sourceName, this.logger, this.connection);
		// Copying goes through the settings map, so all four settings carry over.
		copy.loadSettings(this.saveSettings());
		return copy;
	}
}
