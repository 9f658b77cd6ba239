/*
 * A discovery field whose value is the output of system commands. The command text comes from
 * inline script data, or from a script file under the manager's conf/scripts/telnetssh directory.
 * Each line of the text is run as a separate process, after optional substitution from a
 * properties string. The combined output becomes currentValue, which then passes through the value
 * function and row parsing. The parsed rows become resultRows for the owning table. applyOverrides
 * substitutes variables into the settings and saves the original text, which restoreSaved puts
 * back.
 */
package com.garvetor.discovery;

import com.prisator.ExceptionFormatter;
import com.prisator.MapUtils;
import com.prisator.NumberUtils;
import com.prisator.StringUtils;
import com.prisator.XmlParameters;
import com.rj.common.daemon.StreamPumper;
import com.rj.common.io.FileTools;
import com.rj.common.io.PathUtils;
import com.rj.common.xmlparser.Document;
import com.repository.common.database.QueryResult;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;

public class SystemCommandItem extends DiscoveryField{
	public String scriptData;
	public String scriptName;
	public Integer timeoutMs;
	/**
	 * Raw timeout text is kept alongside timeoutMs so placeholders in it can be substituted later
	 * by applyOverrides.
	 */
	public String timeoutText=null; 
	public String scriptParameters; 
	public String scriptPath;
	
	   ArrayList<ArrayList<String>> lines; 

	 
public   SystemCommandItem()
	{
	}
public    SystemCommandItem(DiscoveryItem di)
	{
		super(di);
		method="SystemCommand"; 
	}
	public    SystemCommandItem(Document item,DiscoveryItem parent)
	{
		super(item,parent);
		 
		  method="SystemCommand"; 
	}
@Override
public void load()
	{ 		  
		super.load();
		  
         scriptName =document.getValue("strScriptName",(String) null); 
		  
		 scriptData=document.getValue("strScriptData",(String) null);  
		 timeoutMs=document.getInt("nSingleCommandTimeoutMs", (Integer) null);  
		 timeoutText=document.getValue("nSingleCommandTimeoutMs",(String) null);
		  
         scriptParameters =document.getValue("strScriptParameters", (String) null);
         
       // The path is built from scriptName even when scriptName is null, so it is always
       // non-empty.
       scriptPath=discoveryItem.manager.rootDir+ "/conf/scripts/telnetssh/" + scriptName;
      scriptPath=PathUtils.normalizePath(scriptPath);
      
	}

@Override
public void applyOverrides(Boolean saveOriginal)
{
	
	super.applyOverrides(saveOriginal);
	
	if(saveOriginal==true)
		savedFields.put("m_strScriptName", scriptName);
	
	scriptName=XmlParameters.computeValue(variables, null, scriptName);
	// The path is rebuilt because the substituted scriptName can differ from the loaded one.
	scriptPath=PathUtils.normalizePath(discoveryItem.manager.rootDir+"/conf/scripts/telnetssh/" + scriptName);
	
	
	if(saveOriginal==true)
		savedFields.put("m_strScriptData", scriptData);
	scriptData=XmlParameters.computeValue(variables, null, scriptData); 


	if(saveOriginal==true)
		savedFields.put("m_strSingleCommandTimeoutMs", timeoutText);	
	
	
	// The timeout is recomputed from the saved raw text, not from the previous timeoutMs.
	timeoutMs=NumberUtils.parseIntegerOrNull( XmlParameters.computeValue(variables, null, timeoutText));	  
	  
	if(saveOriginal==true)
		savedFields.put("m_strScriptParameters", scriptParameters);	
	
	scriptParameters=XmlParameters.computeValue(variables, null, scriptParameters); 	  
}

@Override
public void restoreSaved()
{
	super.restoreSaved();		 
	scriptName=savedFields.get("m_strScriptName");
	scriptData=savedFields.get("m_strScriptData");
	timeoutMs=NumberUtils.parseIntegerOrNull(savedFields.get("m_strSingleCommandTimeoutMs"));
	scriptParameters=savedFields.get("m_strScriptParameters");	
}
/**
 * Runs each command, in order, as its own process. Each command waits until it ends or timeoutMs
 * passes, and its standard output is appended before its error output, each line followed by a
 * newline. Any exception is logged, and the output gathered up to that point is returned. Null
 * commands return "".
 */
public String runCommands(String[] commands )
{
	Integer waitTimeMs=300;
	String result="";
	try
	{
	if(commands!=null)
	{
		for(String cmd : commands)	
		{
			discoveryItem.manager.logger.info("System Command:Execute command:" + cmd);
			
			Long startTime=System.currentTimeMillis(); 
			
 
			// Splitting on whitespace passes the words directly to exec with no shell, so quoting
			// and pipes are not interpreted.
			String params[]= cmd.trim().split("\\s+");
			Process p= Runtime.getRuntime().exec(params);
 
			StreamPumper ep=new StreamPumper(p.getErrorStream(),new ArrayList<String>());
			StreamPumper ip=new StreamPumper(p.getInputStream(),new ArrayList<String>());
			ep.start();
			ip.start();
			Boolean done=false;
			// A null timeout is replaced by 60000 ms on the field itself, so later calls keep that
			// value.
			if(timeoutMs==null) 
				timeoutMs=60000;
	
			// exitValue throws while the process is running, so the loop polls every 500 ms. With
			// timeoutMs 1200, checks happen at about 0, 500 and 1000 ms, and the loop ends near
			// 1500 ms.
			while( System.currentTimeMillis()-startTime < timeoutMs && done.equals(false))
			{ 
				try
				{
					Integer c=p.exitValue();	
					done=true; 
				}
				catch(Exception ex)
				{
					Thread.sleep(500);
				}
			}
			if(done.equals(false))
				p.destroy();
			// The pump threads get up to 300 ms each to finish reading, so output still unread
			// after that may be missing.
			ip.join(waitTimeMs);
			ep.join(waitTimeMs);
			
			AbstractList<String> iLines= ip.getLines();
			
			if(iLines!=null)
			{
				for(Object line : iLines)
				{
					
					result=result+((String) line)+"\n" ; 
				}
			}
			
		 		
			AbstractList<String> eLines= ep.getLines();
			
			if(eLines!=null)
			{
				for(Object line : eLines)
				{
					result=result+((String) line)+"\n" ; 
				}
			}
			
			
			
		}		
	}
    discoveryItem.manager.logger.info("System command:Total Output received:"+result);
	}catch(Exception ex)
	{
		ExceptionFormatter.logTrace(ex,discoveryItem.manager.logger);
	}	
	return result;
}



@Override
public void execute()
	{
	String[] localCommands=null;
	Object raw=null;
	Boolean done=false;
	
// For Line items, a stored key value, when found, is used as the result and no command runs.
if(discoveryItem.type.compareToIgnoreCase("Line")==0)
{ 
	QueryResult qr=getKeyValue(); 
	if(qr!=null && qr.next()==true)
	{
		 currentValue=qr.getStringAt(1);
		 done=true; // already read the value, don't do anything else
	}
}	
		if(!done)
	{
			if(
						(scriptPath!=null && scriptPath.length()>0)
					    || (scriptData!=null && StringUtils.isBlank(scriptData)==false)
				)
			{
			 String text="";
			 // Non-blank inline script data takes priority over the script file.
			 if(scriptData!=null && StringUtils.isBlank(scriptData)==false )
			 {
				 text=scriptData;
			 }
			 else
			 {
				 text= FileTools.readString(PathUtils.normalizePath(scriptPath));
			 }
			
						if(scriptParameters!=null && scriptParameters.compareTo("")!=0)
						{
							// Parameters are parsed as properties, and their values replace
							// placeholders in the script text before it is split into commands.
							HashMap<String, String> pp=MapUtils.parseProperties(scriptParameters);			
							text=XmlParameters.computeValue(pp,null,text);
						}
							  
						localCommands=text.split("\n");
		  
			}

		currentValue=runCommands( localCommands);


	 	applyValueFunction(variables);

	 
	 
	 
	 	parseRows();
	}
		// resultRows is only replaced when parsing produced rows, so an empty result keeps the
		// previous rows.
		if(parsedRows!=null && parsedRows.size()	>0)	
			this.resultRows=parsedRows;
 }


@Override
public String toXml()
	{	
		String res=super.toXml();
		
		// Null name and data are stored back as empty strings before serializing.
		if(scriptName==null)
		    this.scriptName="";
		if(scriptData==null)
		    this.scriptData="";
 	     String sTime="";
		if(this.timeoutMs !=null)
		   sTime=this.timeoutMs .toString();
		
		
		res=res+"\t\t<strScriptName>"+
				scriptName+"</strScriptName>\n";

		res=res+"\t\t<strScriptData>"+
				StringUtils.escapeXml(scriptData)+"</strScriptData>\n";
		
		res=res+"\t\t<nSingleCommandTimeoutMs>"+ 
		        sTime
			+"</nSingleCommandTimeoutMs>\n";

		res=res+"\t\t<strScriptParameters>"+ 
	 	  scriptParameters
		+"</strScriptParameters>\n";
   
		
		return res;
		
	}	

	@Override
	public void loadFromMap(HashMap<String, String>props)
	{
		super.loadFromMap(props); 
		// scriptData can be blank string.
		scriptData=props.get("strScriptData");
		scriptName=props.get("strScriptName");
		scriptPath=discoveryItem.manager.rootDir+"/conf/scripts/telnetssh/" + scriptName;
		scriptPath=PathUtils.normalizePath(scriptPath);

		// A missing or non-numeric timeout leaves timeoutMs unchanged.
		if(props.get("nSingleCommandTimeoutMs")!=null && StringUtils.isNumeric(props.get("nSingleCommandTimeoutMs")) )
		  timeoutMs=Integer.parseInt(props.get("nSingleCommandTimeoutMs")); 
		// parameters can be blank string. 
		scriptParameters=props.get("strScriptParameters");  
	}
	
	@Override
	public HashMap<String, String> toMap()
	{
		HashMap<String, String> props=null;
		props=super.toMap();

		props.put("strScriptData",scriptData);
		props.put("strScriptName",scriptName);
		if(this.timeoutMs!=null)
			props.put("nSingleCommandTimeoutMs",this.timeoutMs.toString());
		props.put("strScriptParameters",scriptParameters);
	 
		
		return props;
	}	
	
	
	@Override
	public DiscoveryField copyField()
	{
		// The copy is made by a round trip through toMap and loadFromMap, so it carries only the
		// settings held in that map.
		SystemCommandItem f=new SystemCommandItem(discoveryItem);	
		f.loadFromMap(toMap());	
		return f;
	}

}
