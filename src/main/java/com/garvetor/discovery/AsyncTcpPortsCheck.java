package com.garvetor.discovery;

import com.prisator.NumberUtils;
import com.prisator.XmlParameters;
import com.rj.common.xmlparser.Document;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Discovery field ("AsyncOpenTcpPorts") that checks a port list on every address of the ip list
 * field at once. Each address gets the comma list of its open ports; a table item gets one row per
 * address.
 */
public class AsyncTcpPortsCheck extends AddressListField {
	public String ports;
	public Integer timeoutMsec;
	public Integer threads;

	public AsyncTcpPortsCheck(DiscoveryItem discoveryItem) {
		super(discoveryItem);
		method = "AsyncOpenTcpPorts";
	}

	public AsyncTcpPortsCheck(Document document, DiscoveryItem discoveryItem) {
		super(document, discoveryItem);
		method = "AsyncOpenTcpPorts";
	}

	@Override
	public void load() {
		super.load();
		ipListField = document.getValue("strIpListField", "");
		ports = document.getValue("strPorts", "");
		timeoutMsec = NumberUtils.parseIntegerOrNull(document.getValue("nTimeoutMsec", "1000"));
		threads = NumberUtils.parseIntegerOrNull(document.getValue("nThreads", "20"));
	}

	@Override
	public void applyOverrides(Boolean save) {
		super.applyOverrides(save);
		if (save) {
			savedFields.put("m_strIpListField", ipListField);
			savedFields.put("m_strPorts", ports);
		}
		ipListField = XmlParameters.computeValue(variables, null, ipListField);
		ports = XmlParameters.computeValue(variables, null, ports);
	}

	@Override
	public void restoreSaved() {
		super.restoreSaved();
		ipListField = savedFields.get("m_strIpListField");
		ports = savedFields.get("m_strPorts");
	}

	// Open ports per address of the ip list field that passes the item's async conditions
	@Override
	public HashMap<String, String> checkAll() throws InterruptedException {
		HashMap<String, String> openPorts = new HashMap<String, String>();
		HashMap<String, Future<String>> pending = new HashMap<String, Future<String>>();
		ExecutorService pool = Executors.newFixedThreadPool(threads);
		for (String address : collectValuesFor(tableField, ipListField)) {
			final String target = address;
			pending.put(address, pool.submit(() -> TcpPortsCheck.findOpenPorts(target, ports, timeoutMsec)));
		}
		for (String address : pending.keySet()) {
			try {
				openPorts.put(address, pending.get(address).get());
			} catch (ExecutionException e) {
				openPorts.put(address, "");
			}
		}
		pool.shutdown();
		return openPorts;
	}

	@Override
	public String toXml() {
		return super.toXml() +
			"\t\t<strIpListField>" + ipListField + "</strIpListField>\n" +
			"\t\t<strPorts>" + ports + "</strPorts>\n" +
			"\t\t<nTimeoutMsec>" + timeoutMsec + "</nTimeoutMsec>\n" +
			"\t\t<nThreads>" + threads + "</nThreads>\n";
	}

	@Override
	public void loadFromMap(HashMap<String, String> map) {
		super.loadFromMap(map);
		ipListField = map.get("strIpListField");
		ports = map.get("strPorts");
		timeoutMsec = NumberUtils.parseIntegerOrNull(map.get("nTimeoutMsec"));
		threads = NumberUtils.parseIntegerOrNull(map.get("nThreads"));
	}

	@Override
	public HashMap<String, String> toMap() {
		HashMap<String, String> map = super.toMap();
		map.put("strIpListField", ipListField);
		map.put("strPorts", ports);
		map.put("nTimeoutMsec", String.valueOf(timeoutMsec));
		map.put("nThreads", String.valueOf(threads));
		return map;
	}

	@Override
	public DiscoveryField copyField() {
		AsyncTcpPortsCheck copy = new AsyncTcpPortsCheck(discoveryItem);
		copy.loadFromMap(toMap());
		return copy;
	}
}
