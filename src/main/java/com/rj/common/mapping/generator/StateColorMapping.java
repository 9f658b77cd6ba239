/*
 * Holds one rule that pairs a state and a colour with a numeric range, where a "+" suffix on
 * either bound sets its plus flag.
 */
package com.rj.common.mapping.generator;

import com.prisator.StringUtils;

public class StateColorMapping
{
	public String state;
	public String color;
	public Boolean minPlus = false;
	public Double minValue;
	public Boolean maxPlus = false;
	public Double maxValue;
	
	public StateColorMapping()
	{
		
	}
	
	/**
	 * For example, "Up,green,10+,20" gives minPlus true, minValue 10.0, maxPlus false and maxValue
	 * 20.0; a bound that is not numeric throws from parseDouble.
	 */
	public StateColorMapping(String s)
	{
		String tokens[] = StringUtils.split(s, ",");
		
		if (tokens.length == 4)
		{
			state = tokens[0];
			color = tokens[1];
			if(tokens[2].indexOf("+") > -1)
			{
				minPlus = true;
				tokens[2] = StringUtils.replace(tokens[2], "+","");
			} 
			minValue = Double.parseDouble(tokens[2]);
			if(tokens[3].indexOf("+") > -1)
			{
				maxPlus = true;
				tokens[3] = StringUtils.replace(tokens[3], "+","");
			} 
			
			maxValue = Double.parseDouble(tokens[3]);
		}
		else
			System.out.println("StateColorMappingEntry::Invalid State-Color mapping found:" + s);
	}
}
