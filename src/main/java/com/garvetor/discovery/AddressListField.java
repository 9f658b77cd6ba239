package com.garvetor.discovery;

import com.repository.common.database.QueryResult;
import com.rj.common.xmlparser.Document;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A discovery field that checks every address of the ip list field at once (AsyncOpenTcpPorts,
 * AsyncDiscoverSNMPCommunity): checkAll gives the value per address. A line item takes its key value,
 * or else the first value found; a table item gets one row per address (list field name, value, address).
 */
public abstract class AddressListField extends DiscoveryField {
	public String ipListField;

	public AddressListField(DiscoveryItem discoveryItem) {
		super(discoveryItem);
	}

	public AddressListField(Document document, DiscoveryItem discoveryItem) {
		super(document, discoveryItem);
	}

	public abstract HashMap<String, String> checkAll() throws InterruptedException;

	@Override
	public void execute() throws InterruptedException {
		if (discoveryItem.type.compareToIgnoreCase("Line") == 0) {
			QueryResult keyResults = getKeyValue();
			if (keyResults != null && keyResults.next()) {
				currentValue = keyResults.getStringAt(1);
			} else {
				String[] values = checkAll().values().toArray(new String[] {});
				currentValue = values.length > 0 ? values[0] : null;
				applyValueFunction(variables);
			}
		} else {
			HashMap<String, String> values = checkAll();
			resultRows = new ArrayList<ArrayList<String>>();
			for (String address : collectValues(ipListField)) {
				ArrayList<String> row = new ArrayList<String>();
				row.add(ipListField);
				row.add(values.get(address));
				row.add(address);
				resultRows.add(row);
			}
		}
		parseRows();
	}
}
