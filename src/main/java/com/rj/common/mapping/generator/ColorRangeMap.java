/*
 * Maps numeric values to color names using ranges read from a file; the constructor parses each
 * line into a StateColorMapping keyed by state, and colorFor checks a value against every range.
 */
package com.rj.common.mapping.generator;

import com.rj.common.io.FileTools;

import java.util.HashMap;

public class ColorRangeMap {
	String sourcePath;
	public HashMap<String, StateColorMapping> ranges = new HashMap<String, StateColorMapping>();

	public ColorRangeMap(String path) {
		this.sourcePath = path;
		// Read in all lines from color map file, skipping lines starting
		// with #, and put them into ranges
		for(String line: FileTools.readTrimmedLines(path)){
			if (line.indexOf("#") != 0) {
				StateColorMapping mapping = new StateColorMapping(line);
				// A repeated state replaces its earlier line.
				ranges.put(mapping.state, mapping);
			}
		}
	}

	public String colorFor(Double value) {
		String color = "white";
		if (null != value) {
			for (StateColorMapping mapping : ranges.values()) {
				// This passes when value exceeds minValue, or equals it without minPlus; each
				// later match overwrites color.
				if ( (   (!mapping.minPlus && (mapping.minValue.compareTo(value) == 0 || mapping.minValue.compareTo(value) < 0))
					  || (mapping.minValue.compareTo(value) < 0)) )
				{
					if ((!mapping.maxPlus && mapping.maxValue.compareTo(value) == 0)){
						color = mapping.color;
					}
					else if(mapping.maxValue.compareTo(value) > 0)
						color = mapping.color;
					else if(mapping.maxValue.compareTo(value) > 0)
						color = mapping.color;
					// else the color stays unchanged
				}
			}
		}
		// Null or unmatched values give white.
		return color;
	}
}
