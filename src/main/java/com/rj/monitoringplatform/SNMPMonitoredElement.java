package com.rj.monitoringplatform;

import com.prisator.StringUtils;
import com.rj.common.snmp.MaxOidFinder;
import com.rj.common.snmp.SNMPHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

/**
 * This class encapsulates the processing logic and data structures required for the monitoring of SNMP services.
 */

public class SNMPMonitoredElement extends MonitoringElement
{
	/**
	 * The request PDU size limit is in bytes.
	 */
	static Integer DEFAULT_MAX_PDU_SIZE = 64000;
	static Integer DEFAULT_MAX_OIDS_PER_REQUEST = 10;
	
	// Pseudo private members themselves.
	Integer snmpVersion = null;
	
	String community = null;
	String userName = null;
	String entryName = null;
	public String oidType = null;
	Integer maxPduSize = DEFAULT_MAX_PDU_SIZE;

	Integer maxOidsPerRequest = DEFAULT_MAX_OIDS_PER_REQUEST;
	
	String oidValue = null;
	String ifIndex = null;
	String fieldDescription = null;
	public Integer sendTimeSec = null;
	/**
	 * One PDU and one target are reused for every request of this element. prepareRequest clears
	 * the PDU first.
	 */
	PDU pdu = new PDU();
	CommunityTarget target = new CommunityTarget();
	/**
	 * This is set while a version one table walk is still returning rows under its root.
	 */
	Boolean hasPendingValues = false;
	Integer sequence = 0;

	// This is a map for the values retrieved from snmp requests. The combination of the objectId,
	// ip address, oidValue and ifIndex provides a unique key for this object in the process memory.
	HashMap<String, String> oidValues = new HashMap<String,String>();
	
	public SNMPMonitoredElement()
	{
		super();
	}

	public SNMPMonitoredElement(Boolean active, String data)
	{
		super();
		this.active = active;

		// handleMessage builds the target once it has restored the fields the target reads.
		handleMessage(data);
		this.lastStatus = 1;
		this.failureRetryInterval = 0;
					
	}
	
	public SNMPMonitoredElement(
			Boolean active, Integer objectId, String name,
			Integer timeout, Integer retryCount, Integer frequency,
			Integer startMonitoringTime, Integer stopMonitoringTime, String note, String conditionGroupName,
			Integer dailyStatusChangeLimit, Integer version, String community, String remoteUser,
			String entryName, String oidType, String oidValue,  String ifIndex, 
			String fieldDescription, Integer maxOidsPerRequest, Integer maxRequestsPerAddress, Integer ifIndexNumber)
	{
		super(active, objectId, name, timeout, retryCount, frequency, startMonitoringTime, stopMonitoringTime, conditionGroupName, dailyStatusChangeLimit);
		this.note = note;
		this.snmpVersion = version;
		this.community = community;
		this.userName = remoteUser;
		this.entryName = entryName;
		this.oidType = oidType;
		this.oidValue = oidValue;
		this.ifIndex = ifIndex;
		this.fieldDescription = fieldDescription;
		this.maxOidsPerRequest = maxOidsPerRequest;
		// maxRequestsPerAddress is kept in lastErrorCode and ifIndexNumber in sequence. serialize and
		// handleMessage use the same slots.
		this.lastErrorCode = maxRequestsPerAddress;
		this.sequence = ifIndexNumber;
		this.lastStatus = 1;
		this.failureRetryInterval = 0;
		
		// This must come last: configureTarget reads note, community, version, retryCount and
		// timeout.
		configureTarget();
	}

	private void configureTarget()
	{
		// Set a number of the ip specific fields.
		this.target.setCommunity(new OctetString(this.community));
		SNMPHandler.setSnmpVersion(this.snmpVersion, this.target);
		
		// note holds the device address. Without an explicit port, 161 is used, so "host" becomes
		// "udp:host/161".
		String ipAddr = this.note;
		if(ipAddr.indexOf("/") == -1)
		{
			ipAddr += "/161";
		}
		
		Address targetAddress = GenericAddress.parse("udp:" + ipAddr);
		this.target.setAddress(targetAddress);
		this.target.setMaxSizeRequestPDU(this.maxPduSize);
		this.target.setRetries(this.retryCount);
		// The timeout is in seconds and the target takes milliseconds, for example 5 gives 5000.
		this.target.setTimeout(this.timeout * 1000);		
	}
	
	@Override
	public String getHashKey()
	{
		// The layout objectId:ip:oidValue:ifIndex must match buildHashKey, so that in-memory
		// elements and database rows give the same key.
		return this.objectId.toString() + ":" + this.note + ":" + this.oidValue + ":" + this.ifIndex; 
	}

	static public String buildHashKey(HashMap<String, String> fields)
	{
		// Example: nObjectId 7, strOIDValue "1.3.6.1.2.1.2.2.1.8", strOIDKey "3" gives
		// "7:<ip>:1.3.6.1.2.1.2.2.1.8:3". A missing field appears as "null".
		return fields.get("nObjectId") + ":" + fields.get("strIpAddr") + ":" + fields.get("strOIDValue") + ":" + fields.get("strOIDKey"); 
	}
	
	@Override
	public String getWhereClause()
	{
		// There is no constraint on the value of the ip address.
		return " strMonitoringMethod = 'SNMP' AND nObjectId = " + this.objectId.toString() + " AND nIfIndex = " + toSqlNumber(this.ifIndex);
	}

	private static String toSqlString(String value)
	{
		// Single quotes are doubled, so it's becomes 'it''s'. A null value becomes the quoted text
		// 'null'.
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	private static String toSqlNumber(String value)
	{
		// Only an optional minus sign followed by digits passes, after trimming, so " 12 " gives
		// 12. Anything else, including null, gives NULL.
		if(value != null && value.trim().matches("-?\\d+"))
		{
			return value.trim();
		}
		return "NULL";
	}

	public void applyChanges(Integer objectId, String name, Integer timeout, 
			Integer retryCount, Integer frequency, Integer startMonitoringTime, 
			Integer stopMonitoringTime, String note, String conditionGroupName, Integer dailyStatusChangeLimit,
			String status, Integer version, String community, String remoteUser, String entryName, 
	          String oidType, String oidValue, String ifIndex, 
	          String fieldDescription, Integer maxOidsPerRequest, Integer maxRequestsPerAddress, Integer ifIndexNumber)
	{
		// Any modified property sets the "changed" flag, which is handled when the element is next polled.
		super.update(objectId, name, timeout, retryCount, frequency, startMonitoringTime, stopMonitoringTime, conditionGroupName, dailyStatusChangeLimit, status);

		// note has no null guard here, so both the current and the new note are expected to be non-null.
		if(this.note.compareTo(note) != 0)
		{
			this.note = note;
			this.changed = true;
		}

		// A null current value always counts as a change, even when the new value is null as well.
		if(this.snmpVersion == null || this.snmpVersion.compareTo(version) != 0)
		{
			this.snmpVersion = version;
			this.changed = true;
		}

		if(this.community == null || this.community.compareTo(community) != 0)
		{
			this.community = community;
			this.changed = true;
		}

		if(this.userName == null || this.userName.compareTo(remoteUser) != 0)
		{
			this.userName = remoteUser;
			this.changed = true;
		}

		if(this.entryName == null || this.entryName.compareTo(entryName) != 0)
		{
			this.entryName = entryName;
			this.changed = true;
		}

		if(this.oidType == null || this.oidType.compareTo(oidType) != 0)
		{
			this.oidType = oidType;
			this.changed = true;
		}
		
		if(this.oidValue == null || this.oidValue.compareTo(oidValue) != 0)
		{
			this.oidValue = oidValue;
			this.changed = true;
		}
		
		if(this.ifIndex == null || this.ifIndex.compareTo(ifIndex) != 0)
		{
			this.ifIndex = ifIndex;
			this.changed = true;
		}
		
		if(this.fieldDescription == null || this.fieldDescription.compareTo(fieldDescription) != 0)
		{
			this.fieldDescription = fieldDescription;
			this.changed = true;
		}
	
		if(this.maxOidsPerRequest == null || this.maxOidsPerRequest.compareTo(maxOidsPerRequest) != 0)
		{
			this.maxOidsPerRequest = maxOidsPerRequest;
			this.changed = true;
		}
		
		if(this.lastErrorCode == null || this.lastErrorCode.compareTo(maxRequestsPerAddress) != 0)
		{
			this.lastErrorCode = maxRequestsPerAddress;
			this.changed = true;
		}
		
		if(this.sequence == null || this.sequence.compareTo(ifIndexNumber) != 0)
		{
			this.sequence = ifIndexNumber;
			this.changed = true;
		}

		configureTarget();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void poll(List<String> statements, Connection databaseConnection,
			DataCollectorServer server, HashMap<String, HashMap<String, String>> originalValues, String status)
	{
		// First check if this item has been marked as having been changed.
		if(this.changed)
		{
			// Currently we only monitor interface status changes
			if(this.entryName.compareToIgnoreCase("JILROY_IF_STATUS") == 0)
			{
				HashMap objectSearch = new HashMap();
				objectSearch.put("strHashKey", toSqlString(this.getHashKey()));
				HashMap uniqueValues = new HashMap();
				uniqueValues.put("strIpAddr", toSqlString(this.note));
				uniqueValues.put("nIfIndex", toSqlNumber(ifIndex));
				super.saveStatus(statements, databaseConnection, server, "SNMP", objectSearch, uniqueValues, uniqueValues, 
						         originalValues, status);
			}
		}
	}
	
	
	@Override
	public String serialize()
	{
		StringBuffer returnValue = new StringBuffer();
		returnValue.append(super.serialize());
		returnValue.append(this.note + "###");
		// snmpVersion, maxOidsPerRequest, lastErrorCode and sequence must be non-null. The field order
		// must match the indexes 10 to 21 read by handleMessage.
		returnValue.append(this.snmpVersion.toString() + "###");
		
		returnValue.append(this.community + "###");
		returnValue.append(this.userName + "###");
		returnValue.append(this.entryName + "###");
		returnValue.append(this.oidType + "###");
		returnValue.append(this.oidValue + "###");
		returnValue.append(this.ifIndex + "###");
		returnValue.append(this.fieldDescription + "###");
		
		returnValue.append(this.maxOidsPerRequest.toString() + "###");
		returnValue.append(this.lastErrorCode.toString() + "###");
		returnValue.append(this.sequence.toString());
		
		return returnValue.toString();
	}
	
	@Override
	public void handleMessage(String message)
	{
		// String.split drops trailing empty strings. The last field is an integer and is never
		// empty, so the count stays at 22. No text field may contain "###", or the indexes shift.
		// Null strings come back as the literal text "null".
		String[] split = message.split("###");
		
		// The base fields take indexes 0 to 9. With any other count the message is only logged and
		// all fields keep their previous values.
		if(split.length == 22)
		{
			super.loadFromFields(split);
			this.note = split[10];
			this.snmpVersion = Integer.parseInt(split[11]);
			
			// Restores the fields written by serialize().
			this.community = split[12];
			this.userName = split[13];
			this.entryName = split[14];
			this.oidType = split[15];
			this.oidValue = split[16];
			this.ifIndex = split[17];
			this.fieldDescription = split[18];
			
			this.maxOidsPerRequest = Integer.parseInt(split[19]);
			this.lastErrorCode = Integer.parseInt(split[20]);
			this.sequence = Integer.parseInt(split[21]);
			configureTarget();
		}
		else
		{
			// The message does not hold the expected number of fields.
			System.out.println("SNMPMonitoredElement::Invalid number of parameters given:" + split.length + " The number expected is 22.");
		}
	}

	// Overridden to reset the number of failures.
	@Override
	public void setLastPollTime(Long datePolled)
	{
		super.setLastPollTime(datePolled);

		// A recorded poll time clears the failure count and advances the cycle counter used in
		// events and cycle records.
		this.failureCount = 0;
		
		// Increment the cycle counter.
		this.cycle++;
	}
	
	public String joinOid(String baseOid, String suffix)
	{
		// Joins an oid with a suffix, adding a dot separator where needed. If the suffix is missing,
		// empty or "null" the base is returned unchanged.
		String returnValue = baseOid;
		
		// The "null" test covers an ifIndex that went through serialize as null and came back as
		// that text. Example: "1.3.6.1.2.1.2.2.1.8" with "3" gives "1.3.6.1.2.1.2.2.1.8.3". A base
		// that already ends in "." gets no second dot.
		if(suffix != null && !StringUtils.isBlank(suffix) && suffix.compareToIgnoreCase("null") != 0 )
		{
			if(baseOid.length() > 0 && baseOid.substring(baseOid.length() - 1).compareToIgnoreCase(".") != 0)
			{
				baseOid += ".";
			}
			
			returnValue = baseOid + suffix;
		}
		
		return returnValue;
	}
	
	public String extractSuffix(HashMap<String,String> source, String prefix)
	{
		// This method returns the first postfix it finds in the collection supplied given the prefix to match on.
		String returnValue = null;
		for (String key : source.keySet()) 
		{
			if(key.indexOf(prefix) == 0)
			{
				// The extra 1 skips the dot after the prefix. HashMap order is unspecified, so
				// with several matches the one returned is arbitrary.
				returnValue = key.substring(prefix.length() + 1);
				break;
			}
		}
		
		return returnValue;
	}
	
	// This method builds up a collection of oid suffixes from oid matches to the given prefix. The values are added to the resulting map
	// as the keys. The values are always the number 1.
	public HashMap <String, Integer> indexSuffixes(HashMap<String,String> source, String prefix)
	{
		HashMap <String, Integer> returnValue = new HashMap <String, Integer>();
		for (String key : source.keySet()) 
		{
			if(key.indexOf(prefix) == 0)
			{
				// Suffixes that occur more than once collapse into one key.
				returnValue.put(key.substring(prefix.length() + 1), 1);
			}
		}
		
		return returnValue;
	}
	
	public Integer addVariableBindings(PDU requestPdu)
	{
		// Adds the variables to be retrieved to the request.
		Integer numberAdded = 0;

		// Fields, and tables without pending values, request each configured root oid.
		if(this.oidType.compareToIgnoreCase("Field") == 0 || !hasPendingValues)
		{
			// oidValue may hold several roots separated by "#", and each is joined with ifIndex.
			// Only this branch counts bindings, so a table continuation returns 0 even though one
			// binding was added.
			String[] oidRoots = this.oidValue.split("#");
			
			for(String root : oidRoots)
		    {
				String fullOid = joinOid(root, this.ifIndex);
				requestPdu.add(new VariableBinding(new OID(fullOid)));
				numberAdded++;
		    }
		}
		else
		{
			// Continue the table retrieval from the highest oid received so far.
			if(this.oidValues != null && this.oidValues.size() > 0)
			{
				String maxOid = MaxOidFinder.highestOid(this.oidValues);
				requestPdu.add(new VariableBinding(new OID(maxOid)));
			}
			else
			{
				// If no values are held the flag is cleared and the entire table is retrieved the next time
				this.hasPendingValues = false;
			}
		}
		
		if(this.oidType.compareToIgnoreCase("Field") == 0)
		{
			// A field is read with a direct GET of each joined oid.
			requestPdu.setType(PDU.GET);
		}
		
		if(this.oidType.compareToIgnoreCase("Table") == 0)
		{
			if(this.snmpVersion == 1)
			{
				pdu.setType(PDU.GETNEXT);
			}
			else
			{
				pdu.setType(PDU.GETNEXT);
			}
		}
		
		return numberAdded;
	}

	public Integer prepareRequest()
	{
		Integer returnValue = 0;
		
		// This removes the bindings of the previous request before new ones are added.
		pdu.clear();
		returnValue = addVariableBindings(this.pdu);
		
		return returnValue;
	}
	
	public SNMPMonitoredElement findByOid(VariableBinding binding)
	{
		SNMPMonitoredElement returnValue = null;
		
		OID targetOid = binding.getOid();
		
		for(MonitoringElement element : this.children)
		{
			SNMPMonitoredElement child = (SNMPMonitoredElement) element;
			
			String[] oidRoots = StringUtils.split(child.oidValue, "#");
			
			for(String root : oidRoots)
		    {
			    // Matching follows this element's oidType, not the child's. For "Table", the first
			    // root of every child matches, so the result is always the last child.
			    if(this.oidType.compareToIgnoreCase("Field") == 0)
		    	{
			    	String fullOid = child.joinOid(root, child.ifIndex);
			    	
			    	if(targetOid.toString().compareToIgnoreCase(fullOid) == 0)
			    	{
			    		returnValue = child;
			    		// This break leaves only the root loop. The loop over children keeps
			    		// going, so a later matching child replaces the earlier one and the last
			    		// match in the list is returned. It returns null when no child matches.
			    		break;
			    	}
		    	}
			    else if(this.oidType.compareToIgnoreCase("Table") == 0)
		    	{
			    	// The type determines the matching criteria used. 
			    	//There are two types for an snmp monitoring object: field and table. A field monitored  
			    	//service will pick up on the last matching value in the list. A table monitored object 
			    	//will always pick up the last one in the list sent.
		    		returnValue = child;
		    		break;
		    	}
			    
			    if(returnValue != null)
			    {
			    	break;
			    }
		    }
		}
			
		return returnValue;
	}

	/**
	 * Only a version one table can return false, while its bindings stay under the root plus
	 * ifIndex. The flag set on this element makes the next addVariableBindings continue from the
	 * highest oid held. The result reflects the last binding in the response.
	 */
	public Boolean processResponse(PDU responsePdu)
	{
		// The return value tells whether the retrieval has completed.
		Boolean returnValue = true;
		
		Vector<? extends VariableBinding> list = responsePdu.getVariableBindings();
		
		for(VariableBinding binding : list)
		{
			SNMPMonitoredElement element = findByOid(binding);
			SNMPMonitoredElement child = element;
			
			// Handle case where the request was for a scalar.
			if(child.oidType.compareToIgnoreCase("Field") == 0)
			{
				Boolean hexAsString = true;
				String bindingValue = SNMPHandler.valueToString(binding, hexAsString);
    			child.oidValues.put(binding.getOid().toString(), bindingValue);
			}
			else if(child.oidType.compareToIgnoreCase("Table") == 0 && child.snmpVersion != 1)
			{
				// Handle case of table and version greater than one snmp. This is essentially the same as above.
				Boolean hexAsString = true;
				String bindingValue = SNMPHandler.valueToString(binding, hexAsString);
				child.oidValues.put(binding.getOid().toString(), bindingValue);
			}
			else
			{
				// Handle case of table and version one snmp, and of any other type.
				System.out.println("zzzzzzzzzz" + binding.toString());
				if(binding.getOid().startsWith(new OID(child.oidValue + child.ifIndex)))
				{
					Boolean hexAsString = true;
					String bindingValue = SNMPHandler.valueToString(binding, hexAsString);
					child.oidValues.put(binding.getOid().toString(), bindingValue);
					returnValue = false;
					this.hasPendingValues = true;
				}
				else
				{
					returnValue = true;
					this.hasPendingValues = false;
				}
			}
		}
		
		return returnValue;
	}
	
	// Returns the value stored for the oid, preferring the scalar instance (oid + ".0") when present.
	public String getScalarValue(HashMap<String,String> collection, String oid)
	{
		String returnValue = null;
		
		if(collection.containsKey(oid))
		{
			returnValue = collection.get(oid);
		}

		// The ".0" instance wins when both keys are present. The result is null when neither is
		// held.
		if(collection.containsKey(oid + ".0"))
		{
			returnValue = collection.get(oid + ".0");
		}
		
		return returnValue;
	}
	
	/**
	 * Children without a status change add an empty string.
	 */
	public String buildStatusMessages()
	{
		StringBuffer returnValue = new StringBuffer();
		
		for(MonitoringElement element : this.children)
		{
			SNMPMonitoredElement child = (SNMPMonitoredElement) element;
			returnValue.append(this.buildStatusMessage(child));
		}
		
		return returnValue.toString();
	}
	
	public String buildStatusMessage(SNMPMonitoredElement child)
	{
		String returnValue = "";

		// Interface monitoring is handled as a special type. The interface status combines the admin status
		// (1.3.6.1.2.1.2.2.1.7 + ifIndex) and the operational status (1.3.6.1.2.1.2.2.1.8 + ifIndex). With the
		// admin status up, an operational status of 1, 2 or 3 gives UP, ADMIN_DOWN or TESTING; otherwise the
		// status is DOWN.
		String newStatus = "DOWN";

		if(child.entryName.compareToIgnoreCase("JILROY_IF_STATUS") == 0)
		{
			// If the item changes from one of the valid states to the other then an event is fired. 
			String adminStatusOid = "1.3.6.1.2.1.2.2.1.7." + child.ifIndex;
			String operStatusOid = "1.3.6.1.2.1.2.2.1.8." + child.ifIndex;

			String adminStatus = child.getScalarValue(child.oidValues, adminStatusOid);
			String operStatus = child.getScalarValue(child.oidValues, operStatusOid);

			// A missing admin or operational value gives DOWN, as does an admin status other than
			// "1". The values are compared as exact strings.
			if((adminStatus != null) && operStatus != null)
			{
				if(adminStatus.compareTo("1") == 0)
				{
					if(operStatus.compareTo("1") == 0)
					{
						newStatus = "UP";
					}

					if(operStatus.compareTo("2") == 0)
					{
						newStatus = "ADMIN_DOWN";
					}

					if(operStatus.compareTo("3") == 0)
					{
						newStatus = "TESTING";
					}
				}
				else
				{
					newStatus = "DOWN";
				}
			}
			else
			{
				newStatus = "DOWN";
			}

			// An event is produced only on a change, and status is then updated so the same state
			// is not reported again. child.status must be non-null.
			if(child.status.compareToIgnoreCase(newStatus) != 0)
			{
				String entryName = "JILROY_ChangeStatus";
				// Unix seconds, truncated to int.
				Integer sampleTime = (int)(System.currentTimeMillis() / 1000); 
				
				// This is a comma-separated list: type, objectId, ip, name, old status, new
				// status, lastPollTime, cycle, sample time, ifIndex, description. A comma inside
				// any value shifts the later fields.
				String parameters = "SNMP," + child.objectId.toString() + "," + child.note + "," + child.name + "," + 
									child.status + "," + newStatus + "," + child.lastPollTime.toString() + "," +
									child.cycle.toString() + "," + sampleTime.toString() + "," + child.ifIndex + "," +
									child.fieldDescription;
				
				XmlEvent event = new XmlEvent(entryName, parameters);
				returnValue = event.toXml();
				
				// Reset the status locally to the new state. 
				child.status = newStatus;
			}
		}
		else
		{
			if(child.oidType.compareToIgnoreCase("Field") == 0)
			{
				// First get the value that may be associated with the field.
				String compareValue = getScalarValue(child.oidValues, child.joinOid(child.oidValue, child.ifIndex));				
				
				if(child.status.compareToIgnoreCase(compareValue) != 0)
				{
					String entryName = child.entryName;
					Integer sampleTime = (int)(System.currentTimeMillis() / 1000); 
					
					String parameters =  "SNMP," + child.objectId.toString() + "," + child.note + "," + child.name + "," + child.status + "," + compareValue +
										"," +   child.lastPollTime.toString() + "," + child.cycle.toString() + "," + sampleTime.toString() + "," + 
											child.ifIndex + "," + child.fieldDescription;
					
					XmlEvent event = new XmlEvent(entryName, parameters);
					returnValue = event.toXml();
					
					// Reset the status locally to the new state. 
					child.status = compareValue;
				}
			}
			
			if(child.oidType.compareToIgnoreCase("Table") == 0)
			{
				StringBuffer buildValue = new StringBuffer();

				// Each table entry fires an event only when its status has changed.
				HashMap <String, Integer> ifIndexMapping = this.indexSuffixes(child.oidValues, child.oidValue);
		
				for (String key : ifIndexMapping.keySet()) 
				{
	  					String compareValue = getScalarValue(child.oidValues, child.joinOid(child.oidValue, key));

	  					// Old value is a means of keeping track of state to determine if a state change has occurred.
						String status = "Unknown";
						// child.attributes holds the last reported value for each table suffix. A
						// suffix seen for the first time reports "Unknown" as its old status.
						if((child.attributes != null) && (child.attributes.containsKey(key)))
						{
							if(child.attributes.get(key) != null)
							{
					  			status = child.attributes.get(key);
							}
						}
	  		
	  					// This fires for a suffix never reported before or whose value differs,
	  					// ignoring case. The new value is then stored so it is not reported again.
	  					if((child.attributes == null) || ((child.attributes != null) && ((!child.attributes.containsKey(key)) || child.attributes.get(key).compareToIgnoreCase(compareValue) != 0)))
	  					{
							String entryName = child.entryName;
							Integer sampleTime = (int)(System.currentTimeMillis() / 1000); 
							
							String parameters =  "SNMP," + child.objectId.toString() + "," + child.note + "," + child.name + "," + 
												status + "," + compareValue + "," + child.lastPollTime.toString() +
												"," + child.cycle.toString() + "," + sampleTime.toString() + "," + key +
												"," + child.fieldDescription;
							
				
							XmlEvent event = new XmlEvent(entryName, parameters);
							String tempValue = event.toXml();
	
							buildValue.append(tempValue);
							
							if(child.attributes == null)
							{
								child.attributes = new HashMap<String,String>();
							}
							child.attributes.put(key, compareValue);
						}
				}
				
				// Build in clean up to remove element from collection that are no longer active.
				if(child.attributes != null)
				{
					for (String key : new ArrayList<String>(child.attributes.keySet())) 
					{
						if(!ifIndexMapping.containsKey(key))
						{
							// This item is no longer found in the current mapping collection. Remove it and
							// report that the item with this identifier has been removed from the list.
							String oldStatus = child.attributes.remove(key);
		
							String entryName = child.entryName;
							Integer sampleTime = (int)(System.currentTimeMillis() / 1000); 
							
							// A removed entry is reported with this marker in place of a new
							// status.
							String parameters =  "SNMP," + child.objectId.toString() + "," + child.note + "," + child.name + "," + 
												oldStatus + "," + "@JILROY_INTERNAL_REMOVE_ENTRY@" + "," + child.lastPollTime.toString() +
											"," + child.cycle.toString() + "," + sampleTime.toString() + "," + key +
											"," + child.fieldDescription;
			
							XmlEvent event = new XmlEvent(entryName, parameters);
							String tempValue = event.toXml();

							buildValue.append(tempValue);
						}
					}
				}

				returnValue = buildValue.toString();
			}
		}
		
		return returnValue;
	}
	
	@Override
	public String getExtraInfo()
	 {
 		StringBuffer returnValue = new StringBuffer();
	
	 	 // This produces one cycle record for each child, appended in list order.
	 	 for(MonitoringElement element : this.children)
		 {
	 	   SNMPMonitoredElement child = (SNMPMonitoredElement) element;
 	 	   returnValue.append(this.buildCycleInfo(child));
		 }
	 	 
	 	 return returnValue.toString();
	 }
	
	public String buildCycleInfo(SNMPMonitoredElement child)
	{
		// Build up the cycle records in the format they are sent.
		String cycleRecord = null;
		
		String instructionType = "SNMPCycleInfo";
	
		StringBuffer cycleValues = new StringBuffer();
		
		for(String key : this.oidValues.keySet())
		{
			String[] oidRoots = StringUtils.split(child.oidValue, "#");
			
			for(String root : oidRoots)
			{
				if(key.indexOf(root + child.ifIndex) == 0)
				{
					cycleValues.append("<OID" + key + "><![CDATA[" + getScalarValue(this.oidValues, key) + "]]></OID" + key + ">");
				}
			}
		}
		
		Integer sampleTime = (int)(System.currentTimeMillis() / 1000); 

		String responding = "1.0";
		Long responseTime = elapsedTime - startTime;
		// An elapsedTime of zero is reported as not responding, with a response time of 0.
		if(elapsedTime == 0)
		{
			responding = "0.0";
			responseTime = 0L;
		}
					
		String strParameter = "<root>" + 
				"\t<Type>SNMP</Type>" +
				"\t<DefinitionEntryName>" + this.entryName + "</DefinitionEntryName>" +
				"\t<SampleTime>" + sampleTime.toString() + "</SampleTime>" +
				"\t<HashKey>" + this.getHashKey() + "</HashKey>" +
				"\t<nObjectId>" + this.objectId.toString() + "</nObjectId>" +
				"\t<strIpAddr>" + this.note + "</strIpAddr>" +
				"\t<nCyclesCount>" + this.cycle.toString() + "</nCyclesCount>" +
				"\t<lSendTime>" + this.startTime.toString() + "</lSendTime>" +
				"\t<lRecvTime>" + this.elapsedTime.toString() + "</lRecvTime>" +
				"\t<fResponding>" + responding + "</fResponding>" +
				"\t<lResponseTimeMs>" + responseTime.toString() + "</lResponseTimeMs>" +
				"\t<FieldDescription>" + this.fieldDescription + "</FieldDescription>" +
				"\t<OIDKey>" + this.ifIndex + "</OIDKey>" +
				"\t<strOIDNickName>" + this.entryName + "</strOIDNickName>" +
				"\t<strOIDType>" + this.oidType + "</strOIDType>" +
				"\t<strOIDValue>" + this.oidValue + "</strOIDValue>" +
				cycleValues.toString() +
				"</root>";
		
		XmlEvent event = new XmlEvent(instructionType, strParameter);
		cycleRecord = event.toXml();
		
		return cycleRecord;
	}

	@Override
	public String getElementType()
	{
		return "IP:" + this.note + " Interface:" + this.fieldDescription;
	}
}
