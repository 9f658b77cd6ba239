/*
 * Turns port lists such as 80,443,8000-8002 into one flat list of port numbers, keeping input
 * order and duplicates.
 */
package com.prisator;

public class PortRangeParser {
	public static java.util.ArrayList<Integer> parsePorts(String str)
	{
		java.util.ArrayList<Integer> result = new java.util.ArrayList<Integer>();				
		// Null or empty input returns an empty list; an entry that fails to parse adds no ports,
		// while the other entries still count.
		if (str != null && str.length()>0)
		{
			String[] portRanges = str.split(",");
			for(String portRange : portRanges)
			{
				java.util.ArrayList<Integer> ports = parsePortRange(portRange);
				for (int port:ports)
				result.add(port);
			}
		}
		return result;
	}
	public static java.util.ArrayList<Integer> parsePortRange(String str){
		java.util.ArrayList<Integer> result = new java.util.ArrayList<Integer>();		
		if (str != null) {
			// A single part must be a port from 1 to 65535; two parts need 0 < start <= end <
			// 65536 and add every port inclusive, so 8000-8002 gives 8000, 8001, 8002. Any other
			// shape or range adds nothing.
			String[] ranges = str.split("-");			
			try {
				if (ranges.length ==1 && StringUtils.isNumeric(ranges[0]))
				{
					Integer port = Integer.parseInt(ranges[0]);
					if (port >0 && port<65536)
						result.add(port);
				}
				if (ranges.length == 2 && StringUtils.isNumeric(ranges[0]) && StringUtils.isNumeric(ranges[1])) {
					Integer start = Integer.parseInt(ranges[0]);
					Integer end = Integer.parseInt(ranges[1]);
					if (start > 0 && start<=end && end<65536)
					{
						Integer prevPort = start;
						while(prevPort <= end)					{
							result.add(prevPort);
							prevPort = prevPort+1;
						}
					}				
				}
			} catch (NumberFormatException e) {
				// Digits beyond the int range are an invalid entry and add nothing.
			}
		}
		return result;
	}
}
