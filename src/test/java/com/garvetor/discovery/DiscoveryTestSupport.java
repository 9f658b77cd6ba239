package com.garvetor.discovery;

import java.util.HashMap;

/**
 * Runs one discovery item as DiscoveryItem.discover does, from behind the licence gates of
 * DiscoveryTable / DiscoveryLineItem (the rules' line limit is lifted by the caller).
 */
public class DiscoveryTestSupport {
	public static void run(DiscoveryItem item, HashMap<String, String> parameters, HashMap<String, Object> objects) {
		item.parameters = item.addSystemParameters(parameters);
		item.objectParameters = objects;
		if (item instanceof DiscoveryTable) {
			((DiscoveryTable)item).rowsByKey = new HashMap<String, HashMap<String, String>>();
			((DiscoveryTable)item).discoverRows();
		} else
			((DiscoveryLineItem)item).discoverLine();
	}
}
