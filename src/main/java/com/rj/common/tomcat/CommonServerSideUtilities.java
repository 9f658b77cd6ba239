/*
 * Dispatches text commands from a client to server-side handlers. handleCommand compares the
 * command name, ignoring case, against a long run of separate if blocks; each block that matches
 * sets fFound and builds a string result, and a name that matches nothing ends in
 * ApplicationException 11003. checkLicense reads named SQL templates from XML files into the
 * static sqlQueries map, and buildSqlQuery and getQueryByIdXml then add filters, ids and row
 * limits to them. The map commands share two static objects built on first use: viewGenerators,
 * the generator definitions under conf/viewgenerators, and mapManager, the loaded views;
 * ensureViewGenerators and ensureMapManager create them, and most commands lock or acquire them
 * around their work and release them after success and in a catch before rethrowing. The other
 * blocks read and write configuration, table definition and temp files under rootDir, edit user,
 * job, permission, event and repository rows, and render or export RRD graph data.
 */
package com.rj.common.tomcat;

import com.prisator.ApplicationException;
import com.prisator.Base64Codec;
import com.prisator.DiagramLink;
import com.prisator.EventActionList;
import com.prisator.EventLogEntry;
import com.prisator.ExceptionFormatter;
import com.prisator.JobScheduler;
import com.prisator.ListUtils;
import com.prisator.MapSymbol;
import com.prisator.MapViewManager;
import com.prisator.Md5Hasher;
import com.prisator.StringUtils;
import com.prisator.SymbolMap;
import com.prisator.TimeUtils;
import com.prisator.XmlParameters;
import com.rj.common.CommonApiJni;
import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;
import com.repository.common.database.SqlHelper.QueryKind;
import com.repository.common.database.TableField;
import com.rj.common.io.FileUtils;
import com.rj.common.io.FileTools;
import com.rj.common.io.PathUtils;
import com.rj.common.mapping.generator.ColorRangeMap;
import com.rj.common.mapping.generator.SingleSymbolGenerator;
import com.rj.common.mapping.generator.StateColorMappingGenerator;
import com.rj.common.mapping.generator.SymbolPairGenerator;
import com.rj.common.mapping.generator.ViewGeneratorFile;
import com.rj.common.mapping.generator.ViewGenerators;
import com.rj.common.rrd.RRDUtilities;
import com.rj.common.rrd.RrdDatasourceDef;
import com.rj.common.rrd.RrdDefinition;
import com.rj.common.rrd.RrdDefinitionRegistry;
import com.rj.common.xml.XmlUtils;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.awt.image.BufferedImage;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import lombok.SneakyThrows;

import org.rrd4j.core.RrdDb;
import org.rrd4j.graph.RrdGraph;
import org.rrd4j.graph.RrdGraphDef;

/**
 * The config, logger, rootDir, authenticator, authParams, checkCredentials and dbVendor members
 * used throughout are not declared here, so they come from AbstractServerSideUtilities. The three
 * static fields are shared by every instance, so whatever one instance loads or resets is seen by
 * all of them.
 */
public class CommonServerSideUtilities extends AbstractServerSideUtilities {
    /**
     * Set from SQLQueriesPath in afterConnect before checkLicense reads it. checkLicense lists
     * every file under this path recursively and parses each one as a query file.
     */
    String sqlQueriesPath = null;
    /**
     * Shared by all instances. A null value means the generators have not been loaded, or that a
     * full RefreshMapGeneratorTree has dropped them. ensureViewGenerators rebuilds them from disk
     * on the next map generator command.
     */
    static ViewGenerators viewGenerators = null;
    /**
     * Shared by all instances. A full RefreshMapTree sets it back to null, and ensureMapManager
     * rebuilds it on the next map command, syncing symbol states from the database first.
     */
    static MapViewManager mapManager = null;
    /**
     * Read from the SchedulerId setting in afterConnect, with 1 as the fallback.
     * GenerateViewOffline passes it to JobScheduler.addJob when it queues a job.
     */
    public Integer schedulerId = null;
    /**
     * Maps a query name to its SQL text. Because the map is static and checkLicense only creates
     * it when it is null, a reload replaces entries whose names are still in the files and keeps
     * entries whose names have been removed.
     */
    static HashMap<String, String> sqlQueries = null;
    /**
     * Written as the Layout element of the Root listing in getMapItemsXml, next to backgroundImage
     * in the BackgroundImage element.
     */
    String layoutName = null;
    String backgroundImage = null;
    /**
     * Passed to the ViewGenerators constructor. Since viewGenerators is static, only the flag of
     * the instance that builds it takes effect.
     */
    Boolean removeDeletedMapSymbols = false;


    /**
     * Runs once a connection is available. It reads the scheduler id and the query path, loads the
     * shared query map if no instance has loaded it yet, registers permission tags for several
     * commands, and reads the symbol removal flag.
     */
    @Override
    public void afterConnect(Connection con) {
        //Get the scheduler id

        schedulerId = this.config.getInt("SchedulerId", 1);

        // Must be assigned before the checkLicense call below, which lists the query files under
        // this path.
        this.sqlQueriesPath = this.config.getValue("SQLQueriesPath", (String)null);
        Boolean Found = false;

        // Only the first instance to connect loads the queries. Later instances reuse the static
        // map unless ReloadInternalBlocks reloads it.
        if (sqlQueries == null)
            this.checkLicense();

        //Add the function parameter requirements
        this.authParams.put("isResponsive", "@ALL@");
        // authParams maps a command name to a tag. The RRD blocks and the query methods pass this
        // map to authenticator.checkPermission when checkCredentials is set.
        this.authParams.put("getPrintFileInfo", "@ALL@");
        this.authParams.put("getVersionInfo", "@ALL@");
        this.authParams.put("RRDGraph", "RRD");
        this.authParams.put("GetRRDDbTypes", "RRD");
        this.authParams.put("GetRRDDbList", "RRD");
        this.authParams.put("getQuery", "@SPECIFIC@");
        this.authParams.put("getQueryById", "@SPECIFIC@");

        // Read after checkLicense, so it is only in place for view generators this instance builds
        // later through ensureViewGenerators.
        this.removeDeletedMapSymbols = this.config.getBoolean("RemoveDeletedMapSymbols", false);
    }


    /********************************************************************
     * Loads the named SQL queries from the files found under the SQL queries path
     *******************************************************************/
    public void checkLicense()
    {
        // The map is created only when absent, so repeated calls merge into the existing map
        // instead of starting over.
        if (sqlQueries == null)
            sqlQueries = new HashMap<String, String>();
        String strLastProduct = null;

        // Each file found under sqlQueriesPath is parsed as an XML document. The same map is
        // filled from all of them, so when two files use the same query name, the file processed
        // later wins.
        ArrayList<File> files = FileUtils.listFilesRecursive(sqlQueriesPath, true);
        for (File file : files)
        {
            logger.finest("CommonServerSideUtilities::Processing SQLQuery file:" + file.getAbsolutePath());
            Document xmldoc = new Document(file);
            // Taking get(0) requires every query file to hold at least one SQLQueries element.
            XmlElement queries = xmldoc.findElements("SQLQueries").get(0);
            // Every SQLQuery element in the document is read, wherever it sits. Its Name becomes
            // the key and its Command becomes the SQL template used by buildSqlQuery and
            // getQueryByIdXml.
            for (XmlElement query : xmldoc.findElements("SQLQuery"))
            {
                String strName = query.getValue(xmldoc, "Name", (String)null);
                String strCommand = query.getValue(xmldoc, "Command", (String)null);
                sqlQueries.put(strName, strCommand);
            }

        }
    }


    /********************************************************************
     * The main function that handles the actual command
     *
     * @param con - a connection to the metadata db
     * @param strCommand - a command to process
     * @param strData - the input data for the command (XML format)
     * @return - The results for the command (XML format)
     *******************************************************************/
    @Override
    @SneakyThrows
    public String handleCommand(Connection con, String strCommand, String strData)
    {
        // The command blocks are separate ifs, not an else-if chain, so every comparison runs.
        // fFound records whether any block matched, and the check at the end throws when none did.
        Boolean fFound = false;
        // This text is returned as it is by a block that sets fFound but never assigns a result,
        // for example deleteDbTable when the definition file gives no table name.
        String strResult = "Command not found."; //Placeholder - will hold command results
        //Handle login
        if (strCommand.compareToIgnoreCase("Login") == 0)
        {
            fFound = true;
            // Login only reports the role of the user the authenticator holds for this request, in
            // the form Role=<role>.
            strResult = "Role=" + this.authenticator.get().role;
        }

        //Handle all base commands:
        if (strCommand.compareToIgnoreCase("isResponsive") == 0)
        {
            fFound = true;
            strResult = "The System is responsive";
        }
        if (strCommand.compareToIgnoreCase("ReloadInternalBlocks") == 0)
        {
            fFound = true;
            this.checkLicense();
            strResult = "Reload completed";
        }
        if (strCommand.compareToIgnoreCase("getMD5ofFile") == 0)
        {
            fFound = true;
            // Any ".." anywhere in the name is rejected. strData is then appended directly to
            // rootDir, so it is a path relative to that root.
            if (strData.indexOf("..") > -1)
                throw new ApplicationException("CommonServerSideUtilities::Process", 11005,
                    "CommonServerSideUtilities:No '..' is allowed in file name:" + strData);
            // Reads the whole file into memory and returns the MD5 digest of its bytes as a hex
            // string.
            strResult = StringUtils.toHexString(Md5Hasher.digest(FileTools.readBytes(this.rootDir + strData)));
        }

        if (strCommand.compareToIgnoreCase("getFileInBase64") == 0)
        {
            fFound = true;
            if (strData.indexOf("..") > -1)
                throw new ApplicationException("CommonServerSideUtilities::Process", 11005,
                    "CommonServerSideUtilities:No '..' is allowed in file name:" + strData);
            // Returns the raw file bytes Base64-encoded, without a file name or wrapper element.
            strResult = Base64Codec.encode(FileTools.readBytes(this.rootDir +  strData));
        }

        //Handle case of AddUsers or UpdateUsers
        if (strCommand.compareToIgnoreCase("AddUser") == 0 || strCommand.compareToIgnoreCase("UpdateUser") == 0)
        {
            fFound = true;
            //Get values for User and password
            Document xmldoc = new Document(strData);
            // The three values come from the request XML and are passed to parameterised
            // statements unchanged, so the client supplies the password already in the form stored
            // in tblUsers.
            String strUser = xmldoc.getValue("strUserName", (String)null);
            String strPassword = xmldoc.getValue("strPassword", (String)null);
            String strRole = xmldoc.getValue("strRole", (String)null);

            //Verify that user is not already in the database
            Boolean fSkipUserAdd = false;
            // Four outcomes: an existing user with UpdateUser is updated; an existing user with
            // AddUser gets "already exists"; a missing user with UpdateUser gets "does not exist";
            // a missing user with AddUser is inserted. fSkipUserAdd is set in the first three, so
            // only the last reaches the insert.
            if (queryHasRows(con, "SELECT strUser FROM tblUsers WHERE strUser = ?", strUser))
            {
                //Handle the update case
                if (strCommand.compareToIgnoreCase("UpdateUser") == 0)
                {
                    // The client sends the Base64 MD5 of the literal "nullpassword" to mean the
                    // password is unchanged. When strPassword equals that value, only the role is
                    // updated; any other value also replaces the stored password.
                    fSkipUserAdd = true; //Do not insert the user, update only
                    //Check if admin wants to update password - the nullpassword pass is a place holder for the actual user's password
                    if (Base64Codec.encode(Md5Hasher.digest("nullpassword".getBytes())).compareTo(strPassword) != 0)
                        executeStatement(con, "UPDATE tblUsers SET strPassword = ?, strRole = ? WHERE strUser = ?",
                                         strPassword, strRole, strUser);
                    else
                        executeStatement(con, "UPDATE tblUsers SET strRole = ? WHERE strUser = ?",
                                         strRole, strUser);
                    strResult = "User Updated";
                }
                else
                {
                    fSkipUserAdd = true;
                    strResult = "Request failed: User already exists";
                }
            }
            else
            {
                //Handle update case - do not update a non-existent uer
                if (strCommand.compareToIgnoreCase("UpdateUser") == 0)
                {
                    fSkipUserAdd = true;
                    strResult = "Request failed: User does not exist";
                }
            }
            //Enter user to DB
            if (! fSkipUserAdd)
            {
                // Reached only when AddUser names a user that queryHasRows did not find.
                executeStatement(con, "INSERT INTO tblUsers (strUser, strPassword, strRole) Values (?, ?, ?)",
                    strUser, strPassword, strRole);
                strResult = "User Added";
            }
        }

        if (strCommand.compareToIgnoreCase("RefreshMapGeneratorTree") == 0)
        {
            fFound = true;
            //Read data
            String strId = strData;

            // When the generators were never loaded there is nothing to refresh, and the command
            // only returns an empty result.
            if (viewGenerators != null)
            {
                //Lock view generators
                viewGenerators.lock();
                //Entry is for single object:
                if (strId.compareToIgnoreCase("null") != 0 && strId.compareToIgnoreCase("Root") != 0)
                {
                    try
                    {
                        // Only the first colon-separated part, the view generator id, is used; any
                        // symbol part after it is ignored.
                        String vals[] = StringUtils.split(strId, ":");
                        ViewGeneratorFile viewGeneratorFile = viewGenerators.generatorsById.get(vals[0]);
                        if (viewGeneratorFile != null)
                        {
                            // The old entries are removed under the old root uuid and name before
                            // the file is parsed again. If the reloaded file changed its name, no
                            // entry is left under the old name.
                            viewGenerators.generatorsById.remove(viewGeneratorFile.rootSymbol.uuid);
                            viewGenerators.generatorsByName.remove(viewGeneratorFile.rootSymbol.name);
                            //Reload the view generator file
                            File file = viewGeneratorFile.file;
                            // Parses the same file on disk again, so edits made to the file
                            // outside this process show up in the tree.
                            ViewGeneratorFile updatedViewGeneratorFile = new ViewGeneratorFile(viewGenerators, file);
                            viewGenerators.generatorsById.put(updatedViewGeneratorFile.rootSymbol.uuid, updatedViewGeneratorFile);
                            viewGenerators.generatorsByName.put(updatedViewGeneratorFile.rootSymbol.name, updatedViewGeneratorFile);
                        }
                    }
                    catch (Exception ex)
                    {
                        // Releases the lock before rethrowing. The success path unlocks after the
                        // try, so each path unlocks once.
                        viewGenerators.unlock();
                        throw ex;
                    }
                    //Release view generators
                    viewGenerators.unlock();
                }
                else //refresh entire tree
                {
                    // Clearing the static reference makes the next ensureViewGenerators call
                    // rebuild every generator from conf/viewgenerators.
                    viewGenerators = null; //reset and let it reload next time it is needed
                }
            }

            // The refresh has no payload; the client is expected to ask for children again.
            strResult = "";
        }
        //Handle case of get the map generator item immediate children
        if (strCommand.compareToIgnoreCase("GetMapGeneratorChild") == 0)
        {
            fFound = true;
            String strResultTmp = "";

            //Load view generators
            ensureViewGenerators(con);

            // Passing a null list makes getViewGeneratorItemsXml return only the immediate
            // children of strData, which can be Root, Root:<relative dir> or
            // <viewId>:<symbolUuid>.
            try
            {
                //Lock view generators
                viewGenerators.lock();
                //Get the xml for the immediate children
                strResult = this.getViewGeneratorItemsXml(null, strData);
            }
            catch (Exception ex)
            {
                viewGenerators.unlock();
                throw ex;
            }
            //Release view generators
            viewGenerators.unlock();
        }

        if (strCommand.compareToIgnoreCase("BlowMapGeneratorTree") == 0)
        {
            fFound = true;
            strResult = "";

            //Load view generators
            ensureViewGenerators(con);

            try
            {
                //Lock view generators
                viewGenerators.lock();
                String strParentId = strData;

                //create map item for loop check
                HashMap<String, Integer> BladeSeen = new HashMap<String, Integer>();

                ArrayList<String> LookForChildren = new ArrayList<String>();
                BladeSeen.put(strParentId, 1);

                LookForChildren.add(strParentId);

                while(LookForChildren.size() > 0)
                {
                    ArrayList<String> NewChildren = new ArrayList<String>();
                    // A breadth-first walk. The front id is removed, getViewGeneratorItemsXml
                    // appends its items to the result and fills NewChildren with their ids, and
                    // those ids are queued for later rounds until the queue is empty.
                    String BladeName = LookForChildren.remove(0);
                    strResult += this.getViewGeneratorItemsXml(NewChildren, BladeName);
                    for (String strNewId : NewChildren)
                    {
                        if (! BladeSeen.containsKey(strNewId))
                            LookForChildren.add(strNewId);
                    }
                }
            }
            catch (Exception ex)
            {
                viewGenerators.unlock();
                throw ex;
            }
            //Release view generators
            viewGenerators.unlock();

        }

        if (strCommand.compareToIgnoreCase("GetMapGeneratorProperties") == 0)
        {
            fFound = true;
            String strResultTmp = "";

            //Load view generators
            ensureViewGenerators(con);

            try
            {
                //Lock view generators
                viewGenerators.lock();
                //Entry is for single object:
                String strFullName = strData;
                // Expects <viewId>:<symbolUuid>. Either part failing to resolve throws, and the
                // catch below unlocks before rethrowing.
                String vals[] = StringUtils.split(strFullName, ":");
                ViewGeneratorFile viewGeneratorFile = viewGenerators.generatorsById.get(vals[0]);
                if (viewGeneratorFile == null)
                    throw new ApplicationException("Invalid View Generator Id was given:" + strFullName);
                com.rj.common.mapping.generator.MapSymbol symbolGenerator = viewGeneratorFile.symbolsByUuid.get(vals[1]);
                if (symbolGenerator == null)
                    throw new ApplicationException("Invalid Symbol Generator Id was given:" + strFullName);
                // Returns every property of the symbol generator as an XmlParameters document;
                // SaveMapGeneratorProperties accepts the same form.
                HashMap<String, String> params = symbolGenerator.toMap();
                strResult = strResultTmp + XmlParameters.toXml(params);
            }
            catch (Exception ex)
            {
                viewGenerators.unlock();
                throw ex;
            }
            //Release view generators
            viewGenerators.unlock();
        }

        if (strCommand.compareToIgnoreCase("GenerateView") == 0 || strCommand.compareToIgnoreCase("GenerateViewByName") == 0)
        {
            fFound = true;
            String strResultTmp = "";

            //Load view generators
            ensureViewGenerators(con);

            try
            {
                //Lock view generators
                viewGenerators.lock();
                ViewGeneratorFile viewGeneratorFile = null;
                // GenerateView finds the file by the id before the first colon. GenerateViewByName
                // uses the whole strData as the key into generatorsByName.
                if (strCommand.compareToIgnoreCase("GenerateView") == 0)
                {
                    //Entry is for single object:
                    String strId = strData;
                    String vals[] = StringUtils.split(strData, ":");
                    viewGeneratorFile = viewGenerators.generatorsById.get(vals[0]);
                }
                else
                {
                    //Entry is for full relative path to view generator:
                    viewGeneratorFile = viewGenerators.generatorsByName.get(strData);
                }
                if (viewGeneratorFile != null)
                {
                    // Clears the mappings the generator kept from its last run before the views
                    // are regenerated.
                    viewGeneratorFile.clearMappings();

                    //Load the map manager
                    ensureMapManager(con);

                    // The map view is regenerated only when a manager exists and the file has a
                    // root symbol; otherwise the view is still reported as generated.
                    if (mapManager != null && viewGeneratorFile.rootSymbol != null)
                    {
                        //Reload:
                        mapManager.loadViews(viewGeneratorFile.rootSymbol.uuid);
                        SymbolMap symbolMap = mapManager.viewGenerators.get(viewGeneratorFile.rootSymbol.uuid);
                        //Apply the monitoring status
                        if (symbolMap != null)
                        {
                            // The cast requires a view generator root to be a
                            // StateColorMappingGenerator; its stateColorMappingFile selects the
                            // colour map used below.
                            StateColorMappingGenerator stateGenerator = (StateColorMappingGenerator)viewGeneratorFile.rootSymbol;
                            logger.finer("GenerateView:: setting state for view:" + symbolMap.rootSymbol.name + " after generation");

                            // The order matters. States in tblMapSymbols are first synced with the
                            // monitoring status for this view, then the view is loaded again so
                            // its symbols carry those states, and only then is generateAll run
                            // with the view's colour map.
                            this.loadViewsFromDb(con, viewGeneratorFile.rootSymbol.uuid);
                            mapManager.loadViews(viewGeneratorFile.rootSymbol.uuid);
                            // The colour map is looked up in mapFiles by the normalised mapping
                            // file path; the same lookup is used by SetState and getSymbolColor.
                            mapManager.viewGenerators.get(viewGeneratorFile.rootSymbol.uuid).generateAll(viewGenerators.mapFiles.get(PathUtils.normalizePath(stateGenerator.stateColorMappingFile)));
                        }
                    }
                    // Also returned when the view had no SymbolMap; only a missing generator file
                    // gives "Requested View not found".
                    strResult = "View was generated";
                }
                else
                {
                    strResult = "Requested View not found";
                }
            }
            catch (Exception ex)
            {
                viewGenerators.unlock();
                throw ex;
            }
            //Release view generators
            viewGenerators.unlock();
        }

        if (strCommand.compareToIgnoreCase("NewViewGenerator") == 0)
        {
            fFound = true;
            strResult = "";
            //Load view generators
            ensureViewGenerators(con);

            try
            {
                //Lock view generators
                viewGenerators.lock();
                //Read data
                String viewName = strData;
                // Rejects any ".." in the name, so the new file stays inside conf/viewgenerators,
                // where the name may still include subdirectories.
                if (strData.indexOf("..") > -1)
                    throw new ApplicationException("CommonServerSideUtilities::Process", 11005,
                        "CommonServerSideUtilities:No '..' is allowed in file name:" + strData);
                // An existing file is reported in the result text instead of being overwritten; on
                // success the result stays empty.
                File file = new File(this.rootDir + "/conf/viewgenerators/" + strData);
                if (file.exists())
                    strResult = "Error::View:" + file.getAbsolutePath() + " already exists.";
                else
                    viewGenerators.addFile(file);
            }
            catch (Exception ex)
            {
                viewGenerators.unlock();
                throw ex;
            }
            //Release view generators
            viewGenerators.unlock();
        }

        if (strCommand.compareToIgnoreCase("SaveMapGeneratorProperties") == 0)
        {
            fFound = true;
            com.rj.common.mapping.generator.MapSymbol symbolGenerator = null;
            ViewGeneratorFile viewGeneratorFile = null;
            Boolean fSaveError = false;
            strResult = "Save Completed Successfully.";

            //Load view generators
            ensureViewGenerators(con);

            //Lock view generators
            viewGenerators.lock();
            try
            {
                //Read data
                String[] vals = null;
                HashMap<String, String> parameters = new HashMap<String, String>();
                Document xmldoc = new Document(strData);
                // ItemName carries <viewId>:<symbolUuid>. The remaining fields are read as one
                // parameter map and hold the new property values, including strType.
                String strItemName = xmldoc.getValue("ItemName", "");
                parameters = XmlParameters.getParameters(xmldoc);

                //Validate input vs viewGenerators
                vals = StringUtils.split(strItemName, ":");
                // A missing view or symbol generator is reported in the result text, not thrown,
                // and the lock is still released after the try.
                viewGeneratorFile = viewGenerators.generatorsById.get(vals[0]);
                if (viewGeneratorFile == null)
                {
                    fSaveError = true;
                    strResult = "View Generator of requested element was not found. Do refresh to tree list.";
                }
                if (! fSaveError)
                {
                    symbolGenerator = viewGeneratorFile.symbolsByUuid.get(vals[1]);
                    if (symbolGenerator == null)
                    {
                        fSaveError = true;
                        strResult = "The Symbol generator element was not found. Do refresh to tree list.";
                    }
                }
                if (! fSaveError)
                {
                    // A different strType, compared ignoring case, makes replaceSymbol swap in a
                    // generator of the new type; the same type only reloads the properties in
                    // place from the map.
                    if (parameters.get("strType").compareToIgnoreCase(symbolGenerator.type) != 0)
                        viewGeneratorFile.replaceSymbol(symbolGenerator, parameters.get("strType"));
                    else
                        symbolGenerator.loadFromMap(parameters);
                    // Every accepted change is written back to the generator file at once, so the
                    // file on disk matches the tree in memory.
                    viewGeneratorFile.saveToFile();
                }
            }
            catch (Exception ex)
            {
                viewGenerators.unlock();
                throw ex;
            }
            //Release view generators
            viewGenerators.unlock();
        }

        if (strCommand.compareToIgnoreCase("NewSymbolGenerator") == 0 || strCommand.compareToIgnoreCase("NewLinkGenerator") == 0)
        {
            fFound = true;
            strResult = "";
            //Load view generators
            ensureViewGenerators(con);

            try
            {
                //Lock view generators
                viewGenerators.lock();
                //Read data
                Document xmldoc = new Document(strData);
                //Get type of generator
                String generatorName = xmldoc.getValue("strGeneratorName", "No Name");
                // strParentID is <viewId>:<symbolUuid> of the node that will own the new
                // generator.
                String[] vals = StringUtils.split(xmldoc.getValue("strParentID", ""), ":");
                ViewGeneratorFile viewGeneratorFile = viewGenerators.generatorsById.get(vals[0]);
                if (viewGeneratorFile != null)
                {
                    // The parent must exist, and hasNoChildNamed must accept the requested name
                    // among its children; otherwise an error string is returned and nothing is
                    // changed.
                    com.rj.common.mapping.generator.MapSymbol parentGen = viewGeneratorFile.symbolsByUuid.get(vals[1]);
                    if (parentGen != null)
                    {
                        //Verify that name is unique from it's other siblings
                        if (! viewGeneratorFile.hasNoChildNamed(parentGen, generatorName))
                        {
                            strResult = "Error:Name supplied is not unique";
                        }
                        else
                        {
                            //Generate
                            com.rj.common.mapping.generator.MapSymbol symbolGenerator = null;
                            HashMap<String, String> generatorsParams = null;
                            //New image generator
                            if (strCommand.compareToIgnoreCase("newSymbolGenerator") == 0)
                            {
                                // The outer condition admits only these two command names,
                                // ignoring case, so exactly one of the two parameter sets is built
                                // and symbolGenerator is never null when loadFromMap runs. The
                                // symbol form makes a Container with a random UUID and -1
                                // positions.
                                generatorsParams = new HashMap<String, String>();
                                generatorsParams.put("strUUID", UUID.randomUUID().toString());
                                generatorsParams.put("strViewUUID", viewGeneratorFile.rootSymbol.uuid);
                                generatorsParams.put("strParentUUID", parentGen.uuid);
                                generatorsParams.put("strName", generatorName);
                                generatorsParams.put("strType", "Container");
                                generatorsParams.put("strState", "");
                                generatorsParams.put("strDescription", null);
                                generatorsParams.put("strLabel", "");
                                generatorsParams.put("strIconName", null);
                                generatorsParams.put("strBackgroundImage", null);
                                generatorsParams.put("strLayout", null);
                                generatorsParams.put("nXpos", "-1");
                                generatorsParams.put("nYpos", "-1");
                                symbolGenerator = new SingleSymbolGenerator(viewGeneratorFile);
                            }
                            if (strCommand.compareToIgnoreCase("newLinkGenerator") == 0)
                            {
                                // The link form makes a LinkAll SymbolPairGenerator with a random
                                // UUID and the fixed name NewLinkGenerator.
                                generatorsParams = new HashMap<String, String>();
                                generatorsParams.put("strUUID", UUID.randomUUID().toString());
                                generatorsParams.put("strViewUUID", viewGeneratorFile.rootSymbol.uuid);
                                generatorsParams.put("strParentUUID", parentGen.uuid);
                                generatorsParams.put("strName", "NewLinkGenerator");
                                generatorsParams.put("strType", "LinkAll");
                                generatorsParams.put("strState", "");
                                generatorsParams.put("strDescription", null);
                                generatorsParams.put("strLabel", "");
                                generatorsParams.put("strBackgroundImage", null);
                                generatorsParams.put("strLayout", null);
                                symbolGenerator = new SymbolPairGenerator(viewGeneratorFile);
                            }
                            //Load the parameters for the requested mapGenarator
                            symbolGenerator.loadFromMap(generatorsParams);
                            // The new generator is registered in three places: the file's uuid
                            // index used for lookups, the parent's ordered children list used by
                            // the tree listing, and the parent's childrenByKey map whose size sets
                            // HaveChildren. The file is then saved.
                            viewGeneratorFile.symbolsByUuid.put(symbolGenerator.uuid, symbolGenerator);
                            parentGen.children.add(symbolGenerator);
                            parentGen.childrenByKey.put(symbolGenerator.uuid, symbolGenerator);
                            viewGeneratorFile.saveToFile();
                        }
                    }
                    else
                        strResult = "Error::Base symbolGenerator not found.";
                }
                else
                    strResult = "Error::Requested View not found.";
            }
            catch (Exception ex)
            {
                viewGenerators.unlock();
                throw ex;
            }
            //Release view generators
            viewGenerators.unlock();
        }

        if (strCommand.compareToIgnoreCase("PasteMapGeneratorEntry") == 0)
        {
            fFound = true;
            strResult = "Paste completed";
            //Load view generators
            ensureViewGenerators(con);

            try
            {
                //Lock view generators
                viewGenerators.lock();
                //Read data
                String vals[] = StringUtils.split(strData, "#", 3);
                // strData is <action>#<source>#<destination>, split into at most three parts. The
                // source is <viewId>:<symbolUuid>, or Root:<viewId> to copy a whole view; the
                // destination is always <viewId>:<symbolUuid>.
                ViewGeneratorFile sourceViewGeneratorFile = null;
                com.rj.common.mapping.generator.MapSymbol sourceSymbolGenerator = null;
                ViewGeneratorFile destViewGeneratorFile = null;
                com.rj.common.mapping.generator.MapSymbol destSymbolGenerator = null;
                com.rj.common.mapping.generator.MapSymbol symbolGenerator = null;
                String sourceIds[] = null;
                String sourceNodeFullName = null;
                String destParentNodeFullName = null ;
                String strActionName = vals[0];
                if (vals.length > 1)
                {
                    // Limited to two parts, so any further colons stay inside the second id.
                    sourceIds = StringUtils.split(vals[1], ":", 2);
                    //Check if view
                    if (sourceIds[0].compareTo("Root") != 0)
                    {
                        sourceViewGeneratorFile = viewGenerators.generatorsById.get(sourceIds[0]);
                        if (sourceViewGeneratorFile != null)
                        {
                            sourceSymbolGenerator = sourceViewGeneratorFile.symbolsByUuid.get(sourceIds[1]);
                        }
                    }

                    if (vals.length > 2)
                    {
                        // The destination must resolve to both a file and a symbol; the check
                        // below rejects the paste otherwise.
                        String destIds[] = StringUtils.split(vals[2], ":", 2);
                        destViewGeneratorFile = viewGenerators.generatorsById.get(destIds[0]);
                        if (destViewGeneratorFile != null)
                        {
                            destSymbolGenerator = destViewGeneratorFile.symbolsByUuid.get(destIds[1]);
                        }
                    }
                }

                // Rejects a missing action, a source that is not Root and fails to resolve, and a
                // destination that fails to resolve, all with error 11003.
                if (strActionName == null || sourceIds[0].compareToIgnoreCase("Root") != 0 && (sourceViewGeneratorFile == null || sourceSymbolGenerator == null)|| destViewGeneratorFile == null || destSymbolGenerator == null)
                    throw new ApplicationException("CommonServerSideUtilities::Process", 11003,
                        "CommonServerSideUtilities:Invalid nodes were selected. " +
                        "Retry!");

                //Paste:
                if (sourceIds[0].compareToIgnoreCase("Root") == 0) //Pasting a view:
                {
                    // A whole view can only be pasted onto a node whose type is View; copyView
                    // then builds a new generator file from the source id, and that file is saved.
                    if (destSymbolGenerator.type.compareToIgnoreCase("View") != 0)
                        throw new ApplicationException("CommonServerSideUtilities::Process", 11003,
                            "CommonServerSideUtilities:A symbol generator can not be pasted as a view!");
                    ViewGeneratorFile newViewGeneratorFile = destViewGeneratorFile.copyView(sourceIds[1]);
                    newViewGeneratorFile.saveToFile(); //Save to disk
                    if (strActionName.compareToIgnoreCase("CutMapGeneratorEntry") == 0)
                        viewGenerators.moveToTemp(destViewGeneratorFile.rootSymbol.uuid);
                }
                else
                {
                    // A single generator is cloned under the destination symbol, and the source
                    // file is saved.
                    destSymbolGenerator.cloneUnder(sourceSymbolGenerator);
                    sourceViewGeneratorFile.saveToFile();
                    if (strActionName.compareToIgnoreCase("CutMapGeneratorEntry") == 0)
                    {
                        destViewGeneratorFile.addSymbol(destSymbolGenerator);
                        destViewGeneratorFile.saveToFile();
                    }
                }
            }
            catch (Exception ex)
            {
                viewGenerators.unlock();
                throw ex;
            }
            //Release view generators
            viewGenerators.unlock();

        }

        if (strCommand.compareToIgnoreCase("LookForNonExistantSymbolIds") == 0)
        {
            fFound = true;
            //Get a list of potentials
            String vals[] = StringUtils.split(strData, " ");
            //Get existing nodeIds
            StringBuffer SQLCommand = new StringBuffer();
            // strData is a space-separated list of <viewUuid>:<symbolUuid> ids. The ids found in
            // TBLMAPSYMBOLS are collected here, and every other id is returned.
            HashMap<String, Integer> ExistingIds = new HashMap<String, Integer>();
            SQLCommand.append("SELECT strViewGeneratorUUID,strUUID FROM TBLMAPSYMBOLS WHERE ");

            Boolean SubCommandFound = false;
            for (String strId : vals)
            {
                String fieldValues[] = StringUtils.split(strId, ":");
                if (fieldValues.length == 2)
                {
                    if (SubCommandFound)
                        SQLCommand.append(" OR ");
                    SubCommandFound = true;
                    // Only tokens with exactly two parts become OR'ed conditions, with quotes
                    // escaped. A token of another shape never reaches ExistingIds, so it is always
                    // reported as non-existing.
                    SQLCommand.append(" strViewGeneratorUUID ='" + StringUtils.escapeQuotes(fieldValues[0]) + "' " + " AND strUUID = '" + StringUtils.escapeQuotes(fieldValues[1]) + "'");
                }
            }
            if (SubCommandFound)
            {
                Boolean fCloseQueryResult = true;
                QueryResult queryResult = SqlHelper.executeStatement(con, SQLCommand.toString(), QueryKind.Query, fCloseQueryResult);

                while(queryResult.next())
                {
                    ExistingIds.put(queryResult.getStringAt(1) + ":" + queryResult.getStringAt(2), 1);
                }
            }
            StringBuffer NonExistingIds = new StringBuffer();

            // Example: for "v1:s1 v1:s2" where only v1:s1 has a row, the result is "v1:s2 " with a
            // trailing space. When no token is valid, no query runs and every token is returned.
            for (String strId : vals)
            {
                if (! ExistingIds.containsKey(strId))
                    NonExistingIds.append(strId + " ");
            }
            strResult = NonExistingIds.toString();
        }

        if (strCommand.compareToIgnoreCase("SaveLayoutInformationInServer") == 0)
        {
            fFound = true;
            //Split data by lines
            String vals[] = strData.split("\n");
            //Save each line
            ArrayList<String[]> layoutData = new ArrayList<String[]>();
            // Each line is trimmed and split on "#". A two-part first line is the header
            // <layout>#<viewUuid>:<symbolUuid>; five-part lines are
            // <viewUuid>:<symbolUuid>#x#y#width#height.
            for (Integer nIndex = 0; nIndex < vals.length; nIndex++)
            {
                layoutData.add(StringUtils.trim(vals[nIndex]).split("#"));
            }
            //GetHead
            String strLayoutData[] = layoutData.get(0);
            // Only a two-part first line updates the layout of the symbol it names.
            if (strLayoutData.length == 2)
            {
                String strLayout = strLayoutData[0];
                // When position lines follow the header, the layout stored is NoLayout instead of
                // the header's value. For example "Grid#v1:s1" alone stores Grid, but adding a
                // position line stores NoLayout.
                if (layoutData.size() > 1)
                    strLayout = "NoLayout";
                String LayoutKeyVals[] = StringUtils.split(strLayoutData[1], ":");
                // Seconds since the epoch, stored as nLastUpdateTime, which getMapItemsXml
                // compares against nLastTimeChanged.
                Integer nTimeremoveFromNow = (int) (System.currentTimeMillis() / 1000L);
                SqlHelper.executeQuery(con, "UPDATE tblMapSymbols SET " +
                    " strLayout = '" + StringUtils.escapeQuotes(strLayout) + "', " +
                    " nLastUpdateTime = " + nTimeremoveFromNow.toString() +
                    " WHERE strViewGeneratorUUID = '" + StringUtils.escapeQuotes(LayoutKeyVals[0]) + "' AND strUUID = '" + StringUtils.escapeQuotes(LayoutKeyVals[1]) + "'", QueryKind.NonQuery);
            }
            //Update all symbols of the layout
            for (String[] strLine : layoutData)
            {
                // Lines with any other part count are skipped, including the two-part header.
                // Coordinates may be decimals and are cut toward zero, so 10.7 becomes 10.
                if (strLine.length == 5)
                {
                    //Line ID#Xpos#Ypos#Width#Height
                    Integer nXpos = Double.valueOf(Double.parseDouble(strLine[1])).intValue();
                    Integer nYpos = Double.valueOf(Double.parseDouble(strLine[2])).intValue();
                    Integer nWidth = Double.valueOf(Double.parseDouble(strLine[3])).intValue();
                    Integer nHeight = Double.valueOf(Double.parseDouble(strLine[4])).intValue();
                    String viewNodeIds[] = StringUtils.split(strLine[0], ":");
                    String strViewId = viewNodeIds[0];
                    String strSymbolId = viewNodeIds[1];

                    // ensureMapManager is not called here. With no manager loaded only the
                    // database is updated, and otherwise the loaded symbol is updated too.
                    SymbolMap symbolMap = mapManager != null ? mapManager.getViews().get(strViewId) : null;
                    MapSymbol mapSymbol = null;
                    if (symbolMap != null)
                    {
                        mapSymbol = symbolMap.symbolsByUuid.get(strSymbolId);
                    }

                    SqlHelper.executeQuery(con, "UPDATE tblMapSymbols SET " +
                        " nXpos = " + nXpos.toString() + "," +
                        " nYpos = " + nYpos.toString() + "," +
                        " nWidth = " + nWidth.toString() + "," +
                        " nHeight = " + nHeight.toString() +
                        " WHERE strViewGeneratorUUID = '" + StringUtils.escapeQuotes(viewNodeIds[0]) + "' AND strUUID = '" + StringUtils.escapeQuotes(viewNodeIds[1]) + "'", QueryKind.NonQuery);

                    //Keep the loaded symbol in line with the saved position
                    if (mapSymbol != null)
                    {
                        // Only the x and y positions are copied to the loaded symbol; width and
                        // height live only in the database row.
                        mapSymbol.xPos = nXpos;
                        mapSymbol.yPos = nYpos;
                    }
                }
            }
            strResult = "Update Layout information was completed.";
        }

        if (strCommand.compareToIgnoreCase("GenerateViewOffline") == 0)
        {
            fFound = true;
            String strResultTmp = "";
            //Load view generators
            ensureViewGenerators(con);

            try
            {
                //Lock view generators
                viewGenerators.lock();
                //get command
                String strId = strData;
                String vals[] = StringUtils.split(strData, ":");
                ViewGeneratorFile viewGeneratorFile = viewGenerators.generatorsById.get(vals[0]);
                if (viewGeneratorFile != null)
                {
                    Integer nUniqueId = null;
                    String strDescription = "GUI Launched:ViewGenerator for View:" + viewGeneratorFile.rootSymbol.name;
                    // Joined to rootDir with no separator of its own, so the command line is
                    // <rootDir>bin/viewgenerator <view name>.
                    String strJavaProgram = "bin/viewgenerator";
                    Integer nTimeremoveFromNow = (int) (System.currentTimeMillis() / 1000L);
                    String jobName = "ViewGenerator";
                    //Create full call with the view generator name
                    String strCommandLine = this.rootDir + strJavaProgram + " " +
                        viewGeneratorFile.rootSymbol.name;
                    // Queues the generation as a job named ViewGenerator, scheduled for the
                    // current time, on this instance's scheduler id; the generation itself does
                    // not run here.
                    JobScheduler.addJob(con,
                                    this.logger,
                                    nTimeremoveFromNow,
                                    jobName,
                                    strCommandLine,
                                    strDescription,
                                    0,
                                    "Default",
                                    this.schedulerId,
                                    true,
                                    null, null);
                    // Returns the job description so the client can show what was queued.
                    strResult = strDescription;
                }
                else
                {
                    strResult = "Requested View not found";
                }
            }
            catch (Exception ex)
            {
                viewGenerators.unlock();
                throw ex;
            }
            //Release view generators
            viewGenerators.unlock();
        }

        if (strCommand.compareToIgnoreCase("DeleteViewGenerator") == 0)
        {
            fFound = true;
            strResult = "";
            //Load view generators and the map manager
            ensureMapManager(con);

            try
            {
                //Lock view generators
                viewGenerators.lock();
                //Read data
                String[] vals = StringUtils.split(strData, ":");
                // Only the view generator id before the first colon is used; moveToTemp takes the
                // whole generator by that id.
                viewGenerators.moveToTemp(vals[0]);
            }
            catch (Exception ex)
            {
                viewGenerators.unlock();
                throw ex;
            }
            //Release view generators
            viewGenerators.unlock();
        }

        if (strCommand.compareToIgnoreCase("DeleteSymbolGenerator") == 0)
        {
            fFound = true;
            Boolean fDeleteError = false;
            String[] vals = null;
            com.rj.common.mapping.generator.MapSymbol symbolGenerator = null;
            ViewGeneratorFile viewGeneratorFile = null;
            strResult = "";
            //Load view generators and the map manager
            ensureMapManager(con);

            try
            {
                //Lock view generators
                viewGenerators.lock();
                //Read data
                vals = StringUtils.split(strData, ":");

                //Validate input vs viewGenerators
                viewGeneratorFile = viewGenerators.generatorsById.get(vals[0]);
                if (viewGeneratorFile == null)
                {
                    fDeleteError = true;
                    strResult = "View Generator of requested element was not found. Do refresh to tree list.";
                }
                if (! fDeleteError)
                {
                    symbolGenerator = viewGeneratorFile.symbolsByUuid.get(vals[1]);
                    if (symbolGenerator == null)
                    {
                        fDeleteError = true;
                        strResult = "The Symbol generator element was not found. Do refresh to tree list.";
                    }
                }
                // The subtree is deleted through the owning generator of the symbol, so the
                // parent's child collections are updated; the file is then saved.
                if (! fDeleteError)
                {
                    //Execute delete of the required symbol generator through its owner
                    ((com.rj.common.mapping.generator.MapSymbol) symbolGenerator.getOwner()).deleteSubtree(symbolGenerator);
                    viewGeneratorFile.saveToFile();
                }
            }
            catch (Exception ex)
            {
                viewGenerators.unlock();
                throw ex;
            }
            //Release view generators
            viewGenerators.unlock();
        }

        if (strCommand.compareToIgnoreCase("RefreshMapTree") == 0)
        {
            // Called before the branch so a manager exists for the single-view reload below.
            ensureMapManager(con);
            fFound = true;
            //Read data
            String strId = strData;

            // Any other value is <viewUuid>[:...]; only the view part is used to reload that
            // view's symbols.
            if (strId.compareToIgnoreCase("null") != 0 && strId.compareToIgnoreCase("Root") != 0)
            {

                //Entry is for single object:
                String vals[] = StringUtils.split(strId, ":");
                if (vals != null && vals.length > 0)
                {
                    SymbolMap symbolMap = mapManager.viewGenerators.get(vals[0]);
                    if (symbolMap != null)
                    {
                        //Reload:
                        symbolMap.loadSymbols(vals[0]);
                        // Syncs stored states of that view with the monitoring status after its
                        // symbols are reloaded.
                        this.loadViewsFromDb(con, symbolMap.rootSymbol.uuid);
                    }
                }
            }
            else //refresh entire tree
            {
                // The old manager is acquired and the static reference dropped; ensureMapManager
                // builds a fresh one on the next map command.
                if (mapManager != null)
                {
                    mapManager.acquire();
                    mapManager = null; //reset and let it reload next time it is needed
                }
            }

            strResult = "";
        }

        //Handle case of get the tree item parent map id
        if (strCommand.compareToIgnoreCase("GetMapParentId") == 0)
        {
            fFound = true;
            strResult = "Error: Parent of Symbol not found";

            //Load tree views
            ensureMapManager(con);

            try
            {
                //Lock views
                mapManager.acquire();
                String fullNodeId = strData;
                // A null, "null" or "Root" id is the top of the tree and is reported as Root.
                if (fullNodeId == null || fullNodeId.compareToIgnoreCase("null") == 0 ||
                    fullNodeId.compareToIgnoreCase("Root") == 0)
                {
                    strResult = "Root";
                }
                else
                {
                    String[] values = StringUtils.split(fullNodeId, ":");
                    SymbolMap symbolMap =
                                mapManager.viewGenerators.get(values[0]);
                    if (symbolMap != null)
                    {
                        MapSymbol symbol = symbolMap.getSymbol(values[1]);

                        if (symbol != null)
                        {
                            // A symbol without a parent is reported as Root; otherwise the parent
                            // id is <viewGeneratorUuid>:<parentUuid>. If the view or the symbol is
                            // not found, the default error text stays.
                            if (symbol.parentUuid == null ||
                                symbol.parentUuid.compareToIgnoreCase("null") == 0)
                                strResult = "Root";
                            else
                                strResult = symbol.viewGeneratorUuid + ":" + symbol.parentUuid;
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                mapManager.release();
                throw ex;
            }
            //Relase tree views
            mapManager.release();
        }

        //Handle case of get the tree item immediate children
        if (strCommand.compareToIgnoreCase("GetMapChild") == 0)
        {
            fFound = true;
            String strResultTmp = "";

            //Load tree views
            ensureMapManager(con);

            // A last-change time of 0 reports every item whose lastUpdateTime or
            // lastStateChangeTime is above 0; items with both at 0 or less are skipped.
            try
            {
                //Lock views
                mapManager.acquire();
                //Get the xml at each level for children
                strResult = this.getMapItemsXml(null,
                                          strData,
                                          0);

            }
            catch (Exception ex)
            {
                mapManager.release();
                throw ex;
            }
            //Relase tree views
            mapManager.release();
        }

        //Handle case of get the updated tree items
        if (strCommand.compareToIgnoreCase("GetUpdatedMapChild") == 0)
        {
            fFound = true;
            String strResultTmp = "";

            //Load tree views
            ensureMapManager(con);

            try
            {
                //Lock views
                mapManager.acquire();
                //Get the xml for the last change requested
                Document xmldoc = new Document(strData);
                // Only items whose update or state-change time is later than nLastUpdateTime are
                // returned. For example, with nLastUpdateTime 500, a symbol changed at 400 and
                // re-coloured at 600 is included.
                strResult = this.getMapItemsXml(null,
                                     xmldoc.getValue("strMapId", ""),
                                     xmldoc.getInt("nLastUpdateTime", 0));

            }
            catch (Exception ex)
            {
                mapManager.release();
                throw ex;
            }
            //Relase tree views
            mapManager.release();
        }
        if (strCommand.compareToIgnoreCase("BlowMapTree") == 0)
        {
            fFound = true;
            String strResultTmp = "";
            StringBuffer strXMLproducts = new StringBuffer();

            //Load tree views
            ensureMapManager(con);

            try
            {
                //Lock views
                mapManager.acquire();
                String strParentId = strData;

                //create map item for loop check
                HashMap<String, Integer> BladeSeen = new HashMap<String, Integer>();

                // The same breadth-first walk as BlowMapGeneratorTree, over loaded views instead
                // of generator files, collecting every level's items into one buffer.
                ArrayList<String> LookForChildren = new ArrayList<String>();
                BladeSeen.put(strParentId, 1);
                LookForChildren.add(strParentId);

                while(LookForChildren.size() > 0)
                {
                    ArrayList<String> NewChildren = new ArrayList<String>();
                    strXMLproducts.append(this.getMapItemsXml(NewChildren, LookForChildren.remove(0), 0));
                    for (String strNewId : NewChildren)
                    {
                        if (! BladeSeen.containsKey(strNewId))
                            LookForChildren.add(strNewId);
                    }
                }
            }
            catch (Exception ex)
            {
                mapManager.release();
                throw ex;
            }
            strResult = strXMLproducts.toString();
            //Releas tree views
            mapManager.release();


        }

        if (strCommand.compareToIgnoreCase("RemoveView") == 0)
        {
            fFound = true;
            strResult = "";

            //Load tree views
            ensureMapManager(con);

            try
            {
                //Lock views
                mapManager.acquire();
                // strData is <viewUuid>:...; the view is cleared and then removed from the manager
                // under its root symbol's viewGeneratorUuid.
                String[] fullNodeIds = StringUtils.split(strData, ":");
                SymbolMap symbolMap =
                            mapManager.viewGenerators.get(fullNodeIds[0]);
                symbolMap.clearAll();
                mapManager.viewGenerators.remove(symbolMap.rootSymbol.viewGeneratorUuid);
            }
            catch (Exception ex)
            {
                mapManager.release();
                throw ex;
            }
            //Relase tree views
            mapManager.release();
        }

        if (strCommand.compareToIgnoreCase("SetState") == 0)
        {
            fFound = true;
            strResult = "";

            //Load tree views
            ensureMapManager(con);

            try
            {
                //Lock views
                mapManager.acquire();
                Document xmldoc = new Document(strData);
                // Each Entry holds strMapId as <viewUuid>:<symbolUuid> and the new strState.
                List<XmlElement> vals = xmldoc.findElements("Entry");
                for (XmlElement eleFilters : vals)
                {
                    String strMapId = eleFilters.getValue("strMapId", "");
                    String strState = eleFilters.getValue("strState", "");
                    String ids[] = StringUtils.split(strMapId, ":");
                    SymbolMap symbolMap =
                                mapManager.viewGenerators.get(ids[0]);

                    if (symbolMap != null)
                    {
                        MapSymbol symbol = symbolMap.getSymbol(ids[1]);
                        // The colour map comes from the symbol's own view generator, so views with
                        // different mapping files colour the same state differently.
                        ViewGeneratorFile viewGeneratorFile = symbol != null ? viewGenerators.generatorsById.get(symbol.viewGeneratorUuid) : null;
                        if (viewGeneratorFile != null && symbol != null)
                        {
                            StateColorMappingGenerator stateGenerator = (StateColorMappingGenerator)viewGeneratorFile.rootSymbol;
                            // An entry that fails to resolve does not stop the loop. Its error
                            // text replaces the result, so only the last error is returned, and an
                            // empty result means every entry was applied.
                            symbol.refreshState(strState, viewGenerators.mapFiles.get(PathUtils.normalizePath(stateGenerator.stateColorMappingFile)));
                        }
                        else
                            strResult = "Error: some requested Symbols or View Generators not found. Refresh view";
                    }
                    else
                        strResult = "Error:some requested Viewsb not found. Refresh view";
                }
            }
            catch (Exception ex)
            {
                mapManager.release();
                throw ex;
            }
            //Relase tree views
            mapManager.release();
        }

        if (strCommand.compareToIgnoreCase("SetStateByColorSource") == 0)
        {
            fFound = true;
            strResult = "";

            //Load tree views
            ensureMapManager(con);

            try
            {
                //Lock views
                mapManager.acquire();
                Document xmldoc = new Document(strData);
                List<XmlElement> vals = xmldoc.findElements("Entry");
                for (XmlElement eleFilters : vals)
                {
                    String strColorSource = eleFilters.getValue("strColorSource", "");
                    String strState = eleFilters.getValue("strState", "");
                    // Every symbol in every loaded view is checked for each entry, and the colour
                    // source must match exactly, case included. All matching symbols take the new
                    // state, whichever views they are in.
                    for (SymbolMap symbolMap : mapManager.viewGenerators.values())
                    {
                        for (MapSymbol symbol : symbolMap.symbolsByUuid.values())
                        {
                            if (symbol.colorSource != null &&
                                symbol.colorSource.compareTo(strColorSource) == 0)
                            {
                                ViewGeneratorFile viewGeneratorFile = viewGenerators.generatorsById.get(symbol.viewGeneratorUuid);
                                if (viewGeneratorFile != null)
                                {
                                    StateColorMappingGenerator stateGenerator = (StateColorMappingGenerator)viewGeneratorFile.rootSymbol;
                                    logger.finest("SetStateByColorSource:setting color of node with color source:" + strColorSource + " to state:" + strState + " existing state:" + symbol.state);
                                    symbol.refreshState(strState, viewGenerators.mapFiles.get(PathUtils.normalizePath(stateGenerator.stateColorMappingFile)));
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                mapManager.release();
                throw ex;
            }
            //Relase tree views
            mapManager.release();
        }

        if (strCommand.compareToIgnoreCase("getProvisioningFileName") == 0)
        {
            fFound = true;
            // The provisioning commands all use <rootDir>/conf/provisioning.csv; names and data go
            // to the client Base64-encoded.
            File Provisioning = new File(PathUtils.normalizePath(this.rootDir + "/conf/provisioning.csv"));
            //Get path
            strResult = Base64Codec.encode(Provisioning.getAbsolutePath());
        }

        if (strCommand.compareToIgnoreCase("getProvisioningFileData") == 0)
        {
            fFound = true;
            strResult = Base64Codec.encode(FileTools.readString(new File(PathUtils.normalizePath(this.rootDir + "/conf/provisioning.csv")).getAbsolutePath()));
        }

        if (strCommand.compareToIgnoreCase("SaveProvisioningFileData") == 0)
        {
            fFound = true;
            // The client sends the whole new content Base64-encoded, and it replaces the file
            // completely.
            FileTools.writeString(PathUtils.normalizePath(this.rootDir + "/conf/provisioning.csv"), Base64Codec.decodeToString(strData));
            strResult = "Save completed.";
        }

        if (strCommand.compareToIgnoreCase("getPropFileName") == 0)
        {
            fFound = true;
            // The IniFile setting names the properties file; the name, read and save commands all
            // go through that value.
            String ConfigFile = this.config.getValue("IniFile", (String)null);
            File fileProperties = new File(PathUtils.normalizePath(ConfigFile));
            //Get path
            strResult = Base64Codec.encode(fileProperties.getAbsolutePath());
        }

        if (strCommand.compareToIgnoreCase("getPropFileData") == 0)
        {
            fFound = true;
            strResult = Base64Codec.encode(FileTools.readString(this.config.getValue("IniFile", (String)null)));
        }

        if (strCommand.compareToIgnoreCase("SavePropFileData") == 0)
        {
            fFound = true;
            FileTools.writeString(this.config.getValue("IniFile", (String)null), Base64Codec.decodeToString(strData));
            strResult = "Save completed.";
        }

        if (strCommand.compareToIgnoreCase("getIpIncludeListFileName") == 0)
        {
            fFound = true;
            //Get path
            strResult = Base64Codec.encode(PathUtils.normalizePath(this.rootDir + "/conf/IpIncludeListFile.txt"));
        }

        if (strCommand.compareToIgnoreCase("getIpIncludeListFileData") == 0)
        {
            fFound = true;
            strResult = Base64Codec.encode(FileTools.readString(PathUtils.normalizePath(this.rootDir + "/conf/IpIncludeListFile.txt")));
        }

        if (strCommand.compareToIgnoreCase("SaveIpIncludeListFileData") == 0)
        {
            fFound = true;
            FileTools.writeString(PathUtils.normalizePath(this.rootDir + "/conf/IpIncludeListFile.txt"), Base64Codec.decodeToString(strData));
            strResult = "Save completed.";
        }

        if (strCommand.compareToIgnoreCase("getFileData") == 0)
        {
            fFound = true;
            String strLocalResult = "";
            // strData is a configuration key, not a path. The file named by that key's value is
            // read, and its path is returned in plain text next to the Base64 content.
            String strFileName = this.config.getValue(strData, (String)null);
            strLocalResult = Base64Codec.encode(FileTools.readString(strFileName));
            strResult = "<FileName>" + strFileName + "</FileName>" +
                        "<FileData>" + strLocalResult + "</FileData>";
        }

        if (strCommand.compareToIgnoreCase("getDbFileData") == 0)
        {
            fFound = true;
            String strLocalResult = "";
            String strTableFileName = strData;
            if (strTableFileName.indexOf("..") > -1)
                throw new ApplicationException("CommonServerSideUtilities::Process", 11005,
                    "CommonServerSideUtilities:No '..' is allowed in file name:" + strTableFileName);
            // Rejects only ".."; the name is placed under conf/tables below rootDir with no
            // separator added before conf.
            strTableFileName = PathUtils.normalizePath(this.rootDir + "conf/tables/" + strTableFileName);
            strLocalResult = Base64Codec.encode(FileTools.readString(strTableFileName));
            strResult = "<FileName>" + strTableFileName + "</FileName>" +
                    "<FileData>" + strLocalResult + "</FileData>";
        }

        if (strCommand.compareToIgnoreCase("createDbFile") == 0)
        {
            fFound = true;
            String strTableName = strData;
            // Slashes, backslashes, "~" and ".." are all rejected, so the new file lands directly
            // in conf/tables.
            if (strTableName.indexOf("..") > -1 || strTableName.indexOf("/") > -1 || strTableName.indexOf("\\") > -1 || strTableName.indexOf("~") > -1)
                throw new ApplicationException("CommonServerSideUtilities::Process", 11005,
                    "CommonServerSideUtilities:No '..' is allowed in file name:" + strTableName);
            // Writes a template definition whose Name is the file name and whose Fields element is
            // empty; createDbTable refuses it until fields are filled in.
            FileTools.writeString(PathUtils.normalizePath(this.rootDir + "conf/tables/" + strTableName), "<Tables>\n" +
                            "\t<!-- " + strTableName + " table -->\n" +
                            "\t<Table>\n" +
                            "\t\t<Name>" + strTableName + "</Name>\n" +
                            "\t\t<!-- Fields format: FieldName {varchar|int} [NULL][,]  -->\n" +
                            "\t\t<!-- example: strIpAddr varchar NULL,  -->\n" +
                            "\t\t<!--          nUpdateTime int NULL,  -->\n" +
                            "\t\t<Fields>\n\n\n" +
                            "\t\t</Fields>\n" +
                            "\t</Table>\n" +
                            "</Tables>");
            strResult = "File was created";
        }

        if (strCommand.compareToIgnoreCase("createDbTable") == 0)
        {
            fFound = true;

            // strData may carry a DbTable: prefix; getDbTableFilePath strips it and resolves the
            // file under conf/tables.
            String strTableFileName = getDbTableFilePath(strData);
            HashMap<String, String> map = readTableDefinition(strTableFileName);
            String strName = map.get("Name");
            String strFields = map.get("Fields");
            // readTableDefinition returns an empty map when the file cannot be read or parsed, so
            // a missing file also ends here as an invalid definition.
            if (strName == null || strName.length() <= 0 || strFields == null || StringUtils.isBlank(strFields))
                strResult = "Invalid table definition file was supplied.";
            else
            {
                //Create definition
                SqlHelper.createTableWithColumns(con, strName, this.dbVendor, strFields);
                strResult = "Table:" + strName + " was defined.";
            }
        }

        if (strCommand.compareToIgnoreCase("deleteDbTable") == 0)
        {
            fFound = true;

            String strTableFileName = getDbTableFilePath(strData);
            HashMap<String, String> map = readTableDefinition(strTableFileName);
            String strName = map.get("Name");
            if (strName != null && strName.length() > 0)
            {
                //Delete definition
                SqlHelper.executeQuery(con, "Drop Table " + strName, QueryKind.NonQuery);
                strResult = "Table:" + strName + " was deleted.";
            }
        }

        if (strCommand.compareToIgnoreCase("updateDbTable") == 0)
        {
            fFound = true;

            String strTableFileName = getDbTableFilePath(strData);
            HashMap<String, String> map = readTableDefinition(strTableFileName);
            String strName = map.get("Name");
            String strFields = map.get("Fields");
            // Column names of the live table are compared by exact key with the upper-cased names
            // parseFieldMap produces, so the comparison relies on getColumnTypes returning names
            // in that form.
            HashMap<String, Integer> existingFields = SqlHelper.getColumnTypes(con, strName);
            if (strName != null && strName.length() > 0 && strFields != null && ! StringUtils.isBlank(strFields))
            {
                // Example: if the table has columns A and B and the file defines B and C, A is
                // dropped, and the full definition text of C is passed to addColumnSql.
                HashMap<String, String> fieldsDefinitions = parseFieldMap(strFields);
                ArrayList<String> missingFields = findMissingFields(existingFields, fieldsDefinitions);
                ArrayList<String> newFieldsDefinitions = findExtraFields(existingFields, fieldsDefinitions);
                //DROP fields
                if (missingFields.size() > 0)
                {
                    // Drops run before adds, each as its own statement; a failure partway leaves
                    // the table partly altered.
                    for (String strFieldName : missingFields)
                    {
                        strCommand = SqlHelper.dropColumnSql(this.dbVendor, strName, strFieldName);
                        SqlHelper.executeQuery(con, strCommand, QueryKind.NonQuery);
                    }
                }
                //ADD fields
                if (newFieldsDefinitions.size() > 0)
                {
                    for (String strFieldName : newFieldsDefinitions)
                    {
                        strCommand = SqlHelper.addColumnSql(this.dbVendor, strName, strFieldName);
                        SqlHelper.executeQuery(con, strCommand, QueryKind.NonQuery);
                    }
                }
                strResult = "Alter table was done for Table:" + strName;
            }
        }

        if (strCommand.compareToIgnoreCase("deleteDbFile") == 0)
        {
            fFound = true;

            String strTableFileName = strData;
            strTableFileName = getDbTableFilePath(strTableFileName);

            // The definition file must exist; otherwise the command throws before anything is
            // dropped.
            File definitionFile = new File(strTableFileName);
            if (! definitionFile.exists())
            {
                throw new ApplicationException("CommonServerSideUtilities::Process", 11005,
                    "CommonServerSideUtilities: Database definition file:" + strData + " was not found.");
            }
            HashMap<String, String> map = readTableDefinition(strTableFileName);
            String strName = map.get("Name");
            if (strName != null && strName.length() > 0)
            {
                //Delete definition
                String strDropCommand = "Drop Table " + strName;
                // A failed DROP is caught so the file is still deleted, and the message says only
                // the file was removed. A null strResult marks full success.
                try
                {
                    SqlHelper.executeQuery(con, strDropCommand, QueryKind.NonQuery);
                    strResult = null;
                }
                catch(Exception ex)
                {
                    strResult = "Delete for table:" + strName + " failed. Only the File was deleted.";
                }
            }
            else
            {
                strResult = "Invalid format for Database definition file, Only the File was deleted.";
            }
            //Delete file
            definitionFile.delete();
            // Still null only when the DROP succeeded, which is when both the table and the file
            // are gone.
            if (strResult == null)
                strResult = "Table in database and definition file were deleted.";
        }

        if (strCommand.compareToIgnoreCase("TruncateTable") == 0)
        {
            fFound = true;

            Document xmldoc = new Document(strData);
            // Table names are collected as map keys so each table is emptied once, however many
            // records name it; the DELETEs run in HashMap order.
            HashMap<String, Integer> tables = new HashMap<String, Integer>();
            //Generate only unique names - ignore identicals (may hold fields with no data)
            for (XmlElement eleFilters : xmldoc.findElements("Record"))
            {
                HashMap<String, String> vals = XmlParameters.getParameters(eleFilters.toDocument(xmldoc));
                String strValue = vals.get("TABLE_NAME");
                if (strValue != null)
                    tables.put(strValue, 1);
            }
            for (String strName : tables.keySet())
            {
                strCommand = "DELETE FROM " + strName;
                SqlHelper.executeQuery(con, strCommand, QueryKind.NonQuery);
            }
            strResult = "Truncate was executed.";
        }

        if (strCommand.compareToIgnoreCase("saveFileData") == 0)
        {
            fFound = true;
            //Parse the xml and get the file name and data
            Document xmldoc = new Document(strData);
            String strFileCode = xmldoc.getValue("FileCode", (String)null);
            String strFileName = null;
            if (strFileCode != null)
            {
                // The ".." check applies only to the DbTable: form. Any other FileCode is a
                // configuration key whose value is the target path.
                if (strFileCode.indexOf("DbTable:") == 0 && strFileCode.indexOf("..") > -1)
                    throw new ApplicationException("CommonServerSideUtilities::Process", 11005,
                        "CommonServerSideUtilities:No '..' is allowed in file name:" + strFileCode);
                // Example: FileCode "DbTable:hosts.xml" writes to conf/tables/hosts.xml under
                // rootDir.
                if (strFileCode.indexOf("DbTable:") == 0)
                    strFileName = PathUtils.normalizePath(this.rootDir + "conf/tables/" + strFileCode.substring("DbTable:".length())); //Handle DbTable:
                else
                    strFileName = this.config.getValue(strFileCode, (String)null);
            }
            String strSaveData = xmldoc.getValue("FileData", (String)null);
            //Save it to the file.
            if (strFileName == null || strFileName.compareToIgnoreCase("null") == 0)
                strResult = "Save failed!";
            else
            {
                // The decoded bytes are turned into a String with the platform default charset
                // before being written.
                FileTools.writeString(strFileName, new String(Base64Codec.decode(strSaveData)));
                strResult = "Save completed successfully";
            }
        }

        if (strCommand.compareToIgnoreCase("saveTempFileData") == 0)
        {
            fFound = true;
            //Generate a uniqued temp file name
            Long nTime = System.currentTimeMillis();
            // The file name is taken from the current milliseconds and returned so the client can
            // later pass it to deleteTempFileData.
            String strFileName = "temp" + nTime.toString();
            FileTools.writeString(PathUtils.normalizePath(this.rootDir + "/temp/" + strFileName), strData);
            strResult = strFileName;
        }

        if (strCommand.compareToIgnoreCase("deleteTempFileData") == 0)
        {
            fFound = true;
            //Delete the file, only if not accessing other directories
            if (strData.indexOf("..") == -1)
            {
                // Only names without ".." are deleted, inside <rootDir>/temp.
                String strFileName = PathUtils.normalizePath(this.rootDir + "/temp/" + strData);
                new File(strFileName).delete();
            }
            // Returned whether or not a file was deleted, since the result of File.delete is not
            // checked.
            strResult = "Delete completed";
        }

        if (strCommand.compareToIgnoreCase("getPrintFileInfo") == 0)
        {
            fFound = true;
            // strMainProductName is a comma-separated list of file names under conf.
            String[] files = this.config.getValue("strMainProductName", (String)null).split(",");
            String strResultTmp = "";
            Integer fileCount = 0;
            for (String strFile : files)
            {
                strResultTmp = strResultTmp + CommonApiJni.CommonGetFilePrintInfo(PathUtils.normalizePath(this.rootDir + "/conf/" + strFile));
                // The separator goes between entries only. For "a,b" the result is info(a), a
                // newline, the dashed line, a newline, then info(b).
                if (++fileCount < files.length)
                    strResultTmp = strResultTmp + "\n" + "------------------------------------" + "\n";
            }
            strResult = strResultTmp;
        }

        if (strCommand.compareToIgnoreCase("getDatabaseFilesList") == 0)
        {
            fFound = true;
            String strRelativeTableFiles = PathUtils.normalizePath(this.rootDir + "/conf/tables/");
            ArrayList<File> DBFiles = FileUtils.listFilesRecursive(strRelativeTableFiles, true);
            String strResultTmp = "<FileList>";
            for (File fileName : DBFiles)
            {
                // Strips the length of the normalised directory string from each absolute path; if
                // the normalised directory ends with a separator, a file directly in it is listed
                // as its bare name, such as a.xml.
                String strRelativeFileName = fileName.getAbsolutePath().substring(strRelativeTableFiles.length());
                strResultTmp += "<File>" + strRelativeFileName + "</File>";
            }
            strResultTmp += "</FileList>";
            strResult = strResultTmp;
        }

        if (strCommand.compareToIgnoreCase("getVersionInfo") == 0)
        {
            fFound = true;
            strResult = FileTools.readString(this.config.getValue("strVersionFileName", (String)null));
        }

        if (strCommand.compareToIgnoreCase("RRDGraph") == 0)
        {
            fFound = true;
            if (this.checkCredentials)
                this.authenticator.get().checkPermission("RRD", this.authParams);
            //Review the input parameters and set 1-1 on the request
            Document xmldoc = new Document(strData);
            // The RRD files are laid out as <RRDDbDirPath>/<GraphType>/<DbName>.
            String strRRDFiles = this.config.getValue("RRDDbDirPath");

            RrdDefinitionRegistry definitionDatabase = new RrdDefinitionRegistry(this.config, this.logger);

            HashMap<String, String> parameters = new HashMap<String, String>();
            String strValue = null;
            for (XmlElement eleFilters : xmldoc.findElements("Field"))
            {
                String strName = eleFilters.getValue(xmldoc, "Name", (String)null);
                strValue = eleFilters.getValue(xmldoc, "Value", (String)null);
                if (strValue != null && strValue.length() > 0)
                    strValue = Base64Codec.decodeToString(strValue);
                parameters.put(strName, strValue);
            }
            String strGraphType = parameters.get("GraphType");
            String strDbName = parameters.get("DbName");

            // If either value is missing or "null", both are replaced by the configured defaults,
            // even when one of them was supplied.
            if (strGraphType == null || strDbName == null || strGraphType.compareToIgnoreCase("null") == 0 || strDbName.compareToIgnoreCase("null") == 0)
            {
                strGraphType = this.config.getValue("RRDDefaultDefinitionName");
                strDbName = this.config.getValue("RRDDefaultDbName");
            }
            //Find the definition of the generated graph
            RrdDefinition graphDefinition = definitionDatabase.definitions.get(strGraphType);
            // The registry is rebuilt from configuration on every request, and the graph type must
            // name one of its definitions.
            if (graphDefinition == null)
                throw new ApplicationException("CommonServerSideUtilities::Process", 11004,
                    "CommonServerSideUtilities:No Graph was found with the given name:" + strGraphType);
            if (strDbName == null)
                throw new ApplicationException("CommonServerSideUtilities::Process", 11004,
                    "CommonServerSideUtilities:No Value was selected for RRD Database Name.");

            // A missing file is reported in the result text, not thrown.
            String strRRDFileName = strRRDFiles + "/" + strGraphType + "/" + strDbName;
            File rrdFile = new File(strRRDFileName);
            if (! rrdFile.exists())
                strResult = "RRD File:" + strRRDFileName + " Does not exist.";
            else
            {
                RrdGraphDef def = new RrdGraphDef();
                long nStartTime = Long.parseLong(parameters.get("StartTime"));
                long nStopTime = Long.parseLong(parameters.get("StopTime"));
                String strTitle = strDbName;
                Integer nImageWidth = 200;
                Integer nImageHieght = 200;
                Integer nImageUnit = 1;
                // The defaults are 200 by 200 pixels and unit 1, and each value is kept until it
                // parses. For example, ImageUnitSize 1024 with ImageSize "640" sets the unit to
                // 1024 and the width to 640, then fails on the height, which stays 200.
                try
                {
                    nImageUnit = Integer.parseInt(parameters.get("ImageUnitSize"));
                    String[] ImageSizeArray = parameters.get("ImageSize").split(",");

                    nImageWidth = Integer.parseInt(ImageSizeArray[0]);
                    nImageHieght = Integer.parseInt(ImageSizeArray[1]);
                }
                catch (Exception ex)
                {
                    //Keep defaults - no need for throw in this place
                }
                // timestamps
                def.setTimeSpan(nStartTime, nStopTime);
                def.setVerticalLabel(graphDefinition.verticalLabel);
                def.setUnit(" "); //Clear the unit type, to prevent it from appearing (for example im % graphs)
                def.setTitle(strTitle);
                // The unit value is passed to rrd4j as the graph's magnitude base.
                def.setBase(nImageUnit);

                //Iterate through the required parameters
                for (RrdDatasourceDef dataSource : graphDefinition.parameters)
                {
                    //create datasource
                    def.datasource(dataSource.name, strRRDFileName, dataSource.displayName, graphDefinition.archives.get(0).consolFun);
                    //Create graph
                    if (dataSource.graphType.compareToIgnoreCase("Area") == 0)
                        def.area(dataSource.name, dataSource.color, dataSource.displayName);
                    // Each datasource uses the consolidation function of the definition's first
                    // archive. Line plots are drawn 2.0 wide; a graphType other than Area or Line
                    // only defines the datasource and draws nothing.
                    if (dataSource.graphType.compareToIgnoreCase("Line") == 0)
                        def.line(dataSource.name, dataSource.color, dataSource.displayName, 2.0F);
                }
                // The image is written to <rootDir>/temp/<DbName>.gif and then read back, so two
                // requests for the same DbName use the same file.
                String strImageName = this.rootDir + "/temp/" + strDbName + ".gif";
                def.setFilename(strImageName);
                def.setHeight(nImageHieght);
                def.setWidth(nImageWidth);
                BufferedImage image = new BufferedImage(nImageWidth, nImageHieght, BufferedImage.TYPE_INT_RGB);
                try
                {
                    RrdGraph graph = new RrdGraph(def);
                    graph.render(image.getGraphics());
                    strResult = Base64Codec.encode(FileTools.readBytes(strImageName));
                }
                catch (Exception ex)
                {
                    // A rendering failure is returned as the exception text instead of being
                    // thrown.
                    strResult = ex.toString();
                }
            }
        }

        if (strCommand.compareToIgnoreCase("RRDGraphData") == 0)
        {
            fFound = true;
            if (this.checkCredentials)
                this.authenticator.get().checkPermission("RRD", this.authParams);
            //Review the input parameters and set 1-1 on the request
            Document xmldoc = new Document(strData);
            String strRRDFiles = this.config.getValue("RRDDbDirPath");

            RrdDefinitionRegistry definitionDatabase = new RrdDefinitionRegistry(this.config, this.logger);

            HashMap<String, String> parameters = new HashMap<String, String>();
            String strValue = null;
            for (XmlElement eleFilters : xmldoc.findElements("Field"))
            {
                String strName = eleFilters.getValue(xmldoc, "Name", (String)null);
                strValue = eleFilters.getValue(xmldoc, "Value", (String)null);
                if (strValue != null && strValue.length() > 0)
                    strValue = Base64Codec.decodeToString(strValue);
                parameters.put(strName, strValue);
            }
            String strGraphType = parameters.get("GraphType");
            String strDbName = parameters.get("DbName");

            if (strGraphType == null || strDbName == null || strGraphType.compareToIgnoreCase("null") == 0 || strDbName.compareToIgnoreCase("null") == 0)
            {
                strGraphType = this.config.getValue("RRDDefaultDefinitionName");
                strDbName = this.config.getValue("RRDDefaultDbName");
            }
            //Find the definition of the generated graph
            RrdDefinition graphDefinition = definitionDatabase.definitions.get(strGraphType);
            if (graphDefinition == null)
                throw new ApplicationException("CommonServerSideUtilities::Process", 11004,
                    "CommonServerSideUtilities:No Graph was found with the given name:" + strGraphType);
            if (strDbName == null)
                throw new ApplicationException("CommonServerSideUtilities::Process", 11004,
                    "CommonServerSideUtilities:No Value was selected for RRD Database Name.");

            String strRRDFileName = strRRDFiles + "/" + strGraphType + "/" + strDbName;
            File rrdFile = new File(strRRDFileName);
            if (! rrdFile.exists())
                strResult = "RRD File:" + strRRDFileName + " Does not exist.";
            else
            {
                long nStartTime = Long.parseLong(parameters.get("StartTime"));
                long nStopTime = Long.parseLong(parameters.get("StopTime"));
                // Returns the values as XML instead of an image: a title, one Parameter element
                // per datasource, then the axis labels.
                String strGraphXmlData = "<GraphData>\n   <Title>";
                strGraphXmlData += strDbName;
                strGraphXmlData += "</Title>\n";

                //Open the file
                RrdDb rrdDb = new RrdDb(strRRDFileName);

                // The RrdDb is closed in the finally block, so the file is released even when
                // fetching values fails.
                try
                {
                    //Iterate through the required parameters
                    for (RrdDatasourceDef dataSource : graphDefinition.parameters)
                    {
                        strGraphXmlData += "\t<Parameter>\n";
                        strGraphXmlData += "\t\t<Name>" + dataSource.name + "</Name>\n";
                        strGraphXmlData += "\t\t<DisplayName>" + dataSource.displayName + "</DisplayName>\n";
                        strGraphXmlData += "\t\t<GraphType>" + dataSource.graphType + "</GraphType>\n";
                        strGraphXmlData += "\t\t<GraphColor>" + dataSource.colorSpec + "</GraphColor>\n";
                        // fetchValuesXml supplies the values for the requested time span as XML
                        // inside each Parameter element.
                        strGraphXmlData += dataSource.fetchValuesXml(rrdDb, nStartTime, nStopTime);
                        strGraphXmlData += "\t</Parameter>\n";
                    }
                }
                finally
                {
                    rrdDb.close();
                }
                strGraphXmlData += "   <VerticalLabel>" + graphDefinition.verticalLabel + "</VerticalLabel>\n";
                strGraphXmlData += "   <HorizontalLabel>" + graphDefinition.horizontalLabel + "</HorizontalLabel>\n";
                strGraphXmlData += "</GraphData>\n";
                strResult = strGraphXmlData;
            }
        }

        if (strCommand.compareToIgnoreCase("Delete From Users Table") == 0)
        {
            fFound = true;
            Document xmldoc = new Document(strData);
            for (XmlElement ele : xmldoc.findElements("Record"))
            {
                HashMap<String, String> map = XmlParameters.getParameters(ele.toDocument(xmldoc));
                // The literal text "null" for USER_NAME stands for a database NULL, matched with
                // IS NULL instead of with the bound value.
                String strUserName = map.get("USER_NAME");
                //Handle null
                if (strUserName.compareToIgnoreCase("null") == 0)
                {
                    executeStatement(con, "DELETE FROM tblUsers WHERE strUser IS NULL ");
                }
                else
                {
                    executeStatement(con, "DELETE FROM tblUsers WHERE strUser = ? ", strUserName);
                }
            }
            strResult = strCommand + " was executed.";
        }

        if (strCommand.compareToIgnoreCase("Add To Users Table") == 0 || strCommand.compareToIgnoreCase("Update Users Table") == 0)
        {
            fFound = true;
            // Adding requires that no row exists for USER_NAME and updating requires that one
            // does; both checks throw 11004 before any write.
            HashMap<String, String> parameters = XmlParameters.getParameters(new Document(strData));
            //Check if user exists
            Boolean fExists = false;
            if (parameters.get("USER_NAME") != null)
            {
                if (queryHasRows(con, "SELECT strUser FROM tblUsers WHERE strUser = ?", parameters.get("USER_NAME")))
                    fExists = true;
            }
            //Check
            if (strCommand.compareToIgnoreCase("Add To Users Table") == 0 && fExists)
                throw new ApplicationException("CommonServerSideUtilities::Process", 11004,
                    "CommonServerSideUtilities:AddToUsersTable: Record with User:" + parameters.get("USER_NAME") + " already exists.");
            if (strCommand.compareToIgnoreCase("Update Users Table") == 0 && ! fExists)
                throw new ApplicationException("CommonServerSideUtilities::Process", 11004,
                    "CommonServerSideUtilities:UpdateUsersTable: Record with User:" + parameters.get("USER_NAME") + " was not found");
            //Add
            if (strCommand.compareToIgnoreCase("Add To Users Table") == 0)
            {
                String strCommandLine = "INSERT INTO tblUsers (" +
                                        "\tstrUser," +
                                        "\tstrPassword," +
                                        "\tstrRole) VALUES ( " +
                                        "\t?," +
                                        "\t?," +
                                        "\t?" +
                                        ")";
                executeStatement(con, strCommandLine, parameters.get("USER_NAME"), parameters.get("PASSWORD"), parameters.get("ROLE"));
            }
            //Update
            if (strCommand.compareToIgnoreCase("Update Users Table") == 0)
            {
                // strUser is set to the same value it is matched on, so the update changes only
                // the password and the role.
                String strCommandLine = "UPDATE tblUsers SET " +
                                        "\tstrUser = ?," +
                                        "\tstrPassword = ?," +
                                        "\tstrRole = ?" +
                                        " WHERE  " +
                                        "\tstrUser = ?";
                executeStatement(con, strCommandLine, parameters.get("USER_NAME"), parameters.get("PASSWORD"),
                                 parameters.get("ROLE"), parameters.get("USER_NAME"));
            }

            strResult = strCommand + " was executed.";
        }

        if (strCommand.compareToIgnoreCase("Add To Jobs Table") == 0 || strCommand.compareToIgnoreCase("Update Jobs Table") == 0)
        {
            fFound = true;
            Document xmldoc = new Document(strData);
            Integer nJobId = null;
            HashMap<String, String> parameters = XmlParameters.getParameters(xmldoc);
            //Check if job exists
            Boolean fExists = false;
            // An existing job reuses its nJobId and a new one takes SqlHelper.nextUniqueId. When
            // strJobName is absent, no id is found or allocated.
            if (parameters.get("strJobName") != null)
            {
                String strCommandLine = "SELECT nJobId FROM tblJobs WHERE strName = '" + StringUtils.escapeQuotes(parameters.get("strJobName")) + "'";
                Boolean fCloseQueryResult = true;
                QueryResult queryResult = SqlHelper.executeStatement(con, strCommandLine, QueryKind.Query, fCloseQueryResult);
                if (queryResult.getRowCount() > 0)
                {
                    nJobId = queryResult.getInt("nJobId");
                    fExists = true;
                }
                else
                    nJobId = SqlHelper.nextUniqueId(con);
            }
            //Add check for new record
            if (strCommand.compareToIgnoreCase("Add To Jobs Table") == 0 && fExists)
                throw new ApplicationException("CommonServerSideUtilities::Process", 11004,
                    "CommonServerSideUtilities:AddToJobsTable: Record with Name:" + parameters.get("strJobName") + " already exists.");
            if (strCommand.compareToIgnoreCase("Update Jobs Table") == 0 && ! fExists)
                throw new ApplicationException("CommonServerSideUtilities::Process", 11004,
                    "CommonServerSideUtilities:UpdateJobsTable: Record with Name:" + parameters.get("strJobName") + " was not found");

            //Validate scheduler id info
            String strSchedulerId = "1";
            // The scheduler id defaults to "1" and is then passed through sqlToken, which only
            // accepts an optional minus followed by word characters and dots.
            if (parameters.get("strSchedulerId") != null && parameters.get("strSchedulerId").compareTo("") != 0)
                strSchedulerId = parameters.get("strSchedulerId");

            //Create records
            Integer nTimeremoveFromNow = (int) (System.currentTimeMillis() / 1000L);
            // The schedule time is now in seconds plus the parsed strScheduleTime offset; an empty
            // offset schedules the job for now.
            if (parameters.get("strScheduleTime") != null && parameters.get("strScheduleTime").compareTo("") != 0)
                nTimeremoveFromNow += TimeUtils.parseDuration(parameters.get("strScheduleTime"));
            String strCategory = "Default";
            if (parameters.get("strJobCategory") != null && parameters.get("strJobCategory").compareTo("") != 0)
                strCategory = parameters.get("strJobCategory");

            String strCommandLine = "";
            HashMap<String, String> fieldMap = new HashMap<String, String>();
            // Text fields are quoted with quotes escaped, while nJobId, nSchedulerId and
            // nScheduleTime go in as bare numbers.
            fieldMap.put("nJobId", nJobId.toString());
            fieldMap.put("nSchedulerId", sqlToken(strSchedulerId));
            fieldMap.put("strCommand", "'" + StringUtils.escapeQuotes(parameters.get("strCommandLine")) + "'");
            fieldMap.put("strName", "'" + StringUtils.escapeQuotes(parameters.get("strJobName")) + "'");
            fieldMap.put("strDescription", "'" + StringUtils.escapeQuotes(parameters.get("strDescription")) + "'");
            fieldMap.put("nScheduleTime", nTimeremoveFromNow.toString());
            fieldMap.put("strRunStartLimit", "'" + StringUtils.escapeQuotes(parameters.get("strRunStartLimit")) + "'");
            fieldMap.put("strRunStopLimit", "'" + StringUtils.escapeQuotes(parameters.get("strRunStopLimit")) + "'");
            fieldMap.put("strRestartFrequencyMin", "'" + StringUtils.escapeQuotes(parameters.get("strRestartFrequencyMin")) + "'");
            fieldMap.put("strJobCategory", "'" + StringUtils.escapeQuotes(strCategory) + "'");
            // The outer condition admits only the add and update names, so exactly one of the two
            // builders sets strCommandLine before it runs.
            if (strCommand.compareToIgnoreCase("Add To Jobs Table") == 0)
            {
                strCommandLine = SqlHelper.buildInsertSql("tblJobs", fieldMap);
            }
            //Update check
            if (strCommand.compareToIgnoreCase("Update Jobs Table") == 0)
            {
                strCommandLine = SqlHelper.buildUpdateSql("tblJobs", fieldMap, "\tnJobId = " + nJobId);
            }
            SqlHelper.executeQuery(con, strCommandLine, QueryKind.NonQuery);

            strResult = strCommand + " was executed.";
        }

        if (strCommand.compareToIgnoreCase("Add To Repository Tables") == 0 || strCommand.compareToIgnoreCase("Update Repository Tables") == 0)
        {
            fFound = true;
            String strFieldType = "";
            HashMap<String, String> parameters = XmlParameters.getParameters(new Document(strData));
            //Check if field exists
            Boolean fExists = false;
            // A row exists only when all three keys are given and a matching row is found; its
            // current strFieldType is kept to detect a type change on update.
            if (parameters.get("ORIGIN_NAME") != null && parameters.get("TABLE_NAME") != null && parameters.get("FIELD_NAME") != null)
            {
                String strCommandLine = "SELECT " +
                                        "\tstrFieldType " +
                                        "FROM tblRepositoryTables " +
                                        "WHERE " +
                                        "\tstrOriginInfoName = '" + parameters.get("ORIGIN_NAME") + "' AND " +
                                        "\tstrTableName = '" + parameters.get("TABLE_NAME") + "' AND " +
                                        "\tstrFieldName = '" + parameters.get("FIELD_NAME") + "'";
                Boolean fCloseQueryResult = true;
                QueryResult queryResult = SqlHelper.executeStatement(con, strCommandLine, QueryKind.Query, fCloseQueryResult);
                if (queryResult.next())
                {
                    fExists = true;
                    strFieldType = queryResult.getString("strFieldType");
                }
            }
            //Check
            if (strCommand.compareToIgnoreCase("Add To Repository Tables") == 0 && fExists)
                throw new ApplicationException("CommonServerSideUtilities::Process", 11004,
                    "CommonServerSideUtilities:AddToRepositoryTables: Record with Table:" + parameters.get("Table_NAME") + "and Field:" + parameters.get("FIELD_NAME") + " already exists.");
            if (strCommand.compareToIgnoreCase("Update Repository Tables") == 0 && ! fExists)
                throw new ApplicationException("CommonServerSideUtilities::Process", 11004,
                    "CommonServerSideUtilities:UpdateRepositoryTables: Record with Table:" + parameters.get("TABLE_NAME") + "and Field:" + parameters.get("FIELD_NAME") + " was not found");

            // The sizes are passed as 0; the add and update cases differ only in the flags set
            // below.
            TableField tmpfield = new TableField(con, parameters.get("ORIGIN_NAME"), parameters.get("TABLE_NAME"), parameters.get("TABLE_DESCRIPTION"), parameters.get("FIELD_NAME"), parameters.get("FIELD_DESCRIPTION"), parameters.get("FIELD_TYPE"), 0, 0, 0);
            //Check
            if (strCommand.compareToIgnoreCase("Add To Repository Tables") == 0)
            {
                tmpfield.isNew = 1;
            }
            if (strCommand.compareToIgnoreCase("Update Repository Tables") == 0)
            {
                // isAltered is set only when the field type changes, compared ignoring case; the
                // update path then saves the field.
                if (strFieldType.compareToIgnoreCase(parameters.get("FIELD_TYPE")) != 0)
                {
                    tmpfield.isAltered = 1;
                }
                tmpfield.save();
            }


            // syncTables receives a map of one table holding one field.
            HashMap<String, HashMap<String, TableField>> headerTableFields = new HashMap<String, HashMap<String, TableField>>();
            HashMap<String, TableField> tableFields = new HashMap<String, TableField>();
            tableFields.put(parameters.get("FIELD_NAME"), tmpfield);
            headerTableFields.put(parameters.get("TABLE_NAME"), tableFields);
            TableField.syncTables(headerTableFields, con, dbVendor, logger);
            strResult = strCommand + " was executed.";
        }

        if (strCommand.compareToIgnoreCase("Delete From Repository Tables") == 0)
        {
            fFound = true;
            Document xmldoc = new Document(strData);
            for (XmlElement ele : xmldoc.findElements("Record"))
            {
                HashMap<String, String> map = XmlParameters.getParameters(ele.toDocument(xmldoc));
                // Deletes the definition row for this origin, table and field.
                String strCommandLine = "DELETE FROM tblRepositoryTables WHERE " +
                                        "strOriginInfoName = '" + StringUtils.escapeQuotes(map.get("ORIGIN_NAME"))  + "' AND " +
                                        "strTableName = '" + StringUtils.escapeQuotes(map.get("TABLE_NAME")) + "' AND " +
                                        "strFieldName = '" + StringUtils.escapeQuotes(map.get("FIELD_NAME")) + "' ";
                SqlHelper.executeQuery(con, strCommandLine, QueryKind.NonQuery);
                //Check to see if the field is defined in repository Tabel, if not delete it from the DB table
                strCommandLine = "SELECT strFieldName FROM tblRepositoryTables WHERE " +
                                 "strTableName = '" + StringUtils.escapeQuotes(map.get("TABLE_NAME")) + "' AND " +
                                 "strFieldName = '" + StringUtils.escapeQuotes(map.get("FIELD_NAME")) + "' ";
                // The check leaves out the origin, so if another origin still defines the same
                // table and field the column is kept; it is dropped only when no definition
                // remains.
                QueryResult queryResult = SqlHelper.executeQuery(con, strCommandLine, QueryKind.Query);
                if (! queryResult.next())
                {
                    //Delete field definition
                    strCommand = SqlHelper.dropColumnSql(this.dbVendor, map.get("TABLE_NAME"), map.get("FIELD_NAME"));
                    SqlHelper.executeQuery(con, strCommand, QueryKind.NonQuery);
                }
            }
            strResult = strCommand + " was executed.";
        }

        if (strCommand.compareToIgnoreCase("Delete From Permissions Table") == 0)
        {
            fFound = true;
            Document xmldoc = new Document(strData);
            for (XmlElement ele : xmldoc.findElements("Record"))
            {
                HashMap<String, String> map = XmlParameters.getParameters(ele.toDocument(xmldoc));
                String strCommandLine = "DELETE FROM tblPermissions WHERE " +
                                        "strCommand = ? AND " +
                                        "strRole = ? ";
                // Each Record deletes the permission rows matching its COMMAND and ROLE exactly.
                executeStatement(con, strCommandLine, map.get("COMMAND"), map.get("ROLE"));
            }
            strResult = strCommand + " was executed.";
        }

        if (strCommand.compareToIgnoreCase("SetEventsOwner") == 0)
        {
            fFound = true;
            Document xmldoc = new Document(strData);
            String evenstIds = xmldoc.getValue("EventsUUID","");
            String newOwnerName = xmldoc.getValue("Owner","");
            // EventsUUID is a comma-separated list. An absent value splits into one empty string,
            // so setOwner still runs once with an empty id.
            String[] eventIdArray = evenstIds.split(",");
            for (String eventId : eventIdArray)
            {
                EventLogEntry.setOwner(con, newOwnerName, eventId);
            }
            strResult = "Update Owner was done.";
        }

        if (strCommand.compareToIgnoreCase("UpdateEventSeverity") == 0)
        {
            fFound = true;
            Document xmldoc = new Document(strData);
            String evenstIds = xmldoc.getValue("EventsUUID","");
            String newSeveity = xmldoc.getValue("Severity","");
            String[] eventIdArray = evenstIds.split(",");
            for (String eventId : eventIdArray)
            {
                EventLogEntry.setSeverity(con, newSeveity, eventId);
            }
            strResult = "Update Severity was done.";
        }

        if (strCommand.compareToIgnoreCase("DeleteEvents") == 0)
        {
            fFound = true;
            Document xmldoc = new Document(strData);
            // Same list format; each id is deleted separately through EventLogEntry.deleteEvent.
            String[] eventIds = xmldoc.getValue("EventsUUID","").split(",");
            for (String strId : eventIds)
                EventLogEntry.deleteEvent(con, strId);
            strResult = "Delete Events was done.";
        }

        if (strCommand.compareToIgnoreCase("Add To Event Actions Table") == 0 || strCommand.compareToIgnoreCase("Update Event Actions Table") == 0)
        {
            fFound = true;
            Document xmldoc = new Document(strData);
            Integer nId = null;
            HashMap<String, String> parameters = XmlParameters.getParameters(xmldoc);
            //Check if action exists
            Boolean fExists = false;
            // nId is looked up only when supplied. An nId that is absent or not found is replaced
            // by a freshly allocated id, so only an existing nId is reused.
            if (parameters.get("nId") != null)
            {
                String strCommandLine = "SELECT nId FROM tblEventActions WHERE nId = " + parameters.get("nId");
                Boolean fCloseQueryResult = true;
                QueryResult queryResult = SqlHelper.executeStatement(con, strCommandLine, QueryKind.Query, fCloseQueryResult);
                if (queryResult.getRowCount() > 0)
                {
                    nId = queryResult.getInt("nId");
                    fExists = true;
                }
            }
            if (nId == null)
                nId = SqlHelper.nextUniqueId(con);
            //Create records
            String strCommandLine = "";
            HashMap<String, String> fieldMap = new HashMap<String, String>();
            fieldMap.put("nId", nId.toString());
            fieldMap.put("nExecutionOrder", parameters.get("nExecutionOrder"));
            fieldMap.put("strDescription", "'" + parameters.get("strDescription") + "'");
            fieldMap.put("strType", "'" + parameters.get("strType") + "'");
            fieldMap.put("strSubType", "'" + parameters.get("strSubType") + "'");
            fieldMap.put("strOrigin", "'" + parameters.get("strOrigin") + "'");
            fieldMap.put("strSubOrigin", "'" + parameters.get("strSubOrigin") + "'");
            fieldMap.put("strObjectType", "'" + parameters.get("strObjectType") + "'");
            fieldMap.put("strObjectId", "'" + parameters.get("strObjectId") + "'");
            fieldMap.put("strObjectName", "'" + parameters.get("strObjectName") + "'");
            fieldMap.put("strObjectSubName", "'" + parameters.get("strObjectSubName") + "'");
            fieldMap.put("strSeverity", "'" + parameters.get("strSeverity") + "'");
            fieldMap.put("strOwner", "'" + parameters.get("strOwner") + "'");
            fieldMap.put("strDataSeperator", "'" + parameters.get("strDataSeperator") + "'");
            fieldMap.put("strDataCondition", "'" + parameters.get("strDataCondition") + "'");
            fieldMap.put("strActionType", "'" + parameters.get("strActionType") + "'");
            fieldMap.put("strActionData", "'" + parameters.get("strActionData") + "'");
            // The two flags and nExecutionOrder go in unquoted, as sent; all other fields are
            // wrapped in quotes.
            fieldMap.put("fContinueSearchForMatches", parameters.get("fContinueSearchForMatches"));
            fieldMap.put("fRegexMatch", parameters.get("fRegexMatch"));
            if (strCommand.compareToIgnoreCase("Add To Event Actions Table") == 0)
            {
                strCommandLine = SqlHelper.buildInsertSql("tblEventActions", fieldMap);
            }
            //Update check
            if (strCommand.compareToIgnoreCase("Update Event Actions Table") == 0)
            {
                strCommandLine = SqlHelper.buildUpdateSql("tblEventActions", fieldMap, "\tnId = " + nId);
            }
            SqlHelper.executeQuery(con, strCommandLine, QueryKind.NonQuery);

            strResult = strCommand + " was executed.";
        }

        if (strCommand.compareToIgnoreCase("DeleteEventActions") == 0)
        {
            fFound = true;
            Document xmldoc = new Document(strData);
            // EventActionsId is a comma-separated list deleted one id at a time.
            String[] eventsActionsId = xmldoc.getValue("EventActionsId","").split(",");
            for (String id : eventsActionsId)
            {
                EventActionList.deleteAction(con, id);
            }
            strResult = "Delete Event Actions was done.";
        }

        if (strCommand.compareToIgnoreCase("Add To Permissions Table") == 0)
        {
            fFound = true;
            HashMap<String, String> parameters = XmlParameters.getParameters(new Document(strData));
            //Check if permission exists
            Boolean fExists = false;
            // A duplicate is detected only when both ROLE and COMMAND are given, and it throws
            // 11004; otherwise the pair is inserted.
            if (parameters.get("ROLE") != null && parameters.get("COMMAND") != null)
            {
                String strCommandLine = "SELECT strRole FROM tblPermissions WHERE " +
                                        "strCommand = ? AND " +
                                        "strRole = ? ";
                if (queryHasRows(con, strCommandLine, parameters.get("COMMAND"), parameters.get("ROLE")))
                    fExists = true;
            }
            //Check
            if (strCommand.compareToIgnoreCase("Add To Permissions Table") == 0 && fExists)
                throw new ApplicationException("CommonServerSideUtilities::Process", 11004,
                    "CommonServerSideUtilities:Add To Permissions Table: Record with Role:" + parameters.get("ROLE") + " and Command:" + parameters.get("COMMAND") + " already exists.");
            //Add
            if (strCommand.compareToIgnoreCase("Add To Permissions Table") == 0)
            {
                String strCommandLine = "INSERT INTO tblPermissions (" +
                                        "\tstrCommand," +
                                        "\tstrRole) VALUES ( " +
                                        "\t?," +
                                        "\t?" +
                                        ")";
                executeStatement(con, strCommandLine, parameters.get("COMMAND"), parameters.get("ROLE"));
            }
            strResult = strCommand + " was executed.";
        }

        if (strCommand.compareToIgnoreCase("GetRRDDbTypes") == 0)
        {
            fFound = true;
            if (this.checkCredentials)
                this.authenticator.get().checkPermission("RRD", this.authParams);
            // The listing of RRDDbDirPath is wrapped in an XML array and Base64-encoded.
            strResult = Base64Codec.encode(XmlUtils.toArrayXml(RRDUtilities.listFileNames(this.config.getValue("RRDDbDirPath")).toArray()));
        }

        if (strCommand.compareToIgnoreCase("GetRRDDbList") == 0)
        {
            fFound = true;
            String strXmlResult = "";
            if (this.checkCredentials)
                this.authenticator.get().checkPermission("RRD", this.authParams);
            String strRRDFiles = this.config.getValue("RRDDbDirPath");
            //Get the graph type from data
            Document xmldoc = new Document(strData);
            HashMap<String, String> parameters = new HashMap<String, String>();
            String strValue = null;
            for (XmlElement eleFilters : xmldoc.findElements("Field"))
            {
                String strName = eleFilters.getValue(xmldoc, "Name", (String)null);
                strValue = eleFilters.getValue(xmldoc, "Value", (String)null);
                if (strValue != null && strValue.length() > 0)
                    strValue = Base64Codec.decodeToString(strValue);
                parameters.put(strName, strValue);
            }

            String strGraphType = parameters.get("GraphType");
            if (strGraphType != null)
            {
                // Lists the files directly in the graph type's directory and returns only their
                // names. Without a GraphType the result is the Base64 form of an empty string.
                ArrayList<File> filesInGraphDirectory = FileUtils.listFilesRecursive(strRRDFiles + "/" + strGraphType, false);
                strXmlResult = "<Array>";
                for (File file : filesInGraphDirectory)
                {
                    strXmlResult += "<Entry>" + file.getName() + "</Entry>";
                }
                strXmlResult += "</Array>";
            }
            strResult = Base64Codec.encode(strXmlResult);
        }

        if (strCommand.compareToIgnoreCase("getQuery") == 0)
        {
            fFound = true;
            // Both query commands return the result set as Base64-encoded XML; the CSV form is
            // chosen only by other callers of these methods.
            strResult = getQueryXml(con, strData, "XML");
        }

        if (strCommand.compareToIgnoreCase("getQueryById") == 0)
        {
            fFound = true;
            strResult = getQueryByIdXml(con, strData, "XML");
        }

        if (strCommand.compareToIgnoreCase("DownloadGUIFiles") == 0)
        {
            fFound = true;
            StringBuffer REturnedData = new StringBuffer();
            ArrayList<File> UpdateFiles = new ArrayList<File>();
            //Get from Configuration the files and directories to send
            String strUpdateFilesXml = "GUIDownloadFiles";
            // The GUIDownloadFiles element lists single File paths and Directory paths to send to
            // the client.
            XmlElement ruleItem = this.config.findElement(strUpdateFilesXml);

            if (ruleItem != null)
            {
                //Get Single files
                List<XmlElement> files = ruleItem.findChildren("File");
                // A file is added only if it exists and is a regular file; directories are
                // expanded recursively below.
                for (XmlElement file : files)
                {
                    String strFileName = file.getText();
                    if (strFileName != null && ! StringUtils.isBlank(strFileName))
                    {
                        //	Make sure that the file exists and add it
                        File FileObject = new File(strFileName);
                        if (FileObject.exists() && FileObject.isFile())
                            UpdateFiles.add(FileObject);
                    }
                }
                //Get directories
                List<XmlElement> directories = ruleItem.findChildren("Directory");
                for (XmlElement directory : directories)
                {
                    String strDirectoryName = directory.getText();
                    if (strDirectoryName != null && ! StringUtils.isBlank(strDirectoryName))
                    {
                        //	Make sure that the directory exists and add its files
                        File DirectoryObject = new File(strDirectoryName);
                        if (DirectoryObject.exists() && DirectoryObject.isDirectory())
                        {
                            ArrayList<File> FilesInDir = FileUtils.listFilesRecursive(DirectoryObject.getAbsolutePath(), true);
                            for (File file : FilesInDir)
                            {
                                UpdateFiles.add(file);
                            }
                        }
                    }
                }
            }
            //Produce results:
            REturnedData.append("<root>\n");
            for (File FileToAdd : UpdateFiles)
            {
                String strlocalFileName = FileToAdd.getAbsolutePath();
                // A file is sent only when its absolute path starts with the normalised rootDir;
                // any other file is logged as severe and left out.
                if (strlocalFileName.indexOf(PathUtils.normalizePath(this.rootDir)) == 0)
                {
                    // Cutting at rootDir length minus one keeps the last character of rootDir.
                    // With rootDir "/app/" and file "/app/gui/a.js" the relative path is
                    // "/gui/a.js".
                    String strRelativeFileName = strlocalFileName.substring(this.rootDir.length()-1);
                    String strFileData = Base64Codec.encode(FileTools.readBytes(strlocalFileName));
                    REturnedData.append("\t<FileToUpdate>\n");
                    REturnedData.append("\t\t<RelativePath>" + strRelativeFileName + "</RelativePath>\n");
                    REturnedData.append("\t\t<Data>" + strFileData + "</Data>\n");
                    REturnedData.append("\t</FileToUpdate>\n");
                }
                else
                    this.logger.severe("GUIDownloadFiles file:" + strlocalFileName + " is not located relativly to the product's 'root dir'");
            }
            REturnedData.append("</root>\n");
            strResult = REturnedData.toString();
        }


        if (strCommand.compareToIgnoreCase("ExtractReportComboValues") == 0)
        {
            fFound = true;
            Document xmldoc = new Document(strData);
            Integer nLinelimit = xmldoc.getInt("LinesLimit", 1000);
            String strQueryType = xmldoc.getValue("QueryType", (String)null);
            // Builds the report query with its filters in the same way as getQuery.
            String strQueryCommand = this.buildSqlQuery(strQueryType, xmldoc, this.schedulerId);
            String strdatabaseQuery = null;
            if (strQueryCommand != null)
            {
                // Tabs and newlines become spaces so " FROM " and " ORDER BY " are found across
                // line breaks. For "SELECT a, b FROM t WHERE x=1 ORDER BY a" the kept part is "
                // FROM t WHERE x=1", which also drops any TOP prefix.
                String strSingleLineQuery = strQueryCommand.replace('\n',' ');
                strSingleLineQuery = strSingleLineQuery.replace('\t',' ');
                //Get the "FROM" string from the Query String - it's location in Query String
                if (strSingleLineQuery.toUpperCase().indexOf(" FROM ") > 0)
                    strdatabaseQuery = strSingleLineQuery.substring(strSingleLineQuery.toUpperCase().indexOf(" FROM "));
                if (strdatabaseQuery.toUpperCase().indexOf(" ORDER BY ") > 0)
                    strdatabaseQuery = strdatabaseQuery.substring(0, strdatabaseQuery.toUpperCase().indexOf(" ORDER BY "));
            }

            //Parse incoming data
            StringBuffer XmlOut = new StringBuffer();
            if (strdatabaseQuery != null)
            {
                List<XmlElement> vals = xmldoc.findElements("Field");
                for (XmlElement eleFilters : vals)
                {
                   String strType = eleFilters.getValue(xmldoc, "Type", (String)null);
                   if (strType != null && strType.compareToIgnoreCase("ReportCombo") == 0)
                   {
                        // Each ReportCombo field becomes SELECT DISTINCT <field> followed by the
                        // kept FROM part, and each distinct value is returned Base64-encoded.
                        String strFieldName = eleFilters.getValue(xmldoc, "Name", (String)null);

                        //Create field data
                        XmlOut.append("<Field>\n");
                        XmlOut.append("\t<Name>" + strFieldName + "</Name>\n");
                        //Get data
                        String strCommandToRun = "SELECT DISTINCT " + strFieldName + " " + strdatabaseQuery;
                        QueryResult queryResult = SqlHelper.executeQuery(con, strCommandToRun, QueryKind.Query);
                        while(queryResult.next())
                        {
                            String strFieldValue = queryResult.getStringAt(1);
                            String strXmlValue = "";
                            // A null or empty value is returned as an empty Value element, so it
                            // still appears as one option.
                            if (strFieldValue != null && strFieldValue.length() > 0)
                                strXmlValue = Base64Codec.encode(strFieldValue.getBytes());
                            XmlOut.append("\t<Value>" + strXmlValue + "</Value>\n");
                        }
                        XmlOut.append("</Field>\n");
                   }
                }

            }
            strResult = XmlOut.toString();
        }

        //Check if found status
        if (! fFound)
        {
            // Reached only when no block matched; the name is logged and rejected with error
            // 11003.
            this.logger.info("Command:"+strCommand+" not found.");
            throw new ApplicationException("CommonServerSideUtilities::Process", 11003,
                "CommonServerSideUtilities:Command:"+strCommand+" not found.");
        }

        return strResult;
    }

    /**
     * Runs a named query, or for SQLQuery Analyzer types the raw SQL from the first Field, and
     * returns the rows as Base64 XML capped at LinesLimit, or as CSV for any other result type.
     */
    public String getQueryXml(Connection connection, String data, String strResultType)
    {
        String strResultXml = "";
        Document xmldoc = new Document(data);
        String strQueryType = xmldoc.getValue("QueryType", (String)null);
        //Verify permissions
        if (this.checkCredentials)
            this.authenticator.get().checkPermission(strQueryType, this.authParams);
        // The limit defaults to 1000 rows; it caps both the generated TOP clause and the XML
        // output.
        Integer nLinelimit = xmldoc.getInt("LinesLimit", 1000);
        String strQueryCommand = null;
        //Handle SQLQuery Analyzer separately
        if (strQueryType != null && strQueryType.toUpperCase().indexOf("SQLQUERY ANALYZER:") == 0  || strQueryType.compareToIgnoreCase("SQLQuery Analyzer") == 0)
        {
            //get query from field name
            XmlElement ele = xmldoc.findElements("Field").get(0);
            // For the analyzer, the first Field's Value is the whole statement, Base64-encoded; an
            // empty, blank or "null" value leaves no query to run.
            String strFieldValue = ele.getValue(xmldoc, "Value", (String)null);
            if (strFieldValue != null && strFieldValue.length() != 0 && strFieldValue.compareToIgnoreCase("null") != 0 && ! StringUtils.isBlank(strFieldValue))
                strQueryCommand = Base64Codec.decodeToString(strFieldValue);
        }
        else
        {
            //Get Query String and add the filters
            strQueryCommand = this.buildSqlQuery(strQueryType, xmldoc, nLinelimit);
        }

        // With no query, an analyzer request returns an empty string, while any other type throws
        // 11004 because its name is not in sqlQueries.
        if (strQueryCommand != null)
        {
            Boolean fCloseQueryResult = false;
            QueryResult queryResult = SqlHelper.executeStatement(connection, strQueryCommand, QueryKind.Query, fCloseQueryResult);

            //Process the query
            if (queryResult != null)
            {
                // Any result type other than XML produces CSV.
                if (strResultType.compareToIgnoreCase("XML") == 0)
                    strResultXml = Base64Codec.encode(queryResult.toXmlValues(nLinelimit));
                else //CSV
                    strResultXml = queryResult.toCsv();
            }
        }
        else
        {
            //No query was found - only allowed for SQL Query analyzer
            if (strQueryType.indexOf("SQLQuery Analyzer") == -1)
            {
                strResultXml = "";
                throw new ApplicationException("CommonServerSideUtilities::Process", 11004,
                    "CommonServerSideUtilities:getQuery:No SQL Query was found for:" + strQueryType);
            }
        }
        return strResultXml;
    }

    /**
     * Takes the named template and, for each Field with a usable name, adds a condition in front
     * of the first GROUP BY or ORDER BY, or at the end; then rewrites the first SELECT as SELECT
     * TOP <limit>.
     */
    public String buildSqlQuery(String strQueryType, Document xmldoc, Integer nLinelimit)
    {
        //Get Query String and add the filters
        String strQueryCommand = sqlQueries.get(strQueryType);

        //Parse incoming data
        if (strQueryCommand != null)
        {
            // Each Field gives Name, a Base64 Value, a Condition defaulting to "=" and a Type
            // defaulting to String.
            List<XmlElement> vals = xmldoc.findElements("Field");
            for (XmlElement eleFilters : vals)
            {
                String strFieldName = eleFilters.getValue(xmldoc, "Name", (String)null);
                String strFieldValue = eleFilters.getValue(xmldoc, "Value", (String)null);
                String strCondition = eleFilters.getValue(xmldoc, "Condition", "=");
                // An empty value with a Like condition becomes "%", which the test below treats as
                // match all and leaves out of the query.
                if (strFieldValue != null && strFieldValue.length() > 0)
                    strFieldValue = Base64Codec.decodeToString(strFieldValue);
                else //Handle an empty string
                {
                    //Add % for empty LIKE so that it will return all records
                    if (strCondition.compareToIgnoreCase("Like") == 0)
                        strFieldValue = "%";
                }
                String strFieldType = eleFilters.getValue(xmldoc, "Type", "String");
                // Fields whose name is missing, empty or "null" add nothing.
                if (strFieldName != null && strFieldName.length() > 0 && strFieldName.compareToIgnoreCase("null") != 0)
                {
                    // The condition is converted to its SQL operator before the tests and the text
                    // below use it.
                    strCondition = SqlHelper.toSqlOperator(strCondition);
                    String strConditionStr = "";
                    // No condition is added for Like with "%", for a null value, or for an Integer
                    // field whose value is "%".
                    if (! ((strCondition.compareToIgnoreCase("Like") == 0 && strFieldValue.compareToIgnoreCase("%") == 0) || strFieldValue == null ||
                          (strFieldType.compareToIgnoreCase("Integer") == 0 && strFieldValue.compareToIgnoreCase("%") == 0)))
                    {
                       // Field names must pass sqlToken, and so may only contain word characters
                       // and dots.
                       strConditionStr = sqlToken(strFieldName) + " " + strCondition + " ";
                       // String and ReportCombo values are quoted with quotes escaped; other types
                       // must pass sqlToken and go in bare.
                       if (strFieldType.compareToIgnoreCase("String") == 0 || strFieldType.compareToIgnoreCase("ReportCombo") == 0)
                           strConditionStr += "'" + StringUtils.escapeQuotes(strFieldValue) + "'";
                       else
                           strConditionStr += sqlToken(strFieldValue) + "";
                    }
                    // The insert point starts at the end of the query, so a query with no GROUP BY
                    // or ORDER BY gets the condition appended.
                    Integer nLocation = strQueryCommand.length();
                    if (strConditionStr.length() > 0)
                    {
                        // Any occurrence of WHERE, in any case and anywhere in the text, makes the
                        // condition an AND clause.
                        if (strQueryCommand.toUpperCase().indexOf("WHERE") > -1)
                            strConditionStr = " AND " + strConditionStr + " ";
                        else
                            strConditionStr = " WHERE " + strConditionStr + " ";
                        //Locate the GROUP BY to insert the condition before it
                        Integer nGroupLoc = strQueryCommand.toUpperCase().indexOf("GROUP BY");
                        //Locate the ORDER BY to insert the condition before it
                        Integer nOrderLoc = strQueryCommand.toUpperCase().indexOf("ORDER BY");
                        //The condition is inserted in front of the first of them found
                        if (nGroupLoc > -1 && nLocation > nGroupLoc)
                            nLocation = nGroupLoc;
                        // The earlier of GROUP BY and ORDER BY wins. For "SELECT a FROM t ORDER BY
                        // a" with a = 'x' the query becomes "SELECT a FROM t  WHERE a = 'x'  ORDER
                        // BY a".
                        if (nOrderLoc > -1 && nLocation > nOrderLoc)
                            nLocation = nOrderLoc;
                    }
                    //Insert field
                    strQueryCommand = strQueryCommand.substring(0, nLocation) + strConditionStr + strQueryCommand.substring(nLocation);
                }
            }
            //Create line limit for SQL
            //Built string " SELECT TOP 5  FROM "
            if (nLinelimit != null && nLinelimit > 0)
            {
                // Only the first SELECT is rewritten, and any text before it is dropped, so
                // "SELECT a FROM t" with limit 1000 becomes "SELECT TOP 1000 a FROM t".
                Integer nStart = strQueryCommand.toUpperCase().indexOf("SELECT");
                strQueryCommand = "SELECT TOP " + nLinelimit.toString() + strQueryCommand.substring(nStart + "SELECT".length());
            }
        }
        return strQueryCommand;
    }
    /**
     * Runs a named query with the Id value appended to its text and returns the rows in the same
     * forms as getQueryXml.
     */
    public String getQueryByIdXml(Connection connection, String data, String strResultType)
    {
        String strResultXml = "";
        Document xmldoc = new Document(data);
        String strQueryType = xmldoc.getValue("QueryType", (String)null);
        String strId = xmldoc.getValue("Id", "");
        //Verify permissions
        if (this.checkCredentials)
            this.authenticator.get().checkPermission(strQueryType, this.authParams);
        Integer nLinelimit = xmldoc.getInt("LinesLimit", 1000);
        String strQueryCommand = null;

        //Get Query String
        strQueryCommand = sqlQueries.get(strQueryType);

        if (strQueryCommand != null)
        {
            //Add the ID to the query
            if (strQueryCommand != null && strQueryCommand.length() > 3) //Minimal length of the query to prevent errors from activating the value addition of the ID
            {
                // Trailing whitespace is trimmed so the last character test sees the real end of
                // the template.
                strQueryCommand = StringUtils.trimEnd(strQueryCommand);
                // A template ending in a quote gets a space, the escaped id and a closing quote.
                // Otherwise the id is appended through sqlToken when the template has a WHERE or
                // the id is non-blank and not "null"; "SELECT * FROM t WHERE n =" with Id 42
                // becomes "... WHERE n = 42".
                if (strQueryCommand.substring(strQueryCommand.length()-1).compareTo("'") == 0)
                    strQueryCommand += " " + StringUtils.escapeQuotes(strId) + "'";
                else if (strQueryCommand.toUpperCase().indexOf("WHERE") != -1 || strId != null && ! StringUtils.isBlank(strId) && strId.compareToIgnoreCase("null") != 0)
                    strQueryCommand += " " + sqlToken(strId);
            }
            else
                strQueryCommand += sqlToken(strId);

            // Results are rendered by toXmlValues or toCsv directly from the returned QueryResult.
            Boolean fCloseQueryResult = false;
            QueryResult queryResult = SqlHelper.executeStatement(connection, strQueryCommand, QueryKind.Query, fCloseQueryResult);

            //Process the query
            if (queryResult != null)
            {
                if (strResultType.compareToIgnoreCase("XML") == 0)
                    strResultXml = Base64Codec.encode(queryResult.toXmlValues(nLinelimit));
                else //CSV
                    strResultXml = queryResult.toCsv();
            }
        }
        else
        {
            //No query was found - only allowed for SQL Query analyzer
            if (strQueryType.indexOf("SQLQuery Analyzer") == -1)
            {
                strResultXml = "";
                throw new ApplicationException("CommonServerSideUtilities::Process", 11004,
                    "CommonServerSideUtilities:getQuery:No SQL Query was found for:" + strQueryType);
            }
        }
        return strResultXml;
    }

    /**
     * Accepts null or text made of an optional leading minus then word characters and dots, the
     * empty string included. For example "12.5" and "-3" pass, while "a b" and "1;x" throw 11004.
     */
    private static String sqlToken(String value)
    {
        if (value != null && ! value.matches("-?[\\w.]*"))
            throw new ApplicationException("CommonServerSideUtilities::Process", 11004,
                "CommonServerSideUtilities:Invalid value in query:" + value);
        return value;
    }

    /**
     * Binds each value as a string to the placeholders in order, starting at 1, runs the update
     * and returns its row count.
     */
    private int executeStatement(Connection con, String strSql, String... values)
    {
        // try-with-resources closes the statement on both success and failure.
        try (PreparedStatement statement = con.prepareStatement(strSql))
        {
            for (int nIndex = 0; nIndex < values.length; nIndex++)
                statement.setString(nIndex + 1, values[nIndex]);
            return statement.executeUpdate();
        }
        catch (SQLException ex)
        {
            // A SQLException is rethrown as ApplicationException 11004 carrying the driver's
            // message.
            throw new ApplicationException("CommonServerSideUtilities::Process", 11004,
                "CommonServerSideUtilities:" + ex.getMessage());
        }
    }

    /**
     * Binds the values like executeStatement and reports whether the query returns at least one
     * row.
     */
    private boolean queryHasRows(Connection con, String strSql, String... values)
    {
        try (PreparedStatement statement = con.prepareStatement(strSql))
        {
            for (int nIndex = 0; nIndex < values.length; nIndex++)
                statement.setString(nIndex + 1, values[nIndex]);
            try (ResultSet resultSet = statement.executeQuery())
            {
                // Only the first row is checked; the result set and statement are closed on
                // leaving the blocks.
                return resultSet.next();
            }
        }
        catch (SQLException ex)
        {
            throw new ApplicationException("CommonServerSideUtilities::Process", 11004,
                "CommonServerSideUtilities:" + ex.getMessage());
        }
    }

    /**
     * Maps a definition name, optionally prefixed by DbTable:, to its file under conf/tables below
     * rootDir.
     */
    private String getDbTableFilePath(String strData)
    {
        String strTableFileName = strData;
        // The whole input is checked before the prefix is stripped, so slashes, backslashes, "~"
        // and ".." are rejected wherever they appear.
        if (strTableFileName.indexOf("..") > -1 || strTableFileName.indexOf("/") > -1 || strTableFileName.indexOf("\\") > -1 || strTableFileName.indexOf("~") > -1)
            throw new ApplicationException("CommonServerSideUtilities::Process", 11005,
                "CommonServerSideUtilities:No '..' is allowed in file name:" + strData);
        // Every DbTable: occurrence is removed, not only a leading one.
        strTableFileName = StringUtils.replace(strTableFileName, "DbTable:", "");
        strTableFileName = PathUtils.normalizePath(this.rootDir + "conf/tables/" + strTableFileName);
        return strTableFileName;
    }

    /**
     * Returns Name and Fields from a table definition file; on any failure the map is returned
     * empty, so callers find both keys null.
     */
    private HashMap<String, String> readTableDefinition (String strTableFileName)
    {
        HashMap<String, String> map = new HashMap<String, String>();
        try
        {
            //Read the table definition file to an xml object
            String strDatabaseTemplateData = FileTools.readString(strTableFileName);
            Document xmldoc = new Document(strDatabaseTemplateData);
            //get name from xml
            map.put("Name", xmldoc.getValue("Name", (String)null));
            //get fields from xml
            map.put("Fields", xmldoc.getValue("Fields", (String)null));
        }
        catch (Exception ex)
        {

        }
        // Both keys may hold null when the elements are absent; callers check for that.
        return map;
    }

    /**
     * Splits the Fields text on commas into name-to-definition pairs keyed by the upper-cased,
     * cleaned field name; the value is the whole entry text.
     */
    private HashMap<String, String> parseFieldMap (String strFields)
    {
        HashMap<String, String> map = new HashMap<String, String>();
        String[] fieldsList = StringUtils.split(strFields, ",");
        for (String field : fieldsList)
        {
            String[] fieldVars = StringUtils.split(field, " ");
            // An entry needs at least a name and a type separated by a space; anything shorter,
            // such as a blank line, is skipped.
            if (fieldVars.length > 1)
            {
                String strFieldName = StringUtils.cleanName(fieldVars[0].toUpperCase());
                map.put(strFieldName, field);
            }
        }
        return map;
    }

    /**
     * Returns the live column names that no longer appear in the definition; updateDbTable drops
     * each of them.
     */
    private ArrayList<String> findMissingFields (HashMap<String, Integer> existingFields, HashMap<String, String> fieldsDefinitions)
    {
        ArrayList<String> arrayList = new ArrayList<String>();
        for (String strField : existingFields.keySet())
        {
            //Check if field is in table definition file - if not, than it has been removed
            if (fieldsDefinitions.get(strField) == null)
                arrayList.add(strField);
        }
        return arrayList;
    }

    /**
     * Returns the full definition text, not the name, for each defined field absent from the
     * table, ready for addColumnSql.
     */
    private ArrayList<String> findExtraFields (HashMap<String, Integer> existingFields, HashMap<String, String> fieldsDefinitions)
    {
        ArrayList<String> arrayList = new ArrayList<String>();
        for (String strField : fieldsDefinitions.keySet())
        {
            //Check if the defined field is missing from the table
            if (existingFields.get(strField) == null)
                arrayList.add(fieldsDefinitions.get(strField)); //This is the whole Field Definition (as in the definition file)
        }
        return arrayList;
    }

    /**
     * Builds the shared manager only when none exists, loading view generators first because
     * applyStates reads them.
     */
    private void ensureMapManager(Connection con) {
        if (mapManager == null) {
            ensureViewGenerators(con);

            // Syncs stored states for all views before loadAll, so the symbols are loaded with
            // states that match the monitoring status.
            this.loadViewsFromDb(con, null);
            mapManager = new MapViewManager(con, this.logger);
            mapManager.loadAll();
            // Applies the generator-defined states to the views just loaded.
            mapManager.applyStates(viewGenerators);
        }
    }

    /**
     * Brings tblMapSymbols states in line with tblMonitoringStatus, for one view when strViewUuid
     * is given and for all views otherwise.
     */
    private void loadViewsFromDb(Connection con, String strViewUuid)
    {
        try
        {
            // Selects symbols whose state is unset, or disagrees with the status: Severe while not
            // DOWN, or Normal while not UP.
            String sql = "SELECT " +
                         "\tsymbols.strColorSource strColorSource," +
                         "\tsymbols.strState strSymbolState," +
                         "\tstatus.strStatus strMonitoringStatus " +
                         "FROM " +
                         "\ttblMapSymbols symbols INNER JOIN tblMonitoringStatus status " +
                         " ON symbols.strColorSource  = Cast(status.nObjectid as varchar) " +
                         "WHERE " +
                         "(" +
                         "   symbols.strState IS NULL " +
                         " OR " +
                         "   symbols.strState = 'null' OR " +
                         "\t(symbols.strState = 'Severe' and status.strStatus != 'DOWN') OR " +
                         "\t(symbols.strState = 'Normal' and status.strStatus != 'UP') " +
                         ")";
            // The view filter is ANDed outside the parentheses, so it narrows every case of the
            // state test.
            if (strViewUuid != null && strViewUuid.length() > 0)
                sql += " AND symbols.strViewGeneratorUUID = '" + strViewUuid + "'";
            QueryResult queryResult = SqlHelper.executeQuery(con, sql, QueryKind.Query);
            String strColorSource = null;
            String strCurrentState = null;
            String strSymbolState = null;
            String strStatus = null;
            while(queryResult.next())
            {
                strColorSource = queryResult.getString("strColorSource");
                strSymbolState = queryResult.getString("strSymbolState");
                strStatus = queryResult.getString("strMonitoringStatus");
                strCurrentState = null;
                // DOWN maps to Severe and UP to Normal. Any other status leaves the row unchanged,
                // for example a null state with status UNKNOWN.
                if (strStatus != null && strStatus.compareToIgnoreCase("null") != 0)
                {
                    //Interpret the status
                    if (strStatus.compareToIgnoreCase("DOWN") == 0)
                        strCurrentState = "Severe";
                    if (strStatus.compareToIgnoreCase("UP") == 0)
                        strCurrentState = "Normal";
                    if (strCurrentState != null)
                    {
                        // The update is keyed by colour source, so every symbol sharing that
                        // source, in any view, takes the new state.
                        SqlHelper.executeQuery(con, "UPDATE tblMapSymbols SET strState = '" + strCurrentState + "' WHERE " +
                            "strColorSource = '" + strColorSource + "'", QueryKind.NonQuery);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Errors are logged with their trace and not rethrown, so a failed sync never blocks
            // the caller's map loading.
            ExceptionFormatter.logTrace(ex, this.logger);
        }
    }

    /********************************************************************
     * Produce the Map tree xml for a given parent
     *
     * @param ConfigList - Place holder for the next level names
     * @param strParentId - the map to fetch parent or top view.
     * @param nLastTimeChanged - only items changed after this time are reported
     * @return - the string xml holding the tree
     *******************************************************************/
    public String getMapItemsXml(ArrayList<String> ConfigList,
                                    String strParentId,
                                    Integer nLastTimeChanged)
    {
        StringBuffer strResultTmp = new StringBuffer();

        // Root and Root:<relative dir> list directories and views; any other id is read as
        // <viewUuid>:<symbolUuid> and lists that symbol's children.
        if (strParentId.indexOf("Root") == 0)
        {
            String[] vals = strParentId.split(":", 2);
            String strPath = "";
            if (vals.length == 2)
            {
                strPath = vals[1];
            }
            // Directories are listed recursively under the generators directory and sorted, and
            // each is reported by its path relative to that directory.
            File rootDirectory = new File(viewGenerators.viewGeneratorsDir);
            //Return all unique leaf names
            ArrayList<File> dirs = FileUtils.listDirectoriesRecursive(viewGenerators.viewGeneratorsDir, true);
            dirs = ListUtils.sortedFiles(dirs);
            String strDirName = "";
            String strFullName = "";
            String strParentName = "";
            for (File newDir : dirs)
            {
                strDirName = "";
                strFullName = "";
                strParentName = "";
                // The generators directory itself keeps an empty full name. Since an empty name
                // only matches an empty path and then equals it, the root directory is never
                // listed.
                if (rootDirectory.compareTo(newDir) != 0)
                {
                    strDirName = newDir.getName();
                    strFullName = newDir.getAbsolutePath().substring(rootDirectory.getAbsolutePath().length());
                    strParentName = newDir.getParentFile().getAbsolutePath().substring(rootDirectory.getAbsolutePath().length());
                }
                //Check if this level was requested, if so report on children
                if (strFullName.indexOf(strPath) == 0 && strFullName.compareTo(strPath) != 0)
                {
                    // The test is a text prefix, so a requested path /net also matches /network.
                    // Directory items always report HaveChildren as 0.
                    int isLeaf = 0;
                    strResultTmp.append("<Item>\n" +
                        "<Name>" + strDirName + "</Name>\n" +
                        "<strFullName>" + strFullName + "</strFullName>\n" +
                        "<strParentName>" + strParentName + "</strParentName>\n" +
                         "<Type>Directory</Type>\n" +
                        "<HaveChildren>" + isLeaf + "</HaveChildren>\n" +
                        "<ID>" + strFullName + "</ID>\n" +
                        "</Item>\n");
                }
            }

            // Views are keyed by name to sort them, so two views with the same name collapse to
            // one entry in the listing.
            HashMap<String, SymbolMap> tmpViewsLayoutedOrder = new HashMap<String, SymbolMap>();
            ArrayList<SymbolMap> viewsLayoutedOrder = new ArrayList<SymbolMap>();
            for (SymbolMap view : mapManager.getViews().values())
            {
                tmpViewsLayoutedOrder.put(view.rootSymbol.name, view);
            }
            //Sort the views by name & create a pure arrayList
            String [] tmpArrayViews
                = new String[tmpViewsLayoutedOrder.size()];
            tmpArrayViews = tmpViewsLayoutedOrder.keySet().toArray(tmpArrayViews);
            Arrays.sort(tmpArrayViews);
            for (String key : tmpArrayViews)
                viewsLayoutedOrder.add(tmpViewsLayoutedOrder.get(key));

            //Get all VIEWS that were changed after the given time
            strResultTmp.append("<Layout>" + this.layoutName + "</Layout>\n");
            strResultTmp.append("<BackgroundImage>" + this.backgroundImage + "</BackgroundImage>\n");
            for (SymbolMap view : viewsLayoutedOrder)
            {
                MapSymbol viewInfo = view.rootSymbol;
                // A view is skipped when both its update time and its state-change time are at or
                // before nLastTimeChanged.
                if (viewInfo.lastUpdateTime <= nLastTimeChanged &&
                    viewInfo.lastStateChangeTime <= nLastTimeChanged)
                {
                    continue;
                }

                int isLeaf = 0;
                // HaveChildren is 1 whenever the view holds any symbols.
                if (view.symbolsByUuid.size() > 0)
                    isLeaf = 1;
                Integer nDelete = 0;
                if (viewInfo.deleted != null)
                    nDelete = viewInfo.deleted;
                ViewGeneratorFile viewGeneratorFile = viewGenerators.generatorsById.get(viewInfo.viewGeneratorUuid);
                String strReltivePath = "";
                String strColor = "";
                if (viewGeneratorFile != null)
                {
                    strReltivePath = viewGeneratorFile.getRelativeParentPath();
                    // A view with an explicit state is coloured by its numeric state value; a view
                    // without one is coloured by its weighted state.
                    ColorRangeMap colorRangeMap = viewGenerators.mapFiles.get(PathUtils.normalizePath(((StateColorMappingGenerator)viewGeneratorFile.rootSymbol).stateColorMappingFile));
                    if (colorRangeMap != null)
                    {
                        if (viewInfo.state != null && viewInfo.state.compareToIgnoreCase("null") != 0)
                            strColor = colorRangeMap.colorFor(viewInfo.stateNumericValue);
                        else
                            strColor = colorRangeMap.colorFor(viewInfo.weightedState);
                    }
                }
                //Check if this level was requested, if so report on children
                if (strReltivePath.indexOf(strPath) == 0)
                {

                    // Only views whose generator's relative parent path starts with the requested
                    // path are reported; a view with no generator file has an empty path and so
                    // only matches the top level.
                    strResultTmp.append("<Item>" +
                        "<Name>" + viewInfo.name + "</Name>\n" +
                        "<strFullName>" + viewInfo.getKey() + "</strFullName>\n" +
                        "<strParentName>" + strParentId + "</strParentName>\n" +
                        "<Type>View</Type>\n" +
                        "<strRelativePath>" + strReltivePath + "</strRelativePath>" +
                        "<SymbolType>" + viewInfo.symbolType + "</SymbolType>\n" +
                        "<SymbolSubType>" + viewInfo.symbolSubType + "</SymbolSubType>\n" +
                        "<strLabel>" + viewInfo.label + "</strLabel>\n" +
                        "<strIconName>" + viewInfo.iconName + "</strIconName>\n" +
                        "<strState>" + viewInfo.state + "</strState>\n" +
                        "<strColor>" + strColor + "</strColor>\n" +
                        "<fDelete>" + nDelete.toString() + "</fDelete>\n" +
                        "<nXPos>" + viewInfo.xPos + "</nXPos>\n" +
                        "<strUserData>" + viewInfo.userData + "</strUserData>\n" +
                        "<nYPos>" + viewInfo.yPos + "</nYPos>\n" +
                        "<HaveChildren>" + isLeaf + "</HaveChildren>\n" +
                        "<ID>" + viewInfo.getKey() + "</ID>\n" +
                        "</Item>\n");
                    if (ConfigList != null)
                        ConfigList.add(view.rootSymbol.getKey());
                }
            }
        }
        else
        {
            //Get the symbol by its id
            String[] vals = strParentId.split(":");
            //Read details on parent view / map symbol
            if (vals.length == 2)
            {
                // vals holds exactly the view uuid and the parent symbol uuid; any other shape
                // returns an empty string.
                SymbolMap view = mapManager.viewGenerators.get(vals[0]);
                if (view != null)
                {
                    MapSymbol parent = view.symbolsByUuid.get(vals[1]);
                    // A parent with no children entry gives an empty result; only a missing parent
                    // or view yields MapId not found.
                    if (parent != null && view.childUuidsByParent.containsKey(parent.uuid))
                    {
                        //Layout children
                        HashMap<String, MapSymbol> tmpViewsLayoutedOrder = new HashMap<String, MapSymbol>();
                        ArrayList<MapSymbol> viewsLayoutedOrder = new ArrayList<MapSymbol>();
                        strResultTmp.append("<Layout>" + parent.layout + "</Layout>");
                        strResultTmp.append("<BackgroundImage>" + parent.backgroundImage + "</BackgroundImage>\n");
                        for (String key : view.childUuidsByParent.get(parent.uuid).keySet())
                        {
                            MapSymbol childSymbol = view.symbolsByUuid.get(key);
                            // The sort key is the child's text form followed by its uuid, so
                            // children with the same text form still keep separate entries.
                            tmpViewsLayoutedOrder.put(childSymbol.toString() + childSymbol.uuid, childSymbol);
                        }

                        String [] tmpArrayViews
                            = new String[tmpViewsLayoutedOrder.size()];
                        tmpArrayViews = tmpViewsLayoutedOrder.keySet().toArray(tmpArrayViews);
                        Arrays.sort(tmpArrayViews);
                        Integer nSymbolLoc = 0;
                        // Symbols keep their sorted order at the front and all other children
                        // follow in sorted order. For sorted keys L1, S1, S2, where L1 is a link,
                        // the output is S1, S2, L1.
                        for (String key : tmpArrayViews)
                        {
                            MapSymbol symbol = tmpViewsLayoutedOrder.get(key);
                            //Symbols come first, links after them
                            if (symbol.type.compareTo("Symbol") == 0)
                                viewsLayoutedOrder.add(nSymbolLoc++, symbol);
                            else
                                viewsLayoutedOrder.add(symbol);
                        }
                        //Add the parent children to the results:
                        for (MapSymbol child : viewsLayoutedOrder)
                        {
                            // Uses the same time filter as the views: a child unchanged since
                            // nLastTimeChanged is skipped.
                            if (child.lastUpdateTime <= nLastTimeChanged &&
                                    child.lastStateChangeTime <= nLastTimeChanged)
                            {
                                continue;
                            }
                            String strUuid = child.uuid;
                            MapSymbol symbolParent = view.symbolsByUuid.get(child.parentUuid);
                            //Check if child element has children, for tree query
                            int isLeaf = 0;
                            // HaveChildren is 1 when this child is itself a parent in
                            // childUuidsByParent.
                            if (view.childUuidsByParent.containsKey(strUuid))
                                isLeaf = 1;
                            Integer nDelete = 0;
                            if (child.deleted != null)
                                nDelete = child.deleted;
                            String strXpositions = "";
                            String strColor = "";
                            // Symbols report their x and y positions; other children are cast to
                            // DiagramLink and report their source, target and direction.
                            if (child.type.compareTo("Symbol") == 0)
                                strXpositions = "<nXPos>" + child.xPos + "</nXPos>\n" +
                                        "<nYPos>" + child.yPos + "</nYPos>\n";
                            //else- diagram object
                            else
                            {
                                DiagramLink diagram = (DiagramLink)child;
                                StringBuffer strTmpXVal = new StringBuffer();
                                strTmpXVal.append("<strSourceSymbolUUID>");
                                //NodeIds
                                strTmpXVal.append(diagram.sourceSymbolId);
                                strTmpXVal.append("</strSourceSymbolUUID>\n");
                                strTmpXVal.append("<strTargetSymbolUUID>");
                                strTmpXVal.append(diagram.targetSymbolId);
                                strTmpXVal.append("</strTargetSymbolUUID>\n");
                                strTmpXVal.append("<fIsDirectional>");
                                strTmpXVal.append(diagram.isDirectional.toString());
                                strTmpXVal.append("</fIsDirectional>\n");
                                strXpositions = strTmpXVal.toString();
                            }
                            // Only Symbol children get a colour, through getSymbolColor, and only
                            // when their view generator is found; links keep an empty colour.
                            ViewGeneratorFile viewGeneratorFile = viewGenerators.generatorsById.get(child.viewGeneratorUuid);
                            if (viewGeneratorFile != null)
                            {
                                if (child.type.compareTo("Symbol") == 0)
                                    strColor = this.getSymbolColor(viewGeneratorFile, child);
                                else
                                {
                                    DiagramLink diagram = (DiagramLink)child;
                                    if (diagram.sourceColor != null && diagram.sourceColor.compareTo("") != 0 &&
                                        diagram.sourceColor.compareTo("null") != 0 &&
                                        diagram.sourceColor.compareToIgnoreCase("None") != 0)
                                    {
                                        MapSymbol symbol = null;
                                        if (diagram.sourceColor.compareToIgnoreCase("Source") == 0)
                                            symbol = view.symbolsByUuid.get(diagram.sourceSymbolId);
                                        else if (diagram.sourceColor.compareToIgnoreCase("Target") == 0)
                                            symbol = view.symbolsByUuid.get(diagram.targetSymbolId);
                                        else
                                            symbol = view.symbolsByUuid.get(diagram.sourceColor);
                                    }
                                }
                            }

                            // Null positions are set to 0 on the shared symbol itself, so later
                            // listings see 0 as well.
                            if (child.xPos == null) child.xPos = 0;
                            if (child.yPos == null) child.yPos = 0;

                            strResultTmp.append("<Item>");
                            strResultTmp.append("<Name>");
                            strResultTmp.append(child.name);
                            strResultTmp.append("</Name>\n");
                            strResultTmp.append("<strFullName>");
                            strResultTmp.append(child.getKey());
                            strResultTmp.append("</strFullName>\n");
                            strResultTmp.append("<strParentName>");
                            // The parent is found through the child's parentUuid.
                            strResultTmp.append(symbolParent.getKey());
                            strResultTmp.append("</strParentName>\n");
                            strResultTmp.append("<Type>");
                            strResultTmp.append(child.type);
                            strResultTmp.append("</Type>\n");
                            strResultTmp.append("<SymbolType>");
                            strResultTmp.append(child.symbolType);
                            strResultTmp.append("</SymbolType>\n");
                            strResultTmp.append("<SymbolSubType>");
                            strResultTmp.append(child.symbolSubType + "</SymbolSubType>\n");
                            strResultTmp.append("<strLabel>");
                            strResultTmp.append(child.label);
                            strResultTmp.append("</strLabel>\n");
                            strResultTmp.append("<strIconName>");
                            strResultTmp.append(child.iconName);
                            strResultTmp.append("</strIconName>\n");
                            strResultTmp.append("<strState>");
                            strResultTmp.append(child.state);
                            strResultTmp.append("</strState>\n");
                            strResultTmp.append("<strColor>");
                            strResultTmp.append(strColor);
                            strResultTmp.append("</strColor>\n");
                            strResultTmp.append("<strUserData>");
                            strResultTmp.append(child.userData);
                            strResultTmp.append("</strUserData>\n");
                            strResultTmp.append("<nXPos>");
                            strResultTmp.append(child.xPos.toString());
                            strResultTmp.append("</nXPos>\n");
                            strResultTmp.append("<nYPos>");
                            strResultTmp.append(child.yPos.toString());
                            strResultTmp.append("</nYPos>\n");
                            strResultTmp.append("<fDelete>");
                            strResultTmp.append(nDelete.toString());
                            strResultTmp.append("</fDelete>\n");
                            strResultTmp.append(strXpositions);
                            strResultTmp.append("<HaveChildren>");
                            strResultTmp.append(isLeaf);
                            strResultTmp.append("</HaveChildren>");
                            strResultTmp.append("<ID>");
                            strResultTmp.append(child.getKey());
                            strResultTmp.append("</ID>\n");
                            strResultTmp.append("</Item>\n");
                            // The keys collected here let BlowMapTree queue each child for
                            // expansion.
                            if (ConfigList != null)
                                ConfigList.add(child.getKey());
                        }
                    }
                    else if (parent == null)
                    {
                        // Reported as plain text inside the result, not as an exception.
                        strResultTmp.append("MapId not found");
                    }
                }
                else
                    strResultTmp.append("MapId not found");
            }
        }
        return strResultTmp.toString();
    }

    /**
     * Returns the colour for a symbol from its view generator's colour map, or an empty string
     * when the symbol is null or no map is found.
     */
    public String getSymbolColor(ViewGeneratorFile viewGeneratorFile, MapSymbol symbol)
    {
        String strColor = "";
        if (symbol != null)
        {
            ColorRangeMap colorRangeMap = viewGenerators.mapFiles.get(PathUtils.normalizePath(((StateColorMappingGenerator)viewGeneratorFile.rootSymbol).stateColorMappingFile));
            if (colorRangeMap != null)
            {
                if (symbol.state != null && symbol.state.compareToIgnoreCase("null") != 0)
                {
                    //Compute the state value when it was not set yet
                    if (symbol.stateNumericValue == null)
                    {
                        // The numeric state value is computed on first use and the parent averages
                        // are updated, so later calls reuse the stored value.
                        symbol.applyStateValue(colorRangeMap);
                        symbol.updateParentAverage(colorRangeMap);
                    }
                    strColor = colorRangeMap.colorFor(symbol.stateNumericValue);
                }
                else
                {
                    strColor = colorRangeMap.colorFor(symbol.weightedState);
                }
            }
        }
        return strColor;
    }

    /**
     * Builds and loads the shared generators only when none exist; every map generator command
     * calls this before locking them.
     */
    private void ensureViewGenerators(Connection connection)
    {
        if (viewGenerators == null)
        {
            // The generators directory is fixed to conf/viewgenerators below rootDir, and generate
            // loads every file in it.
            viewGenerators = new ViewGenerators(connection, this.rootDir, this.rootDir + "/conf/viewgenerators", null, removeDeletedMapSymbols, logger);
            //Load all view generators
            viewGenerators.generate();
        }
    }

    /********************************************************************
     * Produce the Maps tree xml for a given parent
     *
     * @param ConfigList - Place holder for the next level names
     * @param strParentId - the map to fetch parent or top view.
     * @return - the string xml holding the tree
     *******************************************************************/
    public String getViewGeneratorItemsXml(ArrayList<String> ConfigList, String strParentId)
    {
        // Returns the generator tree items for Root, Root:<relative dir> or <viewId>:<symbolUuid>,
        // adding each listed id to ConfigList when one is given.
        String strResultTmp = "";

        // The Root form lists directories first, then the view generator files below the requested
        // path.
        if (strParentId.indexOf("Root") == 0)
        {
            String[] vals = strParentId.split(":", 2);
            String strPath = "";
            if (vals.length == 2)
            {
                strPath = vals[1];
            }
            File rootDirectory = new File(viewGenerators.viewGeneratorsDir);
            //Return all unique leaf names
            ArrayList<File> dirs = FileUtils.listDirectoriesRecursive(viewGenerators.viewGeneratorsDir, true);
            dirs = ListUtils.sortedFiles(dirs);
            String strDirName = "";
            String strFullName = "";
            String strParentName = "";
            for (File newDir : dirs)
            {
                strDirName = "";
                strFullName = "";
                strParentName = "";
                if (rootDirectory.compareTo(newDir) != 0)
                {
                    strDirName = newDir.getName();
                    strFullName = newDir.getAbsolutePath().substring(rootDirectory.getAbsolutePath().length());
                    strParentName = newDir.getParentFile().getAbsolutePath().substring(rootDirectory.getAbsolutePath().length());
                }
                //Check if this level was requested, if so report on children
                if (strFullName.indexOf(strPath) == 0 && strFullName.compareTo(strPath) != 0)
                {
                    // Directory items always report HaveChildren as 0.
                    int isLeaf = 0;
                    strResultTmp += "<Item><Name>" + strDirName + "</Name>\n" +
                        "<strFullName>" + strFullName + "</strFullName>\n" +
                        "<strParentName>" + strParentName + "</strParentName>\n" +
                         "<Type>Directory</Type>\n" +
                        "<HaveChildren>" + isLeaf + "</HaveChildren>\n" +
                        "<ID>" + strFullName + "</ID>\n" +
                        "</Item>\n";
                }
            }

            //Layout all values based on names
            HashMap<String, String> tmpViewsLayoutedOrder = new HashMap<String, String>();

            // A view generator has children when its root symbol holds any keyed children.
            for (ViewGeneratorFile view : viewGenerators.generatorsById.values())
            {
                int isLeaf = 0;
                if (view.rootSymbol.childrenByKey.size() > 0)
                    isLeaf = 1;
                //Check if this level was requested, if so report on children
                if (view.getRelativePath().indexOf(strPath) == 0)
                {

                    // Items are keyed by root name for sorting, so views with the same name keep
                    // only the last item, although ConfigList still receives every title.
                    tmpViewsLayoutedOrder.put(view.rootSymbol.name,
                        "<Item><Name>" + view.rootSymbol.name + "</Name>\n" +
                        "<strFullName>" + view.rootSymbol.getTitle() + "</strFullName>\n" +
                        "<strParentName>" + strParentId + "</strParentName>\n" +
                        "<strRelativePath>" + view.getRelativeParentPath() + "</strRelativePath>" +
                        "<Type>" + view.rootSymbol.type + "</Type>\n" +
                        "<HaveChildren>" + isLeaf + "</HaveChildren>\n" +
                        "<ID>" + view.rootSymbol.getTitle() + "</ID>\n" +
                        "</Item>\n");
                    // The title recorded here is the id the next expansion passes back as
                    // strParentId.
                    if (ConfigList != null)
                        ConfigList.add(view.rootSymbol.getTitle());
                }
            }

            String [] tmpArrayViews
                        = new String[tmpViewsLayoutedOrder.size()];
            tmpArrayViews = tmpViewsLayoutedOrder.keySet().toArray(tmpArrayViews);
            // View items are emitted in name order after the directory items.
            Arrays.sort(tmpArrayViews);
            for (String key : tmpArrayViews)
            {
                strResultTmp += tmpViewsLayoutedOrder.get(key);
            }
        }
        else
        {
            //Get details on the parent
            String[] vals = strParentId.split(":");
            // Only the two-part form is expanded; the generator file must exist for its symbol to
            // be looked up.
            if (vals.length == 2)
            {
                ViewGeneratorFile viewGeneratorFile = viewGenerators.generatorsById.get(vals[0]);
                com.rj.common.mapping.generator.MapSymbol symbolGenerator =  viewGeneratorFile.symbolsByUuid.get(vals[1]);
                if (symbolGenerator != null)
                {
                    // Children are listed in the order of the parent's children list, with their
                    // positions and a HaveChildren flag taken from childrenByKey.
                    for (com.rj.common.mapping.generator.MapSymbol child : symbolGenerator.children)
                    {
                        int isLeaf = 0;
                        if (child.childrenByKey.size() > 0)
                            isLeaf = 1;
                        strResultTmp += "<Item><Name>" + child.name + "</Name>\n" +
                            "<strFullName>" + child.getTitle() + "</strFullName>\n" +
                            "<strParentName>" + symbolGenerator.getTitle() + "</strParentName>\n" +
                            "<Type>" + child.type + "</Type>\n" +
                            "<nXpos>" + child.xPos + "</nXpos>" +
                            "<nYpos>" + child.yPos + "</nYpos>" +
                            "<HaveChildren>" + isLeaf + "</HaveChildren>\n" +
                            "<ID>" + child.getTitle() + "</ID>\n" +
                            "</Item>\n";
                            if (ConfigList != null)
                                ConfigList.add(child.getTitle());
                    }
                }
            }
        }
        return strResultTmp;
    }
}
