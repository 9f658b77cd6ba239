package com.rj.common.snmp;

import com.prisator.BufferDumper;
import com.prisator.DatagramReceiver;
import com.prisator.ExceptionFormatter;

import java.nio.ByteBuffer;
import java.util.logging.Logger;

import lombok.SneakyThrows;

import org.snmp4j.PDUv1;
import org.snmp4j.asn1.BER;
import org.snmp4j.asn1.BERInputStream;

//An SNMP trap receiver
//Parses received traps
public class TrapReceiver {

	
	public Integer version = null;
	public String sourceHost = null;
	public String community = null;
	public PDUv1 pdu = null;
	
	//Parses the provided trap
	//Sets class variable pdu to the parsed trap 
	@SneakyThrows
	public void parseTrap(ByteBuffer packet, Logger logger)
	{
		packet.rewind();
		
		//construct a BER input stream and start reading the packet (trap) from  the beginning
		BERInputStream inputStream = new BERInputStream(packet);
		BER.MutableByte type = new BER.MutableByte();
		
		//Remove the outer most sequence
		BER.decodeHeader(inputStream, type);
		
		//Extract the SNMP version
		//SNMP version is stored as an int
		version = BER.decodeInteger(inputStream, type);
		
		//Extract the community name 
		byte[] comBytes = BER.decodeString(inputStream, type);
		community = new String(comBytes);
		
		//Trap message should be either version 0 or 2
		if(version != 0 && version !=2){
			String message = "Error::TrapReceiver::parseTrap::An unsupported trap version:" + version;
			if(logger!=null){logger.severe(message);}
			else{
				System.out.println(message);
			}
			pdu = null;
			return;
		}else{
			pdu = new PDUv1();
		}
		//Decode the pdu
		pdu.decodeBER(inputStream);
		
		sourceHost = pdu.getAgentAddress().getInetAddress().getHostAddress();
		
	}
	
	//Returns a description of the trap
	@SneakyThrows
	public String describeTrap(ByteBuffer packet)
	{
		packet.rewind();
		String retval = "";
	
	
		//construct a BER input stream and start reading the packet (trap) from  the beginning
		BERInputStream inputStream = new BERInputStream(packet);
		BER.MutableByte type = new BER.MutableByte();
		
		//Remove the outer most sequence
		Integer length = BER.decodeHeader(inputStream, type);
		
		//Extract the SNMP version
		Integer version = BER.decodeInteger(inputStream, type);
		if(version ==0){
			version = 1; 
		}
		
		byte[] comBytes = BER.decodeString(inputStream, type);
		String community = new String(comBytes);
		
		if(version !=1 && version !=2){
			retval = "Error::TrapReceiver::parseTrap::An unsupported trap version:" + version + "\n";
		}else{
			PDUv1 pdu = new PDUv1();
			pdu.decodeBER(inputStream);
			retval = "Trap From:" + pdu.getAgentAddress().getInetAddress().toString() + "\n";
			retval += "Packet length =" + length.toString() + " SNMP Version = " + version.toString() + "  Community = " + community + "\n";
			retval += pdu.toString();
		}
		return retval;
	}
	
	
	

	//Format:  snmptrapserver nPort
	public static void main(String[] args)
	{
		
		Boolean isRunning = false;
		String logFileName = "";
		if(args.length!=1){
			System.out.println("snmptrapserver Format:snmptrapserver nPort");
		}else{
			logFileName = "snmptrapserver.log";
			Logger logger = Logger.getLogger(logFileName);
			try{
				Integer port = Integer.parseInt(args[0]);
				DatagramReceiver dgr = new DatagramReceiver(port, 100000, true);
				dgr.bind();
				TrapReceiver rcv = new TrapReceiver();
				
				while(!isRunning){
					ByteBuffer packet = dgr.receive();
					System.out.println(BufferDumper.dump(dgr.buffer));
					try{
						rcv.parseTrap(packet, null);
						
						System.out.println(rcv.describeTrap(packet));
					}catch(Throwable ex){
						ExceptionFormatter.logTrace(ex, logger);
					}
				}
				
				logger.info("snmptrapserver:: completed successfully");
			}catch(Throwable ex){
				ExceptionFormatter.logTrace(ex, logger);
			}
			
			
			
		}
	}
	
}
