package com.rj.dbscheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.repository.common.database.QueryResult;
import com.repository.common.database.TestDatabase;
import com.rj.common.tomcat.ServerTestSupport;

import java.sql.Connection;

import org.junit.Test;

/** The job queue commands of the DbScheduler servlet, behind the licence check. */
public class DbSchedulerServerSideUtilitiesTest {

	private static String job(String name) throws Exception {
		QueryResult row = TestDatabase.query("SELECT nJobId, nStartTime, nStopTime, fDelete, strStatus FROM tblJobs WHERE strName = '" + name + "'");
		if (!row.next())
			return null;
		return row.getStringAt(1) + " " + row.getStringAt(2) + " " + row.getStringAt(3) + " " + row.getStringAt(4) + " " + row.getStringAt(5);
	}

	private static String id(String name) throws Exception {
		return job(name).split(" ")[0];
	}

	@Test
	public void jobQueueCommands() throws Exception {
		DbSchedulerServerSideUtilities servlet = new DbSchedulerServerSideUtilities();
		Connection con = ServerTestSupport.connect(servlet);
		TestDatabase.execute("DELETE FROM tblJobs WHERE strName LIKE 'queue%'");
		String entry = "<JobEntry><strJobCommandLine>echo NAME</strJobCommandLine><strJobName>NAME</strJobName><nSchedulerId>1</nSchedulerId></JobEntry>";
		assertEquals("Add completed.", servlet.handleCommand(con, "AddJob", "<Jobs>" + entry.replace("NAME", "queueA") + entry.replace("NAME", "queueB")
				+ entry.replace("NAME", "queueC") + entry.replace("NAME", "queueD") + "</Jobs>"));
		assertTrue(job("queueA"), job("queueA").contains(" null null "));
		// the job list leaves a running job's start time alone
		TestDatabase.execute("UPDATE tblJobs SET nStartTime = 1 WHERE strName = 'queueD'");
		assertTrue(servlet.handleCommand(con, "GetJobList", "strName = 'queueD'").contains("queueD"));
		assertTrue(job("queueD"), job("queueD").contains(" 1 null "));

		servlet.handleCommand(con, "DeleteJob", "<Data><nJobId>" + id("queueD") + "</nJobId><nSchedulerId>1</nSchedulerId></Data>");
		assertEquals(null, job("queueD"));
		// Kill stamps start and stop times; delete also flags the row for the scheduler to remove
		servlet.handleCommand(con, "KillJobList", id("queueA") + ",x");
		assertTrue(job("queueA"), job("queueA").endsWith("Killed by User Request") && !job("queueA").contains("null null"));
		servlet.handleCommand(con, "DeleteJobList", id("queueB"));
		assertTrue(job("queueB"), job("queueB").contains(" 1 Killed by User Request"));
		// Restart clears the times of an ended job
		servlet.handleCommand(con, "RestartJobList", id("queueA"));
		assertTrue(job("queueA"), job("queueA").contains(" null null "));
		// By state: the pending ones (queueA, queueC) are killed
		servlet.handleCommand(con, "DeleteJobGroup", "<Data><RequestType>Kill Selected</RequestType><KillDeleteType>Pending</KillDeleteType></Data>");
		assertTrue(job("queueC"), job("queueC").endsWith("Killed by User Request"));
		try {
			servlet.handleCommand(con, "NoSuchCommand", "");
			fail();
		} catch (Exception expected) {
			assertTrue(expected.getMessage().contains("not found"));
		}
		con.close();
	}
}
