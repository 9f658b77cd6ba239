/*
 * Defines one discovery rule and its place in the rule tree. The constructor stores the rule
 * document, owning manager and file path, and load() then builds the rule's settings, conditions
 * and field items and records the rule in tblDiscoveryItems. discover() merges the parent's
 * parameters with an optional ini file and checks every non-async condition; the subclass's
 * doDiscovery runs only when all of those pass. The remaining methods query the result table for
 * key matches and changed values, write the rule back as XML, a map or a file, and keep
 * parent/child links in the manager's item maps consistent. All database work uses
 * manager.connection and is skipped when that connection is null.
 */
package com.garvetor.discovery;

import com.prisator.ApplicationException;
import com.prisator.BooleanConverter;
import com.prisator.IniFile;
import com.prisator.MapUtils;
import com.prisator.StringUtils;
import com.prisator.XmlParameters;
import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;
import com.repository.common.database.SqlHelper.QueryKind;
import com.rj.common.io.FileTools;
import com.rj.common.io.PathUtils;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Subclasses supply doDiscovery. Conditions and field items come from the two factory methods
 * below, which pick a class by the strMethod text compared without regard to case.
 */
public abstract class DiscoveryItem implements ItemDescriptor {

	/**
	 * Supplies the connection, logger, item and root-item maps, rootDir and rulesDir used
	 * throughout.
	 */
	public DiscoveryRules manager=null;
	/**
	 * Path of the rule file. Together with name it keys the tblDiscoveryItems row, and saveFile
	 * rewrites it when the item is renamed.
	 */
	String location=null;
	Document document=null;
	/**
	 * Starts as a random UUID; load keeps that value only when the document has no strId.
	 */
	public String id=null;
	public String name=null;
	public String description=null;
	public String type=null;
	public String tableName=null;
	public String tableDescription=null;
	/**
	 * Comma-separated parent names. An empty value or the literal text "null" means the item has
	 * no parent.
	 */
	public String parentNameList=null;
	public String startupParametersFilePath=null;
	public String sqlDeleteCommand=null;
	public Boolean isRoot=false;
	public Boolean skipResults=false;
	public Boolean possibleUpdateLine=false;
	String className=getClass().toString();
	
	Boolean initialized=false;
	public HashMap<String,DiscoveryItem> childItems=new HashMap<String,DiscoveryItem>();
	/**
	 * Replaced by the caller's map in discover, so entries put here are also visible to the
	 * parent.
	 */
	HashMap<String,String> parameters=new HashMap<String,String>();
	HashMap<String,Object> objectParameters=new HashMap<String,Object>();
	public HashMap<String,DiscoveryCondition> conditions=new HashMap<String,DiscoveryCondition>();
	public ArrayList<DiscoveryField> fieldItems=new ArrayList<DiscoveryField>();
	public HashMap<String,DiscoveryField> fieldItemsByName = new HashMap<String, DiscoveryField>();
	
	/**
	 * The key-flagged subset of fieldItems, in document order; their values build the WHERE clause
	 * in existsInDatabase and hasChanged.
	 */
	ArrayList<DiscoveryField> keyFieldItems=new ArrayList<DiscoveryField>();
	
	public Boolean updateOnChangeOnly=false;
	public String updateOnChangeFieldList=null;
	/**
	 * Split on commas without trimming. It is null when the list is null or blank, and then
	 * hasChanged always reports a change.
	 */
	String[] updateOnChangeFields=null;
	
	public DiscoveryItem() {

	}

	/**
	 * Does not parse anything; load must be called afterwards. The UUID assigned here is the
	 * fallback id.
	 */
	public DiscoveryItem(Document args,DiscoveryRules manager,String location) {
		this.document=args;
		this.manager=manager;
		this.location=location;
		this.id=UUID.randomUUID().toString();
	}
	
	public void load() {

		id=document.getValue("strId",id);
		name=document.getValue("strName");
		description=document.getValue("strDescription",(String)null);	
		tableName=document.getValue("strTableName",(String)null);
		tableDescription=document.getValue("strTableDescription",(String)null);
		parentNameList=document.getValue("strParentNameList","");
		isRoot=document.getBoolean("fIsRoot",false);
		skipResults=document.getBoolean("fSkipResults",false);
		updateOnChangeOnly=document.getBoolean("fUpdateOnChangeOnly",false);
		sqlDeleteCommand=document.getValue("strSQLDeleteCommand",(String)null);
		startupParametersFilePath=document.getValue("strStartupParametersFilePath",(String)null);
		// The strUpdateOnChangeFieldList key takes precedence, with fUpdateOnChangeOnlyFieldList
		// as the fallback; for example "state,owner" becomes ["state","owner"].
		updateOnChangeFieldList=document.getValue("strUpdateOnChangeFieldList",document.getValue("fUpdateOnChangeOnlyFieldList",(String)null));
		if ( ( updateOnChangeFieldList != null) && ( ! StringUtils.isBlank(updateOnChangeFieldList) ) ) {
			updateOnChangeFields=updateOnChangeFieldList.split(",");
		}
		
		DiscoveryCondition condition;
		// Conditions default to Fields_Compare. An unknown method throws ApplicationException code
		// 1, which stops load before any field item is built or the database is touched.
		// Conditions are keyed by name, so a later duplicate replaces an earlier one.
		List<XmlElement> conditionNodes=document.findElements("Condition");
		String conditionMethod;
		for (XmlElement conditionNode : conditionNodes) {
			conditionMethod=conditionNode.getValue(document,"strMethod","Fields_Compare");
			condition=createCondition(conditionMethod,conditionNode.toDocument(document));
			if (condition == null) {
				throw new ApplicationException(1,"Discovery.Rules::ERROR::Unknown Discovery Condition Method:" + conditionMethod);
			}
			condition.load();
			conditions.put(condition.name,condition);
		}

		DiscoveryField fieldItem;
		List<XmlElement> fieldItemsNodes=document.findElements("FieldItem");
		String fieldItemMethod;
		for (XmlElement fieldItemMethodNode : fieldItemsNodes) {
			// Unlike conditions, field items have no default method.
			fieldItemMethod=fieldItemMethodNode.getValue(document,"strMethod");
			fieldItem=createFieldItem(fieldItemMethod,fieldItemMethodNode.toDocument(document));
			if (fieldItem == null) {
				throw new ApplicationException(1,"Discovery.Rules::ERROR::Unknown Field Item Method:" + fieldItemMethod);
			}
			fieldItem.load();
			fieldItems.add(fieldItem);
			// The by-name map uses exact case and keeps only the last item per tableField, while
			// fieldItems keeps every item.
			fieldItemsByName.put(fieldItem.tableField, fieldItem);
            if (fieldItem.isKey!=false)
            {
            	keyFieldItems.add(fieldItem);
            }
		}
		// Registration happens only after every condition and field item has loaded.
		saveToDatabase();
		manager.logger.info("Discovery.Rules:: Initialization completed for:"+ name);
	}
	
	// Doubles single quotes so the value can be placed inside an SQL string literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Upserts this rule's row keyed by name and location: a SELECT picks UPDATE when any row
	 * matches and INSERT otherwise. Every value is pre-quoted as an SQL literal; description stays
	 * null when absent instead of being quoted.
	 */
	public void saveToDatabase() {
		String sql;
		Boolean doInsert=false;
		
		if (manager.connection != null)
		{
			String filter=
				"\tstrName = '" + escapeSql(name)		+ "' AND " +
				"\tstrLocation = '" + escapeSql(location) + "'";
			sql="SELECT strName FROM tblDiscoveryItems" +
				" WHERE " + filter;
			HashMap<String,String> sqlMap=new HashMap<String,String>();
			String encodedValue;
			
			sqlMap.put("strName","'"+escapeSql(name)+"'");
			encodedValue=description;
			if ( encodedValue != null)
				encodedValue="'"+escapeSql(encodedValue)+"'";
			sqlMap.put("strDescription",encodedValue);
			sqlMap.put("strLocation","'"+escapeSql(location)+"'");
			// Normalizing the literal "null" to empty also changes the field itself.
			if ((parentNameList==null) || (parentNameList.compareToIgnoreCase("null")==0)) {
				parentNameList="";
			}
			sqlMap.put("strParentNameList","'"+escapeSql(parentNameList)+"'");
			
			if (SqlHelper.executeQuery(manager.connection,sql,QueryKind.Query).getRowCount() > 0)
				sql=SqlHelper.buildUpdateSql("tblDiscoveryItems",sqlMap,filter);
			else
				sql=SqlHelper.buildInsertSql("tblDiscoveryItems",sqlMap);

			SqlHelper.executeQuery(manager.connection,sql,QueryKind.NonQuery);
		}
	}
	
	/**
	 * Compares the method name without regard to case and returns null for an unrecognized name,
	 * which load reports as an error.
	 */
	public DiscoveryCondition createCondition(String method,Document methodNode) {
		DiscoveryCondition condition=null;
		
		if (method.compareToIgnoreCase("Fields_Compare")==0) {
			condition=new FieldsCompareCondition(methodNode,this);
		}

		if (method.compareToIgnoreCase("Async_Fields_Compare")==0) {
			condition=new AsyncFieldsCompareCondition(methodNode,this);
		}
		
		if (method.compareToIgnoreCase("Dates_Compare")==0) {
			condition=new DatesCompareStep(methodNode,this);
		}
		
		return condition;
	}	
	
	/**
	 * Each test is independent and the names are distinct, so at most one class is chosen; no
	 * match returns null.
	 */
	public DiscoveryField createFieldItem(String method,Document args) {
		
		DiscoveryField field=null;
		
		if (method.compareToIgnoreCase("Direct")==0) {
			field= new DirectItem(args,this);
		}
		
		if (method.compareToIgnoreCase("SNMP")==0) {
			field= new SnmpDiscoveryItem(args,this);
		}
		
		if (method.compareToIgnoreCase("AsyncDiscoverSNMPCommunity")==0) {
			field= new SnmpCommunityCheck(args,this);
		}
		
		if (method.compareToIgnoreCase("DiscoverSNMPCommunity")==0) {
			field= new SnmpDiscovery(args,this);
		}
		
		if (method.compareToIgnoreCase("SQL")==0) {
			field= new SqlItem(args,this);
		}
		
		if (method.compareToIgnoreCase("CSV")==0) {
			field= new CsvDiscovery(args,this);
		}
		
		if (method.compareToIgnoreCase("FileList")==0) {
			field= new FileListStep(args,this);
		}
		
		if (method.compareToIgnoreCase("WMI")==0) {
			field= new WmiDiscovery(args,this);
		}
		
		if (method.compareToIgnoreCase("SystemCommand")==0) {
			field= new SystemCommandItem(args,this);
		}
		
		if (method.compareToIgnoreCase("LDAP")==0) {
			field= new LdapDiscovery(args,this);
		}
		
		if (method.compareToIgnoreCase("Registry")==0) {
			field= new RegistryItem(args,this);
		}
		
		if (method.compareToIgnoreCase("TelnetSSH")==0) {
			field= new TelnetSshStep(args,this);
		}

		if (method.compareToIgnoreCase("POP3")==0) {
			field= new Pop3Discovery(args,this);
		}
		
		if (method.compareToIgnoreCase("FTP")==0) {
			field= new FtpDiscovery(args,this);
		}
		
		if (method.compareToIgnoreCase("IsTelnetSSHResponding")==0) {
			field= new TelnetSshItem(args,this);
		}

		if (method.compareToIgnoreCase("DiscoverIpRange")==0) {
			field= new DiscoverIpRangeItem(args,this);
		}
		
		if (method.compareToIgnoreCase("AsyncPing")==0) {
			field= new AsyncPingItem(args,this);
		}
		
		if (method.compareToIgnoreCase("AsyncOpenTcpPorts")==0) {
			field= new AsyncTcpPortsCheck(args,this);
		}
		
		if (method.compareToIgnoreCase("AsyncSNMP")==0) {
			field= new SnmpItem(args,this);
		}
		
		if (method.compareToIgnoreCase("OpenTcpPorts")==0) {
			field= new TcpPortsCheck(args,this);
		}
		
		if (method.compareToIgnoreCase("AutoGenerateInt")==0) {
			field= new AutoGenerateIntDiscovery(args,this);
		}
		
		return field;
	}
	
	/**
	 * Takes the parent's maps by reference, adds the ini-file entries to them and logs every
	 * parameter before testing conditions.
	 */
	public void discover(HashMap<String,String>parentParameters, HashMap<String,Object> parentObjectParameters) {
		String s;
		
		manager.logger.info("Start Discovery Process:" + name);
		parameters=parentParameters;
		objectParameters = parentObjectParameters;
		
		loadParameterFile();

		manager.logger.info("Available parameters:");
		for (String key : parameters.keySet())
		{
			manager.logger.info( key + "=" + parameters.get(key));
		}
		Boolean allAreTrue=true;

		// Only conditions whose uppercased method lacks "ASYNC_" are evaluated here. After the
		// first false result the rest are skipped, and the order follows HashMap iteration.
		for (DiscoveryCondition condition : conditions.values()) {
			if (condition.method.toUpperCase().indexOf("ASYNC_")==-1)
				if (allAreTrue==true) {
					allAreTrue=condition.evaluate();
				}
		}

		if (allAreTrue==true) {
			// Publishes this table as strParentTable for descendants. When the table name is the
			// placeholder itself, the inherited value is left unchanged.
			if (tableName!=null) {
				if (tableName.compareToIgnoreCase("@strParentTable@")!=0)
					parameters.put("strParentTable", tableName);
			}
			parameters=addSystemParameters(parameters);
			// For example, "@strParentTable@" with an inherited strParentTable=Hosts becomes
			// "Hosts" during doDiscovery. The template is restored afterwards so later runs and
			// saves still see the placeholder.
			s=tableName;
			tableName=XmlParameters.substitutePlaceholders(parameters, tableName);
			doDiscovery();
			tableName=s;
		}

		manager.logger.info("End Discovery Process:" + name);
	}
	
	public abstract void doDiscovery();
	
	/**
	 * A null map is replaced by a new one; otherwise the given map is changed in place and
	 * returned. CurrentTime is in whole seconds, so 1000500 ms gives "1000".
	 */
	public HashMap<String,String> addSystemParameters(HashMap<String,String> parentParameters) {
		Long currentTime;
		
		if (parentParameters==null) {
			parentParameters=new HashMap<String,String>();
		}
		
		currentTime = System.currentTimeMillis() / 1000; 
		parentParameters.put("INSTALLDIR", manager.rootDir);
		parentParameters.put("CurrentTime", currentTime.toString());
		// Lets rule text written in XML name comparison operators instead of using raw angle
		// brackets.
		parentParameters.put("GT", ">");
		parentParameters.put("LT", "<");
		parentParameters.put("GE",">=");
		parentParameters.put("GET","<=");
		return parentParameters;
	}
	
	/**
	 * Returns true only when the result table has a row whose key columns equal the key fields'
	 * current values. String keys are quoted and escaped, other types are inserted raw, and null
	 * values use "is null". The method returns false without a connection or without key fields.
	 */
	public Boolean existsInDatabase() {
		Boolean result=false;
		Boolean first=true;
		DiscoveryField fieldItem;
		String sql=null;
		String sqlFilter="";
		String sqlFields="";
		QueryResult qry=null;

		if (manager.connection != null) {
			if (keyFieldItems.size()>0) {
				for (DiscoveryField field : keyFieldItems) {
					fieldItem=field;
					first=false;
					sqlFilter=sqlFilter + fieldItem.tableField;
					sqlFields=sqlFields + fieldItem.tableField + " ,";
					if (fieldItem.currentValue==null)
					{
						sqlFilter=sqlFilter + " is null AND ";
					} else {
						if (fieldItem.fieldType.compareToIgnoreCase("String")==0) {
							sqlFilter=sqlFilter + " = " + "'" + escapeSql(fieldItem.currentValue) + "'" + " AND ";	
						} else {
							sqlFilter=sqlFilter + " = " + fieldItem.currentValue + " AND ";
						}	
					}
				}
				sqlFilter=sqlFilter.substring(0,sqlFilter.length() - 4);
				sqlFields=StringUtils.removeLastChar(sqlFields);
				sql="SELECT " + sqlFields + " FROM " + tableName + " WHERE " + sqlFilter;
				// Placeholders left in the finished SQL are resolved from the current parameters.
				sql=XmlParameters.computeValue(parameters,null,sql);
				if (first==false) {
					qry=SqlHelper.executeQuery(manager.connection,sql,QueryKind.Query);
					if (qry.getRowCount() > 0)
						result=true;
				}
			}
		}
		return result;
	}
	
	/**
	 * Key values come from newValues when a map is given, with a missing key treated as null, and
	 * otherwise from current values. The method reads the watched columns of the first matching
	 * row and compares each one, stopping at the first difference.
	 */
	public Boolean hasChanged(HashMap<String,String> newValues) {
		Boolean result=false;
		Boolean first=true;
		DiscoveryField fieldItem;
		String sql=null;
		String sqlFilter="";
		
		QueryResult qry=null;
		HashMap<String,String> row=new HashMap<String,String>();
		
		if ((updateOnChangeFields==null) || (updateOnChangeFields.length==0))
			return true;

		if (manager.connection != null) {
			for (DiscoveryField field : keyFieldItems){
				fieldItem=field;
				first=false;
				sqlFilter=sqlFilter + fieldItem.tableField;
				String val=fieldItem.currentValue;
				if (newValues!=null)
					val=newValues.get(fieldItem.tableField);
				if (val==null)
					sqlFilter=sqlFilter + " is null AND ";
				else {
					if (fieldItem.fieldType.compareToIgnoreCase("String")==0) {
						sqlFilter=sqlFilter + " = " + "'" + escapeSql(val) + "'" + " AND ";
					} else {
						sqlFilter=sqlFilter + " = " + val + " AND ";
					}	 
				}
			}
			// With no key fields the filter stays empty and no query is run.
			if (first==false)
				sqlFilter=sqlFilter.substring(0,sqlFilter.length() - 4);
			sql="SELECT " + updateOnChangeFieldList + " FROM " + tableName + " WHERE " + sqlFilter;
			if (first==false) {
				qry=SqlHelper.executeQuery(manager.connection,sql,QueryKind.Query);
			}
			if ((qry!=null) && (qry.next())) {
				row=qry.getRowAsMap();
			}
			// When no row matched, row is still the empty map, so every old value reads as null
			// and any non-null new value counts as a change.
			if (row != null) {
				Object[] fieldNames=row.keySet().toArray();
				
				for (int index=0; index < updateOnChangeFields.length; index++) {
					if (result==false) {
						String fieldName=updateOnChangeFields[index];
						String newValue,oldValue;
						// Column names in the result may differ in case from the configured list,
						// so they are looked up ignoring case.
						oldValue=row.get(MapUtils.findIgnoreCase(fieldNames, fieldName));
						newValue=null;
						if (newValues!=null)
							newValue=newValues.get(fieldName);
						else {
							DiscoveryField item=getFieldItem(fieldName);
							if (item!=null) {
								newValue=item.currentValue;
							}
						}
						// Two nulls count as unchanged and a single null counts as changed.
						// Otherwise values are compared without regard to case, so "UP" and "up"
						// count as unchanged.
						if ((oldValue!= null) || (newValue!=null)) {
							if ( (( oldValue == null) && ( newValue!= null))
								||
								( (oldValue != null) && (newValue==null)) ) {
								result = true;
							} else {
								if (result==false) {
									if (oldValue.compareToIgnoreCase(newValue)!=0) {
										result=true;
									}
								}
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * A linear search on tableField that ignores case, unlike fieldItemsByName. It returns the
	 * first match or null.
	 */
	public DiscoveryField getFieldItem(String fieldName) {
		DiscoveryField fieldItem=null;
		Boolean found=false;
			
		for (int index=0; ((index < fieldItems.size()) && (found==false)); index++) {
			fieldItem=fieldItems.get(index);
			if (fieldItem.tableField.compareToIgnoreCase(fieldName)==0) {
				found=true;
			}
		}
		if (found==false)
			fieldItem=null;
		
		return fieldItem;
	}
	
	/**
	 * As a side effect, every null string field on this object is replaced with "". Only the
	 * delete command is XML-escaped, and the flags are written as integers. There is no enclosing
	 * element; saveFile adds DiscoveryItem around the output.
	 */
	public String toXml(){
		String xml="";
		
		if (name==null) { name="";}
		if (description==null) { description="";}
		if (tableName==null) { tableName="";}
		if (tableDescription==null) { tableDescription="";}
		if (parentNameList==null) { parentNameList="";}
		if (type==null) { type=""; }
		if (sqlDeleteCommand==null) { sqlDeleteCommand=""; }
		if (startupParametersFilePath==null) { startupParametersFilePath="";}
		if ( updateOnChangeFieldList==null) { updateOnChangeFieldList=""; }
		xml=
			"\t<strId>" + id + "</strId>\n" +
			"\t<strName>"  + name + "</strName>\n" +
			"\t<strDescription>"  + description + "</strDescription>\n" +
			"\t<strTableName>"  + tableName + "</strTableName>\n" +
			"\t<strTableDescription>"  + tableDescription + "</strTableDescription>\n" +
			"\t<strParentNameList>"  + parentNameList + "</strParentNameList>\n" +
			"\t<fIsRoot>"  + BooleanConverter.toInteger(isRoot) + "</fIsRoot>\n" +
			"\t<fSkipResults>"  + BooleanConverter.toInteger(skipResults) + "</fSkipResults>\n" +
			"\t<fPossibleUpdateLine>"  + BooleanConverter.toInteger(possibleUpdateLine) + "</fPossibleUpdateLine>\n" +
			"\t<strType>"  + type + "</strType>\n" +
			"\t<strSQLDeleteCommand>"  + StringUtils.escapeXml(sqlDeleteCommand)+ "</strSQLDeleteCommand>\n"+
			"\t<strStartupParametersFilePath>"  + startupParametersFilePath + "</strStartupParametersFilePath>\n" +
			"\t<strUpdateOnChangeFieldList>"  + updateOnChangeFieldList + "</strUpdateOnChangeFieldList>\n" +
			conditionsXml();
			for (DiscoveryField fieldItem : fieldItems) {
				xml=xml +
					"\t<FieldItem>\n" +
					fieldItem.toXml() +
					"\t</FieldItem>\n";
			}
		return xml;
	}
	
	/**
	 * The order follows HashMap iteration, not the order in the document.
	 */
	private String conditionsXml(){
			String xml="";
			
			Collection <DiscoveryCondition> stepConditions=conditions.values();
			Iterator<DiscoveryCondition> itr=stepConditions.iterator();
			while (itr.hasNext()) {
				xml=xml + itr.next().toXml();
			}
		return xml;
	}
	
	/**
	 * First removes this item, under its old name, from each old parent's childItems. This must
	 * happen before name is overwritten; the item is then added under the new name to each new
	 * parent found in manager.items. Parents that are not found are skipped.
	 */
	public void setProperties(HashMap<String,String> props){

    	if ((parentNameList!=null) && (StringUtils.isBlank(parentNameList)==false )) {
    		String[] parents=StringUtils.split(parentNameList, ",");
    		
    		DiscoveryItem parentItem;
    		for (String parent: parents) {
    			
    			parentItem=manager.items.get(parent);
    			if (manager.items.get(parent) != null) {
    				parentItem=manager.items.get(parent);
    				parentItem.childItems.remove(name);
    			}
    		}
    	}
    	
		name=props.get("strName");
		parentNameList=props.get("strParentNameList");
		
		String[] parents=StringUtils.split(parentNameList, ",");
		if (parents!=null) {
			DiscoveryItem parentItem;
			for (String parent: parents) {
				if (manager.items.get(parent) != null) {
					parentItem=manager.items.get(parent);
					parentItem.childItems.put(name,this);
				}
			}
		}

		tableName=props.get("strTableName");
		tableDescription=props.get("strTableDescription");

		// Each flag accepts a number, where non-zero such as "1" means true, or boolean text; a
		// missing key resets the flag to false.
		if (props.containsKey("fIsRoot")) {
			if		(StringUtils.isNumeric(props.get("fIsRoot"))) {
				isRoot=BooleanConverter.isNonZero(Integer.parseInt(props.get("fIsRoot")));
			} else {
				isRoot=BooleanConverter.parseBoolean(props.get("fIsRoot"));
			}
		} else {
			isRoot=false;
	    }
		
		if (props.containsKey("fPossibleUpdateLine")) {
			if ( StringUtils.isNumeric(props.get("fPossibleUpdateLine")) )  {
				possibleUpdateLine=BooleanConverter.isNonZero(Integer.parseInt(props.get("fPossibleUpdateLine")));
			} else {
				possibleUpdateLine=BooleanConverter.parseBoolean(props.get("fPossibleUpdateLine"));
			}
		} else {
			possibleUpdateLine=false;
	    }
		
		if (props.containsKey("fSkipResults")) {
			if ( StringUtils.isNumeric(props.get("fSkipResults")) )  {
				skipResults=BooleanConverter.isNonZero(Integer.parseInt(props.get("fSkipResults")));
			} else {
				skipResults=BooleanConverter.parseBoolean(props.get("fSkipResults"));
			}
		} else {
			skipResults=false;
	    }
		description=props.get("strDescription");
		type=props.get("strType");
		startupParametersFilePath=props.get("strStartupParametersFilePath");
		sqlDeleteCommand=props.get("strSQLDeleteCommand");
		updateOnChangeFieldList=props.get("strUpdateOnChangeFieldList");
		// Rebuilds the watched-field array exactly as load does.
		updateOnChangeFields=((updateOnChangeFieldList != null) && ( ! StringUtils.isBlank(updateOnChangeFieldList) )) ? updateOnChangeFieldList.split(",") : null;
	
    }

	/**
	 * The location is exported as strPath. Null parent and update lists are set to "" on the
	 * object before export, and the flags become "true"/"false", unlike the integers used by
	 * toXml.
	 */
	public HashMap<String,String> toMap() {
		HashMap<String,String> map=new HashMap<String,String>();
		if (parentNameList==null) {
			parentNameList="";
		}
		if (updateOnChangeFieldList==null) {
			updateOnChangeFieldList="";
		}
		
		map.put("strPath", 					location);
		map.put("strName", 					name);
		map.put("strDescription", 			description);
		map.put("strTableName",				tableName);
		map.put("strTableDescription",		tableDescription);
		map.put("fIsRoot",					isRoot.toString());
		map.put("fSkipResults",				skipResults.toString());
		map.put("fPossibleUpdateLine",		possibleUpdateLine.toString());
		map.put("strType",					type);
		map.put("strParentNameList", 		parentNameList);
		map.put("strStartupParametersFilePath",startupParametersFilePath);
		map.put("strSQLDeleteCommand",		sqlDeleteCommand);
		map.put("strUpdateOnChangeFieldList", updateOnChangeFieldList);
		return map;
	}

	/**
	 * When the file name differs from the item name, the old file is deleted and the new location
	 * is a file named after the item in the same directory. For example, location /rules/a with
	 * name b deletes /rules/a and writes /rules/b; the rule is then registered again.
	 */
	public void saveFile() {
		
		String s,xml;
		
		xml=toXml();
		File f=new File(location);
		if (f.getName().compareTo(name)!=0) {
			f.delete();
			location=PathUtils.normalizePath(f.getParentFile().getAbsolutePath() + "/" + name);
		}
		s="<DiscoveryItem>\n"+
			xml
			+"</DiscoveryItem>\n";
		FileTools.writeString(location,s);		
		saveToDatabase();
	}
	
	/**
	 * Reads only the ini section keyed by the empty string. Its entries overwrite parameters of
	 * the same name and so also reach the caller's map.
	 */
	public void loadParameterFile() {
		
		Set<String> set;
		String key;
		HashMap<String,String> iniFileParameters;
		
		if ((startupParametersFilePath!=null) && (startupParametersFilePath.length()>0) && (StringUtils.isBlank(startupParametersFilePath)==false)) {
			IniFile iniFile=new IniFile(startupParametersFilePath);
			iniFileParameters=iniFile.sections.get("");
			if (iniFileParameters != null) {
				set=iniFileParameters.keySet();
				Iterator<String> itr=set.iterator();
				while (itr.hasNext()) {
					key=itr.next();
					parameters.put(key, iniFileParameters.get(key));
				}
			}
		}		
	}
	
	/**
	 * Does nothing without a connection or with a blank command. Otherwise system parameters are
	 * added before the command's placeholders are resolved.
	 */
	public void executeDeleteCommand(){
		String sql;
		
		if ((manager.connection != null) && (( sqlDeleteCommand!=null) && (sqlDeleteCommand.length()>0) && (StringUtils.isBlank(sqlDeleteCommand)==false)) )
		{
			parameters=addSystemParameters(parameters);
			sql=XmlParameters.computeValue(parameters, "", sqlDeleteCommand);
			SqlHelper.executeQuery(manager.connection,sql,QueryKind.NonQuery);
		}		
	}
	
	/**
	 * Detaches this item from one parent and saves it. When no parent is left, the file is moved
	 * to rootDir/temp, the tblDiscoveryItems row is deleted by name and the item is removed from
	 * both manager maps.
	 */
	public void deleteFromParent(String parent) throws IOException{
		DiscoveryItem parentItem;
		File temp,f;
		String sql;
		
		// An empty list or the literal "null" means this was the last reference, so the item is
		// removed entirely.
		if ((parentNameList!=null) && (parentNameList.compareTo("")!=0) && (parentNameList.compareToIgnoreCase("null")!=0)) {
			String[] parents=StringUtils.split(parentNameList, ",");
			// For root items only a single-entry list is changed: it is cleared when it names the
			// given parent, and the root flag is dropped when it names Root.
			if (manager.rootItems.containsKey(name) ) {
    			//if part of Root capability and remove topLevelFlag
				if ( parents.length==1) {
    				if ( parents[0].compareToIgnoreCase(parent)==0) {
    					parentNameList=null;
    				}
    				if ( parents[0].compareToIgnoreCase("Root")==0) {
    					manager.rootItems.remove(name); 
    					isRoot=false;
    				}
    			}
			} else {
				parentItem=manager.items.get(parent);
				if (parentItem!=null)
					parentItem.childItems.remove(name);
					parentNameList="";
					for (String text : parents) {
						if (text.compareToIgnoreCase(parent)!=0) {
							parentNameList=parentNameList + text + ",";
						}
					}
					// Rebuilds the list without the given parent; for example, removing B from
					// "A,B,C" gives "A,C," and then "A,C".
					parentNameList=StringUtils.removeLastChar(parentNameList);
			}
			saveFile();
		} else {
			// this is the last instance of it.  So get rid of it
			if (location != null) {
				f=new File(location);
				temp=new File(PathUtils.normalizePath(manager.rootDir+"/temp/"+f.getName()));
				FileTools.moveFile(f,temp);
				if (manager.connection != null) {
					sql="DELETE FROM tblDiscoveryItems WHERE strName = '" + escapeSql(name) + "'";
					SqlHelper.executeQuery(manager.connection,sql,QueryKind.NonQuery);
				}
				manager.items.remove(name);
				manager.rootItems.remove(name);
			}
		}
	}
	
	/**
	 * A depth-first search through childItems that returns true when the item is this item itself,
	 * and stops calling children once a match is found.
	 */
	public Boolean containsDescendant(DiscoveryItem item) {
		Boolean result=false;
		
		if (this==item) {
			result=true;
		} else {
			for (DiscoveryItem childItem: childItems.values()) {
				if (result==false) {
					result=childItem.containsDescendant(item);
				}
			}
		}
		return result;
	}
	
	/**
	 * Field items are searched first, and the first title that matches without regard to case
	 * wins; conditions are checked only when no field item matches.
	 */
	public ItemDescriptor findFieldOrCondition(String name) {
		ItemDescriptor result=null;
		
		for (DiscoveryField item : fieldItems) {
			if (result== null) {
				if (item.getTitle().compareToIgnoreCase(name)==0) {
					result=item;
				}
			}
		}
		if (result==null) {
			for (DiscoveryCondition item : conditions.values()) {
				if (result==null) {
					if (item.getTitle().compareToIgnoreCase(name)==0) {
						result=item;
					}
				}
			}
		}		
		return result;
	}
	
	/**
	 * Removes the rulesDir path prefix by its length. For example, rulesDir /r and location
	 * /r/net/a.xml give "/net", while getRelativePath gives "/net/a.xml".
	 */
	public String getRelativeDirectory() {
		File rulesDir=new File(manager.rulesDir);
		String s=new File(location).getParentFile().getAbsolutePath();
		s= s.substring(rulesDir.getAbsolutePath().length());
		return s;
	}
	
	public String getRelativePath() {
		File rulesDir=new File(manager.rulesDir);
		String s=new File(location).getAbsolutePath();
		s= s.substring(rulesDir.getAbsolutePath().length());
		return s;
	}
	
	/**
	 * An item's title is its id and its description is its type.
	 */
	@Override
	public String getTitle() {
		return id;
	}
	@Override
	public String getDescription() {
		return type;
	}
	@Override
	public ItemDescriptor copy() {
		return manager;
	}

	/**
	 * Parses the file at this item's own location and picks the subclass from this item's type.
	 * The new item then gets a fresh id and takes its location and name from the given file.
	 */
	public DiscoveryItem createFromFile(File file) {
		DiscoveryItem item=null;
		Document doc=new Document(new File(location));
		if (type.compareToIgnoreCase("Line")==0) {
			item=new DiscoveryLineItem(doc,manager,location);
		}  
		
		if (type.compareToIgnoreCase("Table")==0) {
			item=new DiscoveryTable(doc,manager,location);
		}
		item.load();
		item.id=UUID.randomUUID().toString();
		item.location=file.getAbsolutePath();
		item.name=file.getName();
		return item;
	}
}
