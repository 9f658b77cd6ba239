/*
 * Collector agent for SQLMonitoredElement objects, keyed by each element's hash key in the
 * inherited monitoredObjects map. Add and remove requests arrive as "###"-separated lines, and a
 * temporary element is parsed from each line only to compute its key. Queued elements run through
 * the inherited request queue. checkResponses drains at most 100 finished results per call, and
 * each goes through processItem, which emits change and cycle entries. main takes a config path
 * and an optional numeric job id, then runs the inherited loop until it returns and shuts down.
 */
package com.rj.monitoringplatform;

import com.prisator.ExceptionFormatter;
import com.prisator.RowSetHandler;
import com.prisator.StringUtils;
import com.rj.serveragent.TargetPeer;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.logging.Logger;

/**
  * This is the main program of the SQLDataCollectorAgent object.
 */
public class SQLDataCollectorAgent   extends CollectorPool {

    HashMap<String, LinkedList> elementLists = new HashMap<String, LinkedList>();

    final HashMap<String, Integer> elementCounts = new HashMap<String, Integer>();
    Integer maxConnections = null;


    @Override
    public void loadCollectorSpecificSettings() {
        super.loadCollectorSpecificSettings();

        // Defaults to 3 when the config has no MaxConcurrentSQLConnectionPerDatabase setting.
        maxConnections = config.getInt("MaxConcurrentSQLConnectionPerDatabase", 3);
    }

    @Override
    public void stop() throws InterruptedException {
        super.stop();
    }


    @Override
    public void addMonitoredObject(String object,Boolean active) {
        // the passed in object string holds 16 fields separated by "###"
        final String[] pieces = object.split("###", 16);
        // With a limit of 16, further separators stay inside the last piece, so any line with at
        // least 15 separators passes this check.
        if (pieces.length == 16) {
            SQLMonitoredElement e = new SQLMonitoredElement(active,object);
            MonitoringElement o2 = monitoredObjects.get(e.getHashKey());
            // A new key stores the element and binds it to this agent. A known key instead reloads
            // the existing element from the line, and the freshly built element is discarded.
            if (o2 == null) {
                 monitoredObjects.put(e.getHashKey(), e);
                 e.setAgent(this);
            }
            else {
              o2.handleMessage(object);
            }
        }
        else {
            logger.severe("Invalid Monitored CSV line recieved:" + object);
        }
    }



    @Override
    public void removeMonitoredObject(String object,Boolean active) {
        // the passed in object string holds 16 fields separated by "###"
        final String[] pieces = object.split("###", 16);

        if (pieces.length == 16) {
            // The element built here serves only to derive the key to remove.
            SQLMonitoredElement sl = new SQLMonitoredElement(active,object);
            MonitoringElement o2 = monitoredObjects.get(sl.getHashKey());
            if (o2 != null) {
                 monitoredObjects.remove(sl.getHashKey());
            }
        }
        else {
            logger.severe("Invalid Monitored CSV line recieved:" + object);
        }
    }

 @Override
 public void sendRequest(MonitoringElement s) {
       this.enqueueRequest((RowSetHandler) s);
 }

@Override
public void checkResponses() {
    Integer maxPerLoop = 100;
    final SQLMonitoredElement item = null;
    Integer loopCount = 0;
    RowSetHandler entry = null;


    // Handles at most 100 results per call; any further results stay queued for the next call.
    while (loopCount < maxPerLoop && (entry = this.pollResult()) != null) {

            // now process the entries completed results
            SQLMonitoredElement sqlItem = (SQLMonitoredElement) entry;
            // Each result is marked complete before its entries are built.
            completeRequest(sqlItem);
            processItem(sqlItem, sqlItem.elapsedTime);
            
            loopCount++;
        }
}

    @Override
    public void processItem(SQLMonitoredElement sqlItem, long actualTime) {
        // The change message is always passed to addValidEntry; cycle info is added only when
        // sendOnlyChanges is false.
        addValidEntry(sqlItem.buildChangeMessage());
                if (sendOnlyChanges == false) {
                    addValidEntry(sqlItem.getExtraInfo());
                }
        sqlItem.setLastPollTime(actualTime);
    }

    /**
     * No commands are handled here; the message is always reported as not handled.
     */
    @Override
    public Boolean handleCommand(TargetPeer peer, String strCommand,String strMsg) {
        return false;
    }    


    // entry point: loads the agent config and runs the main loop
    public static void main(String[] args) {
        if (args.length < 1) {
            System.out.println("Format:" + "SQLDataCollectorAgent" + " AgentConfig.xml ");
        } else {
            Logger logger = Logger.getLogger("SQLDataCollectorAgent.log");
            SQLDataCollectorAgent agent = new SQLDataCollectorAgent();
            try {
                String configFile = args[0];
                // A second argument is taken as the job id only when it is numeric; otherwise it
                // is ignored.
                if (args.length>1 && StringUtils.isNumeric(args[1])) {
                    agent.jobId = Integer.parseInt(args[1]);
                }
                agent.initialize(configFile);
                // Switches to the agent's logger once initialize has set it up, so later failures
                // are logged there.
                logger = agent.logger;
                logger.info("SQLDataCollectorAgent:: Running main loop.");
                agent.runLoop();
                
                agent.shutdown();
                logger.info("SQLDataCollectorAgent:: completed successfully");
            } catch (Throwable ex) {
                ExceptionFormatter.logTrace(ex, logger);
            }
    
        }
    }
}
