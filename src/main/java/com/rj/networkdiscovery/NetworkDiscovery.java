/*
 * Runs network discovery against a database of monitored objects, configured from an INI file.
 * start calls loadConfig to read logging, database, timing and SNMP community settings and open
 * the connection. It then checks the license through a native call, loads provisioned devices,
 * builds the SNMP and ICMP discovery rules and takes an exclusive file lock. runDiscovery compares
 * the Node rows in tblObject with the provisioned devices to delete rows, append ARP addresses to
 * the provisioning file, discover new or forced devices and rediscover stale ones. release stores
 * the last discovery time, closes the connection and frees the lock, so it belongs after the other
 * calls.
 */
package com.rj.networkdiscovery;

import com.prisator.ApplicationException;
import com.prisator.IniDocumentLoader;
import com.prisator.JobScheduler;
import com.prisator.NetAddressUtilities;
import com.prisator.StringUtils;
import com.prisator.TimeUtils;
import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;
import com.repository.common.database.TableDefinition;
import com.rj.common.io.FileTools;
import com.rj.common.io.PathUtils;
import com.rj.common.logger.LogConfigurator;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;
import com.garvetor.discovery.DiscoveryItem;
import com.garvetor.discovery.DiscoveryRules;
import lombok.SneakyThrows;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Logger;

public class NetworkDiscovery {

    /**
     * The fields below are filled by loadConfig and start, and most stay null until then.
     */
    public String productName;
    public String rootDir;
    public String configName;
    public Document config;
    public Logger logger;
    public String driverManagerName = null;
    public Connection dbConnection;
    public String discoveryRulesDir = null;
    public ArrayList<String> snmpCommunities = new ArrayList<String>();
    public String tableRelationsFile = null;
    /**
     * Parsed only when strTableRelationsInputFile is set; otherwise stays null.
     */
    public ArrayList<TableDefinition> tableRelations = null;
    /**
     * Read as a duration string (default 28:00:00) and only stored here.
     */
    public String deleteTimeout = null;
    LogConfigurator logWriter;
    boolean licensed = true;
    String provisioningFile = null;
    String lockFilePath;
    /**
     * The stream and its lock are held from start until release; release frees the lock before
     * closing the stream whose channel owns it.
     */
    FileOutputStream lockStream = null;
    FileLock fileLock = null;
    RandomAccessFile lockAccessFile = null;
    FileLock secondaryFileLock = null;
    /**
     * Devices keyed by IP address; set only when start is given a provisioning file name, yet
     * every runDiscovery mode except Periodic reads it.
     */
    ProvisioningLoader provisioning = null;
    /**
     * Comma-separated tail written after each ARP address when runDiscovery appends lines to the
     * provisioning file.
     */
    String provisioningParams = null;
    /**
     * Paths of files with one IP mask per line; blank lines and lines starting with '#' are
     * skipped.
     */
    String ipExcludeFile = null;
    String ipIncludeFile = null;
    DiscoveryRules snmpDiscovery = null;
    DiscoveryRules icmpDiscovery = null;
    /**
     * Shell command prefixes; when set and non-empty, runDiscovery and deleteNodeData queue them
     * as scheduler jobs under schedulerId.
     */
    String addNodeCommand = null;
    String deleteNodeCommand = null;
    Integer schedulerId = null;
    /**
     * Enabled items named SNMPNode and ICMPNode, handed out by discovererOf; runDiscovery checks
     * the result for null before calling discover.
     */
    DiscoveryItem snmpNode = null;
    DiscoveryItem icmpNode = null;
    String reDiscoverTimeout = null;
    /**
     * Parsed from reDiscoverTimeout and compared with epoch seconds, so it is used as a number of
     * seconds.
     */
    Integer reDiscoverIntervalSec = null;
    Integer maxPduSize = null;
    /**
     * Caps the rediscoveries of the periodic pass; the add pass raises the same counter but is not
     * stopped by it.
     */
    Integer maxDiscoveriesPerRun = null;

    public void start(String ruleFileName, String provisioningFileName)
            throws IOException {
        // Must run first: it sets rootDir, productName, logger, dbConnection and maxPduSize, which
        // the steps below use.
        this.loadConfig(ruleFileName);
        licensed = true;
        String resLicense = this.rootDir + "/conf/"
                + this.productName;
        // The native check returns 0 when the license fails; that becomes ApplicationException
        // code 1 before any rules are loaded or the lock is taken.
        int er1 = NetworkDiscoveryApiJni.NetworkDiscoverycheckLicenseFile(
                PathUtils.normalizePath(resLicense), "NETDISCOVER#OEM#CHECKIT");
        if (er1 == 0) {
            licensed = false;
        }
        if (!licensed) {
            ApplicationException ex = new ApplicationException(
                    "NetworkDiscovery", 1,
                    "Invalid License file");
            throw ex;
        }
        // Without a provisioning file name, provisioning stays null and the provisioning file is
        // never rewritten.
        if (provisioningFileName != null) {
            this.provisioningFile = provisioningFileName;
            this.provisioning = new ProvisioningLoader(provisioningFileName,this.maxPduSize, this.logger);
            provisioning.loadDevices();
        }
        // load discovery rules.

        this.snmpDiscovery = new DiscoveryRules(this.rootDir, this.configName,
                this.dbConnection, this.driverManagerName,this.discoveryRulesDir, "SNMPNode", this.logger);
        this.snmpDiscovery.initialize();

        this.icmpDiscovery = new DiscoveryRules(this.rootDir, this.configName,
                this.dbConnection, this.driverManagerName,this.discoveryRulesDir, "ICMPNode", this.logger);
        this.icmpDiscovery.initialize();

        this.snmpNode = this.snmpDiscovery.getEnabledItems()
                .get("SNMPNode");
        this.icmpNode = this.icmpDiscovery.getEnabledItems()
                .get("ICMPNode");

        this.logger.info("Network.discovery::Trying to get lock...");
        this.lockFilePath = this.rootDir
                + "/temp/RJNetworkDiscoveryLock";

        // FileOutputStream creates or truncates the lock file, and FileChannel.lock blocks until
        // no other process holds it, so a second instance waits here after loading its rules.
        this.lockStream = new FileOutputStream(this.lockFilePath);
        this.fileLock = this.lockStream.getChannel().lock();
        this.logger.info("Network.discovery:: Initialization completed.");

    }

    public void loadConfig(String f) {

        String sectionLog = null;
        this.configName = f;
        // Each section lookup below takes get(0), so the network.discovery.log, DataBase and
        // SNMPCommunities sections must exist or loading throws.
        this.config = IniDocumentLoader.loadIniDocument(f);
        sectionLog = "network.discovery.log";
        XmlElement eLog = this.config.findElements(sectionLog).get(0);
        // Verbose defaults to FINEST and is applied to the logger and its children after the log
        // section has configured logging.
        String level = this.config.getValue("Verbose", "FINEST");
        // Built only for its effect on logging; the instance is not kept, and logWriter is not
        // assigned here.
        new LogConfigurator(eLog.toDocument(this.config));
        this.logger = Logger.getLogger(sectionLog);
        LogConfigurator.setLevelRecursive(this.logger, level);

        // RootDir has no default, yet start builds the license and lock paths from it.
        this.rootDir = this.config.getValue("RootDir");

        this.discoveryRulesDir = this.config
                .getValue("strDiscoveryRulesDir");
        // The rediscovery string defaults to 14:00:00 and is turned into seconds right away.
        this.reDiscoverTimeout = this.config.getValue(
                "strReDiscoverNodeTimeout", "14:00:00");
        this.deleteTimeout = this.config.getValue("strDeleteTimeout",
                "28:00:00");
        this.reDiscoverIntervalSec = TimeUtils
                .parseDuration(this.reDiscoverTimeout);
        this.maxPduSize = this.config.getInt("nMaxPDUSize", 1000000);
        this.maxDiscoveriesPerRun = this.config.getInt(
                "nMaxDiscoveriesInARun", 500);
        this.tableRelationsFile = this.config.getValue(
                "strTableRelationsInputFile", (String) null);

        if (this.tableRelationsFile != null) {

            this.tableRelations = TableDefinition
                    .parseDefinitions(this.tableRelationsFile);
        }

        String section = "DataBase";
        // The connection is opened from the DataBase sub-document, while the driver product is
        // detected from strDriverManager in the main document.
        XmlElement eDatabase = this.config.findElements(section).get(0);
        Document database = eDatabase.toDocument(this.config);
        this.driverManagerName = SqlHelper.detectProduct(this.config
                .getValue("strDriverManager"));
        this.dbConnection = SqlHelper.openConnectionFromDocument(database);
        this.provisioningParams = this.config.getValue(
                "ProvisioningParametersDefault",
                "SNMP,SNMP,1,public,none,1,3000,3");
        this.addNodeCommand = this.config.getValue("AddNodeCommand",
                (String) null);
        this.deleteNodeCommand = this.config.getValue("DeleteNodeCommand",
                (String) null);
        // Scheduler id defaults to 1 when SchedulerId is absent.
        this.schedulerId = this.config.getInt("SchedulerId", 1);
        this.ipExcludeFile = this.config.getValue("IpExcludeListFile",
                (String) null);
        this.ipIncludeFile = this.config.getValue("IpIncludeListFile",
                (String) null);
        this.productName = this.config.getValue("strMainProductName",
                (String) null);

        String sectionCommunities = "SNMPCommunities";
        XmlElement ecom = this.config.findElements(sectionCommunities).get(0);
        Document dcom = ecom.toDocument(this.config);
        ArrayList<XmlElement> innerNodes = dcom.findElements("Community");
        // Keeps the non-blank Community texts in document order; duplicates are kept, and the list
        // is appended to rather than replaced.
        for (Integer j = 0; j < innerNodes.size(); ++j) {
            String s = innerNodes.get(j).getText();
            if (s != null && s.length() > 0 && !StringUtils.isBlank(s)) {
                this.snmpCommunities.add(s);
            }
        }
    }

    /**
     * SneakyThrows lets the SQLException from close and the IOException from the lock calls escape
     * without being declared.
     */
    @SneakyThrows
    public void release() {

        // The last discovery time is written before closing, because updateLastDiscoveryTime needs
        // the open connection.
        if (this.dbConnection != null) {
            this.updateLastDiscoveryTime();
            this.dbConnection.close();
            this.dbConnection = null;

        }
        if (this.fileLock != null) {
            logger.info("Network.discovery::Releasing lock...");
            this.fileLock.release();
            this.fileLock = null;
        }
        if (this.lockStream != null) {
            this.lockStream.close();
            this.lockStream = null;
        }
    }

    public void updateLastDiscoveryTime() {

        // Epoch seconds, in the same unit as the nUpdateTime values that runDiscovery compares
        // against.
        Long newTime = System.currentTimeMillis() / 1000;
        // The table is treated as one row: if any row exists, the UPDATE without WHERE sets every
        // row, otherwise one row is inserted; a newTime of 1234 gives "... SET nLastDiscoveryTime
        // = 1234".
        String Query = ("SELECT nLastDiscoveryTime FROM tblObjectLastMonitoringTime ")
                .toUpperCase();
        QueryResult rs = SqlHelper.executeQuery(this.dbConnection, Query,
                SqlHelper.QueryKind.Query);
        String s = null;
        if (rs.getRowCount() > 0) {
            s = "UPDATE tblObjectLastMonitoringTime SET nLastDiscoveryTime = "
                    + newTime.toString();
        } else {
            s = "INSERT INTO tblObjectLastMonitoringTime ( nLastDiscoveryTime ) VALUES ("
                    + newTime.toString() + ")";
        }

        // The result of the write is not checked.
        rs = SqlHelper.executeQuery(this.dbConnection, s,
                SqlHelper.QueryKind.NonQuery);
    }

    /**
     * mode is matched case-insensitively, and the passes run in this order: delete, ARP load, add,
     * periodic. All runs delete, add and periodic; AllWithArpLoad adds the ARP load; the other
     * modes run one pass each, and an unknown mode only loads nodes.
     */
    public void runDiscovery(String mode) throws SQLException {

        // Shared by the add and periodic passes; with a cap of 500 and 480 devices discovered in
        // the add pass, the periodic pass does at most 20.
        Integer discoveryCounter = 0;
        Long currentTime = System.currentTimeMillis() / 1000;
        QueryResult rs = null;
        // Loaded once and not refreshed, so in the All modes the periodic pass still iterates
        // nodes removed by the delete pass.
        HashMap<String, DiscoveryDevice> nodes = this.loadNodes();

        if ((mode.compareToIgnoreCase("DeleteNotInProvisioning") == 0)
                || (mode.compareToIgnoreCase("AllWithArpLoad") == 0)
                || (mode.compareToIgnoreCase("All") == 0)) { // delete device and
            // all its dependancies from
            // database in discovery database
            // in case they are not in provisioning
            for (DiscoveryDevice deviceNode : nodes.values()) {
                // Deletes each stored Node whose IP is not a key of the provisioned devices.
                if (!this.provisioning.devices
                        .containsKey(deviceNode.ipAddress)) {
                    this.deleteNodeData(deviceNode);
                    logger.info("Network.Discovery::Completed Information deletion for:"
                            + deviceNode.ipAddress);
                }

            }
        }

        if ((mode.compareToIgnoreCase("DeleteProvisioningList") == 0)) { // delete
            // devices
            // on the
            // provisioning
            // list if
            // they exist
            // on
            // database
            // (discovery
            // only)
            for (DiscoveryDevice deviceNode : this.provisioning.devices
                    .values()) {
                // The inverse case: deletes provisioned devices that already exist as Node rows,
                // passing the provisioned device so its monitoring method goes into the delete
                // command.
                if (nodes.containsKey(deviceNode.ipAddress)) {
                    this.deleteNodeData(deviceNode);
                    logger.info("Network.Discovery::Completed Information deletion for:"
                            + deviceNode.ipAddress);
                }

            }
        }

        if ((mode.compareToIgnoreCase("AddProvisioningFromArp") == 0)
                || (mode.compareToIgnoreCase("AllWithArpLoad") == 0)) {

            ArrayList<String> listOfDevicesToAdd = new ArrayList<String>();
            String[] listExcludeIpMask = null;
            String[] listIncludeIpMask = null;
            // Mask files are read once per run; a missing setting leaves the list null, which the
            // checks below treat differently for exclude and include.
            if (this.ipExcludeFile != null) {
                listExcludeIpMask = FileTools.readTrimmedLines(this.ipExcludeFile);
            }
            if (this.ipIncludeFile != null) {
                listIncludeIpMask = FileTools.readTrimmedLines(this.ipIncludeFile);
            }
            String iPaddr = null;
            QueryResult rs1 = null;
            Boolean excludeMatch = false;
            Boolean includeMatch = true;

            HashMap<String, DiscoveryDevice> devList = new HashMap<String, DiscoveryDevice>();

            // read Ips from ARP

            String Query = ("SELECT distinct strIpAddr FROM tblArp ");
            // Each distinct ARP address is checked against tblObject and the masks before it is
            // queued for provisioning.
            rs = SqlHelper.executeQuery(this.dbConnection, Query,
                    SqlHelper.QueryKind.Query);

            while (rs.next()) {

                iPaddr = rs.getString("strIpAddr");
                rs1 = null;
                // skip addresses that already exist as objects
                Query = "SELECT DISTINCT strIpAddr FROM tblObject WHERE strType = 'Address' AND strIpAddr ='"
                        + escapeSql(iPaddr) + "'";
                rs1 = SqlHelper.executeQuery(this.dbConnection, Query,
                        SqlHelper.QueryKind.Query);
                // Any matching Address row is enough to skip the IP, so only the first row is
                // looked at.
                Boolean bNodeExists = false;
                while (rs1.next()) {
                    bNodeExists = true;
                    break;
                }
                if (bNodeExists == true) {
                    continue;
                }

                excludeMatch = false;
                // Both flags are reset for each IP; includeMatch becomes true again only through a
                // mask match or a missing include file.
                includeMatch = false;

                if (listExcludeIpMask != null) {
                    // The loop stops at the first matching exclude mask; substring(0,1) is reached
                    // only for non-blank lines.
                    for (Integer e = 0; (e < listExcludeIpMask.length)
                            && !excludeMatch; ++e) {
                        String exstr = listExcludeIpMask[e];
                        // don't check comments.
                        if (!StringUtils.isBlank(exstr)
                                && exstr.substring(0, 1).compareTo("#") != 0) {
                            excludeMatch = NetAddressUtilities.isIpInMask(
                                    iPaddr, exstr);
                        }
                    }
                }
                if (!excludeMatch) {

                    // With an include file, the IP needs at least one matching mask; without one,
                    // every IP that is not excluded is included.
                    if (listIncludeIpMask != null) {

                        for (Integer e = 0; (e < listIncludeIpMask.length)
                                && !includeMatch; ++e) {
                            String exstr = listIncludeIpMask[e];
                            // don't check comments.
                            if (!StringUtils.isBlank(exstr)
                                    && exstr.substring(0, 1).compareTo("#") != 0) {
                                includeMatch = NetAddressUtilities.isIpInMask(
                                        iPaddr, exstr);
                            }
                        }
                    } else {
                        includeMatch = true;
                    }
                }
                if (!excludeMatch && includeMatch) {
                    listOfDevicesToAdd.add(iPaddr);
                }

            } // end loop

            // Appends a '#' line holding Date.toString() and then one "ip,provisioningParams" line
            // per address; the provisioning map in memory is not reloaded, so these IPs are
            // discovered only by a later start.
            if (listOfDevicesToAdd.size() > 0) { //add provisioning

                String content = FileTools.readString(this.provisioningFile);
                Date d = new Date(System.currentTimeMillis());
                content += "\n#Ips added from ARP table on:" + d;
                for (String dipaddr : listOfDevicesToAdd) {
                    String line = "\n" + dipaddr + ","
                            + this.provisioningParams;
                    content += line;
                }
                FileTools.writeString(this.provisioningFile, content);
                logger.info("Network.Discovery::Completed addition to provisioning file.");
            }
        } // end of add provisioning devices from arp

        if ((mode.compareToIgnoreCase("All") == 0)
                || ((mode.compareToIgnoreCase("Add") == 0))
                || (mode.compareToIgnoreCase("AllWithArpLoad") == 0)
                || (mode.compareToIgnoreCase("ForceRediscover") == 0)) {

            for (DiscoveryDevice deviceNode : this.provisioning.devices
                    .values()) {
                // The device's IP is overwritten in place with the IP of the Node owning a
                // matching Address, so the lookup below and the commands use the resolved IP.
                deviceNode.ipAddress = this.resolveNodeIp(deviceNode.ipAddress);
                // A device is handled when it has no Node row, or, in All, AllWithArpLoad or
                // ForceRediscover, when its forceDiscovery flag is set; Add handles only new
                // devices.
                if (((nodes.get(deviceNode.ipAddress) == null)
                        || ((((mode.compareToIgnoreCase("All") == 0) || (mode
                                .compareToIgnoreCase("AllWithArpLoad") == 0)) || (mode
                                .compareToIgnoreCase("ForceRediscover") == 0)) && (deviceNode.forceDiscovery == true)))) {

                    if (this.addNodeCommand != null
                            && this.addNodeCommand.length() > 0) {
                        // The add command takes the monitoring method and IP separated by spaces,
                        // and the job is stamped with the current epoch seconds.
                        String shellCommand = this.addNodeCommand + " "
                                + deviceNode.monitoringMethod + " "
                                + deviceNode.ipAddress;
                        Integer jobTime = (int) (System
                                .currentTimeMillis() / 1000);
                        JobScheduler.addJob(this.dbConnection, this.logger,
                                jobTime, "AddNodeJob", shellCommand,
                                "Add Node Job", 0, "DiscoveryEvents",
                                this.schedulerId, true, null, null);

                    }
                    // A positive result from the native prepare call runs the matching discoverer;
                    // otherwise only the unique counter is reset, but the device is still counted
                    // and logged.
                    if (NetworkDiscoveryApiJni
                            .NetworkDiscoveryPrepareCommandForExecute() > 0) {

                        DiscoveryItem discoverer = this.discovererOf(deviceNode);
                        if (discoverer != null) {
                            discoverer.discover(
                                    deviceNode.getProperties(), deviceNode.getObjects());
                        }
                    } else {
                        SqlHelper.resetUniqueCounter(this.dbConnection);
                    }
                    discoveryCounter++;
                    this.logger.info("Network.Discovery::Compeleted Discovery for:"
                            + deviceNode.ipAddress);
                }
            }
        }

        if ((mode.compareToIgnoreCase("Periodic") == 0)
                || (mode.compareToIgnoreCase("AllWithArpLoad") == 0)
                || (mode.compareToIgnoreCase("All") == 0)) {
            for (DiscoveryDevice deviceNode : nodes.values()) {
                // provisionId holds nUpdateTime from loadNodes; with nUpdateTime 1000, an interval
                // of 50400 and now at 51401, 1000 + 50400 < 51401, so the node is rediscovered.
                if (this.reDiscoverIntervalSec != null
                        && this.reDiscoverIntervalSec > 0
                        && deviceNode.provisionId != null
                        && deviceNode.provisionId + this.reDiscoverIntervalSec < currentTime
                        && discoveryCounter < this.maxDiscoveriesPerRun) {
                    // Same native gate and counting as in the add pass.
                    if (NetworkDiscoveryApiJni
                            .NetworkDiscoveryPrepareCommandForExecute() > 0) {
                        DiscoveryItem discoverer = this.discovererOf(deviceNode);
                        if (discoverer != null) {
                            discoverer.discover(
                                    deviceNode.getProperties(), deviceNode.getObjects());
                        }
                    } else {
                        SqlHelper.resetUniqueCounter(this.dbConnection);
                    }
                    discoveryCounter++;
                    this.logger.info("Network.Discovery::Compeleted Periodic Rediscovery for:"
                            + deviceNode.ipAddress);
                }
            }
        }
    }

    /**
     * The discoverer of a node's monitoring method: only SNMP and ICMP methods reach one. A node
     * of another method, or of none (a Node row of the CheckIT cycle), gets null and is passed over.
     */
    DiscoveryItem discovererOf(DiscoveryDevice deviceNode) {
        if ("SNMP".equalsIgnoreCase(deviceNode.monitoringMethod)) {
            return this.snmpNode;
        }
        if ("ICMP".equalsIgnoreCase(deviceNode.monitoringMethod)) {
            return this.icmpNode;
        }
        return null;
    }

    /**
     * Returns the IP of the first Node whose parent is an Address object with this IP; when no
     * such row exists, the input IP comes back unchanged.
     */
    private String resolveNodeIp(String ipaddr) {
        QueryResult rs = null;
        // check if its a container. if so get its node
        String Query = "SELECT strIpAddr FROM tblObject WHERE strType = 'Node' AND nParentObjectId IN ( "
                + "\tSELECT nObjectId FROM tblObject WHERE strType = 'Address' AND strIpAddr = '"
                + escapeSql(ipaddr) + "'" + ")";
        rs = SqlHelper.executeQuery(this.dbConnection, Query,
                SqlHelper.QueryKind.Query);
        if (rs.next()) {
            ipaddr = rs.getString("strIpAddr");
        }
        return ipaddr;
    }

    /**
     * Handles each Node row with the device's IP: queues the delete command first, then removes
     * the node, its direct children and the ARP rows that last pointed to it.
     */
    private void deleteNodeData(DiscoveryDevice deviceNode) {

        QueryResult rs = null;
        // get nodeid
        String Query = "SELECT nObjectId FROM tblObject WHERE strType = 'Node' AND strIpAddr = '"
                + escapeSql(deviceNode.ipAddress) + "'";
        rs = SqlHelper.executeQuery(this.dbConnection, Query,
                SqlHelper.QueryKind.Query);
        while (rs.next()) {

            if (this.deleteNodeCommand != null
                    && this.deleteNodeCommand.length() > 0) {
                // Unlike the add command, the monitoring method and IP are joined by a comma.
                String shellCommand = this.deleteNodeCommand + " "
                        + deviceNode.monitoringMethod + ","
                        + deviceNode.ipAddress;
                Integer jobTime = (int) (System.currentTimeMillis() / 1000);
                JobScheduler.addJob(this.dbConnection, this.logger,
                        jobTime, "DeleteNodeJob", shellCommand,
                        "Delete Node Job", 0, "DiscoveryEvents",
                        this.schedulerId, true, null, null);
            }
            Integer nodeId = rs.getInt("nObjectId");
            // delete the node from tblObject
            Query = "DELETE FROM tblObject WHERE nObjectId = " + nodeId;
            SqlHelper.executeQuery(this.dbConnection, Query,
                    SqlHelper.QueryKind.NonQuery);
            // delete its dependancies from tblObject
            Query = "DELETE FROM tblObject WHERE nParentObjectId = " + nodeId;
            SqlHelper.executeQuery(this.dbConnection, Query,
                    SqlHelper.QueryKind.NonQuery);

            // delete from the arp table
            Query = "DELETE FROM tblArp WHERE nLastDiscoveredObjectId = "
                    + nodeId;
            SqlHelper.executeQuery(this.dbConnection, Query,
                    SqlHelper.QueryKind.NonQuery);

        }
    }

    /**
     * Builds a map from IP to device for every Node row; when two rows share an IP, the later row
     * replaces the earlier one.
     */
    HashMap<String, DiscoveryDevice> loadNodes() {
        QueryResult rs = null;

        HashMap<String, DiscoveryDevice> nodes = new HashMap<String, DiscoveryDevice>();
        String Query = "SELECT " + "\tnObjectId,"
                + "\tstrIpAddr,"
                + "\tstrDiscoveryMethod,"
                + "\tstrMonitoringMethod,"
                + "\tstrCommunity,"
                + "\tstrPassword,"
                + "\tnSNMPVersion,"
                + "\tnMonitoringFrequencySec,"
                + "\tnTimeoutMsec,"
                + "\tnRetries, "
                + "\tstrServiceLevel, "
                + "\tstrGroupingLevel1, "
                + "\tstrGroupingLevel2, "
                + "\tstrGroupingLevel3, "
                + "\tstrGroupingLevel4, "
                + "\tnUpdateTime"
                +" FROM tblObject WHERE "
                + "\tstrType = 'Node'";

        rs = SqlHelper.executeQuery(this.dbConnection, Query,
                SqlHelper.QueryKind.Query);

        // create the node container
        while (rs.next()) {
            // The object id is read but not used.
            rs.getInt("nObjectId");
            Integer nTimeoutMsec = rs.getInt("nTimeoutMsec");
            Integer nRetries = rs.getInt("nRetries");
            String strIpAddr = rs.getString("strIpAddr");
            String strDiscoveryMethod = rs.getString("strDiscoveryMethod");
            String strMonitoringMethod = rs.getString("strMonitoringMethod");
            String strCommunity = rs.getString("strCommunity");
            String strPassword = rs.getString("strPassword");
            Integer nSNMPVersion = rs.getInt("nSNMPVersion");
            Integer nMonitoringFrequencySec = rs
                    .getInt("nMonitoringFrequencySec");
            String strServiceLevel = rs.getString("strServiceLevel");
            String strGroupingLevel1 = rs.getString("strGroupingLevel1");
            String strGroupingLevel2 = rs.getString("strGroupingLevel2");
            String strGroupingLevel3 = rs.getString("strGroupingLevel3");
            String strGroupingLevel4 = rs.getString("strGroupingLevel4");
            // nUpdateTime is passed as the device's provisionId, which the periodic pass in
            // runDiscovery compares with the current time.
            Integer nProvisionId = rs.getInt("nUpdateTime");
           String nsnmpVersion = null;
            // Each numeric column is passed on as a string, and a null value stays null instead of
            // becoming "null".
            if (nSNMPVersion != null) {
            		nsnmpVersion = nSNMPVersion.toString();
            }
            String nMSec = null;
            if (nTimeoutMsec != null) {
            		nMSec = nTimeoutMsec.toString();
            }
            String nretries = null;
            if (nRetries != null) {
            		nretries = nRetries.toString();
            }
            String nfreq = null;
            if (nMonitoringFrequencySec != null) {
            		nfreq = nMonitoringFrequencySec.toString();
            }
        
            DiscoveryDevice node = new DiscoveryDevice(strIpAddr,
            		strDiscoveryMethod, strMonitoringMethod, "0", strCommunity,
                    strPassword, nsnmpVersion, nfreq, nMSec, nretries,
                        strServiceLevel, strGroupingLevel1, strGroupingLevel2,
                        strGroupingLevel3, strGroupingLevel4, nProvisionId);
            // A node with a community is prepared for SNMP with the configured maximum PDU size;
            // one without (a Node row of the CheckIT cycle) has no SNMP.
            if (strCommunity != null) {
                node.initSnmp(this.logger, this.maxPduSize);
            }
            nodes.put(strIpAddr, node);

        }
        return nodes;

    }

    // doubles single quotes so a value can be placed inside a quoted SQL literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

}
