package com.garvetor.discovery;

import com.prisator.NumberUtils;
import com.prisator.PortRangeParser;
import com.prisator.XmlParameters;
import com.repository.common.database.QueryResult;
import com.rj.common.xmlparser.Document;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Discovery field ("OpenTcpPorts") that lists which TCP ports of a port list (e.g. "22,80,8000-8010")
 * accept a connection on one address. The value is the comma list of open ports; a table item gets
 * one row per open port.
 */
public class TcpPortsCheck extends DiscoveryField {
	public String ipAddress;
	public String ports;
	public Integer timeoutMsec;

	public TcpPortsCheck(DiscoveryItem discoveryItem) {
		super(discoveryItem);
		method = "OpenTcpPorts";
	}

	public TcpPortsCheck(Document document, DiscoveryItem discoveryItem) {
		super(document, discoveryItem);
		method = "OpenTcpPorts";
	}

	@Override
	public void load() {
		super.load();
		ipAddress = document.getValue("strIpAddr", "");
		ports = document.getValue("strPorts", "");
		timeoutMsec = NumberUtils.parseIntegerOrNull(document.getValue("nTimeoutMsec", "1000"));
	}

	@Override
	public void applyOverrides(Boolean save) {
		super.applyOverrides(save);
		if (save) {
			savedFields.put("m_strIpAddr", ipAddress);
			savedFields.put("m_strPorts", ports);
		}
		ipAddress = XmlParameters.computeValue(variables, null, ipAddress);
		ports = XmlParameters.computeValue(variables, null, ports);
	}

	@Override
	public void restoreSaved() {
		super.restoreSaved();
		ipAddress = savedFields.get("m_strIpAddr");
		ports = savedFields.get("m_strPorts");
	}

	// Returns the comma list of the ports that accept a connection within timeoutMs, "" when none does
	public static String findOpenPorts(String address, String ports, Integer timeoutMs) {
		String open = "";
		for (Integer port : PortRangeParser.parsePorts(ports)) {
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress(address, port), timeoutMs);
				open = open.length() == 0 ? port.toString() : open + "," + port;
			} catch (Exception e) {
				// closed or filtered
			}
		}
		return open;
	}

	@Override
	public void execute() {
		QueryResult keyResults = null;
		if (discoveryItem.type.compareToIgnoreCase("Line") == 0)
			keyResults = getKeyValue();
		if (keyResults != null && keyResults.next()) {
			currentValue = keyResults.getStringAt(1);
		} else {
			discoveryItem.manager.logger.info("OpenTcpPorts: checking ports " + ports + " on " + ipAddress);
			currentValue = findOpenPorts(ipAddress, ports, timeoutMsec);
			applyValueFunction(variables);
			if (discoveryItem.type.compareToIgnoreCase("Line") != 0)
				resultRows = currentValue.length() > 0 ? splitValues() : new ArrayList<ArrayList<String>>();
		}
		parseRows();
	}

	@Override
	public String toXml() {
		return super.toXml() +
			"\t\t<strIpAddr>" + ipAddress + "</strIpAddr>\n" +
			"\t\t<strPorts>" + ports + "</strPorts>\n" +
			"\t\t<nTimeoutMsec>" + timeoutMsec + "</nTimeoutMsec>\n";
	}

	@Override
	public void loadFromMap(HashMap<String, String> map) {
		super.loadFromMap(map);
		ipAddress = map.get("strIpAddr");
		ports = map.get("strPorts");
		timeoutMsec = NumberUtils.parseIntegerOrNull(map.get("nTimeoutMsec"));
	}

	@Override
	public HashMap<String, String> toMap() {
		HashMap<String, String> map = super.toMap();
		map.put("strIpAddr", ipAddress);
		map.put("strPorts", ports);
		map.put("nTimeoutMsec", String.valueOf(timeoutMsec));
		return map;
	}

	@Override
	public DiscoveryField copyField() {
		TcpPortsCheck copy = new TcpPortsCheck(discoveryItem);
		copy.loadFromMap(toMap());
		return copy;
	}
}
