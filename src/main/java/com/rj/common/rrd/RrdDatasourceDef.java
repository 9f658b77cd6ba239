package com.rj.common.rrd;

import com.prisator.StringUtils;
import com.rj.common.xmlparser.Document;

import java.awt.Color;
import java.util.HashMap;
import java.util.logging.Logger;

import lombok.SneakyThrows;

import org.rrd4j.ConsolFun;
import org.rrd4j.DsType;
import org.rrd4j.core.FetchData;
import org.rrd4j.core.FetchRequest;
import org.rrd4j.core.RrdDb;

public class RrdDatasourceDef {
	Document document;
	Logger logger;
	
	public String name = null;
	//The index pos
	public Integer index = null;
	//The split string for extracting the index pos
	public String splitString = null;
	//The translation table for friendly representations of the input.
	public String translationTable = null;
	public String translationTableSplitString = null;
	HashMap<String,String> translationMap = null;
	public String displayName = null;
	public String graphType = null;
	public String colorSpec = null;
	// ABSOLUTE | COUNTER | DERIVE | GAUGE 
	public String type = null;
	public DsType dsType = null;
	public Color color;
	
	public RrdDatasourceDef() {
		super();
	};
	
	public RrdDatasourceDef(Document document, Logger log) {
		   super();
			this.document = document;
			this.logger = log;
			name = this.document.getValue("Name");
			displayName = this.document.getValue("DisplayName");
			graphType = this.document.getValue("GraphType");
			type = this.document.getValue("Type");
			parseDsType();
			colorSpec = this.document.getValue("Color");
			// Index -1, or no Index, means the whole record field is the value.
			index = this.document.getInt("Index",-1);
			splitString = this.document.getValue("SplitString",",");
			translationTable = this.document.getValue("TranslationTable",(String)null);
			translationTableSplitString = this.document.getValue("TranslationTableSplitString",",");
			if (translationTable != null) {
				String[] tokens = StringUtils.split(translationTable, translationTableSplitString);
				translationMap = new HashMap<String,String>();
				//the tokens are taken as pairs of (key,value)
				for (Integer i=0; i+1 <tokens.length; i+=2) {
					translationMap.put(tokens[i],tokens[i+1]);
				}
			}
			//color given as "r,g,b"
			String[] components = colorSpec.split(",");
			color = new Color(Integer.parseInt(components[0]),Integer.parseInt(components[1]),Integer.parseInt(components[2]));
	}
	
	private void parseDsType() {
	    // Type is matched ignoring case. An unrecognised Type leaves dsType null.
	    if (type.compareToIgnoreCase("ABSOLUTE") == 0) dsType = DsType.ABSOLUTE;
	    if (type.compareToIgnoreCase("COUNTER") == 0) dsType = DsType.COUNTER;
	    if (type.compareToIgnoreCase("DERIVE") == 0) dsType = DsType.DERIVE;
	    if (type.compareToIgnoreCase("GAUGE") == 0) dsType = DsType.GAUGE;
		
	}
	/**
	 * get the data of the requested period
	 * @param rrdDb
	 * @param timeFrom
	 * @param timeTo
	 * @return xml
	 */
	@SneakyThrows
	public String fetchValuesXml(RrdDb rrdDb, long timeFrom, long timeTo) {
		StringBuffer buffer = new StringBuffer();
		FetchRequest fr = rrdDb.createFetchRequest(ConsolFun.AVERAGE, timeFrom, timeTo);
		FetchData data = fr.fetchData();
		long[] timestamps = data.getTimestamps();
		double[] values = data.getValues(displayName);
		Integer k=0;
		while (k < timestamps.length) {
			// Fetched timestamps are in seconds and are written out in milliseconds.
			Long time = timestamps[k]*1000;
			Double val = values[k];
			buffer.append("<Value>"+""+time.toString()+":"+val.toString()+"</Value>");
			k++;
		}		
		return buffer.toString();
	}

	/**
	 * extract the value from the record
	 * @param record
	 */
	public String extractValue(HashMap<String,String> record) {
		String strTokens[] = null;
		String strValue = null;
		//extract the value from the record and use the index in a case of split string
		if ((index == null) || (index == -1)) {
			strValue = record.get(name);
		}
		else {
			//value is a part of the input string separated by the split string
			if (splitString == null) splitString = ",";
			strTokens = StringUtils.split(record.get(name), splitString);
			// With split string "," and index 1, "a,b,c" gives "b".
			strValue = strTokens[index];
		}
		//translate the value to a friendlier state name (for graph)
		if (translationMap != null) {
			// A value absent from the table becomes null, which update records as 0.0.
			strValue = translationMap.get(strValue);
		}
		return strValue;
	}

}
