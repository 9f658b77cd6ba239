/*
 * Runs one discovery pass from the command line: it reads the ini file and opens a repository
 * connection from its first DataBase element, then loads the rules directory with ICMPNode as the
 * selected item and discovers that item for the loopback address.
 */
package com.garvetor.discovery;

import com.prisator.ExceptionFormatter;
import com.prisator.IniDocumentLoader;
import com.repository.common.database.SqlHelper;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.sql.Connection;
import java.util.HashMap;
import java.util.logging.Logger;

public class test {

	public static void main(String[] args) {
		String installDir=null;
		String iniFile=null;
		String rulesDir=null;
		Logger logger=null;
		Connection connection=null;
		// With fewer than two arguments only the usage line is printed.
		if(args.length<2){
			System.out.println("Format:Discovery Config.xml DiscoveryRules.xml ");
			return;
		}
		iniFile=args[0];
		rulesDir=args[1];
		logger=Logger.getLogger("network.discovery.log");
		try{
			Document doc=IniDocumentLoader.loadIniDocument(iniFile);
			XmlElement repositoryElement=doc.findElements("DataBase").get(0);
			Document repositoryDoc=repositoryElement.toDocument(doc);
			connection=SqlHelper.openConnectionFromDocument(repositoryDoc);
			installDir=doc.getValue("RootDir",(String)null);
			// While the repository lists ICMPNode, initialize keeps only that item's file chain.
			DiscoveryRules rules=new DiscoveryRules(installDir,iniFile,
					connection,
					SqlHelper.detectProductFromDocument(repositoryDoc),
					rulesDir,"ICMPNode",logger);
			rules.initialize();
			// Only the address carries a value; the other keys are present but null.
			HashMap<String, String> discoveryData=new HashMap<String,String>();
			discoveryData.put("strIpAddr", "127.0.0.1");
			discoveryData.put("strMonitoringMethod", null);
			discoveryData.put("strDiscoveryMethod", null);
			discoveryData.put("strServiceLevel", null);
			discoveryData.put("strGroupingLevel1", null);
			discoveryData.put("strGroupingLevel2", null);
			discoveryData.put("strGroupingLevel3",null);
			discoveryData.put("strGroupingLevel4", null);
			discoveryData.put("strCommunity", null);
			discoveryData.put("strPassword", null);
			discoveryData.put("nSNMPVersion", null);
			discoveryData.put("nTimeoutMsec", null);
			discoveryData.put("nRetries", null);
			// getEnabledItems holds root items only, so a non-root ICMPNode gives null and nothing
			// is discovered.
			DiscoveryItem item=rules.getEnabledItems().get("ICMPNode");
			if(item!=null){
				item.discover(discoveryData,null);
			}
			System.out.println("Discovery completed");
		}catch(Throwable t){
			// Any failure, including connection or parsing errors, is logged here rather than
			// rethrown.
			ExceptionFormatter.logTrace(t, logger);
		}
	}//end of main
}//end of test
