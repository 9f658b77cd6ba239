/*
 * Receives UDP datagrams on a configured port and appends each one to the current versioned log
 * file as a length line followed by the payload, and lets readers consume those records one at a
 * time. configure must run first: it binds a non-blocking channel, picks the latest file version,
 * trims any incomplete trailing record and opens the file for appending. processPending then
 * drains the channel into writeEntry, which moves to the next version once the size limit is
 * passed. The static readChunk and saveOffset are the reader side; they track progress in a
 * separate holder file that names the current file and a byte offset, so a reader can follow the
 * writer across versions.
 */
package com.rj.loggingdaemon;

import com.prisator.ExceptionFormatter;
import com.prisator.StringUtils;
import com.rj.common.io.FileUtils;
import com.rj.common.io.FileTools;
import com.rj.common.xmlparser.Document;
import com.rj.serveragent.AgentBase;
import com.rj.serveragent.TargetPeer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.logging.Logger;

/**
 * Agent that receives UDP datagrams and appends each one to a versioned log file as a record: a
 * decimal length line, then that many bytes.
 */
public class LoggingDaemon extends AgentBase 
{
	/**
	 * Size in bytes of the receive buffer; DatagramChannel.receive silently drops whatever part of
	 * a longer datagram does not fit.
	 */
	static final int BUFFER_SIZE = 10000;
	Integer loggerBindPort =null;
	Integer maxFileSize =null;
	
	
	DatagramChannel channel = null;
    
	Integer pollInterval =1000;
	String fileName =null;
	String currentFileName =null;
	File logFile = null;
	
	FileOutputStream logStream=null;
	
	@Override
	public void configure() throws IOException 
	{
		loadPeerList();
		loggerBindPort=config.getInt("LoggerBindPort");

		channel=DatagramChannel.open();
		channel.socket().setReceiveBufferSize(BUFFER_SIZE*10);
		InetAddress bindAddress=InetAddress.getByName("0.0.0.0");
		SocketAddress socketAddress = new InetSocketAddress( bindAddress, loggerBindPort);
		channel.socket().setReuseAddress(true);
		channel.socket().bind(socketAddress );
		channel.configureBlocking(false);
	
		fileName=config.getValue("LoggerFileName");
		// Defaults to 10,000,000 bytes when the setting is missing.
		maxFileSize=config.getInt("MaxLoggerFileSize",new Integer(1000*1000*10));
		
		//if latest filename ends with version then skip to it 
		currentFileName=FileUtils.lastPath(fileName);
		// When lastPath finds nothing, writing starts at the configured name with the suffix .0.
		if( currentFileName==null)currentFileName=fileName+".0";
		logFile=new File(currentFileName);
		
		// Must run before the append stream opens, so a new record never follows a half-written
		// one; otherwise readers would take payload bytes as the next length line.
		truncateBrokenRecord();
		
		
		if(!logFile.exists())
		{
			logFile.createNewFile();
		}	
		logStream=new FileOutputStream(logFile,true);
		
	}

	
	
	//read through the current log file till break is found and truncate bad area 
	private void truncateBrokenRecord() throws IOException 
	{
		
		if(logFile.exists())
		{
			FileInputStream input=new FileInputStream(logFile);
			BufferedReader reader=new BufferedReader(new InputStreamReader(input,"ISO-8859-1"));
			
			
			String line=new String();
			
			Long lastValidEnd=0L;
			
			Boolean done=false;
			Boolean broken=false;
			long lastLineEnd=0;
			while(!done&&!broken)
			{
				line=reader.readLine();
				
				if(line!=null)
				{
						// ISO-8859-1 maps each byte to one char, so char counts equal byte
						// offsets. end covers the length line, its newline and the payload; for
						// example, a first record "3\nabc" gives end = 0+1+1+3 = 5.
						long end=(lastLineEnd+(long)line.length()+1);
						Integer length=Integer.parseInt(StringUtils.cleanNumber(line));
						end=end+(long)length.intValue();
						
						lastLineEnd=end;
						// A record whose declared end lies past the file length was cut off;
						// lastValidEnd keeps the end of the last complete record, and that becomes
						// the truncation point.
						if(logFile.length()>=end)
						{
							reader.skip(length);
							lastValidEnd=end;
						}
						else
						{
							broken=true;
						}
						if(logFile.length()==end)done=true;
						
				}
				else
					done=true;
			}
			
			input.close();
			if(broken)
			{
				FileTools.truncateFile(currentFileName,lastValidEnd);
			}
		}
		
		

	}
	
	@Override
	public void stop() throws IOException 
	{


		// Fields are set to null after closing, so a second stop call does nothing.
		if(channel!=null)
		{
			channel.close();
			channel=null;
		}
		if(logStream!=null)
		{
			logStream.close();
			logStream=null;
		}
	}


	@Override
	public void processPending() throws IOException 
	{
		// One buffer is reused for every datagram; clear resets it before each receive.
		ByteBuffer data=ByteBuffer.allocate(BUFFER_SIZE);
		Boolean done=false;
		while(!done)
		{
			data.clear();
			// The channel is non-blocking, so receive returns null once no datagram is waiting,
			// and that ends the drain.
			SocketAddress senderAddr = channel.receive(data);
			if (senderAddr!=null)
			{
				String output=new String(data.array(),0,data.position());
				logger.info("LoggingDaemon::Wrinting data to Log. Length:" + output.length());
				writeEntry(output);
			}
			else
				done=true;
			
		}
		
	}

	//roll over to the next file version once the size limit is exceeded
	private void writeEntry(String content) throws IOException 
	{
		// The size is checked before writing, so a file can pass the limit by one record. With the
		// default limit, for example, a 10,000,001-byte file sends the next record to the next
		// version, which is opened without append.
		if( logFile.length()>maxFileSize.intValue())
		{	
			logStream.close();
			
			currentFileName=FileUtils.incrementVersion(currentFileName);
			logFile=new File(currentFileName);
			logStream=new FileOutputStream(logFile,false);
		}
		
		// The length line counts bytes of the encoded content, which is what readChunk and
		// truncateBrokenRecord skip by.
		byte[] contentBytes=content.getBytes();
		Integer length=contentBytes.length;
		String lengthString= length.toString()+"\n";
		
		logStream.write(lengthString.getBytes());
		logStream.write(contentBytes);
		logStream.flush();
		// sync forces the record to the storage device before the next datagram is handled.
		logStream.getFD().sync();
		
		
	}
	
	
	
	@Override
	public void onMessage( TargetPeer peer, String data)
	{
		System.out.println("Server Received:"+data);
		handleMessage( peer, new Document( data));
	}
	

	
	/**
	 * Returns the next complete record after the holder file's saved offset and moves the saved
	 * offset past it, or returns null when no complete record is ready. If the holder file is
	 * missing or unreadable, the exception is swallowed and null is returned.
	 */
	public static String readChunk(String holderName, Boolean clear) throws IOException 
	{	
			String line=null;
			String currentFileName=null;
			Integer offset=0;
			try
			{
				String[] results=FileTools.readTrimmedLines(holderName);
				currentFileName=results[0];
				offset=Integer.parseInt(results[1]);
			}
			catch (Exception e) 
			{
				
			}
	
			File logFile=currentFileName!=null?new File(currentFileName):null;
			
			if(currentFileName!=null&&logFile.exists())
			{
				// At the end of a file the reader moves on only if the next version exists;
				// otherwise it stays, because the writer may still append here.
				if(logFile.length()==offset.intValue())
				{
					String testName=FileUtils.incrementVersion(currentFileName);
					File testFile=new File(testName);
					if(testFile.exists())
					{
						saveOffset(holderName, testName,0);
						//delete the finished file if requested
						if(clear)
						{
							logFile.delete();
						}
						logFile=testFile;
						currentFileName=testName;
						offset=0;
					}
				}
				
				
				if( logFile.length()>offset.intValue())
				{
					FileInputStream input=new FileInputStream(logFile);
					BufferedReader reader=new BufferedReader(new InputStreamReader(input,"ISO-8859-1"));
					
					String configLine=new String();
					// The skip must come before the first readLine, while the BufferedReader has
					// not yet buffered anything from the stream.
					input.skip(offset);
					
					configLine=reader.readLine();
					if(configLine!=null)
					{
						Integer length= new Integer(0);
						
						try 
						{
							length=Integer.parseInt(configLine);
						}
						catch (Exception e) 
						{
							System.out.println("zzzz");
						}
						
						//read the block only if it is completely in the file
						if(logFile.length()>=offset+configLine.length()+1+length)
						{	
							// Example: offset 0, length line "3" and a 5-byte file satisfy 5 >=
							// 0+1+1+3, so three chars are read and the saved offset becomes 5.
							char[] data=new char[length.intValue()];
							reader.read(data);
							
							if(data.length==length)
							{
								// Turning the chars back into their original bytes and decoding
								// those with the platform charset gives back the text as it was
								// written.
								line=new String(new String(data).getBytes("ISO-8859-1"));
								//increment current offset;
								saveOffset(holderName, currentFileName, offset.intValue()+configLine.length()+1+length);
							}
						}

					}

					reader.close();
				}
			}
		return line;
	}
	
	
	/**
	 * Overwrites the holder file with the file name and offset on two lines, the format readChunk
	 * reads back, and syncs it to the device.
	 */
	public static void saveOffset(String holderName, String currentFileName,Integer offset) throws IOException 
	{
		File offsetFile=new File(holderName);
		FileOutputStream out=new FileOutputStream(offsetFile,false);
		
		String fileLine=currentFileName+"\n"+offset.toString();
		out.write(fileLine.getBytes());
		out.flush();
		out.getFD().sync();
		out.close();
	}


	public static void main(String[] args) 
	{
		if(args.length<1)
		{
			System.out.println("Format:LoggingDaemon Config.xml ");
		}
		else
		{
			Logger logger=java.util.logging.Logger.getLogger("LoggingDaemon.log");
			
			LoggingDaemon agent=new LoggingDaemon();
			
			try
			{
	    		// If something fails before initialize, it is logged to the default logger; later
	    		// failures go to the agent's logger.
	    		agent.initialize(args[0]);
	    		logger=agent.logger;
	    		agent.runLoop();
	    		agent.shutdown();
	    		logger.info("LoggingDaemon:: completed successfully");
			}
			catch (Throwable ex) 
			{
				ExceptionFormatter.logTrace(ex, logger);
			}
		}
    }

}
