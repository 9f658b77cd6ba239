/*
 * Keeps a map of DiscoveryFieldMonitoredElement objects keyed by their hash key, built from
 * configuration lines, and runs them through the request queue of CollectorPool. checkResponses
 * drains up to 100 finished results per call, completes each one and queues its status message
 * through updateTimestamp. A repeated key is handed to the element already stored, and a malformed
 * line is logged on both add and remove.
 */
package com.rj.monitoringplatform;

import com.prisator.ExceptionFormatter;
import com.prisator.RowSetHandler;
import com.prisator.StringUtils;
import com.rj.serveragent.TargetPeer;

import java.sql.Connection;
import java.util.ArrayList;

/**
 * Collector for "###"-separated lines of 18 or 19 fields (the element's serialize). Each newly added element runs discovery
 * straight away.
 */
public class DiscoveryFieldDataCollectorAgent extends CollectorPool
{
	ArrayList<Connection> connections=new ArrayList<Connection>();
	Integer count= new Integer(0);
	
	public DiscoveryFieldDataCollectorAgent()
	{
		
	}
	
	@Override
	public void loadCollectorSpecificSettings() 
	{
		super.loadCollectorSpecificSettings();
	}
	
	@Override
	public void stop() throws InterruptedException 
	{	
		super.stop();
	}
	
	
	@Override
	public void addMonitoredObject(String line,
			Boolean initializing) 
	{
		
		// With limit 18, exactly 18 parts means at least 17 separators, and any further text stays
		// in the last field.
		if(line.split("###",18).length==18)
			{
				DiscoveryFieldMonitoredElement tmp= new DiscoveryFieldMonitoredElement(initializing,line);
				
				MonitoringElement existing=this.monitoredObjects.get(tmp.getHashKey());
				
				if(existing==null)
				{
					this.monitoredObjects.put(tmp.getHashKey(),tmp);
					tmp.setAgent(this);
					
					// Discovery runs only after setAgent has handed the element this agent; a line
					// with a repeated key never reaches this call.
					tmp.runDiscovery();
				}
				else
				{
					// A line for an existing key goes to that element's handleMessage, and the
					// stored element stays in the map.
					existing.handleMessage(line);
				}
			}
		else
		{
			logger.severe("Invalid Monitored CSV line recieved:" + line);
		}
	}	
		
	
	
	@Override
	public void removeMonitoredObject(String line,Boolean initializing) 
	{	
		if(line.split("###",18).length==18)
		{
			
			// Built only to get the key; removing a key that is not in the map changes nothing.
			DiscoveryFieldMonitoredElement tmp= new DiscoveryFieldMonitoredElement(initializing,line);
			
			MonitoringElement existing=this.monitoredObjects.get(tmp.getHashKey());
			if(existing!=null)
			{
				this.monitoredObjects.remove(tmp.getHashKey());
			}
		}
		else
		{
			logger.severe("Invalid Monitored CSV line recieved:" + line);
		}	
	}


	@Override
	public void sendRequest(MonitoringElement menu) 
	{

		// The element must also be a RowSetHandler; otherwise the cast throws ClassCastException.
		enqueueRequest( (RowSetHandler)menu);
	}
	
	@Override
	public void checkResponses() 
	{
		
		Integer maxToProcess = new Integer(100);
		RowSetHandler entry=null;
		Integer count= 0;
		entry=null;

		// The cap is tested before pollResult, so once 100 results are handled the next one stays
		// queued for the following call.
		while(count < maxToProcess && (entry=pollResult())!=null)
		{
			DiscoveryFieldMonitoredElement tmp=(DiscoveryFieldMonitoredElement)entry;
			completeRequest(tmp);
			
			updateTimestamp(tmp,tmp.elapsedTime);

			count= count+1;
			
		}
		
	}
	
	
	
	
	public void updateTimestamp( DiscoveryFieldMonitoredElement object, long currentMilis) 
	{
		
       // Uses buildChangeStatusMessage; extra info is added only when sendOnlyChanges is false,
       // and the passed elapsedTime becomes the element's last poll time.
       addValidEntry(object.buildChangeStatusMessage());
       
       if(!sendOnlyChanges)
       {
    	   addValidEntry(object.getExtraInfo());
       }

       object.setLastPollTime ( currentMilis);
    
	}


	@Override
	public java.lang.Boolean handleCommand(TargetPeer src, String targetAgent, String payload) 
	{
		
		// No command is handled here, so every payload gets false.
		return false;
	}
	
	
	public static void main(String[] args) 
	{
		if(args.length<1)
		{
			System.out.println("Format:DiscoveryFieldDataCollectorAgent AgentConfig.xml ");
		}
		else
		{
			java.util.logging.Logger logger=java.util.logging.Logger.getLogger("DiscoveryFieldDataCollectorAgent.log");
			
			DiscoveryFieldDataCollectorAgent agent=new DiscoveryFieldDataCollectorAgent();
			
			try
			{
				String configFile= args[0];
				if(args.length>1)
				{
					if(StringUtils.isNumeric(args[1]))
					{
						// An optional numeric second argument sets jobId before initialize.
						agent.jobId= Integer.parseInt( args[1]);
					}
				}
				
	    		agent.initialize(configFile);
	    		logger=agent.logger;
	    		logger.info("DiscoveryFieldDataCollectorAgent:: Running main loop.");

	    		agent.runLoop();
	    		agent.shutdown();
	    		logger.info("DiscoveryFieldDataCollectorAgent:: completed successfully");
			}
			catch (Throwable ex) 
			{
				ExceptionFormatter.logTrace(ex, logger);
			}
		}
    }

}
