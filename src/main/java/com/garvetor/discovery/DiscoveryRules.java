package com.garvetor.discovery;

import com.prisator.StringArrays;
import com.prisator.StringUtils;
import com.rj.common.CommonApiJni;
import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;
import com.repository.common.database.TableField;
import com.rj.common.io.FileUtils;
import com.rj.common.io.PathUtils;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;
import lombok.SneakyThrows;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

/**
 * Loads the discovery rule files, links the items into a parent/child hierarchy, and brings the
 * repository tables and tblDiscoveryItems rows in line with the loaded rules. A null ruleItemName
 * means a full discovery; a name limits the work to that item's chain.
 */
public class DiscoveryRules implements ItemDescriptor {
	public Connection connection=null;
	String schemaName =null;
	public String rulesDir="";
	String ruleItemName=null;
	String rootDir="";
	Logger logger=null;
	Boolean active=true;
	String configFile=null;
	Document config=null;
	public Integer counter=0;
	public Integer tableCount=0;
	String productName=null;
	public HashMap<String, DiscoveryItem> rootItems =new HashMap<String, DiscoveryItem>();
	public HashMap<String, DiscoveryItem> items=new HashMap<String, DiscoveryItem>();
	HashMap<String,Object> settings=new HashMap<String,Object>();
	
	//Main Constructor
	public DiscoveryRules(String rootDirectory,String configFile,Connection connection,
			String schemaName,String rulesDir,
			String ruleItemName,Logger logger){
		this.rootDir=rootDirectory;
		this.configFile=configFile;
		this.connection=connection;
		this.schemaName=schemaName;
		this.rulesDir=rulesDir;
		this.ruleItemName=ruleItemName;
		this.logger=logger;
	}
	public void initialize(){
		
		/**
		 * This is the main function used to initialize the Discovery Engine.
		 * The function reads all discovery rules (and optionally a selected rule/node),
		 * The discovery items are read from disk, the settings for the selected rule (item) are
		 * parsed. Any tables that need to be created are created. Any configuration options are
		 * loaded.
		 */
		//Read the actual configuration file
		if(configFile !=null)  config=com.prisator.IniDocumentLoader
				.loadIniDocument(configFile);
		//Get the name of the product - for counters usually
		productName=config.getValue("strMainProductName",(String)null);
		//Use the product counter - load it ,
		counter=CommonApiJni.CommonGetCounter(rootDir+"/conf/"+productName, "1");
		tableCount=countRepositoryRows();
		//Cleanup temporary files
		Long evalDate=System.currentTimeMillis() - 3600000;
		FileUtils.deleteTempFilesOlderThan(new File(PathUtils.normalizePath(rootDir+"/temp/")), evalDate);
		//Now, we have to load the rules items from the rules directory
		//If we have a rule name, only its chain of files is used
		HashMap<String,File> ruleFiles=FileUtils.filesByName(rulesDir, true);
		// The file set is narrowed only when the repository already knows the item. An unknown
		// name falls back to loading every rule file. Without a connection hasDiscoveryItem
		// returns true, so the narrowing is attempted.
		if(ruleItemName!=null && hasDiscoveryItem(ruleItemName)){
			// selectFilesForItem looks ruleFiles up by item name, so each file must be keyed by
			// the name of the item it defines.
			ruleFiles=selectFilesForItem(ruleFiles,ruleItemName);
		}
		//Now, process the rules
		for(File ruleFile:ruleFiles.values()){
			logger.info("DiscoveryRules::Processing DiscoveryRules file:"+ruleFile.getAbsolutePath());
			Document doc=new Document(ruleFile);
			List<XmlElement> discoveryElements=doc.findElements("DiscoveryItem");
			for(XmlElement discoveryElement:discoveryElements){
				// foundCorrectItem stays null until a type matches, so the Table check runs only
				// when the Line check did not. Both checks ignore case.
				Boolean foundCorrectItem=null;
				Document d=discoveryElement.toDocument(doc);
				String type=d.getValue("strType");
				DiscoveryItem item=null;
				if(type.compareToIgnoreCase("Line")==0){
					item=new DiscoveryLineItem(d,this,ruleFile.getAbsolutePath());
					foundCorrectItem=true;
				}
				if(foundCorrectItem==null&& type.compareToIgnoreCase("Table")==0){
					item=new DiscoveryTable(d,this,ruleFile.getAbsolutePath());
					foundCorrectItem=true;
				}
				if(item==null) continue;
				item.load();
				// Items are keyed by name, so a later definition with the same name replaces an
				// earlier one. HashMap iteration order does not fix which one is later.
				items.put(item.name, item);
			}
		}//end of iterating over rules files
		//Now we have to link the items to one another -we build a hierarchy of 
		//relationships
		for(DiscoveryItem item:items.values()){
			if(item.isRoot) rootItems.put(item.name, item);
			else{
				// The raw list comes from the item document. item.parentNameList receives only
				// parents that were actually loaded, each added once. Starting from empty, with
				// items A and B loaded, "A,X,B,A" gives "A,B".
				String parentNameList=item.document.getValue("strParentNameList",(String)null);
				if(parentNameList!=null && parentNameList.length()>0){
					String[] parents=StringUtils.split(parentNameList, ",");
					if(item.parentNameList==null ||item.parentNameList.compareToIgnoreCase("null")==0) item.parentNameList="";
					for(String parentName:parents){
						// Entries reading "null", in any case, are skipped.
						if(parentName==null || parentName.compareToIgnoreCase("null")==0){
							continue;
						}
						// Parents outside the loaded set are ignored. This is expected when only
						// one rule chain was loaded.
						if(items.get(parentName)==null) continue;
						items.get(parentName).childItems.put(item.name, item);
						if(item.parentNameList.length()==0) item.parentNameList=parentName;
						else{
							//Add this parent to Parent item names if it does not exist
							if(!Arrays.asList(item.parentNameList.split(",")).contains(parentName)){
								item.parentNameList+=","+parentName;
							}
						}
					}//Iterate over parents
				}//Add parent name list
			}//Item is not a root item
		}
		// Must run after linking, since table names for @strParentTable@ items are taken from
		// their parents.
		updateRepositoryTables();
		deleteStaleItems();
		logger.info("Discovery.Rules:: Performing delete commands on all discovery items.");
		// Runs on every loaded item, after the repository tables have been synced.
		for(DiscoveryItem item:items.values()){
			item.executeDeleteCommand();
		}
		logger.info("Discovery.Rules:: Initialization completed.");
	}//end of initialize
	/**
	 * Counts the rows in all tables of the repository schema,
	 * leaving out the system tables.
	 */
	@SneakyThrows
	public Integer countRepositoryRows(){
		Integer total=0;
		//Get all table names
		//Get the counts via select count
		HashMap<String,Integer> excludedTables=new HashMap<String,Integer>();
		excludedTables.put("TBLDISCOVERYITEMS", 1);
		excludedTables.put("TBLEVENTACTIONS",1);
		excludedTables.put("TBLEVENTLOG", 1);
		excludedTables.put("TBLIPSTODISCOVER",1);
		excludedTables.put("TBLJOBS", 1);
		excludedTables.put("TBLMAPLINKS", 1);
		excludedTables.put("TBLMAPSYMBOLS", 1);
		excludedTables.put("TBLMONITORINGSTATUS",1);
		excludedTables.put("TBLMONITORINGSTATUSHISTORY",1);
		excludedTables.put("TBLMONITORINGSUMMARY", 1);
		excludedTables.put("TBLOBJECTLASTMONITORINGTIME", 1);
		excludedTables.put("TBLPERMISSIONS", 1);
		excludedTables.put("TBLREPOSITORYTABLES", 1);
		excludedTables.put("TBLSERVICEMESSAGES",1);
		excludedTables.put("TBLSERVICESTATUS", 1);
		excludedTables.put("TBLSYSTEMSTATUS", 1);
		excludedTables.put("TBLUNIQUECOUNTER", 1);
		excludedTables.put("TBLUSERS", 1);
		excludedTables.put("TBLVIEWGENERATORS",1);
		ResultSet tables=connection.getMetaData().getTables(null, null, null, null);
		HashMap<String,String> tableMap=new HashMap<String,String>();
		/*Scan for all tables and keep the schema of each, so the schema
		 * of tblUniqueCounter can be picked
		 */
		while(tables.next()){
			// This local hides the schemaName field.
			String schemaName=tables.getString("TABLE_SCHEM");
			String tableName=tables.getString("TABLE_NAME");
			//Add the table to all tables list after verifying it is not a view
			String type=tables.getString("TABLE_TYPE");
			// Views and other non-table types are left out.
			if(type.compareToIgnoreCase("TABLE")==0) tableMap.put(tableName, schemaName);
		}
		tables.close();
		/*Now, get the schema name to use for all queries
		 */
		String correctSchema=null;
		for(String name:tableMap.keySet()) if(name.equalsIgnoreCase("TBLUNIQUECOUNTER")) correctSchema=tableMap.get(name);
		// With no TBLUNIQUECOUNTER, the schema to match becomes empty.
		if(correctSchema==null) correctSchema="";
		for(String tableName:tableMap.keySet()){
			//Only count correct tables
			if(correctSchema.compareToIgnoreCase(tableMap.get(tableName)==null ? "" : tableMap.get(tableName))==0){
				if(excludedTables.containsKey(tableName.toUpperCase())) continue;
				total+=SqlHelper.countRows(connection, tableName,"1 = 1");
			}
		}//end of iterating over tables
		return total;
	}//end of countRepositoryRows
	/**
	 * Deletes stale items that are no longer found in the discovery 
	 * rules. Only done when a full discovery is running
	 */
	public void deleteStaleItems(){
		// A single-rule run loads only part of the rules, so deleting unlisted rows there would
		// remove items that are still valid.
		if(this.ruleItemName==null){
			//Get a list of all discovery items
			HashMap<String,Integer> existing=new HashMap<String,Integer>();
			//Go through all the items
			String query="SELECT strName FROM tblDiscoveryItems ";
			QueryResult r=SqlHelper.executeQuery(connection, query,
					SqlHelper.QueryKind.Query);
			while(r.next()){
				// All names are read before any delete is issued on the same connection.
				existing.put(r.getString("strName"), 1);
			}
			for(String s:existing.keySet()){
				// Repository names must match the loaded item keys exactly to be kept.
				if(items.containsKey(s))continue;
				//Delete this item
				query="DELETE FROM tblDiscoveryItems WHERE strName = '"+quoteSql(s)+"'";
				SqlHelper.executeQuery(connection, query, SqlHelper.QueryKind.NonQuery);
			}
		}//Only if not running a discovery pass for one device/rule
	}//end of deleteStaleItems
	/**
	 * Returns only the root items. Children are reached through childItems.
	 */
	public HashMap<String,DiscoveryItem> getEnabledItems(){
		return rootItems;
	}
	@Override
	public String getTitle() {
		return "0";
	}
	@Override
	public String getDescription() {
		return "DiscoveryRules";
	}
	@Override
	public ItemDescriptor copy() {
		return null;
	}
	public void updateRepositoryTables(){
		/**
		 * Updates the repository table fields to match the fields required
		 * by the discovery items: missing fields are added, existing fields
		 * are marked as used and type differences are flagged.
		 */
		if(connection!=null){
			logger.info("Updating Repository tables based on discovery rules found.");
			TableField tableField=null;
			HashMap<String,HashMap<String,TableField>> liveTables=TableField.loadAll(connection);
			//On a full discovery, mark all existing fields as not used by
			//the application first
			if(ruleItemName==null){
				for(HashMap<String,TableField> liveTable:liveTables.values()){
					for(TableField liveField:liveTable.values()){
						liveField.isUsedByApplication=0;
					}
				}
			}
			//Now-process all items -figure out what tables/fields are must/need creation
			for(DiscoveryItem item:this.items.values()){
				//Items whose results are skipped get no repository fields
				if(item.skipResults) continue;
				String tableName=item.tableName;
				/*Some items have @strParentTable@ as table name - resolve it using parent table names
				 */
				ArrayList<String> tableNames=new ArrayList<String>();
				// The table is taken from the parent chain. One item may then write into several
				// tables.
				if(tableName!=null && tableName.compareToIgnoreCase("@strParentTable@")==0){
					collectParentTables(item,tableNames);
				}else if(tableName!=null)tableNames.add(tableName);
				/**
				 * Now, we need to iterate over all field items for this discovery item
				 */
				for(String realTableName:tableNames){
					HashMap<String,TableField> tableMap=liveTables.get(realTableName);
					// A table missing from the live schema gets an empty map, so syncTables sees
					// all of its fields as new.
					if(tableMap==null){
						tableMap=new HashMap<String,TableField>();
						liveTables.put(realTableName, tableMap);
					}
					for(DiscoveryField discoveryField:item.fieldItems){
						String fieldName=discoveryField.tableField;
						// Fields are keyed as field:item. The same column used by two items gets
						// two entries.
						tableField=tableMap.get(fieldName+":"+item.name);
						if(tableField==null){
							tableField=new TableField(connection,item.name,realTableName,item.tableDescription,
									fieldName,discoveryField.tableFieldDescription,discoveryField.fieldType,
									1,0,1);
							tableMap.put(fieldName+":"+item.name, tableField);
						}else {
							tableField.isNew=0;
							tableField.isUsedByApplication=1;
							if(item.tableDescription!=null && item.tableDescription.length()>0) tableField.tableDescription=item.tableDescription;
							if(discoveryField.tableFieldDescription!=null && discoveryField.tableFieldDescription.length()>0)
								tableField.fieldDescription=discoveryField.tableFieldDescription;
							/**
							 * Fields are not altered here - a type difference is only flagged
							 */
							if(discoveryField.fieldType.compareToIgnoreCase(tableField.fieldType)!=0) tableField.isAltered=1;
						}//table field exist
					}//end of iterating over fields
				}
			}//end of iterating over All items creating/repairing tables and fields
			// Receives every live table, including tables that no loaded item touched, whose usage
			// flags were reset above.
			TableField.syncTables(liveTables, connection, schemaName, logger);
		}//Connection!=null
	}//end of updateRepositoryTables
	/**
	 * Climbs the parent item hierarchy chain and adds the table names
	 * of the parents, going up as many levels as required
	 */
	public void collectParentTables(DiscoveryItem item,ArrayList<String> namesList){
		// Recurses through parents that also use @strParentTable@. If item C has parent B
		// (@strParentTable@) and B has parent A (tblA), C gets tblA. Two parents sharing a table
		// add it twice.
		String[] parentNames=item.parentNameList.split(",");
		for(String parentName:parentNames){
			DiscoveryItem parent=items.get(parentName);
			if(parent==null) continue;
			if(parent.tableName==null) continue;
			if(parent.tableName.compareToIgnoreCase("@strParentTable@")!=0){
				namesList.add(parent.tableName);
			}else collectParentTables(parent,namesList);
		}
	}//end of collectParentTables
	public HashMap<String,File> selectFilesForItem(HashMap<String,File> files,String ruleItemName){
		/**
		 * Extract the file list for this discovery item 
		 * going down the chain of its child items - this strips 
		 * out all files not defining the /chain/ of dependent
		 * items/queries
		 */
		HashMap<String,File> extracts=new HashMap<String,File>();
		ArrayList<String> ruleItemNames=new ArrayList<String>();
		ruleItemNames.add(ruleItemName);
		// Breadth-first walk from the requested item. Child names come from the repository, not
		// from the files, so a child without a file only logs a warning.
		while(ruleItemNames.size()>0){
			String itemName=ruleItemNames.remove(0);
			//Query all items with this parent in their hierarchy list -add the name
			ruleItemNames=this.addChildItemNames(ruleItemNames, itemName);
			//Add the file to be used
			File f=files.get(itemName);
			if(f!=null) extracts.put(itemName, f);
			else logger.warning("Warning:No File was found for Discovery Item:"+itemName);
		}
		return extracts;
	}//end of selectFilesForItem
	public ArrayList<String> addChildItemNames(ArrayList<String> ruleItemNames,String parentName){
		/**
		 * This function scans all items that have parentName as
		 * part of their parent list - it adds the names of all
		 * such items not yet in the list and returns the list
		 */
		if(connection!=null){
			// LIKE matches substrings, so a parent named Node also matches ICMPNode. The exact
			// split check below keeps only true list entries.
			String query="SELECT strName,strParentNameList FROM tblDiscoveryItems WHERE strParentNameList LIKE '%"+quoteSql(parentName)+"%' ";
			QueryResult results=SqlHelper.executeQuery(connection, query,
					SqlHelper.QueryKind.Query);
			while(results.next()){
				String nameToUse=results.getString("strName");
				if(StringArrays.containsString(results.getString("strParentNameList").split(","), parentName)){
					if(nameToUse!=null){
						//Make sure it is not already in the list
						if(ruleItemNames.contains(nameToUse)) continue;
						ruleItemNames.add(nameToUse);
					}
				}
			}
		}
		// Without a connection the list comes back unchanged, so only the requested item's file is
		// selected.
		return ruleItemNames;
	}//end of addChildItemNames
	public Boolean hasDiscoveryItem(String itemName){
		/**
		 * Returns true/false if the repository contains a discovery item named
		 * itemname
		 */
		Boolean result=false;
		if(connection!=null)
		{
			String query="SELECT strName FROM tblDiscoveryItems WHERE strName = '"+quoteSql(itemName)+"'";
			QueryResult r =SqlHelper.executeQuery(connection,query,
					SqlHelper.QueryKind.Query);
			if(r.next()) result=true;
		}else result=true;
		return result;
	}//end of hasDiscoveryItem
	/**
	 * Doubles single quotes so a value can be placed inside a quoted SQL literal
	 */
	private static String quoteSql(String value){
		// Doubles quotes, so it's becomes it''s. A null value concatenated into a query appears as
		// the text null.
		return value==null ? null : value.replace("'", "''");
	}
}//end of DiscoveryRules
