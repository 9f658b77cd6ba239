/*
 * Configures and runs a discovery step that pings a list of IP addresses and turns the replies
 * into either one value or a set of result rows. load reads the settings from XML and keeps each
 * number both as text and as a parsed Integer. applyOverrides substitutes variables into that text
 * and can store the pre-substitution values in savedFields for restoreSaved. execute pings through
 * pingIpList and then hands the outcome to parseRows. toXml, toMap/loadFromMap and copyField move
 * the settings between XML, string maps and copies.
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

public class AsyncPingItem extends DiscoveryField {

	public AsyncPingItem() {
	}

    public AsyncPingItem(DiscoveryItem discoveryItem) {
        super(discoveryItem);
    }

	public AsyncPingItem(Document xmlDocument, DiscoveryItem discoveryItem) {
        super(xmlDocument, discoveryItem);
	}

    /**
     * Name handed to collectValuesFor and collectValues to obtain the addresses to ping; in table
     * mode it also labels every result row.
     */
    public String ipListField;
    public String ipListValue;
    public Integer timeoutMs;
    public Integer retry;
    public Integer windowSize;
    public Integer sendDelay;




    /**
     * The *Text fields hold the raw configured text, which may contain variables; load and
     * applyOverrides derive the matching Integers from it.
     */
    String  sendDelayText;

    String windowSizeText;

    String retryText;

    String  timeoutMsText;
    @Override
    public void load() {
        super.load();
        method = "AsyncPing";
        ipListField = document.getValue("strIpListField", "");
        // nTimeoutMs is parsed with Integer.parseInt, so non-numeric text throws
        // NumberFormatException here, whereas the other three numbers go through
        // parseIntegerOrNull.
        timeoutMsText = document.getValue("nTimeoutMs", "1000");
        timeoutMs = Integer.parseInt(timeoutMsText);

        retryText = document.getValue("nRetry", "3");
        retry = NumberUtils.parseIntegerOrNull(retryText);

        windowSizeText = document.getValue("nWindowSize", "5000");
        windowSize = NumberUtils.parseIntegerOrNull(windowSizeText);

        sendDelayText = document.getValue("nSendDelay", "100");
        sendDelay = NumberUtils.parseIntegerOrNull(sendDelayText);
    }

    /**
     * When saveOriginal is true, each value is saved before substitution so restoreSaved can put it
     * back. The numbers are recomputed from the *Text fields, not from the current Integers, so
     * repeated calls always start from the loaded text.
     */
    @Override
    public void applyOverrides(Boolean saveOriginal) {
        super.applyOverrides(saveOriginal);
        if (saveOriginal)
           savedFields.put("m_strIpListField", ipListField);
        ipListField = XmlParameters.computeValue(variables, null, ipListField);

        if (saveOriginal)
            savedFields.put("m_strTimeoutMs", timeoutMsText);
        timeoutMs = NumberUtils.parseIntegerOrNull(XmlParameters.computeValue(variables, null, timeoutMsText));

        if (saveOriginal)
            savedFields.put("m_strRetry", retryText);
        retry = NumberUtils.parseIntegerOrNull(XmlParameters.computeValue(variables, null, retryText));

        if (saveOriginal)
            savedFields.put("m_strWindowSize", windowSizeText);
        windowSize = NumberUtils.parseIntegerOrNull(XmlParameters.computeValue(variables, null, windowSizeText));

        if (saveOriginal)
            savedFields.put("m_strSendDelay", sendDelayText);
        sendDelay = NumberUtils.parseIntegerOrNull(XmlParameters.computeValue(variables, null, sendDelayText));
    }

    @Override
    public void restoreSaved() {
        super.restoreSaved();
        // Puts back what applyOverrides(true) stored, undoing the substitution; the numbers are
        // parsed again from the stored text.
        ipListField = savedFields.get("m_strIpListField");
        timeoutMs = NumberUtils.parseIntegerOrNull(savedFields.get("m_strTimeoutMs"));
        retry = NumberUtils.parseIntegerOrNull(savedFields.get("m_strRetry"));
        windowSize = NumberUtils.parseIntegerOrNull(savedFields.get("m_strWindowSize"));
        sendDelay = NumberUtils.parseIntegerOrNull(savedFields.get("m_strSendDelay"));
    }

    public ArrayList<String> pingIpList(Boolean lf) throws IOException {
        RawSocketPinger rsp = null;
        // Pings the addresses that collectValuesFor returns for tableField and ipListField, using
        // the configured timeout and retry count; the Boolean flag is passed to pingList
        // unchanged.
        ArrayList al = collectValuesFor(tableField, ipListField);
        rsp = new RawSocketPinger();
        return rsp.pingList(al, timeoutMs, 100, retry, lf);
    }

    @Override
    public void execute() throws IOException {
        ArrayList<String> pingList = null;
        Boolean isSlowMode = false;
        // A type of "Line" (any case) produces a single currentValue; every other type produces a
        // table of rows, one per listed address.
        if (discoveryItem.type.compareToIgnoreCase("Line") == 0) {
            QueryResult queryResult = getKeyValue();

            // If getKeyValue returns a row, the known value in column 1 is reused without pinging;
            // the list is pinged only when there is no such row.
            if (queryResult == null || !queryResult.next()) {
                isSlowMode = true;
                discoveryItem.manager.logger.info("FieldItemAsyncPing:Strat Pinging list:" + ipListField);
                pingList = this.pingIpList(isSlowMode);
                discoveryItem.manager.logger.info("FieldItemAsyncPing:Ending Pinging");
                // The first address in the returned list becomes the value; when nothing replies,
                // currentValue keeps its previous value, but applyValueFunction still runs.
                if (pingList.size() > 0)
                    currentValue = pingList.get(0);
                applyValueFunction(variables);
            } else {
                this.currentValue = queryResult.getStringAt(1);
            }
        } else {
            isSlowMode = false;
            resultRows = new ArrayList<ArrayList<String>>();
            discoveryItem.manager.logger.info("FieldItemAsyncPing:Strat Pinging list:" + ipListField);
            pingList = this.pingIpList(isSlowMode);
            discoveryItem.manager.logger.info("FieldItemAsyncPing:Ending Pinging");
            // A missing key field name is only logged; execution continues and the rows are still
            // built.
            if (tableKeyFieldName == null) {
                discoveryItem.manager.logger.severe("error::FieldItemAsyncPing::" + tableField + "::no key field table name was supplied.");
            }
            // Every listed address starts at "0" and is overwritten with "1" if it appears in the
            // ping results. Example: list [a, b, c] with replies [b] gives rows [field,"0",a],
            // [field,"1",b], [field,"0",c].
            HashMap<String, String> pingResults = new HashMap<String, String>();
            ArrayList<String> ipList = collectValues(ipListField);
            for (String s : ipList) {
                pingResults.put(s, "0");
            }
            for (String s : pingList) {
                pingResults.put(s, "1");
            }
            // Rows follow the order of ipList. An address that replies but is not in the list gets
            // no row, and a duplicated address yields duplicate rows with the same status.
            for (String s : ipList) {
                ArrayList<String> resultRow = new ArrayList<String>();
                resultRow.add(ipListField);
                resultRow.add(pingResults.get(s));
                resultRow.add(s);
                resultRows.add(resultRow);
            }
        }
        parseRows();
    }

    @Override
    public String toXml() {
        // A null ipListField is replaced by empty text before writing, which also changes the
        // field itself; the Integers are concatenated directly, so a null one is written as the
        // text "null".
        if (ipListField == null)
            ipListField = "";
        String child = super.toXml();
        String data =
                child +
                        "\t\t<" + "strIpListField" + ">" + ipListField + "</" + "strIpListField" + ">\n" +
                        "\t\t<" + "nTimeoutMs" + ">" + timeoutMs + "</" + "nTimeoutMs" + ">\n" +
                        "\t\t<" + "nRetry" + ">" + retry + "</" + "nRetry" + ">\n" +
                        "\t\t<" + "nWindowSize" + ">" + windowSize + "</" + "nWindowSize" + ">\n" +
                        "\t\t<" + "nSendDelay" + ">" + sendDelay + "</" + "nSendDelay" + ">\n";
        return data;
    }

    @Override
    public void loadFromMap(HashMap<String, String> map) {
        super.loadFromMap(map);
        ipListField = map.get("strIpListField");

        // A missing key, or the text "null" in any case, selects the default: 1000 ms timeout, 1
        // retry, window 1000, send delay 100. Any other non-numeric text throws
        // NumberFormatException.
        if (map.get("nTimeoutMs") != null && map.get("nTimeoutMs").compareToIgnoreCase("null") != 0)
            timeoutMs = Integer.parseInt(map.get("nTimeoutMs"));
        else
            timeoutMs = 1000;

        if (map.get("nRetry") != null && map.get("nRetry").compareToIgnoreCase("null") != 0)
            retry = Integer.parseInt(map.get("nRetry"));
        else
            retry = 1;

        if (map.get("nWindowSize") != null && map.get("nWindowSize").compareToIgnoreCase("null") != 0)
            windowSize = Integer.parseInt(map.get("nWindowSize"));
        else
            windowSize = 1000;

        if (map.get("nSendDelay") != null && map.get("nSendDelay").compareToIgnoreCase("null") != 0)
            sendDelay = Integer.parseInt(map.get("nSendDelay"));
        else
            sendDelay = 100;
    }
    @Override
    public HashMap<String, String> toMap() {
        HashMap<String, String> result = null;
        result = super.toMap();
        result = writeToMap(result);
        return result;
    }

    /**
     * Null Integers are left out of the map, so a round trip through loadFromMap replaces them
     * with that method's defaults; for example, a null retry comes back as 1.
     */
    public HashMap<String, String> writeToMap(HashMap<String, String> map) {
        map.put("strIpListField", ipListField);
        if (timeoutMs != null)
            map.put("nTimeoutMs", timeoutMs.toString());
        if (retry != null)
            map.put("nRetry", retry.toString());
        if (windowSize != null)
            map.put("nWindowSize", windowSize.toString());
        if (sendDelay != null)
            map.put("nSendDelay", sendDelay.toString());
        return map;
    }

    @Override
    public DiscoveryField copyField() {
        AsyncPingItem df = new AsyncPingItem(discoveryItem);
        HashMap<String, String> map = toMap();
        df.loadFromMap(map);
        // loadFromMap sets only the Integers, so the raw text is copied across here; this lets
        // applyOverrides on the copy recompute from the same text as the original.
        df.timeoutMsText = timeoutMsText;
        df.retryText = retryText;
        df.windowSizeText = windowSizeText;
        df.sendDelayText = sendDelayText;
        return df;
    }

}
