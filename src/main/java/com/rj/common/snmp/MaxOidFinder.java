package com.rj.common.snmp;

import java.util.HashMap;

import org.snmp4j.smi.OID;

/*
 * Given a list of OIDs as strings returns the highest OID
 */
public class MaxOidFinder {
	
	//Returns the highest OID, null for empty input
	public static String highestOid(HashMap<String,String> oids){
		
		String retVal = null;
		
		for(String key:oids.keySet()){
			if(retVal == null){
				retVal = key;
			}else{
				OID newOid = new OID(key);
				OID tgtOid = new OID(retVal);
				if(newOid.compareTo(tgtOid)>0){
					retVal = key;
				}		
			}
		}
			
		return retVal;
		
	}

}
