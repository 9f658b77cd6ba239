/*
 * Matches event log entries against a rule loaded from one database row and, on a match, performs
 * the rule's action. matches checks ten entry fields in turn with matchField and stops at the
 * first mismatch, then checks the data conditions. A rule field that is null or holds the text
 * "null" matches anything. processEvent runs the action named by actionType: append to a dated log
 * file, save to the console table and trim it, insert into the history table, close or reassign
 * stored events whose columns equal the entry's, or start an external process. The regexMatch flag
 * switches both field matching and data splitting to regular expressions.
 */
package com.prisator;

import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;
import com.rj.common.io.FileTools;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A rule that is matched against event log entries. When an entry matches,
 * the configured action is performed on it.
 */
public class EventAction{
	Integer eventId = null;
	Integer executionOrder = null;
    String type = null;
    String subType = null;
    String origin = null;
    String subOrigin = null;
    String objectType = null;
    String objectId = null;
    String objectName = null;
    String objectSubName = null;
    String severity = null;
    String owner = null;
	String dataSeparator = null;
	String dataCondition = null;
	String actionType= null;
	String actionData= null;
	/**
	 * When false, processEvent returns false right after a recognised action has run.
	 */
	Boolean continueSearch = false;
	/**
	 * Switches matchField to a case-insensitive regex search and splitData to String.split on the
	 * separator pattern.
	 */
	Boolean regexMatch = false;

	public void loadFromRow(QueryResult qr) {
		// Column names are looked up in upper case, as STRUUID is in the event queries below.
		eventId = qr.getInt("nId".toUpperCase());
		executionOrder = qr.getInt("nExecutionOrder".toUpperCase());
		type = qr.getString("strType".toUpperCase());
		subType= qr.getString("strSubType".toUpperCase());
		origin= qr.getString("strOrigin".toUpperCase());
		subOrigin= qr.getString("strSubOrigin".toUpperCase());
		objectType= qr.getString("strObjectType".toUpperCase());
		objectId= qr.getString("strObjectId".toUpperCase());
		objectName= qr.getString("strObjectName".toUpperCase());
		objectSubName= qr.getString("strObjectSubName".toUpperCase());
		severity= qr.getString("strSeverity".toUpperCase());
		owner= qr.getString("strOwner".toUpperCase());
		dataSeparator= qr.getString("strDataSeperator".toUpperCase());
		dataCondition= qr.getString("strDataCondition".toUpperCase());
		actionType= qr.getString("strActionType".toUpperCase());
		actionData= qr.getString("strActionData".toUpperCase());
		continueSearch = BooleanConverter.isNonZero(qr.getInt("fContinueSearchForMatches".toUpperCase()));
		regexMatch = BooleanConverter.isNonZero(qr.getInt("fRegexMatch".toUpperCase()));
	}

	public Boolean matches(EventLogEntry entry){
		// Each check runs only while every earlier one has passed, so the first mismatch decides
		// the result. When all fields pass, the data condition decides.
		Boolean continueChecking = true;
		Boolean result = true;
		if (continueChecking) {
			result = matchField(type, entry.type);
			continueChecking = result;
		}
		if (continueChecking) {
			result = matchField(subType, entry.subType);
			continueChecking = result;
		}
		if (continueChecking) {
			result = matchField(origin, entry.origin);
			continueChecking = result;
		}
		if (continueChecking) {
			result = matchField(subOrigin, entry.subOrigin);
			continueChecking = result;
		}
		if (continueChecking) {
			result = matchField(objectType, entry.objectType);
			continueChecking = result;
		}
		if (continueChecking) {
			result = matchField(objectId, entry.objectId);
			continueChecking = result;
		}
		if (continueChecking) {
			result = matchField(objectName, entry.objectName);
			continueChecking = result;
		}
		if (continueChecking) {
			result = matchField(objectSubName, entry.objectSubName);
			continueChecking = result;
		}
		if (continueChecking) {
			result = matchField(severity, entry.severity);
			continueChecking = result;
		}
		if (continueChecking) {
			result = matchField(owner, entry.owner);
			continueChecking = result;
		}
		if (continueChecking) {
			result = matchesDataCondition(entry);
			continueChecking = result;
		}

		return continueChecking;
	}
	
	
	private Boolean matchesDataCondition(EventLogEntry entry)
	{
		Boolean continueChecking = true;
		Boolean result = true;
		String[] data = null;
		// No condition, or the literal text "null" in any case, accepts every entry; a condition
		// with no data on the entry rejects it.
		if (dataCondition==null || dataCondition.compareToIgnoreCase("null")==0)return true;
		if (entry.data!=null)
		{
			//preprocess data column
			data = splitData(entry.data);
		}
		else return false;
		//check dataCondition against preprocessed data column
		{
			// The condition is a '#'-separated list of 'index,function,value' triples, all of
			// which must hold, and a part that does not yield exactly three pieces fails the whole
			// match. Example: "0,=,ERROR#2,=,disk" needs field 0 to be ERROR and field 2 to be
			// disk.
			String[] conditions = StringUtils.tokenize(dataCondition,"#");
			for(String condition: conditions)
			{
				if (continueChecking)
				{
					ArrayList<String> values = StringUtils.splitList(condition,",",3);
					if (values.size()==3)
					{
						result = checkDataField(data, values.get(0),values.get(1), values.get(2));
						continueChecking = result;
					}
					else return false;
				}
			}
		}
		return continueChecking;
	}
	
	private String[] splitData(String rawData)
	{
		String[] data;
		// Without a separator the whole data string is a single field at index 0.
		if (dataSeparator==null || dataSeparator.compareToIgnoreCase("null") == 0)
		{
			data = new String[1];
			data[0] = rawData;
			return data;
		}

		if (regexMatch)
		{
			// In regex mode the separator is a pattern; for example "\\s*;\\s*" also strips the
			// spaces around semicolons.
			data = rawData.split(dataSeparator);
		}
		else
		{
			return StringUtils.tokenize(rawData,dataSeparator);
		}
		return data;
	}
	
	/**
	 *  Index Func    Value    Result
	 *  0     =       ds1      Boolean
	 */
	private Boolean checkDataField(String[] data, String sIndexOfField, String sFunction, String Value)
	{
		Boolean result = true;
		String sValue = "";
		// A non-numeric or out-of-range index fails the check; with three fields, the valid
		// indexes are 0 to 2.
		if (StringUtils.isNumeric(sIndexOfField))
		{
			Integer indexOfField = Integer.parseInt(sIndexOfField);
			if (indexOfField >=0 && indexOfField <=data.length-1)
			{
				sValue = data[indexOfField];
			}
			else return false;
		}
		else return false;
		if (result)
		{
			Boolean functionFound = false;
			// Only "=" is supported, and it compares exactly and case-sensitively, unlike
			// matchField. Any other function name is printed and fails the check.
			if (sFunction.compareToIgnoreCase("=")==0)
			{
				functionFound = true;
				if (Value!=null && sValue.compareTo(Value)==0) result = true;
				else result = false;
			}
			if (!functionFound)
			{
				System.out.println("EventAction:: Function:"+sFunction+" was not found.");
				result = false;
			}
		}
		return result;
	}

	private Boolean matchField(String matchValue, String eventValue) {
		Pattern pattern = null;
		Matcher matcher = null;
		Boolean result = true;
		// A null or "null" rule value acts as a wildcard.
		if (matchValue == null || matchValue.compareToIgnoreCase("null")==0)
			return true;
		if (regexMatch) {
			if (eventValue == null) return false;
			// find succeeds on any substring match, so the pattern "disk" matches "Disk full"; use
			// ^ and $ to require a whole-value match. The pattern is compiled again on every call.
			pattern = Pattern.compile(matchValue,Pattern.CASE_INSENSITIVE);
			matcher = pattern.matcher(eventValue);
			if (!matcher.find()) {
				result = false;
			}
		}
		else
		{
			// Plain mode requires the whole value to be equal ignoring case, and a null event
			// value never matches.
			if (eventValue==null || eventValue.compareToIgnoreCase(matchValue)!=0) {
				return false;
			}
		}
		return result;
	}

	/**
	 * If the event matches, performs the configured action on it.
	 * @throws IOException
	 */
	public Boolean processEvent(Connection sqliteDbConnection, DbLogger dbLogger, EventLogEntry entry) throws IOException {
		Boolean result = false;
		// Only matching entries reach any action; other entries fall straight through to the final
		// return.
		Boolean haveMatches = matches(entry);
		if (haveMatches) {
			// actionType must be non-null once an entry matches, since it is compared directly.
			if (actionType.compareToIgnoreCase("WriteToEventlog")==0)
			{
				//only matching events are written to the log file.
				result = true;
				Calendar c = Calendar.getInstance();
				// The log file name is the logger's name followed by the current date, formatted
				// by DateFormatter with "_".
				String dateString = DateFormatter.formatDate(c,"_");
				FileTools.appendString(dbLogger.name+dateString, entry.toCsvLine()+"\n");
				if (!continueSearch) return false;
			}
			if (actionType.compareToIgnoreCase("AddToConsoleDb")==0)
			{
				result = true;
				entry.save(sqliteDbConnection);
				String tempTable = "tblEventLog";
				String key = "nTime";
				Integer rollOverLimit = dbLogger.limit;
				// After the save, tblEventLog is passed with key column nTime and the logger's
				// limit to trimTableRows.
				SqlHelper.trimTableRows(sqliteDbConnection,tempTable,key, rollOverLimit);
				if (!continueSearch) return false;
			}
			if (actionType.compareToIgnoreCase("AddToHistoryDb")==0)
			{
				result = true;
				entry.insertInto(sqliteDbConnection,"tblEventLogHistory");
				if (!continueSearch) return false;
			}
			if (actionType.compareToIgnoreCase("CloseEvent")==0)
			{
				result = true;
				//call method close, on all matching rows in tblEventLog
				closeMatchingEvents(sqliteDbConnection, entry);
				if (!continueSearch) return false;
			}
			if (actionType.compareToIgnoreCase("AssignEvent")==0)
			{
				result = true;
				//call method assign, on all matching rows in tblEventLog
				assignMatchingEvents(sqliteDbConnection, entry);
				if (!continueSearch) return false;
			}
			if (actionType.compareToIgnoreCase("System")==0)
			{
				result = true;
				// The process is started and not waited for, and inheritIO gives it the standard
				// streams of this JVM.
				new ProcessBuilder(buildCommand(entry.data)).inheritIO().start();
				if (!continueSearch) return false;
			}

			// result is still false only when the entry matched but actionType named none of the
			// known actions.
			if (result==false)
			{
				dbLogger.logger.severe("EventAction::processEvent::Error - ActionType:"+actionType+" not found.");
			}
		}
		// The value here is the inverse of continueSearch. This line is reached when nothing
		// matched, when continueSearch is set, or when the action name was unknown.
		return !continueSearch;
	}
	
	/**
	 * Builds an AND-joined condition from the rule's own non-blank fields, with objectSubName left
	 * out; the entry argument is not read. If every field is blank, the result is an empty string.
	 */
	public String toSqlCondition(EventLogEntry entry)
	{
		StringBuffer buffer = new StringBuffer();
		Boolean conditionAdded = false;
		if (!StringUtils.isBlank(type))
		{
			buffer.append(" strType='"+type+"' ");
			conditionAdded = true;
		}
		if (!StringUtils.isBlank(subType))
		{
			if (conditionAdded) buffer.append(" AND ");
			buffer.append(" strSubType='"+ subType + "' ");
			conditionAdded = true;
		}
		if (!StringUtils.isBlank(origin))
		{
			if (conditionAdded) buffer.append(" AND ");
			buffer.append(" strOrigin='"+ origin + "' ");
			conditionAdded = true;
		}
		if (!StringUtils.isBlank(subOrigin))
		{
			if (conditionAdded) buffer.append(" AND ");
			buffer.append(" strSubOrigin='"+ subOrigin + "' ");
			conditionAdded = true;
		}
		if (!StringUtils.isBlank(objectType))
		{
			if (conditionAdded) buffer.append(" AND ");
			buffer.append(" strObjectType='"+ objectType + "' ");
			conditionAdded = true;
		}
		if (!StringUtils.isBlank(objectId))
		{
			if (conditionAdded) buffer.append(" AND ");
			buffer.append(" strObjectId='"+ objectId + "' ");
			conditionAdded = true;
		}
		if (!StringUtils.isBlank(objectName))
		{
			if (conditionAdded) buffer.append(" AND ");
			buffer.append(" strObjectName='"+ objectName + "' ");
			conditionAdded = true;
		}
		if (!StringUtils.isBlank(severity))
		{
			if (conditionAdded) buffer.append(" AND ");
			buffer.append(" strSeverity='"+ severity + "' ");
			conditionAdded = true;
		}
		if (!StringUtils.isBlank(owner))
		{
			if (conditionAdded) buffer.append(" AND ");
			buffer.append(" strOwner='"+ owner + "' ");
			conditionAdded = true;
		}
		return buffer.toString();
	}

	/**
	 * Builds an AND-joined equality condition from the entry's non-blank fields, leaving out each
	 * column named as a key in excludedColumns; only the keys matter, not their values. Example:
	 * type "Disk" and origin "srv1" give strType='Disk' AND strOrigin='srv1'.
	 */
	public String buildWhereClause(EventLogEntry entry, HashMap<String, Integer> excludedColumns)
	{
		StringBuffer buffer = new StringBuffer();
		Boolean conditionAdded = false;
		if (!excludedColumns.containsKey("strType") && !StringUtils.isBlank(entry.type))
		{
			buffer.append(" strType='"+escapeSql(entry.type)+"' ");
			conditionAdded = true;
		}
		if (!excludedColumns.containsKey("strSubType") && !StringUtils.isBlank(entry.subType))
		{
			if (conditionAdded) buffer.append(" AND ");
			buffer.append(" strSubType='"+ escapeSql(entry.subType) + "' ");
			conditionAdded = true;
		}
		if (!excludedColumns.containsKey("strOrigin") && !StringUtils.isBlank(entry.origin))
		{
			if (conditionAdded) buffer.append(" AND ");
			buffer.append(" strOrigin='"+ escapeSql(entry.origin) + "' ");
			conditionAdded = true;
		}
		if (!excludedColumns.containsKey("strSubOrigin") && !StringUtils.isBlank(entry.subOrigin))
		{
			if (conditionAdded) buffer.append(" AND ");
			buffer.append(" strSubOrigin='"+ escapeSql(entry.subOrigin) + "' ");
			conditionAdded = true;
		}
		if (!excludedColumns.containsKey("strObjectType") && !StringUtils.isBlank(entry.objectType))
		{
			if (conditionAdded) buffer.append(" AND ");
			buffer.append(" strObjectType='"+ escapeSql(entry.objectType) + "' ");
			conditionAdded = true;
		}
		if (!excludedColumns.containsKey("strObjectId") && !StringUtils.isBlank(entry.objectId))
		{
			if (conditionAdded) buffer.append(" AND ");
			buffer.append(" strObjectId='"+ escapeSql(entry.objectId) + "' ");
			conditionAdded = true;
		}
		if (!excludedColumns.containsKey("strObjectName") && !StringUtils.isBlank(entry.objectName))
		{
			if (conditionAdded) buffer.append(" AND ");
			buffer.append(" strObjectName='"+ escapeSql(entry.objectName) + "' ");
			conditionAdded = true;
		}
		if (!excludedColumns.containsKey("strSeverity") && !StringUtils.isBlank(entry.severity))
		{
			if (conditionAdded) buffer.append(" AND ");
			buffer.append(" strSeverity='"+ escapeSql(entry.severity) + "' ");
			conditionAdded = true;
		}
		if (!excludedColumns.containsKey("strOwner") && !StringUtils.isBlank(entry.owner))
		{
			if (conditionAdded) buffer.append(" AND ");
			buffer.append(" strOwner='"+ escapeSql(entry.owner) + "' ");
			conditionAdded = true;
		}
		// With no condition the clause becomes " 1=0 ", so the caller's WHERE stays valid and
		// selects no rows instead of every row.
		if (!conditionAdded) return " 1=0 ";
		return buffer.toString();
	}
	
	public Boolean removeMatchingEvents(Connection sqliteDbConnection, EventLogEntry entry)
	{
		// Severity and owner are excluded, so stored rows for the same event match whatever their
		// current severity or owner.
		HashMap<String, Integer> excludedColumns = new HashMap<String, Integer>();
		excludedColumns.put("strSeverity", 1);
		excludedColumns.put("strOwner", 1);
		QueryResult qr = SqlHelper.executeQuery(sqliteDbConnection, "SELECT strUUID FROM tblEventLog WHERE "+buildWhereClause(entry, excludedColumns),SqlHelper.QueryKind.Query);
		while(qr.next())
		{
			String uuid = qr.getString("STRUUID");
			EventLogEntry.deleteEvent(sqliteDbConnection,uuid);
		}
		return continueSearch;
	}
	
	public Boolean closeMatchingEvents(Connection sqliteDbConnection, EventLogEntry entry)
	{
		// Rows are selected as in removeMatchingEvents, and each row found gets the status CLOSED.
		HashMap<String, Integer> excludedColumns = new HashMap<String, Integer>();
		excludedColumns.put("strSeverity", 1);
		excludedColumns.put("strOwner", 1);
		QueryResult qr = SqlHelper.executeQuery(sqliteDbConnection, "SELECT strUUID FROM tblEventLog WHERE "+buildWhereClause(entry, excludedColumns),SqlHelper.QueryKind.Query);
		while(qr.next())
		{
			String uuid = qr.getString("STRUUID");
			EventLogEntry.setStatus(sqliteDbConnection,"CLOSED",uuid);
		}
		return continueSearch;
	}
	
	public Boolean assignMatchingEvents(Connection sqliteDbConnection, EventLogEntry entry)
	{
		HashMap<String, Integer> excludedColumns = new HashMap<String, Integer>();
		excludedColumns.put("strSeverity", 1);
		excludedColumns.put("strOwner", 1);
		// The new owner comes from the rule's actionData, and every row selected as in
		// closeMatchingEvents receives it.
		String newOwner=actionData;
		QueryResult qr = SqlHelper.executeQuery(sqliteDbConnection, "SELECT strUUID FROM tblEventLog WHERE "+buildWhereClause(entry, excludedColumns),SqlHelper.QueryKind.Query);
		while(qr.next())
		{
			String uuid = qr.getString("STRUUID");
			SqlHelper.executeQuery(sqliteDbConnection,"UPDATE tblEventLog SET strOwner = '" + escapeSql(newOwner) + "' WHERE strUUID = '" + escapeSql(uuid) + "'", SqlHelper.QueryKind.NonQuery);
		}
		return continueSearch;
	}

	/** splits the configured command into its arguments and passes the event data as one final argument */
	private String[] buildCommand(String eventData)
	{
		ArrayList<String> command = new ArrayList<String>();
		// String.valueOf turns a null actionData into the text "null". Example: actionData
		// "notify.sh -q" and data "a b" give the arguments notify.sh, -q and "a b", so the data
		// stays one argument despite its space.
		StringTokenizer tokens = new StringTokenizer(String.valueOf(actionData));
		while (tokens.hasMoreTokens())
		{
			command.add(tokens.nextToken());
		}
		command.add(String.valueOf(eventData));
		return command.toArray(new String[0]);
	}

	/** doubles single quotes so a value can be placed inside a quoted SQL literal */
	private static String escapeSql(String value)
	{
		// Example: O'Brien becomes O''Brien, and null is returned unchanged.
		return value == null ? null : value.replace("'", "''");
	}
}
