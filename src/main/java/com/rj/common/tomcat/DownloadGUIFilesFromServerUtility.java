/*
 * Command-line client that fetches GUI files from the server servlet and installs them under a
 * local root directory. A caller constructs it with a config path, calls loadConfig to set up
 * logging, the root directory, the server URL and the servlet path, then requestGuiFiles, which
 * posts a DownloadGUIFiles request and hands each FileToUpdate entry to updateFile. updateFile
 * writes the decoded bytes after moving any existing file at that path under the temp folder, and
 * skips paths that resolve outside the root. main runs this sequence and then applies the dynamic
 * parameter mapping when its file is present.
 */
package com.rj.common.tomcat;

import com.prisator.Base64Codec;
import com.prisator.ExceptionFormatter;
import com.prisator.IniDocumentLoader;
import com.prisator.IniFile;
import com.prisator.StringUtils;
import com.rj.common.apache.abstraction.SimpleHTTPClient;
import com.rj.common.io.ChangeDynamicParms;
import com.rj.common.io.FileTools;
import com.rj.common.io.PathUtils;
import com.rj.common.logger.LogConfigurator;
import com.app.common.swing.DbConnectionConfig;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * Requests the GUI files from the servlet with a POST form and writes the
 * base64 decoded contents below the root directory, moving the previous
 * files, where there are any, into the temp folder.
 *
 */
public class DownloadGUIFilesFromServerUtility {

    String configPath = null;
    public java.util.logging.Logger logger;
    Document config = null;
    String rootDir = null;
    String servletPath = null;
    String placeholder = null;
    String logName = null;
    IniFile connectionInfo = null;
    DbConnectionConfig serverLink = null;
    

    public DownloadGUIFilesFromServerUtility(String strConfigPath) {
        this.configPath=strConfigPath;
    }
    /**
     * Must run before requestGuiFiles: it sets logger, rootDir, serverLink and servletPath, all of
     * which the later calls read. The log section name defaults to gui.log and must exist in the
     * config or get(0) throws; the level defaults to FINEST.
     */
    public void loadConfig()
    {
      // ************** Load the configuration document*******************
      config = IniDocumentLoader.loadIniDocument(configPath);
      //********** Get Log outputs
      this.logName=config.getValue("LogName","gui.log");
      XmlElement logNode=config.findElements(logName).get(0);
      Document logInfo=logNode.toDocument(config);
      
      String verboseLevel=config.getValue("Verbose","FINEST");
      new LogConfigurator(logInfo);
      logger=Logger.getLogger(logName);
      LogConfigurator.setLevelRecursive(logger, verboseLevel);

      
      rootDir=config.getValue("RootDir",(String) null);
      String strConnectionInfoPath=config.getValue("ConnectionInfoPath",(String) null);
      // Without ConnectionInfoPath, serverLink stays null and requestGuiFiles throws when it reads
      // the URL.
      if (strConnectionInfoPath !=null)
      {
        this.connectionInfo=new IniFile(strConnectionInfoPath);
        serverLink= new DbConnectionConfig (connectionInfo);
      }
      servletPath=config.getValue("ServletPath",(String) null);
      
    }
    public void requestGuiFiles()
    {
        // Has the shape doPost expects, with DownloadGUIFiles as the command it accepts without
        // credentials.
        String strXml="<Root>"+
         "\t<strCommand>DownloadGUIFiles</strCommand>"+
                  "\t<strData></strData></Root>";

        // URL and servlet path are joined with nothing between them, so any separating slash must
        // be part of one of the two values.
        String strUpdateUrl=serverLink.url+servletPath;
        SimpleHTTPClient sClient = new SimpleHTTPClient();
        String strResponse=null;
        try {
            strResponse = sClient.postForm(strUpdateUrl, "RequestXML", strXml);
            if (strResponse != null) {
                Document responseDoc = new Document(strResponse);
                // A non-zero return code is only logged and the file entries are still processed;
                // a reply without ReturnCode makes this compareTo throw, which the catch wraps.
                if (responseDoc.getValue("ReturnCode", (String) null).compareTo("0") != 0) {
                    String strErrorMssg = responseDoc.getValue("Result", (String) null);
                    logger.info("HTTP Server Error:" + strErrorMssg);
                }
                ArrayList<XmlElement> fileList = responseDoc.findElements("FileToUpdate");
                for (XmlElement fileNode : fileList) {
                    updateFile(fileNode.getValue("RelativePath", (String) null), fileNode.getValue("Data", (String) null));
                }
            }
        } catch (Exception e) {
            ExceptionFormatter.logTrace(e, logger);
            // Logged first, then rethrown unchecked so main prints it.
            throw new RuntimeException(e);
        }
        
        

    }
    /**
     * Update target file with source string (strData).
     * @param strRelativePath
     * @param strData
     * @throws IOException 
     */
    public void updateFile(String strRelativePath,String strData) throws IOException{
            // Entries whose path or data is null, empty or the literal text null are skipped
            // without logging.
            if ((strRelativePath==null)|| (strRelativePath.compareTo("")==0)|| (strRelativePath.compareToIgnoreCase("null")==0) || (strData==null) || (strData.compareTo("")==0)|| (strData.compareToIgnoreCase("null")==0))
            {
                return;
            }
            String strPath=PathUtils.normalizePath(rootDir+strRelativePath);
            // The backup copy goes under rootDir/temp at the same relative path with '..'
            // sequences replaced.
            String strSourceFile=PathUtils.normalizePath(rootDir+"/temp/"+StringUtils.replace(strRelativePath,"..",""));
            // Canonical paths resolve '..' and symbolic links, so a relative path such as
            // /../other/x.txt that leaves rootDir is logged and skipped.
            if (!isInsideDir(new File(rootDir == null ? "" : rootDir), new File(strPath)))
            {
                if (logger != null)
                {
                    logger.info("Skipping file outside the root directory:" + strRelativePath);
                }
                return;
            }
            File srcFile=new File(strPath);
            File sourceFile=new File(strSourceFile);
            // Creates missing parent directories for the target; an existing file is moved to its
            // backup path before the new bytes are written.
            srcFile.getParentFile().mkdirs();
            if (srcFile.exists())
            {
                sourceFile.getParentFile().mkdirs();
                FileTools.moveFile(srcFile, sourceFile);
            }
            FileTools.writeBytes(strPath, Base64Codec.decode(strData));    
    }

    private static boolean isInsideDir(File baseDir, File target) throws IOException {
        String strBase = baseDir.getCanonicalPath();
        String strTarget = target.getCanonicalPath();
        // The trailing separator keeps a sibling such as /app2 from matching the base /app.
        String strPrefix = strBase.endsWith(File.separator) ? strBase : strBase + File.separator;
        return strTarget.equals(strBase) || strTarget.startsWith(strPrefix);
    }
    public static void main(String[] args) {
        if (args.length!=1)
        {
            System.out.println("Format:DownloadGUIFilesFromServerUtility Config.xml ");
        }
        else
        {
            try {

                String configPath = args[0];
                DownloadGUIFilesFromServerUtility dl = new DownloadGUIFilesFromServerUtility(configPath);
                dl.loadConfig();
                dl.requestGuiFiles();
                //***** Now process the dynamic params mapping file
                File confFile = new File(PathUtils.normalizePath(dl.rootDir + "/conf/ChangeDynamicParmsCommon.xml"));
                if (confFile.exists()) {
                    String[] arParams = new String[2];
                    arParams[0] = confFile.getAbsolutePath();
                    arParams[1] = dl.rootDir;
                    ChangeDynamicParms.main(arParams);
                }
                //*****************************************************
                System.out.println("Download GUI files completed.");
            } catch (Throwable T) {
                // Any failure, including wrapped download errors, is printed with its trace and
                // main returns normally.
                System.err.println(ExceptionFormatter.formatTrace(T));
            }
        }
    }
}
