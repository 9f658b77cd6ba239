package com.rj.monitoringplatform;

import com.prisator.BooleanConverter;
import com.prisator.Base64Codec;
import com.prisator.StringUtils;
import com.prisator.TimeUtils;
import com.rj.common.xmlparser.Document;
import com.rj.serveragent.AgentBase;
import com.rj.serveragent.TargetPeer;

import java.io.IOException;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Asks the server for the monitored lists, queues elements that are due, sends them at a paced
 * rate, and batches events back to the server.
 */
public abstract class MonitoringAgent extends AgentBase{
	String dataCollectionType = null;
	Boolean fullListSent = false;
	/**
	 * Starts at 0 so the first delta request is not delayed.
	 */
	Integer lastDeltaRequestTime = 0;//do not request deleted on each delta...
	
	Integer sendDelayCount = null;
	Integer maxConcurrentRequests = null;
	Integer activeRequests = 0;
	
	Boolean sendOnlyChanges = null;
	public Integer pushDataTimeout= null;
	
    TargetPeer  serverConnection = null;

	Integer sendBufferSize = null;
	Integer receiveBufferSize = null;
	
	HashMap<String, MonitoringElement> monitoredObjects = new HashMap<String, MonitoringElement>();
	public HashMap<String, ArrayList<MonitoringElement>> objectsByIp = new HashMap<String, ArrayList<MonitoringElement>>();
	
	HashMap<String, Integer> connectionsPerIp = new HashMap<String, Integer>();
	
	ArrayList<MonitoringElement> pendingSend = new ArrayList<MonitoringElement>();
	ArrayList<MonitoringElement> pendingReply = new ArrayList<MonitoringElement>();
	
	Integer jobId = null;
	Boolean suspended = false;
	Boolean skipSend = false;
	@Override
    public void configure() throws IOException{
    	loadPeerList();
    	pushDataTimeout = config.getInt("PushDataTimeout", 60);
        loadSettings();
        loadCollectorSpecificSettings();
	}
    abstract void loadCollectorSpecificSettings() throws IOException;
   
    public void loadSettings(){       
        dataCollectionType = config.getValue("DataCollectionType");
        sendDelayCount = config.getInt("SendDelayCount", 10);

		maxConcurrentRequests = config.getInt("MaxConcurrentRequests", 5000);
		sendOnlyChanges = BooleanConverter.parseBoolean(config.getValue("SendOnlyChanges", "True"));
		sendBufferSize = config.getInt("SendBufferSize", 1000000);
		receiveBufferSize= config.getInt("ReceiveBufferSize", 1000000);
	}    
    
    @Override
    public void stop() throws IOException, InterruptedException{
		//nothing to do
	}
	
	@Override
	public void processPending() throws IOException, InterruptedException, SQLException{
		if(!suspended){
			
			serverConnection = findPeerByName("DataCollectorServer");
			if(serverConnection != null){
				// A full list is requested on the first pass and whenever connected is set;
				// clearing connected afterwards makes later passes ask for deltas.
				if(fullListSent && !serverConnection.connected){ //get deltas and delete lists
					Integer nowSec = (int)(System.currentTimeMillis()/1000);
					// Deltas and deleted lists are requested together, at most once every 60
					// seconds.
					if(nowSec - lastDeltaRequestTime > 60){ //check if one minute has passed since the last request...
						lastDeltaRequestTime = nowSec;
						String message = "<Root>" +
										"\t<strCommand>getMonitoredList</strCommand>" +
										  "\t<AgentId>" + childId + "</AgentId>" +
												"\t<strData>DELTA</strData>" +
										"</Root>";
						serverConnection.queueMessage(message);
						
						String deleted = "<Root>" +
										"\t<strCommand>getDeletedMonitoredList</strCommand>" +
										  "\t<AgentId>" + childId + "</AgentId>" +
										"</Root>";
						serverConnection.queueMessage(deleted);
					}
				}
				else{ //request full lists
					String jbid = "";
					if(jobId != null)
						jbid = "<JobId>" + jobId.toString() + "</JobId>";

					String message = "<Root>" +
									"\t<strCommand>getMonitoredList</strCommand>" +
									  "\t<AgentId>" + childId + "</AgentId>" +
									  jbid + 
											"\t<strData>FULL</strData>" +
									"</Root>";
					serverConnection.queueMessage(message);
					fullListSent = true;
					serverConnection.connected = false;
				}
			}
			// skipSend stops only request sending; lists, peers and event flushing still run.
			if(!skipSend)
				sendPendingRequests(); //send pending
			
			checkResponses();
			
			checkTimeouts();
			flushEvents();
		}
	}
	
	public void sendPendingRequests() throws InterruptedException{
		//check if I can send (active count)
		//check if max rate not exceeded (requests aver max send rate)
		Boolean canSend = true;
		int sentCount = 0;

		logger.finest("Start sending pending monitoring requests. Current Count:" + activeRequests + 
					" pend send count:" + pendingSend.size() + " pend reply count:" + pendingReply.size());
		Long timeStart = System.currentTimeMillis();
		Long lastSendTime =timeStart, currentMinuteStartTime=timeStart;
		int countForMinute = 0;
		// Bounded by maxConcurrentRequests, a 5 second budget per call, and the one-second pacing
		// window below.
		while(activeRequests < maxConcurrentRequests && canSend && (System.currentTimeMillis() - timeStart) < 5000){
			if(pendingSend.size() > 0){
				//assume a throughput of N requests per second (sendDelayCount)
				//if the previous window (min which falls before my last send time) does has more requests I wait
				//else I send at will
				if((lastSendTime - currentMinuteStartTime) < 1000){
					// The wait starts only once the count exceeds sendDelayCount, so with 10,
					// eleven sends go out before sleeping out the rest of the window.
					if(countForMinute > sendDelayCount){ //too many sends in this one-second window: wait for the next one
						Thread.sleep(1000 - (lastSendTime - currentMinuteStartTime));
						countForMinute = 0;
					}
				}
				else{
					currentMinuteStartTime = System.currentTimeMillis();
					countForMinute = 0;
				}				
				lastSendTime = System.currentTimeMillis();
				countForMinute++;
				
				// The element moves to pendingReply before sending, and is taken back out if
				// sending throws.
				MonitoringElement element = pendingSend.remove(0);
				pendingReply.add(element);
				
				try{
					sendRequest(element);
					// An element without children becomes its own child, so the loops below cover
					// it.
					if(element.children.size() == 0){
						element.children.add(element);
					}
					activeRequests++;
					for(MonitoringElement child : element.children){
						// cycle grows only on the first attempt of a poll, so retries do not count
						// as new cycles.
						if(child.pollCount == 0 && child.failureCount == 0){
							child.cycle ++;
						}
						child.pollCount ++;
						child.failureCount ++;
						child.state = "WaitReply";
					}
				}
				catch(Exception ex){
					logger.info("Send Failed:" + ex.toString());
					ex.printStackTrace();
					pendingReply.remove(element);
					if(element.children.size() == 0){
						element.children.add(element);
					}
					for(MonitoringElement child : element.children){
						child.pollCount = 0;
						child.state = "Idle";
						child.elapsedTime = System.currentTimeMillis();
						child.lastPollTime = System.currentTimeMillis();
					}
				}
					
				for(MonitoringElement child : element.children){
					child.startTime = System.currentTimeMillis();
					child.elapsedTime = 0L;
				}
				sentCount++;
			}
			else{ //check for due entries in the monitored list
				//if no entries are due, then I can stop
				queueDueRequests();
				if(pendingSend.size()  == 0){
					canSend = false;
				}
			}
		}
		logger.finest("Stop sending pending monitoring requests. Current Count:" + activeRequests + " pending count:" + pendingSend.size() + " sent count:" + sentCount);
		// An idle pass sleeps 1 s, or only 0.5 s while replies are outstanding.
		if(sentCount == 0){
			if(pendingReply.size() == 0)
				Thread.sleep(1000);
			else
				Thread.sleep(500);
		}
	}
	/**
	 * A polled result leaves pendingReply and lowers activeRequests by one, so every result must match one
	 * outstanding request; its poll time is now and its failure count starts again.
	 */
	public void completeRequest(MonitoringElement element){
		pendingReply.remove(element);
		activeRequests = activeRequests - 1;
		element.elapsedTime = System.currentTimeMillis();
		element.failureCount = 0;
	}
    abstract public void sendRequest(MonitoringElement element) throws IOException;
    abstract public void checkResponses() throws IOException ;
    abstract public void checkTimeouts() throws SQLException ;
	
	public void queueDueRequests(){
		// Rebuilt on each pass, so it holds only the elements queued in this pass, grouped by
		// note.
		objectsByIp.clear();
		//I need to go through all tests and find the requests that are due:
		for(MonitoringElement element : monitoredObjects.values()){
			if(isDue(element)){
				element.state = "PendingSend";
				pendingSend.add(element);
				if(!objectsByIp.containsKey(element.note)){
					objectsByIp.put(element.note, new ArrayList<MonitoringElement>());
				}
				objectsByIp.get(element.note).add(element);				
			}
		}
	}
	public Boolean isDue(MonitoringElement element){	
		Boolean isDue = false;		
		Integer now = (int)(System.currentTimeMillis()/1000);
        Integer startOfDay = TimeUtils.todayStart();
		// startMonitoringTime and stopMonitoringTime are second offsets from todayStart bounding a daily window, and
		// -1 disables either bound. For example, 28800 and 64800 allow todayStart+28800 to
		// todayStart+64800. A poll in progress is due at once. A fresh poll waits more than
		// frequency seconds. After two failures the wait is failureRetryInterval from elapsedTime.
		// lastErrorCode acts as a per-note cap on connectionsPerIp.
		if(element.state.compareToIgnoreCase("PendingSend") != 0 &&
				element.state.compareToIgnoreCase("WaitReply") != 0 &&
				(element.startMonitoringTime == -1 || (now - (startOfDay + element.startMonitoringTime)) > 0) &&
				(element.stopMonitoringTime == -1 || ((startOfDay + element.stopMonitoringTime) - now) > 0) &&
				(element.pollCount > 0  || (((((now - (int)(element.lastPollTime/1000))) > element.frequency ) && element.failureCount <= 1)) ||
					(element.failureCount >= 2 && (((now - (element.elapsedTime)/1000)) > element.failureRetryInterval))) &&
				element.pollCount < element.retryCount &&
				(element.lastErrorCode == -1 || //if there is a per IP-limit, I can't send unless I am allowed. 
					!connectionsPerIp.containsKey(element.note)||
					(connectionsPerIp.containsKey(element.note) && connectionsPerIp.get(element.note) < element.lastErrorCode))){
			isDue = true;
		}
		return isDue;
	}
	
	@Override
	public void onMessage(TargetPeer source, String message) throws UnknownHostException
	{
			
		logger.finer("Agent Received:" + message);
		Boolean handled = false;

		Document doc = new Document(message);
		handled = handleMessage(source, doc);	 

		//parse command
		String command = doc.getValue("strCommand", (String)null);
		String data = doc.getValue("strData", (String)null);
		
		
		// Built-in commands are still checked after handleCommand, so a subclass handling the same
		// name runs alongside them. Names match case-insensitively.
		if(!handled && command!= null){
			handled = handleCommand(source, command, data);
			
			if(command.compareToIgnoreCase("SUSPEND") == 0){			
				handled = true;
				suspended=true;
				logger.severe("'Suspend the collector' was requested");
			}
			
			if(command.compareToIgnoreCase("Resume") == 0){			
				handled = true;
				suspended=false;
				logger.severe("'Resume the collector's operation' was requested");
			}
			
			if (command.compareToIgnoreCase("SendCycleCount") == 0){
				handled = true;
				String msgId="JILROY_UpdateCycleInformation";
				String msgDetails="";
				
				for(MonitoringElement element : this.monitoredObjects.values()){
					Integer lastPollTimeInSec=(int)(element.lastPollTime/1000);
					
					// The fields are positional: hash key, cycle, last poll second, retryCount,
					// timeout, frequency, then the formatted startMonitoringTime and stopMonitoringTime.
					data =element.getHashKey() + "," + 
							element.cycle.toString() + "," + 
							lastPollTimeInSec.toString() + "," + 
							element.retryCount.toString()+ "," + 
							element.timeout.toString() + "," + 
							element.frequency.toString()+ "," +
							TimeUtils.formatTime(element.startMonitoringTime) + "," +
							TimeUtils.formatTime(element.stopMonitoringTime);
					
					XmlEvent evt=new  XmlEvent(msgId,data);					 
					addValidEntry(evt.toXml());
				}

				logger.severe("'Send Cycle Count' was requested");
			}
			
			if (command.compareToIgnoreCase("SendSpecificCycleCount") == 0){
				handled = true;
				String msgId="JILROY_UpdateCycleInformation";
				String msgDetails="";
				
				// The decoded value is used directly as the monitoredObjects key.
				data = Base64Codec.decodeToString(data);
				MonitoringElement element=this.monitoredObjects.get(data);
				if (element!=null){
					Integer lastPollTimeInSec=(int)(element.lastPollTime/1000);
					
					data =element.getHashKey() + "," + 
							element.cycle.toString() + "," + 
							lastPollTimeInSec.toString() + "," + 
							element.retryCount.toString()+ "," + 
							element.timeout.toString() + "," + 
							element.frequency.toString()+ "," +
							TimeUtils.formatTime(element.startMonitoringTime) + "," +
							TimeUtils.formatTime(element.stopMonitoringTime);
					
					XmlEvent evt=new  XmlEvent(msgId,data);					 
					addValidEntry(evt.toXml());

					logger.info("'Send Specific Cycle Count' for Node with ID:" + data + " was requested");
				}else{
					logger.severe("'Send Specific Cycle Count::Node with ID:" + data + " was NOT found.");
				}
				

				
			}
			
			if(command.compareToIgnoreCase("getMonitoredList") == 0){
				handled = true;
				if(data != null){
					for(String line : data.split("\n")){
						// Blank lines and the literal "null" are skipped. Any accepted line marks
						// the full list as received, so later passes ask for deltas.
						if(line != null && line.compareToIgnoreCase("null") != 0 && !StringUtils.isBlank(line)){			
							addMonitoredObject(line, false);
							fullListSent = true;
						}
					}
				}
				else{
					logger.info("No data was recieved for command:" + command);
				}
			}
			if(command.compareToIgnoreCase("getDeletedMonitoredList") == 0){
				handled = true;
				if(data != null){
					for(String line : data.split("\n")){
						if(line != null && line.compareToIgnoreCase("null") != 0 && !StringUtils.isBlank(line)){		
							removeMonitoredObject(line, false);
							fullListSent = true;
						}
					}
				}
				else{
					logger.info("No data was recieved for command:" + command);
				}
			}

		} //if(!handled && command!= null)
		
		if(!handled){
			logger.severe("An unrecognizes command was recieved:" + command);
		}
	}
	public abstract Boolean handleCommand(TargetPeer  source, String command, String data);
	public abstract void addMonitoredObject(String line, Boolean processData) throws UnknownHostException;
	public abstract void removeMonitoredObject(String line, Boolean processData);
	public void flushEvents(){
		//send pending events if its appropriate
		Integer now  = (int)(System.currentTimeMillis()/1000);
		// failureCount holds the second of the last flush, so events go out at most once per
		// pushDataTimeout seconds, and only when there are any.
		if(serverConnection != null && (now - failureCount) > pushDataTimeout && validEntries.size() > 0){
			failureCount = now;
			StringBuffer sb = new StringBuffer();
			for(String entry : validEntries){
				String entryEvent = entry;
        		entryEvent = entryEvent.replace('\n', ' ');
        		sb.append(entryEvent + "\n");
        	}
			// Keeps an entry's own "]]>" from closing the CDATA section early.
			String data = StringUtils.replace(sb.toString(), "]]>", "]CLOSECDATA1]>");
			String message = "<Root>" +
					"\t<strCommand>processEvents</strCommand>" +
					  "\t<AgentId>" + childId + "</AgentId>" +
							"\t<strData><![CDATA[" + data + "]]></strData>" +
					"</Root>";
			
			serverConnection.queueMessage(message);
			// Entries are dropped once queued, whether or not they are later delivered.
			validEntries.clear();
		}
	}
}
