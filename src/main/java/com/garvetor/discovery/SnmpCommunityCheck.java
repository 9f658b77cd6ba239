package com.garvetor.discovery;

import com.prisator.NumberUtils;
import com.prisator.XmlParameters;
import com.rj.common.snmp.SnmpPoller;
import com.rj.common.snmp.SnmpTarget;
import com.rj.common.xmlparser.Document;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Discovery field ("AsyncDiscoverSNMPCommunity") that finds, for every address of the ip list
 * field at once, the first community of the community list its SNMP agent answers (a get of
 * sysObjectID). A table item gets one row per address; addresses that answer none get null.
 */
public class SnmpCommunityCheck extends AddressListField {
	static final String PROBE_OID = "1.3.6.1.2.1.1.2.0";
	public String communityList;
	public Integer snmpVersion;
	public Integer timeoutMsec;
	public Integer retries;
	public Integer maxPduSize;
	public Integer sendDelay;

	public SnmpCommunityCheck(DiscoveryItem discoveryItem) {
		super(discoveryItem);
		method = "AsyncDiscoverSNMPCommunity";
	}

	public SnmpCommunityCheck(Document document, DiscoveryItem discoveryItem) {
		super(document, discoveryItem);
		method = "AsyncDiscoverSNMPCommunity";
	}

	@Override
	public void load() {
		super.load();
		ipListField = document.getValue("strIpListField", "");
		communityList = document.getValue("strCommunityList", "public");
		snmpVersion = NumberUtils.parseIntegerOrNull(document.getValue("nSNMPVersion", "1"));
		timeoutMsec = NumberUtils.parseIntegerOrNull(document.getValue("nTimeoutMsec", "3000"));
		retries = NumberUtils.parseIntegerOrNull(document.getValue("nRetries", "1"));
		maxPduSize = NumberUtils.parseIntegerOrNull(document.getValue("nMaxPDUSize", "64000"));
		sendDelay = NumberUtils.parseIntegerOrNull(document.getValue("nSendDelay", "100"));
	}

	@Override
	public void applyOverrides(Boolean save) {
		super.applyOverrides(save);
		if (save) {
			savedFields.put("m_strIpListField", ipListField);
			savedFields.put("m_strCommunityList", communityList);
		}
		ipListField = XmlParameters.computeValue(variables, null, ipListField);
		communityList = XmlParameters.computeValue(variables, null, communityList);
	}

	@Override
	public void restoreSaved() {
		super.restoreSaved();
		ipListField = savedFields.get("m_strIpListField");
		communityList = savedFields.get("m_strCommunityList");
	}

	// The working community per address; each community of the list is tried on the addresses still without one
	@Override
	public HashMap<String, String> checkAll() throws InterruptedException {
		HashMap<String, String> found = new HashMap<String, String>();
		ArrayList<String> addresses = collectValuesFor(tableField, ipListField);
		for (String community : communityList.split(",")) {
			ArrayList<SnmpTarget> targets = new ArrayList<SnmpTarget>();
			for (String address : addresses) {
				if (found.containsKey(address))
					continue;
				SnmpTarget target = new SnmpTarget(address, community, snmpVersion, maxPduSize, retries, timeoutMsec);
				target.setRequestOid(PROBE_OID);
				targets.add(target);
			}
			if (targets.size() == 0)
				break;
			SnmpPoller poller = new SnmpPoller(targets);
			for (SnmpTarget target : poller.pollAll(targets, sendDelay))
				found.put(target.address, community);
			poller.close();
		}
		discoveryItem.manager.logger.info("AsyncDiscoverSNMPCommunity: communities found:" + found);
		return found;
	}

	@Override
	public String toXml() {
		return super.toXml() +
			"\t\t<strIpListField>" + ipListField + "</strIpListField>\n" +
			"\t\t<strCommunityList>" + communityList + "</strCommunityList>\n" +
			"\t\t<nSNMPVersion>" + snmpVersion + "</nSNMPVersion>\n" +
			"\t\t<nTimeoutMsec>" + timeoutMsec + "</nTimeoutMsec>\n" +
			"\t\t<nRetries>" + retries + "</nRetries>\n" +
			"\t\t<nMaxPDUSize>" + maxPduSize + "</nMaxPDUSize>\n" +
			"\t\t<nSendDelay>" + sendDelay + "</nSendDelay>\n";
	}

	@Override
	public void loadFromMap(HashMap<String, String> map) {
		super.loadFromMap(map);
		ipListField = map.get("strIpListField");
		communityList = map.get("strCommunityList");
		snmpVersion = NumberUtils.parseIntegerOrNull(map.get("nSNMPVersion"));
		timeoutMsec = NumberUtils.parseIntegerOrNull(map.get("nTimeoutMsec"));
		retries = NumberUtils.parseIntegerOrNull(map.get("nRetries"));
		maxPduSize = NumberUtils.parseIntegerOrNull(map.get("nMaxPDUSize"));
		sendDelay = NumberUtils.parseIntegerOrNull(map.get("nSendDelay"));
	}

	@Override
	public HashMap<String, String> toMap() {
		HashMap<String, String> map = super.toMap();
		map.put("strIpListField", ipListField);
		map.put("strCommunityList", communityList);
		map.put("nSNMPVersion", String.valueOf(snmpVersion));
		map.put("nTimeoutMsec", String.valueOf(timeoutMsec));
		map.put("nRetries", String.valueOf(retries));
		map.put("nMaxPDUSize", String.valueOf(maxPduSize));
		map.put("nSendDelay", String.valueOf(sendDelay));
		return map;
	}

	@Override
	public DiscoveryField copyField() {
		SnmpCommunityCheck copy = new SnmpCommunityCheck(discoveryItem);
		copy.loadFromMap(toMap());
		return copy;
	}
}
