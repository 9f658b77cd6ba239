/*
 * Keeps a map of CSVMonitor elements keyed by their hash key, built from "###"-separated
 * configuration lines, and feeds them through the request queue of CollectorPool. sendRequest
 * queues an element, and checkResponses drains finished results, completing each one and turning
 * it into entries through updateTimestamp. An added line whose key already exists is handed to the
 * existing element rather than replacing it.
 */
package com.rj.monitoringplatform;

import com.prisator.ExceptionFormatter;
import com.prisator.RowSetHandler;
import com.prisator.StringUtils;
import com.rj.serveragent.TargetPeer;

import java.sql.Connection;
import java.util.ArrayList;

public class CSVDataCollectorAgent extends CollectorPool
{
	
	/**
	 * Embedded Derby; create=true asks Derby to create the CSVDB database when it does not exist.
	 */
	String driverClass = "org.apache.derby.jdbc.EmbeddedDriver";
	String jdbcUrl = "jdbc:derby:CSVDB;create=true";
	String csvTableName=null;
	String csvFileName=null;
	java.util.Properties connectionProperties = new java.util.Properties();
	Connection connection=null;
	final ArrayList<Connection> connections=new ArrayList<Connection>();
	Integer count= new Integer(0);
	
	public CSVDataCollectorAgent()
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
		
		// With limit 20 the split yields at most 20 parts, so a line needs 19 or more separators;
		// a line of 19 fields yields 19 parts and is logged as invalid.
		if(line.split("###",20).length==20)
			{
				CSVMonitor tmp= new CSVMonitor(initializing,line);
				//add object if doesn't exist, else ask object to combine new object with existing one
				MonitoringElement existing=this.monitoredObjects.get(tmp.getHashKey());
				
				if(existing==null)
				{
					this.monitoredObjects.put(tmp.getHashKey(),tmp);
					tmp.setAgent(this);
				}
				else
				{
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
			
			// The temporary element is built only to get the key; an invalid line or an unknown
			// key is ignored without logging.
			CSVMonitor tmp= new CSVMonitor(initializing,line);
			
			MonitoringElement existing=this.monitoredObjects.get(tmp.getHashKey());
			if(existing!=null)
			{
				this.monitoredObjects.remove(tmp.getHashKey());
			}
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
		
		Integer max=new Integer(100);
		RowSetHandler item=null;
		 Integer count= 0;
		 item=null;
		
		
		// count is tested before pollResult, so the 101st result stays queued for the next call
		// instead of being taken out and left unhandled.
		while(count<max && (item= pollResult())!=null)
		{
			CSVMonitor tmp= (CSVMonitor)item;
			completeRequest(tmp);
			updateTimestamp(tmp,tmp.elapsedTime);
			count= count+1;
		}
		
	}
	
	
	
	public void updateTimestamp( CSVMonitor object, long currentMilis) 
	{

	   // The change message is always queued, and extra info only when sendOnlyChanges is off. The
	   // passed value, here the element's elapsedTime, becomes its last poll time.
	   addValidEntry(object.buildChangeMessage());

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
			System.out.println("Format:CSVDataCollectorAgent AgentConfig.xml ");
		}
		else
		{
			java.util.logging.Logger logger=java.util.logging.Logger.getLogger("CSVDataCollectorAgent.log");
			
			CSVDataCollectorAgent agent=new CSVDataCollectorAgent();
			
			try
			{
				String configFile= args[0];
				if(args.length>1)
				{
					if(StringUtils.isNumeric(args[1]))
					{
						// An optional numeric second argument sets jobId before initialize; any
						// other second argument is ignored.
						agent.jobId= Integer.parseInt( args[1]);
					}
				}
				
	    		agent.initialize(configFile);
	    		logger=agent.logger;
	    		logger.info("CSVDataCollectorAgent:: Running main loop.");

	    		agent.runLoop();
	    		agent.shutdown();
	    		logger.info("CSVDataCollectorAgent:: completed successfully");
			}
			catch (Throwable ex) 
			{
				ExceptionFormatter.logTrace(ex, logger);
			}
		}
    }




}
