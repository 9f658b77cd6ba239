/*
 * Describes one SNMP v1 trap filter made of an agent address mask, a community, an enterprise,
 * generic and specific trap types, and an optional variable-binding test; each criterion may be
 * "*" to match anything. matches applies the criteria in order and skips the remaining comparisons
 * once one fails. forwardTrap wraps a trap's raw bytes in a Jilroy_ForwardTrap XmlEvent aimed at
 * the host and port taken from forwardTarget. Configuration round-trips through serialize and
 * handleMessage as twelve "###"-separated fields, and updateConfig merges fresh values and sets
 * changed when any of them differs. poll and setLastPollTime are empty, so the polling path has no
 * effect on this element.
 */
package com.rj.monitoringplatform;

import com.prisator.Base64Codec;
import com.prisator.NetAddressUtilities;

import java.nio.ByteBuffer;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.snmp4j.PDUv1;
import org.snmp4j.smi.VariableBinding;

public class SnmpTrapElement extends MonitoringElement
{
  static Integer maxBufferSize = 64000;

  // These fields will be used to match an incoming trap against the filtering criteria.
  public String agentAddress = null;
  String community = null;
  String enterprise = null;
  String genericTrapType = null;
  String specificTrapType = null;
  String varOid = null;
  String varOperator = null;
  String varValue = null;
  String forwardTarget = null;

  public SnmpTrapElement()
  {
  }
  
  public SnmpTrapElement(Boolean active, String entryStr)
  {
    this.active = active;
    handleMessage(entryStr);
  }

  /**
   * Of the parent's fields, only the start and stop times and the condition group are assigned
   * here; objectId, name and the others are not.
   */
  public SnmpTrapElement(Boolean active,
                         String targetTrapReceiver,
                         String targetCommunity,
                         String enterprise,
                         String genericTrapType,
                         String specificTrapType,
                         String varOid,
                         String varOperator,
                         String varValue,
                         String forwardTarget,
                         Integer startMonitoringTime,
                         Integer stopMonitoringTime,
                         String conditionGroupName)
  {
    this.active = active;
    this.agentAddress = targetTrapReceiver;
    this.community = targetCommunity;
    this.enterprise = enterprise;
    this.genericTrapType = genericTrapType;
    this.specificTrapType = specificTrapType;
    this.varOid = varOid;
    this.varOperator = varOperator;
    this.varValue = varValue;
    this.forwardTarget = forwardTarget;
    this.startMonitoringTime = startMonitoringTime;
    this.stopMonitoringTime = stopMonitoringTime;
    this.conditionGroupName = conditionGroupName;
  }

  public void updateConfig(String targetTrapReceiver,
                           String targetCommunity,
                           String enterprise,
                           String genericTrapType,
                           String specificTrapType,
                           String varOid,
                           String varOperator,
                           String varValue,
                           String forwardTarget,
                           Integer startMonitoringTime,
                           Integer stopMonitoringTime,
                           String conditionGroupName)
  {
    // agentAddress has no null guard, so it must already be set. For every other field a null
    // stored value always counts as a change. compareTo throws NullPointerException when a new
    // value is null and the stored value is not, so the new values must be non-null.
    if (this.agentAddress.compareTo(targetTrapReceiver) != 0)
    {
      this.agentAddress = targetTrapReceiver;
      this.changed = true;
    }

    if (this.community == null ||
        this.community.compareTo(targetCommunity) != 0)
    {
      this.community = targetCommunity;
      this.changed = true;
    }

    if (this.enterprise == null ||
        this.enterprise.compareTo(enterprise) != 0)
    {
      this.enterprise = enterprise;
      this.changed = true;
    }

    if (this.genericTrapType == null ||
        this.genericTrapType.compareTo(genericTrapType) != 0)
    {
      this.genericTrapType = genericTrapType;
      this.changed = true;
    }

    if (this.specificTrapType == null ||
        this.specificTrapType.compareTo(specificTrapType) != 0)
    {
      this.specificTrapType = specificTrapType;
      this.changed = true;
    }

    if (this.varOid == null ||
        this.varOid.compareTo(varOid) != 0)
    {
      this.varOid = varOid;
      this.changed = true;
    }

    if (this.varOperator == null ||
        this.varOperator.compareTo(varOperator) != 0)
    {
      this.varOperator = varOperator;
      this.changed = true;
    }

    if (this.varValue == null ||
        this.varValue.compareTo(varValue) != 0)
    {
      this.varValue = varValue;
      this.changed = true;
    }

    if (this.forwardTarget == null ||
        this.forwardTarget.compareTo(forwardTarget) != 0)
    {
      this.forwardTarget = forwardTarget;
      this.changed = true;
    }

    if (this.startMonitoringTime == null ||
        this.startMonitoringTime.compareTo(startMonitoringTime) != 0)
    {
      this.startMonitoringTime = startMonitoringTime;
      this.changed = true;
    }

    if (this.stopMonitoringTime == null ||
        this.stopMonitoringTime.compareTo(stopMonitoringTime) != 0)
    {
      this.stopMonitoringTime = stopMonitoringTime;
      this.changed = true;
    }

    if (this.conditionGroupName == null ||
        this.conditionGroupName.compareTo(conditionGroupName) != 0)
    {
      this.conditionGroupName = conditionGroupName;
      this.changed = true;
    }
  }

  @Override
  public String getWhereClause()
  {
    // Returns an empty clause because a trap filter carries no objectId and poll never saves it.
    return("");
  }

  @Override
  public String getHashKey()
  {
    // Built only from the matching criteria. Entries that differ only in forwardTarget, startMonitoringTime,
    // stopMonitoringTime or conditionGroupName get the same key. Null fields appear as "null".
    return(agentAddress + ":" +
           community + ":" +
           enterprise + ":" + 
           genericTrapType + ":" + 
           specificTrapType + ":" +
           varOid + ":" + 
           varOperator + ":" + 
           varValue);
  }

  public Boolean matches(String community, PDUv1 trap)
  {
    Boolean results = true;

    // Check that the targetTrapReceiver value matches.
    if (agentAddress.compareToIgnoreCase("*")!= 0 &&
        !NetAddressUtilities.isIpInMask(trap.getAgentAddress().getInetAddress().getHostAddress(), agentAddress))
      results = false;

    // Check the community.
    if (results && this.community.compareToIgnoreCase("*") != 0 && 
        this.community.compareTo(community) != 0)
      results = false;

    // Now check the enterprise.
    if (results && enterprise.compareTo("*") != 0 && 
        enterprise.compareTo(trap.getEnterprise().toString()) != 0)
      results = false;

    // Now check the generic trap type.
    Integer trapType = trap.getGenericTrap(); 
    // Trap types are compared as decimal text, so a filter value of "6" matches a generic trap of
    // 6, but "06" does not.
    if (results && genericTrapType.compareToIgnoreCase("*") != 0 && 
        genericTrapType.compareTo(trapType.toString()) != 0)
      results = false;

    // Now check the specific trap type.
    trapType = trap.getSpecificTrap(); 
    if (results && specificTrapType.compareToIgnoreCase("*") != 0 && 
        specificTrapType.compareTo(trapType.toString()) != 0)
      results = false;

    // Now check the VBs.
    if (results && varOid.compareToIgnoreCase("*") != 0 && !matchesVarBindings(trap))
      results = false;

    return(results);
  }

  Boolean matchesVarBindings(PDUv1 trap)
  {
    Boolean results = false;
    Boolean vbMatch = false;

    Vector vbs = trap.getVariableBindings();
    // The loop stops at the first binding that passes. Only bindings whose OID text equals varOid
    // (ignoring case) are tested: "EQ" needs the value text to equal varValue exactly, and "NE"
    // needs it to differ. Any other operator never matches. This includes null and the text "null"
    // that handleMessage produces for a serialized null, and in those cases the trap is rejected.
    // If no binding carries varOid, the result is false.
    for (Integer l = 0; l < vbs.size() && ! vbMatch; l++)
    {
      VariableBinding vb = (VariableBinding) vbs.get(l);
      if (vb.getOid().toString().compareToIgnoreCase(varOid) == 0)
      {
        if (varOperator != null)
        {
          if (varOperator != null && varOperator.compareToIgnoreCase("EQ") == 0 &&
              vb.getVariable().toString().compareTo(varValue) == 0)
            vbMatch = true;
          if (varOperator != null && varOperator.compareToIgnoreCase("NE") == 0 &&
              vb.getVariable().toString().compareTo(varValue) != 0)
            vbMatch = true;
        }
      }
    }

    return(vbMatch);
  }

  @Override
  public void poll(List<String> statements, Connection databaseConnection, DataCollectorServer server, HashMap<String, HashMap<String,String>> originalValues, String status)
  {
  }

  @Override
  public String serialize()
  {
    StringBuffer sb = new StringBuffer();
    // Each field ends with "###". handleMessage's split drops the final empty field, so it sees
    // exactly 12. Null strings round-trip as the text "null". startMonitoringTime and stopMonitoringTime must be
    // non-null.
    sb.append(this.agentAddress + "###");
    sb.append(this.community + "###");
    sb.append(this.enterprise + "###");
    sb.append(this.genericTrapType + "###");
    sb.append(this.specificTrapType + "###");
    sb.append(this.varOid + "###");
    sb.append(this.varOperator + "###");
    sb.append(this.varValue + "###");
    sb.append(this.forwardTarget + "###");
    sb.append(this.startMonitoringTime.toString() + "###");
    sb.append(this.stopMonitoringTime.toString() + "###");
    sb.append(this.conditionGroupName + "###");

    return(sb.toString());
  }
  
  @Override
  public void handleMessage(String entryStr)
  {
    // Field order mirrors serialize. Because split drops trailing empty strings, an empty
    // conditionGroupName yields 11 fields, so the entry is rejected with only a printed message. A
    // non-numeric field 9 or 10 throws NumberFormatException.
    String params[] = entryStr.split("###");

    if (params.length == 12)
    {
      this.agentAddress = params[0];
      this.community = params[1];
      this.enterprise = params[2];
      this.genericTrapType = params[3];
      this.specificTrapType = params[4];
      this.varOid = params[5];
      this.varOperator = params[6];
      this.varValue = params[7];
      this.forwardTarget = params[8];
      this.startMonitoringTime = Integer.parseInt(params[9]);
      this.stopMonitoringTime = Integer.parseInt(params[10]);
      this.conditionGroupName = params[11];
    }
    else
      System.out.println("SNMPTrapMonitoredElement::Invalid number of parameters given:" + params.length + " The number expected is 12.");
  }

  @Override
  public void setLastPollTime(Long newLastPollTime)
  {
  }

  public String forwardTrap(ByteBuffer incomingBuffer)
  {
    String results = null;

    String headerType = "Jilroy_ForwardTrap";

    String targetHost = "127.0.0.1";
    String targetPort = "162";

    // forwardTarget must be non-null. Its index 0 is ignored, index 1 is the host and index 2 the
    // port. For example, "x:H:1162" gives host H and port 1162, "x:H" keeps port 162, and "x"
    // alone keeps both defaults.
    String portSplitter[] = forwardTarget.split(":");
    if (portSplitter.length > 1)
    {
      targetHost = portSplitter[1];
      if (portSplitter.length > 2)
        targetPort = portSplitter[2];
    }

    String xmlData = "<root>" +
                     "\t<TargetAddress>" + targetHost + "</TargetAddress>" +
                     "\t<TargetPort>" + targetPort + "</TargetPort>" +
                     "\t<DefinitionEntryName>" + this.conditionGroupName + "</DefinitionEntryName>" +
                     "\t<Buffer>" + Base64Codec.encode(incomingBuffer.array(), 0, incomingBuffer.position()) + "</Buffer>" +
                     "</root>";

    results = new XmlEvent(headerType, xmlData).toXml();

    return(results);
  }

  @Override
  public String getElementType()
  {
    return("getname() not yet implemented.");
  }


}
