# nObjectId, strIpAddr, user, password, name, WMI query, namespace, monitor mode (OnlyMonitor/OnlyLog/MonitorAndLog),
# cycle sec, start, stop, timeout ms, retries, condition group, daily change count, command nickname
SELECT nObjectId, strIpAddr, strCommunity, strPassword, strName, strDescription, strGroupingLevel1, strServiceLevel, nMonitoringFrequencySec, -1, -1, nTimeoutMsec, nRetries, CAST(NULL AS VARCHAR(1)), CAST(NULL AS INT), strGroupingLevel4 FROM tblObject WHERE strMonitoringMethod = 'WMI';
