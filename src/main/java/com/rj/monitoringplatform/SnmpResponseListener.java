/*
 * Handles asynchronous SNMP replies for the SNMP agent: each reply or timeout is added to the
 * shared responses list, the agent is asked to process the list, and the outcome is logged.
 */
package com.rj.monitoringplatform;

import java.util.ArrayList;

import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;

public class SnmpResponseListener implements ResponseListener {

    SNMPDataCollectorAgent agent = null;
    ArrayList<ResponseEvent> responses = null;

    public SnmpResponseListener(SNMPDataCollectorAgent agent, ArrayList<ResponseEvent> responses) {
        this.agent = agent;
        this.responses = responses;
    }

    @Override
    public void onResponse(ResponseEvent event) {
        Snmp snmp = null;
        // Get the snmp object from the event
        snmp = (Snmp) event.getSource();
        // Cancel the request; the current response is still handled below
        snmp.cancel(event.getRequest(), this);

        responses.add(event);

        // Errors from checkResponses are swallowed so the response is still logged.
        try {
            agent.checkResponses();
        } catch (Exception e) {
        }
        if (event.getResponse() != null) {
            agent.logger.info(
                    "Received response PDU is: " + event.getResponse() + " from:" + event.getPeerAddress().toString());
        } else {
            // A null response means the request timed out; its user object is cast to
            // SNMPMonitoredElement to name the target in the log.
            SNMPMonitoredElement element = (SNMPMonitoredElement) event.getUserObject();
            agent.logger.info("request timed out for IP:" + element.note + " OID_KEY:" + element.ifIndex);
        }

    }

}
