/*
 * Prints the string form of an SNMP PDU to standard output.
 */
package com.rj.common.snmp;

import org.snmp4j.PDU;

public class PduPrinter {
	
	
	public static void print(PDU pdu){
			System.out.println(pdu.toString());
		}
	

}
