# agent address (mask), community, enterprise OID, generic type, specific type, variable OID, operator (EQ/NE),
# value ("*" for any), forward target ("Jilroy_forwardTrap:host:port" forwards the trap there), name (not read),
# start, stop, condition group. The trap rows are tblObject rows of strMonitoringMethod 'SnmpTrap'.
SELECT strIpAddr, strCommunity, strGroupingLevel1, strGroupingLevel2, strGroupingLevel3, '*', '*', '*', strGroupingLevel4, strName, -1, -1, strName FROM tblObject WHERE strMonitoringMethod = 'SnmpTrap';
