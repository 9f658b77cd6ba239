package com.rj.serveragent;

import com.prisator.ApplicationException;
import com.prisator.Base64Codec;
import com.prisator.ExceptionFormatter;
import com.prisator.IniDocumentLoader;
import com.prisator.Md5Hasher;
import com.prisator.StringUtils;
import com.rj.common.apache.abstraction.SimpleHTTPClient;
import com.rj.common.daemon.StreamPumper;
import com.rj.common.io.FileTools;
import com.rj.common.logger.LogConfigurator;
import com.rj.common.runner.HeartbeatLock;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * Wraps a process, restarting it if necessary
 *
 */
public class ProcessWrapper 
{
	
	// interface for the user of the wrapper
	//
	public void configure(String configFile, String action, String dbAction) throws IOException{

		Boolean actionValid = false;
		this.configFile = configFile;
		
		// load config for root level wrapper values
		//
		config = IniDocumentLoader.loadIniDocument(configFile);
		
		// set up log target
		//
		String wraperLogName = "wrapper.log";
		Document logConfig = config.findElements( wraperLogName ).get(0).toDocument(config);
		String verbose = config.getValue("Verbose", "FINEST");
		LogConfigurator logwriter = new LogConfigurator(logConfig);
		logger = Logger.getLogger(wraperLogName);
		LogConfigurator.setLevelRecursive(logger, verbose);
		
		rootDir = config.getValue("RootDir");
		libPath = config.getValue("LibPath");
		
		// test action value
		//
		if( action.compareToIgnoreCase("RunAgent") == 0 )
		{
			actionValid = true;
			command = config.getValue( "strAgentCommand", (String)null );
		}
		if( action.compareToIgnoreCase("RunServer") == 0 )
		{
			actionValid = true;
			command = config.getValue( "strServerCommand", (String)null );
		}	
		
		retryCount   = config.getInt("WrapperRetryCount", 3);
		
		wrapperKeepAliveFile = config.getValue("WrapperKeepAliveFile", (String)null );
		keepAliveTimeout = config.getInt("KeepAliveTimeout", 180);
		wrapperKeepAlive = new HeartbeatLock(  wrapperKeepAliveFile, keepAliveTimeout );
		wrapperKeepAlive.start();
		
		childKeepAliveFile = wrapperKeepAliveFile = config.getValue("ChildKeepAliveFile", (String)null );
		childKeepAlive = new HeartbeatLock(  childKeepAliveFile, keepAliveTimeout );
		

    	if ( dbAction.compareToIgnoreCase("DbScheduler") == 0  )
    	{
    		dbSchedulerKeepAliveFile = config.getValue("DbSchedulerKeepAliveFile", (String)null);
    	}
    	

    	if( dbSchedulerKeepAliveFile != null )
    		dbSchedulerKeepAlive = new HeartbeatLock(  dbSchedulerKeepAliveFile, keepAliveTimeout );
    	
		
		if( actionValid == false )
			throw new ApplicationException("Wrapper:",
											1,
											"Invalid Action given:"+ action);
			
		// now, iterate through all files to be loaded
		//
		for( XmlElement filesToLoadElement: config.findElements("FilesToLoad") )
		{
			String fileToLoad = filesToLoadElement.getValue(config, "File");
			filesToLoad.add( fileToLoad );
		}
		
		serverUrl    = config.getValue("ServerURL",  (String)null);
		servletPath  = config.getValue("ServletPath", (String)null);
		
	}
	
	
	
	
	/**
	 * A callback to indicate that the wrapper is shutting down
	 */
	public void onShutdown()
	{
	}
	
	/****************** INSTANCE VARIABLES FOLLOW ************************/
	
	// configuration values
	//
	String rootDir;
	String libPath;
	
	Logger logger;
	int startCount = 1;
	LogConfigurator logWriter;
	
	// internal status
	//
	boolean running = true;

	// configuration details
	//
	String configFile;
	Document config;

	// the command to run
	//
	String command = null;
	
	String serverUrl   = null;
	String servletPath = null;
	
	// file synchronization
	//
	ArrayList<String> filesToLoad = new ArrayList<String>();
	
	/** The wrapped process started by the wrapper */
	Process childProcess;
	
	// time the child process was started
	//
	Long childStartTime 			= 0L;
	StreamPumper errorPump 		= null;
	StreamPumper outputPump 	= null;
	
	// file based y elapsed keepalive mechanism 
	// in order to try to determine anormal state
	//
	HeartbeatLock childKeepAlive 		   = null;
	HeartbeatLock wrapperKeepAlive 		   = null;
	String wrapperKeepAliveFile 			= null;
	String childKeepAliveFile 				= null;
	Integer keepAliveTimeout 				= null;
	File lockFile 						= null;
	Long lastKeepAliveTime				= 0L;	
	
	String 	  dbSchedulerKeepAliveFile = null;
	HeartbeatLock dbSchedulerKeepAlive    = null;
	
	
	// maximum number of child restarts
	//
	Integer retryCount = 3;

	/*
	 * The main monitor loop for the ProcessWrapper
	 */
    public void monitor()
    {
        Long now;
        Integer retry = 0;
		while ( ( retry <= retryCount  ) ) 
		{
			try 
			{
				now = System.currentTimeMillis() / 1000;
	            if (!isChildRunning())
	            {
	            	startChild( command );
	            	retry++;
	            }
	            if ( isChildRunning() == true && ( now - childStartTime ) > keepAliveTimeout )
	            {
	            	// the child has not refreshed its keep alive file in time
	            	if( !childKeepAlive.isAlive() ) 
	            	{
	            		logger.info("Wrapper::Child Process does not respond. A restart procces is starting now.");
	            		childProcess.destroy();
	            		childProcess = null;
	            	}
	            	// Just in case db scheduler is not running checks agent keep
	            	if(dbSchedulerKeepAlive != null && !dbSchedulerKeepAlive.isAlive() ) 
	            	{
	            		logger.info("Wrapper::Scheduler Process is down. Wrapper and child are going down.");

	            		if( childProcess != null ) 
	            		{
	            			childProcess.destroy();
	            			childProcess = null;
	            		}
	            		retry = retryCount + 1;
	            	}
	            }
            	if ( (now - lastKeepAliveTime ) >= keepAliveTimeout/2)
            	{
    				wrapperKeepAlive.beat();
    				lastKeepAliveTime = now;
            	}
	            // wait before the next check
	            //
	            Thread.sleep( 5000 );
			} 
			catch (Throwable t) 
			{
                ExceptionFormatter.logTrace( t, logger );
			}
		}
    }
    
	/*
	 * Check if an agent has started already or not yet and need to be ignited
	 */
    private Boolean isChildRunning() {
    	Boolean result = true;
        if ( childProcess == null ) {
            result = false;
        } else {
            try {
                childProcess.exitValue();
                result = false;
                logger.severe("Wrapper::Child Process stopped running. A restart up to retry count will be done.");
            } catch (IllegalThreadStateException ignore) {
            }
        }
        return result;
    }
    
	/*
	 * Ignite the child agent with the configured command
	 */
    private void startChild(String command) {
    	// start the process
       	try {
       		syncFiles();
        } catch (Throwable t){
        	logger.severe("Wrapper:: checkAndLoadFile failed. Reason:"+ t.toString());
        }
        try {
        	Boolean pumpFlag = false;
         	logger.info ("Wrapper:: Start Child with command:" + command);
			childProcess = Runtime.getRuntime().exec( command );
	       	childStartTime = System.currentTimeMillis() / 1000; 
            errorPump = new StreamPumper( childProcess.getErrorStream(), pumpFlag );
            outputPump = new StreamPumper( childProcess.getInputStream(), pumpFlag );
            errorPump.start();
            outputPump.start();
        } catch (Exception e) {
          	logger.severe ("Wrapper:: Start Child with command:" + command +
          			" failed. Reason:" + e.toString());
            if ( childProcess != null ) {
                childProcess.destroy();
                childProcess = null;
            }
        }
    }

    
    /**
	 * Compares the MD5 of each file given in the ini file with the one on the
	 * server and, if they differ, fetches the file in base 64 over http and
	 * replaces the local copy.
	 */
	public void syncFiles() throws IOException {
		
		SimpleHTTPClient httpTool = new SimpleHTTPClient();

		for (String strFileToLoad : this.filesToLoad) {
			String strFileName = strFileToLoad.substring(strFileToLoad.lastIndexOf("/") + 1);
			String strLocalMd5 = "LocalValueNotAvail";
			String fileToGet   = this.rootDir + "/conf/" + strFileName;

			try {
				if ( strFileName.toUpperCase().indexOf( ".JAR" ) > 0  ){
					fileToGet = this.libPath + "/" + strFileName;
				}
					
				strLocalMd5 = StringUtils.toHexString(Md5Hasher.digest(FileTools.readBytes(fileToGet)));
				
			} catch (Exception ex) {
				logger.info("Wrapper:Error getting local file:" + fileToGet + " MD5 value. Operation continues");
				ExceptionFormatter.logTrace( ex, logger );
			}
			
			// structure an XML document for the call
			//
			String strCommand = "<Root>" 
									+"\t<strCommand>getMD5ofFile</strCommand>"
									+ "\t<strData>" + strFileToLoad + "</strData>" 
								+ "</Root>";
			
			Object strSessionId = null;
			String strMd5OnServer = "RemoteValueNotAvail";
			try {
				String md5OnServer = 
						httpTool.postForm(
								serverUrl +  servletPath,
								"RequestXML", strCommand);
				Document doc = new Document(md5OnServer);
				strMd5OnServer = doc.getValue("Result", "RemoteValueNotAvail");
			} catch (Exception ex) {
				logger.info("Wrapper:Error getting remote file MD5 value. Operation continues");
				ExceptionFormatter.logTrace( ex, logger );
			}	
			
			if( strMd5OnServer.compareToIgnoreCase( "RemoteValueNotAvail" ) != 0 )
				if (strMd5OnServer.compareTo(strLocalMd5) != 0) {
					// structure an XML document for the call
					//
					strCommand = "<Root>" + "\t<strCommand>getFileInBase64</strCommand>" + "\t<strData>"
							+ strFileToLoad + "</strData>" + "</Root>";
					strSessionId = null;
					String strDataOnServer = "RemoteValueNotAvail";
					try {
						String dataOnServer = 
								httpTool.postForm(
										serverUrl +  servletPath,
										"RequestXML", strCommand);
						Document doc = new Document(dataOnServer);
						strDataOnServer = doc.getValue("Result", "RemoteValueNotAvail");
					} catch (Exception ex) {
						logger.info("Wrapper:Error getting remote file Data. Operation continues");
						ExceptionFormatter.logTrace( ex, logger );
					}	
					if( strDataOnServer.compareToIgnoreCase( "RemoteValueNotAvail" ) != 0 )
					{
						FileTools.writeBytes(fileToGet, Base64Codec.decode(strDataOnServer));
					}		
				}
		}
	}

	
}
