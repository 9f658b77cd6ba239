/*
 * Base servlet for an XML-over-HTTP command interface: doPost reads the RequestXML parameter,
 * initializes logging and a database connection from a configuration shared by all instances,
 * checks the product license and, when enabled, the caller's credentials, then passes the command
 * to the subclass's handleCommand. The reply is an XML document with ReturnCode 0 or -1 and a
 * Result element. Subclasses supply afterConnect, which runs after each initialization, and
 * handleCommand. The configuration document, the connection pool and the license state are static,
 * and the pool is created lazily and rebuilt when it yields no valid connection.
 */
package com.rj.common.tomcat;

import com.prisator.ApplicationException;
import com.prisator.ExceptionFormatter;
import com.prisator.IniDocumentLoader;
import com.prisator.UserCredentials;
import com.rj.common.CommonApiJni;
import com.repository.common.database.SqlHelper;
import com.rj.common.database.pool.ConnectionPool;
import com.rj.common.io.PathUtils;
import com.rj.common.logger.LogConfigurator;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractServerSideUtilities extends HttpServlet {

    public static ConnectionPool connectionPool = null;
    /**
     * 0 means the license files must be checked on the next request, 1 means the last check
     * passed; doPost resets it to 0 every 100 requests.
     */
    private static Integer licenseValid = 0;
    private static Integer requestCount = 0;
    /**
     * Monitor for createConnection; as a static field it is the same object for every servlet
     * instance.
     */
    final static Boolean poolLock=true;
    public String dbVendor;
    /**
     * Set by checkLicense on failure; doPost reads it to choose the return code.
     */
    Boolean requestFailed = false;
    public static Document config = null;
    public Logger logger;
    Logger auxLogger;
    String reservedText;
    public String rootDir;
    public String configFilePath;
    String driverManagerClass;
    String driverName;
    String driverUser;
    String driverPassword;
    Integer reapDelayMs;
    Integer staleTimeoutMs;
    Integer poolSize;
    Boolean checkCredentials=false;
    // Each request thread holds the credentials it was sent, so concurrent requests keep their own role
    ThreadLocal<UserCredentials> authenticator = new ThreadLocal<UserCredentials>();
    HashMap<String, String> authParams = new HashMap<String, String>();

    /**
     * Runs on every request: the configuration is loaded once per JVM, but logging is
     * reconfigured, pool settings are re-read and afterConnect is called each time. Returns a
     * connection the caller must close.
     */
    public Connection initialize(String strConfigFile) {
        this.configFilePath = strConfigFile;
        Connection conn = null;
        if (config == null) {
            config = IniDocumentLoader.loadIniDocument(strConfigFile);
        }
        // ************** Get the log info Node*******************
        LogManager.getLogManager().reset();
        // get(0) throws when the configuration has no such section, so a missing log or DataBase
        // section fails every request.
        XmlElement logNode = config.findElements("web.serverside.log").get(0);
        new LogConfigurator(logNode.toDocument(config));
        logger = Logger.getLogger("web.serverside.log");

        // ************** Get the database info Node*******************
        XmlElement connectionNode = config.findElements("DataBase").get(0);
        Document conInfo = connectionNode.toDocument(config);

        // ***************** Now make the connection*************
        driverManagerClass = conInfo.getValue("strDriverManager");
        driverName = conInfo.getValue("strDriverName");
        driverUser = conInfo.getValue("strDriverUser");
        driverPassword = conInfo.getValue("strDriverPassword", "");
        // Defaults when keys are absent: reap delay 10000 ms, stale timeout 1000 ms, at most 150
        // connections.
        reapDelayMs = conInfo.getInt("ReapDelayMs", 10000);
        staleTimeoutMs = conInfo.getInt("StaleTimeoutMs", 1000);
        poolSize = conInfo.getInt("PoolSize", 150);

        dbVendor = SqlHelper.detectProduct(this.driverManagerClass);
        this.rootDir = config.getValue("RootDir");

        //********************* Get Authentication Type Information
        dbVendor = SqlHelper.detectProduct(this.driverManagerClass);
        checkCredentials=config.getBoolean("isCheckCredentials",false);
        // Static, so the most recently loaded value applies to every UserCredentials; null when
        // the key is absent.
        UserCredentials.internalPassword=config.getValue("InternalServicePassword",(String)null);
        conn = createConnection();
        afterConnect(conn);

        logger.info("CommonServerSide::Initialization completed successfully");
        return conn;
    }

    public abstract void afterConnect(Connection conn);

    public void closeConnection(Connection conn) {
        try {
            if (conn != null) {
                conn.close();
                conn = null;
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * First tries the existing pool under the shared lock; if that yields nothing usable after
     * validation, the old pool is finalized and a new one is built from the fields initialize
     * reads, so initialize must have run first. Throws ApplicationException when even a fresh pool
     * yields no connection.
     */
    public Connection createConnection() {
        Connection conn = null;

        synchronized(poolLock)
        {
        if (connectionPool != null) {
            conn = connectionPool.connect(ConnectionPool.POOL_URL,null);
            conn = SqlHelper.validateOrReconnect(conn,(Document) null);
        }
        if (conn == null) {
            if (connectionPool != null) {
                connectionPool.finalize();
            }
            connectionPool = new ConnectionPool(driverName,driverManagerClass, driverUser, driverPassword, reapDelayMs, staleTimeoutMs, poolSize);
            conn = connectionPool.connect(ConnectionPool.POOL_URL,null);
            conn = SqlHelper.validateOrReconnect(conn,(Document) null);
        }
        }

        if (conn == null) {
            throw new ApplicationException("No free SQL Connection was found.");
        }
        return conn;

    }

    public abstract String handleCommand(Connection conn, String strCommand, String strData);

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        PrintWriter writer = null;
        Connection conn = null;
        String strConfigFile = this.getServletContext().getInitParameter("APP_CONFIG_FILE");

        response.setContentType("text/xml");
        response.setHeader("Expires", "0");
        // Force a new license check every 100 requests
        if (requestCount>=100)
        {
            licenseValid=0;
            requestCount=0;
        }
        requestCount= requestCount + 1;
        writer = response.getWriter();

        // The opening element is written before any processing, so every branch below leaves the
        // closing element to the end of the method.
        writer.println("<root>");
        String strXml = request.getParameter("RequestXML");
        if (strXml != null) {
            try {
                String strResult = "";
                String strCommand = "";
                requestFailed = false;
                Document requestDoc = new Document(strXml);
                // A request without strCommand makes get(0) throw, which the catch turns into a -1
                // reply.
                strCommand = requestDoc.findElements("strCommand").get(0).getText();
                XmlElement dataNode = requestDoc.findElements("strData").get(0);
                String strData = requestDoc.getValue("strData", "");
                conn = this.initialize(strConfigFile);
                // ****************** Get License Info*************
                strResult = this.checkLicense();
                // ************************************************
                if ((!requestFailed) || (strCommand.compareToIgnoreCase("getPrintFileInfo") == 0)|| (strCommand.compareToIgnoreCase("Login") == 0)) {
                    requestFailed = false;
                    //********* check credentials if enabled ************
                    if (checkCredentials) {
                        // DownloadGUIFiles skips the credentials check, so the GUI file download
                        // utility can fetch files without sending a Credentials element.
                        if (strCommand.compareToIgnoreCase("DownloadGUIFiles") != 0) {
                            ArrayList<XmlElement> credList = requestDoc.findElements("Credentials");
                            XmlElement credentialsNode = null;
                            if (credList.size() > 0) {
                                credentialsNode = credList.get(0);
                            }
                            if (credentialsNode == null) {
                                throw new ApplicationException("Invalid credentials supplied.");
                            }
                            // Stored per thread so the command handler can consult this caller's
                            // credentials; checkPermission then decides whether the command is
                            // allowed.
                            authenticator.set(new UserCredentials(credentialsNode.toDocument(requestDoc), conn));
                            authenticator.get().checkPermission(strCommand, authParams);
                        }
                    }
                    //******************************************************************
                    logger.finer("Processing request:" + strCommand + " with data:" + strData);
                    strResult = handleCommand(conn, strCommand, strData);
                    logger.finer("DoPost:: result returned:"+strResult);
                }

                // A failed license check sets requestFailed, giving ReturnCode -1 with the license
                // message as Result.
                if (requestFailed) {

                    writer.println("<ReturnCode>-1</ReturnCode>");
                    writer.println("<Result>" + strResult + "</Result>");

                } else {
                    writer.println("<ReturnCode>0</ReturnCode>");
                    writer.println("<Result>" + strResult + "</Result>");
                    Logger.getLogger("web.serverside.log").info("CommonServerSideUtilities::operation completed successfully");
                }
                this.closeConnection(conn);

            } catch (Throwable e) {
                writer.println("<ReturnCode>-1</ReturnCode>");
                // Credential failures get a fixed message without a trace and are not logged;
                // every other error returns its formatted trace inside CDATA and logs it.
                if (e.toString().indexOf("Invalid credentials supplied") > -1) {
                    writer.println("<Result><![CDATA[Invalid credentials supplied.]]></Result>");
                } else {
                    writer.println("<Result><![CDATA[" + ExceptionFormatter.formatTrace(e) + "]]></Result>");
                    ExceptionFormatter.logTrace(e, Logger.getLogger("web.serverside.log"));
                }
            }
        } else {
            writer.println("<ReturnCode>-1</ReturnCode>");
            writer.println("<Result>No XML request recieved </Result>");
        }

        writer.println("</root>");

        // Closes the connection on the error path, where closeConnection was skipped; errors from
        // closing are ignored.
        if (conn != null) {
            try {
                conn.close();
                conn = null;
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Consults the license files only while licenseValid is 0; each comma-separated name in
     * strMainProductName is checked as a file under rootDir/conf, and a nonzero result counts as
     * valid. The licenseValid value left by the loop decides the reply.
     */
    private String checkLicense() {
        String strProdNames = "";
        Boolean blnReturn = true;
        if (licenseValid == 0) {
            strProdNames = config.getValue("strMainProductName", (String) null);
            // A missing strMainProductName key leaves strProdNames null and makes this split
            // throw.
            String[] arProdNames=strProdNames.split(",");
            for (String strprodNameLoop:arProdNames)
            {
                Integer nResult = CommonApiJni.CommoncheckLicenseFile(PathUtils.normalizePath(rootDir + "/conf/" + strprodNameLoop), "ALL#OEM#CHECKIT");
                if (nResult == 0) {
                    blnReturn = false;
                    licenseValid = 0;
                    
                } else {
                    licenseValid = 1;
                }    
            }
            
        }

        if (licenseValid == 0) {
            requestFailed = true;
            return "Invalid License file";
        } else {
            return "";
        }
    }

    /**
     * Records the message with empty data.
     */
    public void logServiceMessage(Connection conn, String strType, String strMessage) {
        this.insertServiceMessage(conn, strType, strMessage, "");
    }

    /**
     * The message time is Unix seconds. Single quotes in the message become double quotes, while
     * in type and data they are doubled; a null type or data is written as the text null inside
     * quotes.
     */
    public void insertServiceMessage(Connection connection, String strType, String strMessage, String strData) {
        Integer nMessageTime = (int) (System.currentTimeMillis() / 1000);
        String strMsg = strMessage.replaceAll("'", "\"");
        // Escape quotes so the values stay inside their SQL literals
        String strSafeType = strType == null ? null : strType.replace("'", "''");
        String strSafeData = strData == null ? null : strData.replace("'", "''");
        String strSql = "INSERT INTO tblServiceMessages (";
        strSql += "\tstrType, ";
        strSql += "\tstrMessage, ";
        strSql += "\tstrData, ";
        strSql += "\tnMessageTime ";
        strSql += ") Values (";
        strSql += "\t'" + strSafeType + "', ";
        strSql += "\t'" + strMsg + "', ";
        strSql += "\t'" + strSafeData + "', ";
        strSql += "\t " + nMessageTime.toString() + ")";
        SqlHelper.executeQuery(connection, strSql, SqlHelper.QueryKind.NonQuery);
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
