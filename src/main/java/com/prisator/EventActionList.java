/*
 * Loads event actions from tblEventActions in nExecutionOrder order and runs them against an event
 * log entry until one reports that processing is finished. deleteAction removes one row by id.
 */
package com.prisator;

import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.logging.Logger;

public class EventActionList {
	ArrayList<EventAction>actions = new ArrayList<EventAction>();
	Logger logger = null;
	public EventActionList(Logger logger) {
		this.logger = logger;
	}

	/**
	 * Appends to the existing list, which is never cleared here, so a second call duplicates every
	 * action.
	 */
	public void loadActions(Connection dbConnection) {
		QueryResult rs = SqlHelper.executeQuery(dbConnection, "SELECT * FROM tblEventActions ORDER BY nExecutionOrder ASC", SqlHelper.QueryKind.Query);
		while (rs.next()) {
			EventAction action = new EventAction();
			action.loadFromRow(rs);
			actions.add(action);
		}
	}

	/**
	 * Once an action returns true, the later actions are skipped, although the loop still visits
	 * them.
	 */
	public void runActions(Connection dbConnection, DbLogger dblogger, EventLogEntry eventLogEntry) throws IOException {
		Boolean finished = false;
		for (EventAction action : actions) {
			if (!finished) {
				finished = action.processEvent(dbConnection, dblogger, eventLogEntry);
			}
		}
	}

	public static void deleteAction(Connection dbConnection, String nId) {
		// only a numeric id is put into the statement
		if (nId == null || !nId.trim().matches("-?\\d+")) {
			return;
		}
		// The id is trimmed first, so " 42 " deletes row 42. Null or non-numeric input such as
		// "4a" returns without running any statement.
		String sql = "DELETE FROM tblEventActions WHERE nId = " + nId.trim() + "";
		SqlHelper.executeQuery(dbConnection, sql, SqlHelper.QueryKind.NonQuery);
	}

}
