# nObjectId, strIpAddr, name, cycle sec, start, stop, timeout ms, retries
SELECT nObjectId, strIpAddr, strName, nMonitoringFrequencySec, -1, -1, nTimeoutMsec, nRetries FROM tblObject WHERE strMonitoringMethod = 'ICMP';
