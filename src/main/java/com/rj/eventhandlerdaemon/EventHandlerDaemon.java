/*
 * Runs a daemon that tails a rolling log through a saved read position and turns each line into an
 * event delivered against a database. configure must run first: it seeds the position file, builds
 * the DbLogger writer, opens the single connection and loads the EventActionList from that
 * connection. processPending then reads lines through LoggingDaemon.readChunk, parses each as CSV
 * into an EventLogEntry and hands it the connection, writer and action list. stop closes the
 * connection.
 */
package com.rj.eventhandlerdaemon;

import com.prisator.DbLogger;
import com.prisator.EventActionList;
import com.prisator.EventLogEntry;
import com.prisator.ExceptionFormatter;
import com.rj.common.io.FileUtils;
import com.rj.common.xmlparser.Document;
import com.rj.loggingdaemon.LoggingDaemon;
import com.rj.serveragent.AgentBase;
import com.rj.serveragent.TargetPeer;
import com.repository.common.database.SqlHelper;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.logging.Logger;

public class EventHandlerDaemon extends AgentBase {
	String  loggerFileName=null;
	String  loggerLastPositionFileName=null;
	/**
	 * Passed to every readChunk call; false when the DeleteCompletedLogFiles setting is absent.
	 */
	Boolean deleteCompletedLogFiles=null;
	String  eventlogFileName=null;
	/**
	 * Row limit handed to DbLogger; 10000 when nEventlogTableSize is not set.
	 */
	Integer eventlogTableSize=null;
	DbLogger eventWriter=null;
	EventActionList eventProcessor=null;
	Connection connection=null;
	
	public EventHandlerDaemon(){}
	@Override
	public void configure()throws IOException{
		loadPeerList();
		loggerFileName=config.getValue("LoggerFileName");
		loggerLastPositionFileName=config.getValue("LoggerLastPositionFileName");
		eventlogFileName=config.getValue("EventlogFileName");
		deleteCompletedLogFiles=config.getBoolean("DeleteCompletedLogFiles",false);
		eventlogTableSize=config.getInt("nEventlogTableSize",10000);
		//initialize last log file info
		File lastPos=new File(loggerLastPositionFileName);
		// A missing or empty position file is seeded with offset 0 in the first log file, so
		// reading starts at that file's beginning.
		if(!lastPos.exists() || lastPos.length()==0){
			String fpath=FileUtils.firstPath(loggerFileName);
			// When FileUtils.firstPath finds nothing, the first file is taken to be the base name
			// plus ".0".
			if(fpath==null)fpath=loggerFileName+".0";
			LoggingDaemon.saveOffset(loggerLastPositionFileName,fpath,0);
		}
		//file log
		eventWriter=new DbLogger(logger,eventlogFileName,eventlogTableSize);
		//open a persistent connection
		Document doc=config.findElements("DataBase").get(0).toDocument(config);
		// This one connection lives until stop closes it; the action list is loaded from it and
		// every delivered event uses it.
		connection = SqlHelper.openConnectionFromDocument(doc);
		//allocate event processor
		eventProcessor=new EventActionList(logger);
		//load configuration
		eventProcessor.loadActions(connection);
	}
	
	@Override
	public void stop() {
		//release the persistent connection
		if(connection!=null){
			// Close errors are ignored; the field is still cleared, so a second stop does nothing.
			try {
				connection.close();
			} catch (Exception e) {
			}
			connection=null;
		}
	}
	@Override
	public void processPending() throws IOException {
		Boolean doWork = true;
		Integer nLoops=50;
		// Reads at most 50 lines per call; the loop ends early once readChunk returns null,
		// meaning nothing more is pending.
		for(Integer nLoop=0;doWork && nLoop<nLoops;nLoop++){
		
			String line=LoggingDaemon.readChunk(loggerLastPositionFileName, deleteCompletedLogFiles);
		if(line!=null){
			Boolean hasEvent=false;
			EventLogEntry ele=new EventLogEntry();
			ele.parseCsvLine(line,logger);
			ele.deliver(connection,eventWriter,eventProcessor,ele);
		}else{
			doWork=false;
		}
		}
	}
	@Override
	public void onMessage(TargetPeer peer, String message){
		System.out.println("Server Received:"+message);
		handleMessage(peer, new Document(message));
	}
	public static void main(String[] args) {
	if(args.length<1){
		System.out.println("Format:EventlogDaemon Config.xml ");
		return;
	}
	// Used only until initialize succeeds; after that the daemon's own logger replaces it.
	Logger logger=Logger.getLogger("EventlogDaemon.log");
	EventHandlerDaemon obj=new EventHandlerDaemon();
		try {
			obj.initialize(args[0]);
			logger=obj.logger;
			// If initialize or runLoop throws, shutdown is skipped and only the trace is logged.
			obj.runLoop();
			//exit
			obj.shutdown();
			logger.info("EventlogDaemon:: completed successfully");
			
		} catch (final Throwable ex) {
			ExceptionFormatter.logTrace(ex, logger);
        }
	}
}
