/*
 * Discovery field that reads device data over SNMP. Items of type "Line" get a single GET value
 * and all other types walk a table; in both cases the inherited parseRows then runs. Settings are
 * read from the XML document in load and kept both as raw text and as parsed numbers or flags.
 * applyOverrides recomputes them from the raw text through the item's variables, optionally saving
 * old values so restoreSaved can bring them back. One SNMPHandler per parent item is kept in its
 * objectParameters under "SNMPHandler". A manager-wide settings key built from address, community
 * and version marks devices whose queries should be skipped. toXml, toMap and loadFromMap carry
 * the same settings, and copyField round-trips through toMap.
 */
package com.garvetor.discovery;

import com.prisator.BooleanConverter;
import com.prisator.NumberUtils;
import com.prisator.StringUtils;
import com.prisator.XmlParameters;
import com.repository.common.database.QueryResult;
import com.rj.common.snmp.SNMPHandler;
import com.rj.common.xmlparser.Document;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Defines discovery of data via SNMP
 */
public class SnmpDiscoveryItem extends DiscoveryField {
    /** Open SNMP handler session */
    SNMPHandler snmpHandler;
    /** IP address of the device */
    public String ipAddress;
    /** SNMP community  */
    public String community;
    /** SNMP session parameter */
    public Integer snmpVersion;
    /** SNMP session parameter */
    String snmpVersionText;
    /** SNMP session parameter */
    public Integer timeoutMsec;
    /** SNMP session parameter */
    String timeoutMsecText;
    /** SNMP session parameter */
    public Integer retries;
    /** SNMP session parameter */
    String retriesText;
    /** SNMP session parameter */
    public Integer maxPduSize;
    /** SNMP session parameter */
    String maxPduSizeText;

    /** Object id of SNMP key that is used or the virtual OID that needs to be walked */
    public String oid;
    /** Name of the key to be entered in the database */
    public String oidName;
    /** Is the SNMP data represented as HEX codes */
    public Boolean isPossibleHexData = false;
    /** Is the SNMP data represented as HEX codes */
    String isPossibleHexDataText;

    /**
     * Default constructor
     */
    public SnmpDiscoveryItem() {

    }

    /**
     * Constructor
     * @param discoveryItem parent discovery item
     */
    public SnmpDiscoveryItem(DiscoveryItem discoveryItem) {
        super(discoveryItem);
    }

    /**
     * Constructor that loads the data from XML
     * @param xmlElement  XML element with the parameters of this DiscoveryField
     * @param discoveryItem parent discovery item
     */
    public SnmpDiscoveryItem(Document xmlElement, DiscoveryItem discoveryItem) {
        super(xmlElement, discoveryItem);
    }

    /**
     * Load SNMP discovery rule from the XML
     */
    @Override
    public void load() {
        // Base load runs first so the document and inherited fields are set before the SNMP
        // settings are read.
        super.load();
        ipAddress = this.document.getValue("strIpAddr", (String) null);
        community = this.document.getValue("strCommunity", (String) null);
        oid = this.document.getValue("strOID", (String) null);
        // Name defaults to an empty string, unlike the other three, which default to null.
        oidName = this.document.getValue("strOIDName", "");

        // Defaults are version 1, timeout 3000 ms, 3 retries and PDU size 64000; the raw text is
        // kept so applyOverrides can substitute variables into it before parsing.
        snmpVersionText = this.document.getValue("nSNMPVersion", "1");
        snmpVersion = NumberUtils.parseIntegerOrNull(snmpVersionText);
        timeoutMsecText = this.document.getValue("nTimeoutMsec", "3000");
        timeoutMsec = NumberUtils.parseIntegerOrNull(timeoutMsecText);
        retriesText = this.document.getValue("nRetries", "3");
        retries = NumberUtils.parseIntegerOrNull(retriesText);
        maxPduSizeText = this.document.getValue("nMaxPDUSize", "64000");
        maxPduSize = NumberUtils.parseIntegerOrNull(maxPduSizeText);
        isPossibleHexDataText = this.document.getValue("fIsPossibleHexData", "0");
        isPossibleHexData = BooleanConverter.parseBoolean(isPossibleHexDataText);
        // pendingValue keeps the fGetKeyValue text; checked, parsed from it, picks column 2
        // instead of column 1 in getSnmpValue.
        pendingValue = this.document.getValue("fGetKeyValue", "0");
        checked = BooleanConverter.parseBoolean(pendingValue);
    }

    /**
     * Apply overrides to some discovery settings
     * @param keepSaved Record the previous settings to restore
     */
    @Override
    public void applyOverrides(Boolean keepSaved) {
        // For every setting the old value is saved before it is overwritten; saving afterwards
        // would store the substituted value. The m_str keys are the ones restoreSaved reads.
        super.applyOverrides(keepSaved);
        if (keepSaved) {
            savedFields.put("m_strIpAddr", ipAddress);
        }
        ipAddress = XmlParameters.computeValue(this.variables, null, ipAddress);
        if (keepSaved) {
            savedFields.put("m_strCommunity", community);
        }
        community = XmlParameters.computeValue(this.variables, null, community);
        if (keepSaved) {
            savedFields.put("m_strOID", oid);
        }
        oid = XmlParameters.computeValue(this.variables, null, oid);
        if (keepSaved) {
            savedFields.put("m_strOIDName", oidName);
        }
        oidName = XmlParameters.computeValue(this.variables, null, oidName);

        if (keepSaved) {
            savedFields.put("m_strSNMPVersion", snmpVersionText);
        }
        // Numbers are recomputed from the untouched Text fields rather than from the current
        // numbers, so each call substitutes variables into the original text again.
        snmpVersion = NumberUtils.parseIntegerOrNull(XmlParameters.computeValue(this.variables, null, snmpVersionText));
        if (keepSaved) {
            savedFields.put("m_strTimeoutMsec", timeoutMsecText);
        }
        timeoutMsec = NumberUtils.parseIntegerOrNull(XmlParameters.computeValue(this.variables, null, timeoutMsecText));
        if (keepSaved) {
            savedFields.put("m_strRetries", retriesText);
        }
        retries = NumberUtils.parseIntegerOrNull(XmlParameters.computeValue(this.variables, null, retriesText));
        if (keepSaved) {
            savedFields.put("m_strMaxPDUSize", maxPduSizeText);
        }
        maxPduSize = NumberUtils.parseIntegerOrNull(XmlParameters.computeValue(this.variables, null, maxPduSizeText));
        if (keepSaved) {
            savedFields.put("m_strPossibleHexData", isPossibleHexDataText);
        }
        // Both flags are recomputed from their raw text in the same way as the numbers.
        isPossibleHexData = BooleanConverter.parseBooleanSafe(XmlParameters.computeValue(this.variables, null, isPossibleHexDataText));
        if (keepSaved) {
            savedFields.put("m_strGetKeyValue", pendingValue);
        }
        checked = BooleanConverter.parseBooleanSafe(XmlParameters.computeValue(this.variables, null, pendingValue));
    }

    /**
     * Restore some discovery settings
     */
    @Override
    public void restoreSaved() {
        // Expects a previous applyOverrides(true), which is what stores these keys.
        super.restoreSaved();
        ipAddress = savedFields.get("m_strIpAddr");
        community = savedFields.get("m_strCommunity");
        oid = savedFields.get("m_strOID");
        oidName = savedFields.get("m_strOIDName");

        // Only the parsed values need restoring; the Text fields were never changed by
        // applyOverrides.
        snmpVersion = NumberUtils.parseIntegerOrNull(savedFields.get("m_strSNMPVersion"));
        timeoutMsec = NumberUtils.parseIntegerOrNull(savedFields.get("m_strTimeoutMsec"));
        retries = NumberUtils.parseIntegerOrNull(savedFields.get("m_strRetries"));
        maxPduSize = NumberUtils.parseIntegerOrNull(savedFields.get("m_strMaxPDUSize"));
        isPossibleHexData = BooleanConverter.parseBooleanSafe(savedFields.get("m_strPossibleHexData"));
        checked = BooleanConverter.parseBooleanSafe(savedFields.get("m_strGetKeyValue"));
    }

    /**
     * Get one snmp value
     * @return the value read from the device, or null
     */
    public String getSnmpValue() {
        String value = null;
        // No handler, either shared or creatable from an empty IP address, means null is returned
        // without contacting the device.
        SNMPHandler snmpHandler = this.getHandler();
        if (snmpHandler == null) {
            return value;
        }
        String reportedCacheKey = "SNMP:" + snmpHandler.address + ":" + snmpHandler.community + ":" + snmpHandler.snmpVersion.toString();
        // A device already marked in the manager's settings is not queried again, and null is
        // returned.
        if (!this.discoveryItem.manager.settings.containsKey(reportedCacheKey) && snmpHandler != null) {
            ArrayList<ArrayList<String>> snmpTable = snmpHandler.get(oid, isPossibleHexData);
            if (snmpTable != null && snmpTable.size() > 0) {
                // Only the first row is used; checked takes its column 2, otherwise column 1.
                if (checked) {
                	value = snmpTable.get(0).get(2);
                } else {
                	value = snmpTable.get(0).get(1);
                }
            } else { // report cache that the device does not support this OID
                // An empty result marks the device only when skipProtocolIfFails is set. Later
                // GETs and walks from any field of the same manager with the same address,
                // community and version are then skipped.
                if (this.skipProtocolIfFails) {
                    this.discoveryItem.manager.settings.put(reportedCacheKey, new Boolean(true));
                }
            }
        }
        return value;
    }

    /**
     * Walk an SNMP table
     * @return A table with the resulting rows
     */
    public ArrayList<ArrayList<String>> getSnmpTable() {
        ArrayList<ArrayList<String>> resultRows = null;
        ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>();

        SNMPHandler snmpHandler = this.getHandler();
        if (snmpHandler == null) {
            // Returns an empty list rather than null when no handler is available.
            return data;
        }
        String reportedCacheKey = "SNMP:" + snmpHandler.address + ":" + snmpHandler.community + ":" + snmpHandler.snmpVersion.toString();
        // The walk only reads the skip mark; an empty walk does not set it.
        if (!this.discoveryItem.manager.settings.containsKey(reportedCacheKey) && snmpHandler != null) {
            data = snmpHandler.walk(oid, isPossibleHexData);
        }
        return data;
    }

    /**
     * Execute this task
     */
    @Override
    public void execute() {
        // Type is compared without regard to case, so "line" also takes the single-value path.
        if (this.discoveryItem.type.compareToIgnoreCase("Line") == 0) {
            // A stored key value takes precedence; only when there is none is the device queried
            // and the value function applied.
            QueryResult keyValueResult = getKeyValue();

            if (keyValueResult != null && keyValueResult.next()) {
            	currentValue = keyValueResult.getStringAt(1);
            } else {
                this.currentValue = this.getSnmpValue();
                
                this.applyValueFunction(this.variables);
            }
        } else {
            this.resultRows = this.getSnmpTable();
        }
        // parseRows runs on both paths, after either currentValue or resultRows has been filled.
        parseRows();
    }



    /**
     * Generate the XML of the SnmpDiscoveryItem
     * @return XML text
     */
    @Override
    public String toXml() {
        // Nulls are replaced with defaults in the fields themselves, so building the XML changes
        // the object.
        if (ipAddress == null) {
            ipAddress = "";
        }
        if (community == null) {
            community = "";
        }
        if (oid == null) {
            oid = "";
        }
        if (oidName == null) {
            oidName = "";
        }
        if (snmpVersion == null) {
            snmpVersion = 1;
        }
        if (timeoutMsec == null) {
            timeoutMsec = 3000;
        }
        if (retries == null) {
            retries = 3;
        }
        if (maxPduSize == null) {
            maxPduSize = 64000;
        }

        // The base XML comes first and the SNMP tags are appended, each on its own line with two
        // leading tabs.
        String outXml = super.toXml();

        outXml += "\t\t<strIpAddr>" + StringUtils.escapeXml(ipAddress) + "</strIpAddr>\n";
        outXml += "\t\t<strCommunity>" + StringUtils.escapeXml(community) + "</strCommunity>\n";
        outXml += "\t\t<nSNMPVersion>" + snmpVersion.toString() + "</nSNMPVersion>\n";
        outXml += "\t\t<nTimeoutMsec>" + timeoutMsec.toString() + "</nTimeoutMsec>\n";
        outXml += "\t\t<nRetries>" + retries.toString() + "</nRetries>\n";
        outXml += "\t\t<nMaxPDUSize>" + maxPduSize.toString() + "</nMaxPDUSize>\n";
        outXml += "\t\t<strOID>" + StringUtils.escapeXml(oid) + "</strOID>\n";
        outXml += "\t\t<strOIDName>" + StringUtils.escapeXml(oidName) + "</strOIDName>\n";
        // Flags are written as integers here, while toMap writes them as "true"/"false"; both must
        // be non-null at this point.
        outXml += "\t\t<fIsPossibleHexData>" + BooleanConverter.toInteger(isPossibleHexData.booleanValue()) + "</fIsPossibleHexData>\n";
        outXml += "\t\t<fGetKeyValue>" + BooleanConverter.toInteger(checked.booleanValue()) + "</fGetKeyValue>\n";
        return outXml;
    }

    /**
     * Set the attributes of this SnmpDiscoveryItem
     */
    @Override
    public void loadFromMap(HashMap<String, String> map) {
    	// Load generic attributes
        super.loadFromMap(map);

        // Set specifics fields
        ipAddress = map.get("strIpAddr");
        // Strings are taken straight from the map, so a missing key sets them to null.
        community = map.get("strCommunity");
        // A numeric setting is replaced only when the map has the key; otherwise the current
        // value stays.
        if (map.get("nSNMPVersion") != null) {
            snmpVersion = Integer.parseInt(map.get("nSNMPVersion"));
        }
        if (map.get("nTimeoutMsec") != null) {
            timeoutMsec = Integer.parseInt(map.get("nTimeoutMsec"));
        }
        if (map.get("nRetries") != null) {
            retries = Integer.parseInt(map.get("nRetries"));
        }
        if (map.get("nMaxPDUSize") != null) {
            maxPduSize = Integer.parseInt(map.get("nMaxPDUSize"));
        }
        oid = map.get("strOID");
        oidName = map.get("strOIDName");
        
        // Three cases: a missing value or "null" gives false; numeric text is true when non-zero,
        // so "2" is true and "0" is false; any other text goes to parseBoolean, which is how the
        // "true"/"false" written by toMap comes back.
        if ((map.get("fIsPossibleHexData") == null) || map.get("fIsPossibleHexData").compareToIgnoreCase("null") == 0) {
        	isPossibleHexData = false;
        } else if (StringUtils.isNumeric(map.get("fIsPossibleHexData"))) {
        	isPossibleHexData = BooleanConverter.isNonZero(Integer.valueOf(Integer.parseInt(map.get("fIsPossibleHexData"))));
        } else {
        	isPossibleHexData = BooleanConverter.parseBoolean(map.get("fIsPossibleHexData"));
        }

        // Same three-case rule as for the hex flag.
        if ((map.get("fGetKeyValue") == null) || map.get("fGetKeyValue").compareToIgnoreCase("null") == 0) {
        	checked = false;
        } else if (StringUtils.isNumeric(map.get("fGetKeyValue"))) {
        	checked = BooleanConverter.isNonZero(Integer.valueOf(Integer.parseInt(map.get("fGetKeyValue"))));
        } else {
        	checked = BooleanConverter.parseBoolean(map.get("fGetKeyValue"));
        }   
    }

    /**
     * Get the attributes in NameValue map format
     * @return NameValue map
     */
    @Override
    public HashMap<String, String> toMap() {
        // Same defaults as toXml, also written back into the fields.
        if (snmpVersion == null) {
            snmpVersion = 1;
        }
        if (timeoutMsec == null) {
            timeoutMsec = 3000;
        }
        if (retries == null) {
            retries = 3;
        }
        if (maxPduSize == null) {
            maxPduSize = 64000;
        }
        HashMap<String, String> map = null;

        map = super.toMap();

        map.put("strIpAddr", ipAddress);
        map.put("strCommunity", community);
        map.put("nSNMPVersion", snmpVersion.toString());
        map.put("nTimeoutMsec", timeoutMsec.toString());
        map.put("nRetries", retries.toString());
        map.put("nMaxPDUSize", maxPduSize.toString());
        map.put("strOID", oid);
        map.put("strOIDName", oidName);
        
        // Boolean.toString gives "true" or "false", which loadFromMap reads through its
        // non-numeric branch.
        map.put("fIsPossibleHexData", isPossibleHexData.toString());
        map.put("fGetKeyValue", checked.toString());
        return map;
    }


    /**
     * Get a data collection handler in order to communicate with the SNMP device
     * @return SNMP handler that is suitable to communicate with this item
     */
    public SNMPHandler getHandler() {
    	SNMPHandler snmpHandler = null;

        // Check if a port ID was supplied
        Integer snmpPortId = null;

        // Variable keys are upper-case; a missing value or the text "null" leaves the port unset,
        // and a non-numeric value makes parseInt throw.
        if (variables.containsKey("nSnmpGetPortId".toUpperCase()) && variables.get("nSnmpGetPortId".toUpperCase()) != null && variables.get("nSnmpGetPortId".toUpperCase()).compareToIgnoreCase("null") != 0) {
            snmpPortId = Integer.parseInt(variables.get("nSnmpGetPortId".toUpperCase()));
        }

        // The handler is cached on the parent item, so the first field to create it fixes address,
        // port, community and version for every field sharing that item.
        if (this.discoveryItem.objectParameters != null) {
            snmpHandler = (SNMPHandler)this.discoveryItem.objectParameters.get("SNMPHandler");
        } else {
            this.discoveryItem.objectParameters = new HashMap<String, Object>();
        }
        // Without an IP address no handler is created and null is returned.
        if (snmpHandler == null && ipAddress != null && ipAddress.length() > 0) {
            this.discoveryItem.manager.logger.info("Creating SNMP handler for IP:" + this.ipAddress);
            snmpHandler = new SNMPHandler(ipAddress, snmpPortId, community, snmpVersion, timeoutMsec, retries, maxPduSize, this.discoveryItem.manager.logger);
            // Opened before it is stored, so other fields always get an opened handler from the
            // cache.
            snmpHandler.open();
            this.discoveryItem.objectParameters.put("SNMPHandler", snmpHandler);
        }

        return snmpHandler;
    }

    /**
     * Get or create a shared handler
     * @param discoveryItem discovery item holding the connection parameters and the shared handler
     * @return the shared SNMP handler
     */
    public static SNMPHandler getSharedHandler(DiscoveryItem discoveryItem) {
        // Unlike getHandler, this expects objectParameters to exist already, and the parent's
        // parameters must hold the connection settings as numeric text or parseInt throws.
        SNMPHandler snmpHandler = (SNMPHandler)discoveryItem.objectParameters.get("SNMPHandler");
        if (snmpHandler == null) {
            // Port is passed as null, so a handler created here never uses an nSnmpGetPortId
            // variable.
            snmpHandler = new SNMPHandler(discoveryItem.parameters.get("strIpAddr"), null, discoveryItem.parameters.get("strCommunity"), Integer.parseInt(discoveryItem.parameters.get("nSNMPVersion")), Integer.parseInt(discoveryItem.parameters.get("nTimeoutMsec")), Integer.parseInt(discoveryItem.parameters.get("nRetries")), Integer.parseInt(discoveryItem.parameters.get("nMaxPDUSize")), discoveryItem.manager.logger);
            snmpHandler.open();
            discoveryItem.objectParameters.put("SNMPHandler", snmpHandler);
        }
        return snmpHandler;
    }

    /**
     * Clone the Field
     * @return a duplicate field
     */
    @Override
    public DiscoveryField copyField() {
        // The copy goes through toMap and loadFromMap, so null numbers in this field are first
        // replaced by their defaults on the original as well.
        SnmpDiscoveryItem copyField = new SnmpDiscoveryItem(this.discoveryItem);
        copyField.loadFromMap(toMap());
        return copyField;
    }
}
