/*
 * Handles the menu commands for a discovery-rules tree panel and for discovery jobs. handleAction
 * matches each command string case-insensitively, reads the selection from the tree panel cached
 * as "DiscoveryRulesTreeProperties", and posts a small XML request with strCommand and strData to
 * the server. On a non-empty Result it reloads part of the tree. Copy and cut commands only record
 * their source in instance fields, and the matching paste commands read those fields later, so a
 * copy or cut must come before a paste. Helper methods climb the selected path to build
 * colon-separated item:field[:parser:node] keys, and reload a node by replacing its children with
 * an unlabeled placeholder before asking the panel to load them.
 */
package com.rj.networkdiscoverygui;

import com.prisator.MenuActionHandler;
import com.prisator.TreeActionBase;
import com.prisator.TreeNodeData;
import com.prisator.TreeFormPanel;
import com.prisator.StringUtils;
import com.rj.common.io.FileTools;
import com.app.common.swing.SwingHTTPUtilities;
import com.app.common.swing.AppFrame;
import com.rj.common.xmlparser.Document;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Enumeration;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * This system handles the functions for the DiscoveryRules tree
 */
public class DiscoveryRulesAction extends MenuActionHandler {
	/**
	 * Static, so it is shared by every instance. It keeps the folder of the last parameters file
	 * chosen, so the next file chooser opens there.
	 */
	static File lastDirectory = null;
	/**
	 * Holds the action command of the last copy or cut of a tree entry. Null means nothing is on
	 * the clipboard, and both paste branches refuse to run in that case.
	 */
	String copyCommand = null;
	/**
	 * Holds "parent:node" labels of the copied entry, for example "Root:Switch". Paste sends it to
	 * the server as the source.
	 */
	String copyParentLabel = null;
	/**
	 * Holds the selected path at copy or cut time. After a successful cut-paste, its parent is
	 * collapsed and emptied so that it reloads.
	 */
	TreePath copyPath = null;
	/**
	 * Holds the copied node's name, offered as the default when paste prompts for a new name.
	 */
	String copyAttribute = null;
	/**
	 * Holds the copied node's type. It picks the paste prompt text, and only "DiscoveryItem" may
	 * be pasted into a directory.
	 */
	String copyType = null;
	
	/**
	 * A separate clipboard for data-parser nodes, holding "CopyDataParserItem" or
	 * "CutDataParserItem", so copying a parser does not overwrite a copied tree entry.
	 */
	String dataParserCopyCommand = null;
	/**
	 * Holds the key built by getItemFieldParserPath at copy time. It is null when the selection
	 * had no DiscoveryItem and FieldItem ancestors, and paste then reports that nothing was
	 * selected.
	 */
	String dataParserCopyValue = null;
	/**
	 * Holds the selected path at parser copy time. A cut-paste uses its parent path to clear the
	 * source subtree.
	 */
	TreePath dataParserCopyPath = null;
	
	/**
	 * Holds the frame as a NetworkDiscoveryGUI, needed by the static job helpers that read its
	 * servlet paths.
	 */
	NetworkDiscoveryGUI gui = null;

	public DiscoveryRulesAction(AppFrame f) {
		super(f);
		// The cast throws ClassCastException if the frame passed in is not a NetworkDiscoveryGUI.
		gui = (NetworkDiscoveryGUI) frame;
	}


	@Override
	public Boolean handleAction(ActionEvent ae) {
		Document doc;
		String strURL;
		Boolean blnReturn = false;
		String strCommand = ae.getActionCommand();

		// The three job commands here, and "Kill Running Discovery Process" below, send only their
		// own name with empty data through sendJobRequest. The server's reply is shown in a
		// dialog.
		if (strCommand.compareToIgnoreCase ("Run Discovery") == 0) {
			blnReturn = true;
			openServerFile("Run Discovery");			
		}
		if (strCommand.compareToIgnoreCase ("Add Arp Info to Provision File") == 0) {
			blnReturn = true;
			openServerFile("Add Arp Info to Provision File");			
		}
		if (strCommand.compareToIgnoreCase ("Run Arp Provisioning and Discovery") == 0) {
			blnReturn = true;
			openServerFile("Run Arp Provisioning and Discovery");			
		}
		if (strCommand.compareToIgnoreCase ("Discovery Jobs Status") == 0) {
			blnReturn = true;
			openPanelAs("JobStatusReport", "Discovery Jobs Status");		
		}
		if (strCommand.compareToIgnoreCase ("Kill Running Discovery Process") == 0) {
			blnReturn = true;
			openServerFile("Kill Running Discovery Process");			
		}

		
		// Asks the panel to load every child below the selected node, passing true, then redraws
		// the tree and the form. Nothing happens when the selection is empty.
		if (strCommand.compareToIgnoreCase ("BlowDiscoveryRulesTree") == 0) {
			blnReturn = true;
			TreeFormPanel tp = frame.panelCache.getTreePanel("DiscoveryRulesTreeProperties");
			TreePath tpSelected;
			
			tpSelected = tp.tree.getSelectionPath();
			if (tpSelected != null) {
				DefaultMutableTreeNode dmtn;
				dmtn = (DefaultMutableTreeNode) tpSelected.getLastPathComponent ();
				tp.loadAllChildren(tpSelected, true);
				tp.tree.updateUI ();
				tp.layoutForm(frame);	
			}
		}

		// Has two cases. When the selection's path label begins with "Root", the server is asked
		// for a full refresh and the subtree is reloaded. Otherwise the last form panel's action
		// listener handles the last selected path again, and blnReturn stays false.
		if (strCommand.compareToIgnoreCase ("RefreshDiscoveryRulesTree") == 0) {
			TreeFormPanel tp = frame.panelCache.getTreePanel("DiscoveryRulesTreeProperties");
			TreePath tpSelected;
			
			tpSelected = tp.tree.getSelectionPath();
			String strPath = tp.selectionHandler.getPathLabel(tpSelected);
			if (tpSelected != null) {
				DefaultMutableTreeNode dmtn;
				dmtn = (DefaultMutableTreeNode) tpSelected.getLastPathComponent ();
				
				// indexOf returning 0 means the label starts with "Root". A label merely
				// containing it elsewhere goes to the else case.
				if (strPath.indexOf("Root") == 0) {
					
					blnReturn = true;
					String strXML = "<Root>" + 
						"\t<strCommand>RefreshDiscoveryRulesTree</strCommand>" +
						"\t<strData>" + strPath + "</strData>" +
						"</Root>";
					
					strURL = frame.serverUrl + frame.applicationServletPath;
					doc = SwingHTTPUtilities.sendRequest(frame, strURL, strXML, frame.logger);
					if (doc != null) {
						// A non-empty Result is only shown in a dialog. The subtree below is
						// reloaded whether or not the server replied.
						String strResult = doc.getValue("Result", (String) null);
						if (strResult != null && strResult.length() > 0) {
							JOptionPane.showMessageDialog(frame.getContentPane(), strResult, "Full refresh was done", JOptionPane.INFORMATION_MESSAGE);
						}
					}

					
					tp.loadAllChildren(tpSelected, false);
					tp.tree.updateUI ();
					tp.layoutForm(frame);
				} else {
					if (tp.lastPanel != null) {
						// Assumes the last panel's action listener is a TreeActionBase; a null
						// listener is skipped.
						TreeActionBase ca = (TreeActionBase) tp.lastPanel.actionListener;
						if (ca != null) {
							ca.handleNode(tp.lastPanel, tp, tp.lastSelectedPath, false);
						}
					}
				}
			}
		}
		
		
		// Runs inventory for the selected node's label. Selecting the root node does nothing, and
		// chooseParametersAndRun first asks for a parameters file.
		if (strCommand.compareToIgnoreCase ("RunInventoryFromTree") == 0) {
			blnReturn = true;
			TreeFormPanel tp = frame.panelCache.getTreePanel("DiscoveryRulesTreeProperties");
			TreePath tpSelected;
			
			tpSelected = tp.tree.getSelectionPath();
			if (tpSelected != null) {
				DefaultMutableTreeNode dmtn;
				dmtn = (DefaultMutableTreeNode) tpSelected.getLastPathComponent ();
				
				if (dmtn.toString().compareToIgnoreCase ("Root") != 0) {
					chooseParametersAndRun(gui, dmtn.toString());
					
				}
			}
		}

		
		if (strCommand.compareToIgnoreCase ("NewDiscoveryItem") == 0) {
			blnReturn = true;
			TreeFormPanel tp = frame.panelCache.getTreePanel("DiscoveryRulesTreeProperties");
			TreePath tpSelected;
			
			tpSelected = tp.tree.getSelectionPath();
			
			if (tpSelected != null) {
				String strName = JOptionPane.showInputDialog (null,  "Enter new DiscoveryItem entry name", "");
				// A cancelled dialog (null) or a name holding ':', ',' or ';' is rejected with the
				// "Invalid value" message; ':' separates the parts of strData. An empty name
				// passes this check, unlike promptValidName.
				if (strName != null && StringUtils.indexOfAny(strName, ":,;") <= -1) {
					DefaultMutableTreeNode dmtn;
					
					dmtn = (DefaultMutableTreeNode) tpSelected.getLastPathComponent ();
					
					String strParent = dmtn.toString();
					TreeNodeData myNode = (TreeNodeData)dmtn.getUserObject();
					// Under a Directory node, a name starting with '/' or '\' is kept as given.
					// Any other name is prefixed with the directory's fullName and a separator,
					// which is a backslash when File.pathSeparator is ";". The parent sent is then
					// "Root". Example: fullName "/opt/rules" and name "sw" give strData
					// "Root:/opt/rules/sw".
					if (myNode.type.compareToIgnoreCase("Directory") == 0) {
						String strSlash = "/";
						if (strName.indexOf("/") == 0 || strName.indexOf("\\") == 0) {
						}
						else {
							if (File.pathSeparator.compareTo(";") == 0) {
								strSlash ="\\";
							}
							strName = myNode.fullName + strSlash + strName;
						}
						strParent = "Root";
					}

					String strXML = "<Root>" + 
						"\t<strCommand>NewDiscoveryItem</strCommand>" +
						"\t<strData>" + strParent + ":" + strName + "</strData>" +
						"</Root>";
					
					strURL = frame.serverUrl + frame.applicationServletPath;
					doc = SwingHTTPUtilities.sendRequest(frame, strURL, strXML, frame.logger);
					if (doc != null) {
						String strId = doc.getValue("Result", (String) null);
						if (strId != null && strId.length() > 0) {
							// Reloads the selected node and selects the child whose label equals
							// strName, ignoring case. In the directory case strName is already the
							// full path, so the match is against that.
							selectChildByNameOrId (strName, "Name");
						}
					}
				}
				else {
					JOptionPane.showMessageDialog(frame.getContentPane(), "Invalid value was entered", "Add Discovery Item", JOptionPane.INFORMATION_MESSAGE);			
				}						
			}
		}
		

		// Copy and cut only fill the clipboard fields; nothing is sent until paste. The fields are
		// cleared first, so selecting nothing or the root (which has no parent path) leaves
		// copyCommand null and blocks paste. copyAttribute and copyType are not cleared.
		if (strCommand.compareToIgnoreCase ("CopyDiscoveryRulesEntry") == 0 || strCommand.compareToIgnoreCase ("CutDiscoveryRulesEntry") == 0) {
			blnReturn = true;

			copyCommand = null;
			copyParentLabel = null;
			copyPath = null;

			TreeFormPanel tp = frame.panelCache.getTreePanel("DiscoveryRulesTreeProperties");
			TreePath tpSelected;
			
			tpSelected = tp.tree.getSelectionPath();
			copyPath = tpSelected;
			// copyPath is recorded even when the guard below fails.
			if (tpSelected != null && tpSelected.getParentPath() != null) {
				DefaultMutableTreeNode dmtn, dmtnParent;
				TreeNodeData myNode;
				
				dmtn = (DefaultMutableTreeNode) tpSelected.getLastPathComponent ();
				myNode = (TreeNodeData)dmtn.getUserObject();
				dmtnParent = (DefaultMutableTreeNode) dmtn.getParent();
				
				copyCommand = ae.getActionCommand();
				// Example: a node "ifName" under "Switch" gives "Switch:ifName".
				copyParentLabel = dmtnParent.toString() + ":" + dmtn.toString();
				copyAttribute = myNode.name;
				copyType = myNode.type;
			}
		}

		
		if (strCommand.compareToIgnoreCase ("PasteDiscoveryRulesEntry") == 0) {
			blnReturn = true;
			if (copyCommand != null && copyParentLabel != null) {
				TreeFormPanel tp = frame.panelCache.getTreePanel("DiscoveryRulesTreeProperties");
				TreePath tpSelected;
				
				tpSelected = tp.tree.getSelectionPath();
				if (tpSelected != null) {
					DefaultMutableTreeNode dmtn;					
					dmtn = (DefaultMutableTreeNode) tpSelected.getLastPathComponent ();
					TreeNodeData myNode;					
					myNode = (TreeNodeData)dmtn.getUserObject();

					if (dmtn.toString().compareToIgnoreCase ("Root") != 0 && myNode.type.compareTo("Directory") != 0) {
						myNode = (TreeNodeData)dmtn.getUserObject();
					}
					// Pasting is allowed only onto a node whose TreeNodeData type is
					// "DiscoveryItem", ignoring case; any other target gets the message in the
					// else branch.
					if (myNode == null || myNode.type.compareToIgnoreCase ("DiscoveryItem") == 0) {
						String strPrompt = "Enter new Table Field name for the new  FieldItem";
						String strDefault = copyAttribute;
						if (copyType.compareToIgnoreCase("DiscoveryCondition") == 0) {
							strPrompt = "Enter Discovery Condition name";
						}
						String strName = promptValidName(strPrompt, strDefault);
						if (strName != null) {
							// strData is copyCommand:target:copyType:copyParentLabel:newName.
							// copyParentLabel holds a colon of its own, so
							// "CopyDiscoveryRulesEntry:Router:FieldItem:Switch:ifName:ifName2" has
							// six colon-separated parts.
							String strXML = "<Root>" + 
							"\t<strCommand>PasteDiscoveryRulesItem</strCommand>" +
							"\t<strData>" + this.copyCommand + ":" + dmtn.toString() + ":" + this.copyType + ":" + this.copyParentLabel + ":" + strName + "</strData>" +
							"</Root>";

							strURL = frame.serverUrl + frame.applicationServletPath;
							doc = SwingHTTPUtilities.sendRequest(frame, strURL, strXML, frame.logger);
							if (doc != null) {
								String strId = doc.getValue("Result", (String) null);
								if (strId != null && strId.length() > 0) {
								
									// For a cut, the source's parent is collapsed, emptied, and
									// given one unlabeled placeholder child, so it reloads from
									// the server the next time it is opened. The target is then
									// reloaded below.
									if (this.copyCommand.compareToIgnoreCase ("CutDiscoveryRulesEntry") == 0) {
										// clear the tree
										TreePath treePathParent = this.copyPath.getParentPath();
										tp.tree.collapsePath(treePathParent);
										DefaultMutableTreeNode dmtnParent = (DefaultMutableTreeNode)treePathParent.getLastPathComponent();
										dmtnParent.removeAllChildren();
										dmtnParent.add(new DefaultMutableTreeNode ());
									}
								
									refreshSelectedNode();
								}
							}
							
						}
					}
					else {
						JOptionPane.showMessageDialog(frame.getContentPane(), "You are only allowed to paste into a Discovery Item.", "Paste Item", JOptionPane.INFORMATION_MESSAGE);			
					}
				}
			}
			else {					
				// Reached when no copy or cut has been recorded.
				JOptionPane.showMessageDialog(frame.getContentPane(), "No Item was selected.", "Paste Item", JOptionPane.INFORMATION_MESSAGE);			
			}
		}

		
		// Only a copied DiscoveryItem may be pasted here. The new name is resolved against the
		// selected node's fullName as in NewDiscoveryItem; the selected node's own type is not
		// checked. strData is copyCommand:fullPath:copyType:copyParentLabel.
		if (strCommand.compareToIgnoreCase ("PasteDiscoveryRulesToDirectory") == 0) {
			blnReturn = true;
			if (copyCommand != null && copyParentLabel != null) {
				TreeFormPanel tp = frame.panelCache.getTreePanel("DiscoveryRulesTreeProperties");
				TreePath tpSelected;	
				tpSelected = tp.tree.getSelectionPath();
				if (tpSelected != null) {
					DefaultMutableTreeNode dmtn;
					TreeNodeData myNode;
					dmtn = (DefaultMutableTreeNode) tpSelected.getLastPathComponent ();
					myNode = (TreeNodeData)dmtn.getUserObject();
					
					if (this.copyType.compareToIgnoreCase ("DiscoveryItem") == 0) {
						String strName = promptValidName("Enter new Discovery Item file name", copyAttribute);
						if (strName != null) {
							String strSlash = "/";
							if (strName.indexOf("/") == 0 || strName.indexOf("\\") == 0) {
							}
							else {
								if (File.pathSeparator.compareTo(";") == 0) {
									strSlash ="\\";
								}
								strName = myNode.fullName + strSlash + strName;
							}
							
							String strXML = "<Root>" + 
								"\t<strCommand>PasteDiscoveryItemToDirectory</strCommand>" +
								"\t<strData>" + this.copyCommand + ":" + strName + ":" + this.copyType + ":" + this.copyParentLabel + "</strData>" +
								"</Root>";

							strURL = frame.serverUrl + frame.applicationServletPath;													
							doc = SwingHTTPUtilities.sendRequest(frame, strURL, strXML, frame.logger);
							if (doc != null) {
								String strId = doc.getValue("Result", (String) null);
								if (strId != null && strId.length() > 0) {
								
									if (this.copyCommand.compareToIgnoreCase ("CutDiscoveryRulesEntry") == 0) {
										// clear the tree
										TreePath treePathParent = this.copyPath.getParentPath();
										tp.tree.collapsePath(treePathParent);
										DefaultMutableTreeNode dmtnParent = (DefaultMutableTreeNode)treePathParent.getLastPathComponent();
										dmtnParent.removeAllChildren();
										dmtnParent.add(new DefaultMutableTreeNode ());															
									}

									// Reloads the target node's children with loadAllChildren,
									// passing false, rather than the placeholder reload used
									// elsewhere.
									tp.loadAllChildren(tpSelected, false);
									tp.tree.updateUI ();
									tp.layoutForm(frame);
								}
							}
						}
					}
					else {
						JOptionPane.showMessageDialog(frame.getContentPane(), "You are only allowed to paste a Discovery Item To a Directory.", "Paste Item", JOptionPane.INFORMATION_MESSAGE);			
					}
				}
			}
			else {					
				JOptionPane.showMessageDialog(frame.getContentPane(), "No Item was selected.", "Paste Item", JOptionPane.INFORMATION_MESSAGE);			
			}
		}

		
		// Moving a field item sends the DiscoveryItem:FieldItem-id key. The parent is reloaded,
		// because the moved node's position among its siblings changes. A null key (no such
		// ancestors) means nothing is sent.
		if (strCommand.compareToIgnoreCase ("MoveFieldItemDown") == 0 ||
				strCommand.compareToIgnoreCase ("MoveFieldItemUp") == 0) {
			blnReturn = true;

			String strPath = getItemFieldPath();
			if (strPath != null) {
				String strXML = "<Root>" + 
					"\t<strCommand>" + strCommand + "</strCommand>" +
					"\t<strData>" + strPath + "</strData>" +
					"</Root>";

				strURL = frame.serverUrl + frame.applicationServletPath;													
				doc = SwingHTTPUtilities.sendRequest(frame, strURL, strXML, frame.logger);
				if (doc != null) {
					String strId = doc.getValue("Result", (String) null);
					if (strId != null && strId.length() > 0) {
						refreshParentNode();
					}
				}
			}
		}		
		
		
		// Moving a parser node sends the four-part parser key when under a DataParser. Unlike
		// field moves, it reloads the selected node rather than its parent.
		if (strCommand.compareToIgnoreCase ("MoveDataParserItemDown") == 0 ||
				strCommand.compareToIgnoreCase ("MoveDataParserItemUp") == 0) {
			blnReturn = true;

			String strPath = getItemFieldParserPath();
			if (strPath != null) {
				String strXML = "<Root>" + 
					"\t<strCommand>" + strCommand + "</strCommand>" +
					"\t<strData>" + strPath + "</strData>" +
					"</Root>";

				strURL = frame.serverUrl + frame.applicationServletPath;													
				doc = SwingHTTPUtilities.sendRequest(frame, strURL, strXML, frame.logger);
				if (doc != null) {
					String strId = doc.getValue("Result", (String) null);
					if (strId != null && strId.length() > 0) {
						refreshSelectedNode();
					}
				}
			}			
		}

		
		if (strCommand.compareToIgnoreCase ("CopyDataParserItem") == 0 || strCommand.compareToIgnoreCase ("CutDataParserItem") == 0) {
			blnReturn = true;
			this.dataParserCopyCommand = ae.getActionCommand();
			// May store null if the selection is not under both a DiscoveryItem and a FieldItem;
			// the paste branch then treats the clipboard as empty.
			this.dataParserCopyValue = getItemFieldParserPath();
			
			TreeFormPanel tp = frame.panelCache.getTreePanel("DiscoveryRulesTreeProperties");
			TreePath tpSelected;
			
			tpSelected = tp.tree.getSelectionPath();
			dataParserCopyPath = tpSelected;
		}

		
		
		if (strCommand.compareToIgnoreCase ("PasteDataParserItem") == 0) {
			blnReturn = true;
			TreeFormPanel tp = frame.panelCache.getTreePanel("DiscoveryRulesTreeProperties");
			if (this.dataParserCopyCommand != null && this.dataParserCopyValue != null) {
				String strTargetPath = getItemFieldParserPath();
				if (strTargetPath != null) {
					String strSourceItem = "";
					String strSourceField = "";
					String strSourceParser = "";
					String strSourceComponent = "";
					String strTargetItem = "";
					String strTargetField = "";
					String strTargetParser = "";
					String strTargetComponent = "";
					
					// Both keys are split on ':'. A two-part key leaves parser and component
					// empty, and a four-part key fills them. Example: "Router:f1:p1:n7" gives item
					// "Router", field "f1", parser "p1", component "n7". Any other part count
					// leaves them empty too.
					String[] params = this.dataParserCopyValue.split(":");
					strSourceItem = params[0];
					strSourceField = params[1];
					if (params.length == 4) {
						strSourceParser = params[2];
						strSourceComponent = params[3];
					}

					params = strTargetPath.split(":");
					strTargetItem = params[0];
					strTargetField = params[1];
					if (params.length == 4) {
						strTargetParser = params[2];
						strTargetComponent = params[3];
					}
										
					String strXML = "<Data>"+
						"<CopyCutCommand>" + this.dataParserCopyCommand + "</CopyCutCommand>" +
						"<DiscoveryItemFrom>" + strSourceItem + "</DiscoveryItemFrom>" +
						"<FieldItemFrom>" + strSourceField + "</FieldItemFrom>" +
						"<DataParserFrom>" + strSourceParser + "</DataParserFrom>" +
						"<DataParserComponentFrom>" + strSourceComponent + "</DataParserComponentFrom>" +
						"<DiscoveryItemTo>" + strTargetItem + "</DiscoveryItemTo>" +
						"<FieldItemTo>" + strTargetField + "</FieldItemTo>" +
						"<DataParserTo>" + strTargetParser + "</DataParserTo>" +
						"<DataParserComponentTo>" + strTargetComponent + "</DataParserComponentTo>" +
						"</Data>";
					
					// The payload is itself XML, so it travels in a CDATA section inside strData
					// rather than as plain text.
					strXML = "<Root>" + 
							"\t<strCommand>PasteDataParserItem</strCommand>" +
							"<strData><![CDATA[" + strXML + "]]></strData>" + 
							"</Root>";

					strURL = frame.serverUrl + frame.applicationServletPath;													
					doc = SwingHTTPUtilities.sendRequest(frame, strURL, strXML, frame.logger);
					if (doc != null) {
						String strID = doc.getValue("Result", (String) null);
						if (strID != null && strID.length() > 0) {
						
							// For a cut, the source parent is cleared to a placeholder, as in the
							// entry paste above.
							if (this.dataParserCopyCommand.compareToIgnoreCase ("CutDataParserItem") == 0) {
								// clear the tree
								TreePath treePathParent = this.dataParserCopyPath.getParentPath();
								tp.tree.collapsePath(treePathParent);
								DefaultMutableTreeNode dmtnParent = (DefaultMutableTreeNode)treePathParent.getLastPathComponent();
								dmtnParent.removeAllChildren();
								dmtnParent.add(new DefaultMutableTreeNode ());															
							}
							
							refreshSelectedNode();
						}
					}
				}
			}
			else {					
				JOptionPane.showMessageDialog(frame.getContentPane(), "No Item was selected.", "Paste Item", JOptionPane.INFORMATION_MESSAGE);			
			}
		}

		// Deletes the selected parser node by its key. The parent is reloaded because the selected
		// node itself no longer exists.
		if (strCommand.compareToIgnoreCase ("DeleteDataParserItem") == 0) {
			blnReturn = true;
			String strPath = getItemFieldParserPath();
			if (strPath != null) {
				String strXML = "<Root>" + 
					"\t<strCommand>" + strCommand + "</strCommand>" +
					"\t<strData>" + strPath + "</strData>" +
					"</Root>";

				strURL = frame.serverUrl + frame.applicationServletPath;													
				doc = SwingHTTPUtilities.sendRequest(frame, strURL, strXML, frame.logger);
				if (doc != null) {
					String strId = doc.getValue("Result", (String) null);
					if (strId != null && strId.length() > 0) {
						refreshParentNode();
					}
				}
			}			
		}

		
		if (strCommand.compareToIgnoreCase ("DeleteDiscoveryRulesEntry") == 0) {
			blnReturn = true;
			TreeFormPanel tp = frame.panelCache.getTreePanel("DiscoveryRulesTreeProperties");
			TreePath tpSelected;
			
			tpSelected = tp.tree.getSelectionPath();
			if (tpSelected != null) {
				DefaultMutableTreeNode dmtn, dmtnParent;
				
				dmtn = (DefaultMutableTreeNode) tpSelected.getLastPathComponent ();
				if (dmtn.toString().compareToIgnoreCase ("Root") == 0) {
					JOptionPane.showMessageDialog(frame.getContentPane(), "You are not allowed to delete the root object.", "Delete Item", JOptionPane.INFORMATION_MESSAGE);			
				}
				else {
					dmtnParent = (DefaultMutableTreeNode) tpSelected.getParentPath ().getLastPathComponent ();
						
					TreeNodeData myNode = (TreeNodeData)dmtn.getUserObject();
					// The data format depends on type. FieldItem gives "parent:FieldItem:node",
					// DiscoveryCondition gives "parent:DiscoveryCondition:node", and any other
					// type gives "parent#node".
					String strData = dmtnParent.toString() + "#" + dmtn.toString();
					if (myNode.type.compareToIgnoreCase("FieldItem") == 0) {
						strData = dmtnParent.toString() + ":FieldItem:" + dmtn.toString();
					}
					if (myNode.type.compareToIgnoreCase("DiscoveryCondition") == 0) {
						strData = dmtnParent.toString() + ":DiscoveryCondition:" + dmtn.toString();
					}
						
					String strXML = "<Root>" + 
						"\t<strCommand>DeleteDiscoveryRulesItem</strCommand>" +
						"\t<strData>" + strData + "</strData>" +
						"</Root>";

					strURL = frame.serverUrl + frame.applicationServletPath;													
					doc = SwingHTTPUtilities.sendRequest(frame, strURL, strXML, frame.logger);
					if (doc != null) {
						String strId = doc.getValue("Result", (String) null);
						if (strId != null && strId.length() > 0) {
							// On success the node is removed locally instead of reloading the
							// parent from the server.
							dmtnParent.remove(dmtn);
							tp.tree.updateUI ();
							tp.layoutForm(frame);
						}
					}						
				}
			}
		}


		
		if (strCommand.compareToIgnoreCase ("OpenDiscoveryRulesEntry") == 0) {
			blnReturn = true;
			TreeFormPanel tp = frame.panelCache.getTreePanel("DiscoveryRulesTreeProperties");
			TreePath tpSelected;
			
			tpSelected = tp.tree.getSelectionPath();
			// Acts only on a collapsed selection; an expanded node is left unchanged.
			if (tpSelected != null && tp.tree.isCollapsed(tpSelected)) {
				DefaultMutableTreeNode dmtn, dmtnChild;

				dmtn = (DefaultMutableTreeNode) tpSelected.getLastPathComponent ();
				dmtnChild = null;
				// getFirstChild throws NoSuchElementException on a node without children, so
				// leaves skip it.
				if (!dmtn.isLeaf()) {
					dmtnChild = (DefaultMutableTreeNode) dmtn.getFirstChild();
				}
				// a child without a label is the placeholder for children not loaded yet
				if (dmtnChild != null && dmtnChild.toString() == null) {
					tp.loadChildren(tpSelected, true);
				}
				else {
					tp.tree.expandPath(tpSelected);
				}
				tp.selectedPath = tpSelected;
				tp.layoutForm(tp.f);
			}
		}
		
		
		if (strCommand.compareToIgnoreCase ("NewDiscoveryFieldItem") == 0) {
			blnReturn = true;
			TreeFormPanel tp = frame.panelCache.getTreePanel("DiscoveryRulesTreeProperties");
			TreePath tpSelected;
			
			tpSelected = tp.tree.getSelectionPath();
			// The panel's selectedPath is updated before the null check, so it may become null.
			tp.selectedPath = tpSelected;
			
			if (tpSelected != null) {
				DefaultMutableTreeNode dmtn;
				dmtn = (DefaultMutableTreeNode) tpSelected.getLastPathComponent ();
				// Adds a field under the selected node, whose label becomes the item part of
				// "item:field". The root is refused.
				if (dmtn.toString().compareToIgnoreCase ("Root") == 0) {
					JOptionPane.showMessageDialog(frame.getContentPane(), "You are not allowed to add fields to the root item.", "Add Field Item", JOptionPane.INFORMATION_MESSAGE);			
				}
				else {
					String strName = promptValidName("Enter new Table Field name for the new  FieldItem", "");
					if (strName != null) {
						String strXML = "<Root>" + 
						"\t<strCommand>NewDiscoveryFieldItem</strCommand>" +
						"\t<strData>" + dmtn.toString() + ":" + strName + "</strData>" +
						"</Root>";
						
						strURL = frame.serverUrl + frame.applicationServletPath;													
						doc = SwingHTTPUtilities.sendRequest(frame, strURL, strXML, frame.logger);
						if (doc != null) {
							String strId = doc.getValue("Result", (String) null);
							if (strId != null && strId.length() > 0) {
								selectChildByNameOrId (strName, "Name");
							}
						}						
					}
				}
			}
		}
		
		
		if (strCommand.compareToIgnoreCase ("NewDiscoveryCondition") == 0) {
			blnReturn = true;
			TreeFormPanel tp = frame.panelCache.getTreePanel("DiscoveryRulesTreeProperties");
			TreePath tpSelected;
			
			tpSelected = tp.tree.getSelectionPath();
			
			if (tpSelected != null) {
				DefaultMutableTreeNode dmtn;
				dmtn = (DefaultMutableTreeNode) tpSelected.getLastPathComponent ();
				if (dmtn.toString().compareToIgnoreCase ("Root") == 0) {
					JOptionPane.showMessageDialog(frame.getContentPane(), "You are not allowed to add conditions to the root item.", "Add Discovery Condition", JOptionPane.INFORMATION_MESSAGE);			
				}
				else {
					// promptValidName returns null after its own error dialog, so a bad name ends
					// the command silently here.
					String strName = promptValidName("Enter Discovery Condition name:", "");
					if (strName != null) {
						String strXML = "<Root>" + 
						"\t<strCommand>NewDiscoveryCondition</strCommand>" +
						"\t<strData>" + dmtn.toString() + ":" + strName + "</strData>" +
						"</Root>";
						
						strURL = frame.serverUrl + frame.applicationServletPath;													
						doc = SwingHTTPUtilities.sendRequest(frame, strURL, strXML, frame.logger);
						if (doc != null) {
							String strId = doc.getValue("Result", (String) null);
							if (strId != null && strId.length() > 0) {
								selectChildByNameOrId (strName, "Name");
							}
						}						
					}
				}
			}
		}
				

		if (strCommand.compareToIgnoreCase ("NewDataParser") == 0) {
			blnReturn = true;
			// A new data parser is keyed by DiscoveryItem:FieldItem-id. The server returns the new
			// node's id, which is then selected by id instead of by name.
			String strPath = getItemFieldPath();
			if (strPath != null) {
				String strXML = "<Root>" + 
					"\t<strCommand>NewDataParser</strCommand>" +
					"\t<strData>" + strPath + "</strData>" +
					"</Root>";
				strURL = frame.serverUrl + frame.applicationServletPath;													
				doc = SwingHTTPUtilities.sendRequest(frame, strURL, strXML, frame.logger);
				if (doc != null) {
					String strId = doc.getValue("Result", (String) null);
					if (strId != null && strId.length() > 0) {
						selectChildByNameOrId (strId, "ID");
					}
				}
			}
		}

		if (strCommand.compareToIgnoreCase ("NewParagraphParser") == 0 || 
				strCommand.compareToIgnoreCase ("NewTableParser") == 0 ||
				strCommand.compareToIgnoreCase ("NewLineParser") == 0 ||
				strCommand.compareToIgnoreCase ("NewFieldParser") == 0 ||
				strCommand.compareToIgnoreCase ("NewRegexFieldArrayParser") == 0 ||
				strCommand.compareToIgnoreCase ("NewPositionHead") == 0 ||
				strCommand.compareToIgnoreCase ("NewPositionTail") == 0 ||
				strCommand.compareToIgnoreCase ("NewLocatorText") == 0 ||
				strCommand.compareToIgnoreCase ("NewLocatorLine") == 0 ||
				strCommand.compareToIgnoreCase ("NewLocatorWord") == 0 ||
				strCommand.compareToIgnoreCase ("NewLocatorChar") == 0) {			
			blnReturn = true;
			// New parser parts and locators are keyed by the selected node's
			// item:field[:parser:node] path, and the server command is the menu command itself.
			// The returned id selects the new child.
			String strPath = getItemFieldParserPath();			
			if (strPath != null) {
				String strXML = "<Root>" + 
				"\t<strCommand>" + strCommand + "</strCommand>" +
				"\t<strData>" + strPath + "</strData>" +
				"</Root>";								
				strURL = frame.serverUrl + frame.applicationServletPath;													
				doc = SwingHTTPUtilities.sendRequest(frame, strURL, strXML, frame.logger);
				if (doc != null) {
					String strId = doc.getValue("Result", (String) null);
					if (strId != null && strId.length() > 0) {
						selectChildByNameOrId (strId, "ID");
					}
				}
			}
		}	
		
		// Returns false when no branch matched, and also in the non-Root refresh case.
		return blnReturn;
	} 


	/**
	 * Asks for a parameters file, uploads its text with saveTempFileData, and runs "Run Inventory
	 * process" with data "<algorithmName> <Result>". success becomes false only when the upload
	 * gets a reply with an empty or missing Result. Cancelling, a missing file, or no reply leave
	 * it true, so the job is sent as the name followed by a single space.
	 */
	static public void chooseParametersAndRun(NetworkDiscoveryGUI mainGUI, String algorithmName) {
		String strParameters = "";
		Boolean success = true;
		JFileChooser chooser = new JFileChooser();
		
		// Set up the dialog box.
		chooser.setDialogTitle("Select parameters file:");
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if (lastDirectory != null) {
			chooser.setCurrentDirectory(lastDirectory);
		}
		// show the dialog box.
		if (chooser.showOpenDialog(mainGUI.getContentPane()) == JFileChooser.APPROVE_OPTION) {
			// User selected a file.
			File selectedFile = chooser.getSelectedFile();
			if (selectedFile != null && selectedFile.exists()) {
				// Remembers the folder for the next call; the field is static, so every instance
				// shares it.
				lastDirectory = selectedFile.getParentFile();
				String strFileData = FileTools.readString (selectedFile.getAbsolutePath());
				
				// Now send the contents to the server and ask the server to run the job
				String strXML = "<Root>" + 
									"\t<strCommand>saveTempFileData</strCommand>" + 
									"<strData><![CDATA[" + strFileData + "]]></strData>" + 
									"</Root>";

				// This upload goes to servletPath, while job requests use networkDiscoveryServletPath and tree
				// edits use applicationServletPath.
				Document doc = SwingHTTPUtilities.sendRequest(mainGUI, mainGUI.serverUrl + mainGUI.servletPath, strXML, mainGUI.logger);
				if (doc != null) {
					strParameters = doc.getValue("Result", (String) null);
					if (strParameters == null || strParameters.length() <= 0) {
						success = false;
					}
				}					
			}
		}
		if (success) {
			sendJobRequest(mainGUI, "Run Inventory process", algorithmName + " " + strParameters);			
		}
	}

	public String promptValidName(String strPrompt, String strDefaultValue) {
		String strReturn = null;
		strPrompt =  JOptionPane.showInputDialog (null,  strPrompt, strDefaultValue);
		// Rejects a cancelled dialog, a value StringUtils.isBlank accepts, or one containing ':',
		// ',' or ';', after showing an error dialog. Callers take a null return to mean no
		// operation; otherwise the text is returned unchanged.
		if (strPrompt == null || StringUtils.isBlank(strPrompt) == true || StringUtils.indexOfAny(strPrompt, ":,;") > -1) {
			JOptionPane.showMessageDialog(frame.getContentPane(), "Invalid value was entered", "Add/Paste operation", JOptionPane.INFORMATION_MESSAGE);			
		}
		else {
			strReturn = strPrompt;			
		}
		return strReturn;
	}

	public void openServerFile (String strCommand) {
		// Sends the command with empty data to the job servlet through sendJobRequest.
		sendJobRequest(gui, strCommand, "");
	}
	
	/**
	 * Posts the command and parameter to networkDiscoveryServletPath and shows whatever Result comes back, even
	 * null. When there is no reply, nothing is shown.
	 */
	static public void sendJobRequest(NetworkDiscoveryGUI mainGUI, String command, String parameter) {
		Document doc;		
		// Now send the contents to the server and ask the server to run the job
		String strXML = "<Root>" +
						"\t<strCommand>" + command + "</strCommand>" +
						"\t<strData>" + parameter + "</strData>" +
						"</Root>";

		String strURL = mainGUI.serverUrl + mainGUI.networkDiscoveryServletPath;
		doc = SwingHTTPUtilities.sendRequest(mainGUI, strURL, strXML, mainGUI.logger);
		if (doc != null) {
			String strId = doc.getValue("Result", (String) null);
			JOptionPane.showMessageDialog(mainGUI.getContentPane(), strId, "Job Request:", JOptionPane.INFORMATION_MESSAGE);
		}
	}
	
	/**
	 * Walks from the last node of the path up through each parent path, the node itself included.
	 * It returns the first node whose TreeNodeData type equals type, ignoring case, or null after
	 * passing the root. Nodes with a null user object, such as placeholders, are skipped. Example:
	 * for Root > Router > ifName > p1 with type "FieldItem", it returns ifName.
	 */
	public static DefaultMutableTreeNode findAncestorNode (TreePath tp, String type, String parsedBy) {
		Boolean blnFound = false;
		TreeNodeData myNode;
		DefaultMutableTreeNode dmtnReturn;
		dmtnReturn = (DefaultMutableTreeNode) tp.getLastPathComponent();
		while (dmtnReturn != null && blnFound == false ) {
			if (dmtnReturn.getUserObject() != null) {		
				myNode = (TreeNodeData)dmtnReturn.getUserObject();
				if (myNode.type.compareToIgnoreCase (type) == 0 &&
						(parsedBy == null || myNode.subType != null && myNode.subType.compareToIgnoreCase (parsedBy) == 0)) {
					blnFound = true;
				}
			}
			if (blnFound == false) {
				tp = tp.getParentPath();
				if (tp != null) {
					dmtnReturn = (DefaultMutableTreeNode) tp.getLastPathComponent();
				}
				else {
					dmtnReturn = null;
				}
			}
		}
		return dmtnReturn;
	}
	
	
	/**
	 * Returns "DiscoveryItem label:FieldItem id", for example "Router:f1", or null when the
	 * selection is empty or either ancestor is missing. The field part is the node's id, not its
	 * label.
	 */
	public String getItemFieldPath () {
		String strReturn = null;
		TreeFormPanel tp = frame.panelCache.getTreePanel("DiscoveryRulesTreeProperties");
		TreePath tpSelected;
		
		tpSelected = tp.tree.getSelectionPath();
		if (tpSelected != null) {
			DefaultMutableTreeNode dmtn;
			dmtn = (DefaultMutableTreeNode) tpSelected.getLastPathComponent ();
		
			DefaultMutableTreeNode dmtnFound;
			String myPriorAttribute = null;
			String myName = null;
			
			dmtnFound = DiscoveryRulesAction.findAncestorNode(tpSelected, "DiscoveryItem", null);
			if (dmtnFound != null) {
				myName = dmtnFound.toString();
			}
			
			dmtnFound = DiscoveryRulesAction.findAncestorNode(tpSelected, "FieldItem", null);
			if (dmtnFound != null) {
				myPriorAttribute = ((TreeNodeData)dmtnFound.getUserObject()).id;
			}

			if (myName != null && myPriorAttribute != null) {
				strReturn = myName + ":" + myPriorAttribute;
			}
		}
		return strReturn;
	}
	
	// builds DiscoveryItem:FieldItem, plus DataParser:node id when under a data parser
	public String getItemFieldParserPath () {
		// The last part is the selection's own id, so the selection must carry a TreeNodeData.
		// When the DataParser node itself is selected, its id appears twice, as in
		// "Router:f1:p1:p1". A FieldItem selection yields the two-part form.
		String strReturn = null;
		TreeFormPanel tp = frame.panelCache.getTreePanel("DiscoveryRulesTreeProperties");
		TreePath tpSelected;
		
		tpSelected = tp.tree.getSelectionPath();
		if (tpSelected != null) {
			DefaultMutableTreeNode dmtn;
			dmtn = (DefaultMutableTreeNode) tpSelected.getLastPathComponent ();
			String myNodeId = ((TreeNodeData)dmtn.getUserObject()).id;

			DefaultMutableTreeNode dmtnParent;
			dmtnParent = (DefaultMutableTreeNode) dmtn.getParent();
			
			DefaultMutableTreeNode dmtnFound;
			String fieldItemName = null;
			String discoveryItemName = null;
			String dataParserName = null;
			
			dmtnFound = DiscoveryRulesAction.findAncestorNode(tpSelected, "DiscoveryItem", null);
			if (dmtnFound != null) {
				discoveryItemName = dmtnFound.toString();
			}
			
			dmtnFound = DiscoveryRulesAction.findAncestorNode(tpSelected, "FieldItem", null);
			if (dmtnFound != null) {
				fieldItemName = ((TreeNodeData)dmtnFound.getUserObject()).id;
			}

			dmtnFound = DiscoveryRulesAction.findAncestorNode(tpSelected, "DataParser", null);
			if (dmtnFound != null) {
				dataParserName = ((TreeNodeData)dmtnFound.getUserObject()).id;
			}
			
			if (discoveryItemName != null && fieldItemName != null) {
				if (dataParserName != null) {
					strReturn = discoveryItemName + ":" + fieldItemName + ":" + dataParserName + ":" + myNodeId;
				}
				else {
					strReturn = discoveryItemName + ":" + fieldItemName;
				}
			}
		}
		return strReturn;
	}
	
	
	/**
	 * Reloads the selected node by replacing its children with a placeholder and calling
	 * loadChildren. It then scans the new children for one whose label (mode "Name") or id (mode
	 * "Id", ignoring case, so callers' "ID" matches) equals strName. A match sets the panel's
	 * selectedPath to that child; otherwise it stays on the parent.
	 */
	private void selectChildByNameOrId (String strName, String attributeToCheck) {
		TreeFormPanel tp = frame.panelCache.getTreePanel("DiscoveryRulesTreeProperties");
		TreePath tpSelected;
		
		tpSelected = tp.tree.getSelectionPath();
		tp.selectedPath = tpSelected;
		if (tpSelected != null) {
			DefaultMutableTreeNode dmtn;
			dmtn = (DefaultMutableTreeNode) tpSelected.getLastPathComponent ();
			dmtn.removeAllChildren();
			dmtn.add(new DefaultMutableTreeNode ());
			tp.loadChildren(tp.selectedPath, true);
			dmtn = (DefaultMutableTreeNode) tpSelected.getLastPathComponent ();
			
			DefaultMutableTreeNode dmtnFound = null;
			Enumeration children = dmtn.children ();
			while (children.hasMoreElements() && dmtnFound == null) {
				DefaultMutableTreeNode dmtnChild = (DefaultMutableTreeNode)children.nextElement();
				// Skips unlabeled children, such as a placeholder left when loading returned
				// nothing.
				if (dmtnChild.toString() != null) {
					if (attributeToCheck.compareToIgnoreCase ("Name") == 0 && dmtnChild.toString().compareToIgnoreCase(strName) == 0) {
						dmtnFound = dmtnChild;
					}
					if (attributeToCheck.compareToIgnoreCase ("Id") == 0) {
						TreeNodeData myNode = (TreeNodeData)dmtnChild.getUserObject();
						if (myNode != null && myNode.id.compareToIgnoreCase(strName) == 0) {
							dmtnFound = dmtnChild;
						}						
					}
				}
			}
			if (dmtnFound != null) {
				tp.selectedPath = tpSelected.pathByAddingChild(dmtnFound);
			}
			tp.tree.updateUI ();
			tp.layoutForm(frame);
		}
	}

	/**
	 * Reloads the selected node's children from the server the same way, leaving the panel's
	 * selectedPath on the node itself.
	 */
	private void refreshSelectedNode () {
		TreeFormPanel tp = frame.panelCache.getTreePanel("DiscoveryRulesTreeProperties");
		TreePath tpSelected;
		
		tpSelected = tp.tree.getSelectionPath();
		tp.selectedPath = tpSelected;
		if (tpSelected != null) {
			DefaultMutableTreeNode dmtn;
			dmtn = (DefaultMutableTreeNode) tpSelected.getLastPathComponent ();
			dmtn.removeAllChildren();
			dmtn.add(new DefaultMutableTreeNode ());
			tp.loadChildren(tp.selectedPath, true);
			tp.tree.updateUI ();
			tp.layoutForm(frame);
		}
	}
	
	
	/**
	 * Reloads the parent of the selection, used after moves and deletes that change the selected
	 * node's siblings. loadChildren gets the parent path because the selected node's own path may
	 * no longer be valid.
	 */
	public void refreshParentNode () {
		TreeFormPanel tp = frame.panelCache.getTreePanel("DiscoveryRulesTreeProperties");
		TreePath tpSelected;
		
		tpSelected = tp.tree.getSelectionPath();
		if (tpSelected != null) {
			DefaultMutableTreeNode dmtn;
			dmtn = (DefaultMutableTreeNode) tpSelected.getLastPathComponent ();
			dmtn = (DefaultMutableTreeNode) dmtn.getParent();
			dmtn.removeAllChildren();
			dmtn.add(new DefaultMutableTreeNode ());
			tp.loadChildren(tpSelected.getParentPath(), true);
			tp.tree.updateUI ();
			tp.layoutForm(frame);
		}
	}
}
