/*
 * Agent that reads event lines written by the logging daemon and feeds those that match a
 * registered definition into per-definition RRD files. configure loads the peer list and settings,
 * makes sure the position file points at a log file, and builds the definition registry. The base
 * class loop then calls processPending on each pass. processPending pulls lines with
 * LoggingDaemon.readChunk, matches each line against every definition name, parses matches as
 * XmlEvent and hands the values to updateRrd, which creates the database file on first use and
 * then updates it.
 */
package com.rj.rrddaemon;

import com.prisator.ExceptionFormatter;
import com.rj.common.io.FileUtils;
import com.rj.common.rrd.RrdDefinition;
import com.rj.common.rrd.RrdDefinitionRegistry;
import com.rj.common.xmlparser.Document;
import com.rj.loggingdaemon.LoggingDaemon;
import com.rj.monitoringplatform.XmlEvent;
import com.rj.serveragent.AgentBase;
import com.rj.serveragent.TargetPeer;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Logger;

public class RRDDaemon extends AgentBase {
	String loggerFileName=null;
	String lastPositionFileName=null;
	Boolean deleteCompletedLogs=null;
	RrdDefinitionRegistry rrdRegistry=null;
	String rrdDbDirPath=null;


	public RRDDaemon(){
	
	}
	
	@Override
	public void configure() throws IOException {
		loadPeerList();
		loggerFileName=config.getValue("LoggerFileName");
		lastPositionFileName=config.getValue("LoggerLastPositionFileName");	
		deleteCompletedLogs=config.getBoolean("DeleteCompletedLogFiles",false);
		
		rrdDbDirPath=config.getValue("RRDDbDirPath");
		File lastPositionFile=new File(lastPositionFileName);
		
		// A missing or empty position file is seeded so that readChunk has a file and offset to
		// start from; if FileUtils.firstPath finds nothing, the name is built by hand, e.g.
		// LoggerFileName "events.log" gives "events.log.0".
		if( ! lastPositionFile.exists() || lastPositionFile.length()==0){
			String firstLogPath=FileUtils.firstPath(loggerFileName);
			if(firstLogPath==null){
				firstLogPath=loggerFileName+".0";
			}
			//start reading from the first log file at position 0
			LoggingDaemon.saveOffset(lastPositionFileName,firstLogPath,0);
		}
		
		// Built last, after all settings are read, so that processPending always sees a registry
		// once initialize has returned.
		rrdRegistry=new RrdDefinitionRegistry(this.config, this.logger );
	}
	
	
	@Override
	public void stop(){
		
	}
	
	@Override
	public void processPending() throws IOException {
		
		Boolean moreLogs=true;
		//at most this many log lines per call
		Integer logCount=50000;
		Integer iLog=0;
		Boolean definitionFound;	
		
		// Stops when readChunk returns null or after 50000 lines, so one call cannot keep the
		// select loop in runLoop waiting indefinitely.
		while(moreLogs && iLog<logCount){
			iLog++;
			String dataLneStr= LoggingDaemon.readChunk(lastPositionFileName,deleteCompletedLogs);			
			
			if(dataLneStr != null){
				definitionFound=false;
				
				for( RrdDefinition rrdDef :rrdRegistry.definitions.values()){
					String definitionName=rrdDef.name;
					// Plain substring test on the raw line, so one line can match several
					// definitions; it is parsed again and written once for each match.
					if(dataLneStr.indexOf("<DefinitionEntryName>"+definitionName+"</DefinitionEntryName>")>-1){
						definitionFound=true;
						//now check event type			
	
						XmlEvent evt=new XmlEvent();
						evt.parseXml(dataLneStr);
						// Events with no type or with type JILROY_ChangeStatus are matched but
						// never written.
						if(evt.type!=null && evt.type.compareToIgnoreCase("JILROY_ChangeStatus")!=0) {
							HashMap<String,String> vals=null;
							try{
								vals=evt.getValues();
								}
							catch(Exception e){
								e.printStackTrace();
								}	
							if(vals != null){
								updateRrd(rrdDef,vals);
								}
							}
						}

					}
				// Logged only when no definition name occurs in the line at all.
				if(definitionFound != true){
					logger.finer("RRDDaemon:: No RRD definition entry was found for event with data:"+dataLneStr);
				}
				}
			else { moreLogs=false; }	
				
			}
		
		}
	
	public void updateRrd(RrdDefinition rrdDef, HashMap<String,String> vals ) {
		// A null name from buildDbName drops the update silently; otherwise the file lives at
		// RRDDbDirPath/definitionName/dbName.
		String rrdName=rrdDef.buildDbName(vals);
		if(rrdName !=null){
			//check if exists
			String rrdPath=rrdDbDirPath+"/"+rrdDef.name+"/"+rrdName;
			File p=new File(rrdPath);
			if(!p.exists()){
				rrdDef.create(rrdDbDirPath,rrdPath);
				}
			rrdDef.update(rrdPath,vals);
			}

		}
	
	/**
	 * Only handleMessage runs here, so the daemon answers keep-alive requests and records peer
	 * names but does not act on other commands.
	 */
	@Override
	public void onMessage(TargetPeer peer, String msg){  
		System.out.println("Server Received:"+msg);
		Document doc= new Document(msg);
		handleMessage(peer,doc);		
	}
	
	public static void main(String args[]){
		if(args.length<1){
			System.out.println("Format:RRDDaemon Config.xml ");
			}
		else {
			// This logger is used only if initialize throws; afterwards it is replaced by the
			// configured agent logger.
			Logger logger=Logger.getLogger("RRDDaemon.log");
			RRDDaemon p;
			p=new RRDDaemon();		
			try {      
				p.initialize(args[0]);
				logger=p.logger;
				p.runLoop();
				p.shutdown();
			logger.info("RRD:: completed successfully");
		        }
			catch(Throwable e){
				ExceptionFormatter.logTrace(e,logger);
				}
			}
		}
	
	}
