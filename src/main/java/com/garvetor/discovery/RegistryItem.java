/*
 * Configures and runs a discovery step that enumerates registry rows at ipAddress with the given
 * user and password through RegistryUtilities.enumerateRegistry. load reads seven string settings
 * from XML. applyOverrides substitutes variables into each setting and can save the originals for
 * restoreSaved. execute turns the enumerated rows into one value or a set of result rows before
 * parseRows. toXml writes the settings with XML escaping, and toMap/loadFromMap and copyField move
 * them between string maps and copies.
 */
package com.garvetor.discovery;

import com.prisator.ListUtils;
import com.prisator.StringUtils;
import com.prisator.XmlParameters;
import com.repository.common.database.QueryResult;
import com.rj.common.registry.RegistryUtilities;
import com.rj.common.xmlparser.Document;

import java.util.ArrayList;
import java.util.HashMap;

public class RegistryItem extends DiscoveryField {

	public RegistryItem() {
	}

    public RegistryItem(DiscoveryItem discoveryItem) {
        super(discoveryItem);
        // method is set by the two constructors that take a DiscoveryItem; the no-argument
        // constructor leaves it untouched.
        method = "Registry";
    }

	public RegistryItem(Document xmlDocument, DiscoveryItem discoveryItem) {
        super(xmlDocument, discoveryItem);
        method = "Registry";
    }

    public String user;
    public String password;
    public String ipAddress;
    public String rootKey;
    public String queryType;
    public String path;
    public String registryFieldName;
    /**
     * Last result of queryRegistry, one inner list per row; every execute overwrites it.
     */
    ArrayList<ArrayList<String>> rows;

    @Override
    public void load() {
        super.load();
        ipAddress = document.getValue("strIpAddr", "");
        user = document.getValue("strUser", "");
        password = document.getValue("strPassword", "");
        rootKey = document.getValue("strRootKey", "");
        path = document.getValue("strPath", "");
        queryType = document.getValue("strQueryType", "");
        registryFieldName = document.getValue("strRegistryFieldName", "");
    }

    @Override
    public void applyOverrides(Boolean saveOriginal) {
        super.applyOverrides(saveOriginal);
        if (saveOriginal)
           savedFields.put("m_strIpAddr", ipAddress);
        ipAddress = XmlParameters.computeValue(variables, null, ipAddress);
        if (saveOriginal)
            savedFields.put("m_strUser", user);
        user = XmlParameters.computeValue(variables, null, user);
        if (saveOriginal)
            savedFields.put("m_strPassword", password);
        password = XmlParameters.computeValue(variables, null, password);
        if (saveOriginal)
            savedFields.put("m_strRootKey", rootKey);
        rootKey = XmlParameters.computeValue(variables, null, rootKey);
        if (saveOriginal)
            savedFields.put("m_strPath", path);
        path = XmlParameters.computeValue(variables, null, path);
        if (saveOriginal)
            savedFields.put("m_strRegistryFieldName", registryFieldName);
        registryFieldName = XmlParameters.computeValue(variables, null, registryFieldName);
    }

    @Override
    public void restoreSaved() {
        super.restoreSaved();
        ipAddress = savedFields.get("m_strIpAddr");
        user = savedFields.get("m_strUser");
        password = savedFields.get("m_strPassword");
        rootKey = savedFields.get("m_strRootKey");
        path = savedFields.get("m_strPath");
        registryFieldName = savedFields.get("m_strRegistryFieldName");
    }

    public ArrayList<ArrayList<String>> queryRegistry() {
        // queryType, rootKey and path select what is enumerated, and the manager's logger is
        // passed along. The result is stored in rows and also returned.
        rows = RegistryUtilities.enumerateRegistry(ipAddress, user, password, queryType, rootKey, path, discoveryItem.manager.logger);
        return rows;
    }
    @Override
    public void execute() {
        // A type of "Line" (any case) yields one value; any other type yields result rows.
        if (discoveryItem.type.compareToIgnoreCase("Line") == 0) {
            QueryResult queryResult = getKeyValue();

            // A value already present in column 1 of getKeyValue is reused; the registry is
            // queried only when there is none.
            if (queryResult == null || !queryResult.next()) {
                rows = queryRegistry();
                // When queryType is "Field" (any case), the value is looked up by
                // registryFieldName; otherwise it is the first cell of the first row. With no
                // rows, or an empty first row, currentValue becomes null and applyValueFunction is
                // skipped.
                if (rows != null && rows.size() > 0 &&  rows.get(0).size() > 0 ) {
                    if (queryType.compareToIgnoreCase("Field") == 0)
                       this.currentValue = ListUtils.lookupValue(rows, registryFieldName);
                    else
                       this.currentValue = rows.get(0).get(0);
                    applyValueFunction(variables);
                } else {
                    currentValue = null;
                }
            } else {
                this.currentValue = queryResult.getStringAt(1);
            }
        } else {
            rows = queryRegistry();
            resultRows = new ArrayList<ArrayList<String>>();
            if (rows != null && rows.size() > 0) {
                // In "Field" mode, ListUtils.lookupValue reads both the value and its key from the
                // same rows, with the key found under tableKeyFieldName. This produces at most one
                // result row.
                if (queryType.compareToIgnoreCase("Field") == 0) {
                    keyedResults = new HashMap<String, HashMap<String, String>>();

                    String value = ListUtils.lookupValue(rows, registryFieldName);

                    String key = ListUtils.lookupValue(rows, tableKeyFieldName);
                    // When the field is absent nothing is added, so resultRows stays empty and
                    // keyedResults is left as a new empty map.
                    if (value != null) {
                        ArrayList<String> resultRow = new ArrayList<String>();
                        resultRow.add(registryFieldName);
                        resultRow.add(value);
                        resultRow.add(key);
                        resultRows.add(resultRow);
                        // keyedResults maps the single key to all enumerated rows, converted by
                        // ListUtils.toMap.
                        keyedResults.put(key, ListUtils.toMap(rows));
                    }
                } else {
                    // Other query types give one two-element row per registry row: tableField and
                    // that row's first cell. An empty inner row throws IndexOutOfBoundsException
                    // here.
                    for (ArrayList<String> s : rows) {
                        ArrayList<String> resultRow = new ArrayList<String>();
                        resultRow.add(tableField);
                        resultRow.add(s.get(0));
                        resultRows.add(resultRow);
                    }
                }
            }
        }
        // Runs on every path, including when no rows were found.
        parseRows();
    }
    @Override
    public String toXml() {
        // Nulls become empty text, and the fields themselves are changed, before each value is
        // XML-escaped and written.
        if (ipAddress == null)
            ipAddress = "";
        if (user == null)
            user = "";
        if (password == null)
            password = "";
        if (rootKey == null)
            rootKey = "";
        if (path == null)
            path = "";
        if (queryType == null)
            queryType = "";
        if (registryFieldName == null)
            registryFieldName = "";
        String child = super.toXml();
        String data =
                child +
                        "\t\t<" + "strIpAddr" + ">" + StringUtils.escapeXml(ipAddress) + "</" + "strIpAddr" + ">\n" +
                        "\t\t<" + "strUser" + ">" + StringUtils.escapeXml(user) + "</" + "strUser" + ">\n" +
                        "\t\t<" + "strPassword" + ">" + StringUtils.escapeXml(password) + "</" + "strPassword" + ">\n" +
                        "\t\t<" + "strRootKey" + ">" + StringUtils.escapeXml(rootKey) + "</" + "strRootKey" + ">\n" +
                        "\t\t<" + "strPath" + ">" + StringUtils.escapeXml(path) + "</" + "strPath" + ">\n" +
                        "\t\t<" + "strQueryType" + ">" + StringUtils.escapeXml(queryType) + "</" + "strQueryType" + ">\n" +
                        "\t\t<" + "strRegistryFieldName" + ">" + StringUtils.escapeXml(registryFieldName) + "</" + "strRegistryFieldName" + ">\n";
        return data;
    }
    @Override
    public void loadFromMap(HashMap<String, String> map) {
        super.loadFromMap(map);
        // Each setting is taken from the map as it stands, so a missing key sets it to null; toXml
        // later turns such nulls into empty text.
        user = map.get("strUser");
        password = map.get("strPassword");
        ipAddress = map.get("strIpAddr");
        rootKey = map.get("strRootKey");
        path = map.get("strPath");
        queryType = map.get("strQueryType");
        registryFieldName = map.get("strRegistryFieldName");
    }
    @Override
    public HashMap<String, String> toMap() {
        HashMap<String, String> result = null;
        result = super.toMap();
        result = writeToMap(result);
        return result;
    }
    public HashMap<String, String> writeToMap(HashMap<String, String> map) {
        map.put("strUser", user);
        map.put("strPassword", password);
        map.put("strIpAddr", ipAddress);
        map.put("strRootKey", rootKey);
        map.put("strQueryType", queryType);
        map.put("strPath", path);
        map.put("strRegistryFieldName", registryFieldName);
        return map;
    }
    @Override
    public DiscoveryField copyField() {
        // The copy shares the same DiscoveryItem and takes every setting through toMap and
        // loadFromMap.
        RegistryItem df = new RegistryItem(discoveryItem);
        HashMap<String, String> map = toMap();
        df.loadFromMap(map);
        return df;
    }

}
