/*
 * Holds one agent's settings, read from a configuration document, together with its monitoring
 * elements and a count of elements per status. The enabled flag on elements acts as a removal
 * mark: markAllDone sets it on every element, formatItemsFrom reports only elements without it,
 * and flushItems deletes and removes those still carrying it. updateCounts and resetCounts keep
 * itemCounts in step with element statuses and set changed.
 */
package com.rj.monitoringplatform;

import com.rj.common.xmlparser.Document;
import com.rj.serveragent.TargetPeer;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;

public class MonitoringConfig {

    public MonitoringConfig() {
    }
    Integer agentId = null;
    Integer schedulerId = null;
    String sqlFilteringFile = null;
    public String type = null;
    String statusChangeCommand = null;
    String statusChangeUpTrapCommand = null;
    String statusChangeDownTrapCommand = null;
    String eventCommand = null;
    String statusChangeLimitCommand = null;
    String defaultStatus = null;
    String agentName = null;
    Boolean changed = false;
    HashMap<String, MonitoringElement> items = new HashMap<String, MonitoringElement>();
    HashMap<String, Integer> itemCounts = new HashMap<String, Integer>();
    Integer cycleCount = 0;
    TargetPeer serverAgent = null;
    Integer instanceId = null;
    String description = null;


    public void loadConfig(Document settings) {
        sqlFilteringFile = settings.getValue("MonitoringSQLFilteringFile");
        // Command settings are optional and default to null, DefaultStatus and AgentName default
        // to UNKNOWN, and the other keys are read without a default.
        statusChangeCommand = settings.getValue("StatusChangeCommand", (String) null);
        statusChangeUpTrapCommand = settings.getValue("StatusChangeUpTrapCommand", (String) null);
        statusChangeDownTrapCommand = settings.getValue("StatusChangeDownTrapCommand", (String) null);
        eventCommand = settings.getValue("EventCommand", (String) null);
        statusChangeLimitCommand = settings.getValue("StatusChangeLimitCommand", (String) null);
        type = settings.getValue("Type");
        agentId = settings.getInt("AgentId");
        schedulerId = settings.getInt("SchedulerId");
        defaultStatus = settings.getValue("DefaultStatus", "UNKNOWN");
        agentName = settings.getValue("AgentName", "UNKNOWN");

    }

    public void markAllDone() {
        Iterator iterator = items.values().iterator();
        while (iterator.hasNext()) {
            ((MonitoringElement) iterator.next()).enabled = true;
        }
    }

    public String getChangeStatusName() {
        // Event names come from the type, e.g. type SNMP gives SNMPChangeStatus and SNMPEvent.
        return type + "ChangeStatus";
    }

    public String getEventName() {
        return type + "Event";
    }

    public String formatItems(String format, HashMap<String, String> statusSet) {
        return formatItemsFrom(format, statusSet, items);
    }

    public String formatItemsFrom(String format, HashMap<String, String> statusSet, HashMap<String, MonitoringElement> target) {
        StringBuffer strbuf = new StringBuffer();
        Boolean allOfThem = false;
        // DELTA, in any letter case, reports only changed elements; any other format reports all
        // of them.
        if (format.compareToIgnoreCase("DELTA") == 0) {
            allOfThem = true;
        } else {
            allOfThem = false;
        }
        for (MonitoringElement item : target.values()) {
            if (item.enabled == false) {
                if (statusSet != null) {
                    // A status from statusSet, looked up by hash key, overwrites the element's
                    // status before it is serialized.
                    String status = statusSet.get(item.getHashKey());
                    if (status != null) {
                        item.status = status;
                    }
                }
                if (allOfThem == true) {
                    if (item.changed == true) {
                        strbuf.append(item.serialize() + "\n");
                    }
                } else {
                    strbuf.append(item.serialize() + "\n");
                }
                // changed is cleared for every unmarked element in either format, so the next
                // DELTA call reports only later changes.
                item.changed = false;
            }
        }
        return strbuf.toString();
    }

    public String flushItems(Connection connection) {
        String strbuf = "";
        String[] keys = {};
        // Iterating over a copy of the keys lets elements be removed from the map inside the loop
        // without a ConcurrentModificationException.
        for (String itemKey : items.keySet().toArray(keys)) {
            MonitoringElement mo = items.get(itemKey);
            // A null enabled flag is skipped, not treated as a mark.
            if (mo.enabled != null && mo.enabled == true) {
                mo.deleteStatus(connection);
                items.remove(itemKey);
                strbuf += mo.serialize() + "\n";
            }
        }
        return strbuf;
    }

    public void resetCounts() {
        itemCounts = new HashMap<String, Integer>();
        for (MonitoringElement item : items.values()) {
            updateCounts(null, item.status);
        }
    }

    public void updateCounts(String oldStatus, String newStatus) {
        changed = true;
        // Moves one element from the old status count to the new one, e.g. {Up=3} with Up to Down
        // gives {Up=2, Down=1}; a count that reaches 0 stays in the map and an unknown old status
        // is ignored.
        if (oldStatus != null && itemCounts.containsKey(oldStatus)) {
            Integer temp = itemCounts.get(oldStatus);
            temp--;
            itemCounts.put(oldStatus, temp);
        }
        if (newStatus != null) {
            if (itemCounts.containsKey(newStatus)) {
                Integer temp = itemCounts.get(newStatus);
                temp++;
                itemCounts.put(newStatus, temp);
            } else {
                itemCounts.put(newStatus, 1);
            }
        }
    }
}
