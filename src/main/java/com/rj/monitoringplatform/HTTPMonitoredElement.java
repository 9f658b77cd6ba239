/*
 * Runs one HTTP or local-file check and turns its result into status and log events. An element is
 * loaded either from explicit fields or from a "###"-separated message. execute() fetches the
 * target, optionally narrows the body with a regex, and stores lastValue and previousValue. It
 * then hands itself back to the HTTPDataCollectorAgent set through setAgent, which execute needs
 * for logging and result hand-off. createChangeEvent() derives a Down, Up or Changed status from
 * those two values, and getExtraInfo() builds a per-cycle log event; monitorMode decides which of
 * the two produce output.
 */
package com.rj.monitoringplatform;

import com.prisator.Base64Codec;
import com.prisator.ExceptionFormatter;
import com.prisator.RowSetHandler;
import com.prisator.StringUtils;
import com.rj.common.apache.abstraction.SimpleHTTPClient;
import com.rj.common.io.FileTools;

import java.net.URI;
import java.net.URL;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements RowSetHandler so execute can pass this element to the agent's result queue through
 * the same interface used for other handlers.
 */
public class HTTPMonitoredElement extends MonitoringElement implements RowSetHandler {

    String url = null;
    Integer port = null;
    String authUser = null;
    String authPassword = null;
    /**
     * Compared case-insensitively with OnlyMonitor, OnlyLog and MonitorAndLog. Any other value
     * makes both createChangeEvent and getExtraInfo return null.
     */
    String monitorMode = null;
    String httpMethod = null;    
    String postData = null;
    String definitionName = null;
    /**
     * Regex applied to the fetched body. An empty or blank pattern, or NONE in any letter case,
     * keeps the whole body instead.
     */
    String extractPattern = null;
    /**
     * Backs isActive and setActive, separately from the inherited active flag that the
     * constructors set.
     */
    Boolean running = false;
    Long lastStartTime = null;
    Long lastEndTime = null;
    HTTPDataCollectorAgent agent = null;
    /**
     * Set to null at the start of each execute and left null if that run fails, which
     * createChangeEvent reports as Down.
     */
    String lastValue = null;
    /**
     * Holds the lastValue from before the most recent successful execute. After a failed run it
     * becomes null, so the next success reports Up.
     */
    String previousValue = null;

    public HTTPMonitoredElement() {
    }

    /**
     * Loads every field from a serialized message. If the message does not split into 20 pieces,
     * handleMessage only prints a warning and the fields keep their defaults.
     */
    public HTTPMonitoredElement(Boolean active, String serializedHTTPMonitoredElement) {
        this.active = active;
        this.handleMessage(serializedHTTPMonitoredElement);
        // Both constructors reset these inherited retry fields to the same starting values.
        lastStatus = 1;
        failureRetryInterval = 0;
    }

    public HTTPMonitoredElement(Boolean active,
            Integer objectId,
            String note,
            String name,
            String url,
            String authUser,
            String authPassword,
            Integer port,
            String httpMethod,
            String postData,
            String monitorMode,
            Integer frequency,
            Integer startMonitoringTime,
            Integer stopMonitoringTime,
            Integer timeout,
            Integer retryCount,
            String conditionGroupName,
            Integer dailyStatusChangeLimit,
            String definitionName,
            String extractPattern) {

        super(active, objectId, name, timeout, retryCount, frequency, startMonitoringTime, stopMonitoringTime, conditionGroupName, dailyStatusChangeLimit);
        this.note = note;

        this.url = url;
        this.authUser = authUser;
        this.authPassword = authPassword;
        this.port = port;
        this.httpMethod = httpMethod;
        this.postData = postData;
        this.monitorMode = monitorMode;
        this.definitionName = definitionName;
        this.extractPattern = extractPattern;


        lastStatus = 1;
        failureRetryInterval = 0;


    }

    public void setAgent(HTTPDataCollectorAgent agent) {
        this.agent = agent;
    }

    @Override
    public String getHashKey() {
        // Gives note, url and definitionName joined by colons. buildKey builds the same shape from
        // a row's strIpAddr, strURL and strHTTPCommandNickName columns, so an element and its row
        // give equal keys when the values match.
        return note + ":" + url + ":" + definitionName;
    }

    public static String buildKey(HashMap<String, String> row) {
        return row.get("strIpAddr") + ":" + row.get("strURL")
               + ":" + row.get("strHTTPCommandNickName");
    }

    @Override
    public String getWhereClause() {
        // The hash key is escaped as well, because it embeds note and url.
        return " strMonitoringMethod = 'HTTP' AND strIpAddr = '" + escapeLiteral(note) + "'"
                + " AND strHashKey = '" + escapeLiteral(this.getHashKey()) + "'";
    }

    private static String escapeLiteral(String value) {
        // String.valueOf turns null into the text null instead of throwing. Each single quote is
        // doubled, so it's becomes it''s.
        return String.valueOf(value).replace("'", "''");
    }


    /**
     * Passes the shared fields to the parent update. It then compares each HTTP-specific field,
     * overwriting it and setting the inherited changed flag whenever it differs; poll later reads
     * that flag.
     */
    public void updateFrom(Integer objectId,
            String note,
            String name,
            String url,
            String authUser,
            String authPassword,
            Integer port,
            String httpMethod,
            String postData,
            String monitorMode,
            Integer frequency,
            Integer startMonitoringTime,
            Integer stopMonitoringTime,
            Integer timeout,
            Integer retryCount,
            String conditionGroupName,
            Integer dailyStatusChangeLimit,
            String definitionName,
            String extractPattern) {

        // The parent method handles the basic setting of the following fields and merge logic. 
        super.update(objectId, name, timeout, retryCount, frequency, startMonitoringTime, stopMonitoringTime, conditionGroupName, dailyStatusChangeLimit, null);


            // Check for changes from update attributes
            if (this.objectId.compareTo(objectId) != 0) {
                this.objectId = objectId;
                changed = true;
            }

            if (this.note.compareTo(note) != 0) {
                this.note = note;
                changed = true;
            }
            // A field that is still null always counts as changed and takes the new value.
            if (this.url==null || this.url.compareTo(url) != 0) {
                this.url = url;
                changed = true;
            }
            if (this.authUser==null || this.authUser.compareTo(authUser) != 0) {
                this.authUser = authUser;
                changed = true;
            }
            if (this.authPassword==null || this.authPassword.compareTo(authPassword) != 0) {
                this.authPassword = authPassword;
                changed = true;
            }
            if (this.port == null || this.port.compareTo(port) != 0) {
                this.port = port;
                changed = true;
            }
            if (this.httpMethod == null || this.httpMethod.compareTo(httpMethod) != 0) {
                this.httpMethod = httpMethod;
                changed = true;
            }
            if (this.postData == null || this.postData.compareTo(postData) != 0) {
                this.postData = postData;
                changed = true;
            }
            if (this.monitorMode == null || this.monitorMode.compareTo(monitorMode) != 0) {
                this.monitorMode = monitorMode;
                changed = true;
            }
            if (this.definitionName == null || this.definitionName.compareTo(definitionName) != 0) {
                this.definitionName = definitionName;
                changed = true;
            }
            if (this.extractPattern == null || this.extractPattern.compareTo(extractPattern) != 0) {
                this.extractPattern = extractPattern;
                changed = true;
            }

    }

    @Override
    public void poll(List<String> statements, Connection databaseConnection, DataCollectorServer server, HashMap<String, HashMap<String, String>> originalValues, String status) {
        // Status rows are saved only after updateFrom has flagged a change. The statements list,
        // connection and originalValues go through unchanged to the parent with the HTTP tag and
        // note.
        if (changed) {
            super.saveStatus(statements, databaseConnection, server, "HTTP", this.note, originalValues, status);
        }

    }

    @Override
    public String serialize() {
        // Produces the parent's fields followed by the ten HTTP fields, each ended by ###, except
        // extractPattern, which comes last with no trailing separator. Null string fields come out
        // as the text null.
        StringBuffer sb = new StringBuffer();

        sb.append(super.serialize());

        sb.append(note + "###");
        sb.append(url + "###");
        sb.append(authUser + "###");
        sb.append(authPassword + "###");
        sb.append(port.toString() + "###");
        sb.append(httpMethod + "###");
        sb.append(postData + "###");
        sb.append(monitorMode + "###");
        sb.append(definitionName + "###");
        sb.append(extractPattern);

        return sb.toString();
    }


    @Override
    public void handleMessage(String msg) {
        // The -1 limit keeps trailing empty pieces, so an empty extractPattern still yields all 20
        // pieces.
        String[] pieces = msg.split("###", -1);
        if (pieces.length ==  20) {
            // The parent reads the leading pieces; this method reads pieces 10 to 19 itself.
            super.loadFromFields(pieces);
            note = pieces[10];
            url = pieces[11];
            authUser = pieces[12];
            authPassword = pieces[13];
            // Throws NumberFormatException when the port piece is not a decimal integer.
            port = Integer.parseInt(pieces[14]);
            httpMethod = pieces[15];
            postData = pieces[16];
            monitorMode = pieces[17];
            definitionName = pieces[18];
            extractPattern = pieces[19];
        } else {
            // With a wrong count nothing is loaded, and every existing field keeps its value.
            System.out.println("HTTPMonitoredElement::Invalid number of parameters given:" + pieces.length + " The number expected is 20.");
        }
    }


    /**
     * Records the poll time and counts the completed cycle.
     */
    @Override
    public void setLastPollTime(Long timeTaken) {
        super.setLastPollTime(timeTaken);

        // cycle counts completed polls and appears in both the change event and the cycle log
        // event.
        this.cycle++;
    }


        /**
         * Status rules: a null lastValue gives Down; a value with no previousValue gives Up; two
         * differing values give Changed, with both carried base64-encoded; two equal values leave
         * UnKnown. An event is returned only when this status differs from the stored one, which
         * is then replaced. For example, values a then b yield Changed, and a later run that
         * repeats b yields UnKnown. OnlyLog mode always returns null.
         */
        public String createChangeEvent() {


            if (monitorMode.compareToIgnoreCase("OnlyMonitor") == 0
                         || monitorMode.compareToIgnoreCase("MonitorAndLog") == 0) {
                String jEvent = null;
                String propertyName = "JILROY_ChangeStatus";
                String netStatus = "UnKnown";
                String propertyExtraValues = "";
                 // now determine the status from the current and previous values.
                if (this.lastValue == null) {
                    netStatus = "Down";
                } else {
                    if (this.previousValue == null) {
                        netStatus = "Up";
                    }
                    else if (this.lastValue !=null && this.previousValue != null && this.lastValue.compareTo(this.previousValue)!=0) {
                        netStatus = "Changed"; 
                        // Any newlines in the base64 output are removed, so each encoded value
                        // stays on one line.
                        propertyExtraValues = propertyExtraValues + "<Field>" 
                           + "\t<Value>" + StringUtils.replace(Base64Codec.encode(this.lastValue), "\n","") + "</Value>"
                           + "\t<PreviousValue>" + StringUtils.replace(Base64Codec.encode(this.previousValue), "\n","") + "</PreviousValue>"
                           + "</Field>";
                    }
                }
                if (this.status.compareToIgnoreCase(netStatus) != 0) {
                    // Comma-joined payload fields: the HTTP tag, id, note, name, old status, new
                    // status, poll time, cycle, current epoch second, definition, url, user, and
                    // finally the Changed field XML or an empty string.
                    String prop = "HTTP," + this.objectId.toString() + "," + this.note
                           + "," + this.name + "," + this.status + "," + netStatus
                           + "," + (lastPollTime).toString() + "," + this.cycle.toString()
                           + "," + ((int) (System.currentTimeMillis() / 1000)) + "," + this.definitionName
                           + "," + this.url + "," + this.authUser + "," + propertyExtraValues;

                    XmlEvent xevent = new XmlEvent(propertyName, prop);

                    jEvent = xevent.toXml();
                    // The stored status changes only when an event is emitted, so identical repeat
                    // calls return null.
                    this.status = netStatus;
                }
                return jEvent;
            }
            else {
                return null;
            }

        }
        /*
         * Builds the cycle log event when the monitoring mode includes logging.
         */
        @Override
        public String getExtraInfo() {
            String xmlText = null;
            if (monitorMode.compareToIgnoreCase("OnlyLog") == 0
                    || monitorMode.compareToIgnoreCase("MonitorAndLog") == 0) {

            String categoryName = "HTTPCycleInfo";
            // Base64 of lastValue with newlines removed. After any successful execute, lastValue
            // is at least an empty string.
            String subNodeType = "<Value>" + StringUtils.replace(Base64Codec.encode(this.lastValue), "\n","") + "</Value>";

            // SampleTime is the current epoch second. lSendTime and lRecvTime carry the inherited
            // startTime and elapsedTime values.
            String xmlData = "<root>"
                    + "\t<Type>HTTP</Type>"
                    + "\t<DefinitionEntryName>" + definitionName  + "</DefinitionEntryName>"
                    + "\t<SampleTime>" + ((int) (System.currentTimeMillis() / 1000)) + "</SampleTime>"
                    + "\t<HashKey>" + this.getHashKey()  + "</HashKey>"
                    + "\t<nObjectId>" + this.objectId.toString() + "</nObjectId>"
                    + "\t<strIpAddr>" + this.note + "</strIpAddr>"
                    + "\t<nCyclesCount>" + cycle.toString() + "</nCyclesCount>"
                    + "\t<lSendTime>" + startTime.toString() + "</lSendTime>"
                    + "\t<lRecvTime>" + elapsedTime.toString() + "</lRecvTime>"
                    + subNodeType
                    + "</root>";

                XmlEvent event = new XmlEvent(categoryName, xmlData);
                xmlText = event.toXml();
            }

            return xmlText;
    }
    
    @Override
    public void execute() {


        // Calls agent.addCompleted before any work, so agent must already be set by setAgent.
        agent.addCompleted(this);        
        lastStartTime = System.currentTimeMillis();
        Boolean error = false;
        String result = null;

        // make a back up in case current value has no value
        String tmpStrValue = lastValue;
        // Cleared so that a failure anywhere below leaves null, the Down marker. The saved copy
        // becomes previousValue only when the run succeeds.
        lastValue = null;

        try {
            String url = buildUrl();
            if (url.toUpperCase().indexOf("file://".toUpperCase()) == 0) {
                String file = url.substring("file://".length());
                agent.logger.info("Processing File::" + file);
                result = FileTools.readString(file);
            } else {
                URI uri = new URI(url);

                // Only the http scheme is fetched over the network. Other schemes, https included,
                // reach the exception below and end as a failed run.
                if (uri.getScheme().compareToIgnoreCase("HTTP") == 0) {

                      URL urlObj = new URL(url);

                      String host = urlObj.getHost();
                      Integer portNode = urlObj.getPort();
                      // URL.getPort returns -1 when the URL names no port, so 80 is used.
                      if (portNode == -1) {
                          portNode = 80;
                      }
                      SimpleHTTPClient h = new SimpleHTTPClient(host,portNode);
                      // Basic credentials are set whenever authUser is non-null, even when it is
                      // empty.
                      if( authUser != null){
                            h.setAuthentication(SimpleHTTPClient.AuthPolicy.BASIC,authUser,authPassword,"");
                      }
                       Object response = null;
                       String responseStr = null;
                       
                       try {
                            if (this.httpMethod.compareToIgnoreCase("GET") == 0) {
                                String urlGet = url;
                                if (postData != null && postData.length() > 0 && StringUtils.isBlank(postData) == false && postData.compareToIgnoreCase("(null)") != 0) {
                                    urlGet = urlGet + "?" + postData;
                                }
                                agent.logger.info("Processing GET ON URL::" + urlGet);
                                responseStr = h.fetchString(urlGet);
                            }

                            // A method other than GET or POST leaves responseStr null; below, that
                            // becomes an empty lastValue rather than a failure.
                            if (this.httpMethod.compareToIgnoreCase("POST") == 0) {

                                agent.logger.info("Processing POST ON URL::" + url + " Data:" + postData);
                                response = h.postTextForBody(url,postData);
                                responseStr = (response == null) ? null : response.toString();
                            }
                       }
                       catch (Exception iex) {
                           throw iex;
                       }
                      result = responseStr;

                } else {
                    throw new Exception("Unsupported URL scheme: " + uri.getScheme());
                }
            }



            lastValue = "";
            // Extraction needs both a usable pattern and a non-empty body. The first match becomes
            // the value, or an empty string if nothing matches; for example, the pattern \d+ on
            // load 42 ok gives 42.
            if (this.extractPattern != null && this.extractPattern.length() > 0 && StringUtils.isBlank(this.extractPattern) == false && this.extractPattern.compareToIgnoreCase("NONE") != 0 && result != null && result.length() > 0) {
                Pattern p = Pattern.compile(extractPattern);
                Matcher m = p.matcher(result);
                if (m.find()) {
                    lastValue = m.group();
                }
            } else {                
                lastValue = result;
            }

            // Turning null into an empty string keeps a successful fetch with no body distinct
            // from a failure.
            if (lastValue == null) {
                lastValue = "";
            }
            if (lastValue != null) {
                // Reached only when the run succeeds, so previousValue takes the value from before
                // this run.
                previousValue = tmpStrValue;
            }

         }
        catch (Throwable ex) {
            error = true;
            ExceptionFormatter.logTrace(ex, agent.logger);
        }

        // Set whether the run succeeded or failed.
        lastEndTime = System.currentTimeMillis();

         // Any earlier result for this element is removed before this one is added.
         agent.removeResult(this);
        agent.addResult((RowSetHandler) this);
 

  }


    private String buildUrl() {
        String newUrl = StringUtils.replace(url, "@IP_ADDR@", note);
        newUrl = StringUtils.replace(newUrl, "@PORT@", port.toString());
        return newUrl;
    }

    @Override
    public void abort() {

    }

    @Override
    public void setActive(Boolean act) {
        this.running = act;
    }
    @Override
    public Boolean isActive() {
        return running;
    }

    @Override
    public Long getStartTime() {
        return lastStartTime;
    }

    @Override
    public Long getEndTime() {
        return this.lastEndTime;
    }

    @Override
    public void clearTimes() {
        // Resets both times to 0 rather than null, so getStartTime and getEndTime return 0 until
        // the next execute.
        lastStartTime = 0L;
        lastEndTime = 0L;
    }

    @Override
    public String getElementType() {
        return "getname() not yet implemented.";
    }


}
