/*
 * Receives SNMP traps on a UDP port instead of polling. loadCollectorSpecificSettings binds the
 * receiver and sets skipSend, so the base cycle sends nothing and sendRequest and checkTimeouts do
 * nothing. checkResponses reads datagrams, parses each one with TrapReceiver and looks for a
 * monitored element whose matches accepts the trap's community and PDU. finishTrap then forwards
 * the raw datagram when that element asks for forwarding. stop closes the socket.
 */
package com.rj.monitoringplatform;

import com.prisator.DatagramReceiver;
import com.prisator.ExceptionFormatter;
import com.prisator.StringUtils;
import com.rj.common.snmp.TrapReceiver;
import com.rj.serveragent.TargetPeer;

import java.io.IOException;
import java.util.logging.Logger;

public class SNMPTrapDataCollectorAgent extends MonitoringAgent {

	/**
	 * Defaults only; loadCollectorSpecificSettings replaces both with the SnmpTrapPort and
	 * ReceiveBufferSize config values.
	 */
	Integer trapPort = 162;
	Integer trapReceiveBufferSize = 1000000;
	DatagramReceiver listener;
	TrapReceiver trapReceiver = new TrapReceiver();
	@Override
	public void loadCollectorSpecificSettings() throws IOException {
		trapPort = config.getInt("SnmpTrapPort", 162);
		trapReceiveBufferSize = config.getInt("ReceiveBufferSize", 1000000);
		listener = new DatagramReceiver(trapPort, trapReceiveBufferSize, false);
		listener.bind();
		skipSend = true;
	}

	@Override
	public void stop()throws IOException {
		listener.close();
	}

	@Override
	public void addMonitoredObject(String xmlString, Boolean isValidState) {
		String fields[] = xmlString.split("###");
		// Trap records need exactly 12 ###-separated fields; any other line is logged and ignored.
		if (fields.length == 12)
		{
			SnmpTrapElement inputElement = new SnmpTrapElement(isValidState,xmlString);
			MonitoringElement existingElement = monitoredObjects.get(inputElement.getHashKey());;
			if ( existingElement == null )
				monitoredObjects.put(inputElement.getHashKey(), inputElement ) ;
			else
				existingElement.handleMessage(xmlString);
		}
		else
			logger.severe("Invalid Monitored CSV line recieved:"+ xmlString);
		
	}

	@Override
	public void removeMonitoredObject(String xmlString, Boolean isValidState) {
		String fields[] = xmlString.split("###");
		if (fields.length == 12)
		{
			SnmpTrapElement inputElement = new SnmpTrapElement(isValidState,xmlString);
			MonitoringElement existingElement = monitoredObjects.get(inputElement.getHashKey());;
			if ( existingElement != null )
			{
				monitoredObjects.remove(inputElement.getHashKey()) ;
			}
		}
		else
			logger.severe("Invalid Monitored CSV line recieved:"+ xmlString);
		
	}

	@Override
	public void sendRequest(MonitoringElement element) {
		// nothing to send for asynch trap
	}

	@Override
	public void checkResponses() throws IOException {
		Integer maxCount = 100000;
		Integer pollCount = 0;
		Boolean bRet = true;
		String frontDoor ="Jilroy_Drop";
		
		while (pollCount < maxCount && bRet)
		{
			// A null from receive ends the loop; at most 100000 datagrams are handled per call.
			if (listener.receive() != null) {
				try {
					// A parse or matching error is logged at info level, and the loop goes on with
					// the next datagram.
					trapReceiver.parseTrap(listener.buffer,logger);
					SnmpTrapElement element = findMatchingMonitor();
					if (element != null) {
						String suppressionKey=element.forwardTarget;
						finishTrap(element,element.elapsedTime);
					}
				} catch (Exception e) {
					logger.info(e.toString());
				}
			}
			else
				bRet = false;
			pollCount++;
		}
	}

	/**
	 * Returns the first element, in monitoredObjects.values() order, whose matches accepts the
	 * last parsed trap; later elements are still iterated but no longer tested.
	 */
	private SnmpTrapElement findMatchingMonitor() {
		SnmpTrapElement ret = null;
		Boolean bFound = false;
		for (MonitoringElement currentObject : monitoredObjects.values()) {
			if (! bFound)
			{
				SnmpTrapElement element = (SnmpTrapElement)currentObject;
				bFound = element.matches( trapReceiver.community,  trapReceiver.pdu );
				if (bFound)
					ret = element;
			}
		}
		if (! bFound)
			ret = null;
		return ret;
	}

	@Override
	public void checkTimeouts() {
		// nothing to time out for snmp traps
	}
	
	public void finishTrap(SnmpTrapElement snmpMonitoredElement, long now)
	{
		// Forwarding happens only when forwardTarget contains the forward-trap marker, compared
		// case-insensitively, and uses listener.buffer, which still holds this trap. The poll time
		// is stamped either way.
		if (snmpMonitoredElement.forwardTarget.toUpperCase().indexOf("Jilroy_forwardTrap".toUpperCase()) > -1)
			addValidEntry(snmpMonitoredElement.forwardTrap(listener.buffer));
		snmpMonitoredElement.setLastPollTime(now);
	}

	@Override
	public Boolean handleCommand(TargetPeer peer, String target, String command) {
		return false;
	}

	/**
	 * Expects the config path and an optional numeric job id; failures are logged through
	 * whichever logger is current.
	 */
	public static void main(String[] args) {
		if (args.length < 1) {
			System.out.println("Format:SNMPTrapDataCollectorAgent AgentConfig.xml ");
			return;
		}
		Logger logger = Logger.getLogger("SNMPTrapDataCollectorAgent.log");
		SNMPTrapDataCollectorAgent agent = new SNMPTrapDataCollectorAgent();
		try {
			String newConfigFile = args[0];
			if (args.length > 1 && StringUtils.isNumeric(args[1]) )
				agent.jobId = Integer.parseInt(args[1]);
			agent.initialize(newConfigFile);
			logger = agent.logger;
			logger.info("SNMPTrapDataCollectorAgent:: Running main loop.");
			agent.runLoop();
			agent.shutdown();
			logger.info("SNMPTrapDataCollectorAgent:: completed successfully");
		} 
		catch (Throwable e) {
			ExceptionFormatter.logTrace(e, logger);
		}
	}

}
