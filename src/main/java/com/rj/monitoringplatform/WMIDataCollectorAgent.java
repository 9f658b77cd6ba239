/*
 * Collector agent for WMIMonitoredElement objects, keyed by each element's hash key in the
 * inherited monitoredObjects map. Add and remove requests arrive as "###"-separated lines of 17
 * fields, and an element parsed from the line supplies the key. Elements are queued through the
 * inherited request queue. checkResponses drains up to 100 finished results per call and passes
 * each to publishElement, which emits change and cycle entries. main reads a config path and an
 * optional numeric job id, then runs the inherited loop and shuts down.
 */
package com.rj.monitoringplatform;

import com.prisator.ExceptionFormatter;
import com.prisator.RowSetHandler;
import com.prisator.StringUtils;
import com.rj.serveragent.TargetPeer;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * Collector agent that processes WMI monitored elements.
 */
public class WMIDataCollectorAgent extends CollectorPool {

         ArrayList<Connection> connections = new ArrayList<Connection>();
 
        Integer maxConnections = 0;


    @Override
    public void loadCollectorSpecificSettings() {
        super.loadCollectorSpecificSettings();

        
    }

    @Override
    public void stop() throws InterruptedException {
        super.stop();
    }


    @Override
    public void addMonitoredObject(String object,Boolean active) {
        // the passed in object string holds 17 fields separated by "###"
        final String[] pieces = object.split("###", 17);
        // With a limit of 17, extra separators stay inside the last piece, so any line with at
        // least 16 separators passes this check.
        if (pieces.length == 17) {
            WMIMonitoredElement e = new WMIMonitoredElement(active,object);
            MonitoringElement o2 = monitoredObjects.get(e.getHashKey());
            // An unknown key stores the new element and binds it to this agent. A known key
            // reloads the existing element from the line and drops the new one.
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
        // the passed in object string holds 17 fields separated by "###"
        final String[] pieces = object.split("###", 17);

        if (pieces.length == 17) {
            // The element built here is used only to compute the key to remove.
            WMIMonitoredElement sl = new WMIMonitoredElement(active,object);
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

    Integer n = 100;
    final WMIMonitoredElement item = null;
    Integer loopCount = 0;
    RowSetHandler entry = null;
    // Stops after 100 results or once the queue is empty, whichever comes first; the rest wait for
    // the next call.
    while (loopCount < n && (entry = this.pollResult()) != null) {

            // now process the entries completed results

            WMIMonitoredElement wmiItem = (WMIMonitoredElement) entry;
            // Each result is marked complete before publishElement builds its entries.
            completeRequest(wmiItem);
            publishElement(wmiItem, wmiItem.elapsedTime);
            loopCount++;


        }
    }

public void publishElement(WMIMonitoredElement wmiItem, long actualTime) {
        // The change message is always passed on; cycle info follows only when sendOnlyChanges is
        // false, and the poll time is recorded last.
        addValidEntry(wmiItem.buildChangeMessage());
                if (sendOnlyChanges == false) {
                    addValidEntry(wmiItem.getExtraInfo());
                }
        wmiItem.setLastPollTime(actualTime);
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
            System.out.println("Format:" + "WMIDataCollectorAgent" + " AgentConfig.xml ");
        } else {
            Logger logger = Logger.getLogger("WMIDataCollectorAgent.log");
            WMIDataCollectorAgent agent = new WMIDataCollectorAgent();
            try {
                String configFile = args[0];
                // A second argument becomes the job id only if it is numeric.
                if (args.length>1 && StringUtils.isNumeric(args[1])) {
                    agent.jobId = Integer.parseInt(args[1]);
                }
                agent.initialize(configFile);
                // Uses the agent's logger from here on, once initialize has configured it.
                logger = agent.logger;
                logger.info("WMIDataCollectorAgent:: Running main loop.");
                agent.runLoop();
                
                agent.shutdown();
                logger.info("WMIDataCollectorAgent:: completed successfully");
            } catch (Throwable ex) {
                ExceptionFormatter.logTrace(ex, logger);
            }
            
        }
    }
}
