/*
 * Evaluates a condition that compares two date-and-time values, each given as a value plus a
 * parsing pattern, using a difference amount, its units and a function name. load reads the eleven
 * settings from the condition's configuration. evaluate resolves placeholders from the parent
 * item's parameters and hands everything to DateRangeCheck, whose result field becomes the answer.
 * toXml, toMap and fromMap carry the same eleven settings under the same element and key names,
 * and copyCondition reuses the map round trip to clone the condition.
 */
package com.garvetor.discovery;

import com.prisator.DateRangeCheck;
import com.prisator.XmlParameters;
import com.rj.common.xmlparser.Document;

import java.util.HashMap;

public class DatesCompareStep extends DiscoveryCondition {
	String leftUnusedA = null;
	String leftUnusedB = null;
	public String date1Pattern = null;
	public String date1Value = null;
	public String time1Pattern = null;
	public String time1Value = null;
	public String date2Pattern = null;
	public String date2Value = null;
	public String time2Pattern = null;
	public String time2Value = null;
	public String diffValue = null;
	public String diffUnits = null;
	public String function = null;

	public DatesCompareStep() {
	}

	public DatesCompareStep(Document docCondition, DiscoveryItem parentDiscoveryItem) {
		super(docCondition, parentDiscoveryItem);
		// Tags the condition kind; copyCondition goes through this constructor, so copies carry
		// the same tag.
		this.method = "Dates_Compare";
	}

	/*
	 * Load parameters for Condition element.
	 */
	@Override
	public void load() {
		super.load();
		// The date and time settings default to an empty string when absent, while the difference,
		// units and function settings below default to null.
		this.date1Value = config.getValue("strDate1Value", "");
		this.date1Pattern = config.getValue("strDate1Pattern", "");
		this.time1Value = config.getValue("strTime1Value", "");
		this.time1Pattern = config.getValue("strTime1Pattern", "");
		this.date2Value = config.getValue("strDate2Value", "");
		this.date2Pattern = config.getValue("strDate2Pattern", "");
		this.time2Value = config.getValue("strTime2Value", "");
		this.time2Pattern = config.getValue("strTime2Pattern", "");
		this.diffValue = config.getValue("strDiffValue", (String) null);
		this.diffUnits = config.getValue("strDiffUnits", (String) null);
		this.function = config.getValue("strFunction", (String) null);
	}

	@Override
	public Boolean evaluate() {
		DateRangeCheck _rangeCheck;
		// Placeholders are resolved into locals on every call, so the stored fields keep their
		// unresolved form and a change to parentItem.parameters shows up at the next evaluation.
		String _date1Pattern = XmlParameters.substitutePlaceholders(parentItem.parameters, this.date1Pattern);
		String _date2Pattern = XmlParameters.substitutePlaceholders(parentItem.parameters, this.date2Pattern);
		String _time1Pattern = XmlParameters.substitutePlaceholders(parentItem.parameters, this.time1Pattern);
		String _time2Pattern = XmlParameters.substitutePlaceholders(parentItem.parameters, this.time2Pattern);
		String _date1Value = XmlParameters.substitutePlaceholders(parentItem.parameters, this.date1Value);
		String _date2Value = XmlParameters.substitutePlaceholders(parentItem.parameters, this.date2Value);
		String _time1Value = XmlParameters.substitutePlaceholders(parentItem.parameters, this.time1Value);
		String _time2Value = XmlParameters.substitutePlaceholders(parentItem.parameters, this.time2Value);
		String _function = XmlParameters.substitutePlaceholders(parentItem.parameters, this.function);
		String _diffValue = XmlParameters.substitutePlaceholders(parentItem.parameters, this.diffValue);
		String _diffUnits = XmlParameters.substitutePlaceholders(parentItem.parameters, this.diffUnits);
		// Argument order matters: both date patterns, then both time patterns, then the values in
		// the same order, then function, difference value and units, which is not the field order
		// of this class.
		_rangeCheck = new DateRangeCheck(_date1Pattern, _date2Pattern, _time1Pattern, _time2Pattern, _date1Value, _date2Value, _time1Value, _time2Value, _function, _diffValue, _diffUnits);
		return _rangeCheck.result;
	}

	@Override
	public String toXml() {
		StringBuilder xml;
		// Phase0. Initialize
		xml = new StringBuilder("\t<Condition>\n");
		// Phase1. Common presean
		xml.append(super.toXml());
		// Phase2. Specific presean
		xml.append("\t\t<strDate1Pattern>" + this.date1Pattern + "</strDate1Pattern>\n");
		// The common elements written by the superclass come first, and these date-specific ones
		// follow inside the same Condition element.
		xml.append("\t\t<strDate1Value>" + this.date1Value + "</strDate1Value>\n");
		xml.append("\t\t<strTime1Pattern>" + this.time1Pattern + "</strTime1Pattern>\n");
		xml.append("\t\t<strTime1Value>" + this.time1Value + "</strTime1Value>\n");
		xml.append("\t\t<strDate2Pattern>" + this.date2Pattern + "</strDate2Pattern>\n");
		xml.append("\t\t<strDate2Value>" + this.date2Value + "</strDate2Value>\n");
		xml.append("\t\t<strTime2Pattern>" + this.time2Pattern + "</strTime2Pattern>\n");
		xml.append("\t\t<strTime2Value>" + this.time2Value + "</strTime2Value>\n");
		xml.append("\t\t<strDiffValue>" + this.diffValue + "</strDiffValue>\n");
		xml.append("\t\t<strDiffUnits>" + this.diffUnits + "</strDiffUnits>\n");
		xml.append("\t\t<strFunction>" + this.function + "</strFunction>\n");
		xml.append("\t</Condition>\n");
		return xml.toString();
	}

	/*
	 * Load from Map.
	 */
	@Override
	public void fromMap(HashMap<String, String> row) {
		super.fromMap(row);
		// Keys match those written by toMap, so a map produced there restores every field here; a
		// missing key sets the field to null.
		this.date1Pattern = row.get("strDate1Pattern");
		this.date1Value = row.get("strDate1Value");
		this.time1Pattern = row.get("strTime1Pattern");
		this.time1Value = row.get("strTime1Value");
		this.date2Pattern = row.get("strDate2Pattern");
		this.date2Value = row.get("strDate2Value");
		this.time2Pattern = row.get("strTime2Pattern");
		this.time2Value = row.get("strTime2Value");
		this.diffValue = row.get("strDiffValue");
		this.diffUnits = row.get("strDiffUnits");
		this.function = row.get("strFunction");
	}

	@Override
	public HashMap<String, String> toMap() {
		HashMap<String, String> _result;
		_result = new HashMap<String, String>();
		// The superclass puts its common entries into the same map first, and the entries below
		// are added after them.
		super.toMapInto(_result);
		_result.put("strDate1Pattern", this.date1Pattern);
		_result.put("strDate1Value", this.date1Value);
		_result.put("strTime1Pattern", this.time1Pattern);
		_result.put("strTime1Value", this.time1Value);
		_result.put("strDate2Pattern", this.date2Pattern);
		_result.put("strDate2Value", this.date2Value);
		_result.put("strTime2Pattern", this.time2Pattern);
		_result.put("strTime2Value", this.time2Value);
		_result.put("strDiffValue", this.diffValue);
		_result.put("strDiffUnits", this.diffUnits);
		_result.put("strFunction", this.function);
		return _result;
	}

	@Override
	public DiscoveryCondition copyCondition() {
		DatesCompareStep result;
		// No document is passed, so the copy is filled only from the map below and shares this
		// condition's parent item.
		result = new DatesCompareStep(null, parentItem);
		HashMap<String, String> _row = this.toMap();
		result.fromMap(_row);
		return result;
	}
}
