# nObjectId, strIpAddr, name, URL, auth user, auth password, port, method (GET/POST), GET query or POST data,
# monitor mode (OnlyMonitor/OnlyLog/MonitorAndLog), cycle sec, start, stop, timeout ms, retries,
# condition group, daily change count, definition name, extract pattern (regex, or NONE)
SELECT nObjectId, strIpAddr, strName, strDescription, strCommunity, strPassword, nSnmpGetPortId, strGroupingLevel1, strGroupingLevel2, strServiceLevel, nMonitoringFrequencySec, -1, -1, nTimeoutMsec, nRetries, CAST(NULL AS VARCHAR(1)), CAST(NULL AS INT), strGroupingLevel4, strGroupingLevel3 FROM tblObject WHERE strMonitoringMethod = 'HTTP';
