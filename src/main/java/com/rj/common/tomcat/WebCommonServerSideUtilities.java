/*
 * Web front end for reports: on GET it runs the inherited servlet initialization, resolves the
 * caller's role from a login cookie when credential checks are on, takes the report action from a
 * request cookie or the configured default, and returns an HTML page built from templates under
 * the tomcat folder beside rootDir. A static PanelManager, created after the first connection,
 * supplies the report form whose input fields and query results fill the template's placeholders.
 */
package com.rj.common.tomcat;

import com.prisator.BaseForm;
import com.prisator.ExceptionFormatter;
import com.prisator.PanelManager;
import com.prisator.StringUtils;
import com.prisator.UserCredentials;
import com.rj.common.io.FileTools;
import com.rj.common.io.PathUtils;
import com.rj.common.web.WebRequestUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebCommonServerSideUtilities extends CommonServerSideUtilities {
     /**
      * Shared by all instances and built once, on the first afterConnect after the class loads.
      */
     static PanelManager reportRegistry = null;

    @Override
    public void afterConnect(Connection conn) {
        // Keeps the parent's setup, which runs on every initialize.
        super.afterConnect(conn);
        if (reportRegistry == null) {
            reportRegistry =new  PanelManager(null, null, config,logger);
        }

    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Stays Default when credential checks are off or no credentials were set.
        String strRole="Default";
        Connection conn = null;
        String strConfigFile = this.getServletContext().getInitParameter("APP_CONFIG_FILE");

        response.setContentType("text/html");
        response.setHeader("Expires", "0");

        PrintWriter writer =null;
        writer = response.getWriter();
        try {
            // Clears credentials a reused request thread may still hold from an earlier request,
            // so a GET without checks falls back to the Default role.
            authenticator.remove();
            conn = this.initialize(strConfigFile);
            Cookie loginCookie = WebRequestUtils.findCookie(request.getCookies(), "jilroy_login");
            String strLogin = (loginCookie != null) ? loginCookie.getValue() : null;
            // The login cookie value may be null here; UserCredentials receives it as is.
            if (this.checkCredentials)
                authenticator.set(new UserCredentials(strLogin, conn));
            if (authenticator.get()!=null)
               strRole=authenticator.get().role;
            Cookie reqCookie=WebRequestUtils.findCookie(request.getCookies(), "jilroy_request");
            String strWebAction=null;
            String strQueryString="";
            if (reqCookie !=null)
            {
               strQueryString=reqCookie.getValue();
               
               // The request cookie holds a query string whose request_type entry is the action,
               // e.g. sales,daily for report id sales and query type daily.
               HashMap<String, String> parmMap = WebRequestUtils.parseQueryString(strQueryString);
               strWebAction=parmMap.get("request_type");
            }
            // Falls back to OnLoadWebAction, or to an empty action, which yields the bare
            // template.
            if ((strWebAction==null)|| (strWebAction.length()==0))
               strWebAction=config.getValue("OnLoadWebAction","");

            String strWebPage = buildReportPage(conn, strRole, strWebAction,strQueryString);
            writer.write(strWebPage);
            
            
        } catch (Throwable e) {
            // The trace text returned by logTrace becomes the page body.
            writer.write(ExceptionFormatter.logTrace(e,Logger.getLogger("web.serverside.log")));
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    Logger.getLogger("web.serverside.log").warning(e.toString());
                }
            }
        }

    }
    // *****************************************************************

    @Override
    public String handleCommand(Connection conn, String strCommand, String strData) {
        String strReturn="Command not found.";
        int i=0;

 
        return strReturn;
    }
    // *******************************************************************

    public String buildReportPage(Connection conn,String strRole,String strWebAction,String strQueryString) {
        String strReportId="";
        String[] arQueryParms=StringUtils.split(strWebAction,",");
        
        String strQueryType="";
        String strLinesLimit="";
        //************ You must have 2 parms receiveds
        if (arQueryParms.length==2)
        {
            strReportId=arQueryParms[0];
            strQueryType=arQueryParms[1];
        }
        String strTemplate="";
        File rootDirFile=new File(rootDir);
        // Both templates are read from tomcat/jilroy under the parent of rootDir, not under
        // rootDir itself.
        strTemplate=FileTools.readString(PathUtils.normalizePath(rootDirFile.getParent()+"/tomcat/jilroy/report_template.htm"));
        String strPageHeader = FileTools.readString(PathUtils.normalizePath(rootDirFile.getParent()+"/tomcat/jilroy/page_head.inc"));
        strTemplate=StringUtils.replace(strTemplate,"[ReportType]",strQueryType);
        strTemplate = StringUtils.replace(strTemplate, "[Role]", strRole);
        strTemplate=StringUtils.replace(strTemplate,"[page_head.inc]",strPageHeader);
        
        if ((strReportId!=null)&& (strReportId.length()>0)&&(strQueryType!=null)&&(strQueryType.length()>0))
        {
           // An unknown report id leaves the input and result placeholders in the page unreplaced.
           BaseForm reportPanelClass=reportRegistry.getPanel(strReportId);
           if (reportPanelClass !=null)
           {
              String strInputFieldsHtml= reportPanelClass.getQueryText();
              HashMap parmMap=WebRequestUtils.parseQueryString(strQueryString);
              // *** Now process the web query and build the Xml to pass to getQueryXml
              String strInputFieldsXml="<Data>\n";
              strInputFieldsXml+="\t<LinesLimit>"+(String)parmMap.get("linelimit")+"</LinesLimit>\n";
              strInputFieldsXml+="\t<QueryType>"+strQueryType+"</QueryType>\n";
              strInputFieldsXml+=reportPanelClass.buildFieldXmlFromMap(parmMap);
              strInputFieldsXml+="</Data>\n";
              // *********************************************************
              String strResultHtml=this.getQueryXml(conn, strInputFieldsXml,"HTML");
              strTemplate = StringUtils.replace(strTemplate, "[InputFieldsHTML]", strInputFieldsHtml);
              strTemplate = StringUtils.replace(strTemplate, "[ResultsHTML]", strResultHtml);
               
           }
           
        }
        return strTemplate;
        
        
    }
}
