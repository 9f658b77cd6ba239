/*
 * Runs commands on a remote host over SSH and waits for a prompt. Construction opens the
 * connection, authenticate must succeed next, then each sendCommand opens its own shell session
 * and closes it again, and disconnect ends the connection. sendCommand reads stdout and stderr
 * into a shared output buffer until it sees the prompt, the shell exits, or no output arrives for
 * timeoutSec seconds. Output builds up across calls until clearOutput replaces the buffer.
 */
package com.rj.common.ssh;

import com.prisator.ApplicationException;
import com.prisator.StringUtils;
import com.trilead.ssh2.ChannelCondition;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.Session;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.logging.Logger;

import lombok.SneakyThrows;

public class AutomatedSSHClient {
	Connection connection = null;
	private StringBuffer output = new StringBuffer();
	String host;
	Integer port;
	
	@SneakyThrows
	public AutomatedSSHClient(String host, Integer port)
	{
		this.host = host;
		this.port = port;
		connection = new Connection(this.host, this.port);
	    connection.connect();
	}

	
	@SneakyThrows
	public void authenticate(String authType, String user, String password, String pkiKeyFileName, Logger logger){
	
		Boolean authenticated = false;
		// A null, empty or "Password" type (case ignored) uses the password. "PKI" uses the key
		// file with the password as its passphrase. Any other type leaves authenticated false, so
		// it throws.
		if((authType==null) || (authType.compareToIgnoreCase("")==0)    || (authType.compareToIgnoreCase("Password")==0)){
			authenticated = connection.authenticateWithPassword(user, password);
		}else if(authType.compareToIgnoreCase("PKI")==0){
			File file = new File(pkiKeyFileName);
			authenticated = connection.authenticateWithPublicKey(user, file, password);
		}
	    
        if (authenticated == false){
        	throw new ApplicationException("SSH Authentication failed. Node:" + host + " Port:" + port.toString() + " User:" + user);
        }
        else if(logger!=null){
        	logger.info("SSH Authentication completed OK. Node:" + host + " Port:" + port.toString() + " User:" + user);
        }
	}
	
	@SneakyThrows
	public void sendCommand(String remoteCommand, String stringPrompt, String regexPrompt, Integer timeoutSec, Boolean exceptionOnTimeout){
	
		// Holds only this call's output, so earlier commands' text cannot match the prompt.
		StringBuffer recentOutput = new StringBuffer();
		Integer lastReceivedTime = (int)(System.currentTimeMillis()/1000);
		Boolean timeout = false;
		Boolean promptFound = false;
		Session sess = connection.openSession();
		try{
		InputStream standardOut = sess.getStdout();
		InputStream standardErr = sess.getStderr();
		PrintStream standardIn = new PrintStream(sess.getStdin());
        sess.requestDumbPTY();
		sess.startShell();
		
		// With a null command, the banner is not cleared and nothing is sent; the loop only waits
		// for a prompt.
		if(remoteCommand!=null){
			//Clear the login banner before sending our command
			if((sess.waitForCondition(ChannelCondition.STDOUT_DATA, timeoutSec.intValue() * 1000L) & ChannelCondition.STDOUT_DATA) != 0){
				drainStream(standardOut);
			}
			standardIn.println(remoteCommand);
		}
		
		standardIn.flush();
		// A non-null exit status means the remote shell has ended.
		while((timeout==false) && (promptFound==false) && (sess.getExitStatus() == null)){

			//Process all output delivered from the host
			while(standardOut.available() > 0){
				lastReceivedTime = (int)(System.currentTimeMillis()/1000);  
				// Each byte is cast to a char on its own, so multi-byte characters come out as
				// separate chars.
				char c = (char)standardOut.read();
				System.out.print(c);
				output.append(c);
				recentOutput.append(c);
			}
			
			while(standardErr.available() > 0){
				lastReceivedTime = (int)(System.currentTimeMillis()/1000); 
				char c = (char)standardErr.read();
				System.out.print(c);
				output.append(c);
				recentOutput.append(c);
			
			}
			
			
			if((stringPrompt !=null) && (stringPrompt.length()>0)){
				// The search covers all output received in this call, so a prompt split across
				// reads is still found.
				if(recentOutput.toString().indexOf(stringPrompt) > -1){
					promptFound = true;
				}
				
			}
			
			if(promptFound==false){
				if((regexPrompt !=null) && (regexPrompt.length()>0)){
					
					if(StringUtils.indexOfNthMatch(recentOutput.toString(), regexPrompt, 1, true, true).intValue() > -1){
						promptFound = true;
					}
					
				}	
				//Give up after timeoutSec seconds without new output
				if(promptFound==false){
					Integer nowSec = (int)(System.currentTimeMillis()/1000);
					// The timer counts from the last byte received, not from the start. With
					// timeoutSec 5 and a last byte at second 100, second 106 times out (6 > 5),
					// but second 105 does not.
					if((nowSec - lastReceivedTime) > timeoutSec.intValue()){
						timeout = true;
					}else{
						Thread.sleep(100);
					}	
				}
			}

		}
		
		}finally{
			if(sess != null){
				try{sess.close();}catch(Exception ex){}
			}
		}
		
		// Without exceptionOnTimeout, the method returns quietly, and whatever output arrived
		// stays in the buffer.
		if(timeout && exceptionOnTimeout){
			throw new ApplicationException("Timeout occured while waiting for String prompt:" + stringPrompt + " and Regex prompt:" + regexPrompt);
		}
		
	}

	private void drainStream(InputStream inStream) throws IOException, InterruptedException{
        //wait a bit for data to show up
        while(inStream.available() == 0){
            Thread.sleep(100);
        }
        
        // Banner text is printed but never added to output.
        while(inStream.available() > 0){
            char c = (char)inStream.read();
            System.out.print(c);
        }
	}
	
	public void disconnect(){
	
		try{
			if(connection!=null){
				connection.close();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	

	public String getOutput(){
		return output.toString();
	}
	
	public void clearOutput(){
		output = new StringBuffer();
	}
	
	public static void main(String[] args) {

		try{

			// Only connects to port 22 on the local host and disconnects again, without
			// authenticating.
			AutomatedSSHClient ssh = new AutomatedSSHClient("127.0.0.1", 22);
            ssh.disconnect();

		}catch(Exception ex){
			ex.printStackTrace();
		}
		
	}
}
