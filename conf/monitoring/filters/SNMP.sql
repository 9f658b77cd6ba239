# nObjectId, address "ip/port" (the SNMP target's port travels in it), name, cycle sec, start, stop, timeout ms, retries,
# condition group, daily change count, SNMP version, community, user, password, entry name, OID value ("#"-separated
# roots joined with the ifIndex), OID type (Field/Table), field description, OIDs per request, requests per address, ifIndex.
# JILROY_IF_STATUS: the interface status from ifAdminStatus (.7) and ifOperStatus (.8).
SELECT nObjectId, strIpAddr + '/' + CAST(nSnmpGetPortId AS VARCHAR(8)) AS strIpAddr, strName, nMonitoringFrequencySec, -1, -1, nTimeoutMsec, nRetries, NULL, NULL, nSNMPVersion, strCommunity, NULL, NULL, 'JILROY_IF_STATUS', '1.3.6.1.2.1.2.2.1.7.#1.3.6.1.2.1.2.2.1.8.', 'Field', strIfName, 10, 1, nIfIndex FROM tblObject WHERE strMonitoringMethod = 'SNMP';
