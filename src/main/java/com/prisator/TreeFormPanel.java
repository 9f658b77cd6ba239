/*
 * Builds a split view with a lazily loaded JTree of server-side items on the left and, on the
 * right, either a properties form or a map graph for the selected node. The form's XML
 * configuration supplies the query command names, per-type icons, popup menus and properties panel
 * names. Nodes are filled by posting a small XML request (a command plus a node's path label) to
 * the frame's servlet and turning each returned Item into a TreeNodeData child. showSelected picks
 * the panel for selectedPath, saves the previous panel when its values changed, then records the
 * last panel, name, path and keys so the next call can tell whether the selection moved.
 */
package com.prisator;

import com.app.common.swing.AppFrame;
import com.app.common.swing.SwingHTTPUtilities;
import com.rj.common.graph.MapGraph;
import com.rj.common.io.FileTools;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jgraph.JGraph;

public class TreeFormPanel extends BaseForm {

	/**
	 * Receives tree selection events and supplies the path label that every request sends as
	 * strData; the constructor dereferences it immediately, so it must not be null.
	 */
	public ConfigAction selectionHandler = null;
	Document formConfig = null;
	public AppFrame f = null;
	String treePanelName = null;
	public DefaultMutableTreeNode rootNode = null;
	public JTree tree = null;
	JScrollPane treeScroll = null;
	/**
	 * The command names are read in loadFormSettings: the children query is used by loadChildren,
	 * the blow query by loadAllChildren and the properties query by loadProperties.
	 */
	String getChildrenQuery = null;
	String blowChildrenQuery = null;
	String addNodeQuery = null;
	String deleteNodeQuery = null;
	String updateNodeQuery = null;
	String getPropertiesQuery = null;
	public MapGraph graphView = new MapGraph(this);
	public Dimension graphSize = new Dimension();
	MouseListener mouseHandler = null;
	TreeIconRenderer treeRenderer;
	HashMap<String, ImageIcon> elementIcons = new HashMap<String, ImageIcon>();
	public HashMap<String, JPopupMenu> elementPopupMenus = new HashMap<String, JPopupMenu>();
	/**
	 * Maps a node type, a subtype or "Root" to the panel name that showSelected looks up through
	 * the frame's panel manager.
	 */
	HashMap<String, String> propertiesPanelNames = new HashMap<String, String>();
	public String currentPanelType = null;
	public TreePath selectedPath = null;
	/**
	 * The last* fields snapshot the panel shown by the previous showSelected call; saveIfChanged
	 * compares them with the new selection, and lastKeys holds that panel's query values right
	 * after loading, as the baseline for edit detection.
	 */
	public String lastPanelType = null;
	public String lastPanelName = null;
	public BaseForm lastPanel = null;
	public HashMap<String, String> lastKeys = null;
	public TreePath lastSelectedPath = null;
	Boolean loaded = false;
	TreeExpandHandler willExpandListener = null;
	/**
	 * Replaced by a fresh panel on each showSelected call, so nothing added to an earlier instance
	 * survives a reselect.
	 */
	public Container detailPanel;
	public JScrollPane detailScroll;
	/**
	 * Set only by resizeLayout, so computeGraphSize must not run before resizeLayout has.
	 */
	public Dimension contentSize;

	public TreeFormPanel(AppFrame f, Document formConfig,
			ConfigAction selectionHandler, String formName) {
		this.f = f;
		this.formConfig = formConfig;
		this.selectionHandler = selectionHandler;
		this.treePanelName = formName;
		// The root's data has type "Root", no subtype or id, and a child count of 1; the code
		// elsewhere identifies the root by the node text "Root".
		TreeNodeData rootInfo = new TreeNodeData("Root", "Root", "", "Root",
				null, null, 1);
		rootNode = new DefaultMutableTreeNode(rootInfo);
		tree = new JTree(rootNode);
		tree.setToggleClickCount(1000);// so clicking doesn't toggle expand
		treeScroll = new JScrollPane(tree);
		tree.getSelectionModel().setSelectionMode(
				TreeSelectionModel.SINGLE_TREE_SELECTION);
		selectionHandler.setTree(tree);
		tree.addTreeSelectionListener(selectionHandler);

		willExpandListener = new TreeExpandHandler(this);
		tree.addTreeWillExpandListener(willExpandListener);
		loadFormSettings();
		// add my menu handler
		MouseListener[] listeners = tree.getMouseListeners();
		mouseHandler = new TreeMouseListener(this);
		// Every mouse listener present at this point is removed, so only TreeMouseListener reacts
		// to clicks on the tree.
		for (MouseListener l : listeners)
			tree.removeMouseListener(l);
		tree.addMouseListener(mouseHandler);
		treeRenderer = new TreeIconRenderer(this);
		tree.setCellRenderer(treeRenderer);

	}

	@Override
	public void loadFormSettings() {
		toolBarName = formConfig.getValue("ToolBar", (String) null);
		// Falls back to "Report" when the configuration has no FormType entry.
		formType = formConfig.getValue("FormType", "Report");
		getChildrenQuery = formConfig.getValue("GetChildrenQuery", (String) null);
		blowChildrenQuery = formConfig.getValue("BlowChildrenQuery",
				(String) null);
		addNodeQuery = formConfig.getValue("AddNodeQuery", (String) null);
		deleteNodeQuery = formConfig.getValue("DeleteNodeQuery", (String) null);
		updateNodeQuery = formConfig.getValue("UpdateNodeQuery", (String) null);
		getPropertiesQuery = formConfig.getValue("GetPropertiesQuery",
				(String) null);
		displayName = formConfig.getValue("FormDisplayName", (String) null);

		ArrayList<XmlElement> elementTypes = formConfig
				.findElements("ElementType");
		for (XmlElement et : elementTypes) {
			String name = et.getValue(formConfig, "Name", (String) null);
			String iconPath = et.getValue(formConfig, "Icon", (String) null);
			// Only element types with an Icon entry get an icon; the bytes are read from that path
			// when the form is built.
			if (iconPath != null) {
				byte[] iconBytes = FileTools.readBytes(iconPath);
				ImageIcon imgIcon = new ImageIcon(iconBytes, "");
				elementIcons.put(name, imgIcon);
			}
			// see if it has a popup menu
			String menuName = et.getValue(formConfig, "PopupMenu",
					(String) null);
			if (menuName != null) {
				// A failed lookup, including a null menu builder that fails on the popup access,
				// is only printed, and that type then has no popup menu.
				try {
					MenuBuilder panel = f.menuManager.getSubMenu(menuName);
					JPopupMenu menu = panel.popup;
					elementPopupMenus.put(name, menu);
				} catch (Exception ex) {
					System.out.println("Error:I can not find menu named:"
							+ menuName);
				}

			}
		}

		// now get properties panels
		ArrayList<XmlElement> propertiesPanels = formConfig
				.findElements("PropertiesPanel");
		for (XmlElement pp : propertiesPanels) {
			String type = pp.getValue(formConfig, "Type", (String) null);
			String pname = pp.getValue(formConfig, "PanelName", (String) null);
			// When two PropertiesPanel entries share a Type, the later one replaces the earlier.
			propertiesPanelNames.put(type, pname);
		}
	}

	public void selectRoot() {
		TreePath path = new TreePath(rootNode);
		// Children are fetched and expanded before selectedPath is set, so a following
		// showSelected already sees the root as selected with its children loaded.
		loadChildren(path, true);
		selectedPath = path;
	}

	@Override
	public void layoutForm(AppFrame window) {
		showSelected(window, null);
	}

	public void resizeLayout() {
		contentSize = f.getSize();
		// Example: a 1030x700 frame gives 1000x600, so the tree gets a minimum of 200x120 and a
		// preferred size of 333x600. This method needs f.splitPane to exist already; showSelected
		// creates it first.
		contentSize.setSize(contentSize.width - 30, contentSize.height - 100);
		f.splitPane.setPreferredSize(contentSize);
		treeScroll.setMinimumSize(new Dimension(contentSize.width / 5,
				contentSize.height / 5));
		treeScroll.setPreferredSize(new Dimension(contentSize.width / 3,
				contentSize.height));

	}

	public void computeGraphSize() {
		// With a 1000x600 content size, integer division gives 2000/3 = 666, so the graph is
		// 646x580, about the two thirds of the width left beside the tree.
		graphSize = new Dimension((2 * contentSize.width / 3) - 20,
				contentSize.height - 20);
	}

	public void showGraph(JGraph graph, Point viewLocation) {
		// Replaces the right side of the split with the graph; a non-null viewLocation restores an
		// earlier scroll position.
		detailScroll = new JScrollPane(graph,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		f.splitPane.setRightComponent(detailScroll);
		if (viewLocation != null)
			detailScroll.getViewport().setViewPosition(viewLocation);
		detailScroll.revalidate();

	}

	public void showSelected(AppFrame window, String requestedName) {
		// Each call rebuilds the detail panel, its scroll pane and the split pane from scratch and
		// clears the window's content before adding them again.
		detailPanel = new JPanel();
		detailScroll = new JScrollPane(detailPanel);
		GridBagConstraints c = null;
		detailPanel.setLayout(new GridBagLayout());
		f.splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
				treeScroll, detailScroll);
		resizeLayout();
		window.clearContent();

		window.showToolBar(toolBarName);
		c = new GridBagConstraints();
		c.gridy = 1; // start below toolbar
		c.gridx = 0;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.weighty = 0;
		// After the repeated assignments the constraints end up as gridx 0, gridy 1, both weights
		// 1, fill BOTH and anchor NORTHWEST; the same object is reused below to place the query
		// and action panels.
		c.weightx = 1;
		c.weighty = 1;
		c.gridx = 0;
		c.gridy = 1;
		window.getContentPane().add(window.splitPane, c);
		// if you have an existing one, grab some data and make panel types
		// too
		String panelType = "";
		String panelName = null;
		if (requestedName == null) {
			// With no selection and no requested name, the root is shown only when its configured
			// panel is "MapDisplay", compared case-insensitively; otherwise panelType stays empty.
			if (selectedPath == null
					&& propertiesPanelNames.containsKey("Root")
					&& propertiesPanelNames.get("Root").compareToIgnoreCase(
							"MapDisplay") == 0) {
				panelType = "Root";
				panelName = "Root";
			}
			if (selectedPath != null) {
				DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) selectedPath
						.getLastPathComponent();
				if (selectedNode != null && selectedNode.toString() != null) {
					String name = null;
					if (selectedNode.toString().compareToIgnoreCase("Root") != 0) {
						TreeNodeData data = (TreeNodeData) (selectedNode
								.getUserObject());
						name = data.name;
						// have to check for subtypes first
						panelType = data.type;
						panelName = data.id;
						// A node with a subtype and a parent is looked up by its subtype instead
						// of its type, so report nodes can share one panel per subtype.
						if (data.subType != null) {
							DefaultMutableTreeNode parent = (DefaultMutableTreeNode) (selectedNode
									.getParent());
							if (parent != null) {
								TreeNodeData pdata = (TreeNodeData) (parent
										.getUserObject());
								String pType = pdata.name + ":" + data.type
										+ ":" + name;
								panelType = data.subType; // for report types
							}
						}

					} else {
						panelType = "Root";
						panelName = "Root";
					}
					tree.setSelectionPath(selectedPath);
				}
			}
		} else {
			// A requested name always uses the Root panel type, with that name standing in as the
			// panel id.
			panelType = "Root";
			panelName = requestedName;
		}
		// Becomes null when the chosen type has no configured PropertiesPanel.
		currentPanelType = propertiesPanelNames.get(panelType);
		BaseForm actionForm = f.panelManager.getPanel(currentPanelType);

		if (actionForm != null) {
			// see if the thing has changed, and save if needed
			saveIfChanged(panelName);

			if (actionForm.formType.compareToIgnoreCase("DisplayMap") == 0) {
				computeGraphSize();
				// For maps the graph id is the panel name, unless a tree selection exists and no
				// name was requested; then the selection's path label is used.
				String selectionId = panelName;
				if (selectedPath != null && requestedName == null)
					selectionId = selectionHandler.getPathLabel(selectedPath);
				JGraph graph = graphView.previewMap(selectionId, graphSize);
				if (graph != null)
					showGraph(graph, null);
			} else {
				f.currentPage = currentPanelType;
				detailPanel.add(actionForm.queryPanel, c);
				actionForm.queryPanel.refreshFields();
				c.gridy++;
				c.anchor = GridBagConstraints.SOUTHEAST;
				c.fill = GridBagConstraints.NONE;
				detailPanel.add(actionForm.actionPanel, c);
				actionForm.actionPanel.refreshCombos();
				// reload properties only when the selection has changed
				if (currentPanelType == null || lastPanelType == null
						|| lastPanelName == null
						|| lastPanelName.compareToIgnoreCase(panelName) != 0
						|| lastSelectedPath == null
						|| currentPanelType.compareToIgnoreCase(lastPanelType) != 0
						|| (selectedPath.toString()
								.compareTo(lastSelectedPath.toString())) != 0) {
					// Properties reload when any last* value is missing or the panel type, panel
					// name or path text differs. The snapshot is then taken, with lastKeys read
					// right after the fields are filled, so later edits show up as a difference.
					loadProperties(actionForm, selectedPath);
					lastPanelType = currentPanelType;
					lastPanelName = panelName;
					lastPanel = actionForm;
					lastSelectedPath = selectedPath;
					lastKeys = actionForm.queryPanel.getValues();
				}
			}
		}
		window.updateSavedSize();
		window.repaint();
		// updateUI makes the tree redraw with its renderer after the content was rebuilt.
		tree.updateUI();
		window.setVisible(true);
	}

	/**
	 * Saves the previously shown panel only when the selection has moved (panel type, path text or
	 * panel name differ) and its query values no longer match lastKeys.
	 */
	public void saveIfChanged(String panelName) {
		Boolean saving = true;
		// They don't match and we've had a previous node
		if (lastPanelType != null && lastPanelName != null
				&& lastSelectedPath != null && selectedPath != null
				&& (currentPanelType.compareToIgnoreCase(lastPanelType) != 0
						|| (selectedPath.toString().compareTo(lastSelectedPath
								.toString())) != 0 || (lastPanelName
						.compareToIgnoreCase(panelName) != 0))) {
			// now see if their parameters have changed too
			if (XmlParameters.sameParameters(
					lastPanel.queryPanel.getValues(), lastKeys)) {
				saving = false;
			}
			if (saving == true) {
				// The previous panel's action listener must be a TreeActionBase for this cast to
				// succeed.
				TreeActionBase actionListener = (TreeActionBase) (lastPanel.actionListener);
				if (actionListener != null) {
					BaseForm actionForm = f.panelManager
							.getPanel(currentPanelType);
					// if I'm a map, I need to save the graph too
					if (lastPanelType.indexOf("Map") == 0) {
						actionListener.saveMapTreeNode(lastPanel, this,
								lastSelectedPath, true, false, true);

					} else {
						actionListener.handleNodeWithThreeFlags(lastPanel, this,
								lastSelectedPath, true, false, false);
					}

				}

			}
		}
	}

	/**
	 * Fetches one level of children for the node at parentPath and replaces its children with
	 * them. dirMap maps a directory's fullName to its node and is seeded with the parent under its
	 * fullName, or under "" when it is not a directory. Directory items attach under their
	 * parentName entry and register their own fullName. Other items attach under their
	 * relativePath entry, or directly under the parent. So a directory must appear in the response
	 * before anything that names it.
	 */
	public Boolean loadChildren(TreePath parentPath, Boolean expand) {
		Boolean gotIcon = false;
		HashMap<String, DefaultMutableTreeNode> dirMap = new HashMap<String, DefaultMutableTreeNode>();
		if (parentPath != null && parentPath.getLastPathComponent() != null) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) parentPath
					.getLastPathComponent();
			TreeNodeData data = (TreeNodeData) node.getUserObject();
			String pathLabel = selectionHandler.getPathLabel(parentPath);
			if (data.type.compareToIgnoreCase("Directory") == 0) {
				dirMap.put(data.fullName, node);
			} else {
				// items directly under the top folder name the empty relative path
				dirMap.put("", node);
			}
			String xmlToSend = "<Root>" + "	<strCommand>" + getChildrenQuery
					+ "</strCommand>" + "	<strData>" + pathLabel + "</strData>"
					+ "</Root>";

			String serverUrl = f.serverUrl + f.servletPath;
			Document doc = SwingHTTPUtilities.sendRequest(f, serverUrl,
					xmlToSend, f.logger);
			if (doc != null) {
				ArrayList<XmlElement> children = doc.findElements("Item");
				// Clearing first, including any placeholder, means a repeated load replaces the
				// children instead of duplicating them; when the response is null the old children
				// stay.
				node.removeAllChildren();
				for (XmlElement child : children) {
					// only load one level at a time please
					// load one level
					String childName = child.getValue(doc, "Name", (String) null);
					String childfullName = child
							.getValue(doc, "strFullName", "");
					String parentName = child.getValue(doc, "strParentName", "");
					String childType = child.getValue(doc, "Type", (String) null);
					String childSubType = child.getValue(doc, "SubType", (String) null);
					Integer haveChildren = child.getInt(doc, "HaveChildren", 0);
					String relativePath = child.getValue(doc, "strRelativePath", (String) null);
					String id = child.getValue(doc, "ID", "");
					TreeNodeData childData = new TreeNodeData(childName,
							childfullName, parentName, childType, childSubType,id,
							haveChildren);
					DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(
							childData);
					// now add it to the parent
					if (childType.compareTo("Directory") == 0) {
						if (parentName.compareTo("") != 0)
							dirMap.get(parentName).add(childNode);
						else
							node.add(childNode);
						dirMap.put(childfullName, childNode);
					} else if (relativePath != null) {
						dirMap.get(relativePath).add(childNode);
					} else {
						node.add(childNode);
					}

					// now if they have children, add one place-holder so that
					// they'll
					// have ahandle
					if (haveChildren > 0) {
						// A placeholder has no user object, so its text is null; collapseAll,
						// findPath and findPathByNames use that to skip it or to decide that
						// children still need loading.
						DefaultMutableTreeNode pleaseWait = new DefaultMutableTreeNode();
						childNode.add(pleaseWait);
					}
				}

				// see if I'm expanding
				if (expand && tree.isCollapsed(parentPath)) {
					tree.expandPath(parentPath);
				}

			}
		}
		// The returned flag stays false on every path through this method.
		return gotIcon;
	}

	/**
	 * Collapses the tree, then walks up from path to the node whose text is "Root", expanding each
	 * node on the way; path must descend from such a node for the loop to end.
	 */
	public void expandToRoot(TreePath path) {
		if (path == null) {
			return;
		}
		// first collapse the root node so I don't have to wait
		TreePath rootPath = tree.getNextMatch("Root", 0, null);
		collapseAll(rootPath);
		Boolean done = false;
		while (!done) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) path
					.getLastPathComponent();
			if (node.toString().compareToIgnoreCase("Root") == 0) {
				done = true;
			} else {
				// expand the node if it isn't already
				if (!tree.isExpanded(path)) {
					tree.expandPath(path);
				}
				path = path.getParentPath();
			}
		}
	}

	/**
	 * Works depth-first from rootPath, collapsing each expanded node except the one with the text
	 * "Root", and skips placeholder children whose text is null.
	 */
	public void collapseAll(TreePath rootPath) {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) rootPath
				.getLastPathComponent();
		if (node.toString().compareToIgnoreCase("Root") != 0
				&& tree.isExpanded(rootPath)) {
			tree.collapsePath(rootPath);
		}
		for (Integer i = 0; i < node.getChildCount(); ++i) {
			DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) node
					.getChildAt(i);
			if (childNode.toString() != null)
				collapseAll(rootPath.pathByAddingChild(childNode));
		}
	}

	/**
	 * Searches the loaded nodes depth-first, starting below the root when currentNode is null, for
	 * the first node whose name or id equals nameToFind exactly. When type is given, it must also
	 * match case-insensitively; when it is null, any type matches. The start node itself is never
	 * tested, and null is returned when nothing matches.
	 */
	public TreePath findPath(String nameToFind, String type,
			DefaultMutableTreeNode currentNode, TreePath currentPath) {
		TreePath thePath = null;
		Boolean found = false;
		if (currentNode == null) {
			currentNode = rootNode;
			// get the root path
			currentPath = thePath = tree.getNextMatch("Root", 0, null);
		} else
			thePath = currentPath;
		for (Integer i = 0; i < currentNode.getChildCount() && (!found); ++i) {
			DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) currentNode
					.getChildAt(i);
			TreeNodeData data = (TreeNodeData) childNode.getUserObject();
			// Placeholder children carry no data and are skipped.
			if (data == null)
				continue;
			TreePath childPath = currentPath.pathByAddingChild(childNode);
			String checkType = data.type;
			if (type != null)
				checkType = type;
			if ((data.type.compareToIgnoreCase(checkType) == 0)
					&& ((data.name.compareTo(nameToFind) == 0) || (data.id
							.compareTo(nameToFind) == 0))) {
				found = true;
				thePath = childPath;
			} else {
				// not the node I want, so go search its branches
				// for the node I want
				TreePath fullPath = findPath(nameToFind, type, childNode,
						childPath);
				if (fullPath != null) {
					thePath = fullPath;
					found = true;
				}
			}
		}
		if (!found)
			thePath = null;
		return thePath;
	}

	/**
	 * Fetches a whole subtree in one request and assembles it. Directories are placed through
	 * dirMap as in loadChildren. Items with a relativePath or the parent name "Root" are placed at
	 * once and queued as parents. All other items wait in parentLists under their parentName. A
	 * breadth-first pass then attaches the waiting items. No placeholders are added, since all
	 * levels arrive together.
	 */
	public Boolean loadAllChildren(TreePath parentPath, Boolean expand) {
		Boolean gotIcon = false;
		HashMap<String, DefaultMutableTreeNode> dirMap = new HashMap<String, DefaultMutableTreeNode>();
		ArrayList<String> dirList = new ArrayList<String>();
		if (parentPath != null && parentPath.getLastPathComponent() != null) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) parentPath
					.getLastPathComponent();
			TreeNodeData data = (TreeNodeData) node.getUserObject();
			String pathLabel = selectionHandler.getPathLabel(parentPath);
			if (data.type.compareToIgnoreCase("Directory") == 0) {
				dirMap.put(data.fullName, node);
			} else {
				// items directly under the top folder name the empty relative path
				dirMap.put("", node);
			}
			String xmlToSend = "<Root>" + "	<strCommand>" + blowChildrenQuery
					+ "</strCommand>" + "	<strData>" + pathLabel + "</strData>"
					+ "</Root>";

			String serverUrl = f.serverUrl + f.servletPath;
			Document doc = SwingHTTPUtilities.sendRequest(f, serverUrl,
					xmlToSend, f.logger);
			if (doc != null) {
				ArrayList<XmlElement> children = doc.findElements("Item");
				// we need to read in the children in a round cycle of adding
				// to tree under the root, then making sub-discoveries, then
				// layer changes
				HashMap<String, ArrayList<DefaultMutableTreeNode>> parentLists = new HashMap<String, ArrayList<DefaultMutableTreeNode>>();
				HashMap<String, DefaultMutableTreeNode> childMap = new HashMap<String, DefaultMutableTreeNode>();
				// Registering the requested node under its own path label lets items whose
				// parentName equals that label attach directly to it when the queue starts.
				childMap.put(pathLabel, node);
				dirList.add(pathLabel);
				node.removeAllChildren();
				for (XmlElement child : children) {
					// only load one level at a time please
					// load one level
					String childName = child.getValue(doc, "Name", (String) null);
					String childfullName = child
							.getValue(doc, "strFullName", (String) null);
					if (childName == null)
						childName = childfullName;
					String parentName = child
							.getValue(doc, "strParentName", (String) null);
					String childType = child.getValue(doc, "Type", (String) null);
					String childSubType = child.getValue(doc, "SubType", (String) null);
					Integer haveChildren = child.getInt(doc, "HaveChildren", 0);
					String relativePath = child.getValue(doc, "strRelativePath",
							(String) null);
					String id = child.getValue(doc, "ID", "");
					TreeNodeData childData = new TreeNodeData(childName,
							childfullName, parentName, childType, childSubType,id,
							haveChildren);
					DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(
							childData);
					// now add it to the parent
					if (childType.compareTo("Directory") == 0) {
						String ParentName = child.getValue(doc,
								"strParentName", "");
						String FullName = child.getValue(doc, "strFullName", "");
						if (ParentName.compareTo("") != 0)
							dirMap.get(ParentName).add(childNode);
						else
							node.add(childNode);
						dirMap.put(FullName, childNode);
					} else if (relativePath != null
							|| (parentName != null && parentName
									.compareToIgnoreCase("Root") == 0)) {
						if (relativePath != null) {
							dirMap.get(relativePath).add(childNode);
						} else {
							node.add(childNode);
						}
						dirList.add(childfullName);
						childMap.put(childfullName, childNode);

					} else {
						// grab a parent, children... then do it recursively
						if (!parentLists.containsKey(parentName))
							parentLists.put(parentName,
									new ArrayList<DefaultMutableTreeNode>());
						parentLists.get(parentName).add(childNode);
						// DiscoveryItem nodes are keyed by name and the others by full name; the
						// queue below uses the same rule, so children must name their parent by
						// that key.
						if (childType.compareToIgnoreCase("DiscoveryItem") == 0)
							childMap.put(childName, childNode);
						else
							childMap.put(childfullName, childNode);
					}
				}
				// Example: item X with parent "Root" is placed and queued under its full name.
				// Item Y whose parentName is X's full name waits until X is dequeued, then
				// attaches and is queued itself. Items whose parent key is never queued stay out
				// of the tree.
				while (dirList.size() > 0) {
					// recurse
					String currentParent = dirList.remove(0);
					ArrayList<DefaultMutableTreeNode> parentList = parentLists
							.get(currentParent);
					DefaultMutableTreeNode parentNode = childMap.get(currentParent);
					if (parentList != null && parentList.size() > 0) {
						for (DefaultMutableTreeNode n : parentList) {
							parentNode.add(n);
							TreeNodeData adata = (TreeNodeData) n.getUserObject();
							if (adata.type.compareToIgnoreCase("DiscoveryItem") == 0)
								dirList.add(adata.name);
							else
								dirList.add(adata.fullName);
						}
					}
				}

			}
		}

		if (expand)
			expandRecursive(parentPath);

		return gotIcon;
	}

	/**
	 * Expands parent and then every descendant depth-first; expanding a placeholder or other leaf
	 * has no effect in JTree.
	 */
	public void expandRecursive(TreePath parent) {
		if (tree.isCollapsed(parent)) {
			tree.expandPath(parent);
		}
		DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) parent
				.getLastPathComponent();
		if (parentNode.getChildCount() > 0) {
			TreeNode child = parentNode.getFirstChild();
			while (child != null) {
				expandRecursive(parent.pathByAddingChild(child));
				child = parentNode.getChildAfter(child);
			}
		}
	}

	/**
	 * Sends the properties query for the node's path label and fills the form's fields from the
	 * returned parameters; a null path or a null response leaves the form unchanged.
	 */
	public void loadProperties(BaseForm form, TreePath parentPath) {
		if (parentPath != null && parentPath.getLastPathComponent() != null) {
			String pathLabel = selectionHandler.getPathLabel(parentPath);
			String xmlToSend = "<Root>" + "	<strCommand>"
					+ getPropertiesQuery + "</strCommand>" + "	<strData>"
					+ pathLabel + "</strData>" + "</Root>";

			String serverUrl = f.serverUrl + f.servletPath;
			Document doc = SwingHTTPUtilities.sendRequest(f, serverUrl,
					xmlToSend, f.logger);
			if (doc != null) {
				HashMap<String, String> parameters = XmlParameters
						.getParameters(doc);
				form.fillFieldValues(parameters);
			}
		}
	}

	/**
	 * Resolves a list of node texts into a tree path, loading children on demand; matched names
	 * are removed from the caller's list as the search goes deeper. An empty list, or a single
	 * name equal to the whole path's text, returns the path unchanged. When the current node's
	 * text equals the first name, that name is consumed and the search continues below the same
	 * node.
	 */
	public TreePath findPathByNames(ArrayList<String> names, TreePath path) {
		if (path == null)
			path = new TreePath(rootNode);
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) path
				.getLastPathComponent();
		if ((names.size() == 0)
				|| ((names.size() == 1) && (names.get(0)
						.compareToIgnoreCase(path.toString()) == 0))
				|| (names.size() <= 0)) {
		} else if (node.toString().compareToIgnoreCase(names.get(0)) == 0) {
			// found a part of the path, and more left to explore
			names.remove(0);
			// continue here by recursing
			path = findPathByNames(names, path);
		} else {
			// need to load children
			if (node.isLeaf() || node.getChildAt(0).toString() == null)
				loadChildren(path, true);
			Boolean found = false;
			for (Integer i = 0; i < node.getChildCount() && !found; ++i) {
				DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) node
						.getChildAt(i);
				if (childNode != null && childNode.toString() != null) {
					if (childNode.toString().compareToIgnoreCase(names.get(0)) == 0) {
						// found id,
						names.remove(0);
						TreePath newPath = path.pathByAddingChild(childNode);
						newPath = findPathByNames(names, newPath);
						path = newPath;
						found = true;
					} else {
						// if it's a directory, recurse
						TreeNodeData data = (TreeNodeData) (childNode
								.getUserObject());
						if (data.type.compareToIgnoreCase("Directory") == 0) {
							TreePath newPath = path.pathByAddingChild(childNode);
							// Directories are searched with a copy of the list, so a failed branch
							// does not consume names needed by the later siblings.
							newPath = findPathByNames(new ArrayList<String>(names), newPath);
							if (newPath != null) {
								found = true;
								path = newPath;
							}
						}
					}
				}
			}
			// Null means no child matched the next name and no directory branch led to a full
			// match.
			if (!found)
				path = null;

		}
		return path;
	}
}
