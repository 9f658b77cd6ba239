/*
 * Dispatches menu commands for a Swing client. actionPerformed first offers each command to the
 * subclass through handleAction. Only when that returns false does it compare the command text,
 * ignoring case, against fixed names. Those names open local or server-side editors, send XML
 * requests to the server, drive the map-generator and maps tree panels taken from
 * frame.panelCache, or change the zoom, layout and labels of the displayed map graph. Commands
 * then reach frame.menuManager, whose entry type picks a query panel, input form, map locator,
 * tree form or record popup. The handled flag, the clipboard fields and the frame's currentPage,
 * history, parameters and result rows are state shared between these calls.
 */
package com.prisator;

import com.rj.common.CommonApiJni;
import com.repository.common.database.QueryResult;
import com.rj.common.graph.GraphCellData;
import com.rj.common.graph.MapGraph;
import com.rj.common.io.ChangeDynamicParms;
import com.rj.common.io.FileTools;
import com.rj.common.io.PathUtils;
import com.app.common.swing.AppFrame;
import com.app.common.swing.ConfigEditActionListener;
import com.app.common.swing.ConfigEditListener;
import com.app.common.swing.SwingHTTPUtilities;
import com.app.common.swing.TextEditorPanel;
import com.rj.common.tomcat.DownloadGUIFilesFromServerUtility;
import com.rj.common.xmlparser.Document;

import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.jgraph.JGraph;
import org.jgraph.graph.CellView;
import org.jgraph.graph.DefaultGraphCell;

/**
 * Adapter for handling general menu actions.
 */
public abstract class MenuActionHandler implements ActionListener
{
    /**
     * Copied from the frame in the constructor; setLogger can replace it. The page-level requests
     * log through this field, while the map-generator and map tree requests log through
     * frame.logger instead.
     */
    Logger logger;
    /**
     * Owning application window. Every handler reads its server URLs, config, panel caches and
     * navigation state from it, and writes back the current page, menu parameters and loaded
     * result rows.
     */
    protected AppFrame frame;

    /**
     * The frame must already have its logger when this runs, because the reference is copied once
     * here and a later reassignment of frame.logger does not reach this handler.
     */
    public MenuActionHandler(AppFrame gui)
    {
        this.frame = gui;
        this.logger = frame.logger;
    }


    /**
     * Processes menu commands. menu:For all menus.
     *
     * @param e Menu command.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The wait cursor is set before any work and put back to the default cursor at the very
        // end of the method. This happens also after a caught exception, because the catch block
        // does not return.
        frame.setCursor(frame.waitCursor);
        // Reset for each command. Branches below set it to true, and the check at the end of the
        // method uses it to decide whether activeTreePanel is cleared or the map graph cursor is
        // reset.
        handled = false;
        try
        {
            // All dispatch below compares this text with compareToIgnoreCase, so Exit, exit and
            // EXIT select the same branch.
            String cmd = e.getActionCommand();
            logger.info("Menu item [" + cmd + "] was pressed.");

            // When the subclass returns true, none of the named branches and none of the
            // menu-entry lookup run. Every named branch below is a separate if rather than an
            // else-if chain, so after a named branch has run, control still reaches the menu-entry
            // lookup at the end.
            if (!handleAction(e))
            {
                // System.exit stops the JVM at once, so the cursor restore at the end of this
                // method never runs for Exit.
                if (cmd.compareToIgnoreCase("Exit") == 0)
                {
                    System.exit(0);
                }

                if (cmd.compareToIgnoreCase("Re Login") == 0)
                {
                    frame.login(false);
                }


                if (cmd.compareToIgnoreCase("About") == 0)
                {
                    showVersionInfo();
                }

                // Both names edit the local file whose path is the IniFile value in frame.config.
                // The Edit Connection File branch below does the same with the ConnectionInfoPath
                // key.
                if ((cmd.compareToIgnoreCase("Edit Local Config File") == 0) || (cmd.compareToIgnoreCase("Edit GUI Config File") == 0))
                {
                    editLocalConfigFile("IniFile");
                }

                if (cmd.compareToIgnoreCase("Edit Connection File") == 0)
                {
                    editLocalConfigFile("ConnectionInfoPath");
                }

                // Unlike the local editors above, these load the IniFile content from the server
                // through openServerFile, and saving is handed to ConfigEditActionListener instead
                // of ConfigEditListener.
                if ((cmd.compareToIgnoreCase("Edit Config File") == 0) || (cmd.compareToIgnoreCase("Edit Product Config File") == 0))
                {
                    openServerFile("IniFile");
                }

                // Utility to get the GUI files from the server
                if (cmd.compareToIgnoreCase("Update GUI Files") == 0)
                {
                    // The downloader is built from frame.configPath. loadConfig is called before
                    // requestGuiFiles. Any exception from either call, or from the parameter step
                    // after them, lands in the catch below and is reported as a failed download.
                    DownloadGUIFilesFromServerUtility downloader = new DownloadGUIFilesFromServerUtility(frame.configPath);
                    try
                    {
                        downloader.loadConfig();
                        downloader.requestGuiFiles();

                        // apply the ChangeDynamicParms configuration mechanism
                        File editParams = new File(PathUtils.normalizePath(frame.rootDir + "/conf/ChangeDynamicParmsCommon.xml"));
                        // The parameter rewrite is optional. It runs only when
                        // rootDir/conf/ChangeDynamicParmsCommon.xml exists, and then passes two
                        // arguments to ChangeDynamicParms.main: the file's absolute path and
                        // rootDir.
                        if (editParams.exists())
                        {
                            String[] parameters = {editParams.getAbsolutePath(), frame.rootDir};
                            ChangeDynamicParms.main(parameters);
                        }

                        // Nothing in this branch loads the downloaded files into the running GUI,
                        // so the message asks the user to restart it.
                        JOptionPane.showMessageDialog(frame.getContentPane(), "Operation completed.\n Restart GUI.", cmd, JOptionPane.INFORMATION_MESSAGE);
                    }
                    catch (Exception ex)
                    {
                        // A failure uses the same INFORMATION_MESSAGE icon as success; the text is
                        // Download Failed:: followed by the exception's toString.
                        JOptionPane.showMessageDialog(frame.getContentPane(), "Download Failed::" + ex.toString(), cmd, JOptionPane.INFORMATION_MESSAGE);
                    }

                }

                if (cmd.compareToIgnoreCase("Reload Internal Blocks") == 0)
                {
                    // The request has the Root, strCommand and strData envelope used by every
                    // server call in this class, here with an empty strData. It goes to
                    // servletPath, not to the applicationServletPath that the map commands use.
                    String request = "<Root>"
                            + "\t<strCommand>ReloadInternalBlocks</strCommand>"
                            + "\t<strData></strData>"
                            + "</Root>";
                    String url = frame.serverUrl + frame.servletPath;
                    Document xmlResponse = SwingHTTPUtilities.sendRequest(frame, url, request, logger);
                    // A null document means sendRequest produced no reply. Then no message
                    // appears, but the Logo panel is still shown below either way.
                    if (xmlResponse != null)
                    {
                        String value = xmlResponse.getValue("Result", (String) null);
                        JOptionPane.showMessageDialog(frame.getContentPane(), value, cmd, JOptionPane.INFORMATION_MESSAGE);
                    }
                    showPanel("Logo");
                }

                if (cmd.compareToIgnoreCase("Edit Provisioning File") == 0)
                {
                    openServerFile("DefaultProvisionFile");
                }

                if (cmd.compareToIgnoreCase("Database tables management") == 0)
                {
                    showDatabaseTables();
                }

                // Local License Info reads print info from a file under rootDir/conf through JNI,
                // while License Info asks the server with the getPrintFileInfo command.
                if (cmd.compareToIgnoreCase("Local License Info") == 0)
                {
                    showLocalLicenseInfo();
                }
                if (cmd.compareToIgnoreCase("License Info") == 0)
                {
                    showLicenseInfo();
                }
                if (cmd.compareToIgnoreCase("Documentation") == 0)
                {
                    showDocumentation();
                }


                /** -----------  Map generator entries  ---------------*/
                if (cmd.compareToIgnoreCase("CopyMapGeneratorEntry") == 0 || cmd.compareToIgnoreCase("CutMapGeneratorEntry") == 0)
                {
                    // Copy and cut share this branch. It only records the command, the selected
                    // path and the node id. Nothing is sent to the server until a paste, and a
                    // later copy or cut overwrites what was recorded.
                    handled = true;
                    // All three fields are cleared first. With no selection, command and id stay
                    // null, and a following paste therefore reports that no item was selected.
                    clipboardCommand = null;
                    clipboardItemId = null;
                    clipboardPath = null;
                    // Every map-generator command works on the panel cached under
                    // MapGeneratorTreeProperties and reads its current tree selection at the
                    // moment the command runs.
                    TreeFormPanel form = frame.panelCache.getTreePanel("MapGeneratorTreeProperties");
                    TreePath selectedPath = form.tree.getSelectionPath();
                    // The path is stored before the null check. The cut handling during paste
                    // later takes its parent to reset the source's parent node.
                    clipboardPath = selectedPath;
                    if (selectedPath != null)
                    {
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode) selectedPath.getLastPathComponent();
                        TreeNodeData treeData = (TreeNodeData) node.getUserObject();
                        clipboardCommand = cmd;
                        // Only the node id is kept, so the paste request carries an id, not a copy
                        // of the node's data.
                        clipboardItemId = treeData.id;
                    }
                }

                if (cmd.compareToIgnoreCase("PasteMapGeneratorEntry") == 0)
                {
                    handled = true;
                    // Becomes true only when the name dialog on a root or Directory target is
                    // cancelled or gets an invalid name; that suppresses the request.
                    Boolean cancel = false;
                    // Copy and cut set the command and the id together, so this test fails only
                    // when no copy or cut with a selection has happened since the fields were last
                    // cleared.
                    if (clipboardCommand != null && clipboardItemId != null)
                    {
                        TreeFormPanel form = frame.panelCache.getTreePanel("MapGeneratorTreeProperties");
                        TreePath selectedPath = form.tree.getSelectionPath();
                        // Starting value of the target. With no selection in the tree, the whole
                        // block below is skipped, so nothing is pasted and no message appears.
                        String targetPath = "Root";
                        if(selectedPath != null)
                        {
                        	 DefaultMutableTreeNode node = (DefaultMutableTreeNode) selectedPath.getLastPathComponent();
                             TreeNodeData treeData = (TreeNodeData) node.getUserObject();
                             // Pasting onto the root or onto a Directory node asks for a new view
                             // file name and gives a target such as Root:name. Pasting onto any
                             // other node uses that node's path label, taken from the selection
                             // handler, as the target.
                             if (node.toString().compareToIgnoreCase("Root") == 0 || treeData.type.compareTo("Directory") == 0)
                             {
                                 String name = JOptionPane.showInputDialog(null, "Enter View File Name (relative path)", "");
                                 // A cancelled dialog gives null and is refused, as are blank
                                 // names and names containing a colon, comma or semicolon. The
                                 // colon also joins Root and the name in the target built below.
                                 if (name == null || StringUtils.isBlank(name) || StringUtils.indexOfAny(name, ":,;") > -1)
                                 {
                                     JOptionPane.showMessageDialog(frame.getContentPane(), "Invalid value was entered", "Add/Paste operation", JOptionPane.INFORMATION_MESSAGE);
                                     cancel = true;
                                 }
                                 else
                                 {
                                     // Only a Directory target makes a relative name relative to
                                     // itself. On the root node the name is used exactly as
                                     // entered.
                                     if (treeData.type.compareToIgnoreCase("Directory") == 0)
                                     {
                                         String separator = "/";
                                         // relative names are placed inside the selected directory
                                         if (name.indexOf("/") != 0 && name.indexOf("\\") != 0)
                                         {
                                             // File.pathSeparator is ; on Windows and : on
                                             // Unix-like systems, so the backslash is chosen only
                                             // on Windows. Example: fullName views and name a.xml
                                             // give views\a.xml on Windows and views/a.xml
                                             // elsewhere.
                                             if (File.pathSeparator.compareTo(";") == 0)
                                             {
                                                 separator = "\\";
                                             }
                                             name = treeData.fullName + separator + name;
                                         }
                                     }
                                     // Example: entering maps/a.xml on the root node gives
                                     // Root:maps/a.xml. On a directory with fullName top under
                                     // Unix it gives Root:top/maps/a.xml.
                                     targetPath = targetPath + ":" + name;
                                 }
                             }
                             else
                             {
                                 targetPath = form.selectionHandler.getPathLabel(selectedPath);
                             }
                             if (cancel == false)
                             {
                                 // strData carries command, target and id joined by #. For
                                 // example, a cut of item 17 pasted on the root as a.xml sends
                                 // CutMapGeneratorEntry#Root:a.xml#17.
                                 String data = "<Root>"
                                         + "\t<strCommand>PasteMapGeneratorEntry</strCommand>"
                                         + "\t<strData>"
                                         + clipboardCommand + "#" + targetPath + "#" + clipboardItemId
                                         + "</strData>"
                                         + "</Root>";
                                 // Map-generator commands go to applicationServletPath and log
                                 // through frame.logger.
                                 String url = frame.serverUrl + frame.applicationServletPath;
                                 Document xmlResponse = SwingHTTPUtilities.sendRequest(frame, url, data, frame.logger);
                                 if (xmlResponse != null)
                                 {
                                     String value = xmlResponse.getValue("Result", (String) null);
                                     // Any non-empty Result counts as success. Its text is not
                                     // shown to the user in this branch.
                                     if (value != null && value.length() > 0)
                                     {
                                         // After a cut, the source's parent is collapsed and its
                                         // children are replaced by one empty node, so the moved
                                         // item no longer shows under its old parent.
                                         // refreshSelectedNode uses the same empty-child step
                                         // before it reloads.
                                         if (clipboardCommand.compareToIgnoreCase("CutMapGeneratorEntry") == 0)
                                         {
                                             TreePath path = clipboardPath.getParentPath();
                                             form.tree.collapsePath(path);
                                             DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) path.getLastPathComponent();
                                             parentNode.removeAllChildren();
                                             parentNode.add(new DefaultMutableTreeNode());
                                         }
                                         // The paste target, which is still the selected node, is
                                         // then reloaded through refreshSelectedNode.
                                         refreshSelectedNode();
                                     }
                                 }
                             }
                        }
                    }
                    else
                    {
                        JOptionPane.showMessageDialog(frame.getContentPane(), "No Item was selected.", "Paste Item", JOptionPane.INFORMATION_MESSAGE);
                    }

                }

                if (cmd.compareToIgnoreCase("BlowMapGeneratorTree") == 0)
                {
                    handled = true;
                    TreeFormPanel form = frame.panelCache.getTreePanel("MapGeneratorTreeProperties");
                    TreePath selectedPath = form.tree.getSelectionPath();
                    if (selectedPath != null)
                    {
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode) selectedPath.getLastPathComponent();
                        // Expands the selected node by calling loadAllChildren with true, where
                        // RefreshMapGeneratorTree passes false. updateUI and layoutForm then
                        // redraw the tree panel.
                        form.loadAllChildren(selectedPath, true);
                        form.tree.updateUI();
                        form.layoutForm(frame);
                    }
                }

                if (cmd.compareToIgnoreCase("RefreshMapGeneratorTree") == 0)
                {
                    handled = true;
                    TreeFormPanel form = frame.panelCache.getTreePanel("MapGeneratorTreeProperties");
                    TreePath selectedPath = form.tree.getSelectionPath();
                    if (selectedPath != null)
                    {
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode) selectedPath.getLastPathComponent();
                        TreeNodeData treeData = (TreeNodeData) node.getUserObject();

                        // The node id is sent as plain strData. Any Result text is shown. The
                        // subtree is reloaded afterwards whether or not the server answered.
                        String data = "<Root>"
                                + "\t<strCommand>RefreshMapGeneratorTree</strCommand>"
                                + "\t<strData>"
                                + treeData.id
                                + "</strData>"
                                + "</Root>";
                        String url = frame.serverUrl + frame.applicationServletPath;

                        Document xmlResponse = SwingHTTPUtilities.sendRequest(frame, url, data, frame.logger);
                        if (xmlResponse != null)
                        {
                            String value = xmlResponse.getValue("Result", (String) null);
                            if (value != null && value.length() > 0)
                            {
                                JOptionPane.showMessageDialog(frame.getContentPane(), value, "Refresh Map Generator Tree", JOptionPane.INFORMATION_MESSAGE);
                            }
                        } // if xmlResponse
                        form.loadAllChildren(selectedPath, false);
                        form.tree.updateUI();
                        form.layoutForm(frame);
                    }
                }

                // The menu command text itself becomes strCommand, so GenerateView and
                // GenerateViewOffline differ only in that value. The tree is not reloaded
                // afterwards.
                if (cmd.compareToIgnoreCase("GenerateView") == 0 || cmd.compareToIgnoreCase("GenerateViewOffline") == 0)
                {
                    handled = true;
                    TreeFormPanel form = frame.panelCache.getTreePanel("MapGeneratorTreeProperties");
                    TreePath selectedPath = form.tree.getSelectionPath();
                    if (selectedPath != null)
                    {
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode) selectedPath.getLastPathComponent();
                        TreeNodeData treeData = (TreeNodeData) node.getUserObject();

                        String data = "<Root>"
                                + "\t<strCommand>" + cmd + "</strCommand>"
                                + "\t<strData>"
                                + treeData.id
                                + "</strData>"
                                + "</Root>";

                        String url = frame.serverUrl + frame.applicationServletPath;

                        Document xmlResponse = SwingHTTPUtilities.sendRequest(frame, url, data, frame.logger);
                        if (xmlResponse != null)
                        {
                            String value = xmlResponse.getValue("Result", (String) null);
                            if (value != null && value.length() > 0)
                            {
                                JOptionPane.showMessageDialog(frame.getContentPane(), value, "View Generation", JOptionPane.INFORMATION_MESSAGE);
                            }
                        } // if xmlResponse
                    }
                }

                if (cmd.compareToIgnoreCase("DeleteViewGenerator") == 0)
                {
                    handled = true;
                    TreeFormPanel form = frame.panelCache.getTreePanel("MapGeneratorTreeProperties");
                    TreePath selectedPath = form.tree.getSelectionPath();
                    if (selectedPath != null)
                    {
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode) selectedPath.getLastPathComponent();
                        TreeNodeData treeData = (TreeNodeData) node.getUserObject();

                        // The id of the selected view node goes to DeleteViewGenerator, and the
                        // reply text is shown when it is non-empty.
                        String data = "<Root>"
                                + "\t<strCommand>DeleteViewGenerator</strCommand>"
                                + "\t<strData>"
                                + treeData.id
                                + "</strData>"
                                + "</Root>";

                        String url = frame.serverUrl + frame.applicationServletPath;

                        Document xmlResponse = SwingHTTPUtilities.sendRequest(frame, url, data, frame.logger);
                        if (xmlResponse != null)
                        {
                            String value = xmlResponse.getValue("Result", (String) null);
                            if (value != null && value.length() > 0)
                            {
                                JOptionPane.showMessageDialog(frame.getContentPane(), value, "Remove View", JOptionPane.INFORMATION_MESSAGE);
                            }
                        } // if xmlResponse
                        Boolean collapseNode = false;
                        // After the delete, the parent of the deleted node is reloaded with
                        // collapse false, whereas DeleteSymbolGenerator below reloads the parent
                        // with true.
                        form.loadAllChildren(selectedPath.getParentPath(), collapseNode);
                        form.tree.updateUI();
                        form.layoutForm(frame);
                    }
                }

                if (cmd.compareToIgnoreCase("DeleteSymbolGenerator") == 0)
                {
                    handled = true;
                    TreeFormPanel form = frame.panelCache.getTreePanel("MapGeneratorTreeProperties");
                    TreePath selectedPath = form.tree.getSelectionPath();
                    if (selectedPath != null)
                    {
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode) selectedPath.getLastPathComponent();
                        TreeNodeData treeData = (TreeNodeData) node.getUserObject();

                        // Same request shape as DeleteViewGenerator with a different server
                        // command; the parent is then reloaded with collapse true.
                        String data = "<Root>"
                                + "\t<strCommand>DeleteSymbolGenerator</strCommand>"
                                + "\t<strData>"
                                + treeData.id
                                + "</strData>"
                                + "</Root>";

                        String url = frame.serverUrl + frame.applicationServletPath;

                        Document xmlResponse = SwingHTTPUtilities.sendRequest(frame, url, data, frame.logger);
                        if (xmlResponse != null)
                        {
                            String value = xmlResponse.getValue("Result", (String) null);
                            if (value != null && value.length() > 0)
                            {
                                JOptionPane.showMessageDialog(frame.getContentPane(), value, "Remove View", JOptionPane.INFORMATION_MESSAGE);
                            }
                        } // if xmlResponse
                        Boolean collapseNode = true;
                        form.loadAllChildren(selectedPath.getParentPath(), collapseNode);
                        form.tree.updateUI();
                        form.layoutForm(frame);
                    }
                }

                if (cmd.compareToIgnoreCase("NewViewGenerator") == 0)
                {
                    handled = true;
                    TreeFormPanel form = frame.panelCache.getTreePanel("MapGeneratorTreeProperties");
                    TreePath selectedPath = form.tree.getSelectionPath();
                    if (selectedPath != null)
                    {
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode) selectedPath.getLastPathComponent();

                        // Only null, from a cancelled dialog, and names containing a colon, comma
                        // or semicolon are refused here. Unlike paste, a blank name passes this
                        // check.
                        String name = JOptionPane.showInputDialog(null, "Enter View file name (relative position)", "");
                        if (name != null && StringUtils.indexOfAny(name, ":,;") <= -1)
                        {
                            TreeNodeData treeData = (TreeNodeData) node.getUserObject();
                            // The same relative-name rule as paste applies: a Directory node
                            // prefixes names that do not start with / or \ with its fullName and
                            // the OS separator.
                            if (treeData.type.compareToIgnoreCase("Directory") == 0)
                            {
                                String separator = "/";
                                // relative names are placed inside the selected directory
                                if (name.indexOf("/") != 0 && name.indexOf("\\") != 0)
                                {
                                    if (File.pathSeparator.compareTo(";") == 0)
                                    {
                                        separator = "\\";
                                    }
                                    name = treeData.fullName + separator + name;
                                }
                            }

                            // Of the requests built in this class, only this one passes the user's
                            // name through StringUtils.escapeXml before placing it in strData.
                            String data = "<Root>"
                                    + "\t<strCommand>NewViewGenerator</strCommand>"
                                    + "\t<strData>"
                                    + StringUtils.escapeXml(name)
                                    + "</strData>"
                                    + "</Root>";

                            String url = frame.serverUrl + frame.applicationServletPath;

                            Document xmlResponse = SwingHTTPUtilities.sendRequest(frame, url, data, frame.logger);
                            if (xmlResponse != null)
                            {
                                String value = xmlResponse.getValue("Result", (String) null);
                                if (value != null && value.length() > 0)
                                {
                                    JOptionPane.showMessageDialog(frame.getContentPane(), value, "Remove View", JOptionPane.INFORMATION_MESSAGE);
                                }
                            } // if xmlResponse
                        }
                        else
                        {
                            JOptionPane.showMessageDialog(frame.getContentPane(), "Invalid value was entered", "Add View Generator", JOptionPane.INFORMATION_MESSAGE);
                        }
                        // The selected node is reloaded even when the name was refused, because
                        // this call sits outside the name check.
                        form.loadAllChildren(selectedPath, false);
                        form.tree.updateUI();
                        form.layoutForm(frame);
                    }
                }

                if (cmd.compareToIgnoreCase("NewSymbolGenerator") == 0 || cmd.compareToIgnoreCase("NewLinkGenerator") == 0)
                {
                    handled = true;
                    TreeFormPanel form = frame.panelCache.getTreePanel("MapGeneratorTreeProperties");
                    TreePath selectedPath = form.tree.getSelectionPath();
                    if (selectedPath != null)
                    {
                        String name = JOptionPane.showInputDialog(null, "Enter a unique generator name", "");
                        // Generator names also refuse <, > and /, besides colon, comma and
                        // semicolon. The name is placed in the inner Data XML as entered.
                        if (name != null && StringUtils.indexOfAny(name, ":,;<>/") <= -1)
                        {
                            DefaultMutableTreeNode node = (DefaultMutableTreeNode) selectedPath.getLastPathComponent();
                            TreeNodeData treeData = (TreeNodeData) node.getUserObject();

                            // The inner Data document holds the generator name and the selected
                            // node's id as parent, for example strGeneratorName gen1 and
                            // strParentID 42. It is wrapped in CDATA so its tags reach the server
                            // as the text of strData.
                            String xmlData = "<Data>\n"
                                    + "\t<strGeneratorName>" + name + "</strGeneratorName>\n"
                                    + "\t<strParentID>" + treeData.id + "</strParentID>\n"
                                    + "</Data>\n";
                            // The menu command text, NewSymbolGenerator or NewLinkGenerator, is
                            // sent as the server command; both use the same payload shape.
                            String data = "<Root>"
                                    + "\t<strCommand>" + cmd + "</strCommand>"
                                    + "\t<strData><![CDATA["
                                    + xmlData
                                    + "]]></strData>"
                                    + "</Root>";

                            String url = frame.serverUrl + frame.applicationServletPath;

                            Document xmlResponse = SwingHTTPUtilities.sendRequest(frame, url, data, frame.logger);
                            if (xmlResponse != null)
                            {
                                String value = xmlResponse.getValue("Result", (String) null);
                                if (value != null && value.length() > 0)
                                {
                                    JOptionPane.showMessageDialog(frame.getContentPane(), value, "Remove View", JOptionPane.INFORMATION_MESSAGE);
                                }
                            } // if xmlResponse
                        }
                        else
                        {
                            JOptionPane.showMessageDialog(frame.getContentPane(), "Invalid value was entered", "Add Symbol Generator", JOptionPane.INFORMATION_MESSAGE);
                        }
                        // The selected node is reloaded with true here, and also after a refused
                        // name.
                        form.loadAllChildren(selectedPath, true);
                        form.tree.updateUI();
                        form.layoutForm(frame);
                    }
                }
                /**   ----------------------  MapTree entries ------------------*/

                if (cmd.compareToIgnoreCase("BlowMapTree") == 0)
                {
                    handled = true;
                    // The maps tree commands work on the panel cached under MapsTreeDisplay, not
                    // on the generator tree.
                    TreeFormPanel form = frame.panelCache.getTreePanel("MapsTreeDisplay");
                    TreePath selectedPath = form.tree.getSelectionPath();
                    if (selectedPath != null)
                    {
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode) selectedPath.getLastPathComponent();
                        form.loadAllChildren(selectedPath, true);
                        form.tree.updateUI();
                        form.layoutForm(frame);
                    }
                }

                if (cmd.compareToIgnoreCase("RefreshMapTree") == 0)
                {
                    handled = true;
                    TreeFormPanel form = frame.panelCache.getTreePanel("MapsTreeDisplay");
                    TreePath selectedPath = form.tree.getSelectionPath();
                    if (selectedPath != null)
                    {
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode) selectedPath.getLastPathComponent();
                        TreeNodeData treeData = (TreeNodeData) node.getUserObject();

                        // The selected map node's id goes to RefreshMapTree. The subtree is
                        // reloaded with false afterwards, whatever the server replied.
                        String data = "<Root>"
                                + "\t<strCommand>RefreshMapTree</strCommand>"
                                + "\t<strData>"
                                + treeData.id
                                + "</strData>"
                                + "</Root>";
                        String url = frame.serverUrl + frame.applicationServletPath;

                        Document xmlResponse = SwingHTTPUtilities.sendRequest(frame, url, data, frame.logger);
                        if (xmlResponse != null)
                        {
                            String value = xmlResponse.getValue("Result", (String) null);
                            if (value != null && value.length() > 0)
                            {
                                JOptionPane.showMessageDialog(frame.getContentPane(), value, "Refresh Display Map", JOptionPane.INFORMATION_MESSAGE);
                            }
                        } // if xmlResponse
                        form.loadAllChildren(selectedPath, false);
                        form.tree.updateUI();
                        form.layoutForm(frame);
                    }
                }

                if (cmd.compareToIgnoreCase("ReGenerateView") == 0)
                {
                    handled = true;
                    TreeFormPanel form = frame.panelCache.getTreePanel("MapsTreeDisplay");
                    TreePath selectedPath = form.tree.getSelectionPath();
                    if (selectedPath != null)
                    {
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode) selectedPath.getLastPathComponent();
                        TreeNodeData treeData = (TreeNodeData) node.getUserObject();

                        // Sends the same GenerateView server command as the generator tree, but
                        // for a node of the maps display tree; the tree is not reloaded.
                        String data = "<Root>"
                                + "\t<strCommand>GenerateView</strCommand>"
                                + "\t<strData>"
                                + treeData.id
                                + "</strData>"
                                + "</Root>";

                        String url = frame.serverUrl + frame.applicationServletPath;

                        Document xmlResponse = SwingHTTPUtilities.sendRequest(frame, url, data, frame.logger);
                        if (xmlResponse != null)
                        {
                            String value = xmlResponse.getValue("Result", (String) null);
                            if (value != null && value.length() > 0)
                            {
                                JOptionPane.showMessageDialog(frame.getContentPane(), value, "View Generation", JOptionPane.INFORMATION_MESSAGE);
                            }
                        } // if xmlResponse
                    }
                }

                if (cmd.compareToIgnoreCase("RemoveGeneratedView") == 0)
                {
                    handled = true;
                    TreeFormPanel form = frame.panelCache.getTreePanel("MapGeneratorTreeProperties");
                    TreePath selectedPath = form.tree.getSelectionPath();
                    if (selectedPath != null)
                    {
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode) selectedPath.getLastPathComponent();
                        TreeNodeData treeData = (TreeNodeData) node.getUserObject();

                        // Sends the RemoveView server command, the same as the RemoveView entry
                        // below. This entry takes the node from the generator tree and refreshes
                        // neither graph nor tree afterwards.
                        String data = "<Root>"
                                + "\t<strCommand>RemoveView</strCommand>"
                                + "\t<strData>"
                                + treeData.id
                                + "</strData>"
                                + "</Root>";

                        String url = frame.serverUrl + frame.applicationServletPath;
                        Document xmlResponse = SwingHTTPUtilities.sendRequest(frame, url, data, frame.logger);
                        if (xmlResponse != null)
                        {
                            String value = xmlResponse.getValue("Result", (String) null);
                            if (value != null && value.length() > 0)
                            {
                                JOptionPane.showMessageDialog(frame.getContentPane(), value, "Remove Generated View", JOptionPane.INFORMATION_MESSAGE);
                            }
                        } // if xmlResponse
                    }
                }

                if (cmd.compareToIgnoreCase("RemoveView") == 0)
                {
                    handled = true;
                    TreeFormPanel form = frame.panelCache.getTreePanel("MapsTreeDisplay");
                    TreePath selectedPath = form.tree.getSelectionPath();
                    if (selectedPath != null)
                    {
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode) selectedPath.getLastPathComponent();
                        TreeNodeData treeData = (TreeNodeData) node.getUserObject();

                        String data = "<Root>"
                                + "\t<strCommand>RemoveView</strCommand>"
                                + "\t<strData>"
                                + treeData.id
                                + "</strData>"
                                + "</Root>";

                        String url = frame.serverUrl + frame.applicationServletPath;

                        Document xmlResponse = SwingHTTPUtilities.sendRequest(frame, url, data, frame.logger);
                        if (xmlResponse != null)
                        {
                            String value = xmlResponse.getValue("Result", (String) null);
                            if (value != null && value.length() > 0)
                            {
                                JOptionPane.showMessageDialog(frame.getContentPane(), value, "Remove View", JOptionPane.INFORMATION_MESSAGE);
                            }
                        } // if xmlResponse
                        Boolean collapseNode = true;
                        // The map id is cleared and refreshTree set before previewMap runs, so the
                        // preview is asked for with a null map id rather than the removed one.
                        form.graphView.mapId = null;
                        form.graphView.refreshTree = true;
                        JGraph graph = form.graphView.previewMap(form.graphView.mapId, form.graphView.viewSize);
                        if (graph != null)
                        {
                            form.graphView.graph.updateUI();
                            form.f.repaint();
                            form.f.setVisible(true);
                        }
                        // The parent of the removed node is then reloaded with collapse true.
                        form.loadAllChildren(selectedPath.getParentPath(), collapseNode);
                        form.tree.updateUI();
                        form.layoutForm(frame);
                    }
                }

                if (cmd.compareToIgnoreCase("ZoomIn") == 0)
                {
                    handled = true;
                    TreeFormPanel form = frame.panelCache.getTreePanel("MapsTreeDisplay");
                    // Each ZoomIn multiplies the scale by 1.1, starting at 1.1 when no scale is
                    // set. Three presses from default give 1.1, 1.21 and about 1.331.
                    if (form.graphView.scale == null)
                    {
                        form.graphView.scale = 1.1;
                    }
                    else
                    {
                        form.graphView.scale = form.graphView.scale * 1.1;
                    }
                    // The point returned by zoomAroundMouse is passed to showGraph together with
                    // the current graph.
                    Point p = form.graphView.zoomAroundMouse();
                    form.showGraph(form.graphView.graph, p);
                    form.tree.updateUI();
                    form.f.repaint();
                    form.f.setVisible(true);

                }

                if (cmd.compareToIgnoreCase("ZoomOut") == 0)
                {
                    handled = true;
                    TreeFormPanel form = frame.panelCache.getTreePanel("MapsTreeDisplay");
                    // ZoomOut divides by 1.1 only when a scale exists, so at default zoom, where
                    // scale is null, it leaves the scale unset. For example 1.21 becomes 1.1.
                    if (form.graphView.scale != null)
                    {
                        form.graphView.scale = form.graphView.scale / 1.1;
                        if (form.graphView.scale <= 0.0)
                        {
                            form.graphView.scale = 0.1;
                        }
                    }
                    // Unlike ZoomIn, bounds are restored before zoomAroundMouse, and showGraph is
                    // not called afterwards.
                    form.graphView.restoreBounds();

                    Point p = form.graphView.zoomAroundMouse();
                    form.tree.updateUI();
                    form.f.repaint();
                    form.f.setVisible(true);
                }

                if (cmd.compareToIgnoreCase("ZoomDefault") == 0)
                {
                    handled = true;
                    TreeFormPanel form = frame.panelCache.getTreePanel("MapsTreeDisplay");
                    // Back to the unscaled view: preferred size returns to viewSize and the
                    // viewport scrolls to the top-left. Scale becomes null, so the next ZoomIn
                    // starts again at 1.1. Then bounds are restored and the current layoutName is
                    // applied again.
                    form.graphView.graph.setPreferredSize(form.graphView.viewSize);
                    form.showGraph(form.graphView.graph, null);
                    form.detailScroll.getViewport().setViewPosition(new Point(0, 0));
                    form.graphView.scale = null;
                    form.graphView.restoreBounds();
                    form.graphView.applyLayout(form.graphView.layoutName);
                    form.tree.updateUI();
                    form.f.repaint();
                    form.f.setVisible(true);
                }

                if (cmd.compareToIgnoreCase("GoUp") == 0)
                {
                    // GoUp moves to the parent map only while the maps tree is the active panel.
                    // Otherwise it falls back to the page history below.
                    if (frame.activeTreePanel != null && frame.activeTreePanel.compareToIgnoreCase("MapsTreeDisplay") == 0)
                    {
                        handled = true;
                        TreeFormPanel form = frame.panelCache.getTreePanel("MapsTreeDisplay");
                        // get ID for this map's parent or Root if it is root
                        String data = "<Root>"
                                + "\t<strCommand>GetMapParentId</strCommand>"
                                + "\t<strData>"
                                + form.graphView.mapId
                                + "</strData>"
                                + "</Root>";
                        String url = frame.serverUrl + frame.applicationServletPath;

                        Document xmlResponse = SwingHTTPUtilities.sendRequest(frame, url, data, frame.logger);
                        if (xmlResponse != null)
                        {
                            String value = xmlResponse.getValue("Result", (String) null);
                            if (value != null && value.length() > 0)
                            {
                                // A Result containing ERROR in any case is shown as a message. Any
                                // other non-empty Result is taken as the map to show and passed to
                                // showSelected.
                                if (value.toUpperCase().indexOf("ERROR") > -1)
                                {
                                    JOptionPane.showMessageDialog(frame.getContentPane(), value, "Get Parent ID", JOptionPane.INFORMATION_MESSAGE);
                                }
                                else
                                {
                                    // With no remembered selection the walk starts at the root. At
                                    // the root the path has no parent and stays put, so repeated
                                    // GoUp ends on the root node.
                                    if (form.selectedPath == null)
                                    {
                                        form.selectedPath = new TreePath(form.rootNode);
                                    }

                                    if (form.selectedPath.getParentPath() != null)
                                    {
                                        form.selectedPath = form.selectedPath.getParentPath();
                                    }
                                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) form.selectedPath.getLastPathComponent();
                                    TreeNodeData treeData = (TreeNodeData) node.getUserObject();
                                    // The window title becomes Maps GUI: followed by the name of
                                    // the node now selected.
                                    form.f.setTitle("Maps GUI:" + treeData.name);
                                    form.tree.setSelectionPath(form.selectedPath);
                                    form.showSelected(frame, value);
                                }
                            }
                        } // if xmlResponse
                    }
                    else
                    {
                        // This path leaves handled false, so the check at the end of
                        // actionPerformed clears activeTreePanel.
                        if (frame.history.size() > 0)
                        {
                            // The history works as a stack: its last entry is removed and shown.
                            // With an empty history GoUp does nothing.
                            frame.currentPage = frame.history.remove(frame.history.size() - 1);
                            showPanel(frame.currentPage);
                        }
                    }
                }

                if (cmd.compareToIgnoreCase("EnableRefresh") == 0)
                {
                    handled = true;
                    TreeFormPanel form = frame.panelCache.getTreePanel("MapsTreeDisplay");
                    String msg = "Refresh was enabled";
                    // The message tells whether autoRefresh was already on; either way the flag
                    // ends up true.
                    if (form.graphView.autoRefresh)
                    {
                        msg = "Refresh was already enabled";
                    }
                    else
                    {
                        form.graphView.autoRefresh = true;
                    }
                    form.graphView.autoRefresh = true;
                    JOptionPane.showMessageDialog(frame.getContentPane(), msg, "Enable Map Refresh", JOptionPane.INFORMATION_MESSAGE);
                }

                if (cmd.compareToIgnoreCase("DisableRefresh") == 0)
                {
                    handled = true;
                    TreeFormPanel form = frame.panelCache.getTreePanel("MapsTreeDisplay");
                    String msg = "Refresh was disabled";
                    // As with EnableRefresh, only the message differs when refresh was already
                    // off; the flag ends up false.
                    if (form.graphView.autoRefresh == false)
                    {
                        msg = "Refresh was already disabled";
                    }
                    else
                    {
                        form.graphView.autoRefresh = false;
                    }
                    JOptionPane.showMessageDialog(frame.getContentPane(), msg, "Disable Map Refresh", JOptionPane.INFORMATION_MESSAGE);
                }

                if (cmd.compareToIgnoreCase("Redraw") == 0)
                {
                    handled = true;
                    redrawMap();
                }

                if (cmd.compareToIgnoreCase("ShowLabel") == 0
                        || cmd.compareToIgnoreCase("HideLabel") == 0
                        || cmd.compareToIgnoreCase("ShowLinkLabel") == 0
                        || cmd.compareToIgnoreCase("HideLinkLabel") == 0
                        )
                {
                    handled = true;
                    TreeFormPanel form = frame.panelCache.getTreePanel("MapsTreeDisplay");
                    // ShowLabel clears and HideLabel sets graphView.dirty; ShowLinkLabel clears
                    // and HideLinkLabel sets graphView.enabled. The map is then previewed again
                    // with the current mapId and viewSize so the change is drawn.
                    if (cmd.compareToIgnoreCase("ShowLabel") == 0)
                    {
                        form.graphView.dirty = false;
                    }
                    if (cmd.compareToIgnoreCase("ShowLinkLabel") == 0)
                    {
                        form.graphView.enabled = false;
                    }
                    if (cmd.compareToIgnoreCase("HideLabel") == 0)
                    {
                        form.graphView.dirty = true;
                    }
                    if (cmd.compareToIgnoreCase("HideLinkLabel") == 0)
                    {
                        form.graphView.enabled = true;
                    }
                    JGraph graph = form.graphView.previewMap(form.graphView.mapId, form.graphView.viewSize);
                    if (graph != null)
                    {
                        form.graphView.graph.updateUI();
                        form.f.repaint();
                        form.f.setVisible(true);
                    }
                }

                if (cmd.compareToIgnoreCase("DeleteLocalPositions") == 0)
                {
                    handled = true;
                    TreeFormPanel form = frame.panelCache.getTreePanel("MapsTreeDisplay");
                    // Saved positions live in rootDir/conf/mapinfo/ under the map id. The file is
                    // removed if present, then bounds are restored, layoutName applied again and
                    // the graph centred over cellsById.
                    File posFile = new File(PathUtils.normalizePath(frame.rootDir + "/conf/mapinfo/" + form.graphView.mapId));
                    if (posFile.exists())
                    {
                        posFile.delete();
                    }

                    form.graphView.restoreBounds();
                    form.graphView.applyLayout(form.graphView.layoutName);
                    form.graphView.centerGraph(form.graphView.cellsById);
                    form.tree.updateUI();
                    form.f.repaint();
                    form.f.setVisible(true);
                }

                if (cmd.compareToIgnoreCase("SaveLayoutInformationInServer") == 0)
                {
                    handled = true;
                    // Records whether the position file already existed. When it was missing,
                    // saveLayoutPositions writes one from the current cell bounds so there is
                    // content to send, and that file is deleted again after the request.
                    Boolean fileExists = true;
                    TreeFormPanel form = frame.panelCache.getTreePanel("MapsTreeDisplay");
                    File posFile = new File(PathUtils.normalizePath(frame.rootDir + "/conf/mapinfo/" + form.graphView.mapId));
                    if (!posFile.exists())
                    {
                        saveLayoutPositions();
                        fileExists = false;
                    }

                    // The file holds either the NoLayout header and cell lines written by
                    // saveLayoutPositions or the single layout#mapId line written by the layout
                    // branch below. All of it is sent inside CDATA.
                    String layoutPositions = FileTools.readString(posFile.getAbsolutePath());
                    String data = "<Root>"
                            + "\t<strCommand>SaveLayoutInformationInServer</strCommand>"
                            + "<strData><![CDATA["
                            + layoutPositions
                            + "]]></strData>"
                            + "</Root>";
                    // This request takes the server URL, servlet path and logger from form.f
                    // rather than from the frame.
                    String url = form.f.serverUrl + form.f.servletPath;
                    Document xmlResponse = SwingHTTPUtilities.sendRequest(form.f, url, data, form.f.logger);
                    if (xmlResponse != null)
                    {
                        String value = xmlResponse.getValue("Result", (String) null);
                        if (value != null && value.length() > 0)
                        {
                            JOptionPane.showMessageDialog(frame.getContentPane(), value, "Save Layout Information In Server", JOptionPane.INFORMATION_MESSAGE);
                        }
                    } // if xmlResponse

                    if (!fileExists)
                    {
                        posFile.delete();
                    }
                } // if SaveLayoutInformationInServer

                // Both names store the current cell bounds in the local position file.
                if (cmd.compareToIgnoreCase("NoLayout") == 0 || cmd.compareToIgnoreCase("SaveLocalPositions") == 0)
                {
                    handled = true;
                    saveLayoutPositions();
                }

                if (cmd.compareToIgnoreCase("Grid") == 0 ||
                        cmd.compareToIgnoreCase("Circle") == 0 ||
                        cmd.compareToIgnoreCase("OrtogonalLink") == 0 ||
                        cmd.compareToIgnoreCase("HierarchyLayout") == 0 ||
                        cmd.compareToIgnoreCase("Tree") == 0 ||
                        cmd.compareToIgnoreCase("CompactTree") == 0 ||
                        cmd.compareToIgnoreCase("RadialTree") == 0 ||
                        cmd.compareToIgnoreCase("Organic") == 0 ||
                        cmd.compareToIgnoreCase("FastOrganic") == 0 ||
                        cmd.compareToIgnoreCase("OrganizationTree") == 0
                        )
                {
                    handled = true;
                    TreeFormPanel form = frame.panelCache.getTreePanel("MapsTreeDisplay");
                    // Choosing a layout clears the scale, as ZoomDefault does.
                    form.graphView.scale = null;
                    // The position file is replaced by one line of layout name and map id, for
                    // example Grid#12, dropping any saved cell positions for that map.
                    FileTools.writeString(PathUtils.normalizePath(frame.rootDir + "/conf/mapinfo/" + form.graphView.mapId), cmd + "#" + form.graphView.mapId);
                    form.graphView.restoreBounds();
                    form.graphView.applyLayout(cmd);
                    form.tree.updateUI();
                    form.f.repaint();
                    form.f.setVisible(true);
                }

                // Commands that start with SETSTATE in any case carry the new state in the rest of
                // the text: SetStateOn gives On, because the prefix length is cut from the
                // original command.
                if (cmd.toUpperCase().indexOf("SETSTATE") == 0)
                {
                    handled = true;
                    TreeFormPanel form = frame.panelCache.getTreePanel("MapsTreeDisplay");
                    // Nothing is sent when the graph has no root cell. The map id sent is the root
                    // cell's graphName, not graphView.mapId.
                    if (form.graphView.rootCell != null)
                    {
                        GraphCellData statusStruct = (GraphCellData) form.graphView.rootCell.getUserObject();
                        String newState = cmd.substring("SETSTATE".length());
                        String data = "<Data>\n"
                                + "\t<Entry>\n"
                                + "\t\t<strMapId>" + statusStruct.graphName + "</strMapId>\n"
                                + "\t\t<strState>" + newState + "</strState>\n"
                                + "\t</Entry>\n"
                                + "</Data>";

                        String request = "<Root>"
                                + "\t<strCommand>SetState</strCommand>"
                                + "\t<strData><![CDATA["
                                + data
                                + "]]></strData>"
                                + "</Root>";
                        String url = frame.serverUrl + frame.applicationServletPath;
                        Document xmlResponse = SwingHTTPUtilities.sendRequest(frame, url, request, frame.logger);
                        if (xmlResponse != null)
                        {
                            String value = xmlResponse.getValue("Result", (String) null);
                            if (value != null && value.length() > 0)
                            {
                                // Same error test as GoUp: a Result containing ERROR is shown, and
                                // any other non-empty Result goes to showSelected.
                                if (value.toUpperCase().indexOf("ERROR") > -1)
                                {
                                    JOptionPane.showMessageDialog(frame.getContentPane(), value, "Set State", JOptionPane.INFORMATION_MESSAGE);
                                }
                                else
                                {
                                    form.showSelected(frame, value);
                                }
                            }
                        } // if xmlResponse
                        // The map is previewed again after the request whatever the reply was.
                        JGraph graph = form.graphView.previewMap(form.graphView.mapId, form.graphView.viewSize);
                        if (graph != null)
                        {
                            form.graphView.graph.updateUI();
                            form.f.repaint();
                            form.f.setVisible(true);
                        }

                    }
                }

                /**  ------ Section of menu items -----*/

                MenuEntry menuEntry = frame.menuManager.findItem(frame.topMenuName, null, cmd);
                // Every command not taken by handleAction reaches this lookup, including ones
                // already processed by a named branch above. The entry is searched with
                // topMenuName as the first argument, and if none is found, with it as the second.
                if (menuEntry == null)
                {
                    menuEntry = frame.menuManager.findItem(null, frame.topMenuName, cmd);
                }
                // The entry's parameters replace frame.parameters, which openPanelAs,
                // showInfoPopup and loadQuery read later, for example QueryName and CSVFilePath.
                // An entry without parameters leaves the previous ones in place.
                if (menuEntry != null && menuEntry.parameters != null)
                {
                    frame.parameters = menuEntry.parameters;
                }
                // The panel name defaults to the command text and is replaced by the entry's
                // itemFileName when one is set.
                String className = cmd;
                if ((menuEntry != null) && (menuEntry.itemFileName != null))
                {
                    className = menuEntry.itemFileName;
                }
                String type = null;
                if (menuEntry != null)
                {
                    type = menuEntry.type;
                }

                // With no menu entry, or an entry without a type, nothing more happens for the
                // command.
                if (type != null)
                {

                    // With itemFileName set, the panel of that name is opened with the command as
                    // its query command. Without it, the command text is the panel name and is
                    // passed to openPanelAs as null, which keeps or fills queryCommand.
                    if (type.compareToIgnoreCase("SqlQueryPanel") == 0)
                    {
                        if (menuEntry.itemFileName == null)
                        {
                            openPanel(className);
                        }
                        else
                        {
                            openPanelAs(className, cmd);
                        }
                    }

                    // Query panels and input forms leave handled false, so activeTreePanel is
                    // cleared for them at the end.
                    if (type.compareToIgnoreCase("InputPanel") == 0)
                    {
                        showForm(className);
                    }


                    // *********************************************************************************************
                    // Map locator navigator
                    // *********************************************************************************************

                    if (type.compareToIgnoreCase("MapLocator") == 0)
                    {
                        handled = true;
                        // The command's itemFileName, or the command itself, is the locator text
                        // naming a path of maps tree nodes.
                        showMapLocator(className);
                    }

                    if (type.compareToIgnoreCase("TreePropertiesForm") == 0)
                    {
                        handled = true;
                        openTreeProperties(className);
                    }

                    if (type.compareToIgnoreCase("ShowPopup") == 0)
                    {
                        // showInfoPopup marks the command as handled itself.
                        showInfoPopup(className, cmd);
                    }


                }

            }

            // Branches that leave handled false clear activeTreePanel, so a later GoUp uses page
            // history instead of the maps tree. These include the plain menu items near the top,
            // the query and input panels and the GoUp history path, and also commands taken by
            // handleAction unless the subclass sets handled.
            if (!handled)
            {
                frame.activeTreePanel = null;
            }
            else
            {
                // After a handled command the map graph's cursor is reset, but only when the maps
                // tree panel is in the cache.
                TreeFormPanel form = frame.panelCache.getTreePanel("MapsTreeDisplay");
                if (form != null)
                {
                    form.graphView.graph.setCursor(frame.defaultCursor);
                }
            }
        }
        catch (Exception ex)
        {
            // Any exception inside the dispatch is logged with its trace and not rethrown; the
            // cursor reset after this block still runs.
            ExceptionFormatter.logTrace(ex, logger);
        }
        frame.setCursor(frame.defaultCursor);
    }

    /**
     * Package-visible, so subclasses in this package can set it from handleAction. actionPerformed
     * resets it before each command, and showInfoPopup also sets it.
     */
    Boolean handled;

    /**
     * Handles menu action commands.
     *
     * @param e command of the menu to be processed.
     * @return a true value when the command is executed. If not handled, a false must be returned.
     */
    abstract public Boolean handleAction(ActionEvent e);

    /**
     * Passing null keeps any queryCommand the report form already has, or sets it to the class
     * name when it has none.
     */
    public void openPanel(String className)
    {
        openPanelAs(className, null);
    }

    public void openPanelAs(String className, String cmd)
    {

        // Sets the wait cursor itself because this public method can be called outside
        // actionPerformed; the default cursor is restored at the end.
        frame.setCursor(frame.waitCursor);
        // currentPage is set before the form is fetched or laid out.
        frame.currentPage = className;
        // The panel is cast to ReportForm, so the name must refer to a report form or a
        // ClassCastException reaches the caller.
        ReportForm reportForm = (ReportForm) frame.panelManager.getPanel(className);
        reportForm.updateTitle();

        // A non-null cmd always overrides queryCommand. Null keeps an existing value and only
        // fills in className when queryCommand is unset.
        if (cmd != null)
        {
            reportForm.queryCommand = cmd;
        }
        else
        {
            if (reportForm.queryCommand == null)
            {
                reportForm.queryCommand = className;
            }
        }
        // formType decides how the query panel is built, and only blocks whose name matches run.
        // Several of them read values that the menu lookup copied into frame.parameters.
        if ((reportForm.formType.compareToIgnoreCase("CSVFile") == 0))
        {
            reportForm.csvFilePath = frame.parameters.get("CSVFilePath");
        }

        if (reportForm.formType.compareToIgnoreCase("PropertiesFile") == 0)
        {
            reportForm.propertiesFilePath = frame.parameters.get("PropertiesFilePath");

            // The properties path is used only when the parameter was given. The file is loaded as
            // an IniFile and its values are set on a newly built QueryFieldPanel.
            if (reportForm.propertiesFilePath != null)
            {
                IniFile iniFile = new IniFile(reportForm.propertiesFilePath);
                reportForm.queryPanel = new QueryFieldPanel(frame, reportForm, null, reportForm.actionListener);
                reportForm.queryPanel.buildFields();
                reportForm.queryPanel.setData(iniFile);
            }
        }

        if ((reportForm.formType.compareToIgnoreCase("ResultSetBasedForm") == 0))
        {
            // A fresh query panel is built and its fields are then extended from the result table.
            reportForm.queryPanel = new QueryFieldPanel(frame, reportForm, null, reportForm.actionListener);
            reportForm.queryPanel.buildFields();
            reportForm.queryPanel.buildFieldsFromTable();
        }

        if ((reportForm.formType.compareToIgnoreCase("QueryBasedPopup") == 0))
        {
            InputFormActionListener actionListener = (InputFormActionListener) reportForm.actionListener;

            reportForm.queryPanel = new QueryFieldPanel(frame, reportForm, null, reportForm.actionListener);
            reportForm.queryPanel.buildFields();

            // QueryBasedPopup loads one record by QueryName and frame.recordId, then shows its
            // columns as name=value lines in a message titled with frameSubTitle.
            reportForm.queryName = frame.parameters.get("QueryName");
            loadQuery(frame.parameters.get("QueryName"), frame.recordId);
            String msg = buildQueryResultText();
            String title = frame.frameSubTitle;
            JOptionPane.showMessageDialog(frame.getContentPane(),
                    msg,
                    title,
                    JOptionPane.INFORMATION_MESSAGE);
        }

        if ((reportForm.formType.compareToIgnoreCase("QueryBasedForm") == 0))
        {
            reportForm.queryPanel = new QueryFieldPanel(frame, reportForm, null, reportForm.actionListener);
            reportForm.queryPanel.buildFields();

            reportForm.queryName = frame.parameters.get("QueryName");
            // The record is loaded into frame.resultRows before buildFieldsFromTable is called.
            loadQuery(frame.parameters.get("QueryName"), frame.recordId);
            reportForm.queryPanel.buildFieldsFromTable();
        }

        if ((reportForm.formType.compareToIgnoreCase("ResultSetDetailsForm") == 0))
        {
        }

        if (reportForm.formType.compareToIgnoreCase("InitBasedOnRecordSelection") == 0)
        {
            // This form type keeps its existing queryPanel and loads it by queryCommand; no new
            // panel is created here.
            reportForm.queryPanel.loadByQueryType(reportForm.queryCommand);
        }

        // autoRunQuery fills the form at once: CSV forms refresh their CSV table, Report forms
        // their table, and Graph forms show the chart. Other form types run nothing here.
        if (reportForm.autoRunQuery)
        {
            InputFormActionListener actionListener = (InputFormActionListener) reportForm.actionListener;

            if ((reportForm.formType.compareToIgnoreCase("CSVFile") == 0))
            {
                actionListener.refreshCsvTable();
            }
            if ((reportForm.formType.compareToIgnoreCase("Report") == 0))
            {
                actionListener.refreshTable();
            }
            if (reportForm.formType.compareToIgnoreCase("Graph") == 0)
            {
                actionListener.showChartPanel();
            }
        }
        // Layout comes after all form-type setup, so the form is laid out with its query panel and
        // data already in place.
        frame.panelManager.getPanel(className).layoutForm(frame);

        frame.setCursor(frame.defaultCursor);
    }

    public void showPanel(String className)
    {
        // currentPage is replaced for every form, but previousPage takes the old value only when
        // the form is shown in a modal frame.
        BaseForm form = frame.panelManager.getPanel(className);
        if (form.inModalFrame)
        {
            frame.previousPage = frame.currentPage;
        }
        frame.currentPage = className;
        form.updateTitle();
        form.layoutForm(frame);
    }

    // Show popup with details for a record
    public void showInfoPopup(String className, String cmd)
    {
        // Marks the command as handled before the record check, so the dispatcher treats it as
        // handled even when no popup appears.
        handled = true;

        // check if there is a selected record
        if (frame.recordId == null || frame.recordId.compareToIgnoreCase("null") == 0 || StringUtils.isBlank(frame.recordId))
        {
            // No popup without a record. A recordId that is null, the text null in any case, or
            // blank ends here, before the wait cursor is set.
            return;
        }
        // The cursor is not reset in this method; when called from actionPerformed, the dispatcher
        // restores the default cursor afterwards.
        frame.setCursor(frame.waitCursor);
        loadQuery(frame.parameters.get("QueryName"), frame.recordId);
        String querytitle = frame.frameSubTitle;
        // Example: with columns id and name and the loaded row 7 and x, the text is Information
        // on: and the subtitle, a blank line, then id=7 and name=x.
        String msg = "Information on: " + querytitle + "\n\n" + buildQueryResultText();

        // The pane goes into a JDialog built with only an owner and a title, which Swing makes
        // non-modal. setVisible therefore returns at once while the popup stays open.
        JOptionPane optionPane = new JOptionPane(msg, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION);
        final JDialog dialog = new JDialog(frame, querytitle);
        optionPane.addPropertyChangeListener(new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent e)
            {
                String prop = e.getPropertyName();

                // Pressing the pane's button changes its "value" property, which closes and
                // disposes the dialog.
                // DISPOSE_ON_CLOSE applies to the window's close button.
                if (dialog.isVisible()
                        && (e.getSource() == optionPane)
                        && (prop.equals("value")))
                {
                    dialog.dispose();
                }
            }
        });

        dialog.setContentPane(optionPane);
        dialog.setDefaultCloseOperation(
                JDialog.DISPOSE_ON_CLOSE);
        // pack sizes the dialog to fit the message before it is shown.
        dialog.pack();

        dialog.setVisible(true);
    }

    // Requests a single record through the getQueryById server command
    public void loadQuery(String queryCommand, String recId)
    {
        // A missing id, null or the text null, is sent as an empty Id element.
        if (recId == null || recId.compareTo("null") == 0)
        {
            recId = "";
        }
        String dataRequests = "<Data>";

        // LinesLimit 1 asks for a single record; the queryCommand argument, the QueryName
        // parameter at every call here, is sent as QueryType.
        dataRequests += "<LinesLimit>1</LinesLimit>";

        dataRequests += "<QueryType>" + queryCommand + "</QueryType>";
        dataRequests += "<Id>" + recId + "</Id>";
        dataRequests += "</Data>";

        String data = "<Root>"
                + "\t<strCommand>getQueryById</strCommand>"
                + "\t<strData><![CDATA["
                + dataRequests +
                "]]></strData>"
                + "</Root>";

        // Record queries use servletPath and this handler's logger.
        String url = frame.serverUrl + frame.servletPath;
        Document xmlResponse = SwingHTTPUtilities.sendRequest(frame, url, data, logger);
        if (xmlResponse != null)
        {
            String value = xmlResponse.getValue("Result", (String) null);
            if (value != null && value.length() > 0)
            {
                // Result holds Base64 text. It is decoded into bytes, turned into a String with
                // the platform default charset, and parsed into rows by QueryResult.fromXml.
                value = new String(Base64Codec.decode(value));
                ArrayList resultRows = QueryResult.fromXml(value);
                // Index 1 points at the first data row, because row 0 holds the column names that
                // buildQueryResultText reads.
                frame.resultRowIndex = 1;
                frame.resultRows = resultRows;
            }
            else
            {
                // An empty Result clears the rows. A null response leaves the previous rows and
                // index untouched.
                frame.resultRows = null;
            }
        }  // if xmlResponse
    } // loadQuery

    public String buildQueryResultText()
    {
        StringBuffer buffer = new StringBuffer();
        // The row index is read once and reset to null. A second call before another loadQuery
        // therefore prints every column as name=null.
        Integer currentRowIndex = frame.resultRowIndex;
        frame.resultRowIndex = null;
        Integer cellIndex = 0;
        if (frame.resultRows != null && frame.resultRows.size() > 0)
        {
            // Row 0 is the header. Each column name is paired with the cell at the same position
            // in the current row.
            for (String column : frame.resultRows.get(0))
            {
                String cellValue = "null";
                // When the index is missing or past the last row, the column prints as name=null.
                // With no rows at all the result is an empty string.
                if (currentRowIndex != null && frame.resultRows.size() > (currentRowIndex))
                {
                    cellValue = frame.resultRows.get(currentRowIndex).get(cellIndex);
                }
                buffer.append(column + "=" + cellValue + "\n");
                cellIndex++;
            }
        } // if there are rows
        return buffer.toString();
    }


    /**
     * Same steps as showPanel; the dispatcher uses it for InputPanel menu entries.
     */
    public void showForm(String className)
    {
        BaseForm form = frame.panelManager.getPanel(className);
        if (form.inModalFrame)
        {
            // As in showPanel, previousPage is kept for forms shown in a modal frame.
            frame.previousPage = frame.currentPage;
        }
        frame.currentPage = className;
        form.updateTitle();
        form.layoutForm(frame);
    }

    public void openTreeProperties(String className)
    {
        // A null start path makes showTree select the root.
        showTree(className, null);
    }

    public void sendRequest(String cmd, String additionalOption)
    {
        // The data is always empty, and additionalOption is used as the whole URL by
        // sendServerRequest.
        String data = "";
        sendServerRequest(cmd, additionalOption, data);
    }



    /**
     * Shows a tree panel of any type.
     *
     * @param className Name of panel used for this tree.
     * @param startPath Path to be selected initially in the tree. Optional.
     */
    public void showTree(String className, TreePath startPath)
    {
        // Both currentPage and activeTreePanel take the panel name; GoUp reads activeTreePanel to
        // choose between parent map and history.
        frame.currentPage = className;
        frame.activeTreePanel = className;
        TreeFormPanel form = frame.panelCache.getTreePanel(className);
        form.loadFormSettings();
        // With a null startPath the root is selected before the panel is laid out.
        if (startPath == null)
        {
            form.selectRoot();
        }
        form.layoutForm(frame);
    }

    public void showMapLocator(String locator)
    {
        ArrayList searchKeys = new ArrayList();
        TreeFormPanel form = null;
        // The maps panel is reused as it is when it is already the current page. Otherwise it is
        // made current, its settings are loaded and the root is selected first.
        if (frame.currentPage != null && frame.currentPage.compareToIgnoreCase("MapsTreeDisplay") == 0)
        {
            form = frame.panelCache.getTreePanel("MapsTreeDisplay");
        }
        else
        {
            frame.currentPage = "MapsTreeDisplay";
            frame.activeTreePanel = "MapsTreeDisplay";
            form = frame.panelCache.getTreePanel("MapsTreeDisplay");
            form.loadFormSettings();
            form.selectRoot();
        }
        // The locator text is split by StringUtils.split with @#@ as the separator, and the pieces
        // are passed in order to findPathByNames.
        String[] keys = StringUtils.split(locator, "@#@");
        for (String key : keys)
        {
            searchKeys.add(key);
        }
        TreePath path = form.findPathByNames(searchKeys, null);
        // When no path matches, the previous selectedPath stays and the panel is still laid out.
        if (path != null)
        {
            form.selectedPath = path;
        }
        form.layoutForm(frame);
    }

    // Sends request to server
    public void sendServerRequest(String cmd, String additionalOption, String data)
    {
        String request = "<Root>"
                + "\t<strCommand>" + cmd + "</strCommand>"
                + "\t<strData>"
                + data
                + "</strData>"
                + "</Root>";
        // Unlike the other requests here, the URL is the additionalOption argument itself, not
        // serverUrl plus a servlet path, and data goes into strData as given.
        String url = additionalOption;
        Document xmlResponse = SwingHTTPUtilities.sendRequest(frame, url, request, logger);
        if (xmlResponse != null)
        {
            String value = xmlResponse.getValue("Result", (String) null);
            // The Result value is shown even when it is null.
            JOptionPane.showMessageDialog(frame.getContentPane(), value, "User Request:", JOptionPane.INFORMATION_MESSAGE);
        }
    }


    public void redrawMap()
    {
        TreeFormPanel form = frame.panelCache.getTreePanel("MapsTreeDisplay");
        // resizeLayout and computeGraphSize run first because graphSize becomes the viewSize that
        // previewMap then uses.
        form.resizeLayout();
        form.computeGraphSize();
        form.graphView.viewSize = form.graphSize;
        JGraph graph = form.graphView.previewMap(form.graphView.mapId, form.graphView.viewSize);
        // When previewMap returns no graph, the old graph stays on screen.
        if (graph != null)
        {
            form.showGraph(graph, null);
            form.graphView.graph.updateUI();
            form.f.repaint();
            form.f.setVisible(true);
        }
    }

    public void saveLayoutPositions()
    {
        MapGraph graphView = frame.panelCache.getTreePanel("MapsTreeDisplay").graphView;
        // Writes the map's position file under rootDir/conf/mapinfo: a NoLayout#mapId header, then
        // one line per cell that has user data.
        CellView[] cellViews = graphView.layoutCache.getCellViews();
        StringBuffer buff = new StringBuffer();
        buff.append("NoLayout" + "#" + graphView.mapId + "\n");
        for (CellView cv : cellViews)
        {
            DefaultGraphCell resCell = (DefaultGraphCell) cv.getCell();
            GraphCellData cellValue = (GraphCellData) resCell.getUserObject();
            // Cells whose user object is null are skipped, so they get no line in the file.
            if (cellValue != null)
            {
                Rectangle2D bounds = cv.getBounds();
                Double x = bounds.getX();
                Double y = bounds.getY();
                Double width = bounds.getWidth();
                Double height = bounds.getHeight();
                // Example line: a cell named R1 at 10.0, 20.0 with size 40.0 by 30.0 gives
                // R1#10.0#20.0#40.0#30.0.
                buff.append(cellValue.graphName + "#" + x.toString() + "#" + y.toString() + "#" + width.toString() + "#" + height.toString() + "\n");
                // The cell data also keeps the position cut to int, so 10.7 becomes 10.
                cellValue.posX = x.intValue();
                cellValue.posY = y.intValue();
            }
        }
        // The whole file is overwritten, replacing any layout#mapId line written by the layout
        // branch.
        FileTools.writeString(PathUtils.normalizePath(frame.rootDir + "/conf/mapinfo/" + graphView.mapId), buff.toString());
    }

    /**
     * Clipboard for the map-generator tree, written by copy or cut and read by paste. A paste does
     * not clear it, so the same item can be pasted again.
     */
    TreePath clipboardPath = null;
    String clipboardCommand = null;
    String clipboardItemId = null;

    private void refreshSelectedNode()
    {
        TreeFormPanel form = frame.panelCache.getTreePanel("MapGeneratorTreeProperties");
        TreePath selectedPath = form.tree.getSelectionPath();
        // The selection is stored on the form, and loadChildren is then given form.selectedPath.
        form.selectedPath = selectedPath;
        if (selectedPath != null)
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) selectedPath.getLastPathComponent();
            // Load node's children
            node.removeAllChildren();
            // After the children are cleared, one empty child is added, then loadChildren fills
            // the node from the stored path.
            DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode();
            node.add(treeNode);
            form.loadChildren(form.selectedPath, true);
            form.tree.updateUI();
            form.layoutForm(frame);
        }
    }

    private void editLocalConfigFile(String fileType)
    {
        // fileType is a config key; its value in frame.config is the path of the local file to
        // edit.
        TextEditorPanel panel = new TextEditorPanel(frame, fileType);
        // add button listener
        panel.setButtonListener(new ConfigEditListener(frame, panel));
        frame.getSize();
        String fileName = frame.config.getValue(fileType, (String) null);
        // When the key has no value, nothing is shown and the current page stays.
        if (fileName != null)
        {
            String content = FileTools.readString(fileName);
            panel.setText(content);
            panel.setFileName(fileName);
            GridBagConstraints constraints = new GridBagConstraints();
            // The content pane is cleared before the editor is added, so the editor replaces the
            // current page.
            frame.clearContent();
            frame.getContentPane().add(panel, constraints);
            frame.updateSavedSize();
            frame.setVisible(true);
        }
    }



    public void showLocalLicenseInfo()
    {
        // The strMainProductName config value names a file under rootDir/conf whose print info is
        // read through CommonApiJni.
        String dllFileName = frame.config.getValue("strMainProductName", (String) null);
        String info = CommonApiJni.CommonGetFilePrintInfo(PathUtils.normalizePath(frame.rootDir + "/conf/" + dllFileName));
        JOptionPane.showMessageDialog(frame.getContentPane(), info, "License Information", JOptionPane.INFORMATION_MESSAGE);
    }

    public void showLicenseInfo()
    {
        String cmd = "getPrintFileInfo";
        String data = "";
        // Same envelope as sendServerRequest with an empty strData, sent to serverUrl plus
        // servletPath; the Result is shown when a reply arrives.
        String request = "<Root>"
                + "\t<strCommand>" + cmd + "</strCommand>"
                + "\t<strData>"
                + data
                + "</strData>"
                + "</Root>";

        String url = frame.serverUrl + frame.servletPath;
        Document xmlResponse = SwingHTTPUtilities.sendRequest(frame, url, request, logger);
        if (xmlResponse != null)
        {
            String info = xmlResponse.getValue("Result", (String) null);
            JOptionPane.showMessageDialog(frame.getContentPane(), info, "License Information", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    public void showVersionInfo()
    {
        String cmd = "getVersionInfo";
        String data = "";
        // Same pattern as showLicenseInfo with the getVersionInfo command.
        String request = "<Root>"
                + "\t<strCommand>" + cmd + "</strCommand>"
                + "\t<strData>"
                + data
                + "</strData>"
                + "</Root>";
        String url = frame.serverUrl + frame.servletPath;
        Document xmlResponse = SwingHTTPUtilities.sendRequest(frame, url, request, logger);
        if (xmlResponse != null)
        {
            String info = xmlResponse.getValue("Result", (String) null);
            JOptionPane.showMessageDialog(frame.getContentPane(), info, "Version information", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    public void showDocumentation()
    {
        // "doc" is appended directly, so rootDir must end with a separator here. Other paths
        // in this class add "/conf" themselves.
        String docPath = PathUtils.normalizePath(frame.rootDir + "doc");
        // Only a message with the path is shown; nothing is opened.
        String msg = "Documentation in PDF format is found in:" + docPath;
        JOptionPane.showMessageDialog(frame.getContentPane(), msg, "Documentation information", JOptionPane.INFORMATION_MESSAGE);
    }

    public void showDatabaseTables()
    {
        DatabaseFilesPanel panel = new DatabaseFilesPanel(frame);


        // Besides the title, a DbTablesManagement entry is added to frame.history, which GoUp pops
        // when the maps tree is not active.
        frame.setTitle(frame.frameName + ":Database management");
        frame.history.add("DbTablesManagement");

        // add button listener
        panel.setActionListener(new DbTablesActionListener(frame, panel));
        frame.getSize();
        // The file list is loaded before the panel is added to the cleared content pane.
        panel.loadFileList();
        GridBagConstraints constraints = new GridBagConstraints();
        frame.clearContent();
        // Zero weights keep the panel at its preferred size in the GridBag layout.
        constraints.weightx = 0;
        constraints.weighty = 0;
        frame.getContentPane().add(panel, constraints);
        frame.updateSavedSize();
        frame.setVisible(true);
    }


    private void openServerFile(String fileType)
    {
        TextEditorPanel panel = new TextEditorPanel(frame, fileType);
        // add button listener
        panel.setButtonListener(new ConfigEditActionListener(frame, panel));
        frame.getSize();

        // Asks the server for the file registered under fileType with getFileData. The reply
        // carries FileName and FileData, the data Base64-encoded.
        String request = "<Root>"
                + "\t<strCommand>getFileData</strCommand>"
                + "\t<strData>"
                + fileType
                + "</strData>"
                + "</Root>";
        String url = frame.serverUrl + frame.servletPath;

        Document xmlResponse = SwingHTTPUtilities.sendRequest(frame, url, request, logger);
        if (xmlResponse != null)
        {
            String loadedFileName = xmlResponse.getValue("FileName", "");
            String fileData = xmlResponse.getValue("FileData", "");
            // The decoded bytes become text with the platform default charset.
            String plainText = new String(Base64Codec.decode(fileData));
            panel.setText(plainText);
            panel.setFileName(loadedFileName);
            GridBagConstraints constraints = new GridBagConstraints();
            frame.clearContent();
            constraints.weightx = 0;
            constraints.weighty = 0;
            frame.getContentPane().add(panel, constraints);
            // Reusing one constraints object works because GridBagLayout copies the constraints
            // when a component is added. Two blank labels with weight 1.0 at gridx 1 take the
            // spare space, so the zero-weight editor keeps its preferred size.
            constraints.weightx = 1.0;
            constraints.weighty = 1.0;
            constraints.gridx = 1;
            frame.getContentPane().add(new JLabel(" "), constraints);
            constraints.gridy = 1;
            frame.getContentPane().add(new JLabel(" "), constraints);
            frame.updateSavedSize();
            frame.setVisible(true);
        }
    }

    public void setLogger(Logger logger)
    {
        // Replaces only this handler's logger; branches that log through frame.logger are
        // unaffected.
        this.logger = logger;
    }
}
