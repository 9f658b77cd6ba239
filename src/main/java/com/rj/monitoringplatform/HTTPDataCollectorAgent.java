/*
 * Keeps a map of HTTPMonitoredElement objects keyed by their hash key, built from "###"-separated
 * configuration lines, and runs them through the request queue of CollectorPool. sendRequest
 * queues an element; checkResponses drains up to 100 finished results per call and turns each one
 * into a change event and, optionally, extra info. A repeated key is handed to the stored element,
 * and a malformed line is logged on add and remove.
 */
package com.rj.monitoringplatform;

import com.prisator.ExceptionFormatter;
import com.prisator.RowSetHandler;
import com.prisator.StringUtils;
import com.rj.serveragent.TargetPeer;

import java.sql.Connection;
import java.util.ArrayList;

public class HTTPDataCollectorAgent extends CollectorPool
{
	
	ArrayList<Connection> connections=new ArrayList<Connection>();
	Integer count= new Integer(0);
	
	public HTTPDataCollectorAgent()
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
	public void addMonitoredObject(String line, Boolean initializing) 
	{
		
		// Exactly 20 parts under limit 20 means 19 or more separators; any further separators stay
		// inside the last field.
		if(line.split("###",20).length==20)
			{
				HTTPMonitoredElement tmp= new HTTPMonitoredElement(initializing,line);
				
				//add object if doesn't exist, else ask object to combine new object with existing one
				MonitoringElement existing=this.monitoredObjects.get(tmp.getHashKey());
				
				
				if(existing==null)
				{
					this.monitoredObjects.put(tmp.getHashKey(),tmp);
					tmp.setAgent(this);
				}
				else
				{
					// A line for an existing key updates that element through handleMessage
					// instead of replacing it in the map.
					existing.handleMessage(line);
				}
			}
		else
		{
			//indicate if line is invalid
			logger.severe("Invalid Monitored CSV line recieved:" + line);
		}
	}	
		
	
	
	@Override
	public void removeMonitoredObject(String line,Boolean initializing) 
	{	
		if(line.split("###",20).length==20)
		{
			
			// Built only to get the key; an absent key leaves the map unchanged.
			HTTPMonitoredElement tmp= new HTTPMonitoredElement(initializing,line);
			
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
		enqueueRequest((RowSetHandler) menu);
	}
	
	@Override
	public void checkResponses() 
	{
		
		Integer maxToProcess=new Integer(100);
		RowSetHandler entry=null;
		Integer count= new Integer( 0);
		entry=null;
		
		// count is checked before pollResult, so no result is taken out once 100 have been handled
		// in this call.
		while(count<(maxToProcess) && ((entry=pollResult())!=null))
		{
			HTTPMonitoredElement monitored=(HTTPMonitoredElement)entry;
			completeRequest(monitored);
			updateTimestamp(monitored,monitored.elapsedTime);
			count= count+1;
		}
	}
	
	
	
	public void updateTimestamp(HTTPMonitoredElement object, long currentMilis) 
	{
		
	   // The change event is always queued; extra info only when sendOnlyChanges is false. The
	   // element's elapsedTime is stored as its last poll time.
	   addValidEntry(object.createChangeEvent());
	
	   if(!sendOnlyChanges)
       {
    	   addValidEntry(object.getExtraInfo());
       }
       
	   object.setLastPollTime ( currentMilis);
    
	}



	@Override
	public java.lang.Boolean handleCommand(TargetPeer src, String targetAgent, String payload) 
	{
		return false;
	}
	
	
	public static void main(String[] args) 
	{
		
		if(args.length<1)
		{
			System.out.println("Format:HTTPDataCollectorAgent AgentConfig.xml ");
		}
		else
		{
			java.util.logging.Logger logger=java.util.logging.Logger.getLogger("HTTPDataCollectorAgent.log");
			
			HTTPDataCollectorAgent agent=new HTTPDataCollectorAgent();
			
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
	    		logger.info("HTTPDataCollectorAgent:: Running main loop.");
	    		agent.runLoop();
	    		agent.shutdown();
	    		logger.info("HTTPDataCollectorAgent:: completed successfully");
			}
			catch (Throwable ex) 
			{
				ExceptionFormatter.logTrace(ex, logger);
			}
		}
    }

}
