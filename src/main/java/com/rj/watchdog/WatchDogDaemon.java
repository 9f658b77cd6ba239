/*
 * Agent that watches named services listed in a CSV file. On each pass it sends keep-alive
 * requests through matching peers. A reply marks the service Running, and a service with no status
 * update for longer than its interval is marked Down. WatchDogService records each change and
 * reaches back into this daemon's fields for the connection, the optional UDP socket and packet,
 * the change command and the scheduler id.
 */
package com.rj.watchdog;

import com.prisator.ExceptionFormatter;
import com.repository.common.database.SqlHelper;
import com.rj.common.io.FileTools;
import com.rj.common.xmlparser.Document;
import com.rj.serveragent.AgentBase;
import com.rj.serveragent.TargetPeer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

public class WatchDogDaemon extends AgentBase
{
	String servicesList = null;
	HashMap<String,WatchDogService> services = new HashMap<String,WatchDogService>();
	Connection connection = null;
	Integer schedulerId = null;
	
	String serviceChangeCommand = null;
	
	String loggerIpAddress = null;
	Integer loggerPort = null;

	DatagramSocket socket = null;
	/**
	 * Created once with the logger's address and port; WatchDogService swaps in new data before
	 * each send. Both socket and packet stay null unless the address and port are configured.
	 */
	DatagramPacket packet = null;
	
	@Override
	public void configure() throws IOException
	{
		connection = 
			SqlHelper.openConnectionFromDocument(
						config.findElements("DataBase").get(0)
					.toDocument(config));
	
		loadPeers("WatchDogTargets");
		// Runs after the connection is opened, because loadServices saves an initial status row
		// for each service.
		loadServices();
		
		schedulerId = config.getInt("SchedulerId", 1);
		serviceChangeCommand = config.getValue("ServiceChangeStatusCommand",(String)null);
		
		loggerIpAddress = config.getValue("LoggerEventlogIpAddress",(String)null);
		loggerPort = config.getInt("LoggerEventlogPort",(Integer)null);

		if ( loggerIpAddress != null && loggerPort != null)
		{
			InetAddress ipAddress = InetAddress.getByName(loggerIpAddress);
			InetSocketAddress inetSocket = new InetSocketAddress(ipAddress,loggerPort);
			socket = new DatagramSocket();
			// The one-byte buffer is only a placeholder until setData replaces it.
			byte [] data = new byte [1];
			packet = new DatagramPacket(data,0,1,inetSocket);
			
		}
	}
	
	private void loadServices()
	{
		servicesList = config.getValue("WatchDogServicesList");
		ArrayList<String[]> table = FileTools.readTable(servicesList, ",", 0);
		
		for(String [] line:table)
		{
			if ( line.length != 2 )
				continue;
			
			// Lines starting with '#' are comments.
			if ( line[0].substring(0,1).compareTo("#") == 0 )
					continue;

			String serviceName = line[0];
			// A non-numeric interval throws NumberFormatException and aborts configure.
			Integer checkIntervalSec = Integer.parseInt( line[1]);
			
			WatchDogService service = new WatchDogService(this,serviceName,checkIntervalSec);
			
			// Back-dating by half the interval gives a new service half an interval to answer. For
			// example, with 60 s it is marked Down if no reply arrives within 30 s of startup.
			service.lastStatusTime = (int)(System.currentTimeMillis()/1000) - service.checkIntervalSec/2;
			// This writes the initial "UnKnown" status row for the service.
			service.saveStatus();
			services.put(serviceName, service);
		}		
	}
	
	@Override
	public void stop()
	{
	}
	
	@Override
	public void processPending() throws IOException   
	{
		Integer now = (int)(System.currentTimeMillis()/1000); 
		for(WatchDogService service:services.values())
		{
			// jump out if you have done this recently
			if ( now - service.lastRequestTime <= service.checkIntervalSec/2 )
				continue;
			
			// setStatus resets lastStatusTime, so Down is declared again only after another full
			// interval; a repeated Down changes nothing.
			if ( now - service.lastStatusTime > service.checkIntervalSec )
			{
				service.setStatus("Down");
				service.lastRequestTime = now;
			}

			// A request goes out only when a peer matches the service name, and that name is also
			// the peer name used to look up replies.
			TargetPeer peer = findPeerByProcessName(service.serviceName);
			if ( peer != null )
			{
				service.lastRequestTime = now;
				peer.queueMessage("<Root>" +
					"\t<strCommand>CoreKeepAliveRequest</strCommand>" +
					"\t<AgentId>" + childId + "</AgentId>" +
					"\t<ProcessName>" + service.serviceName + "</ProcessName>" +
					"</Root>");
			}
		}
	}
	
	@Override
	public void onMessage(TargetPeer from, String message) throws IOException   
	{
		System.out.println("Server Received:" + message);
		Document doc = new Document(message);
		handleMessage(from,doc);
		
		String strCommand = doc.getValue("strCommand",(String)null);		
		if ( strCommand.compareToIgnoreCase("CoreKeepAliveReply") == 0 )
		{
			// The reply is matched to its service by the sending peer's name.
			services.get(from.peerName).setStatus("Running");
		}						
	}

	
	  /**
	   * Takes the config path as the only argument and runs the agent loop until it ends.
	   */
	  public static void main(String args[]) 
	  {
		    if (args.length < 1)
		    {
		        System.out.println("Format:WatchDog ConfigWatchDog.xml ");
		        return;
		    }

		    Logger logger = Logger.getLogger("watchdog.log");

		    WatchDogDaemon program = new WatchDogDaemon();
		    try
		    {
		        program.initialize(args[0]);	
		        logger = program.logger;

		        program.runLoop();
		        program.shutdown();

		        logger.info("WatchDogDaemon:: completed successfully");
		    }
		    catch( Throwable ee )
		    {
		        ExceptionFormatter.logTrace(ee, logger);
		    }
	  }

}
