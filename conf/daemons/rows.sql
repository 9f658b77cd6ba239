# Rows the daemon demos use, one statement a line (ExecuteCommandsMain conf/database.xml conf/daemons/rows.sql)
# EventHandlerDaemon: every StatusChange event is written to the event log file and tblEventLog, and the
# System action runs conf/daemons/event-action.sh with the event data as its last argument
INSERT INTO tblEventActions (nId, nExecutionOrder, strType, strActionType, strActionData, fContinueSearchForMatches, fRegexMatch) VALUES (1, 1, 'StatusChange', 'WriteToEventlog', NULL, 1, 0)
INSERT INTO tblEventActions (nId, nExecutionOrder, strType, strActionType, strActionData, fContinueSearchForMatches, fRegexMatch) VALUES (2, 2, 'StatusChange', 'AddToConsoleDb', NULL, 1, 0)
INSERT INTO tblEventActions (nId, nExecutionOrder, strType, strActionType, strActionData, fContinueSearchForMatches, fRegexMatch) VALUES (3, 3, 'StatusChange', 'System', 'sh conf/daemons/event-action.sh', 1, 0)
# Layer2MonitorDaemon: switch object 500 (127.0.0.1) and its interface with ifIndex 3
INSERT INTO tblLayer2Switches (nId, nObjectId, strIpAddr, strNickName) VALUES (5, 500, '127.0.0.1', 'Switch1')
INSERT INTO tblLayer2SwitchInterfaces (nId, nSwitchId, nObjectId, strIfIndex, strNickName) VALUES (6, 5, 600, '3', 'Port3')
