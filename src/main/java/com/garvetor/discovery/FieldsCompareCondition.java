package com.garvetor.discovery;

import com.prisator.XmlParameters;
import com.repository.common.database.SqlHelper;
import com.rj.common.xmlparser.Document;

import java.util.HashMap;

/**
 * A condition that compares one field of a row (the item's parameters, or a row of a table
 * item) with a value. The function is one of Equals, Less Than, Less Equal, Greater Than, Greater
 * Equal (or the SQL operator itself), Prefix or Contains; numbers compare as numbers, text ignoring
 * case.
 */
public class FieldsCompareCondition extends DiscoveryCondition {
	public String key = null;
	public String value = null;
	public String function = null;

	public FieldsCompareCondition() {
	}

	public FieldsCompareCondition(Document docCondition, DiscoveryItem parentDiscoveryItem) {
		super(docCondition, parentDiscoveryItem);
		this.method = "Fields_Compare";
	}

	@Override
	public void load() {
		super.load();
		this.key = config.getValue("strKey", "");
		this.value = config.getValue("strValue", "");
		this.function = config.getValue("strFunction", "Equals");
	}

	@Override
	public Boolean evaluate() {
		String _value = XmlParameters.substitutePlaceholders(parentItem.parameters, this.value);
		return checkCondition(parentItem.manager, name, key, _value, function, parentItem.parameters);
	}

	public static Boolean checkCondition(DiscoveryRules manager, String name, String key, String value, String function, HashMap<String, String> row) {
		String fieldValue = row.get(key);
		String operator = SqlHelper.toSqlOperator(function == null ? "Equals" : function);
		if (fieldValue == null) fieldValue = "";
		if (value == null) value = "";
		int compare;
		try {
			compare = Double.compare(Double.parseDouble(fieldValue.trim()), Double.parseDouble(value.trim()));
		} catch (NumberFormatException e) {
			compare = fieldValue.compareToIgnoreCase(value);
		}
		Boolean result = false;
		if (operator.compareTo("=") == 0) result = compare == 0;
		if (operator.compareTo("<>") == 0 || operator.compareTo("!=") == 0) result = compare != 0;
		if (operator.compareTo("<") == 0) result = compare < 0;
		if (operator.compareTo("<=") == 0) result = compare <= 0;
		if (operator.compareTo(">") == 0) result = compare > 0;
		if (operator.compareTo(">=") == 0) result = compare >= 0;
		if (operator.compareToIgnoreCase("Prefix") == 0) result = fieldValue.toLowerCase().startsWith(value.toLowerCase());
		if (operator.compareToIgnoreCase("Contains") == 0) result = fieldValue.toLowerCase().indexOf(value.toLowerCase()) != -1;
		manager.logger.info("Condition " + name + ": " + key + "=" + fieldValue + " " + function + " " + value + " is " + result);
		return result;
	}

	@Override
	public String toXml() {
		return "\t<Condition>\n" + super.toXml() + fieldsXml() + "\t</Condition>\n";
	}

	String fieldsXml() {
		return "\t\t<strKey>" + this.key + "</strKey>\n" +
			"\t\t<strValue>" + this.value + "</strValue>\n" +
			"\t\t<strFunction>" + this.function + "</strFunction>\n";
	}

	@Override
	public void fromMap(HashMap<String, String> row) {
		super.fromMap(row);
		this.key = row.get("strKey");
		this.value = row.get("strValue");
		this.function = row.get("strFunction");
	}

	@Override
	public HashMap<String, String> toMap() {
		HashMap<String, String> _result = new HashMap<String, String>();
		super.toMapInto(_result);
		_result.put("strKey", this.key);
		_result.put("strValue", this.value);
		_result.put("strFunction", this.function);
		return _result;
	}

	@Override
	public DiscoveryCondition copyCondition() {
		FieldsCompareCondition result = new FieldsCompareCondition(null, parentItem);
		result.fromMap(this.toMap());
		return result;
	}
}
