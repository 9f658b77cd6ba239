/*
 * Serves the network-discovery pages of a servlet application. handleCommand takes a command name
 * and a data string, runs the block that matches the name, and passes any name it does not know to
 * the parent class. Most commands edit one shared, lazily loaded DiscoveryRules tree, addressed by
 * colon-separated paths such as item, item:field and item:field:parser:node, and then write the
 * changed item back with saveFile. getChildrenXml turns those same paths into tree XML whose
 * strFullName values are the paths the editing commands accept. Other commands keep a table of
 * remote rule locations, send rule directories out as Base64 zips, load zipped remote results into
 * local tables, and queue discovery scripts through JobScheduler once no earlier discovery job is
 * pending.
 */
package com.rj.networkdiscovery;

import com.prisator.XmlParameters;
import com.prisator.Base64Codec;
import com.prisator.StringArrays;
import com.prisator.JobScheduler;
import com.rj.common.compression.CompressionUilities;
import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;
import com.repository.common.database.SqlHelper.QueryKind;
import com.rj.common.dataparser.SkipTextLocator;
import com.rj.common.dataparser.SkipCharsLocator;
import com.rj.common.dataparser.PlainLocatorGroup;
import com.rj.common.dataparser.ElementParser;
import com.rj.common.dataparser.WordLocator;
import com.rj.common.dataparser.CountedLocator;
import com.rj.common.dataparser.LineParser;
import com.rj.common.dataparser.ParserNode;
import com.rj.common.dataparser.LocatorGroup;
import com.rj.common.dataparser.LocatorNode;
import com.rj.common.dataparser.DataParser;
import com.rj.common.dataparser.RootParser;
import com.rj.common.dataparser.TableParser;
import com.rj.common.dataparser.FieldParser;
import com.rj.common.dataparser.RegexFieldArrayParser;
import com.rj.common.dataparser.HeadPosition;
import com.rj.common.dataparser.SkipLinesLocator;
import com.rj.common.io.FileTools;
import com.rj.common.io.PathUtils;
import com.rj.common.io.FileUtils;
import com.rj.common.tomcat.CommonServerSideUtilities;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;
import com.garvetor.discovery.ItemDescriptor;
import com.garvetor.discovery.DiscoveryLineItem;
import com.garvetor.discovery.DiscoveryItem;
import com.garvetor.discovery.DiscoveryRules;
import com.garvetor.discovery.DirectItem;
import com.garvetor.discovery.DiscoveryCondition;
import com.garvetor.discovery.FieldsCompareCondition;
import com.garvetor.discovery.DiscoveryField;
import com.prisator.StringUtils;
import com.prisator.ListUtils;
import com.prisator.ApplicationException;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import lombok.SneakyThrows;

/**
 * Extends the shared command handler and also listens for servlet context start, so the rules can
 * be loaded before the first request. Each instance keeps its own rules directory, while the rules
 * tree itself is static and shared by all instances.
 */
public class NetworkDiscoveryServerSideUtilities extends CommonServerSideUtilities implements ServletContextListener {

	/**
	 * Read from configuration in afterConnect. ensureRules passes it to the DiscoveryRules
	 * constructor, and the remote-location commands use it as the default rules path when a site
	 * gives none.
	 */
	String discoveryRulesDir = null;
	/**
	 * Shared by every instance, including the temporary one made in contextInitialized. It stays
	 * null until ensureRules sees a non-null connection, and RefreshDiscoveryRulesTree replaces it
	 * with a newly built tree.
	 */
	static DiscoveryRules rules = null;

	/**
	 * The directory must be read before ensureRules runs, because ensureRules hands it to the
	 * DiscoveryRules constructor. Once the static rules exist, a later call here only changes this
	 * instance's directory and does not reload anything.
	 */
	@Override
	public void afterConnect(Connection con) {
		super.afterConnect(con);
		discoveryRulesDir = config.getValue("strDiscoveryRulesDir");
		ensureRules(con);
	}

	/**
	 * Every command is its own if block, compared without regard to case. No block returns early,
	 * so every test runs, but the names are all distinct, so at most one block matches. bFound
	 * records that match, and only an unmatched name reaches super.handleCommand. Thrown
	 * exceptions, including checked ones passed through by SneakyThrows, leave the method with no
	 * output.
	 */
	@Override
	@SneakyThrows
	public String handleCommand(Connection con, String strCommand, String strData) {

		/**********************************
		 * Page specific commands for Network Discovery should be here
		 ****************************************/

		boolean bFound = false;
		String strOutput = "Command not found.";

		// All four job commands go to runJob. It picks the script from the command name and
		// refuses to queue a new job while an earlier discovery job is still waiting or running.
		if (strCommand.compareToIgnoreCase("Run Discovery") == 0) {
			bFound = true;
			strOutput = runJob(con, strCommand, strData);
		}

		if (strCommand.compareToIgnoreCase("Run Arp Provisioning and Discovery") == 0) {
			bFound = true;
			strOutput = runJob(con, strCommand, strData);
		}

		if (strCommand.compareToIgnoreCase("Add Arp Info to Provision File") == 0) {
			bFound = true;
			strOutput = runJob(con, strCommand, strData);
		}

		if (strCommand.compareToIgnoreCase("Run Inventory process") == 0) {
			bFound = true;
			strOutput = runJob(con, strCommand, strData);
		}

		// strCommand is the name of the command
		if (strCommand.compareToIgnoreCase("SaveDiscoveryRulesProperties") == 0) {
			// strData is XML. Its ItemName holds a colon path of one, two or four parts: item,
			// item:fieldOrCondition, or item:field:parserId:nodeId. The other XML parameters
			// become obProp and are loaded into whatever the path reaches. For example, A:f1:p1:n2
			// loads obProp into node n2 of parser p1, which belongs to field f1 of item A.
			bFound = true;
			strOutput = "Save Completed Successfully.";
			Document obDoc = null;
			HashMap<String, String> obTblDiscoveryMap = new HashMap<String, String>();
			obDoc = null;
			// Rules are loaded here if no earlier call had a connection; the lookup below reads
			// the static tree directly.
			ensureRules(con);
			obDoc = new Document(strData);
			String strItem = obDoc.getValue("ItemName", "");
			HashMap<String, String> obProp = XmlParameters.getParameters(obDoc);

			String[] arrItem = StringUtils.tokenize(strItem, ":");
			String strDiscoveryName = arrItem[0];
			// Items are looked up by bare name in one map for the whole tree, so the first part
			// must be a name that is unique across all items.
			DiscoveryItem item = rules.items.get(strDiscoveryName);
			if (item == null)
				throw new ApplicationException("Invalid Discovery Item name given:" + strDiscoveryName);

			if (arrItem.length == 1) {
				item.setProperties(obProp);
			} else {
				DiscoveryCondition cond = null;
				DiscoveryField field = null; // Field or Condition
				if (arrItem.length > 1) {
					ItemDescriptor descr = item.findFieldOrCondition(arrItem[1]);
					if (descr != null) {
						// findFieldOrCondition can return either kind. A description of
						// "DiscoveryCondition" marks a condition, and every other descriptor is
						// treated as a DiscoveryField.
						if (descr.getDescription().compareToIgnoreCase("DiscoveryCondition") == 0) {
							cond = (DiscoveryCondition) descr;
							cond.fromMap(obProp);
						} else {
							field = (DiscoveryField) descr;
							if (arrItem.length == 2) {
								// A changed strMethod cannot be applied in place. createFieldItem
								// builds a new field for that method, obProp fills it, and it
								// takes over the old fieldId so that paths built from that id
								// still resolve. It is filed under its own tableField and
								// appended, so it moves to the end of fieldItems.
								if (obProp.get("strMethod").compareToIgnoreCase(field.method) != 0) {
									// create new field with given method and new name
									String fieldId = field.fieldId;
									item.fieldItemsByName.remove(field.tableField);
									item.fieldItems.remove(field);
									field = item.createFieldItem(obProp.get("strMethod"), null);
									field.loadFromMap(obProp);
									field.fieldId = fieldId;
									item.fieldItemsByName.put(field.tableField, field);
									item.fieldItems.add(field);
								} else
									field.loadFromMap(obProp);
							}
							if (arrItem.length == 4) {
								String strParserId = arrItem[2];
								String strNodeId = arrItem[3];
								DataParser parser = field.findDataParser(strParserId);
								if (parser != null) {
									ParserNode node = parser.findById(strNodeId);
									// The type test is case-insensitive. Types containing SKIP are
									// loaded as CountedLocator settings, and every other node is
									// cast to ElementParser.
									if (node.getType().toUpperCase().indexOf("SKIP") != -1) {
										CountedLocator skip = (CountedLocator) node;
										skip.loadSettings(obProp);
									} else {
										ElementParser elem = (ElementParser) node;
										elem.loadSettings(obProp);
									}
								}
							}
						}
					}
				}
			}
			// Writes only the owning item's file, because every part the path can reach hangs off
			// that item. It also runs when the path matched no field, condition or node.
			item.saveFile();
		}
		// strData is the site id itself. When the site has no row, the defaults are the configured
		// rules directory, root rule RemoteDiscoveryRoot, and a delete flag of 1.
		if (strCommand.compareToIgnoreCase("LoadRemoteDiscoveryRules") == 0) {
			bFound = true;
			String strSiteId = "";
			String strSiteName = strData;
			String strDiscoveryRulesPath = discoveryRulesDir;
			String strRootDiscoveryRule = "RemoteDiscoveryRoot";
			Integer nIsToDeleteCurrentDatabase = 1;
			// escapeSql doubles the site's quotes before it goes into the literal. Only the first
			// matching row is read.
			String strSQL = "SELECT " + "\tstrDiscoveryRulesPath, " + "\tstrRootDiscoveryRule, "
					+ "\tnIsToDeleteCurrentDatabase " + "FROM tblRemoteDiscoveryRulesLocations " + "WHERE strSiteId = '"
					+ escapeSql(strSiteName) + "'";
			QueryResult rs = SqlHelper.executeQuery(con, strSQL, QueryKind.Query);
			if (rs.next()) {
				strDiscoveryRulesPath = rs.getString("strDiscoveryRulesPath");
				strRootDiscoveryRule = rs.getString("strRootDiscoveryRule");
				nIsToDeleteCurrentDatabase = rs.getInt("nIsToDeleteCurrentDatabase");
			}
			String strZip;
			// Packs the whole rules directory into an archive under rootDir/temp and returns the
			// archive's path. A null return means no archive was made.
			strZip = CompressionUilities.zipDirectory(strDiscoveryRulesPath,
					PathUtils.normalizePath(rootDir + "/temp"));
			if (strZip == null) {
				throw new ApplicationException("No Compressed file was found.");
			}
			// Reply layout: the delete flag, the root rule name, and the archive bytes as Base64,
			// each in its own element inside Data.
			String strOut = "<Data>\n"
					+ "<nIsToDeleteCurrentDatabase>"
					+ nIsToDeleteCurrentDatabase.toString()
					+ "</nIsToDeleteCurrentDatabase>"
					+ "<RootDiscoveryRuleName>"
					+ strRootDiscoveryRule
					+ "</RootDiscoveryRuleName>"
					+ "<Zip>"
					+ Base64Codec.encode(FileTools.readBytes(strZip))
					+ "</Zip>"
					+ "</Data>\n";
			// The CDATA wrapper keeps the inner Data markup as plain text inside the reply. The
			// archive file is removed only after its bytes have been read into the string.
			strOutput = "<![CDATA[" + strOut + "]]>";
			(new File(strZip)).delete();

		}

		// Add and Update share the input checks and the field defaults. They differ only in
		// whether the site must already exist and in which SQL builder runs.
		if ((strCommand.compareToIgnoreCase("Add To Remote Discovery Management Table") == 0)
				|| (strCommand.compareToIgnoreCase("Update Remote Discovery Management Table") == 0)) {
			bFound = true;
			Document obDoc = new Document(strData);
			String strSiteId = null;
			String strDescription = null;
			String strDiscoveryRulesPath = null;
			String strRootDiscoveryRule = null;
			Integer nIsToDeleteCurrentDatabase = null;
			Boolean bSiteExists = false;

			// Get The infomation from the datastructure
			HashMap obHM = XmlParameters.getParameters(obDoc);

			// check validity of entered data
			if ((obHM.get("SITE") == null) || (((String) obHM.get("SITE")).length() == 0)
					|| (((String) obHM.get("SITE")).compareToIgnoreCase("null") == 0)
					|| (StringUtils.isBlank((String) obHM.get("SITE")))) {
				// SITE is refused when it is missing, empty, blank, or the literal text null in
				// any case. These table commands all use error code 11004.
				throw new ApplicationException(
						"NetworkDiscoveryServerSideUtilities::Process",
						11004,
						"NetworkDiscoveryServerSideUtilities:AddRemoteDiscoveryManagementEntry: No Site name was given");
			}

			strSiteId = (String) obHM.get("SITE");

			// The row count of this query sets bSiteExists. Add requires it to be false and Update
			// requires it to be true; each throws otherwise.
			String strSQL = "SELECT strSiteId FROM tblRemoteDiscoveryRulesLocations " + "WHERE strSiteId = '"
					+ escapeSql((String) obHM.get("SITE")) + "'";

			Boolean bPrefetchRows = true;

			// check whether the site is already present
			QueryResult rs = SqlHelper.executeStatement(con, strSQL, QueryKind.Query, bPrefetchRows);
			if (rs.getRowCount() > 0) {
				bSiteExists = true;
			}

			// If adding is wanted but site is already present
			if ((strCommand.compareToIgnoreCase("Add To Remote Discovery Management Table") == 0) && bSiteExists) {
				throw new ApplicationException(
						"NetworkDiscoveryServerSideUtilities::Process",
						11004,
						"NetworkDiscoveryServerSideUtilities:AddRemoteDiscoveryManagementEntry: Record with Name:"
								+ (String) obHM.get("SITE") + " already exists.");
			}

			// If updating is wanted but site is not present
			if ((strCommand.compareToIgnoreCase("Update Remote Discovery Management Table") == 0) && !bSiteExists) {
				throw new ApplicationException(
						"NetworkDiscoveryServerSideUtilities::Process",
						11004,
						"NetworkDiscoveryServerSideUtilities:AddRemoteDiscoveryManagementEntry: Record with Name:"
								+ (String) obHM.get("SITE") + " was not found");
			}

			// Missing or empty inputs fall back to the description text, the configured directory,
			// RemoteDiscoveryRoot, and delete flag 0. Note that 0 differs from the 1 that
			// LoadRemoteDiscoveryRules assumes when a site has no row.
			strDescription = "no description given.";
			if ((obHM.get("DESCRIPTION") != null) && (((String) obHM.get("DESCRIPTION")).compareTo("") != 0)) {
				strDescription = (String) obHM.get("DESCRIPTION");
			}

			strDiscoveryRulesPath = discoveryRulesDir;
			if ((obHM.get("DISCOVERY_RULES_DIRECTORY") != null)
					&& (((String) obHM.get("DISCOVERY_RULES_DIRECTORY")).compareTo("") != 0)) {
				strDiscoveryRulesPath = (String) obHM.get("DISCOVERY_RULES_DIRECTORY");
			}

			strRootDiscoveryRule = "RemoteDiscoveryRoot";
			if ((obHM.get("ROOT_DISCOVERY_RULE") != null)
					&& (((String) obHM.get("ROOT_DISCOVERY_RULE")).compareTo("") != 0)) {
				strRootDiscoveryRule = (String) obHM.get("ROOT_DISCOVERY_RULE");
			}

			nIsToDeleteCurrentDatabase = 0;
			if ((obHM.get("DELETE_BEFORE_RUN") != null) && (((String) obHM.get("DELETE_BEFORE_RUN")).compareTo("") != 0)) {
				// Non-numeric text here makes Integer.parseInt throw NumberFormatException before
				// any SQL is built.
				nIsToDeleteCurrentDatabase = Integer.parseInt((String) obHM.get("DELETE_BEFORE_RUN"));
			}

			strSQL = "";
			// String values are wrapped in quotes here and the number is not, so the map holds
			// ready-made SQL literals. The same five keys are set for both paths, so an update
			// also rewrites strSiteId with its current value.
			HashMap<String, String> obProp = new HashMap<String, String>();

			obProp.put("strSiteId", "'" + escapeSql(strSiteId) + "'");
			obProp.put("strDescription", "'" + escapeSql(strDescription) + "'");
			obProp.put("strDiscoveryRulesPath", "'" + escapeSql(strDiscoveryRulesPath) + "'");
			obProp.put("strRootDiscoveryRule", "'" + escapeSql(strRootDiscoveryRule) + "'");
			obProp.put("nIsToDeleteCurrentDatabase", nIsToDeleteCurrentDatabase.toString());

			if (strCommand.compareToIgnoreCase("Add To Remote Discovery Management Table") == 0) {
				strSQL = SqlHelper.buildInsertSql("tblRemoteDiscoveryRulesLocations", obProp);
			}
			if (strCommand.compareToIgnoreCase("Update Remote Discovery Management Table") == 0) {

				// The WHERE clause matches on the same escaped site literal used in the existence
				// check.
				strSQL = SqlHelper.buildUpdateSql("tblRemoteDiscoveryRulesLocations", obProp, "\tstrSiteId = '"
						+ escapeSql(strSiteId) + "'");
			}

			SqlHelper.executeQuery(con, strSQL, QueryKind.NonQuery);
			strOutput = strCommand + " was executed.";
		}

		// Only requires that a SITE value is present. No existence check runs before the DELETE,
		// so an unknown site still gets the "was executed" reply.
		if (strCommand.compareToIgnoreCase("Delete From Remote Discovery Management Table") == 0) {
			bFound = true;
			Document obDoc = new Document(strData);
			String strSiteId = null;
			String strSQL = null;

			HashMap obHM = XmlParameters.getParameters(obDoc);
			strSiteId = (String) obHM.get("SITE");
			if (strSiteId == null) {
				throw new ApplicationException(
						"NetworkDiscoveryServerSideUtilities::Process",
						11004,
						"NetworkDiscoveryServerSideUtilities:DeleteRemoteDiscoveryManagementEntry: Record with SiteId:"
								+ (String) obHM.get("strSiteId") + " was not found");
			}

			strSQL = "DELETE " + "FROM tblRemoteDiscoveryRulesLocations " + "WHERE strSiteId = '" + escapeSql(strSiteId) + "'";
			SqlHelper.executeQuery(con, strSQL, QueryKind.NonQuery);
			strOutput = strCommand + " was executed.";
		}

		// strData is XML with the Base64 archive in Zip, plus SiteId and TablesListCSV. The steps
		// are: decode and write the archive, empty a per-upload temp directory and unzip into it,
		// open the embedded database found there, replace the site's rows table by table, then
		// remove the directory.
		if (strCommand.compareToIgnoreCase("UploadRemoteDiscoveryResults") == 0) {
			bFound = true;
			strOutput = "";
			Document obDoc = new Document(strData);
			String strTablesCSV = null;
			String strSiteId = null;
			String strZip = null;

			strZip = obDoc.getValue("Zip", (String) null);
			strSiteId = obDoc.getValue("SiteId");
			strTablesCSV = obDoc.getValue("TablesListCSV");

			// File path building utilities
			String strTempSubDir = null;
			String strUnzipFileName = null;
			// Double.toString writes a value this large in scientific notation. For example,
			// 1234567890123 ms becomes 1.234567890123E12, so the directory is named
			// site_1.234567890123E12 under temp, and the archive name reuses the same text.
			Double dbLocalTime = (double) (System.currentTimeMillis());

			strTempSubDir = PathUtils.normalizePath(rootDir + "/temp/" + strSiteId + "_" + dbLocalTime.toString());
			strUnzipFileName = PathUtils.normalizePath(rootDir + "/temp/discoveryrule_" + dbLocalTime.toString() + ".zip");

			// Uncompress the file between the <Zip> and </Zip> tags
			// create physical zip file from a byte array in memory
			// execute unzip
			FileTools.writeBytes(strUnzipFileName, Base64Codec.decode(strZip));
			// delete the contents of a directory in preparation of unzipping
			File obUnzipDir = new File(strTempSubDir);
			// Clearing first removes leftovers from an earlier directory of the same name. The
			// archive file is deleted once it has been extracted.
			FileUtils.deleteContents(obUnzipDir);
			CompressionUilities.unzip(strUnzipFileName, obUnzipDir.getAbsolutePath());
			(new File(strUnzipFileName)).delete();

			// connect to the extracted remote discovery database

			String strDBPath = PathUtils.normalizePath(strTempSubDir + "/acmeRemoteDiscovery");
			Connection discoverCon = null;
			// The jdbc:hsqldb: URL plus a file path opens the extracted HSQLDB files in place, as
			// user sa with an empty password.
			discoverCon = SqlHelper.openConnection("org.hsqldb.jdbcDriver", "jdbc:hsqldb:" + strDBPath, "sa", "");
			try {
				// delete the site's current data
				String[] arrTableList = StringUtils.tokenize(strTablesCSV, ",");
				for (String strTabName : arrTableList) {
					if (SqlHelper.columnExists(con, strTabName, "strSiteId")) {
						String strSQL = "DELETE FROM " + strTabName + " WHERE strSiteId = '" + escapeSql(strSiteId) + "'";
						SqlHelper.executeQuery(con, strSQL, QueryKind.NonQuery);
					}
				}

				// call copy tables function
				String strSourceTable = "";
				String strDestTable = "";
				for (String strTabName : arrTableList)// move data to the database
				{
					// Source and target names are the same, so each table is copied from the
					// extracted database into the table of the same name on the main connection.
					strSourceTable = strTabName;
					strDestTable = strTabName;
					SqlHelper.copyTable(discoverCon, strSourceTable, con, strDestTable);
				}
			} finally {
				// The finally block closes the embedded connection even when a delete or copy
				// throws. The temp directory is removed only when the whole run succeeds.
				if (discoverCon != null) {
					discoverCon.close();
				}
			}
			FileUtils.deleteTree(obUnzipDir);
		}

		if (strCommand.compareToIgnoreCase("GetDiscoveryRulesProperties") == 0) {
			// strData here is the bare colon path, not XML. It uses the same one-, two- or
			// four-part layout as SaveDiscoveryRulesProperties, and the selected object's settings
			// become a map that XmlParameters.toXml renders.
			bFound = true;
			strOutput = "";
			Document obDoc = null;
			// get properties of the current selected item
			HashMap<String, String> obTblDiscoveryMap = null;
			ensureRules(con);
			String[] arrItem = StringUtils.tokenize(strData, ":");
			String strDiscoveryName = arrItem[0];
			DiscoveryItem item = rules.items.get(strDiscoveryName);
			if (item == null)
				throw new ApplicationException("Invalid Discovery Item name given:" + strDiscoveryName);

			if (arrItem.length == 1) {
				obTblDiscoveryMap = item.toMap();
			} else {
				DiscoveryCondition cond = null;
				DiscoveryField field = null; // Field or Condition
				if (arrItem.length > 1) {
					ItemDescriptor descr = item.findFieldOrCondition(arrItem[1]);
					if (descr != null) {
						if (descr.getDescription().compareToIgnoreCase("DiscoveryCondition") == 0) {
							cond = (DiscoveryCondition) descr;
							obTblDiscoveryMap = cond.toMap();
						} else {
							field = (DiscoveryField) descr;
							if (arrItem.length == 2)
								obTblDiscoveryMap = field.toMap();
							if (arrItem.length == 4) {
								String strParserId = arrItem[2];
								String strNodeId = arrItem[3];
								DataParser parser = field.findDataParser(strParserId);
								if (parser != null) {
									ParserNode node = parser.findById(strNodeId);
									ElementParser elem = null;

									// For a four-part path, types containing SKIP give
									// CountedLocator settings and types containing PARSER give
									// ElementParser settings. A node matching neither, such as a
									// HeadPosition, leaves the map null.
									if (node.getType().toUpperCase().indexOf("SKIP") != -1) {
										CountedLocator skip = (CountedLocator) node;
										obTblDiscoveryMap = skip.saveSettings();
									}
									if (node.getType().toUpperCase().indexOf("PARSER") != -1) {
										elem = (ElementParser) node;
										obTblDiscoveryMap = elem.saveSettings();
									}
								}
							}
						}
					}
				}
			}
			// Create an Xml from obTblDiscoveryMap
			strOutput = strOutput + XmlParameters.toXml(obTblDiscoveryMap);
		}

		if (strCommand.compareToIgnoreCase("RefreshDiscoveryRulesTree") == 0) {
			// The new tree is built and initialized in full before the assignment. Until then,
			// other commands keep using the old tree. Unlike ensureRules, this path does not check
			// the connection for null.
			bFound = true;
			strOutput = "";
			DiscoveryRules newRules = new DiscoveryRules(rootDir, configFilePath, con, dbVendor, discoveryRulesDir, null, logger);
			newRules.initialize();
			rules = newRules; // replaces rules with freshly loaded ones
		}

		if (strCommand.compareToIgnoreCase("NewDiscoveryItem") == 0) {
			// strData is parent:relativePath. For example, Root:net/Ports gives the path
			// rootDir/conf/discoveryrules/net/Ports and the item name Ports, and registers it as a
			// root item.
			bFound = true;
			strOutput = "New Discovery Item was added";
			ensureRules(con);
			String[] arrItem = StringUtils.tokenize(strData, ":");
			String strParentPath = arrItem[0]; // parent full name (path)
			String strPath = PathUtils.normalizePath(rootDir + "/conf/discoveryrules/" + arrItem[1]); // new Item full name
			// The canonical path resolves dot segments. It must begin with the rules directory
			// followed by a separator, so a name such as ../x, a sibling such as discoveryrules2,
			// or the directory itself is refused with code 11003.
			if (!new File(strPath).getCanonicalPath().startsWith(
					new File(rootDir + "/conf/discoveryrules").getCanonicalPath() + File.separator)) {
				throw new ApplicationException(
						"NetworkDiscoveryServerSideUtilities::Process",
						11003,
						"NetworkDiscoveryServerSideUtilities:Invalid item name given.");
			}
			String strItemName = (new File(strPath)).getName();
			// Names must be unique across the whole rules map, not just under one parent, because
			// every command finds items by bare name.
			if (rules.items.get(strItemName) != null) {
				throw new ApplicationException(
						"NetworkDiscoveryServerSideUtilities::Process",
						11003,
						"NetworkDiscoveryServerSideUtilities:A node with the given name already exists.");
			}
			DiscoveryLineItem child = new DiscoveryLineItem(null, rules, strPath);
			child.name = strItemName;
			child.type = "Line";
			if (strParentPath.compareToIgnoreCase("Root") == 0) {
				child.isRoot = true;
				rules.rootItems.put(strItemName, child);
			} else {
				// If the parent name is unknown, the item is still registered below without a
				// parent. getChildrenXml then lists it at Root level as a parentless item.
				DiscoveryItem parent = rules.items.get(strParentPath);
				if (parent != null) {
					child.parentNameList = strParentPath;
					parent.childItems.put(strItemName, child);
				}
			}
			rules.items.put(strItemName, child);
			child.saveFile();
		}

		if (strCommand.compareToIgnoreCase("NewDiscoveryFieldItem") == 0) {
			// strData is item:fieldName. The name must not already be a field of that item. The
			// new DirectItem has type String and is appended at the end of fieldItems. If the item
			// is unknown, nothing changes, but the reply text stays the same.
			bFound = true;
			strOutput = "New Field Item was added";
			ensureRules(con);
			String[] arrItem = StringUtils.tokenize(strData, ":");
			String strParentPath = arrItem[0]; // parent full name (path)
			String strFieldName = arrItem[1]; // new Item full name
			DiscoveryItem parent = rules.items.get(strParentPath);
			if (parent != null) {
				if (parent.fieldItemsByName.get(strFieldName) != null) {
					throw new ApplicationException(
							"NetworkDiscoveryServerSideUtilities::Process",
							11003,
							"NetworkDiscoveryServerSideUtilities:A node with the given name already exists.");
				}

				DirectItem field = new DirectItem(null, parent);
				field.tableField = strFieldName;
				field.fieldType = "String";
				if (parent != null) {
					parent.fieldItemsByName.put(strFieldName, field);
					parent.fieldItems.add(field);
					parent.saveFile();
				}
			}
		}

		if (strCommand.compareToIgnoreCase("NewDiscoveryCondition") == 0) {
			// strData is item:conditionName. The name is checked against both the item's fields
			// and its conditions before a FieldsCompareCondition is created under it.
			bFound = true;
			strOutput = "New Discovery condition was added";
			ensureRules(con);
			String[] arrItem = StringUtils.tokenize(strData, ":");
			String strParentPath = arrItem[0]; // parent full name (path)
			String strConditionName = arrItem[1]; // new Item full name
			DiscoveryItem parent = rules.items.get(strParentPath);
			if (parent != null) {
				if (parent.fieldItemsByName.get(strConditionName) != null
						|| parent.conditions.get(strConditionName) != null) {
					throw new ApplicationException(
							"NetworkDiscoveryServerSideUtilities::Process",
							11003,
							"NetworkDiscoveryServerSideUtilities:A node with the given name already exists.");
				}

				DiscoveryCondition condition = new FieldsCompareCondition(null, parent);
				condition.name = strConditionName;
				if (parent != null) {
					parent.conditions.put(strConditionName, condition);
					parent.saveFile();
				}
			}
		}
		if (strCommand.compareToIgnoreCase("NewDataParser") == 0) {
			// strData is item:field. On success the reply is the new parserId, which the client
			// needs to build later four-part paths; otherwise the default text remains. The item
			// is saved whenever it exists, even if no parser was added.
			bFound = true;
			strOutput = "No Data Parser was added";
			ensureRules(con);
			String[] arrItem = StringUtils.tokenize(strData, ":");
			String strDiscoveryItem = arrItem[0]; // DiscoveryItemTo if has Tag
			String strFieldItemTo = arrItem[1]; // FieldItemTo
			DiscoveryItem item = rules.items.get(strDiscoveryItem);
			if (item != null) {
				DiscoveryField field = (DiscoveryField) item.findFieldOrCondition(strFieldItemTo);
				if (field != null) {
					DataParser dataParser = new DataParser(null, field, null, null, logger, null);
					field.dataParsers.add(dataParser);
					strOutput = dataParser.parserId;
				}
				item.saveFile();
			}
		}

		if ((strCommand.compareToIgnoreCase("NewParagraphParser") == 0)
				|| (strCommand.compareToIgnoreCase("NewTableParser") == 0)
				|| (strCommand.compareToIgnoreCase("NewLineParser") == 0)
				|| (strCommand.compareToIgnoreCase("NewFieldParser") == 0)
				|| (strCommand.compareToIgnoreCase("NewRegexFieldArrayParser") == 0)
				|| (strCommand.compareToIgnoreCase("NewPositionHead") == 0)
				|| (strCommand.compareToIgnoreCase("NewPositionTail") == 0)
				|| (strCommand.compareToIgnoreCase("NewLocatorText") == 0)
				|| (strCommand.compareToIgnoreCase("NewLocatorLine") == 0)
				|| (strCommand.compareToIgnoreCase("NewLocatorWord") == 0)
				|| (strCommand.compareToIgnoreCase("NewLocatorChar") == 0)) {
			// strData is item:field:parserId:componentId, where componentId names the node that
			// gets the new child. The substrings Parser, Position and Locator pick the family, and
			// those tests are case-sensitive. So newlineparser passes the outer test but builds
			// nothing, and the reply stays "No New Parser element was added".
			bFound = true;
			strOutput = "No New Parser element was added";
			ensureRules(con);
			String[] arrItem = StringUtils.tokenize(strData, ":");
			String strDiscoveryItem = arrItem[0]; // DiscoveryItemTo if has Tag
			String strFieldItemTo = arrItem[1];
			String strDataParserTo = arrItem[2];
			String strDataParserComponentTo = arrItem[3];
			DiscoveryItem item = rules.items.get(strDiscoveryItem);
			if (item != null) {
				DiscoveryField field = (DiscoveryField) item.findFieldOrCondition(strFieldItemTo);
				if (field != null) {
					DataParser dataParser = field.findDataParser(strDataParserTo);
					if (dataParser != null) {
						ParserNode parent = dataParser.findById(strDataParserComponentTo);
						if (parent != null) {
							ParserNode node = null;

							// Create if parsers needed
							if (strCommand.indexOf("Parser") > -1) {
								ElementParser par = null;
								// A parser added directly under the DataParser has no
								// ElementParser above it, so par stays null. Under another parser,
								// that parser becomes its parent.
								if (ElementParser.isParserType(parent.getType()))
									par = (ElementParser) parent;

								if (strCommand.compareToIgnoreCase("NewParagraphParser") == 0)
									node = new RootParser(dataParser, par, null, "ParagraphParser", null, null, null, null);
								if (strCommand.compareToIgnoreCase("NewTableParser") == 0)
									node = new TableParser(dataParser, par, null, "TableParser", null, null, null, null);
								if (strCommand.compareToIgnoreCase("NewLineParser") == 0)
									node = new LineParser(dataParser, par, null, "LineParser", null, null, null, null);
								if (strCommand.compareToIgnoreCase("NewFieldParser") == 0)
									node = new FieldParser(dataParser, par, null, "FieldParser", null, null, null, null);
								if (strCommand.compareToIgnoreCase("NewRegexFieldArrayParser") == 0)
									node = new RegexFieldArrayParser(dataParser, par, null, "RegexFieldArrayParser", null, null,
											null, null);
							}

							// create if position needed
							if (strCommand.indexOf("Position") > -1) {
								// Positions hang under a parser, so the parent is cast to
								// ElementParser. A tail is a PlainLocatorGroup typed TailPosition;
								// the move and tree code use that type name to tell tails from
								// heads.
								if (strCommand.compareToIgnoreCase("NewPositionHead") == 0)
									node = new HeadPosition((ElementParser) parent, null, "HeadPosition", null, null, null, null);
								if (strCommand.compareToIgnoreCase("NewPositionTail") == 0)
									node = new PlainLocatorGroup((ElementParser) parent, null, "TailPosition", null, null, null, null);
							}

							// create skip locator if needed
							if (strCommand.indexOf("Locator") > -1) {
								// Locators hang under a position group, so the parent is cast to
								// LocatorGroup. Every type string here starts with Skip, and the
								// move command relies on that to find them in the group's
								// children.
								if (strCommand.compareToIgnoreCase("NewLocatorText") == 0)
									node = new SkipTextLocator((LocatorGroup) parent, null, "SkipText", null, null, null, null);
								if (strCommand.compareToIgnoreCase("NewLocatorLine") == 0)
									node = new SkipLinesLocator((LocatorGroup) parent, null, "SkipLines", null, null, null, null);
								if (strCommand.compareToIgnoreCase("NewLocatorWord") == 0)
									node = new WordLocator((LocatorGroup) parent, null, "SkipWords", null, null, null, null);
								if (strCommand.compareToIgnoreCase("NewLocatorChar") == 0)
									node = new SkipCharsLocator((LocatorGroup) parent, null, "SkipChars", null, null, null, null);
							}

							if (node != null) {
								parent.addChild(node, node.getType());
								// The new node's id becomes the reply, ready to serve as the
								// fourth part of later paths.
								strOutput = node.getId();
							}
						}
					}
				}
				item.saveFile();
			}
		}

		if (strCommand.compareToIgnoreCase("DeleteDiscoveryRulesItem") == 0) {
			// strData is [parent#]item, optionally followed by :type:name, where type is
			// DiscoveryCondition or FieldItem. For example, Top#Ports removes item Ports from
			// parent Top through deleteFromParent, and Ports:FieldItem:ifName drops field ifName
			// from Ports and saves it.
			bFound = true;
			strOutput = "Element was deleted";
			ensureRules(con);
			String[] arrItem = StringUtils.tokenize(strData, ":");
			String strItemName = arrItem[0];
			String strFieldItemTo = null;
			String strFieldItemType = null;
			if (arrItem.length > 1) {
				strFieldItemType = arrItem[1]; // FieldItemTo
				strFieldItemTo = arrItem[2]; // FieldItemTo
			}
			// The limit of 2 keeps any later # inside the item name. Without any #, strParent
			// stays null when it is passed to deleteFromParent.
			String[] arrList = StringUtils.split(strItemName, "#", 2);
			String strParent = null;
			if (arrList.length > 1) {
				strParent = arrList[0];
				strItemName = arrList[1];
			}

			DiscoveryItem item = rules.items.get(strItemName);
			if (item != null) {
				if (strFieldItemTo != null) { // condition
					if (strFieldItemType.compareToIgnoreCase("DiscoveryCondition") == 0) {
						DiscoveryCondition cond = item.conditions.get(strFieldItemTo);
						// Conditions are keyed by their name in the map, so removing by cond.name
						// drops the entry that the lookup above found.
						if (cond != null)
							item.conditions.remove(cond.name);
					}
					if (strFieldItemType.compareToIgnoreCase("FieldItem") == 0) {
						DiscoveryField field = item.fieldItemsByName.get(strFieldItemTo);
						if (field != null) {
							item.fieldItemsByName.remove(strFieldItemTo);
							item.fieldItems.remove(field);
						}
					}
					item.saveFile();
				} else {
					item.deleteFromParent(strParent);
				}
			}
		}

		if (strCommand.compareToIgnoreCase("DeleteDataParserItem") == 0) {
			// The path comes from getChildrenXml, which repeats the parserId as the fourth part
			// for a DataParser entry. Equal third and fourth parts (ignoring case) therefore
			// remove the whole parser from the field; otherwise the matching node is detached from
			// its parent. The item is saved only when the parser was found.
			bFound = true;
			strOutput = "Element was deleted";
			ensureRules(con);
			String[] arrItem = StringUtils.tokenize(strData, ":");
			String strDiscoveryItem = arrItem[0]; // DiscoveryItemTo if has Tag
			String strFieldItem = arrItem[1]; // FieldItemTo
			String strParserId = arrItem[2]; // DataParser full name
			String strParserComponentId = arrItem[3]; // DataParserComponent
														// fullname
			DiscoveryItem item = rules.items.get(strDiscoveryItem);
			if (item != null) {
				DiscoveryField field = (DiscoveryField) item.findFieldOrCondition(strFieldItem);
				if (field != null) {
					DataParser dataParser = field.findDataParser(strParserId);
					if (dataParser != null) {
						if (strParserId.compareToIgnoreCase(strParserComponentId) == 0) { // same tag
							field.dataParsers.remove(dataParser);
						} else { // find by tag
							ParserNode component = dataParser.findById(arrItem[3]);
							if (component != null) {
								ParserNode parent = component.getParent();
								if (parent != null)
									parent.removeChild(component);
							}
						}
						item.saveFile();
					}
				}
			}
		}

		if (strCommand.compareToIgnoreCase("PasteDiscoveryItemToDirectory") == 0) {
			// strData is split into at most four fields, so the fourth keeps its colons. The
			// fields are: command, the new item's file path relative to rules.rulesDir, a target,
			// and a colon list target:itemName[:field]. The first token of that list replaces the
			// third field as the target.
			bFound = true;
			strOutput = "Paste completed";
			ensureRules(con);
			String[] arrItem = StringUtils.split(strData, ":", 4);
			String strCopyCutCommand = arrItem[0];
			String strDiscoveryItemFrom = null;
			String strDiscoveryItemTo = "";
			String strDiscoveryItemToOrigin = null;
			String strDiscoveryItemName = null;
			String strNewName = null;
			String strFieldItemTo = null;

			if (arrItem.length > 1) {
				strDiscoveryItemFrom = arrItem[1];
				strDiscoveryItemFrom = PathUtils.normalizePath(rules.rulesDir + "/" + strDiscoveryItemFrom);
			}
			if (arrItem.length > 2) {
				strDiscoveryItemTo = arrItem[2];
				strDiscoveryItemToOrigin = arrItem[3]; // origin, can be group of
														// directories
			}
			String[] arrList = StringUtils.tokenize(strDiscoveryItemToOrigin, ":");
			strDiscoveryItemTo = arrList[0];
			if (arrList.length > 1) {
				strDiscoveryItemName = arrList[1];
			}
			if (arrList.length > 2) {
				strFieldItemTo = arrList[2];
			}
			DiscoveryItem itemTo = rules.items.get(strDiscoveryItemTo);
			DiscoveryItem itemToDir = rules.items.get(strDiscoveryItemName);
			File fdest = new File(rules.rulesDir + "/" + strDiscoveryItemTo);
			// Refused unless the named item exists, and unless the target is Root, a directory
			// under rulesDir, or a known item.
			if ((itemToDir == null)
					|| (strDiscoveryItemTo.compareToIgnoreCase("Root") != 0
							&& !fdest.isDirectory() && (itemTo == null))) {
				throw new ApplicationException(
						"NetworkDiscoveryServerSideUtilities::Process",
						11003,
						"NetworkDiscoveryServerSideUtilities:Invalid nodes were selected. Retry!");
			}
			File fsource = new File(strDiscoveryItemFrom);
			File parent = fsource.getParentFile();
			if (!parent.exists())
				parent.mkdirs();
			String strItemName = fsource.getName();
			// A new item is made only when the file name differs from the named item (ignoring
			// case) and is not already taken. When the two are equal, nothing changes, yet the
			// reply still says "Paste completed".
			if ((strItemName != null) && (strItemName.compareToIgnoreCase(strDiscoveryItemName) != 0)) {
				if (rules.items.get(strItemName) != null) {
					throw new ApplicationException(
							"NetworkDiscoveryServerSideUtilities::Process",
							11003,
							"NetworkDiscoveryServerSideUtilities:A node with the given name already exists.");
				}
				// create New Discovery for paste
				DiscoveryItem itemNew = itemToDir.createFromFile(fsource);
				rules.items.put(itemNew.name, itemNew);

				if (itemNew.isRoot) {
					rules.rootItems.put(itemNew.name, itemNew);
				}

				// On a cut, itemTo's name leaves the new item's parent list and itemTo drops the
				// child with the new name. Without itemTo, the named item's entry is removed from
				// the root items instead.
				if (strCopyCutCommand.compareToIgnoreCase("CutDiscoveryRulesEntry") == 0) {
					String[] arrParentList = StringUtils.tokenize(itemNew.parentNameList, ",");
					if (itemTo != null) {
						arrParentList = StringArrays.withoutString(arrParentList, itemTo.name);
						itemTo.childItems.remove(itemNew.name);
						itemTo.saveFile();
					} else {
						rules.rootItems.remove(itemToDir.name);
					}

					itemNew.parentNameList = StringArrays.join(arrParentList, ",");
				}
				itemNew.saveFile();
			}
		}

		if (strCommand.compareToIgnoreCase("PasteDiscoveryRulesItem") == 0) {
			// strData is split into at most four fields: command, receiving item name (or a name
			// starting with Root), element type, and a colon list container:elementName[:newName].
			// Whatever the names suggest, itemFrom receives the pasted element and itemToDir is
			// the container it is taken from.
			bFound = true;
			strOutput = "Paste completed";
			ensureRules(con);
			String[] arrItem = StringUtils.split(strData, ":", 4);
			String strCopyCutCommand = arrItem[0];
			String strDiscoveryItemFrom = null;
			String strDiscoveryItemTo = null;
			String strElementType = null; // DiscoveryElement Type
			DiscoveryItem itemTo = null;
			String strDiscoveryItemName = null;
			String strNewName = null;
			Object oElem = null; // DiscoveryField, DiscoveryCondition, etc.

			if (arrItem.length > 1) {
				strDiscoveryItemFrom = arrItem[1];
			}
			if (arrItem.length > 2) {
				strElementType = arrItem[2];
				strDiscoveryItemTo = arrItem[3];
			}
			DiscoveryItem itemFrom = rules.items.get(strDiscoveryItemFrom);
			String[] arrList = StringUtils.tokenize(strDiscoveryItemTo, ":");
			strDiscoveryItemTo = arrList[0];
			if (arrList.length > 1) {
				strDiscoveryItemName = arrList[1];
			}
			if (arrList.length > 2) {
				strNewName = arrList[2];
			}

			DiscoveryItem itemToDir = rules.items.get(strDiscoveryItemTo);
			// here container item could be a discovery item, a condition or a
			// field item
			if ((strCopyCutCommand == null)
					|| (strDiscoveryItemFrom.toUpperCase().indexOf("Root".toUpperCase()) != 0 && (itemFrom == null))) {
				// Passes when a command is given and the receiver either exists or its name starts
				// with Root in any case. A Root receiver leaves itemFrom null, so the item is
				// detached but attached nowhere.
				throw new ApplicationException(
						"NetworkDiscoveryServerSideUtilities::Process",
						11003,
						"NetworkDiscoveryServerSideUtilities:Invalid nodes were selected. Retry!");
			}

			if (strElementType.compareToIgnoreCase("DiscoveryItem") == 0) {
				itemTo = rules.items.get(strDiscoveryItemName);
				if (itemTo == null) {
					throw new ApplicationException(
							"NetworkDiscoveryServerSideUtilities::Process",
							11003,
							"NetworkDiscoveryServerSideUtilities:Invalid nodes were selected. Retry!");
				}

				// The parent list is comma-separated. If the receiver is not in it yet, a copy
				// into a receiver whose containsDescendant holds for the item is refused as a
				// loop. Otherwise the receiver is appended: a null list gives ,Sw, which is
				// trimmed to Sw, and A,B gives A,B,Sw.
				String[] arrParentList = StringUtils.tokenize(itemTo.parentNameList, ",");
				if ((arrParentList == null) || (itemFrom == null)
						|| !Arrays.asList(arrParentList).contains(itemFrom.name)) {
					if ((strCopyCutCommand.compareToIgnoreCase("CutDiscoveryRulesEntry") != 0)
							&& (itemFrom != null) && itemFrom.containsDescendant(itemTo)) {
						throw new ApplicationException(
								"NetworkDiscoveryServerSideUtilities::Process",
								11003,
								"NetworkDiscoveryServerSideUtilities:A loop was created in the path.");
					} else if (itemFrom != null) {
						itemTo.parentNameList = (itemTo.parentNameList == null ? "" : itemTo.parentNameList) + "," + itemFrom.name;
						if (itemTo.parentNameList.substring(0, 1).compareTo(",") == 0) {
							itemTo.parentNameList = itemTo.parentNameList.substring(1);
						}
						arrParentList = StringUtils.tokenize(itemTo.parentNameList, ",");
					}

				}

				// on cut, detach the item from the item it was taken from
				if (((strCopyCutCommand.compareToIgnoreCase("CutDiscoveryRulesEntry") == 0)
						&& (((itemToDir != null)
								&& (itemFrom != null)
								&& itemFrom.name
										.compareToIgnoreCase(itemToDir.name) != 0) || ((itemToDir != null) && (itemFrom == null))))) {
					// On a cut from a container other than the receiver, the container leaves the
					// item's parent list and drops the item from its children. With a Root
					// receiver, this happens whenever the container is known.
					arrParentList = StringArrays.withoutString(arrParentList, itemToDir.name);
					itemTo.parentNameList = StringArrays.join(arrParentList, ",");
					itemToDir.childItems.remove(itemTo.name);
				}

				// the pasted item becomes a child of itemFrom;
				// a new name creates a new discovery item file first
				File fdest;

				// The new name becomes a path under rootDir/conf/discoveryrules. Its parent
				// directories are created first so the item's file can later be written there.
				String strFullPathTo = PathUtils.normalizePath(rootDir + "/conf/discoveryrules/" + strNewName);
				fdest = new File(strFullPathTo);
				File parent = fdest.getParentFile();
				if (parent.exists() != true) {
					parent.mkdirs();
				}

				String strItemName = fdest.getName();
				// When the last path element differs from the element name, that name must be
				// unused. itemTo.createFromFile then builds a new item, which is registered and
				// takes itemTo's place for the attach and save below. On a cut, the original is
				// also detached from its container.
				if ((strItemName != null) && (strItemName.compareToIgnoreCase(strDiscoveryItemName) != 0)) {
					if (rules.items.get(strItemName) != null) {
						throw new ApplicationException(
								"NetworkDiscoveryServerSideUtilities::Process",
								11003,
								"NetworkDiscoveryServerSideUtilities:A node with the given name already exists.");
					}

					// create new discovery item from the pasted one
					DiscoveryItem itemNew = itemTo.createFromFile(fdest);
					rules.items.put(itemNew.name, itemNew);
					// also setup for the cut command
					if (strCopyCutCommand.compareToIgnoreCase("CutDiscoveryRulesEntry") == 0) {
						itemTo.parentNameList = StringArrays.join(
								StringArrays.withoutString(arrParentList, itemToDir.name), ",");
						itemToDir.childItems.remove(itemTo.name);
					}

					itemTo = itemNew;
				}

				// check for items existance
				if ((itemFrom != null) && (itemFrom.childItems.containsKey(itemTo.name))) {
					throw new ApplicationException(
							"NetworkDiscoveryServerSideUtilities::Process",
							11003,
							"NetworkDiscoveryServerSideUtilities:An entry with the given name already exists.");
				}

				// add to new Location
				if (itemFrom != null) {
					itemFrom.childItems.put(itemTo.name, itemTo);
				}
			} else {

				// On a cut, the condition leaves the container; on a copy, the code works on
				// cond.copy(). An optional new name is applied. The receiver must not already hold
				// a condition with that name, and then it is added.
				if (strElementType.compareToIgnoreCase("DiscoveryCondition") == 0) {
					oElem = itemToDir.conditions.get(strDiscoveryItemName);
					if (oElem == null) {
						throw new ApplicationException(
								"NetworkDiscoveryServerSideUtilities::Process",
								11003,
								"NetworkDiscoveryServerSideUtilities:Invalid nodes were selected. Retry!");
					}
					DiscoveryCondition cond = (DiscoveryCondition) oElem;

					if (strCopyCutCommand.compareToIgnoreCase("CutDiscoveryRulesEntry") == 0) {
						itemToDir.conditions.remove(cond.name);
					} else {
						cond = (DiscoveryCondition) cond.copy();
					}
					if ((strNewName != null) && (strNewName.compareToIgnoreCase(strDiscoveryItemName) != 0)) {
						cond.name = strNewName;
					}
					if (itemFrom.conditions.containsKey(cond.name)) {
						throw new ApplicationException(
								"NetworkDiscoveryServerSideUtilities::Process",
								11003,
								"NetworkDiscoveryServerSideUtilities:An entry with the given name already exists.");
					}

					itemFrom.conditions.put(cond.name, cond);
				}
				// Same steps for a field, keyed by tableField and appended to the receiver's
				// fieldItems. On a cut, both the container's map and its list lose the field.
				if (strElementType.compareToIgnoreCase("FieldItem") == 0) {
					oElem = itemToDir.fieldItemsByName.get(strDiscoveryItemName);
					if (oElem == null) {
						throw new ApplicationException(
								"NetworkDiscoveryServerSideUtilities::Process",
								11003,
								"NetworkDiscoveryServerSideUtilities:Invalid nodes were selected. Retry!");
					}
					DiscoveryField field = (DiscoveryField) oElem;

					if (strCopyCutCommand.compareToIgnoreCase("CutDiscoveryRulesEntry") == 0) {
						itemToDir.fieldItemsByName.remove(strDiscoveryItemName);
						itemToDir.fieldItems.remove(field);
					} else {
						field = (DiscoveryField) field.copy();
					}
					if ((strNewName != null) && (strNewName.compareToIgnoreCase(strDiscoveryItemName) != 0)) {
						field.tableField = strNewName;
					}
					if (itemFrom.fieldItemsByName.containsKey(field.tableField)) {
						throw new ApplicationException(
								"NetworkDiscoveryServerSideUtilities::Process",
								11003,
								"NetworkDiscoveryServerSideUtilities:An entry with the given name already exists.");
					}

					itemFrom.fieldItemsByName.put(field.tableField, field);
					itemFrom.fieldItems.add(field);
				}
			}
			// Saves each of up to three touched items. When the receiver and the container are the
			// same item, that item is written twice.
			if (itemTo != null) {
				itemTo.saveFile();
			}
			if (itemToDir != null)
				itemToDir.saveFile();
			if (itemFrom != null) {
				itemFrom.saveFile();
			}
		}

		if (strCommand.compareToIgnoreCase("PasteDataParserItem") == 0) {
			// strData is XML with CopyCutCommand plus From and To elements for item, field, parser
			// and component. strXPath is an empty prefix for those element names. Each lookup
			// below runs only if the step before it resolved, so missing names leave nulls instead
			// of failing lookups.
			bFound = true;
			strOutput = "Paste completed";
			ensureRules(con);
			Document obDoc = new Document(strData);
			String strXPath = "";
			String strCopyCutCommand = obDoc.getValue(strXPath + "CopyCutCommand", "");
			String strDiscoveryItemFrom = obDoc.getValue(strXPath + "DiscoveryItemFrom", "");
			String strFieldFrom = obDoc.getValue(strXPath + "FieldItemFrom", "");
			String strParserFrom = obDoc.getValue(strXPath + "DataParserFrom", "");
			String strComponentFrom = obDoc.getValue(strXPath + "DataParserComponentFrom", "");
			String strDiscoveryItemTo = obDoc.getValue(strXPath + "DiscoveryItemTo", "");
			String strFieldTo = obDoc.getValue(strXPath + "FieldItemTo", "");
			String strParserTo = obDoc.getValue(strXPath + "DataParserTo", "");
			String strComponentTo = obDoc.getValue(strXPath + "DataParserComponentTo", "");

			DiscoveryItem itemFrom = rules.items.get(strDiscoveryItemFrom);
			DiscoveryItem itemTo = rules.items.get(strDiscoveryItemTo);
			DiscoveryField fieldFrom = null;
			DiscoveryField fieldTo = null;
			if (itemFrom != null)
				fieldFrom = (DiscoveryField) itemFrom.findFieldOrCondition(strFieldFrom);
			if (itemTo != null)
				fieldTo = (DiscoveryField) itemTo.findFieldOrCondition(strFieldTo);
			DataParser parserFrom = null;
			DataParser parserTo = null;
			if (fieldFrom != null)
				parserFrom = fieldFrom.findDataParser(strParserFrom);
			if ((fieldTo != null) && (strParserTo != null) && (strParserTo.length() > 0))
				parserTo = fieldTo.findDataParser(strParserTo);
			ParserNode elemFrom = null;
			ParserNode elemTo = null;
			if ((parserFrom != null) && (strComponentFrom != null) && (strComponentFrom.length() > 0)) {
				elemFrom = parserFrom.findById(strComponentFrom);
			}
			if ((parserTo != null) && (strComponentTo != null) && (strComponentTo.length() > 0)) {
				elemTo = parserTo.findById(strComponentTo);
			}

			if (parserFrom != null) {
				// A component equal to its parser id means the DataParser itself was picked. It
				// may be pasted only when DataParserTo is empty, meaning the target is a field. A
				// deep copy is appended to the target field, and on a cut the original is removed
				// afterwards.
				if ((strComponentFrom != null) && (strComponentFrom.length() > 0)
						&& (strComponentFrom.compareToIgnoreCase(strParserFrom) == 0)) { // Parser
					// Operations
					if ((strParserTo != null) && (strParserTo.length() > 0)) {
						throw new ApplicationException(
								"NetworkDiscoveryServerSideUtilities::Process",
								11003,
								"NetworkDiscoveryServerSideUtilities:A data parser can only be pasted to a Field Item.");
					} else {
						DataParser parser = parserFrom.deepCopy();
						fieldTo.dataParsers.add(parser);
						if (strCopyCutCommand.compareToIgnoreCase("CutDataParserItem") == 0) { // delete
																									// node
																									// from
																									// Parser
							fieldFrom.dataParsers.remove(parserFrom);
						}
					}
				} else { // Node Operations
					// Both ends must resolve. elemTo.isLocatorType decides whether the source's
					// type may sit under the target. The copyTree result is attached first, and on
					// a cut the original is then removed from its parent, so a cut is a copy plus
					// a delete.
					if ((elemFrom != null) && (elemTo != null)) {
						if (!elemTo.isLocatorType(elemFrom.getType())) {
							throw new ApplicationException(
									"NetworkDiscoveryServerSideUtilities::Process",
									11003,
									"NetworkDiscoveryServerSideUtilities:It is not allowed to paste an element of Type:"
											+ elemFrom.getType() + " under an element of type:" + elemTo.getType());
						} else {
							ParserNode newNode = elemFrom.copyTree();
							elemTo.addChild(newNode, newNode.getType());
							if (strCopyCutCommand.compareToIgnoreCase("CutDataParserItem") == 0) {
								ParserNode parent = elemFrom.getParent();
								parent.removeChild(elemFrom);
							}
						}
					} else {
						throw new ApplicationException(
								"NetworkDiscoveryServerSideUtilities::Process",
								11003,
								"NetworkDiscoveryServerSideUtilities:Invalid TO/From elements were selected.");
					}
				}
			}
			// Both items are written even when neither branch pasted anything.
			itemFrom.saveFile();
			itemTo.saveFile();
		}

		if ((strCommand.compareToIgnoreCase("MoveFieldItemDown") == 0)
				|| (strCommand.compareToIgnoreCase("MoveFieldItemUp") == 0)) {
			// strData is item:field. The field moves one place in fieldItems, which sets the order
			// shown by getChildrenXml.
			bFound = true;
			strOutput = "Move Field Item was done";
			ensureRules(con);
			String[] arrItem = StringUtils.tokenize(strData, ":");
			String strDiscoveryItem = arrItem[0]; // DiscoveryItemTo if has Tag
			String strFieldItem = arrItem[1]; // FieldItemTo
			DiscoveryItem item = rules.items.get(strDiscoveryItem);
			if (item != null) {
				DiscoveryField field = (DiscoveryField) item.findFieldOrCondition(strFieldItem);
				if (field != null) {
					// swap the field order
					int nIndex = item.fieldItems.indexOf(field);
					if (nIndex > -1) {
						if (strCommand.compareToIgnoreCase("MoveFieldItemDown") == 0) {
							if (nIndex != item.fieldItems.size() - 1) {
								item.fieldItems.remove(nIndex);
								item.fieldItems.add(nIndex + 1, field); // insert
							}

						} else { // up
							if (!((nIndex == 0) || (nIndex - 1 < 0))) {
								item.fieldItems.remove(nIndex);
								item.fieldItems.add(nIndex - 1, field); // insert
							}
						}

					}

				}
				item.saveFile();
			}
		}

		// move up/down
		if ((strCommand.compareToIgnoreCase("MoveDataParserItemDown") == 0)
				|| (strCommand.compareToIgnoreCase("MoveDataParserItemUp") == 0)) {
			// strData is the four-part path. Equal parserId and componentId (ignoring case) move
			// the DataParser itself within field.dataParsers. Otherwise the node moves within the
			// list its parent keeps for that kind of child.
			bFound = true;
			strOutput = "Move Data Parser Element was done";
			ensureRules(con);
			String[] arrItem = StringUtils.tokenize(strData, ":");
			String strDiscoveryItem = arrItem[0]; // DiscoveryItemTo if has Tag
			String strFieldItem = arrItem[1]; // FieldItemTo
			String strParserId = arrItem[2]; // DataParser full name
			String strParserComponentId = arrItem[3]; // DataParserComponent
														// fullname
			DiscoveryItem item = rules.items.get(strDiscoveryItem);
			if (item != null) {
				DiscoveryField field = (DiscoveryField) item.findFieldOrCondition(strFieldItem);
				if (field != null) {
					DataParser dataParser = field.findDataParser(strParserId);
					if (dataParser != null) {
						// if has same id, then it is a parser not a parser
						// element
						ParserNode node = dataParser.findById(strParserComponentId);
						if (node != null) {
							if (strParserId.compareToIgnoreCase(strParserComponentId) == 0) {
								// do reordering here
								int nIndex = field.dataParsers.indexOf(node);
								if (nIndex > -1) {
									if (strCommand.compareToIgnoreCase("MoveDataParserItemDown") == 0) {
										if (nIndex != field.dataParsers.size() - 1) {
											field.dataParsers.remove(nIndex);
											field.dataParsers.add(nIndex + 1, (DataParser) node); // insert
										}
									} else { // up
										if (!((nIndex == 0) || (nIndex - 1 < 0))) {
											field.dataParsers.remove(nIndex);
											field.dataParsers.add(nIndex - 1, (DataParser) node); // insert
										}
									}
								}

							} else {// node is a parser element
								// The type tests below are case-sensitive substrings. Parser
								// selects the parent's elementParsers when the parent is a
								// DataParser, and childParsers otherwise. Position selects
								// headPositions, or tailPositions for exactly TailPosition. Skip
								// selects the LocatorGroup's children. Each then uses the same
								// remove-and-insert step as field moves.
								ParserNode parent = node.getParent();

								// here perform ordering based on the type of parsers
								// here #0) - parsers within datafield
								// #1) - parsers within parsers (includes ParagraphParser etc...parsers)
								// #2) -positions head tail within parsers group:
								// strPositions: Head/Tail
								// #3) - Skips inside positions
								if (node.getType().indexOf("Parser") > -1) {

									// then it is parser #0
									if (parent.getType().compareToIgnoreCase("DataParser") == 0) {
										DataParser dtaParser = (DataParser) parent;
										int nIndex = dtaParser.elementParsers.indexOf(node);
										if (nIndex > -1) {
											if (strCommand.compareToIgnoreCase("MoveDataParserItemDown") == 0) {
												if (nIndex != dtaParser.elementParsers.size() - 1) {
													dtaParser.elementParsers.remove(nIndex);
													dtaParser.elementParsers.add(nIndex + 1, (ElementParser) node); // insert
												}
											} else { // up
												if (!((nIndex == 0) || (nIndex - 1 < 0))) {
													dtaParser.elementParsers.remove(nIndex);
													dtaParser.elementParsers.add(nIndex - 1, (ElementParser) node); // insert
												}
											}
										}
									} else { // else #1 parsers other than DataParser parsers
										ElementParser elemParser = (ElementParser) parent;
										int nIndex = elemParser.childParsers.indexOf(node);
										if (nIndex > -1) {
											if (strCommand.compareToIgnoreCase("MoveDataParserItemDown") == 0) {
												if (nIndex != elemParser.childParsers.size() - 1) {
													elemParser.childParsers.remove(nIndex);
													elemParser.childParsers.add(nIndex + 1, (ElementParser) node); // insert
												}
											} else { // up
												if (!((nIndex == 0) || (nIndex - 1 < 0))) {
													elemParser.childParsers.remove(nIndex);
													elemParser.childParsers.add(nIndex - 1, (ElementParser) node); // insert
												}
											}
										}
									}

								}

								// #2 CHECK FOR PARSER POSITIONS
								if (node.getType().indexOf("Position") > -1) {
									ArrayList arrLoc = null;
									ElementParser elemParserPositions = (ElementParser) parent;
									arrLoc = elemParserPositions.headPositions; // default
									// HeadPosition, and any other Position type that is not
									// TailPosition, is reordered in the head list.
									if (node.getType().compareToIgnoreCase("TailPosition") == 0) {
										arrLoc = elemParserPositions.tailPositions;
									}

									int nIndex = arrLoc.indexOf(node);
									if (nIndex > -1) {
										if (strCommand.compareToIgnoreCase("MoveDataParserItemDown") == 0) {
											if (nIndex != arrLoc.size() - 1) {
												arrLoc.remove(nIndex);
												arrLoc.add(nIndex + 1, (LocatorGroup) node); // insert
											}
										} else { // up
											if (!((nIndex == 0) || (nIndex - 1 < 0))) {
												arrLoc.remove(nIndex);
												arrLoc.add(nIndex - 1, (LocatorGroup) node); // insert
											}
										}
									}
								}

								// #3 CHECK FOR SKIP NODE INSIDE POSITION
								if (node.getType().indexOf("Skip") > -1) {
									ArrayList arrSkip = null;
									LocatorGroup posSkip = (LocatorGroup) parent;
									arrSkip = posSkip.children; // default

									int nIndex = arrSkip.indexOf(node);
									if (nIndex > -1) {
										if (strCommand.compareToIgnoreCase("MoveDataParserItemDown") == 0) {
											if (nIndex != arrSkip.size() - 1) {
												arrSkip.remove(nIndex);
												arrSkip.add(nIndex + 1, (LocatorNode) node); // insert
											}
										} else { // up
											if (!((nIndex == 0) || (nIndex - 1 < 0))) {
												arrSkip.remove(nIndex);
												arrSkip.add(nIndex - 1, (LocatorNode) node); // insert
											}
										}
									}
								}
							}
						}
					}
				}
				// The item is saved whenever it exists, even when the node was not found or
				// already sat at the end of its list.
				item.saveFile();
			}
		}

		if (strCommand.compareToIgnoreCase("GetDiscoveryRulesChild") == 0) {
			// Returns one level of the tree below strData, using the same path forms as
			// getChildrenXml. No child list is collected.
			bFound = true;
			strOutput = "";
			Document obDoc = null;
			ensureRules(con);
			strOutput = getChildrenXml(null, strData);
		}

		if (strCommand.compareToIgnoreCase("BlowDiscoveryRulesTree") == 0) {
			// Walks the tree breadth first from strData, and the output is each expanded node's
			// XML joined in visit order. The visited map ensures a node reached through several
			// parents, or through a loop in the parent lists, is expanded only once.
			bFound = true;
			strOutput = "";
			Document obDoc = null;
			ensureRules(con);
			// walk the tree breadth first and concatenate the children of every node
			String strParentPathParam = strData;
			String strParent = "";
			String strChild = "";
			HashMap<String, Integer> obHashMapTemp = new HashMap<String, Integer>();
			ArrayList<String> arrTodo = new ArrayList<String>();
			obHashMapTemp.put(strParentPathParam, 1);
			arrTodo.add(strParentPathParam);
			while (arrTodo.size() > 0) {
				ArrayList<String> arrKid = new ArrayList<String>();
				// Taking from the front of the list and adding to the back makes the walk breadth
				// first.
				strParent = arrTodo.remove(0);
				String strHelper = getChildrenXml(arrKid, strParent);
				strOutput = strOutput + strHelper;
				Iterator<String> toke = arrKid.iterator();
				while (toke.hasNext())
				{
					strChild = toke.next();
					// Children are returned as the same full-name keys that getChildrenXml
					// accepts, so each one can be expanded next. Directory entries under Root are
					// not added to the list, so only items and the parts below them are walked.
					if (!obHashMapTemp.containsKey(strChild)) {
						obHashMapTemp.put(strChild, 1);
						arrTodo.add(strChild);
					}
				}
			}

		}

		if (bFound == false)
			strOutput = super.handleCommand(con, strCommand, strData);

		return strOutput;
	}

	// Builds the tree XML for the children of the given node and adds the
	// full names of those children to the given list, if any.
	public String getChildrenXml(ArrayList<String> children, String strParentName) {

		// Handles two kinds of parent name. Names starting with Root (case-sensitive), optionally
		// followed by :relative/dir, list directories and top-level items. Other names are split
		// on colons into one, two or four parts. A three-part name or an unknown name gives an
		// empty string.
		String strOutput = "";
		Document obParsedDoc = null;

		if (strParentName.indexOf("Root") == 0) {
			// The limit of 2 keeps any colons that the relative path holds.
			String[] arrParent = strParentName.split(":", 2); // path could contain :
			String strRelPath = "";
			if (arrParent.length == 2)
				strRelPath = arrParent[1];
			File root = new File(rules.rulesDir);
			// root dir
			ArrayList<File> list = ListUtils.sortedFiles(FileUtils.listDirectoriesRecursive(rules.rulesDir, true));
			for (File dir : list) {
				String strDir = "";
				String strRelDir = ""; // relative to root
				String strRelDirParent = ""; // relative parent
				if (root.compareTo(dir) != 0) {
					strDir = dir.getName();
					strRelDir = dir.getAbsolutePath().substring(root.getAbsolutePath().length());
					strRelDirParent = dir.getParentFile().getAbsolutePath().substring(root.getAbsolutePath().length());
				}
				if (strRelDir.indexOf(strRelPath) == 0) // relative to parent
				{
					if (strRelDir.compareTo(strRelPath) != 0) { // add only sub
																// elements
						strOutput = strOutput + "<Item><Name>" + strDir + "</Name>\n"
								+ "<strFullName>" + strRelDir + "</strFullName>\n"
								+ "<strParentName>"
								+ strRelDirParent
								+ "</strParentName>\n"
								+ "<Type>Directory</Type>\n"
								+ "<HaveChildren>"
								+ 0
								+ "</HaveChildren>"
								+ "<ID>" + strRelDir + "</ID>" + "</Item>";
					}

				}
			}

			// Items are sorted by name
			HashMap<String, String> obTemp = new HashMap<String, String>();

			// Enabled root items are listed when their relative directory starts with strRelPath.
			// obTemp is keyed by name, so a later entry with the same name replaces an earlier
			// one.
			Iterator obIt = (rules.getEnabledItems()).values().iterator();
			while (obIt.hasNext()) {
				DiscoveryItem item = (DiscoveryItem) obIt.next();
				Integer nHaveChildren = 0;
				if ((item.childItems.size() > 0) || (item.fieldItems.size() > 0)) {
					nHaveChildren = 1;
				}

				if (item.isRoot && item.getRelativeDirectory().indexOf(strRelPath) == 0) {
					String strPassLocal = "<Item>" + "<Name>" + item.name + "</Name>\n"
							+ "<strFullName>" + item.name + "</strFullName>\n" + "<strRelativePath>"
							+ item.getRelativeDirectory() + "</strRelativePath>" + "<strParentName>" + strParentName
							+ "</strParentName>\n" + "<Type>DiscoveryItem</Type>\n" + "<HaveChildren>" + nHaveChildren
							+ "</HaveChildren>" + "<ID>" + item.id + "</ID>" + "</Item>";

					obTemp.put(item.name, strPassLocal);
					if (children != null) {
						children.add(item.name);
					}
				}
			}

			// Non-root items are taken from all items, not only enabled ones. They are listed at
			// Root when none of their parents is found in rules.items. For example, a parent list
			// of A,B where neither A nor B exists counts as having no parent.
			obIt = rules.items.values().iterator(); // iterate through the hashMap of normal items
			while (obIt.hasNext()) {
				DiscoveryItem item = (DiscoveryItem) obIt.next();
				Integer nHaveChildren = 0;
				String strParents = item.parentNameList;
				Boolean bHasParents = false;
				if (item.isRoot)
					continue;
				if ((strParents == null) || (strParents.length() == 0) || StringUtils.isBlank(strParents)) {
					bHasParents = false; // no parents
				} else {
					String[] arrParentNames = StringUtils.tokenize(strParents, ","); // comma
																					// separated
																					// list
					for (String strParent : arrParentNames) {
						DiscoveryItem top = rules.items.get(strParent);
						if (top != null)
							bHasParents = true; // has parent
					}
				}
				if (bHasParents) {
					continue;
				}
				if ((item.childItems.size() > 0) || (item.fieldItems.size() > 0)) {
					nHaveChildren = 1;
				}
				if (item.getRelativeDirectory().indexOf(strRelPath) == 0) {
					String strPassLocal = "<Item>" + "<Name>" + item.name + "</Name>\n"
							+ "<strFullName>" + item.getRelativePath() + "</strFullName>\n" + "<strParentName>"
							+ strParentName + "</strParentName>\n" + "<strRelativePath>" + item.getRelativeDirectory()
							+ "</strRelativePath>" + "<Type>DiscoveryItem</Type>\n" + "<HaveChildren>" + nHaveChildren
							+ "</HaveChildren>" + "<ID>" + item.id + "</ID>" + "</Item>";

					obTemp.put(item.name, strPassLocal);
					if (children != null) {
						children.add(item.name);
					}
				}
			}
			// sort the items and add them in strOutput
			String[] arrTemp = new String[obTemp.size()];
			arrTemp = obTemp.keySet().toArray(arrTemp);
			Arrays.sort(arrTemp);
			for (String strEl : arrTemp) {
				strOutput = strOutput + obTemp.get(strEl);
			}
		} else {
			// A one-part name lists the item's child items, then its conditions, then its fields,
			// in their map or list order. Condition entries are leaves and are not added to
			// children. Field entries use item:fieldId as their full name.
			String[] arrParent = strParentName.split(":"); // path could not
															// contain : in any
															// way since it is
															// full name
			Iterator obIt = null;
			if (arrParent.length == 1) { // could be discovery item or condition
				DiscoveryItem itemParent = rules.items.get(strParentName);
				if (itemParent != null) {
					obIt = (itemParent.childItems.values()).iterator();
					while (obIt.hasNext()) {
						DiscoveryItem item = (DiscoveryItem) obIt.next();
						Integer nHaveChildren = 0;
						if ((item.childItems.size() > 0) || (item.fieldItems.size() > 0)) {
							nHaveChildren = 1;
						}

						String strPassLocal = "<Item>" + "<Name>" + item.name + "</Name>\n" + "<strFullName>"
								+ item.getRelativePath() + "</strFullName>\n" + "<strParentName>" + strParentName
								+ "</strParentName>\n" + "<Type>DiscoveryItem</Type>\n" + "<HaveChildren>" + nHaveChildren
								+ "</HaveChildren>" + "<ID>" + item.id + "</ID>" + "</Item>";
						strOutput = strOutput + strPassLocal;
						if (children != null) {
							children.add(item.name);
						}
					}

					obIt = itemParent.conditions.values().iterator();
					while (obIt.hasNext()) {
						DiscoveryCondition cond = (DiscoveryCondition) obIt.next();
						strOutput = strOutput + "<Item>\n" + "<Name>" + cond.name + "</Name>\n" + "<strParentName>"
								+ strParentName + "</strParentName>\n" + "<strFullName>" + strParentName + ":" + cond.id
								+ "</strFullName>\n" + "<Type>DiscoveryCondition</Type>\n" + "<SubType>" + cond.method
								+ "</SubType>\n" + "<HaveChildren>0</HaveChildren>" + "<ID>" + cond.id + "</ID>"
								+ "</Item>\n";
					}

					obIt = itemParent.fieldItems.iterator();
					while (obIt.hasNext()) {
						DiscoveryField dfield = (DiscoveryField) obIt.next();
						Integer nHaveChildren = 0;
						if (dfield.dataParsers.size() > 0) {
							nHaveChildren = 1;
						}

						strOutput = strOutput + "<Item>\n" + "<Name>" + dfield.tableField + "</Name>\n" + "<strFullName>"
								+ strParentName + ":" + dfield.fieldId + "</strFullName>\n" + "<strParentName>"
								+ strParentName + "</strParentName>\n" + "<Type>FieldItem</Type>\n" + "<SubType>"
								+ dfield.method + "</SubType>\n" + "<ID>" + dfield.fieldId + "</ID>" + "<HaveChildren>"
								+ nHaveChildren + "</HaveChildren>" + "</Item>\n";
						if (children != null) {
							children.add(strParentName + ":" + dfield.fieldId);
						}
					}

				}
			} // end of level 1 discovery items, conditions or field items

			// Each DataParser's full name repeats its parserId, as in A:f1:p1:p1. The four-part
			// branch then reads it with findById and handles a node of type DataParser by listing
			// its elementParsers.
			if (arrParent.length == 2) {// data parsers of a field item
				DiscoveryItem itemParent = rules.items.get(arrParent[0]);
				if (itemParent != null) {
					DiscoveryField dfieldParent = (DiscoveryField) itemParent.findFieldOrCondition(arrParent[1]);
					if (dfieldParent != null) {
						obIt = dfieldParent.dataParsers.iterator();
						while (obIt.hasNext()) {
							DataParser dtaParser = (DataParser) obIt.next();
							Integer nHaveChildren = 0;
							if (dtaParser.elementParsers.size() > 0) {
								nHaveChildren = 1;
							}

							strOutput = strOutput + "<Item>\n" + "<Name>" + "DataParser" + "</Name>\n"
									+ "<strFullName>" + strParentName + ":" + dtaParser.parserId + ":" + dtaParser.parserId
									+ "</strFullName>\n" + "<strParentName>" + strParentName + "</strParentName>\n"
									+ "<Type>DataParser</Type>\n" + "<SubType></SubType>\n" + "<ID>"
									+ dtaParser.parserId + "</ID>" + "<HaveChildren>" + nHaveChildren
									+ "</HaveChildren>"
									+ "</Item>\n";
							if (children != null) {
								children.add(strParentName + ":" + dtaParser.parserId + ":" + dtaParser.parserId);
							}
						}
					}
				}
			}

			// The type names below are compared ignoring case. A parser node yields its child
			// parsers, then its head positions, then its tail positions; a position yields its
			// locators; a locator yields nothing.
			if (arrParent.length == 4) {
				DiscoveryItem itemParent = rules.items.get(arrParent[0]);
				if (itemParent != null) {
					DiscoveryField dfieldParent = (DiscoveryField) itemParent.findFieldOrCondition(arrParent[1]);
					if (dfieldParent != null) {
						DataParser dtaParent = dfieldParent.findDataParser(arrParent[2]);
						if (dtaParent != null) {
							ParserNode node = dtaParent.findById(arrParent[3]);
							obIt = null;
							if (node != null) {
								ArrayList<ElementParser> elements = null; // only some components has nested components
								ArrayList<LocatorGroup> headPositions = null; // only some components has nested
																				// components
								ArrayList<LocatorGroup> tailPositions = null; // only some components has nested
																				// components
								ArrayList<LocatorNode> locNodes = null; // only some components has nested components
								if (node.getType().compareToIgnoreCase("DataParser") == 0) {
									elements = dtaParent.elementParsers;
								}
								if ((node.getType().compareToIgnoreCase("ParagraphParser") == 0)
										|| (node.getType().compareToIgnoreCase("TableParser") == 0)
										|| (node.getType().compareToIgnoreCase("LineParser") == 0)
										|| (node.getType().compareToIgnoreCase("RegexFieldArrayParser") == 0)
										|| (node.getType().compareToIgnoreCase("FieldParser") == 0)) {
									ElementParser element = (ElementParser) node;
									headPositions = element.headPositions;
									tailPositions = element.tailPositions;
									elements = element.childParsers;
								}
								if ((node.getType().compareToIgnoreCase("HeadPosition") == 0)
										|| (node.getType().compareToIgnoreCase("TailPosition") == 0)) {
									LocatorGroup posLocator = (LocatorGroup) node;
									locNodes = posLocator.children;
								}

								if (elements != null) {
									obIt = elements.iterator();
									while (obIt.hasNext()) {
										ElementParser element = (ElementParser) obIt.next();
										Integer nHaveChildren = 0;
										// A parser shows children when it has any child parser,
										// head position or tail position.
										if ((element.childParsers.size() > 0) || (element.headPositions.size() > 0)
												|| (element.tailPositions.size() > 0)) {
											nHaveChildren = 1;
										}
										// The name shown adds the field name or prefix in
										// brackets. For example, a FieldParser with fieldName
										// ifName appears as FieldParser(ifName).
										String strType = element.parserType;
										if (element.parserType.compareToIgnoreCase("FieldParser") == 0) {
											FieldParser fieldParser = (FieldParser) element;
											strType = element.parserType + "(" + fieldParser.fieldName + ")";
										}
										if (element.parserType.compareToIgnoreCase("RegexFieldArrayParser") == 0) {
											RegexFieldArrayParser fieldParser = (RegexFieldArrayParser) element;
											strType = element.parserType + "(" + fieldParser.fieldNamePrefix + ")";
										}

										strOutput = strOutput + "<Item>\n" + "<Name>" + strType + "</Name>\n"
												+ "<strFullName>" + arrParent[0] + ":" + arrParent[1] + ":" + arrParent[2]
												+ ":" + element.nodeId + "</strFullName>\n" + "<strParentName>"
												+ strParentName + "</strParentName>\n" + "<Type>" + element.parserType
												+ "</Type>\n" + "<SubType></SubType>\n" + "<ID>" + element.nodeId
												+ "</ID>" + "<HaveChildren>" + nHaveChildren + "</HaveChildren>" + "</Item>\n";

										if (children != null) {
											children.add(arrParent[0] + ":" + arrParent[1] + ":" + arrParent[2] + ":"
													+ element.nodeId);
										}
									}
								}

								if (headPositions != null) {
									obIt = headPositions.iterator();
									while (obIt.hasNext()) {
										LocatorGroup position = (LocatorGroup) obIt.next();
										Integer nHaveChildren = 0;
										if (position.children.size() > 0) {
											nHaveChildren = 1;
										}
										String strType = position.type;

										strOutput = strOutput + "<Item>\n" + "<Name>" + strType + "</Name>\n"
												+ "<strFullName>" + arrParent[0] + ":" + arrParent[1] + ":" + arrParent[2]
												+ ":" + position.id + "</strFullName>\n" + "<strParentName>" + strParentName
												+ "</strParentName>\n" + "<Type>" + position.type + "</Type>\n"
												+ "<SubType></SubType>\n" + "<ID>" + position.id + "</ID>" + "<HaveChildren>" + nHaveChildren
												+ "</HaveChildren>" + "</Item>\n";

										if (children != null) {
											children.add(arrParent[0] + ":" + arrParent[1] + ":" + arrParent[2] + ":"
													+ position.id);
										}
									}
								}

								if (tailPositions != null) {
									obIt = tailPositions.iterator();
									while (obIt.hasNext()) {
										LocatorGroup position = (LocatorGroup) obIt.next();
										Integer nHaveChildren = 0;
										if (position.children.size() > 0) {
											nHaveChildren = 1;
										}
										String strType = position.type;

										strOutput = strOutput + "<Item>\n" + "<Name>" + strType + "</Name>\n"
												+ "<strFullName>" + arrParent[0] + ":" + arrParent[1] + ":" + arrParent[2]
												+ ":" + position.id + "</strFullName>\n" + "<strParentName>" + strParentName
												+ "</strParentName>\n" + "<Type>" + position.type + "</Type>\n"
												+ "<SubType></SubType>\n" + "<ID>" + position.id + "</ID>" + "<HaveChildren>" + nHaveChildren
												+ "</HaveChildren>" + "</Item>\n";

										if (children != null) {
											children.add(arrParent[0] + ":" + arrParent[1] + ":" + arrParent[2] + ":"
													+ position.id);
										}
									}
								}

								if (locNodes != null) {
									obIt = locNodes.iterator();
									while (obIt.hasNext()) {
										LocatorNode locator = (LocatorNode) obIt.next();

										String strType = locator.type;

										// Locators are always leaves, so HaveChildren is fixed at
										// 0.
										strOutput = strOutput + "<Item>\n" + "<Name>" + strType + "</Name>\n"
												+ "<strFullName>" + arrParent[0] + ":" + arrParent[1] + ":" + arrParent[2]
												+ ":" + locator.id + "</strFullName>\n" + "<strParentName>" + strParentName
												+ "</strParentName>\n" + "<Type>" + locator.type + "</Type>\n"
												+ "<SubType></SubType>\n" + "<ID>" + locator.id + "</ID>" + "<HaveChildren>0</HaveChildren>"
												+ "</Item>\n";

										if (children != null) {
											children.add(arrParent[0] + ":" + arrParent[1] + ":" + arrParent[2] + ":"
													+ locator.id);
										}
									}
								}
							}

						}
					}
				}
			}

		}

		return strOutput;
	}

	private void ensureRules(Connection con) {
		// Builds the tree at most once, and only when given a connection. With a null connection
		// nothing is loaded and rules stays null.
		if (rules == null) {
			if (con != null) {
				rules = new DiscoveryRules(rootDir, configFilePath, con, dbVendor, discoveryRulesDir, null, logger);
				rules.initialize();
			}
		}
	}

	// Doubles single quotes so that the value can be placed inside a quoted SQL literal.
	private static String escapeSql(String value) {
		// A null value stays null, so a caller that wraps it in quotes gets the text 'null'.
		return value == null ? null : value.replace("'", "''");
	}

	private void doNothing(String whatToDoForDefault)
	{
	}

	// Tells whether any of the given arguments holds a character that a shell
	// would treat as a command separator, redirection, substitution or quote.
	private static boolean containsShellSpecialChars(String[] args) {
		// A null array gives false and null elements are skipped. Every character of every other
		// element is checked against the listed set, which includes newline and carriage return.
		if (args == null)
			return false;
		for (String arg : args) {
			if (arg == null)
				continue;
			for (char c : arg.toCharArray()) {
				if ("|&;<>()$`\"'\n\r".indexOf(c) != -1)
					return true;
			}
		}
		return false;
	}

	/**
	 * Returns the pending job's status when findRunningJob reports one. Otherwise it picks a
	 * script by command name and queues it to run at once through JobScheduler. It replies with
	 * the job description, or "Invalid parameters passed." when no script could be built.
	 */
	private String runJob(Connection con, String cmd, String data) {
		String ret = "";
		String script = null;
		String desc = "";
		String info = null;
		desc = "GUI Launched:" + cmd;

		info = findRunningJob(con);
		// refreshMonitoringStatus puts the command name before the state, so "Job has ended" is
		// never at index 0. The test therefore returns info exactly when that text is missing,
		// meaning a job is waiting or running. For example, "Run DiscoveryJob is already running"
		// plus the notice is returned unchanged.
		if (info != null && info.toUpperCase().indexOf("Job has ended".toUpperCase()) <= 0)
			return info;
		if (cmd.compareToIgnoreCase("Run Discovery") == 0)
			script = rootDir + "bin/discovernet ALL " + rootDir + "conf/provisioning.csv ";

		if (cmd.compareToIgnoreCase("Add Arp Info to Provision File") == 0)
			script = rootDir + "bin/buildprovisionfromarp " + rootDir + "conf/provisioning.csv ";

		if (cmd.compareToIgnoreCase("Run Arp Provisioning and Discovery") == 0)
			script = rootDir + "bin/discovernetwitharp ALL " + rootDir + "conf/provisioning.csv ";

		if (cmd.compareToIgnoreCase("Run Inventory process") == 0) {
			String zipFile = "";
			String strParams = "";

			if (data != null) {
				// The tokens are checked for shell characters before any is used; such a
				// character, or null data, leaves the script null. The first token becomes the
				// script's parameters, and a second token is placed under rootDir/temp. For
				// example, tokens p1 and inv.zip give strParams p1 and zipFile
				// rootDir/temp/inv.zip after normalizePath.
				String[] arrList = StringUtils.tokenize(data, " ,");

				if (!containsShellSpecialChars(arrList)) {
					if (arrList.length > 0)
						strParams = arrList[0];
					// a file name outside the root directory is taken from the temp directory
					if (arrList.length > 1 && arrList[1].toUpperCase().indexOf(rootDir.toUpperCase()) != 0)
						zipFile = PathUtils.normalizePath(rootDir + "/temp/" + arrList[1]);

					script = rootDir + "bin/runinventory " + strParams + " " + zipFile;
				}
			}
		}

		if (script != null) {
			// Unix time in seconds, cast to int, is the start time, which makes the job run now.
			// desc, GUI Launched: followed by the command, is the text refreshMonitoringStatus
			// later searches for.
			Integer date = (int) (System.currentTimeMillis() / 1000);
			// run now
			JobScheduler.addJob(con, logger, date, cmd, script, desc, 0, "Default", schedulerId, true, null, null);
			info = desc;
		} else
			info = "Invalid parameters passed.";

		return info;
	}

	// Returns the status of the first discovery job that has not ended,
	// otherwise the status of the last job checked.
	private String findRunningJob(Connection con) {
		Boolean bCanRun = false;
		String ret = null;
		// Checks the three discovery commands in turn and stops at the first whose status does not
		// say ended. A null status, meaning no such job is listed, moves on to the next. The
		// result is that status or the last one checked, which can be null. Inventory jobs are not
		// among those checked.
		ret = refreshMonitoringStatus(con, "Run Discovery");
		if (ret != null && ret.toUpperCase().indexOf("Job has ended".toUpperCase()) == -1)
			bCanRun = true;
		if (!bCanRun) {
			ret = refreshMonitoringStatus(con, "Run Arp Provisioning and Discovery");
			if (ret != null && ret.toUpperCase().indexOf("Job has ended".toUpperCase()) == -1)
				bCanRun = true;
		}
		if (!bCanRun) {
			ret = refreshMonitoringStatus(con, "Add Arp Info to Provision File");
			if (ret != null && ret.toUpperCase().indexOf("Job has ended".toUpperCase()) == -1)
				bCanRun = true;
		}

		return ret;
	}

	/**
	 * Folds every listed entry for one command into a single state, where running beats waiting
	 * and waiting beats ended. For example, entries (start 100, end 200) then (start 0, end 0)
	 * first give ended and then waiting, so the result is "Run DiscoveryJob is already waiting for
	 * execution" plus the notice. No entries at all give null.
	 */
	protected String refreshMonitoringStatus(Connection con, String cmd) {
		String retmsg = "";
		String listing = null;
		String criteria = null;
		Integer start = null;
		Integer end = null;
		// Matches the exact description that runJob stores. The command values passed here are
		// fixed literals, not user text.
		criteria = "strDescription = 'GUI Launched:" + cmd + "'";
		listing = JobScheduler.listJobsXml(con, criteria);

		if (listing != null) {
			Document obDoc = new Document(listing);
			List<XmlElement> arrTemp = obDoc.findElements("JobEntry");
			for (XmlElement item : arrTemp) {
				// A time the job has not reached yet is listed as "null", which getInt returns as null
				start = item.getInt(obDoc, "nStartTime", 0);
				if (start == null) start = 0;
				end = item.getInt(obDoc, "nStopTime", 0);
				if (end == null) end = 0;
				if (start == 0) {
					if (retmsg.compareToIgnoreCase("Job is already running") != 0)
						retmsg = "Job is already waiting for execution";
				}
				if (start > 0 && end == 0) {
					retmsg = "Job is already running";
				}
				if (end > 0) {
					if (retmsg.compareToIgnoreCase("Job is already running") != 0
							&& retmsg.compareToIgnoreCase("Job is already waiting for execution") != 0)
						retmsg = "Job has ended";
				}
			}
		}

		if (retmsg.length() == 0)
			retmsg = null;
		else
			retmsg = cmd + retmsg + "\n Two jobs can not run in parallel.";

		return retmsg;
	}

	public void contextDestroyed(ServletContextEvent event) {
	}

	/**
	 * Preloads the shared rules at startup using a temporary instance. The connection from
	 * initialize is used only by ensureRules and is closed in the finally block. Any exception is
	 * caught with nothing logged, which leaves rules null, so ensureRules tries again on the first
	 * command that has a connection.
	 */
	public void contextInitialized(ServletContextEvent event) {
		try {
			NetworkDiscoveryServerSideUtilities obj = null;
			Connection con = null;
			String strConfigPath = event.getServletContext().getInitParameter("APP_CONFIG_FILE");
			obj = new NetworkDiscoveryServerSideUtilities();
			con = obj.initialize(strConfigPath);
			if (con != null) {
				try {
					obj.ensureRules(con);
				} finally {
					con.close();
				}
			}
		} catch (Exception ex) {
		}
	}
}
