package com.rj.common.web;

import com.prisator.ApplicationException;
import com.prisator.IniDocumentLoader;
import com.rj.common.xmlparser.Document;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

public class HTTPWorkerThreads {
	Integer threadCount;
	final List<String> queue;
	HttpRequestWorker [] workers = null;
	Integer MAX_RECOVERIES = 3;
	Integer m_iRecoveryCount = 0;
	Logger logger;
	
	public HTTPWorkerThreads(Integer threadCount,List<String> queue,Logger logger){
		this.threadCount = threadCount;
		this.queue = queue;
		this.logger = logger;
	}
	
	/**
	 * Creates the worker slots and starts a worker thread in each of them.
	 * @throws InterruptedException
	 */
	public void start() throws InterruptedException{
		// All slots start null, so recover starts one worker in each.
		workers = new HttpRequestWorker[threadCount];
		recover();
	}

	/**
	 * Restarts every empty or dead slot. Only passes that find a dead worker count, so the initial
	 * start from empty slots is free. Once three such passes have happened, every later call
	 * throws, even if all workers are alive.
	 */
	public void recover() throws InterruptedException{
		Boolean recoveryRequired = false;
		if (m_iRecoveryCount < MAX_RECOVERIES ){
			//for each thread in the list find thread which is not alive and create it:
			for(Integer i=0;i<threadCount;i++){
				HttpRequestWorker worker = workers[i];
				Boolean alife = true;
				if (worker != null){
					if (!worker.isAlive()){
						// The thread has already ended, so this join returns at once.
						worker.join();
						recoveryRequired = true;
						alife = false;
					}
				}else{
					alife = false;
				}
				if (!alife){
					//recreate thread
					workers[i] = new HttpRequestWorker(queue,logger);
					workers[i].start();
				}
			}
			//count the recovery
			if (recoveryRequired){
				m_iRecoveryCount++;
			}
		}else{
			throw new ApplicationException("HTTPWorkerThreads",1,"Recovery count for the threads reached its limit.");
		}
	}
	
	public void stop() throws InterruptedException{
		joinWorkers();
	}
	
	/**
	 * All workers are signalled before any join so their shutdowns overlap. Each join waits at
	 * most 5 seconds, so the worst case is threadCount times 5 seconds; a worker still busy then
	 * is left running.
	 */
	private void joinWorkers() throws InterruptedException {
		// stop all workers:
	    for (Integer i = 0; i < threadCount; i++) {
	    	HttpRequestWorker t = workers[i];
	        if (t != null) {
	            t.requestStop();
	        }
	    }

	    // and wait for every worker for 5 seconds for completing.
	    for (Integer i = 0; i < threadCount; i++) {
	    	HttpRequestWorker t = workers[i];
	        if (t != null) {
	            t.join(5000); // maximum 5 seconds to complete.
	        }
	    }
	}

	private static boolean isEmptyLocked(List<String> list){
		synchronized(list){
			return list.isEmpty();
		}
	}

	/**
	 * Test run: posts a sample request through one worker thread.
	 * @param args path of the config file
	 * @throws InterruptedException 
	 */
	public static void main(String[] args) throws InterruptedException{
		final List<String> requests = new LinkedList<String>();
		HTTPWorkerThreads threads = null;
		try{
			if (args.length < 1){
				System.out.println("usage: HTTPWorkerThreads config.xml");
				return;
			}
			String configPath = args[0];
			Document document = IniDocumentLoader.loadIniDocument(configPath);
			String strURL = document.getValue("ServerURL",(String)null);
			String strServletPath = document.getValue("ServletPath",(String)null);
			String strServletURL = strURL + strServletPath;
			//put some requests into the list:
			synchronized(requests){
				for(Integer i = 0; i < 1;i++){
					StringBuilder sb = new StringBuilder();
					sb.append("<root>");
					sb.append("\t<strURL>" + strServletURL + "</strURL>");
					sb.append("\t<strUser>Internal_DemoUser</strUser>");
					sb.append("\t<strPassword>PASSWORD_PLACEHOLDER</strPassword>");
					sb.append("\t<strRequestXML>");
					sb.append("\t\t<Root>");
					sb.append("\t\t\t<strCommand>SetState</strCommand>");
					sb.append("\t\t\t<strData><![CDATA[");
					sb.append("\t\t\t\t<Data>\n");
					sb.append("\t\t\t\t\t<strMapId>1:48660162-0948-47be-9c52-12d645d6149a</strMapId>\n");
					sb.append("\t\t\t\t\t<strState>Normal</strState>\n");
					sb.append("\t\t\t\t</Data>");
					sb.append("\t\t\t]]></strData>");
					sb.append("\t\t</Root>");
					sb.append("\t</strRequestXML>");
					sb.append("</root>");
					requests.add(sb.toString());
				}
			}
			//create threads, and pass queu:
			Integer iThreadCount = 1;
			System.out.println("Start time:" + (new Date(System.currentTimeMillis()).toString()));
			threads = new HTTPWorkerThreads(iThreadCount,requests,null);
			threads.start();
			// Ends once the last request has been taken from the list, not when it has been sent;
			// stop then allows up to 5 seconds to finish.
			while(!isEmptyLocked(requests)){
				Thread.sleep(1000);
				//check threas for normal and recover them:
				threads.recover();
			}
			System.out.println("End time:" + (new Date(System.currentTimeMillis()).toString()));
			threads.stop();
			System.out.println("HTTPWorkerThreads:: test completed.");
		}catch(Exception e){
			e.printStackTrace(System.err);
		}
		// May run a second time after a normal finish; requestStop only sets the flag again.
		if (threads != null){
			threads.stop();
		}
	}
}
