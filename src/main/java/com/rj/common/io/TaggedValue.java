/*
 * Holds a key, a value and a label, plus a count that starts at zero.
 */
package com.rj.common.io;

public class TaggedValue {
		
	String key, value, label;
	Integer count = 0;

	public TaggedValue(String key, String value, String label) {
		this.key = key;
		this.value = value;
		this.label = label;
	}

}
