# nObjectId, host, discovery item, field (strTableField), mode (OnlyMonitor/OnlyLog/MonitorAndLog/NoAction),
# cycle sec, start, stop, timeout ms, retries, condition group, daily change count, definition entry name,
# database URL, user, password, database product for the rules' tables (the suite's database), then the rule's parameters by column name
SELECT nObjectId, strIpAddr, 'SnmpSysName', 'strSysName', 'OnlyMonitor', nMonitoringFrequencySec, -1, -1, nTimeoutMsec, nRetries, '', 100, strName, 'jdbc:hsqldb:hsql://127.0.0.1:9001/suite', 'SA', '', 'HSQL', strIpAddr, strCommunity, nSnmpGetPortId FROM tblObject WHERE strMonitoringMethod = 'DiscoveryField';
