# nObjectId, strIpAddr, name, CSV source (file:// path or http:// URL; @IP_ADDR@, @PORT@), first line is header (1|0),
# user, password, port, delimiter, mode (OnlyMonitor|MonitorAndLog|OnlyLog), cycle sec, start, stop, timeout ms,
# retries, condition group, daily change count, definition entry name, SQL query on the loaded rows (#TEMPTABLE#)
SELECT nObjectId, strIpAddr, strName, strDescription, nIfIndex, strCommunity, strPassword, nSnmpGetPortId, strGroupingLevel2, strServiceLevel, nMonitoringFrequencySec, -1, -1, nTimeoutMsec, nRetries, CAST(NULL AS VARCHAR(10)), CAST(NULL AS INT), strGroupingLevel4, strGroupingLevel1 FROM tblObject WHERE strMonitoringMethod = 'CSV';
