/*
 * Holds the settings of one CSV query target and turns its query results into XML events. The
 * settings arrive from a "###"-delimited message or a constructor, are refreshed by
 * updateConfiguration, and are written back by serialize. execute borrows a connection from the
 * agent's shared pool, loads the current result into rows, and returns the connection or closes
 * it. It then registers itself as a result with the agent. buildChangeMessage compares rows
 * against previousRows to derive a status event, and getExtraInfo dumps rows as a cycle event, so
 * both only see data after an execute has stored it.
 */
package com.rj.monitoringplatform;

import com.prisator.Base64Codec;
import com.prisator.BooleanConverter;
import com.prisator.ExceptionFormatter;
import com.prisator.RowSetHandler;
import com.prisator.StringUtils;
import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

/**
 * Runs one CSV query per execute through a pooled connection, keeps the result and the result before
 * it, and turns them into status-change and per-cycle events; it hands itself to the agent as the
 * RowSetHandler.
 */
public class CSVMonitor extends MonitoringElement implements RowSetHandler{
    String url = null;
    	
    Integer port = null;
    String userName = null;
    String password = null;
    	
    /**
     * Compared case-insensitively with "OnlyMonitor", "MonitorAndLog" and "OnlyLog" to decide
     * whether buildChangeMessage, getExtraInfo or both produce events.
     */
    String logMode = null;
    /**
     * Passed to loadCsvFromSource as a boolean: any non-zero value counts as true.
     */
    Integer changeFilter =null;
    String extraParam = null;
    
    String definitionEntryName = null;
    String query = null;
    	
    //Internal State
    Boolean running = false;
    Long lastStartTime = null; 
    Long endTime = null; 

    Connection connection = null;
    CSVDataCollectorAgent agent = null;
    /**
     * Static, so one lock guards agent.count for every CSVMonitor instance sharing an agent.
     */
    private static final Object countLock = new Object();
    
    QueryResult rows =null;
    /**
     * Advanced only when a new load returns a result, so it always holds the last non-null result
     * before the current one.
     */
    QueryResult previousRows =null;
    public CSVMonitor() {
    }
    
    /**
     * If the message does not split into exactly 20 fields, the configuration fields stay null.
     */
    public CSVMonitor(Boolean newActive, String message) {
		active = newActive;
		handleMessage(message);
		lastStatus = 1;
		failureRetryInterval = 0;
    }
        
    public CSVMonitor(Boolean newActive, Integer newObjectId, String newNote, String newName, String newUrl,
    		Integer newChangeFilter, String newUserName, String newPassword, Integer newPort, String newExtraParam, 
    		String newLogMode,  Integer newThreshold, Integer newMaxRetries, Integer newTimeout, Integer newRetryCount,
    		Integer newFrequency,String newTestName, Integer newFailureRetryInterval, String newDefinitionEntryName, String newQuery) {
    	
		super(newActive, newObjectId, newName,newRetryCount, newFrequency, 
			newThreshold, newMaxRetries, newTimeout, newTestName, newFailureRetryInterval);
		note = newNote;
		
		url = newUrl;
		userName = newUserName;
		password = newPassword;
		
		port = newPort;
		extraParam = newExtraParam;
		
		logMode = newLogMode;
		changeFilter = newChangeFilter;
		
		definitionEntryName = newDefinitionEntryName;	
		query = newQuery;
				
		//init 
		lastStatus = 1;
		failureRetryInterval = 0;
    }
    
    public void setAgent(CSVDataCollectorAgent newAgent){
    	agent = newAgent;
    }
    
    @Override
    public String getHashKey(){
		// Joins note, url and definitionEntryName with colons; buildHashKey builds a key in the
		// same order from a row's strIpAddr, strURL and strCSVCommandNickName.
		return note + ":" + url + ":" + definitionEntryName;
	}
    
    public static String buildHashKey(HashMap<String, String> row){
		return row.get("strIpAddr") + ":" + row.get("strURL") + ":" + row.get("strCSVCommandNickName");
	}
    
    @Override
	public String getWhereClause(){
    	return " strMonitoringMethod = 'CSV' " + "AND strIpAddr = '" + quoteLiteral(note) + "'" + " AND strHashKey = '" + quoteLiteral(getHashKey()) + "'";
    }
    
    private static String quoteLiteral(String value){
    	// Doubles each single quote so the value stays inside its SQL literal, e.g. O'Brien
    	// becomes O''Brien.
    	return value == null ? null : StringUtils.replace(value, "'", "''");
    }
    
    public void updateConfiguration(Integer newObjectId, String newNote, String newName, String newUrl, 
    		Integer newChangeFilter, String newUserName, String newPassword, Integer newPort, 
    		String newExtraParam, String newLogMode,  Integer newThreshold, Integer newMaxRetries, 
    		Integer newTimeout, Integer newRetryCount,
    		Integer newFrequency,String newTestName, Integer newFailureRetryInterval,
    		String newDefinitionEntryName, String newQuery){
		
    	// objectId and note are compared without a null check, so both must already be set. Any
    	// other field that is null counts as changed.
    	super.update(newObjectId, newName, newRetryCount, newFrequency,
	    				newThreshold, newMaxRetries, newTimeout, newTestName, newFailureRetryInterval, null);
    	if(objectId.compareTo(newObjectId) != 0){
    		objectId = newObjectId;
    		changed = true;
    	}
    	if(note.compareTo(newNote) != 0){
    		note = newNote;
    		changed = true;
    	}
    	
    	if(url == null || url.compareTo(newUrl) != 0){
    		url = newUrl;
    		changed = true;
    	}
    	
    	if(changeFilter == null || changeFilter.compareTo(newChangeFilter) != 0){
    		changeFilter = newChangeFilter;
    		changed = true;
    	}

    	if(userName == null || userName.compareTo(newUserName) != 0){
    		userName = newUserName;
    		changed = true;
    	}

    	if(password == null || password.compareTo(newPassword) != 0){
    		password = newPassword;
    		changed = true;
    	}
    	
    	if(port == null || port.compareTo(newPort) != 0){
    		port = newPort;
    		changed = true;
    	}

    	if(extraParam == null || extraParam.compareTo(newExtraParam) != 0){
    		extraParam = newExtraParam;
    		changed = true;
    	}

    	if(logMode == null || logMode.compareTo(newLogMode) != 0){
    		logMode = newLogMode;
    		changed = true;
    	}
    	if(definitionEntryName == null || definitionEntryName.compareTo(newDefinitionEntryName) != 0){
    		definitionEntryName = newDefinitionEntryName;
    		changed = true;
    	}
    	if(query == null || query.compareTo(newQuery) != 0){
    		query = newQuery;
    		changed = true;
    	}
    }
	@Override
	public void poll(List<String> statements,Connection databaseConnection, DataCollectorServer server,HashMap<String, HashMap<String, String>> originalValues ,String status){
		// Status is saved only when a configuration change set the changed flag.
		if(changed){
			super.saveStatus(statements, databaseConnection, server, "CSV", note, originalValues, status);
		}
	}
    
	@Override
	public String serialize(){
		// The base part must take exactly the first ten fields, so that note lands at index 10
		// where handleMessage reads it. changeFilter and port must be non-null for toString.
		StringBuffer sb = new StringBuffer();
		sb.append(super.serialize());
		sb.append(note + "###");
		sb.append(url + "###");
		sb.append(changeFilter.toString() + "###");
		sb.append(userName + "###");
		sb.append(password + "###");
		sb.append(port.toString() + "###");
		sb.append(extraParam + "###");
		sb.append(logMode + "###");
		sb.append(definitionEntryName + "###");
		sb.append(query);
        return sb.toString();		
	}
	
	@Override
	public void handleMessage(String serialized){
		String arr[] = serialized.split("###", -1);
    	// Any other count leaves the monitor unchanged. A value containing "###" shifts the count.
    	// Trailing empty strings are kept, so an empty query still yields 20 fields.
    	if(arr.length == 20){
    		super.loadFromFields(arr);
    		note = arr[10];
    		
    		url= arr[11];
    		// A non-numeric field throws NumberFormatException after the base fields and the
    		// earlier fields have already been loaded.
    		changeFilter = Integer.parseInt(arr[12]);
    		userName = arr[13];
    		
    		password = arr[14];
    		port = Integer.parseInt(arr[15]);
    		
    		extraParam = arr[16];
    		logMode = arr[17];
    		
    		definitionEntryName = arr[18];
    		query = arr[19];
    		
    	}
	}

	@Override
	public void setLastPollTime(Long newLastPollTime){
		super.setLastPollTime( newLastPollTime);
		// Each new poll time counts as one more cycle, and that cycle is reported in both event
		// types.
		cycle++;
	}
	
	public String buildChangeMessage(){
		String eventXml = null;
		String eventList = "";
		String newState = null;
	   
		// First result with no earlier one gives Up, any differing field gives Changed, and
		// otherwise the state stays UnKnown. Example: A=1 before and A=2 now gives Changed; if the
		// next cycle has no differences, UnKnown differs from Changed and another event is
		// emitted.
		if(logMode.compareToIgnoreCase("OnlyMonitor") == 0||logMode.compareToIgnoreCase("MonitorAndLog") == 0){
			newState = "UnKnown";
		    if(rows == null)
		    	//no result set: no status event is produced
		    	newState = "Down";
		    else{
			    if(previousRows == null)
			    	newState = "Up";
			    else{
			    	// Both results are rewound because getExtraInfo and earlier calls leave their
			    	// cursors at the end.
			    	rows.rewind();
			    	previousRows.rewind();
			    	QueryResult previousRow = previousRows;
		    		while(rows.next()){
		    			String line = eventList + "<Line>";
		    			
		    			// Rows are paired by position. Once the previous result runs out, every
		    			// field of each remaining current row is reported with PreviousValue
		    			// "null".
		    			if(previousRow != null && !previousRow.next()){
		    				previousRow = null;
		    			}
			    		for(String colName : rows.getColumnIndexes().keySet()){
			    			//did the value change (null, !null,)
			    			if(previousRow == null || 
						    		(rows.getString(colName) != null && previousRow.getString(colName) == null) ||
						    		(rows.getString(colName) == null && previousRow.getString(colName) != null) ||
						    		(rows.getString(colName) != null && previousRow.getString(colName) != null &&
						    			rows.getString(colName).compareTo(previousRow.getString(colName)) != 0)){
			    				String previousValue = "null";
			    				if(previousRow != null)
			    					previousValue = previousRow.getString(colName);
			    				newState = "Changed";	
			    				line = line + "<Field>" + 
										"\t<Name>" + colName + "</Name>" + 
										"\t<Value><![CDATA[" + rows.getString(colName)+ "]]></Value>" + 
										"\t<PreviousValue><![CDATA[" + previousValue + "]]></PreviousValue>" +
										"</Field>";
			    			}
		    			}
			    		line += "</Line>";
						// Each line is appended to the accumulated text, so eventList ends up
						// holding every row's Line element in order.
						eventList = line;
		    		}
			    }
						
				// An event is built only on a state transition, and status is updated so the same
				// state is not reported twice in a row.
				if(status.compareToIgnoreCase(newState) != 0){
					String alert_msg_id="JILROY_ChangeStatus";
					
					Integer timeInSeconds = (int)(System.currentTimeMillis()/1000);
					// The fields are positional: type, object id, note, name, old and new status,
					// last poll time, cycle, send second, then entry name, url, user and the XML
					// field list last.
					String eventData = "CSV," + objectId.toString() + "," + 
							note + "," + name + "," + 
							status + "," + newState + 
							"," + lastPollTime.toString() + "," + 
							cycle.toString()+ "," + timeInSeconds.toString() + 
							"," + definitionEntryName + "," + url + "," + userName + "," + eventList;
					XmlEvent evt=new  XmlEvent(alert_msg_id,eventData);		
					eventXml=  evt.toXml();
					status = newState;
				}
		    }	
		}
		
		return eventXml;
	}
	
	@Override
	public String getExtraInfo(){
		String eventXml = null;
		// No extra info is built while rows is null.
		if(rows != null && (logMode.compareToIgnoreCase("OnlyLog") == 0|| logMode.compareToIgnoreCase("MonitorAndLog") == 0)){
			String alert_msg_id="CSVCycleInfo";
			String eventList = "";
			rows.rewind();
    		while(rows.next()){
    			String line = eventList + "<Line>";
	    		for(String colName : rows.getColumnIndexes().keySet()){
	    			// Values are Base64-encoded with line breaks removed, so any content fits
	    			// inside the Value element on one line.
	    			line = line + "<Field>" + 
									"\t<Name>" + colName + "</Name>" + 
									"\t<Value>" + StringUtils.replace(Base64Codec.encode(rows.getString(colName)),"\n","") + "</Value>" + 
							  "</Field>";
	    		}
				line += "</Line>";
				eventList = line;
    		}
						
			Integer timeInSeconds = (int)(System.currentTimeMillis()/1000);
			String eventData = "<root>" + 
								"\t<Type>CSV</Type>" +
								"\t<DefinitionEntryName>" + definitionEntryName + "</DefinitionEntryName>" + 
								"\t<SampleTime>" + timeInSeconds.toString() + "</SampleTime>" +
								"\t<HashKey>" + getHashKey() + "</HashKey>" + 
								"\t<nObjectId>" + objectId.toString() + "</nObjectId>" + 
								"\t<strIpAddr>" + note + "</strIpAddr>" + 
								"\t<nCyclesCount>" + cycle.toString() + "</nCyclesCount>" + 
								"\t<lSendTime>" + startTime.toString() + "</lSendTime>" + 
								"\t<lRecvTime>" + elapsedTime.toString() + "</lRecvTime>" + 
								eventList +		
								"</root>";
			XmlEvent evt=new  XmlEvent(alert_msg_id,eventData);
			eventXml=  evt.toXml();
		}
		return eventXml;
		
	}
	
	@Override
	public void execute(){
		// If acquireConnection throws, the exception leaves execute before the result is
		// registered. If it returns null, no query runs and rows keep their old value.
		agent.addCompleted(this);
		lastStartTime = System.currentTimeMillis();
		Boolean hasErrors = false;		
		connection = acquireConnection();
		try{
			if(connection != null){
				// A null load clears rows but leaves previousRows unchanged. A throwing load
				// leaves both unchanged.
				QueryResult previousRows = this.rows;
				this.rows = SqlHelper.loadCsvFromSource(connection, buildUrl(), userName, password, query,
								extraParam,
								BooleanConverter.isNonZero(changeFilter),
								agent.logger);
				
				if (this.rows != null)
					this.previousRows = previousRows;
			}
		}
		catch (Throwable ex){
			hasErrors = true;
			ExceptionFormatter.logTrace(ex, agent.logger);
			
			// After an error the connection is closed and its slot in agent.count is freed instead
			// of being returned to the pool.
			if(connection != null){
				releaseConnection();
				connection = null;
			}
		}
		endTime = System.currentTimeMillis();
		
		if(connection != null){
			// Only a connection that survived the query is returned to the shared pool for other
			// monitors.
			synchronized(agent.connections){
				agent.connections.add(connection);
			}
		}
		connection = null;
		// Removing before adding keeps this monitor in the agent's result list only once.
		agent.removeResult(this);
		
		agent.addResult((RowSetHandler)this);
		return ;
	}  	
	
	private void releaseConnection(){
		try{
			// Close failures are ignored so that the count is still decremented.
			connection.close();
		}
		catch (Throwable ex){
		}
		synchronized(countLock){
			agent.count--;
		}	
	}

    /**
     * Reuses a pooled connection first; otherwise it reserves a slot under countLock and opens the
     * connection outside the lock. Returns null when the pool is empty and the count is at the
     * cap, e.g. count 5 with maxConcurrentRequests 5.
     */
    public Connection acquireConnection(){
    	Connection newConnection = null;
    	synchronized(agent.connections){
			if(agent.connections.size() > 0){
				newConnection = agent.connections.remove(0);
			}
		}	
		if(newConnection == null){
			Boolean canCreate = false;
			synchronized(countLock){
				if(agent.count < agent.maxConcurrentRequests){
					agent.count++;
					canCreate = true;
				}
			}
			
			if(canCreate){
				try{
					newConnection = SqlHelper.openConnection(agent.driverClass, agent.jdbcUrl, "", "");
				}
				catch (Throwable ex){
					// A failed open gives back the slot reserved above.
					synchronized(countLock){
						agent.count--;
					}
					throw ex;
				}
			}
		}		
		return newConnection;
    }   
    
	private String buildUrl(){
		return StringUtils.replace(
			StringUtils.replace(url, "@IP_ADDR@", note),"@PORT@", port.toString());
	}
	@Override
	public void abort()throws SQLException{
		// Closes the connection only while execute holds it, since execute sets the field back to
		// null at the end.
		if(connection != null)
			connection.close();
	}
	
	@Override
	public void setActive(Boolean newActive){
		// Active state is kept in running, separate from the base class's active field that the
		// constructors set.
		running = newActive;
	}
	@Override
	public Boolean isActive(){
		return running;
	}
	
	/**
	 * getStartTime and getEndTime report the start and end of the last execute in milliseconds; clearTimes
	 * zeroes both.
	 */
	@Override
	public Long getStartTime(){
		return lastStartTime;
	}
	@Override
	public Long getEndTime(){
		return endTime;
	}
	
	@Override
	public void clearTimes(){
		// Zero rather than null, so callers reading the times after a clear get a number.
		lastStartTime = 0L;
		endTime = 0L;
	}

	@Override
	public String getElementType() {
		return "getname() not yet implemented.";
	}	
}
