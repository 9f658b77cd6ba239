/*
 * Supervises a child Java process configured by an XML file. main loads the first Daemon element's
 * properties into config and sets up a rotating file logger. It then either signals an already
 * running daemon through a request file (-r or -s) or enters runDaemon. runDaemon starts the child
 * and pumps its stdout and stderr into the log. It also polls the shutdown and restart files and
 * the age of the watchdog file, kills the child on any of these, and starts a fresh one unless a
 * shutdown was requested. The static config and logger must be set before the other methods run.
 */
package com.rj.common.daemon;

import com.rj.common.logger.LogConfigurator;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Daemon {
	/**
	 * Property values copied from the configuration file's first Daemon element; read by all other
	 * methods.
	 */
	private static HashMap<String,String> config;
	private static Logger logger;
	
	private static void loadConfig(String path){
		Document document = new Document(new File(path));
		ArrayList<XmlElement> elements = document.findElements("Daemon");
		// Throws if the file has no Daemon element; main turns that into a configuration error.
		XmlElement element = elements.get(0);
		HashMap<String,String> properties=element.getProperties();
		
		config = new HashMap<String,String>();
		for(String key: properties.keySet()){
			config.put(key, properties.get(key));
		}
	}
	
	private static void initLogger() throws 
	IOException,
	ClassNotFoundException,
	IllegalAccessException,
	InstantiationException{
		FileHandler fh;
		Class<?> cls;
		
		logger = Logger.getLogger("com.rj.common.daemon.log");
		// The level defaults to INFO when LogLevel is absent.
		LogConfigurator.setLevelRecursive(logger, config.get("LogLevel") != null?config.get("LogLevel"):"INFO");
		// Removing the existing handlers leaves the file handler as this logger's only handler.
		for(Handler h : logger.getHandlers() )
			logger.removeHandler(h);
		
		// Defaults are a 1000000-byte limit, 1 file and append on. A LogAppend of 0 turns append
		// off, any other integer keeps it on, and a non-numeric value throws.
		fh = new FileHandler(config.get("LogFile"),
				config.get("LogLimit") != null ? Integer.parseInt(config.get("LogLimit")) : 1000000, 
				config.get("LogCount") != null ? Integer.parseInt(config.get("LogCount")) : 1, 
				config.get("LogAppend") != null ? Integer.parseInt(config.get("LogAppend"))!=0: true);
		fh.setLevel(Level.parse("ALL"));
		cls =  Class.forName("com.rj.common.logger.PrintfFormatter");
		fh.setFormatter((Formatter)cls.newInstance());
		logger.addHandler(fh);
	}
	private static void joinThread(Thread t,int timeOut) throws InterruptedException{
		
		// A timeout of 0 would make join wait forever, so it is raised to 1 ms.
		if(timeOut<=0)
			timeOut=1;
		
		t.join(timeOut);
		// A pumper still running after the wait causes a shutdown request file to be created,
		// which runDaemon notices at its next poll.
		if(t.isAlive()){
			handleShutdown();
		}
	}
	private static void runDaemon() throws
	IOException, InterruptedException{
		String cmd=null;
		Boolean restart=false;
		Boolean shutdown=false;
		Boolean forcekill=false;
		Boolean lostProcess=false;
		Integer countTemp;
		
		String msg=null;
		Process p=null;
		StreamPumper errStream=null;
		StreamPumper outStream=null;
		Runtime rt = Runtime.getRuntime();
		Vector<String> err = new Vector<String>();
		Vector<String> out = new Vector<String>();
		
		// The parts are joined with spaces, and exec splits the string on whitespace, so a value
		// that contains spaces becomes several arguments.
		cmd=	config.get("Java")+" "+
			 	config.get("Classpath")+" "+
			 	config.get("MainClass")+" "+
			 	config.get("Params");
		// CriticalTimeout is required: a missing or non-numeric value throws here.
		int countT=Integer.parseInt(config.get("CriticalTimeout"));
		
		File watchdog = new File(config.get("WatchdogFile") != null ? config.get("WatchdogFile"): "wd.out");
		
		File shutdownFile=new File(config.get("ShutdownFile") != null ? config.get("ShutdownFile"): "d.shutdown");
		
		File restartFile=new File(config.get("RestartFile") != null ? config.get("RestartFile"): "d.restart");
		
		// Stale request files are removed so that an old request does not stop or restart the new
		// child. A fresh watchdog file gives the child a full timeout from now.
		watchdog.delete();
		shutdownFile.delete();
		restartFile.delete();
		watchdog.createNewFile();
		while (!shutdown){
			// lostProcess is true while a child is running; false here means one must be started.
			if(!lostProcess){
				lostProcess = true;
				msg = "Starting process: "+ cmd;
				logger.logp(Level.FINER, "Daemon", "runDaemon ", "%s", 
						new Object[]{msg});
				
				p = rt.exec(cmd,null,config.get("RunDir")!=null? new File(config.get("RunDir")):null);
	
				errStream = new StreamPumper(p.getErrorStream(),err);
				outStream = new StreamPumper(p.getInputStream(),out);
				errStream.start();
				outStream.start();
				msg = "Process started: " + p.toString();
				logger.logp(Level.INFO, "Daemon", "runDaemon ", msg);
			}
			
			// The pumper threads fill these Vectors concurrently, and each pass drains what has
			// arrived so far into FINER log records.
			while(err.size()>0){
				logger.logp(Level.FINER, "Daemon", "process stderr ", "%s", 
					new Object[]{err.remove(0)});
			}
				
			while(out.size()>0){
				logger.logp(Level.FINER, "Daemon", "process stdout ", "%s", 
					new Object[]{out.remove(0)});
			}
			
			// Waits up to CriticalTimeout in ten slices and checks for request files after each
			// one; for example, 300000 ms gives ten 30000 ms sleeps, ending early on a request.
			countTemp=10;
			while((countTemp--)>0&&!shutdown && !restart){
				Thread.sleep(countT/10);
				if(shutdownFile.exists()){
					shutdown=true;
					msg="Shutdown request found- terminating process and shutting down.";
				}
				if(restartFile.exists()){
					restart=true;
					msg="Restart request found- terminating process and restarting.";
					// The restart file is deleted so that one request causes one restart, while
					// the shutdown file stays until the next run deletes it.
					restartFile.delete();
				}
			}
			
			// The watchdog file must be modified within CriticalTimeout or the child is killed; a
			// missing file reports lastModified 0, so it also triggers a kill.
			if(System.currentTimeMillis()-watchdog.lastModified()>countT){
				forcekill = true;
				msg="Process unresponsive for: "+ (System.currentTimeMillis() - watchdog.lastModified()) + " millisecs. Killing process.";
			}
			
			if(shutdown || restart || forcekill){
				logger.logp(Level.INFO, "Daemon", "runDaemon ", msg);
				// After the child is destroyed, each pumper gets up to 1000 ms to reach the end of
				// its stream.
				p.destroy();p=null;
				joinThread(outStream,1000);outStream=null;
				joinThread(errStream,1000);errStream=null;
				msg = "Process killed.";
				logger.logp(Level.INFO, "Daemon", "runDaemon ", msg);
				if(restart){
					restart = false;
				}
				if(forcekill){
					forcekill = false;
				}
				
				// Clearing lostProcess makes the next pass start a new child; when shutdown is
				// set, the loop ends instead.
				lostProcess=false;
			}	
		}
	}
	
	private static void printUsage(){
		System.out.print(	"Daemon usage---------------"
							+"Daemon <configuration file> [-r | --restart | -s | --shutdown]\n"
						    +"<configuration file>: The file holding data of the daemon.\n"
							+"-r, --restart: The daemon will kill the Intermediate process and restart it.\n"
							+"-s, --shutdown: The daemon will kill the Intermediate process and shutdown.\n");
	}

	private static void handleRestart(){
		File file=null; 
		// Creating the restart file signals a daemon already running with the same configuration,
		// which deletes the file and restarts its child.
		file=new File(config.get("RestartFile") != null ? config.get("RestartFile"): "d.restart");
		try{
			file.createNewFile();	
		}catch(Throwable e){
			String exceptionInfo =" Stack:\n";
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			e.printStackTrace(new PrintStream(buf, true));
			exceptionInfo += buf.toString();
			String msg = "Critical: " + e + exceptionInfo;
			logger.logp(Level.INFO, "Daemon", "handleRestart ", msg);
			return;
		}
	}
	
	private static void handleShutdown(){
		File file=null; 
		// Like handleRestart, but for the shutdown file, which makes a running daemon kill its
		// child and exit.
		file=new File(config.get("ShutdownFile") != null ? config.get("ShutdownFile"): "d.shutdown");
		try{
			file.createNewFile();	
		}catch(Throwable e){
			String exceptionInfo =" Stack:\n";
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			e.printStackTrace(new PrintStream(buf, true));
			exceptionInfo += buf.toString();
			String msg = "Critical: " + e + exceptionInfo;
			logger.logp(Level.INFO, "Daemon", "handleShutdown ", msg);
			return;
		}
	}
	
	private static boolean handleOptions(String args[]){
		boolean ret = false;
		// Any second argument, even an unknown one, counts as handled, so main does not start the
		// supervising loop.
		if(args.length > 1){
			ret = true;
			if(		args[1].equalsIgnoreCase("-r") 
				||	args[1].equalsIgnoreCase("--restart"))
				handleRestart();
			else if(
					args[1].equalsIgnoreCase("-s") 
					||	args[1].equalsIgnoreCase("--shutdown"))
				handleShutdown();
			else{
				System.out.print("Error: No such option:"+args[1]);
				printUsage();
			}
		}
		return ret;
	}
	
	public static void main(String[] args) throws Exception {
		/** Configuration file:
-----------------------
Example:
<Daemon>
	<Java config="/jdk1.6.0_07/bin/java" />
	<Classpath config="-cp C:/OraDatabModelDb/apps/bin" />
	<MainClass config="ui.ErrorProcessor" />
	<Params config="C:/ErrorProcessor/error_processor.properties" />
	<RunDir config="C:/ErrorProcessor" />
	<WatchdogFile config="C:/ErrorProcessor/wd.out" />
	<ShutdownFile config="C:/OraDatabModelDb/apps/testevents/deamon/test/report/shutdown" />
	<RestartFile config="C:/OraDatabModelDb/apps/testevents/deamon/test/report/restart" />
	<LogFile config="C:/ErrorProcessor/Intermediate.log" />
	<LogAppend config="1" />
	<LogLimit config="10000000" />
	<CriticalTimeout config="300000" />
</Daemon>
-----------------------
		 */

		boolean handled = false;
	
		// Help options print usage without reading a configuration, which leaves logger null.
		if(	args.length == 0
			||	args[0].equalsIgnoreCase("-h") 
			||	args[0].equalsIgnoreCase("--help")
			||	args[0].equalsIgnoreCase("-?")
			||	args[0].equalsIgnoreCase("-u") 
			||	args[0].equalsIgnoreCase("--usage")){
			printUsage();
			handled = true;
		}

		if(!handled){
			try{
				loadConfig(args[0]);
			}catch(Throwable e){
				throw new Exception("Error reading configuration from file. Cause:" + e);
			}

			initLogger();

			logger.logp(Level.INFO, "Daemon", "main ", "Daemon started. Version:"+DaemonInfo.getVersion());

			handled = handleOptions(args);
		}

		// Errors from runDaemon are logged with their stack trace and are not rethrown.
		try{
			if(!handled){
				runDaemon();
			}
		}catch(Throwable e){
			String exceptionInfo =" Stack:\n";
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			e.printStackTrace(new PrintStream(buf, true));
			exceptionInfo += buf.toString();
			String msg = "Critical: " + e + exceptionInfo;
			logger.logp(Level.INFO, "Daemon", "main ", msg);
			return;
		}finally{
			// The null check covers the help path, where no logger was set up.
			if(logger != null)
				logger.logp(Level.INFO, "Daemon", "main ", "Daemon ended.");
		}
	}
}
