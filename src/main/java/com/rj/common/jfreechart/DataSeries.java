/*
 * Holds a named list of double values with a unit label.
 */
package com.rj.common.jfreechart;

import java.util.ArrayList;

public class DataSeries
{
	String name;
	String unit;
	ArrayList<Double> values;
	
	public DataSeries()
	{
		this.values = new ArrayList<Double>();
	}
}
