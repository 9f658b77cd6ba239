/*
 * Represents an ICMP monitoring target as a MonitoringElement with three extra values: a note
 * (reported as the IP address), a last-status count and a failure retry interval. Configuration
 * travels as a "###"-separated string: serialize writes the parent's fields and then these three,
 * and handleMessage reads them back. updateFields merges fresh values and raises the changed flag
 * that poll checks before saving. Each cycle collects ResponseTimeSample pairs; setLastPollTime
 * starts a new cycle by clearing them, and getExtraInfo and buildStatusChange turn the current
 * state into XmlEvent messages.
 */
package com.rj.monitoringplatform;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ICMPElement extends MonitoringElement
{
  byte payload[] = null;
  // The samples are time pairs that indicate the time that the packets are sent and the time the corresponding response is received.
  ArrayList<ResponseTimeSample> samples = new ArrayList<ResponseTimeSample>();

  public ICMPElement()
  {
  }
  
  /**
   * entryStr must hold the 13 fields handleMessage expects; with any other count only active is
   * assigned here.
   */
  public ICMPElement(Boolean active, String entryStr)
  {
    this.active = active;
    handleMessage(entryStr);
  }

  public ICMPElement(Boolean active,
                     Integer objectId,
                     String name,
                     Integer timeout,
                     Integer retryCount,
                     Integer frequency,
                     Integer startMonitoringTime,
                     Integer stopMonitoringTime,
                     String note,
                     Integer lastStatus,
                     Integer interval,
                     String conditionGroupName,
                     Integer dailyStatusChangeLimit)
  {
    // The parent constructor takes ten values, so note, lastStatus and failureRetryInterval are
    // assigned here.
    super(active, objectId, name, timeout, retryCount, frequency, startMonitoringTime,stopMonitoringTime, conditionGroupName, dailyStatusChangeLimit);
    this.note = note;
    this.lastStatus = lastStatus;
    this.failureRetryInterval = interval;
  }

  @Override
  public String getHashKey()
  {
    // The key is the object id alone, so two ICMP elements with the same nObjectId share a key;
    // objectId must be set before this is called.
    return this.objectId.toString();
  }

  public static String extractObjectId(HashMap<String, String> row)
  {
    return row.get("nObjectId");
  }

  @Override
  public String getWhereClause()
  {
    return " strMonitoringMethod = 'ICMP' " + "AND nObjectId = " + this.objectId.toString();
  }

  public void updateFields(Integer objectId,
                           String name,
                           Integer timeout,
                           Integer retryCount,
                           Integer frequency,
                           Integer startMonitoringTime,
                           Integer stopMonitoringTime,
                           String note,
                           Integer lastStatus,
                           Integer interval,
                           String conditionGroupName,
                           Integer dailyStatusChangeLimit,
                           String status)
  {
    super.update(objectId,
                 name,
                 timeout,
                 retryCount,
                 frequency,
                 startMonitoringTime,
                 stopMonitoringTime,
                 conditionGroupName,
                 dailyStatusChangeLimit,
                 status);
    // compareTo runs on both the stored and the new values, so all of them must be non-null. This
    // method only ever sets changed to true and never clears it.
    if (this.note.compareTo(note) != 0)
    {
      this.note = note;
      this.changed = true;
    }
    if (this.lastStatus.compareTo(lastStatus) != 0)
    {
      this.lastStatus = lastStatus;
      this.changed = true;
    }
    if (this.failureRetryInterval.compareTo(interval) != 0)
    {
      this.failureRetryInterval = interval;
      this.changed = true;
    }
  }

  @Override
  public void poll(List<String> statements, Connection databaseConnection, DataCollectorServer server, HashMap<String, HashMap<String,String>> originalValues, String status)
  {
    if (this.changed)
    {
      // update the record in the database; the note is stored in the strIpAddr column.
      super.saveStatus(statements, databaseConnection, server, "ICMP", this.note, originalValues, status);
    }
  }

  @Override
  public String serialize()
  {
    StringBuffer sb = new StringBuffer();
    sb.append(super.serialize());
    sb.append(this.note + "###");
    sb.append(this.lastStatus.toString() + "###");
    sb.append(this.failureRetryInterval.toString());

    return(sb.toString());
  }

  @Override
  public void handleMessage(String entryStr)
  {
    // The whole array goes to the parent; only indices 10 to 12 are read here. With a wrong count
    // the fields stay as they were and only a message is printed. split drops trailing empty
    // strings, so an empty last field gives a count of 12 and the entry is rejected. A non-numeric
    // field 11 or 12 throws NumberFormatException.
    String params[] = entryStr.split("###");

    if (params.length == 13)
    {
      super.loadFromFields(params); 

      this.note = params[10];
      this.lastStatus = Integer.parseInt(params[11]);
      this.failureRetryInterval = Integer.parseInt(params[12]);
    }
    else
      System.out.println("ICMPElement::Invalid number of parameters given:" + params.length + " The number expected is 13.");
  }

  @Override
  public void setLastPollTime(Long newLastPollTime)
  {
    super.setLastPollTime(newLastPollTime);

    this.samples.clear();
    this.failureCount = 0;
    // Increments cycle once, e.g. 4 becomes 5, so the new cycle begins with no samples and a zero
    // failure count.
    this.cycle = cycle += 1;
  }

  public String buildStatusChange(String newStatus)
  {
    String results = null;

    // The comparison ignores case, so moving from "UP" to "up" returns null and leaves status as
    // it is. The message is built before status is overwritten, so it carries both the old and the
    // new value; the time is in whole epoch seconds.
    if (status.compareToIgnoreCase(newStatus) != 0)
    {
      Integer sampleTime = (int) (System.currentTimeMillis()/1000);
      String headerType = "JILROY_ChangeStatus";
      String xmlData = 
        "ICMP," + 
        objectId.toString() + "," + 
        note + "," + 
        name + "," + 
        status + "," + 
        newStatus + "," + 
        lastPollTime.toString() + "," + 
        cycle.toString() + "," + 
        sampleTime.toString();
      results = new XmlEvent(headerType, xmlData).toXml();
      status = newStatus;
    }

    return(results);
  }

  @Override
  public String getExtraInfo()
  {
    String results = null;

    // With no samples this returns null, which also keeps the ResponseTimeSample statistics from
    // dividing by zero.
    if (samples.size() > 0)
    {
      String headerType = "ICMPCycleInfo";
      Integer sampleTime = (int) (System.currentTimeMillis()/1000);
      // If the responseTime is 0.0 then the reply was never received, so don't consider this response as having any weight.
      String responding = "1.0";
      // Uses the parent's startTime and elapsedTime, e.g. 1000 and 1042 give 42.
      Long weightedResponseTime = elapsedTime - startTime;
      if (elapsedTime.longValue() == 0L)
      {
        responding = "0.0";
        weightedResponseTime = 0L;
      }

      // The statistics cover every sample in the current cycle, including any with an end time of
      // -1, which count as a duration of -1.
      String xmlData = 
        "<root>" +
        "\t<Type>ICMP</Type>" +
        "\t<DefinitionEntryName>JILROY_ICMP_RESPONSE_TIME</DefinitionEntryName>" +
        "\t<SampleTime>" + sampleTime.toString() + "</SampleTime>" + 
        "\t<HashKey>" + getHashKey() + "</HashKey>" + 
        "\t<nObjectId>" + objectId.toString() + "</nObjectId>" + 
        "\t<strIpAddr>" + note + "</strIpAddr>" + 
        "\t<nCyclesCount>" + cycle.toString() + "</nCyclesCount>" + 
        "\t<nMonitoringCountInCycle>" + lastStatus.toString() + "</nMonitoringCountInCycle>" + 
        "\t<fResponding>" + responding + "</fResponding>" + 
        "\t<lResponseTimeMs>" + weightedResponseTime.toString() + "</lResponseTimeMs>" + 
        "\t<Average>" + ResponseTimeSample.average(samples) + "</Average>" +
        "\t<Max>" + ResponseTimeSample.max(samples) + "</Max>" +
        "\t<Median>" + ResponseTimeSample.median(samples) + "</Median>" +
        "\t<StandardDeviation>" + ResponseTimeSample.standardDeviation(samples) + "</StandardDeviation>" +
        "</root>";
      results = new XmlEvent(headerType, xmlData).toXml();
    }

    return(results);
  }

  @Override
  public String getElementType()
  {
    return("IP:" + this.note);
  }


}
