package com.rj.common.rrd;

import com.prisator.ExceptionFormatter;
import com.prisator.StringUtils;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Logger;

import lombok.SneakyThrows;

import org.rrd4j.core.RrdDb;
import org.rrd4j.core.RrdDef;
import org.rrd4j.core.Sample;

public class RrdDefinition {
	Document document;
	Logger logger;
	
	public String name = null;
	//The RRD DB name:
	public String dbName = null;
	//Pattern for the RRD DB name, filled from the record fields
	String dbNamePattern = null;
	//Monitoring cycle timeout in SECONDS.
	public Integer monitoringCycleTimeoutSec;
	public String verticalLabel;
	public String horizontalLabel;
	
	//RRD Datasources
	public ArrayList<RrdDatasourceDef> parameters = new ArrayList<RrdDatasourceDef>();
	public ArrayList<RrdArchiveDef> archives = new ArrayList<RrdArchiveDef>();
	
	public RrdDefinition() {
		super();
	};
	
	public RrdDefinition(Document document, Logger log) {
		super();
		this.document = document;
		this.logger = log;
		name = this.document.getValue("Name");
		dbName = dbNamePattern = this.document.getValue("DBName");
		monitoringCycleTimeoutSec = this.document.getInt("MonitoringCycleTimeoutSec");
		this.verticalLabel = this.document.getValue("VerticalLabel","");
		this.horizontalLabel = this.document.getValue("HorizontalLabel","");
		for (XmlElement paramElement : document.findElements("Parameter")) {
			RrdDatasourceDef paramDef = new RrdDatasourceDef(paramElement.toDocument(document), logger);
			parameters.add(paramDef);
		}
		for (XmlElement archiveElement : document.findElements("Archive")) {
			RrdArchiveDef archiveDef = new RrdArchiveDef(archiveElement.toDocument(document), logger);
			archives.add(archiveDef);
		}

	}
	
	//build the RRD file name:
	public String buildDbName(HashMap<String,String> fields) {
		// Fills the record fields into the DBName pattern from the definition.
		return com.prisator.XmlParameters.substitutePlaceholders(fields, dbNamePattern);
	}
	
	/**
	 * create the RRD file
	 * @param directory
	 * @param dbName
	 */
	@SneakyThrows
	public void create(String directory, String dbName) {
		// An existing file is left untouched, so later changes to the definition do not reach it.
		File rrdFile = new File(dbName);
		if (!rrdFile.exists()) {
			//First create the directory if not exists
			String dirName = directory+"/"+name;
		 	File rrdDir = new File(dirName);
		 	// mkdir creates only the last level, so the parent directory must already exist.
		 	if (!rrdDir.exists()) rrdDir.mkdir();
		 	Long start_Create = System.currentTimeMillis()/1000;
	        RrdDef rrdDef = new RrdDef(dbName);
	        // Start time 0 makes every sample timestamp later than the start.
	        rrdDef.setStartTime(0);
	        for (RrdDatasourceDef param :  parameters) {
	            // The heartbeat is twice the cycle and the step is half of it. A 60 s cycle gives
	            // a 120 s heartbeat and a 30 s step; 45 s gives a 22 s step through integer
	            // division. NaN min/max leaves values unbounded.
	            rrdDef.addDatasource(param.displayName, param.dsType , 2* monitoringCycleTimeoutSec, Double.NaN, Double.NaN);
	            rrdDef.setStep(monitoringCycleTimeoutSec/2); 
	        }
	        
	        for (RrdArchiveDef archive :  archives) {
	        	// With xff 0.999, a consolidated row is unknown only when more than 99.9% of its
	        	// primary points are unknown.
	        	rrdDef.addArchive(archive.consolFun , 0.999, archive.timePeriodCount ,archive.size);
	        }
	        
			RrdDb rrdDb = new RrdDb(rrdDef);
			rrdDb.close();
		}

	}
		
	/**
	 * 
	 * @param strRRDDbFullPath - full path to the rrd file.
	 * @param record - a HashMap with the values of the current record,
	 * get the actual value of each field of the record (pointed by the time) and update the appropriate RRD Entry.
	 */
	@SneakyThrows
	public void update(String strRRDDbFullPath, HashMap<String,String> record) {
		Long secsTime = System.currentTimeMillis()/1000;

		RrdDb rrdDb = new RrdDb(strRRDDbFullPath);
		try {
		Sample sample = rrdDb.createSample();
		// The update string is "time:v1:v2:...:" with values in parameters order, the same order
		// used by create. For example, SampleTime 100 with values "5" and null gives
		// "100:5.0:0.0:".
		String strInitParams = record.get("SampleTime")+":";
		Date d = new Date();
		// SampleTime is in seconds. The converted Date is used only in the log line.
		d.setTime(0+Long.parseLong(record.get("SampleTime"))*1000);
		String sTime = d.toString();
		String strValue = "0.0";
		Boolean doSample = true;
		//append the value of each datasource, missing values count as 0.0
		for (RrdDatasourceDef datasource :  parameters) {
			strValue = datasource.extractValue(record);
			if (strValue == null) strValue = "0.0";
			else if (strValue.indexOf(".") == -1) strValue = strValue+".0";
			strInitParams += strValue+":";
		}
		try {
			if (doSample) {
				logger.info("RRDUpdate:"+strRRDDbFullPath+"time:"+sTime+" data:"+strInitParams);
				sample.setAndUpdate(strInitParams);
			}
		} catch (Exception err) {
			ExceptionFormatter.logTrace(err, logger);
		}
		} finally {
			rrdDb.close();
		}

	}

}
