package com.garvetor.discovery;

import com.prisator.NumberUtils;
import com.prisator.XmlParameters;
import com.repository.common.database.QueryResult;
import com.rj.common.snmp.SNMPHandler;
import com.rj.common.snmp.SnmpPoller;
import com.rj.common.snmp.SnmpTarget;
import com.rj.common.xmlparser.Document;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A field whose value comes from an SNMP get of a single OID on every address in the ip list
 * field. Each numeric setting keeps its raw text so variable substitution can be redone on every
 * override.
 */
public class SnmpItem extends DiscoveryField {
	public String ipListField;
	public String communityField;
	public Integer snmpVersion;
	String snmpVersionText;
	public Integer timeoutMsec;
	String timeoutMsecText;
	public Integer retries;
	String retriesText;
	public Integer maxPduSize;
	String maxPduSizeText;
	//Delay for snmp command
	public Integer sendDelay;
	String sendDelayText;
    //Oid to use
	public String oid;
	public String oidName;
	SNMPHandler snmpHandler;
	public SnmpItem(){
		//Constructor - defaults to all below being null.
		super();
	}
	public SnmpItem(DiscoveryItem discoveryItem){
		super(discoveryItem);
	}
	/**
	 * This constructor assumes an XML document call has
	 * the right contents
	 * @param d
	 */
	public SnmpItem(Document d,DiscoveryItem discoveryItem){
		super(d,discoveryItem);
	}
	/**
	 * Loads any document items (settings from an Xml Document
	 */
	@Override
	public void load(){
		super.load();
		this.ipListField=document.getValue("strIpListField",(String)null);
		this.communityField=document.getValue("strCommunityField",(String)null);
		this.oid=document.getValue("strOID",(String)null);
		this.oidName=document.getValue("strOIDName","");
		// Defaults: version 1, 3000 ms timeout, 3 retries, 64000 max PDU size, 100 send delay.
		this.snmpVersionText=document.getValue("nSNMPVersion","1");
		this.snmpVersion=NumberUtils.parseIntegerOrNull(snmpVersionText);
		this.timeoutMsecText=document.getValue("nTimeoutMsec","3000");
		this.timeoutMsec=NumberUtils.parseIntegerOrNull(timeoutMsecText);
		this.retriesText=document.getValue("nRetries","3");
		this.retries=NumberUtils.parseIntegerOrNull(this.retriesText);
		this.maxPduSizeText=document.getValue("nMaxPDUSize","64000");
		this.sendDelayText=document.getValue("nSendDelay","100");
		this.sendDelay=NumberUtils.parseIntegerOrNull(this.sendDelayText);
		this.maxPduSize=NumberUtils.parseIntegerOrNull(maxPduSizeText);
	}//end of load
	/**
	 * Applies field value override in case we are looping
	 */
	@Override
	public void applyOverrides(Boolean saveOriginal){
		super.applyOverrides(saveOriginal);
		// The saved values are the texts before substitution. Their keys must match the ones
		// restoreSaved reads.
		if(saveOriginal) savedFields.put("m_strIpListField", ipListField);
		this.ipListField=XmlParameters.computeValue(variables,(String)null,ipListField);
		if(saveOriginal) savedFields.put("m_strCommunityField", communityField);
		this.communityField=XmlParameters.computeValue(variables,(String)null,communityField);
		if(saveOriginal){
			savedFields.put("m_strOID", oid);
		}
		this.oid=XmlParameters.computeValue(variables,(String)null,oid);
		if(saveOriginal) savedFields.put("m_strOIDName", this.oidName);
		this.oidName=XmlParameters.computeValue(variables,(String)null,oidName);
		if(saveOriginal) savedFields.put("m_strSNMPVersion", this.snmpVersionText);
		// Numbers are recomputed from the *Text fields, which are never overwritten. Each override
		// therefore starts from the loaded templates, not from the previous substitution.
		this.snmpVersion=NumberUtils.parseIntegerOrNull(
				XmlParameters.computeValue(this.variables,(String)null,this.snmpVersionText));
		if(saveOriginal) savedFields.put("m_strTimeoutMsec", this.timeoutMsecText);
		this.timeoutMsec=NumberUtils.parseIntegerOrNull(
				XmlParameters.computeValue(this.variables,(String)null,this.timeoutMsecText));
		if(saveOriginal) savedFields.put("m_strRetries", this.retriesText);
		this.retries=NumberUtils.parseIntegerOrNull(
				XmlParameters.computeValue(this.variables,(String)null,this.retriesText));
		if(saveOriginal) savedFields.put("m_strMaxPDUSize", this.maxPduSizeText);
		this.maxPduSize=NumberUtils.parseIntegerOrNull(
				XmlParameters.computeValue(this.variables,(String)null,this.maxPduSizeText));
		if(saveOriginal) savedFields.put("m_strSendDelay", this.sendDelayText);
		this.sendDelay=NumberUtils.parseIntegerOrNull(
				XmlParameters.computeValue(this.variables,(String)null,this.sendDelayText));
	}
	@Override
	public void restoreSaved(){
		super.restoreSaved();
		// Relies on an earlier applyOverrides(true) having stored every one of these keys.
		this.ipListField=this.savedFields.get("m_strIpListField");
		this.communityField=this.savedFields.get("m_strCommunityField");
		this.oid=this.savedFields.get("m_strOID");
		this.oidName=this.savedFields.get("m_strOIDName");
		this.snmpVersion=NumberUtils.parseIntegerOrNull(this.savedFields.get("m_strSNMPVersion"));
		this.timeoutMsec=NumberUtils.parseIntegerOrNull(this.savedFields.get("m_strTimeoutMsec"));
		this.retries=NumberUtils.parseIntegerOrNull(this.savedFields.get("m_strRetries"));
		this.maxPduSize=NumberUtils.parseIntegerOrNull(this.savedFields.get("m_strMaxPDUSize"));
		this.sendDelay=NumberUtils.parseIntegerOrNull(this.savedFields.get("m_strSendDelay"));
	}
	public java.util.HashMap<String,String> queryOidValues()throws InterruptedException{
		/**
		 * Queries the OID on all addresses of the ip list field
		 * at once as async SNMP queries and returns the
		 * value found per address.
		 */
		java.util.HashMap<String,String> valueMap=new java.util.HashMap<String,String>();
		java.util.ArrayList<SnmpTarget> targets=new java.util.ArrayList<SnmpTarget>();
		discoveryItem.manager.logger.info("Getting OID:"+oid+" using Async SNMP  for nodes in field:"+this.ipListField);
		java.util.HashMap<String,String> cmap
		=buildMap(this.tableField,ipListField,this.communityField);
		for(String addr:cmap.keySet()){
			String com=cmap.get(addr);
			// An address with no community does not answer: like one missing from the poll, it gets no entry.
			if(com==null) continue;
			SnmpTarget target=new SnmpTarget(addr,com,this.snmpVersion,
					this.maxPduSize,this.retries,this.timeoutMsec);
			target.setRequestOid(oid);
			targets.add(target);
		}
		SnmpPoller poller=new SnmpPoller(targets);
		// Only the targets returned here are read. An address missing from the returned list gets
		// no entry in the map.
		java.util.ArrayList<SnmpTarget> pendingTargets;
		try{
			pendingTargets=poller.pollAll(targets, this.sendDelay);
		}finally{
			poller.close();
		}
		//Process resulting targets - get value for self oid
		if(pendingTargets.size()>0){
			for(SnmpTarget target : pendingTargets)
			{
				// A target with no result for the OID stores null for its address.
				String val=target.results.get(this.oid);
				valueMap.put(target.address,val);
			}
		}
		return valueMap;
	}
	/**
	 * Compute the value of an OID using the nodes
	 * in the ip list field and store it
	 * @throws InterruptedException 
	 */
	@Override
	public void execute()throws InterruptedException{
		/**
		 * How this works:
		 * The target list is built from the ip list field and
		 * the community field, then the OID is queried on all targets.
		 */
		if(this.discoveryItem.type.compareToIgnoreCase("Line")==0){
			QueryResult keyResults=this.getKeyValue();
			if(keyResults!=null &&keyResults.next()){
				currentValue=keyResults.getStringAt(1);
			}else{
				HashMap<String,String> targets=this.queryOidValues();
				//The simplest form - just return the first value in our list:
				currentValue=null;
				// HashMap order is not tied to any address, so with several targets "first" is
				// whichever value iteration yields first.
				String[] values=targets.values().toArray(new String[] {});
				//IF there is at least one target -use first target SNMP value as current value
				if(values.length>0) currentValue=values[0];
				applyValueFunction(variables);
				
			}
		}else{
			//This item is a table type - we basically run the query and
			//apply the matching values on each to a new row in the table
			//pointing at an IP by getting pairs from my table field -
			HashMap<String,String> targets=this.queryOidValues();
			//Just iterate and copy, adding a row per address as we go
			ArrayList<String> ipAddrs=collectValues(this.ipListField);
			resultRows=new ArrayList<ArrayList<String> >();
			for(String targetIp : ipAddrs){
				//This target ip is a key
				ArrayList<String> row=new ArrayList<String >();
				row.add(ipListField);
				row.add(targets.get(targetIp));
				row.add(targetIp);
				resultRows.add(row);
			}
		}
		// Runs for both kinds, including when a stored key value was used.
		parseRows();
		return;
	}
	@Override
	public String toXml(){
		// toXml writes the defaults into the fields themselves, so calling it changes the object.
		if(ipListField==null) ipListField="";
		if(this.communityField==null) communityField="";
		if(oid==null) oid="";
		if(oidName==null) oidName="";
		if(this.snmpVersion==null) this.snmpVersion=1;
		if(this.timeoutMsec==null) this.timeoutMsec=3000;
		if(this.retries==null) this.retries=3;
		if(this.maxPduSize==null) this.maxPduSize=64000;
		if(this.sendDelay==null) this.sendDelay=100;
		String s=super.toXml();
		String devChg=s+"";
		devChg=devChg
				+"\t\t<strIpListField>"+ipListField+"</strIpListField>\n"
				+"\t\t<strCommunityField>"+this.communityField+"</strCommunityField>\n"
				+"\t\t<nSNMPVersion>"+this.snmpVersion.toString()+"</nSNMPVersion>\n"
				+"\t\t<nTimeoutMsec>"+this.timeoutMsec.toString()+"</nTimeoutMsec>\n"
				+"\t\t<nRetries>"+this.retries.toString()+"</nRetries>\n"
				+"\t\t<nMaxPDUSize>"+this.maxPduSize.toString()+"</nMaxPDUSize>\n"
				+"\t\t<nSendDelay>"+this.sendDelay+"</nSendDelay>\n"
				+"\t\t<strOID>"+this.oid+"</strOID>\n"
				+"\t\t<strOIDName>"+this.oidName+"</strOIDName>\n"
				;
		return devChg;
	}//end of toXml
	@Override
	public void loadFromMap(java.util.HashMap<String,String> fieldData){
			super.loadFromMap(fieldData);
			this.ipListField=fieldData.get("strIpListField");
			this.communityField=fieldData.get("strCommunityField");
			// A numeric setting is replaced only when the map has the
			// key. The *Text fields are not updated here.
			if(fieldData.get("nSNMPVersion")!=null) 
				this.snmpVersion=Integer.parseInt(fieldData.get("nSNMPVersion"));
			if(fieldData.get("nTimeoutMsec")!=null) 
				this.timeoutMsec =Integer.parseInt(fieldData.get("nTimeoutMsec"));
			if(fieldData.get("nRetries")!=null) 
				this.retries =Integer.parseInt(fieldData.get("nRetries"));
			if(fieldData.get("nMaxPDUSize")!=null) 
				this.maxPduSize =Integer.parseInt(fieldData.get("nMaxPDUSize"));
			if(fieldData.get("nSendDelay")!=null)this.sendDelay=Integer.parseInt(fieldData.get("nSendDelay"));
			this.oid=fieldData.get("strOID");
			this.oidName=fieldData.get("strOIDName");
	}//end of loadfromMap
	@Override
	public HashMap<String,String> toMap(){
		// toMap also writes the defaults into the fields before exporting them.
		if(this.snmpVersion==null) this.snmpVersion=1;
		if(this.timeoutMsec==null) this.timeoutMsec=3000;
		if(this.retries==null) this.retries =3;
		if(this.maxPduSize==null) this.maxPduSize=64000;
		if(this.sendDelay==null)this.sendDelay=100;
		HashMap<String,String> dataMap=null;
		dataMap=super.toMap();
		dataMap.put("strIpListField",this.ipListField);
		dataMap.put("strCommunityField",this.communityField);
		dataMap.put("nSNMPVersion", this.snmpVersion.toString());
		dataMap.put("nTimeoutMsec", this.timeoutMsec.toString());
		dataMap.put("nRetries", this.retries.toString());
		dataMap.put("nMaxPDUSize", this.maxPduSize.toString());
		dataMap.put("nSendDelay", this.sendDelay.toString());
		dataMap.put("strOID", this.oid);
		dataMap.put("strOIDName", this.oidName);
		return dataMap;
	}
	@Override
	/**
	 * Returns a copy of this field item
	 */
	public DiscoveryField copyField() {
		// The copy is made through toMap and loadFromMap, so it carries the defaults toMap fills
		// in.
		SnmpItem copy=new SnmpItem(this.discoveryItem);
		copy.loadFromMap(this.toMap());
		return copy;
	}//end of copy	
}//end of SnmpItem
