/*
 * Keeps the view generator files found under a directory in memory and mirrors them into the
 * tblViewGenerators table. Settings come either from an ini document, which also sets up logging
 * and opens the database connection, or from values passed in directly. generate scans the
 * directory, loading .map files as ColorRangeMap objects keyed by path and other files as
 * ViewGeneratorFile objects indexed by uuid and by name, then syncs the table. main runs config
 * load, generate, runTarget and close in that order.
 */
package com.rj.common.mapping.generator;

import com.prisator.ExceptionFormatter;
import com.prisator.IniDocumentLoader;
import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;
import com.repository.common.database.SqlHelper.QueryKind;
import com.rj.common.io.FileUtils;
import com.rj.common.io.FileTools;
import com.rj.common.io.PathUtils;
import com.rj.common.logger.LogConfigurator;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Logger;

/*
 * 
 * Manages the view generator files and their registration in the database.
 *
 */

public class ViewGenerators {
	/**
	 * May be null; isRegistered then reports every name as registered and syncDatabase does
	 * nothing.
	 */
	Connection connection;
	String rootDir;
	public String viewGeneratorsDir;
	String targetName;
	Logger logger;
	Document config;
    /**
     * Set by lock and cleared by unlock. It is volatile so that a thread waiting in lock sees the
     * change made by unlock from another thread.
     */
    volatile Boolean running=false;
	
	public HashMap<String,ViewGeneratorFile> generatorsById = new HashMap<String,ViewGeneratorFile>(); 
    public HashMap<String,ColorRangeMap> mapFiles = new HashMap<String,ColorRangeMap>(); 

	public HashMap<String,ViewGeneratorFile> generatorsByName = new HashMap<String,ViewGeneratorFile>(); 
	public Boolean removeDeletedMapSymbols=false;
	/*
	 * constructor from config file 
	 */
	public ViewGenerators(String configFile)
	{
		loadConfig(configFile);
	}
	
	/*
	 * constructor from an open connection
	 */
	public ViewGenerators(Connection connection,
			String rootDir,
			String viewGeneratorsDir,
			String targetName,
			Boolean removeDeletedMapSymbols,
			Logger logger)
	{
		this.connection=connection;
		this.rootDir=rootDir;
		this.viewGeneratorsDir=viewGeneratorsDir;
		this.targetName=targetName;
		this.removeDeletedMapSymbols=removeDeletedMapSymbols;
		this.logger=logger;
	}
	/*
	 * loads its configuration from filename
	 */
	public void loadConfig(String filename)
	{
		// The document must contain the element named by LoggerName and a DataBase element. The
		// first match of each is taken with get(0), which throws when there is none.
		config=IniDocumentLoader.loadIniDocument(filename);
		//get the logger name
		String loggerName = config.getValue("LoggerName");
		//extract logger element from the configuration
		XmlElement el=config.findElements(loggerName).get(0);
		Document logDoc=el.toDocument(config);
		
		String verbose=config.getValue("Verbose","FINEST");
		//configure logging from the logger element
		LogConfigurator logc=new LogConfigurator(logDoc);
		logger=Logger.getLogger(loggerName);
		//set the verbosity level
		logc.setLevelRecursive(logger, verbose);
		rootDir=config.getValue("RootDir");
		// Defaults to the conf/viewgenerators folder under RootDir when the key is absent.
		viewGeneratorsDir=config.getValue("strViewGeneratorsDir",rootDir+"/conf/viewgenerators/");
		el=config.findElements("DataBase").get(0);
		connection=SqlHelper.openConnectionFromDocument(el.toDocument(config));
		removeDeletedMapSymbols=config.getBoolean("RemoveDeletedMapSymbols",false);
	}
	/*
	 * loads all generators
	 */
	public void generate()
	{
		// Temp files under rootDir/temp older than one hour, 3,600,000 ms, are removed before each
		// scan.
		Long oneHourAgo=System.currentTimeMillis()-1000*3600;
		FileUtils.deleteTempFilesOlderThan(new File(PathUtils.normalizePath(rootDir+"/temp/")), oneHourAgo);
		HashMap<String,File>viewGeneratorFiles=FileUtils.filesByName(viewGeneratorsDir,true);
		// A registered target narrows the scan to that one file, or to nothing if no file has that
		// name. An unregistered name, such as #ALL# when it is not in the table, leaves every file
		// in the scan.
		if (targetName!=null && isRegistered(targetName)) {
			File f=viewGeneratorFiles.get(targetName);
			viewGeneratorFiles.clear();
			if (f!=null) viewGeneratorFiles.put(targetName,f);
		}
		for (File f:viewGeneratorFiles.values()) {
			String tmp= f.getAbsolutePath();
			logger.info("ViewGenerators::Processing ViewGenerator file:"+tmp);
			
			//if this is a Map file
			if (tmp.toUpperCase().lastIndexOf(".MAP")==(tmp.length()-".MAP".length())) {
				ColorRangeMap map=new ColorRangeMap(f.getAbsolutePath());
				mapFiles.put(f.getAbsolutePath(),map);
			} else {
			
				ViewGeneratorFile viewGeneratorFile = new ViewGeneratorFile(this,f);
				viewGeneratorFile.file=f.getAbsoluteFile();
				// Both indexes hold the same object; a later file with the same uuid or name
				// replaces the earlier entry.
				generatorsById.put(viewGeneratorFile.rootSymbol.uuid, viewGeneratorFile);
				generatorsByName.put(viewGeneratorFile.rootSymbol.name, viewGeneratorFile);
			}
		}
		syncDatabase();
		logger.info("ViewGenerators Initialization completed.");
		
	}
	// checks that a generator name is registered in the database
	public Boolean isRegistered(String name) {
		Boolean found = false;
		if (connection != null) {
			String sql = "SELECT strName FROM tblViewGenerators WHERE strName = '"
					+ escapeSql(name) + "'";
			QueryResult rs = SqlHelper.executeQuery(connection, sql,
					QueryKind.Query);
			if (rs.next()) {
				found = true;
			}
		} else {
			found = true;
		}
		return found;
	}
	/*
	 * sync ViewGenerator into the database. If a generator is removed from
	 * the viewgenerators folder, it is deleted from the table.
	 */
	public void syncDatabase() {
		Boolean found = false;
		HashMap<String, Integer> registeredGenerators = new HashMap<String, Integer>();
		if (connection != null) {
			String sql = "SELECT strName FROM tblViewGenerators ";
			QueryResult rs = SqlHelper.executeQuery(connection, sql,
					QueryKind.Query);
			while (rs.next()) {
				registeredGenerators.put(rs.getString("strName"), 1);
			}

			for (ViewGeneratorFile vgf : generatorsById.values()) {
				String sqlstr = null;
				HashMap<String, String> values = new HashMap<String, String>();
				// Values are handed to the SqlHelper builders already quoted and escaped as SQL
				// string literals.
				values.put("strName", "'" + escapeSql(vgf.rootSymbol.name) + "'");
				values.put("strDescription",
						"'" + escapeSql(vgf.rootSymbol.description) + "'");
				values.put("strLocation","'" + escapeSql(vgf.file.getAbsolutePath()) + "'");
				if (registeredGenerators.containsKey(vgf.rootSymbol.name)) {
					sqlstr = SqlHelper.buildUpdateSql("tblViewGenerators",
							values, "strName = '" + escapeSql(vgf.rootSymbol.name)	+ "'");
				} else {
					sqlstr = SqlHelper.buildInsertSql("tblViewGenerators",
							values);
				}
				SqlHelper.executeQuery(connection, sqlstr, QueryKind.NonQuery);
			}
			// Test if we are in the expected target processing mode
			if (targetName == null) {
				// see if the generator still exists.
				for (String name : registeredGenerators.keySet()) {
					// Deletion runs only on a full run. In target mode only the target was loaded,
					// so every other registered name would be missing from generatorsByName and
					// would be deleted.
					if (!generatorsByName.containsKey(name)) {
						// Delete it.
						String sqlStr = "DELETE FROM tblViewGenerators WHERE strName = '"
								+ escapeSql(name) + "'";
						SqlHelper.executeQuery(connection, sqlStr,
								QueryKind.NonQuery);
					}
				}
			}
		}
	}
	/*
	 * 
	 * if a target name is supplied, process that generator,
	 * or all generators when the target is #ALL#
	 */
	public void runTarget() {
		if (targetName != null) {
			// #ALL# is compared case-insensitively and clears the mappings of every loaded
			// generator; a null target does nothing.
			if (targetName.compareToIgnoreCase("#ALL#") == 0) {
				for (ViewGeneratorFile vgf : generatorsById.values()) {
					vgf.clearMappings();
				}
			} else {
				ViewGeneratorFile vgf = generatorsByName.get(targetName);
				if (vgf == null) {
					logger.severe("ViewGenerators:ViewGenerator:" + targetName	+ " not found.");
				} else {
					vgf.clearMappings();
				}
			}
		}
	}
	/*
	 * move the generator file to temp dir
	 */
	public void moveToTemp(String uuid)
	{
		ViewGeneratorFile vg=generatorsById.get(uuid);
		if (vg!=null)
		{
			// The path under viewGeneratorsDir, e.g. "/a/b.xml", keeps its subfolders under temp.
			String relativePath=vg.getRelativePath();
			File newFile=new File(rootDir+"/temp/viewgenerators/"+relativePath);
			File parentFile=newFile.getParentFile();
			if (!parentFile.exists()) parentFile.mkdirs();
			// The in-memory entries are removed whether or not the rename succeeds.
			Boolean b=vg.file.renameTo(newFile);
			if (!b)
			{
				System.out.println("ViewGenerators::ERROR:Rename for:"+vg.file.getAbsolutePath()+" failed.");
			}
			generatorsById.remove(uuid);
			generatorsByName.remove(vg.rootSymbol.name);
		}
	}
	
	/*
	 * add a ViewGenerator File to the collection
	 */
	public void addFile(File file)
	{
		// The new generator gets a random uuid and the file name as its name. Its XML is written
		// to the file, and it reaches the table only on the next syncDatabase.
		ViewGeneratorFile viewGeneratorFile = new ViewGeneratorFile(this,UUID.randomUUID().toString()
				,file.getName()
				,""
				,file.getName()
				,null
				,null
				,null
				,null
				,0,0
				);
		FileTools.writeString(file.getAbsolutePath(), viewGeneratorFile.toXmlString());
		viewGeneratorFile.file=file;
		generatorsById.put(viewGeneratorFile.rootSymbol.uuid,viewGeneratorFile);
		generatorsByName.put(file.getName(), viewGeneratorFile);			
	}
		
	/*
	 * clean resources and close db
	 */
	public void close() 
	throws SQLException
	{
		if (connection!=null)
		{
		 
			connection.close();
		}
	}
	/**
	 * Being synchronized, at most one thread polls the flag at a time, every 100 ms. unlock is not
	 * synchronized, so it can clear the flag while that thread is polling. An interrupt during
	 * sleep is rethrown unchecked.
	 */
	public synchronized void lock() { 
		try { 
		while (running) 
			{ Thread.sleep(100); 
			} 
			running = true; 
		} catch (Throwable e) { 
			throw sneakyThrow(e); 
		} 
	} 
	public void unlock() 
	{ 
		running = false; 
	}

	/*
	 * main(String) function used to process a single file 
	 */
	
	public static void main(String[] args) 
	{
		if (args.length < 1) {
			System.out.println("Format:ViewGenerators ServerConfig.xml [strViewGeneratorFileName");
		} else {
			Logger log = Logger.getLogger("DataCollectorServer.log");
			try {
				String configFile = args[0];
				log.info("ViewGenerators:: Start processing.");
				ViewGenerators vgp= new ViewGenerators(configFile);
                // From here on, messages go to the logger set up from the config file; a failure
                // while loading the config is logged to the default logger.
                log=vgp.logger; 
                // An optional second argument sets the target before generate, which both narrows
                // the scan and turns off deletion of unlisted generators.
                if (args.length == 2) {
                	vgp.targetName = args[1];
                }
                vgp.generate();

                vgp.runTarget();
				vgp.close();
			log.info("ViewGenerators:: completed successfully");
			} catch (Throwable t) {
				ExceptionFormatter.logTrace(t,log);
			}
		}	
	}

	// doubles single quotes so a value can sit inside an SQL string literal
	private static String escapeSql(String value) {
		// String.valueOf turns a null value into the text null. Each quote is doubled, so it's
		// becomes it''s.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Lets lock rethrow InterruptedException unchecked: the cast to T is erased, so the original
	 * exception is thrown unchanged and the method never returns normally.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

}
