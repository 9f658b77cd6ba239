/*
 * Tests one input value against a single condition read once from a configuration document: a
 * field name, a type (Number or String), a condition (GT, LT or EQ) and a comparison value.
 * evaluate returns an empty string when there is no match, or a "name:input:COND:value ; " entry
 * that can be appended to other results.
 */
package com.prisator;

import com.rj.common.xmlparser.Document;

import java.util.logging.Logger;

// Filter that matches a field value against a configured condition
public class FieldFilter {

	
	Logger logger = null;	
	String fieldName = null;
	String condition = null;
	String value = null;
	String type = null;
	
		
	Document config = null;
	
	public FieldFilter(Document definition,Logger logger){
		this.logger = logger;
		this.config = definition;
		loadConfig();			
	}


	private void loadConfig() {
		// Everything is from the Config XML Configuration File     	
		fieldName = config.getValue("FieldName",(String)null);
		type = config.getValue("FieldType",(String)null);
		condition = config.getValue("FieldCondition",(String)null);
		value = config.getValue("FieldValue",(String)null);
	}


	/**
	 * The Number type compares parsed doubles, so non-numeric input throws NumberFormatException;
	 * the String type compares upper-cased text, so case is ignored. An unknown condition or type
	 * gives "".
	 */
	public String evaluate(String valueIn) {
		String matched = "";
		Double val1;
		Double val2;
		if(condition.compareToIgnoreCase("GT") == 0){
			if(type.compareToIgnoreCase("Number") == 0){
				val1 = Double.parseDouble(valueIn);
				val2 = Double.parseDouble(value);
				if(val1 > val2){
					// Doubles print with a decimal part: FieldValue "10", input "12" and GT give
					// fieldName + ":12.0:GT:10.0", and " ; " is appended below.
					matched = fieldName + ":" + val1.toString() + ":" + "GT" + ":" + val2.toString();
				}
			}
			if(type.compareToIgnoreCase("String") == 0){
				if(valueIn.toUpperCase().compareTo(value.toUpperCase()) > 0){
					matched = fieldName + ":" + valueIn + ":" + "GT" + ":" + value;					
				}
			}
		}
		if(condition.compareToIgnoreCase("LT") == 0){
			if(type.compareToIgnoreCase("Number") == 0){
				val1 = Double.parseDouble(valueIn);
				val2 = Double.parseDouble(value);
				if(val1 < val2){
					matched = fieldName + ":" + val1.toString() + ":" + "LT" + ":" + val2.toString();
				}
			}
			if(type.compareToIgnoreCase("String") == 0){
				if(valueIn.toUpperCase().compareTo(value.toUpperCase()) < 0){
					matched = fieldName + ":" + valueIn + ":" + "LT" + ":" + value;					
				}
			}
		}
		if(condition.compareToIgnoreCase("EQ") == 0){
			if(type.compareToIgnoreCase("Number") == 0){
				val1 = Double.parseDouble(valueIn);
				val2 = Double.parseDouble(value);
				// doubleValue() compares the numbers themselves; == on the Double objects would
				// compare references.
				if(val1.doubleValue() == val2.doubleValue()){
					matched = fieldName + ":" + val1.toString() + ":" + "EQ" + ":" + val2.toString();
				}
			}
			if(type.compareToIgnoreCase("String") == 0){
				if(valueIn.toUpperCase().compareTo(value.toUpperCase()) == 0){
					matched = fieldName + ":" + valueIn + ":" + "EQ" + ":" + value;					
				}
			}
		}
		// The separator is added only to a match, so joined results have no empty entries.
		if(matched.length()>0){
			matched = matched + " ; ";
		}
		return matched;
	}
	
}
