# nObjectId, strIpAddr, name, JDBC driver, URL template (@IP_ADDR@, @PORT@), user, password,
# mode (OnlyMonitor|MonitorAndLog|OnlyLog), port, cycle sec, start, stop, timeout ms, retries,
# condition group, daily change count, definition entry name, SQL command
SELECT nObjectId, strIpAddr, strName, strSysName, strDescription, strCommunity, strPassword, strServiceLevel, nSnmpGetPortId, nMonitoringFrequencySec, -1, -1, nTimeoutMsec, nRetries, CAST(NULL AS VARCHAR(10)), CAST(NULL AS INT), strGroupingLevel4, strGroupingLevel1 FROM tblObject WHERE strMonitoringMethod = 'SQL';
