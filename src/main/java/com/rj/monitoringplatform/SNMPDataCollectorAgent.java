/*
 * Polls devices over SNMP using SNMP4J with asynchronous sends. sendRequest can batch several
 * Field-type elements for the same IP into one PDU and counts open requests per IP in
 * connectionsPerIp. checkResponses consumes the queued response events on the polling side, marks
 * every element in the batch Idle and reports through finishRequest. checkTimeouts cancels
 * requests whose retries have run out and reports them the same way. The base class's
 * monitoredObjects, objectsByIp, pendingSend, pendingReply and activeRequests are shared by these
 * methods.
 */
package com.rj.monitoringplatform;

import com.prisator.ExceptionFormatter;
import com.prisator.StringUtils;
import com.rj.serveragent.TargetPeer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Logger;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * SNMP polling agent built on SNMP4J. Requests are sent asynchronously, and SnmpResponseListener
 * queues responses into pendingResponse, which checkResponses drains.
 */
public class SNMPDataCollectorAgent extends MonitoringAgent {

	String community;
	Integer port;
	Integer version;
	TransportMapping transport;
	CommunityTarget communityTarget;
	Snmp snmp = null;
	ResponseEvent lastEvent;
	Integer maxConcurrentRequestsForNode = null;
	Integer maxOIDCountInRequest = null;
	/**
	 * add, remove(int) and size are synchronized because SNMP4J delivers responses on its own
	 * thread while checkResponses removes them; other list methods are not overridden.
	 */
	ArrayList<ResponseEvent> pendingResponse = new ArrayList<ResponseEvent>() {
		@Override
		public synchronized boolean add(ResponseEvent e) { return super.add(e); }
		@Override
		public synchronized ResponseEvent remove(int index) { return super.remove(index); }
		@Override
		public synchronized int size() { return super.size(); }
	};
	/**
	 * Created in the field initializer with this agent and the queue, so it exists before the
	 * first send.
	 */
	SnmpResponseListener pendingReponseListener = new SnmpResponseListener(this, pendingResponse);
	
	@Override
	public void loadCollectorSpecificSettings() throws IOException {
		transport = new DefaultUdpTransportMapping();
		snmp = new Snmp(transport);
		// listen starts the UDP transport so responses can arrive; it must run before sendRequest.
		snmp.listen();
		maxConcurrentRequestsForNode = config.getInt("MaxConcurrentRequestsForNode", 1);
		maxOIDCountInRequest = config.getInt("MaxOIDCountInRequest", 1);
	}

	@Override
	public void stop() {
	}
	@Override
	public void addMonitoredObject(String xmlString, Boolean isValidState) {
		
		String fields[] = xmlString.split("###");
		// Records need exactly 22 ###-separated fields; any other line is logged and ignored.
		if (fields.length == 22)
		{
			SNMPMonitoredElement inputSnmpElement = new SNMPMonitoredElement(isValidState,xmlString);
			// The per-request OID limit maxOidsPerRequest and maxConcurrentRequests fall
			// back to the config values when the element line leaves them null.
			if (inputSnmpElement.maxOidsPerRequest == null)
				inputSnmpElement.maxOidsPerRequest = maxOIDCountInRequest;
			if (inputSnmpElement.lastErrorCode == null)
				inputSnmpElement.lastErrorCode = maxConcurrentRequestsForNode;
			// Elements are keyed by getHashKey rather than by IP, so several elements can share
			// one device.
			MonitoringElement existingSnmpElement = monitoredObjects.get(inputSnmpElement.getHashKey());;
			if ( existingSnmpElement == null )
				monitoredObjects.put(inputSnmpElement.getHashKey(), inputSnmpElement ) ;
			else
				existingSnmpElement.handleMessage(xmlString);
		}
		else
			logger.severe("Invalid Monitored CSV line recieved:"+ xmlString);	}

	@Override
	public void removeMonitoredObject(String xmlString, Boolean isValidState) {
		String fields[] = xmlString.split("###");
		if (fields.length == 22)
		{
			SNMPMonitoredElement inputICMP = new SNMPMonitoredElement(isValidState,xmlString);
			MonitoringElement existingICMP = monitoredObjects.get(inputICMP.getHashKey());;
			if ( existingICMP != null )
			{
				monitoredObjects.remove(inputICMP.getHashKey()) ;
			}
		}
		else
			logger.severe("Invalid Monitored CSV line recieved:"+ xmlString);
	}

	@Override
	public void sendRequest(MonitoringElement element) throws IOException {
		Integer oidCount = 0;
		SNMPMonitoredElement snmpMonitoredElement = (SNMPMonitoredElement)element;
		
		// prepareRequest builds the lead element's PDU and returns its OID count, which starts the
		// batch total.
		oidCount += snmpMonitoredElement.prepareRequest();
		// Requires objectsByIp to hold a list for this IP; the lead element is taken out of it so
		// it cannot be batched with itself.
		ArrayList<MonitoringElement> ipArray = objectsByIp.get(element.note); 
		ipArray.remove(element);
		// children is rebuilt on every send with the lead first; checkResponses and checkTimeouts
		// treat the whole list as answered or expired together.
		element.children.clear();
		element.children.add(0, element);
		// Batching applies only when the lead's oidType is Field, and siblings are consumed from
		// the front of the list. Example: with a limit of 10 and a lead adding 4, two siblings
		// adding 3 each bring the total to 10 and stop the loop. A sibling of another oidType is
		// still removed from the list but not added.
		while (ipArray.size() > 0 && oidCount < snmpMonitoredElement.maxOidsPerRequest &&
				snmpMonitoredElement.oidType.compareToIgnoreCase("Field") == 0) {
			//Add ip attributes of next IPs in list
			SNMPMonitoredElement batchedElement = (SNMPMonitoredElement)ipArray.remove(0);
			if (batchedElement.oidType.compareToIgnoreCase(snmpMonitoredElement.oidType) == 0) {
				oidCount += batchedElement.addVariableBindings(snmpMonitoredElement.pdu);
				snmpMonitoredElement.children.add( batchedElement);
				// A batched sibling leaves pendingSend so it is not sent again on its own.
				pendingSend.remove(batchedElement);
			}
		}
		logger.finer("sending request to node:"+ snmpMonitoredElement.note);
		for(MonitoringElement e: snmpMonitoredElement.children) {
			SNMPMonitoredElement child = (SNMPMonitoredElement)e;			
			logger.finer("OID_Value:"+child.oidValue+" OID_Key:"+child.ifIndex);
		}
		// The element is passed as the user object, which is how checkResponses finds it again
		// from the event.
		snmp.send(snmpMonitoredElement.pdu, snmpMonitoredElement.target, snmpMonitoredElement, pendingReponseListener);
		// Per-IP count of open requests; checkResponses decrements it and never lets it go below
		// zero.
		Integer currentConnection = connectionsPerIp.get(snmpMonitoredElement.note);
		if (currentConnection == null) currentConnection = 0;
		currentConnection = currentConnection+1;
		connectionsPerIp.put(snmpMonitoredElement.note, currentConnection);

		for(MonitoringElement e: snmpMonitoredElement.children) {
			SNMPMonitoredElement child = (SNMPMonitoredElement)e;
			// sendTimeSec stores the send time in seconds on every child, and checkTimeouts uses it
			// for the timeout check.
			child.sendTimeSec = (int)(System.currentTimeMillis()/1000);
		}
		
	}

	@Override
	public synchronized void checkResponses() {
		Integer maxCount = 1000;
		Integer pollCount = 0;
		Boolean bRet = true;
		
		while (pollCount < maxCount && bRet)
		{
			if (pendingResponse.size() > 0) {
				ResponseEvent event = pendingResponse.remove(0);
				// The user object is the lead element passed to snmp.send; an event without one is
				// dropped.
				SNMPMonitoredElement snmpMonitoredElement = (SNMPMonitoredElement)event.getUserObject();
				if (snmpMonitoredElement != null) {
					pendingReply.remove(snmpMonitoredElement);
					activeRequests--;
					Integer currentConnection = connectionsPerIp.get(snmpMonitoredElement.note);
					// The entry exists because sendRequest stored it before sending.
					currentConnection--;
					if (currentConnection < 0) 
						currentConnection = 0;
					connectionsPerIp.put(snmpMonitoredElement.note, currentConnection);
					// for simple SNMP elements , the children consists of only
					// the object itself
					for (MonitoringElement me : snmpMonitoredElement.children) {
						SNMPMonitoredElement element = (SNMPMonitoredElement) me;
						element.pollCount = 0;
						if (element.state.compareToIgnoreCase("Idle") != 0) {
							element.state = "Idle";
							element.elapsedTime = System.currentTimeMillis();
						}
					}
					// In SNMP4J a null response means the request timed out; then processResponse
					// is skipped and bOk stays true, so the batch is still reported. When
					// processResponse returns false, nothing is reported.
					PDU responsePDU = event.getResponse();
					Boolean bOk = true;
					if (responsePDU != null) {
						bOk = snmpMonitoredElement.processResponse(responsePDU);
					}
					if (bOk) {
						finishRequest(snmpMonitoredElement, snmpMonitoredElement.elapsedTime);
					}
				}
			}
			else
				bRet = false;
			pollCount++;
		}
	}

	@Override
	public void checkTimeouts() {
		Integer nowSeconds = (int)(System.currentTimeMillis()/1000);
		for(MonitoringElement eee: pendingSend) {
			SNMPMonitoredElement snmpMonitoredElement = (SNMPMonitoredElement)eee;
			if (snmpMonitoredElement.state.compareToIgnoreCase("Idle") != 0)
				activeRequests--;
			// all retries plus a 2 second margin have elapsed
			if ( nowSeconds - snmpMonitoredElement.sendTimeSec > (snmpMonitoredElement.retryCount*snmpMonitoredElement.timeout+2))
			{
				// Example: retryCount 2 and timeout 3 give a limit of 8, so a request sent at
				// second 100 is cancelled from second 109 on. Cancelling removes the listener for
				// this PDU, then every child goes Idle and finishRequest reports the batch.
				snmp.cancel(snmpMonitoredElement.pdu,pendingReponseListener);
				pendingReply.remove(snmpMonitoredElement);
				for(MonitoringElement e: snmpMonitoredElement.children) {
					SNMPMonitoredElement child = (SNMPMonitoredElement)e;
					child.pollCount = 0;
					child.state = "Idle";
				}
				Boolean bOk = true;
				if (bOk) {
					finishRequest(snmpMonitoredElement, snmpMonitoredElement.elapsedTime);
				}
			}
		}
	}
	/**
	 * Queues the status messages, adds extra info only when sendOnlyChanges is off and lastStatus
	 * is 1, then stamps now as the poll time on every child.
	 */
	public void finishRequest(SNMPMonitoredElement snmpMonitoredElement, long now)
	{
		addValidEntry(snmpMonitoredElement.buildStatusMessages());
		if (!sendOnlyChanges && snmpMonitoredElement.lastStatus != null && snmpMonitoredElement.lastStatus == 1)
			addValidEntry(snmpMonitoredElement.getExtraInfo());
		for (MonitoringElement currentObj : snmpMonitoredElement.children)
			((SNMPMonitoredElement)currentObj).setLastPollTime(now);
	}
	
	@Override
	public Boolean handleCommand(TargetPeer peer, String target,
			String command) {
		return false;
	}

	/**
	 * Expects the config path and an optional numeric job id; failures are logged through
	 * whichever logger is current.
	 */
	public static void main(String[] args) {
		if (args.length < 1) {
			System.out.println("Format:SNMPDataCollectorAgent AgentConfig.xml ");
			return;
		}
		Logger logger = Logger.getLogger("SNMPDataCollectorAgent.log");
		SNMPDataCollectorAgent agent = new SNMPDataCollectorAgent();
		try {
			String newConfigFile = args[0];
			if (args.length > 1 && StringUtils.isNumeric(args[1]) )
				agent.jobId = Integer.parseInt(args[1]);
			agent.initialize(newConfigFile);
			logger = agent.logger;
			logger.info("SNMPDataCollectorAgent:: Running main loop.");
			agent.runLoop();
			agent.shutdown();
			logger.info("SNMPDataCollectorAgent:: completed successfully");
		} 
		catch (Throwable e) {
			ExceptionFormatter.logTrace(e, logger);
		}
	}





}
