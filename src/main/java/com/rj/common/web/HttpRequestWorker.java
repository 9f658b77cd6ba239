package com.rj.common.web;

import com.prisator.ExceptionFormatter;
import com.prisator.StringUtils;
import com.app.common.swing.SwingHTTPUtilities;
import com.rj.common.xmlparser.Document;

import java.util.List;
import java.util.logging.Logger;

public class HttpRequestWorker extends Thread {
	final List<String> queue;
	volatile Boolean stopRequested = false;
	Logger logger;
	
	public HttpRequestWorker(List<String> queue,Logger logger){
		this.queue = queue;
		this.logger = logger;
	}
	
	@Override
    public void run() {
		String requestXml = null;
		while(!stopRequested){
			//check for queue message, wait for message, if stop requeste - request stops.
			synchronized(queue){
				// The one second timeout rechecks the stop flag even when nobody notifies the
				// queue.
				while(!stopRequested && queue.isEmpty()) {
                   	try {
                   		queue.wait(1000);
                    }catch (InterruptedException e){
                   	}catch (Throwable t){
                   		ExceptionFormatter.logTrace(t,logger);
                   	}
                }
                if(!stopRequested) {
                    requestXml = queue.remove(0);
                }
			}
			// The request is sent outside the lock so other workers can take items meanwhile.
			try{	
				if(!stopRequested && requestXml != null && !StringUtils.isBlank(requestXml)) {
					//<root>
					//<strURL>URL For post Request</strURL>
					//<strUser>Username</strUser>
					//<strPassword>password description</strPassword>
					//<strRequestXML>Some root tag with request inside
					//<Requestroot>
					//<strCommand>Command ..</strCommand>
					//<strData><![CDATA[
					//Some data here goes xml + text.
					//]]></strData>
					//</Requestroot>
					//</strRequestXML>
					//</root>
					Document requestDocument = new Document(requestXml);
					String strURL = requestDocument.getValue("strURL",(String)null);
					String strUser = requestDocument.getValue("strUser",(String)null);
					String strPassword = requestDocument.getValue("strPassword",(String)null);
					// Throws when strRequestXML is absent, which the catch below turns into a
					// stop.
					String strRequestXML = requestDocument.findElements("strRequestXML").get(0).toXml(requestDocument);
					// Wraps the strData content in a CDATA section again so its embedded XML goes
					// out as text. Only the exact tags "<strData>" and "</strData>" are matched.
					strRequestXML = StringUtils.replace(strRequestXML,"<strData>","<strData><![CDATA[");
					strRequestXML = StringUtils.replace(strRequestXML,"</strData>","]]></strData>");
					//validate request, all fields valid:
					if (strURL != null && strUser != null && strPassword != null && strRequestXML != null){
						SwingHTTPUtilities.sendRequestToUrl(strURL,strUser,strPassword,strRequestXML,logger,false);
					}
				}
			}catch (Throwable t){
           		// The request was already removed from the queue and is not retried. Any failure
           		// ends this worker; HTTPWorkerThreads.recover starts a new one.
           		stopRequested = true;
           		ExceptionFormatter.logTrace(t,logger);
           	}
		}
    }

	/**
     * Signals the worker to stop
     */
    public void requestStop() {
        stopRequested = true;
    }
}
