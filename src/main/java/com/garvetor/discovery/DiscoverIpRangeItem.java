/*
 * Configures and runs a discovery step that pings every address in a configured range and reports
 * the ones that answer. load reads the range text, timeout and retry count from XML.
 * applyOverrides substitutes variables into these settings and can save the originals for
 * restoreSaved. execute pings through pingIpRange before calling parseRows. toXml,
 * toMap/loadFromMap and copyField carry the three settings between XML, string maps and copies.
 */
package com.garvetor.discovery;

import com.prisator.NumberUtils;
import com.prisator.XmlParameters;
import com.repository.common.database.QueryResult;
import com.rj.common.xmlparser.Document;
import com.rj.rawsocket.RawSocketPinger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class DiscoverIpRangeItem extends DiscoveryField {

	public DiscoverIpRangeItem() {
	}

    public DiscoverIpRangeItem(DiscoveryItem discoveryItem) {
        super(discoveryItem);
    }

	public DiscoverIpRangeItem(Document xmlDocument, DiscoveryItem discoveryItem) {
        super(xmlDocument, discoveryItem);
	}

    public String ipRangeList;
    public Integer timeoutMs;
    public Integer retry;


    /**
     * Raw configured text for the two numbers, which may hold variables; applyOverrides parses
     * again from these fields rather than from the current Integers.
     */
    String  timeoutMsText;
    String retryText;
    @Override
    public void load() {
        super.load();
        method = "DiscoverIpRange";
        ipRangeList = document.getValue("strIpRangeList", "");
        timeoutMsText = document.getValue("nTimeoutMs", "1000");
        timeoutMs = NumberUtils.parseIntegerOrNull(timeoutMsText);
        retryText = document.getValue("nRetry", "3");
        retry = NumberUtils.parseIntegerOrNull(retryText);
    }

    /**
     * Saves each pre-override value when saveOriginal is true, then substitutes variables. Numbers are
     * recomputed from the *Text fields each time.
     */
    @Override
    public void applyOverrides(Boolean saveOriginal) {
        super.applyOverrides(saveOriginal);
        if (saveOriginal)
           savedFields.put("m_strIpRangeList", ipRangeList);
        ipRangeList = XmlParameters.computeValue(variables, null, ipRangeList);

        if (saveOriginal)
            savedFields.put("m_strTimeoutMs", timeoutMsText);
        timeoutMs = NumberUtils.parseIntegerOrNull(XmlParameters.computeValue(variables, null, timeoutMsText));

        if (saveOriginal)
            savedFields.put("m_strRetry", retryText);
        retry = NumberUtils.parseIntegerOrNull(XmlParameters.computeValue(variables, null, retryText));

    }

    @Override
    public void restoreSaved() {
        super.restoreSaved();
        ipRangeList = savedFields.get("m_strIpRangeList");
        timeoutMs = NumberUtils.parseIntegerOrNull(savedFields.get("m_strTimeoutMs"));
        retry = NumberUtils.parseIntegerOrNull(savedFields.get("m_strRetry"));
    }

    /**
     * Passes the whole range text to pingRange together with the timeout and retry count; the
     * returned list holds the addresses the pinger reports, and the flag is passed through
     * unchanged.
     */
    public ArrayList<String> pingIpRange(Boolean lf) throws IOException {
        RawSocketPinger rsp = null;
        rsp = new RawSocketPinger();
        return rsp.pingRange(ipRangeList, timeoutMs, 100, retry, lf);
    }

    @Override
    public void execute() throws IOException {
        ArrayList<String> pingList = null;
        Boolean isSlowMode = false;
        // A type of "Line" (any case) yields one value: a stored value in column 1 of getKeyValue
        // is reused if present; otherwise the range is pinged and the first answering address is
        // taken.
        if (discoveryItem.type.compareToIgnoreCase("Line") == 0) {
            QueryResult queryResult = getKeyValue();

            if (queryResult == null || !queryResult.next()) {
                isSlowMode = true;
                discoveryItem.manager.logger.info("FieldItemDiscoverIpRange:Strat Pinging list:" + ipRangeList);
                pingList = this.pingIpRange(isSlowMode);
                discoveryItem.manager.logger.info("FieldItemDiscoverIpRange:Ending Pinging");
                // With an empty reply list, currentValue keeps its previous value, but
                // applyValueFunction still runs.
                if (pingList.size() > 0)
                    currentValue = pingList.get(0);
                applyValueFunction(variables);
            } else {
                this.currentValue = queryResult.getStringAt(1);
            }
        } else {
            isSlowMode = false;

            resultRows = new ArrayList<ArrayList<String>>();
            discoveryItem.manager.logger.info("FieldItemDiscoverIpRange:Strat Pinging list:" + ipRangeList);
            pingList = this.pingIpRange(isSlowMode);
            discoveryItem.manager.logger.info("FieldItemDiscoverIpRange:Ending Pinging");
            // Only answering addresses get a row, in the order pingRange returned them. Each row
            // is [tableKeyFieldName, address, address], so the address serves as both value and
            // key; replies [a, b] give two rows.
            for (String s : pingList) {
                ArrayList<String> resultRow = new ArrayList<String>();
                resultRow.add(tableKeyFieldName);
                resultRow.add(s);
                resultRow.add(s);
                resultRows.add(resultRow);
            }
        }
        parseRows();
    }

    @Override
    public String toXml() {
        // A null range is written as empty text and the field is set to it; null Integers appear
        // as the text "null".
        if (ipRangeList == null)
            ipRangeList = "";
        String child = super.toXml();
        String data =
                child +
                        "\t\t<" + "strIpRangeList" + ">" + ipRangeList + "</" + "strIpRangeList" + ">\n" +
                        "\t\t<" + "nTimeoutMs" + ">" + timeoutMs + "</" + "nTimeoutMs" + ">\n" +
                        "\t\t<" + "nRetry" + ">" + retry + "</" + "nRetry" + ">\n";
        return data;
    }

    @Override
    public void loadFromMap(HashMap<String, String> map) {
        super.loadFromMap(map);
        ipRangeList = map.get("strIpRangeList");

        // A missing value, or the text "null" in any case, falls back to a 1000 ms timeout and 1
        // retry; any other non-numeric text throws NumberFormatException.
        if (map.get("nTimeoutMs") != null && map.get("nTimeoutMs").compareToIgnoreCase("null") != 0)
            timeoutMs = Integer.parseInt(map.get("nTimeoutMs"));
        else
            timeoutMs = 1000;

        if (map.get("nRetry") != null && map.get("nRetry").compareToIgnoreCase("null") != 0)
            retry = Integer.parseInt(map.get("nRetry"));
        else
            retry = 1;

    }
    @Override
    public HashMap<String, String> toMap() {
        HashMap<String, String> result = null;
        result = super.toMap();
        result = writeToMap(result);
        return result;
    }

    /**
     * Null Integers are omitted, so after loadFromMap they take the defaults above.
     */
    public HashMap<String, String> writeToMap(HashMap<String, String> map) {
        map.put("strIpRangeList", ipRangeList);
        if (timeoutMs != null)
            map.put("nTimeoutMs", timeoutMs.toString());
        if (retry != null)
            map.put("nRetry", retry.toString());
        return map;
    }

    @Override
    public DiscoveryField copyField() {
        // The copy is built only from the toMap output, so it receives the current values stored
        // under the map keys.
        DiscoverIpRangeItem df = new DiscoverIpRangeItem(discoveryItem);
        HashMap<String, String> map = toMap();
        df.loadFromMap(map);
        return df;
    }

}
