/*
 * Pings monitored hosts with raw-socket ICMP echo requests and turns replies and timeouts into UP
 * and DOWN status entries. The base MonitoringAgent, started by runLoop in main, drives the cycle
 * through three calls: sendRequest sends an element's prebuilt packet, checkResponses drains
 * replies from the socket, and checkTimeouts expires unanswered requests. All three share the base
 * class's monitoredObjects map (keyed by the element's note), the pendingReply collection and the
 * activeRequests counter. loadCollectorSpecificSettings must run before addMonitoredObject,
 * because adding an element builds its packet from ping.
 */
package com.rj.monitoringplatform;

import com.prisator.ExceptionFormatter;
import com.prisator.StringUtils;
import com.rj.rawsocket.Ping;
import com.rj.rawsocket.RawSocketApiJni;
import com.rj.serveragent.TargetPeer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.logging.Logger;

public class ICMPDataCollectorAgent	extends MonitoringAgent
{
	Ping ping;
	/**
	 * Next sequence number stamped into a new element's packet; it goes back to 1 once it reaches
	 * 0xffff, so the stored values stay within 1..65534.
	 */
	Integer sequence = 1;
	Integer dataSize = null;
	
	@Override
	public void loadCollectorSpecificSettings() throws IOException {
		// Payload size comes from the ICMPDataSize key (default 1) and is given to the Ping
		// together with the base class's socket buffer sizes.
		dataSize = config.getInt("ICMPDataSize", 1);
		ping = new Ping( 1, dataSize );
		ping.setBufferSizes( sendBufferSize, receiveBufferSize );
	}

	@Override
	public void stop() {
	}

	@Override
	public void sendRequest(MonitoringElement element) {
		ICMPElement icmpElement = (ICMPElement)element;
		logger.fine("Sending request to IP:"+icmpElement.note + " cycle:"+element.cycle+" retry count:"+element.pollCount);
		try {
			// Send errors are only logged at info level and not rethrown, so one failing host does
			// not abort the caller.
			ping.send( icmpElement.address, icmpElement.payload );
		}
		catch(Exception e) {
			logger.info(icmpElement.address+" got error:"+e.getCause());
		}
	}

	@Override
	public void checkResponses() throws IOException {
		// One call handles at most 100000 replies; the loop also ends as soon as select reports
		// nothing ready.
		Integer maxCount = 100000;
		Integer pollCount = 0;
		Integer upCount = 0;
		Boolean bRet = true;
		// Placeholder passed to receive; each turn replaces it with the source address of the
		// reply just read.
		InetAddress ipFrom = InetAddress.getByName("0.0.0.0");
		Integer fd = ping.getSocket();
		
		while (pollCount < maxCount && bRet)
		{
			// Checks the raw socket for a readable reply; a result of zero or less ends the loop.
			int bytesReady = RawSocketApiJni.select(fd, true, 1, 0);
			if (bytesReady > 0) {
				pollCount++;
				ping.receive( ipFrom, 0 );
				ipFrom = ping.getReplyAddress();
				String recievedIP = ipFrom.getHostAddress();
				logger.fine("Got reply from:"+recievedIP);
				// The reply's source address text is looked up in monitoredObjects, which
				// addMonitoredObject keys by the element's note; a reply from an address with no
				// element is dropped.
				ICMPElement element = (ICMPElement)monitoredObjects.get(recievedIP);
				// A reply for an element already Idle (timed out in checkTimeouts, or a duplicate)
				// is ignored, so activeRequests and pendingReply are not changed twice for one
				// request.
				if (element != null && element.state.compareToIgnoreCase("Idle") != 0) {
					// remove the device from the pendingReply
					element.pollCount = 0;
					element.state = "Idle";
					logger.fine("Removed concurrent count for:"+element.note);
					activeRequests--;
					upCount++;
					pendingReply.remove(element);
					element.elapsedTime = System.currentTimeMillis();
					// elapsedTime doubles as the reply timestamp: it is paired with startTime as
					// one response-time sample, and being non-zero it also keeps checkTimeouts
					// from expiring this element.
					element.samples.add( new ResponseTimeSample(element.startTime, element.elapsedTime) ) ;
					
					// An UP entry is queued only when failureCount is at least lastStatus;
					// otherwise the reply is counted but nothing is reported.
					if (element.failureCount  >= element.lastStatus)
					{
						element.lastPollTime	= element.elapsedTime;
						finishCycle(element, "UP", element.elapsedTime);
					}
				}
			}
			else {
				bRet = false;
			}
		}
		logger.finest("getPendingReplies: handled request=" + pollCount.toString() + " Up nodes in cycle:"+upCount.toString());
	}

	@Override
	public Boolean handleCommand(TargetPeer peer, String target,
			String command) {
		return false;
	}

	/**
	 * Shared by checkResponses (UP) and checkTimeouts (DOWN): queues a status-change entry, adds
	 * the element's extra info only when sendOnlyChanges is off, then stamps the poll time.
	 */
	public void finishCycle(MonitoringElement element, String newStatus, long now)
	{
		ICMPElement icmpElement = (ICMPElement)element;
		logger.fine("IP:"+icmpElement.note+" finished cycle. Old status:"+icmpElement.status+" new status:"+newStatus);
		addValidEntry(icmpElement.buildStatusChange(newStatus));
		if (!sendOnlyChanges)
			addValidEntry(element.getExtraInfo());
		element.setLastPollTime(now);
	}

	@Override
	public void checkTimeouts() {
		// The comparison is in whole seconds, so startTime (milliseconds) is divided by 1000.
		// Example: startTime 10500 gives 10, and with timeout 3 the element expires once
		// nowSeconds reaches 14 (14 - 10 = 4 > 3).
		Integer nowSeconds = (int)(System.currentTimeMillis()/1000);
		
		// Expired elements are collected and removed after the loop, because removing them from
		// pendingReply inside the for-each would disturb the iteration.
		ArrayList<MonitoringElement> timedoutElements = new ArrayList<MonitoringElement>();
		for (MonitoringElement element : pendingReply) {
			if (element.state.compareToIgnoreCase("PendingSend") != 0 &&
					element.state.compareToIgnoreCase("Idle") != 0 &&
					element.elapsedTime == 0 &&
					nowSeconds - element.startTime/1000 > element.timeout) {
				element.lastPollTime = System.currentTimeMillis();
				element.state = "Idle";
				activeRequests--;
				timedoutElements.add( element );
				logger.fine("Request timeout for:"+((ICMPElement)element).note);
				// The cycle is closed as DOWN only once pollCount has reached retryCount; an
				// earlier timeout only sets the element Idle and drops it from pendingReply.
				if (element.pollCount >= element.retryCount)
					finishCycle(element, "DOWN", System.currentTimeMillis());
			}
		}
		for (MonitoringElement element : timedoutElements) {
			pendingReply.remove(element);
		}
		
	}

	@Override
	public void addMonitoredObject(String xmlString, Boolean isValidState)
			throws UnknownHostException {
		// Records are ###-separated; any line without exactly 13 fields is logged as invalid and
		// ignored.
		String fields[] = xmlString.split("###");
		if (fields.length == 13)
		{
			ICMPElement inputICMP = new ICMPElement(isValidState,xmlString);
			MonitoringElement existingICMP = monitoredObjects.get(inputICMP.note); 
			// A new host gets a packet with the next sequence number and an address resolved from
			// its note; getByName can throw UnknownHostException out of this method. A known host
			// is updated in place through handleMessage.
			if ( existingICMP == null )
			{
				monitoredObjects.put(inputICMP.note, inputICMP ) ;
				inputICMP.payload = ping.buildPacket( sequence++ );
				if (sequence >= 0xffff)
					sequence = 1;
				inputICMP.address = InetAddress.getByName(inputICMP.note);
			}
			else
				existingICMP.handleMessage(xmlString);
		}
		else
			logger.severe("Invalid Monitored CSV line recieved:"+ xmlString);
	}

	@Override
	public void removeMonitoredObject(String xmlString, Boolean isValidState) {
		// Removal needs the same 13-field line, but only the parsed note is used as the key.
		String fields[] = xmlString.split("###");
		if (fields.length == 13)
		{
			ICMPElement inputICMP = new ICMPElement(isValidState,xmlString);
			MonitoringElement existingICMP = monitoredObjects.get(inputICMP.note);;
			if ( existingICMP != null )
			{
				monitoredObjects.remove(inputICMP.note) ;
			}
		}
		else
			logger.severe("Invalid Monitored CSV line recieved:"+ xmlString);

	}
	
	/**
	 * Expects the config path and an optional numeric job id; a non-numeric second argument is
	 * ignored. Any Throwable from initialize, runLoop or shutdown is logged, not rethrown.
	 */
	public static void main(String[] args) {
		if (args.length < 1) {
			System.out.println("Format:ICMPDataCollectorAgent AgentConfig.xml ");
			return;
		}
		Logger logger = Logger.getLogger("ICMPDataCollectorAgent.log");
		ICMPDataCollectorAgent agent = new ICMPDataCollectorAgent();
		try {
			String newConfigFile = args[0];
			if (args.length > 1 && StringUtils.isNumeric(args[1]) )
				agent.jobId = Integer.parseInt(args[1]);
			agent.initialize(newConfigFile);
			// Switches to the logger configured by initialize; anything that fails before this
			// point is logged through the default logger created above.
			logger = agent.logger;
			logger.info("ICMPDataCollectorAgent:: Running main loop.");
			agent.runLoop();
			agent.shutdown();
			logger.info("ICMPDataCollectorAgent:: completed successfully");
		} 
		catch (Throwable e) {
			ExceptionFormatter.logTrace(e, logger);
		}
	}
}
