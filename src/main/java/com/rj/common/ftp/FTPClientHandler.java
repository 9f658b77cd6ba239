/*
 * Connects to an FTP server with Apache Commons Net, lists the working directory, reads chosen
 * files into strings and deletes files by a configured rule. A file is chosen either when
 * fileFilter occurs in its name or when fileFilter, as a regex, is found in it; matchMode selects
 * which. connect() must run before readFile or processFiles, because client stays null until then,
 * and disconnect() ends the session. processFiles reads each match through readFile, which
 * rethrows any failure unchecked.
 */
package com.rj.common.ftp;

import com.prisator.ApplicationException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class FTPClientHandler {
	String host;
	Integer port;
	String protocol;
	String user;
	String password;
	String directory;
	String fileFilter;
	String matchMode;
	String deleteMode;
	/**
	 * Null until connect(); readFile, processFiles and disconnect all dereference it, so calling
	 * them first throws NullPointerException.
	 */
	FTPClient client = null;
	
	public FTPClientHandler(String host, Integer port, String protocol, String user, String password, String directory, 
			String fileFilter, String matchMode, String deleteMode ) {
		this.host=host;
		this.port=port;
		this.protocol=protocol;
		this.directory=directory;
		this.user=user;
		this.password=password;
		this.fileFilter=fileFilter;
		this.matchMode=matchMode;
		this.deleteMode=deleteMode;
	}
	
	
	
	/**
	 * Each call builds a new client, so calling it again replaces the earlier connection object
	 * held in client.
	 */
	public void connect() throws IOException {
		client = new FTPClient();
		client.connect(host, port);
		if (!client.login(user,password) ) {
			throw new ApplicationException("FTPClientHandler::Login to ftp server using user:"+user+" failed.");
		}
		if (!client.changeWorkingDirectory(directory)) { 
			throw new ApplicationException("FTPClientHandler::Change directory to:"+directory+" failed.");
		}
	}

	public void disconnect() throws IOException {
		client.disconnect();
	
	}

	/**
	 * Reads the whole transfer once so every byte sits in the buffer behind the mark, rewinds,
	 * then sizes the array from available() and copies the buffered bytes out; the text is decoded
	 * with the platform default charset.
	 */
	public String readFile(String fileName) {
		try {
			String content="";
			InputStream in = client.retrieveFileStream(fileName);
			BufferedInputStream fin = new BufferedInputStream(in);
			try {
				// the mark must survive reading the whole file so that reset() can rewind to the start
				fin.mark(Integer.MAX_VALUE);
			    while (fin.read() !=-1) {};        
		        fin.reset();            
				byte[] array = new byte [Integer.valueOf(fin.available()).intValue()];
				fin.read(array);
				content=new String(array);
			}
			catch (Exception te) {
				// Any read failure, including an unexpected end or a mark lost on reset, is
				// reported as this one ApplicationException.
				throw new ApplicationException("FTPClientHandler::Failed to read file:"+fileName+" probably permissions issue.");		
			}
			finally {
				if (in!=null ) {
					in.close();
					// reads the transfer's closing reply, so the next command gets its own reply
					client.completePendingCommand();
				}
			}
			return content;
		}
		catch (Throwable thr) {
			// close() and completePendingCommand() throw checked IOException; sneakyThrow passes
			// it on without a throws clause, and the throw keyword satisfies the compiler that
			// nothing follows.
			throw sneakyThrow(thr);
		}
	}

	
	/**
	 * With a negative limit, matches are neither read nor counted, so the result is empty and
	 * DeleteMatched does nothing. Once the limit is reached, the next match sets readMore to
	 * false; e.g. with limit 2 the third match is not read, DeleteALL still deletes it, and every
	 * later file is skipped with no delete rule applied.
	 */
	public ArrayList<String> processFiles(Integer limit) throws IOException {
		ArrayList<String> contentList = new ArrayList<String>();
		Integer numberProcessed=0;
		FTPFile[] files = client.listFiles();
		Boolean readMore=true;
		for (FTPFile file : files) {
			if (!file.isDirectory()) {
				String fileName=file.getName();
				if (readMore) {
					Boolean match=false;
					// Text mode is a case-sensitive substring test; a matchMode other than Text or
					// Regex leaves every file unmatched.
					if (matchMode.compareToIgnoreCase("Text")==0 && fileName.indexOf(fileFilter)>-1) {
						match=true;
					}
					if (matchMode.compareToIgnoreCase("Regex")==0) {
						// The pattern is recompiled for each file, and find() accepts a match
						// anywhere in the name.
						Pattern pattern = Pattern.compile(fileFilter);
				        Matcher matcher = pattern.matcher(fileName);			
				        match=matcher.find();
					}
					if (match) {
						if (limit>-1) {
							if (limit > numberProcessed) {
								String content = readFile(fileName);
								contentList.add(content);	
								numberProcessed++;
								if (deleteMode.compareToIgnoreCase("DeleteMatched")==0) {
									client.deleteFile(fileName);
								}								
							}
							else {
								readMore=false;
							}
						}
					} 
					else {
						if (deleteMode.compareToIgnoreCase("DeleteUnmatched")==0) {
							client.deleteFile(fileName);
						}
					}
					// DeleteALL deletes each visited file whether matched or not, after any read
					// above has finished.
					if (deleteMode.compareToIgnoreCase("DeleteALL")==0) {
						client.deleteFile(fileName);
					}
				
				}
	        }
	    }
		
				
		return contentList;
	}
	
	/**
	 * Reads up to five files whose names contain Index.htm and prints their contents without
	 * deleting anything.
	 */
	public static void main(String[] args) {
		try {
			// The arguments name the server: host port user password directory
			FTPClientHandler handler = new FTPClientHandler(args[0], Integer.parseInt(args[1]), "FTP", args[2], args[3], args[4], "Index.htm","Text", "DontDelete");
			handler.connect();
			System.out.println(handler.processFiles(5));
			handler.disconnect();
		}
	catch (Exception te) {
		te.printStackTrace();
	}	
		
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
