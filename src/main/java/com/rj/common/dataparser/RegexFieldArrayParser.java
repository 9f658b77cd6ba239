/*
 * Takes the capture groups of the first regex match in the text as one row of values, and
 * registers a generated column name for each value in the column-name list shared through
 * DataParser. The text after the match, together with the row, then goes to the base parse.
 * nMaxFieldsCount fixes how many columns are registered, and missing values are padded with empty
 * strings. Zero means one column per value found. Settings round-trip through toXml, loadSettings
 * and saveSettings.
 */
package com.rj.common.dataparser;

import com.rj.common.xmlparser.Document;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexFieldArrayParser extends ElementParser {

	/**
	 * The prefix defaults to "F" only when a definition is given; otherwise it starts empty.
	 */
	public String fieldNamePrefix = "";
	String regex = "";
	Integer maxFieldsCount = 0;
	public RegexFieldArrayParser(DataParser dataParserA, ElementParser parentParserA, Document definitionA, String parserTypeA, String sourceKindA, String sourceIdA, Logger loggerA, Connection connectionA) {
		super(dataParserA, parentParserA, definitionA, parserTypeA, sourceKindA, sourceIdA, loggerA, connectionA);
		if (definition != null) {
			fieldNamePrefix = definition.getValue("strFieldNamePrefix", "F");
			regex = definition.getValue("strRegex", "");
			// Falls back to nFieldsCount, then to 0.
			maxFieldsCount = definition.getInt("nMaxFieldsCount", definition.getInt("nFieldsCount", 0));
		}
	}

	@Override
	public ElementParser createCopy() {
		RegexFieldArrayParser result = null;
		result = new RegexFieldArrayParser(this.dataParser, this.parentParser, null,
				this.parserType, this.sourceKind, this.sourceId, this.logger, this.connection);
		result.fieldNamePrefix = this.fieldNamePrefix;
		result.regex = this.regex;
		result.maxFieldsCount = this.maxFieldsCount;
		super.copyInto(result);
		return result;
	}

	@Override
	public ArrayList<ArrayList<String>> parse(String startDataA,
			ArrayList<ArrayList<String>> m, ArrayList<String> rowValuesA) {
		ArrayList<String> rowValues = new ArrayList<String>();
		String startData = startDataA;
		Pattern pattern;
		Matcher matcher;
		// The pattern is compiled again on every call.
		pattern = Pattern.compile(this.regex);
		matcher = pattern.matcher(startData);
		Boolean b = matcher.find();

		Integer I = 0;
		if (b) {
			Integer J = 1;
			// Group 0, the whole match, is skipped. An optional group that did not take part adds
			// a null value.
			while (J <= matcher.groupCount()) {
				rowValues.add(matcher.group(J));
				J += 1;
			}
			// With no match, the text is passed on unchanged and the row starts empty.
			startData = startData.substring(matcher.end());
		}

		// Example: the regex "(\d+),(\d+)" on "12,34 x" with a maximum of 3 gives ["12","34"]. The
		// loop then pads this to ["12","34",""] and registers names F_0 to F_2 where the slots are
		// new. With a maximum of 1, both values stay in the row but only one name is registered,
		// because the loop only pads and never trims.
		Integer fieldsCount = this.maxFieldsCount;
		if (fieldsCount == 0) {
			fieldsCount = rowValues.size();
		}
		I = 0;
		while (I < fieldsCount) {
			//will use this newFieldName only when actually needed
			String newFieldName = this.fieldNamePrefix + "_" + I.toString();
			if (I >= rowValues.size()) {
				rowValues.add("");
			}
			//add a generated name for any column that has none yet
			if (this.dataParser.currentIndex >= this.dataParser.fieldValues.size()) {
				this.dataParser.fieldValues.add(newFieldName);
			}
			this.dataParser.currentIndex += 1;
			I += 1;
		}

		return super.parse(startData, m, rowValues);
	}

	@Override
	public String toXml() {
		String result = super.toXml();
		result = result
				+ "\t\t\t<strFieldNamePrefix>" + this.fieldNamePrefix + "</strFieldNamePrefix>\n";
		result = result
				+ "\t\t\t<strRegex><![CDATA["+this.regex +"]]></strRegex>\n";
		result = result
				+ "\t\t\t<nMaxFieldsCount>" + this.maxFieldsCount.toString() + "</nMaxFieldsCount>\n";
		return result;
	}

	@Override
	public void loadSettings(HashMap<String, String> propertiesA) {
		super.loadSettings(propertiesA);
		this.fieldNamePrefix = propertiesA.get("strFieldNamePrefix");
		this.regex = propertiesA.get("strRegex");
		// A missing or empty value means 0; a non-numeric value throws NumberFormatException.
		if (propertiesA.get("nMaxFieldsCount") != null && propertiesA.get("nMaxFieldsCount").length() != 0) {
			this.maxFieldsCount = Integer.parseInt(propertiesA.get("nMaxFieldsCount"));
		} else {
			this.maxFieldsCount = 0;
		}
	}

	@Override
	public HashMap<String, String> saveSettings() {
		HashMap<String, String> m = super.saveSettings();
		m.put("strFieldNamePrefix", this.fieldNamePrefix);
		m.put("strRegex", this.regex);
		m.put("nMaxFieldsCount", this.maxFieldsCount.toString());
		return m;
	}

}
