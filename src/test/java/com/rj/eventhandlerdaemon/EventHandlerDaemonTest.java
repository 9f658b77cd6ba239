package com.rj.eventhandlerdaemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prisator.EventLogEntry;
import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;
import com.rj.common.io.FileTools;
import com.rj.serveragent.DaemonTestSupport;

import java.io.File;
import java.sql.Connection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EventHandlerDaemonTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void runsTheEventActionsOnNewLogEvents() throws Exception {
		File dir = tmp.getRoot();
		Connection db = DaemonTestSupport.database();
		SqlHelper.executeQuery(db, "DELETE FROM tblEventActions", SqlHelper.QueryKind.NonQuery);
		SqlHelper.executeQuery(db, "DELETE FROM tblEventLog", SqlHelper.QueryKind.NonQuery);
		String columns = "INSERT INTO tblEventActions (nId, nExecutionOrder, strType, strActionType, strActionData, fContinueSearchForMatches, fRegexMatch) VALUES ";
		SqlHelper.executeQuery(db, columns + "(1, 1, 'StatusChange', 'WriteToEventlog', NULL, 1, 0)", SqlHelper.QueryKind.NonQuery);
		SqlHelper.executeQuery(db, columns + "(2, 2, 'StatusChange', 'AddToConsoleDb', NULL, 1, 0)", SqlHelper.QueryKind.NonQuery);
		SqlHelper.executeQuery(db, columns + "(3, 3, 'StatusChange', 'System', 'touch', 1, 0)", SqlHelper.QueryKind.NonQuery);
		SqlHelper.executeQuery(db, columns + "(4, 4, 'StatusChange', 'CloseEvent', NULL, 1, 0)", SqlHelper.QueryKind.NonQuery);

		File marker = new File(dir, "system-action.done");
		String event = new EventLogEntry("StatusChange", "Down", "WatchDog", "", "Service", "LoggingDaemon", "LoggingDaemon", "",
				"Severe", "", marker.getPath()).toCsvLine();
		DaemonTestSupport.appendLogRecord(new File(dir, "events.log.0"), event);
		DaemonTestSupport.appendLogRecord(new File(dir, "events.log.0"),
				new EventLogEntry("Other", "", "", "", "", "", "", "", "", "", "x").toCsvLine());

		String config = DaemonTestSupport.writeConfig(dir, "EventHandlerDaemon", "<LoggerFileName>" + dir + "/events.log</LoggerFileName>"
				+ "<LoggerLastPositionFileName>" + dir + "/eventhandler.position</LoggerLastPositionFileName>"
				+ "<EventlogFileName>" + dir + "/eventlog</EventlogFileName>");
		EventHandlerDaemon daemon = new EventHandlerDaemon();
		daemon.initialize(config);
		daemon.processPending();
		daemon.shutdown();

		for (int i = 0; i < 50 && !marker.exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue("System action ran", marker.exists());
		QueryResult rows = SqlHelper.executeQuery(db, "SELECT STROBJECTNAME, STRSEVERITY, STRSTATUS FROM tblEventLog", SqlHelper.QueryKind.Query);
		assertTrue(rows.next());
		assertEquals("LoggingDaemon", rows.getString("STROBJECTNAME"));
		assertEquals("CLOSED", rows.getString("STRSTATUS"));
		assertEquals(1, rows.getRowCount());
		File[] eventlogs = dir.listFiles((d, name) -> name.startsWith("eventlog"));
		assertEquals(1, eventlogs.length);
		assertEquals(event + "\n", FileTools.readString(eventlogs[0].getPath()));
	}
}
