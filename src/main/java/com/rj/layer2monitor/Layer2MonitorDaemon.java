/*
 * Watches a rolling log for layer-2 discovery events and keeps each device's switch-port location
 * in the database. processPending reads up to 50000 lines per call. Each line carrying an
 * ILROY_Layer2_ event with exactly 11 comma-separated fields is fed to Layer2Record.applyEvent,
 * which updates the in-memory maps held on this daemon. The returned record is then saved or
 * removed through the one connection opened in configure. The maps live for the life of the
 * process, so events read in earlier calls shape how later ones are matched.
 */
package com.rj.layer2monitor;

import com.prisator.ExceptionFormatter;
import com.prisator.StringUtils;
import com.rj.common.io.FileUtils;
import com.rj.common.xmlparser.Document;
import com.rj.loggingdaemon.LoggingDaemon;
import com.rj.monitoringplatform.XmlEvent;
import com.rj.serveragent.AgentBase;
import com.rj.serveragent.TargetPeer;
import com.repository.common.database.SqlHelper;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.logging.Logger;

public class Layer2MonitorDaemon extends AgentBase {
	String  loggerFileName=null;
	String  loggerLastPositionFileName=null;
	Boolean deleteCompletedLogFiles=null;
	/**
	 * Per switch address, records keyed by port index from the net2media events.
	 */
	HashMap<String,HashMap<String,Layer2Record>> net2mediaRecords=new HashMap<String,HashMap<String,Layer2Record>>();
	/**
	 * The record currently holding each MAC address, across all switches.
	 */
	HashMap<String,Layer2Record> macRecords=new HashMap<String,Layer2Record>();
	HashMap<String,HashMap<String,Layer2Record>> bridgeMacRecords=new HashMap<String,HashMap<String,Layer2Record>>();
	/**
	 * Per switch address, records keyed by port index from the bridge events.
	 */
	HashMap<String,HashMap<String,Layer2Record>> bridgeRecords=new HashMap<String,HashMap<String,Layer2Record>>();
	/**
	 * Per switch address, records keyed by bridge index; holds ifIndex values that arrived before
	 * their bridge_index event.
	 */
	HashMap<String,HashMap<String,Layer2Record>> bridgeIndexRecords=new HashMap<String,HashMap<String,Layer2Record>>();
	Connection connection=null;
	
	public Layer2MonitorDaemon(){}
	@Override
	public void configure()throws IOException{
		loadPeerList();
		//open a persistent connection
		Document doc=config.findElements("DataBase").get(0).toDocument(config);
		// Opened before the log settings are read, so a failure here leaves the position file
		// unseeded.
		connection = SqlHelper.openConnectionFromDocument(doc);
		loggerFileName=config.getValue("LoggerFileName");
		loggerLastPositionFileName=config.getValue("LoggerLastPositionFileName");
		deleteCompletedLogFiles=config.getBoolean("DeleteCompletedLogFiles",false);
		//initialize last log file info
		File lastPos=new File(loggerLastPositionFileName);
		if(!lastPos.exists() || lastPos.length()==0){
			String fpath=FileUtils.firstPath(loggerFileName);
			if(fpath==null)fpath=loggerFileName+".0";
			LoggingDaemon.saveOffset(loggerLastPositionFileName,fpath,0);
		}
	}
	@Override
	public void stop() {
		//release the persistent connection
		if(connection!=null){
			try {
				connection.close();
			} catch (SQLException e) {
				logger.warning("Layer2MonitorDaemon:: could not close database connection:"+e.getMessage());
			}
			connection=null;
		}
	}
	@Override
	public void processPending() throws IOException {
		Boolean doWork = true;
		Integer nLoops=50000;
		for(Integer nLoop=0;doWork && nLoop<nLoops;nLoop++){
		
		String line=LoggingDaemon.readChunk(loggerLastPositionFileName, deleteCompletedLogFiles);
		if(line!=null){
			Boolean hasEvent=false;
			// A substring test, so it matches the JILROY_Layer2_ names that applyEvent compares
			// against; all other lines are skipped without a log entry.
			if(line.indexOf("ILROY_Layer2_")>-1){
				XmlEvent event=new XmlEvent();
				event.parseXml(line);
				// A line whose XML yields no type is dropped here.
				if(event.type!=null){
					String[] data=StringUtils.split(event.data, ",");
					if(data.length==11){
						// Field 1 must be numeric; otherwise a NumberFormatException escapes
						// processPending.
						Integer objectId=Integer.parseInt(data[1]);
						String switchConnectAddr=StringUtils.split(data[2], "/")[0];
						String fullObjectId=data[5];
						String address=data[5];
						String portIndex=data[9];
						// Returns null for event names applyEvent does not know, and nothing is
						// written then.
						Layer2Record rec=Layer2Record.applyEvent(this,event.type,objectId,switchConnectAddr,portIndex,address);
						if(rec!=null){
							// A new value (field 5) starting with the removal marker removes the stored
							// location instead of saving it.
							if(fullObjectId.indexOf("@JILROY_INTERNAL_REMOVE_ENTRY@")==0){
								rec.deleteLocation(connection);
							}else{
								//record location in the database
								rec.saveLocation(connection);
							}
						}
					}else{
						// Any count other than 11 is logged and the line is consumed without
						// effect.
						logger.severe("Invalid format of a layer2 event of type:"+event.type+" data:"+event.data);
					}
				}
			}			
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
		System.out.println("Format:Layer2MonitorDaemon Config.xml ");
		return;
	}
	Logger logger=Logger.getLogger("Layer2MonitorDaemon.log");
	Layer2MonitorDaemon obj=new Layer2MonitorDaemon();
		try {
			obj.initialize(args[0]);
			logger=obj.logger;
			obj.runLoop();
			//exit
			obj.shutdown();
			logger.info("Layer2MonitorDaemon:: completed successfully");
			
		} catch (final Throwable ex) {
			ex.printStackTrace();
			ExceptionFormatter.logTrace(ex, logger);
        } finally {
			// Runs after success and failure alike; it nulls the connection, so repeated calls do
			// nothing.
			obj.stop();
		}
	}
}
