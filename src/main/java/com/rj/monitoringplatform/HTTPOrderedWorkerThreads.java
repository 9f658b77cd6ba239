/*
 * Runs a fixed number of StatusUpdateThread workers that all share one list of pending strings,
 * and main adds a console test harness. start sizes the worker array and calls restartDeadThreads,
 * which fills empty slots and replaces dead workers. Each call that replaces at least one worker
 * counts as a recovery round, and a call throws once the limit is used up while a dead worker
 * remains. stop asks every worker to stop before waiting on any of them. start must come before
 * restartDeadThreads or stop, because both read the array that start creates.
 */
package com.rj.monitoringplatform;

import com.prisator.ApplicationException;
import com.prisator.IniDocumentLoader;
import com.rj.common.xmlparser.Document;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class HTTPOrderedWorkerThreads
{
    Integer threadCount=null;
    /**
     * Shared with every worker; isQueueEmpty locks on this list, as main does while filling it.
     */
    final List<String> queue;
    StatusUpdateThread[] workers= null;
    Integer maxRecoveries=new Integer(3);
    Integer recoveryCount= new Integer(0);
    String serverUrl;
    String userName;
    String password;
    java.util.logging.Logger logger=null;
    
    public HTTPOrderedWorkerThreads(Integer numWorkers,List<String> inQueue,String inServerUrl,String inUserName,String inPassword, java.util.logging.Logger inLogger) 
    {
        threadCount=numWorkers;
        queue=inQueue;
        serverUrl=inServerUrl;
        userName=inUserName;
        password=inPassword;
        logger=inLogger;
    }
    
    public void start()throws    InterruptedException
    {
    	this.workers= new StatusUpdateThread[this.threadCount];
    	restartDeadThreads();
    }
    
    public void restartDeadThreads()throws    InterruptedException
    {
    	Boolean recovered=false;
    	// The round goes ahead while recoveries remain or no worker is dead. For example, with
    	// recoveryCount at 3 and every worker alive it still runs and changes nothing.
    	if(this.recoveryCount<maxRecoveries || !anyDeadWorker())
    	{
	    	for(Integer i = 0; i < threadCount; i++)
	        {
	        	StatusUpdateThread worker= this.workers[i];
	        	
	        	Boolean retVal=false;
	        	
	        	// A null slot, as on the first call from start, is filled without counting as a
	        	// recovery. A dead worker is joined first, so it has fully ended before its slot
	        	// is reused.
	        	if(worker!=null)
	        	{
			    	if(worker.isAlive())retVal=true;
			    	else 
			    	{
	        			worker.join();
	        			retVal=false;
	        			recovered=true;
	        		}
	        	}
	        	
	        	if(!retVal)
	        	{
		        	workers[i] = new StatusUpdateThread(queue,serverUrl,userName,password,this.logger);
		        	workers[i].start();
	        	}
	        }
		    
		    // Counts once per call, however many workers were replaced in it.
		    if(recovered)recoveryCount=recoveryCount+1;
	    	return;
    	}
    	// Once three recovery rounds have happened, a later call throws when it finds a dead
    	// worker.
    	throw new ApplicationException("HTTPOrderedWorkerThreads", 1,"Recovery count for the threads reached its limit.");
    }

    private boolean anyDeadWorker()
    {
    	for(Integer i = 0; i < threadCount; i++)
        {
    		if(workers[i]!=null && !workers[i].isAlive()) return true;
        }
    	return false;
    }

    private static boolean isQueueEmpty(List<String> q)
    {
    	synchronized(q)
    	{
    		return q.isEmpty();
    	}
    }

    
    
    
    public void stop()throws    InterruptedException
    {
        //gently ask threads to stop
    	joinThreads();
    }
    
    private void joinThreads()throws    InterruptedException
    {
    	// Asking all workers to stop before joining any lets their shutdowns overlap; each join
    	// then waits at most 5 seconds.
    	for(Integer i = 0; i < threadCount; i++)
        {
 	       	StatusUpdateThread worker= this.workers[i];
 	       	if(worker!=null)worker.requestStop();
        }
    	
    	for(Integer i = 0; i < threadCount; i++)
        {
 	       	StatusUpdateThread worker= this.workers[i];
 	       	if(worker!=null)worker.join(5000);

        }
    }
    
    
    public static void main(String[] args) throws InterruptedException 
    {
    	LinkedList<String> queue;
    	queue= new LinkedList<String>();
    	HTTPOrderedWorkerThreads workerPool=null;
    	
        try
        {
	        if( args.length<1)
	        {
	        	System.out.println("usage: HTTPOrderedWorkerThreads config.xml");
	        	return;
	        }
	        
	        //CONFIG FILE & LOAD
	        String configFile=args[0];
	        
	        queue= new LinkedList<String>();

	        Document configData= IniDocumentLoader.loadIniDocument(configFile);
	       
	        //CONFIG... build the update server URL
	        String serverUrl=configData.getValue("ServerURL",(String)null);
	        String servletPath=configData.getValue("ServletPath",(String)null);
	        
	        // The update URL is the two settings joined directly, with no separator added.
	        String updateServerUrl=serverUrl+servletPath;
	        
	    	synchronized(queue)
	        {

	    		// Queues max copies of one fixed sample entry while holding the list's lock.
	    		Integer max=1;

	        	Integer i=0;
	        	
	        	while(i<max)
	        	{
	        		queue.addLast("<Entry>\n\t<strMapId>1:48660162-0948-47be-9c52-12d645d6149a</strMapId>\n\t<strState>Normal</strState>\n</Entry>");
	        		i++;
	        	}
	        }
	        
	        
	        
            Integer threadCount=1;

    		// In this harness the workers get a null logger.
    		java.util.logging.Logger logger=null;
    		
            System.out.println("Start time:"+  (new Date(System.currentTimeMillis())).toString());
            workerPool= new HTTPOrderedWorkerThreads(threadCount,queue,updateServerUrl,"internal_test_user","CHANGE_ME_PASSWORD",logger);
            
    		
            workerPool.start();
          
    		// Checks once a second until the workers have emptied the queue, replacing dead
    		// workers. This throws when a worker dies after the recovery limit is reached.
    		while(!isQueueEmpty(queue))
    		{
    			Thread.sleep(1000);
    			
    			workerPool.restartDeadThreads();
    		}
    		
            System.out.println("End time:"+  (new Date(System.currentTimeMillis())).toString());		
    		workerPool.stop();

            System.out.println("HTTPOrderedWorkerThreads:: test completed.");
        }
        catch(Exception ex)
        {
            ex.printStackTrace(System.err);
        }
        
        if(workerPool!=null)
        {
        	// Also runs after an exception, so workers started before a failure are still asked to
        	// stop.
        	workerPool.stop();
        }
    }

}
