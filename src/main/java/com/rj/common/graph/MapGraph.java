/*
 * Loads a map of symbols and links from a server as XML, turns it into a JGraph of nodes and edges
 * keyed by ID, lays it out, then scales and centers it in the view, reloading it again on a timer.
 * loadMapData is the entry point: it sends a GetUpdatedMapChild request and applies additions,
 * updates and deletions to the shared cellsById map and the graph's layout cache. It then calls
 * applyLayout, which picks a JGraph layout through createLayout and gives cells a uniform size
 * through computeLayoutBounds. The fields mapId, scale, viewSize and layoutName carry state
 * between loads, zooming and centering, and reset rebuilds the graph and clears per-map state when
 * the map changes. Per-map files under conf/mapinfo are read by applyLayout and pruned in hourly
 * batches by purgeStaleMapFiles after asking the server which IDs no longer exist.
 */
package com.rj.common.graph;

import com.jgraph.layout.JGraphFacade;
import com.jgraph.layout.JGraphLayout;
import com.jgraph.layout.graph.JGraphSimpleLayout;
import com.jgraph.layout.hierarchical.JGraphHierarchicalLayout;
import com.jgraph.layout.organic.JGraphFastOrganicLayout;
import com.jgraph.layout.organic.JGraphOrganicLayout;
import com.jgraph.layout.simple.SimpleGridLayout;
import com.jgraph.layout.tree.JGraphCompactTreeLayout;
import com.jgraph.layout.tree.JGraphRadialTreeLayout;
import com.jgraph.layout.tree.JGraphTreeLayout;
import com.jgraph.layout.tree.OrganizationalChart;
import com.prisator.BooleanConverter;
import com.rj.common.io.FileUtils;
import com.rj.common.io.FileTools;
import com.rj.common.io.PathUtils;
import com.app.common.swing.SwingHTTPUtilities;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;
import com.prisator.StringUtils;
import com.prisator.TreeFormPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;

import javax.swing.ImageIcon;

import org.jgraph.JGraph;
import org.jgraph.graph.AttributeMap;
import org.jgraph.graph.BasicMarqueeHandler;
import org.jgraph.graph.DefaultCellViewFactory;
import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.DefaultPort;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.GraphLayoutCache;
import org.jgraph.graph.GraphModel;

public class MapGraph {

	/**
	 * Owning panel; its f field supplies the server address, root directory, logger and current
	 * page, and its detailScroll and showGraph are used for view sizing and redraws.
	 */
	TreeFormPanel app;
	public org.jgraph.JGraph graph;
	/**
	 * Created once and kept across reset, so the same listener is attached to each newly built
	 * graph.
	 */
	public GraphMouseListener mouseHandler;
	BasicMarqueeHandler marqueeHandler;
	GraphModel model;
	public GraphLayoutCache layoutCache;
	public String mapId = null;
	/**
	 * Every node and link on the current map, keyed by its full ID including the tenant prefix
	 * before the first colon; layout, centering and lookup all iterate or search this map.
	 */
	public HashMap<String, DefaultGraphCell> cellsById;
	/**
	 * Current zoom factor; null means none chosen yet, which makes applyLayout fit the graph to
	 * the view and store the fitted value here.
	 */
	public Double scale = null;
	public Double fitScale = null;
	/**
	 * Size of the visible area passed to the last load; centering, fitting and grid column counts
	 * are all measured against it.
	 */
	public Dimension viewSize = null;
	public Boolean dirty = false;
	public Boolean enabled = true;
	public String layoutName = null;
	/**
	 * Screen coordinates of the pointer; zoomAroundMouse anchors the zoom only when both are set.
	 */
	public Integer mouseX = null;
	public Integer mouseY = null;
	public DefaultGraphCell rootCell = null;
	public DefaultGraphCell selectedCell = null;
	/**
	 * Seconds since the epoch of the last successful response; loadMapData sets it back to 0
	 * before each request.
	 */
	public Integer lastUpdateTime = 0;
	/**
	 * When true, the next load that changes the graph fires a RefreshMapTree action and then
	 * clears this flag.
	 */
	public Boolean refreshTree = true;
	public Boolean pending = false;
	/**
	 * Name of the background image now in use; each load compares the response's value against it
	 * and swaps the image only when they differ.
	 */
	String backgroundImageName = "";
	/**
	 * Cell bounds as they were before the last centering, keyed by cell, so that restoreBounds can
	 * undo the shift.
	 */
	Map originalBounds = new Hashtable();
	/**
	 * Pending five-second reload; it is cancelled and cleared at the start of each load, so this
	 * object keeps at most one scheduled.
	 */
	public Timer refreshTimer = null;
	public Boolean autoRefresh = true;
	/**
	 * True for the duration of a previewMap load; it forces found cells to be replaced and the
	 * graph to be returned even when nothing changed.
	 */
	Boolean preloading = false;
	/**
	 * Keeps loadMapData from starting a second load while one is running; cleared on both normal
	 * exit and exception.
	 */
	Boolean busy = false;
	/**
	 * Time in seconds of the last orphan scan; null until the first scan.
	 */
	Integer lastOrphanScan = null;
	/**
	 * Queue of map info files still to be checked with the server; refilled from disk when empty
	 * and drained twenty at a time.
	 */
	ArrayList<File> mapInfoFiles = new ArrayList<File>();

	/**
	 * Builds the first graph at once through reset, so graph, layoutCache and cellsById are set
	 * from construction on.
	 */
	public MapGraph(TreeFormPanel panel) {
		app = panel;
		this.reset();
	}

	/**
	 * Discards the current graph and per-map state; mapId, scale, viewSize and the timer are left
	 * as they are, so a caller that changes maps sets mapId itself.
	 */
	public void reset() {
		createGraph();
		cellsById = new HashMap<String, DefaultGraphCell>();
		layoutName = null;
		mouseX = null;
		mouseY = null;
		originalBounds.clear();
		lastUpdateTime = 0;
		rootCell = null;
		backgroundImageName = "";

	}

	/**
	 * Builds a fresh model, view cache and JGraph wired to each other; the previous graph object
	 * is dropped, so any holder of the old reference keeps the old map.
	 */
	public void createGraph() {
		model = new DefaultGraphModel();
		layoutCache = new GraphLayoutCache(model, new DefaultCellViewFactory());
		graph = new JGraph(model, layoutCache);
		graph.setBackground(new Color(250, 250, 250));
		graph.setLockedHandleColor(new Color(0, 0, 0));
		if (null == mouseHandler) {
			mouseHandler = new GraphMouseListener(this, app);
		}

		graph.addMouseListener(mouseHandler);

	}

	/**
	 * Clearing mapId makes loadMapData treat the map as new and reset first, and the preloading
	 * flag makes it return the graph whether or not anything changed.
	 */
	public JGraph previewMap(String mapId, Dimension dimViewSize) {
		preloading = true;
		lastUpdateTime = 0;
		this.mapId = null;
		JGraph g = loadMapData(mapId, dimViewSize);
		preloading = false;
		return g;
	}

	/**
	 * Fetches the map from the server and merges it into the graph, returning the graph when
	 * anything changed or when preloading, otherwise null. Nothing is loaded when a load is
	 * already running or mapId is null, but any pending refresh timer is cancelled in every case.
	 */
	public JGraph loadMapData(String mapId, Dimension dimViewSize) {
		Boolean canLoad = true;
		Boolean graphChanged = false;
		// The orphan check runs before every load but contacts the server at most once an hour.
		purgeStaleMapFiles();
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
		if (canLoad && !busy) {
			if (mapId != null) {
				busy = true;
				try {
					viewSize = dimViewSize;
					Boolean doubleCenter = false;
					HashMap<String, DefaultGraphCell> newCellsById = new HashMap<String, DefaultGraphCell>();
					HashMap<String, DefaultGraphCell> deleteCellsById = new HashMap<String, DefaultGraphCell>();
					// A map ID different from the one shown resets the graph, so the merge below
					// starts from an empty cellsById and every item becomes new.
					if (null == this.mapId || 0 != this.mapId.compareTo(mapId)) {
						doubleCenter = true;
						this.mapId = mapId;
						reset();
					}
					// Reset on every call, so the request below always asks for the whole map
					// rather than changes since the last load.
					lastUpdateTime = 0;

					// Get map info
					String strXML = "<Data>\n" + "\t<strMapId>"
							+ mapId
							+ "</strMapId>\n"
							+ // Can be something like
																// Root:abc:def:ghi
							"\t<nLastUpdateTime>"
							+ lastUpdateTime
							+ "</nLastUpdateTime>\n"
							+ // Set to 0 to get all tree
							// information
							"</Data>\n";
					// Wraps the data block as CDATA inside the command envelope sent to the
					// servlet.
					strXML = "<Root>" + "\t<strCommand>GetUpdatedMapChild</strCommand>" + "<strData><![CDATA["
							+ strXML + "]]></strData>" + "</Root>";
					String httpAddress = app.f.serverUrl + app.f.servletPath;

					// A null response skips all merging; busy is still cleared and the refresh
					// timer still rescheduled.
					Document response = SwingHTTPUtilities.sendRequest(app.f, httpAddress, strXML,
							app.f.logger);

					Boolean determineMapLayout = false;
					if (null != response) {
						lastUpdateTime = (int) (System.currentTimeMillis() / 1000);
						Document xpResponse = response;
						// A layout name is taken from the response only when none is set or it
						// holds the text null; Grid is the default.
						if (layoutName == null || layoutName.compareToIgnoreCase("null") == 0) {
							layoutName = xpResponse.getValue("Layout", "Grid");
						}
						// Local value that shadows the field; it is compared with the field
						// further down to decide whether to replace the background.
						String backgroundImageName = xpResponse.getValue("BackgroundImage", "");
						ArrayList<XmlElement> items = xpResponse.findElements("Item");
						if (items.size() > 0) {
							// Each item is either a View or Symbol node with a position or a link
							// with source and target IDs; Directory items are skipped entirely.
							for (XmlElement item : items) {
								String dataType = item.getValue(xpResponse, "Type",
										(String) (null));
								// Skip folders and show content
								if (dataType.compareToIgnoreCase("Directory") != 0) {
									String graphName = item.getValue(xpResponse,
											"Name", (String) (null));
									String nodeType = item.getValue(xpResponse,
											"SymbolType", (String) (null));
									String nodeSubType = item.getValue(xpResponse,
											"SymbolSubType", (String) (null));
									Integer nodeHasChildren = item.getInt(
											xpResponse, "HaveChildren",
											(Integer) 0);
									String bcItemKey = item.getValue(xpResponse,
											"strLabel", "");
									String iconImage = item.getValue(xpResponse,
											"strIconName", "");
									String nodeState = item.getValue(xpResponse,
											"strState", "");
									String colorString = item.getValue(xpResponse,
											"strColor", "");
									String userData = item.getValue(xpResponse,
											"strUserData", "");
									String colorSource = item.getValue(xpResponse,
											"strColorSource", "");
									Integer toDelete = item.getInt(xpResponse,
											"fDelete", (Integer) (0));
									String symbolUUID = item.getValue(xpResponse,
											"ID", "");

									Integer posX = 0;
									Integer posY = 0;
									String strSourceSymbolUUID = "";
									String strTargetSymbolUUID = "";
									Integer fIsDirectional = 0;
									// Nodes carry coordinates, with the text null read as 0; for
									// example nXPos null and nYPos 40 give position (0, 40).
									if (dataType
											.compareToIgnoreCase("View") == 0
											|| dataType
													.compareToIgnoreCase("Symbol") == 0) {
										String tmpString = item
												.getValue(xpResponse, "nXPos", "0");
										if (tmpString
												.compareToIgnoreCase("null") == 0) {
											posX = 0;
										} else {
											posX = Integer.parseInt(tmpString);
										}
										tmpString = item.getValue(xpResponse, "nYPos",
												"0");
										if (tmpString
												.compareToIgnoreCase("null") == 0) {
											posY = 0;
										} else {
											posY = Integer.parseInt(tmpString);
										}

									} else {
										// Any type other than View or Symbol is read as a link
										// whose endpoint IDs come without the tenant prefix.
										strSourceSymbolUUID = item.getValue(
												xpResponse,
												"strSourceSymbolUUID", "");
										strTargetSymbolUUID = item.getValue(
												xpResponse,
												"strTargetSymbolUUID", "");
										String tmpString = item.getValue(xpResponse,
												"fIsDirectional", "0");
										if (tmpString
												.compareToIgnoreCase("null") == 0) {
											fIsDirectional = 0;
										} else {
											fIsDirectional = Integer
													.parseInt(tmpString);
										}
									}
									if (toDelete == 0) { // Add or update
															// symbols not
															// flagged for
															// deletion
										Boolean isNew = true;
										// isNew starts true, so an item not in cellsById, or found
										// while preloading, is built from scratch below; a found
										// item that differs is updated in place and one that
										// matches is left alone.
										Boolean isUpdate = false;
										DefaultGraphCell gc;
										gc = findCell(symbolUUID);
										if (null != gc) {
											GraphCellData cellData = (GraphCellData) gc
													.getUserObject();
											// While preloading, a found cell is queued for removal
											// and, with isNew still true, rebuilt as a new cell
											// under the same ID.
											if (preloading
													|| (cellData
															.differs(
																	symbolUUID,
																	graphName,
																	bcItemKey,
																	dataType,
																	nodeType,
																	nodeSubType,
																	iconImage,
																	nodeState,
																	colorString,
																	userData,
																	colorSource,
																	isNew,
																	posX, posY))) {
												if (preloading) {
													deleteCellsById.put(
															symbolUUID,
															findCell(symbolUUID));
												} else {
													isNew = false;
													isUpdate = true;
													// Changes the existing user object in place; for
													// nodes the view attributes are refreshed further
													// down, while an updated link gets no attribute
													// refresh.
													cellData.update(symbolUUID,
															graphName,
															bcItemKey,
															dataType,
															nodeType,
															nodeSubType,
															iconImage,
															nodeState,
															colorString,
															userData,
															colorSource,
															isNew, posX, posY);
												}
											} else {
												isNew = false;
											}
										}

										// New or changed symbol so create a new
										// cell
										if (isNew) {
											// The HaveChildren integer becomes a boolean, any
											// non-zero value meaning true.
											GraphCellData cellData = new GraphCellData(
													this, symbolUUID,
													graphName, bcItemKey,
													dataType, nodeType,
													nodeSubType, iconImage,
													nodeState, colorString,
													userData, colorSource,
													BooleanConverter
															.isNonZero(nodeHasChildren),
													posX, posY);

											if (dataType
													.compareToIgnoreCase("View") == 0
													|| dataType
															.compareToIgnoreCase("Symbol") == 0) {
												// Nodes are collected in newCellsById and inserted
												// into the graph only after all items are read.
												gc = new DefaultGraphCell(
														cellData);
												newCellsById.put(symbolUUID,
														gc);
											} else {
												// The tenant prefix is the part of the link's own ID
												// before its first colon; for a link T:L with
												// endpoints A and B, the cells T:A and T:B are
												// looked up.
												String tenantId = StringUtils
														.split(symbolUUID, ":", 2)[0];
												// Endpoints are searched first among nodes created
												// earlier in this same response and then among cells
												// already on the map, so a node listed after its
												// link in the response is not found.
												DefaultGraphCell sourceCell = newCellsById
														.get(tenantId + ":"
																+ strSourceSymbolUUID);
												if (null == sourceCell) {
													sourceCell = findCell(tenantId
															+ ":"
															+ strSourceSymbolUUID);
												}
												DefaultGraphCell targetCell = newCellsById
														.get(tenantId + ":"
																+ strTargetSymbolUUID);
												if (null == targetCell) {
													targetCell = findCell(tenantId
															+ ":"
															+ strTargetSymbolUUID);
												}
												// Only connect two distinct,
												// known cells
												if (null != sourceCell
														&& null != targetCell
														&& sourceCell != targetCell) {
													// A node gets one port the first time a link touches
													// it, and every link attaches to that first child,
													// so all links at a node share one port.
													if (sourceCell
															.getChildren()
															.size() == 0) {
														sourceCell
																.add(new DefaultPort());
													}
													if (targetCell
															.getChildren()
															.size() == 0) {
														targetCell
																.add(new DefaultPort());
													}
													DefaultEdge edge = new DefaultEdge(
															cellData);
													edge.setSource(sourceCell
															.getChildAt(0));
													edge.setTarget(targetCell
															.getChildAt(0));
													// Links are fixed in place and cannot be edited or
													// detached by the user.
													GraphConstants
															.setMoveable(
																	edge.getAttributes(),
																	false);
													GraphConstants
															.setEditable(
																	edge.getAttributes(),
																	false);
													GraphConstants
															.setDisconnectable(
																	edge.getAttributes(),
																	false);
													// Only the value 1 marks a directed link, drawn with
													// a filled arrow at the target end.
													if (fIsDirectional == 1) {
														GraphConstants
																.setLineEnd(
																		edge.getAttributes(),
																		1);
														GraphConstants
																.setEndFill(
																		edge.getAttributes(),
																		true);
													}
													if (colorString != null
															&& colorString
																	.compareTo("") != 0) {
														GraphConstants
																.setLineColor(
																		edge.getAttributes(),
																		parseColor(colorString));
													}
													// A link whose endpoints are not both found, or are
													// the same cell, is never stored and so does not
													// appear on the map.
													newCellsById.put(symbolUUID,
															edge);
												}
											}
										}
										// Set the appearance of new or updated
										// symbol cells

										if (dataType
												.compareToIgnoreCase("View") == 0
												|| dataType
														.compareToIgnoreCase("Symbol") == 0) {
											// Icon, border and label settings are applied only to
											// nodes just created or updated; unchanged nodes keep
											// their attributes.
											if (isUpdate || isNew) {

												File imageFile = resolveIconFile(
														iconImage, nodeType,
														nodeSubType);

												ImageIcon icon = new ImageIcon(
														imageFile
																.getAbsolutePath());
												GraphConstants.setEditable(
														gc.getAttributes(),
														false); // Prevent
																// renaming
																// of cell
												if (!isUpdate) {

													// Line width 5 is set only on new nodes; an update
													// keeps whatever width the cell already has.
													GraphConstants.setLineWidth(
															gc.getAttributes(),
															5);
												}
												GraphConstants.setLabelEnabled(
														gc.getAttributes(),
														true);
												// An empty or absent color gives a white border, and
												// unknown names also end up white through
												// parseColor.
												if (colorString != null
														&& colorString.length() > 0) {
													GraphConstants
															.setBorderColor(
																	gc.getAttributes(),
																	parseColor(colorString));
												} else {
													GraphConstants
															.setBorderColor(
																	gc.getAttributes(),
																	parseColor("White"));
												}

												GraphConstants.setIcon(
														gc.getAttributes(),
														icon);
												// Auto-size on new nodes lets the view size the cell
												// to its icon and label.
												if (isNew) {
													GraphConstants.setAutoSize(
															gc.getAttributes(),
															true);
												}
												// Updated cells are already in the layout cache, so
												// their changed attributes reach the view only
												// through this edit; new cells bring theirs when
												// inserted.
												if (isUpdate) {
													Map nested = new Hashtable();
													nested.put(gc,
															gc.getAttributes());
													graph.getGraphLayoutCache()
															.edit(nested);
												}
											}
										}
									} else {
										// A deletion flag for an ID not on the map is ignored.
										DefaultGraphCell deletedSymbol = findCell(symbolUUID);
										if (null != deletedSymbol) {
											deleteCellsById.put(symbolUUID,
													deletedSymbol);
										}

									}
								}

							}
						} else {
							// Refresh tree
							refreshTree = true;
							// An empty item list whose result is MapId not found switches the
							// stored map ID to Root.
							String result = xpResponse.getValue("Result",
									(String) null);
							if (null != result
									&& result
											.compareToIgnoreCase("MapId not found") == 0) {
								this.mapId = "Root";
							}

						}
						// Removals go to the view first; the matching cellsById entries are
						// dropped after the background check.
						if (deleteCellsById.size() > 0) {
							graphChanged = true;
							graph.getGraphLayoutCache().remove(deleteCellsById.values().toArray());
						}
						// When the named file is not present under resource/mapicons, the
						// background image is set to null.
						if (this.backgroundImageName.compareTo(backgroundImageName) != 0) {
							graphChanged = true;
							this.backgroundImageName = backgroundImageName;
							ImageIcon icon = null;
							File f = new File(app.f.rootDir
									+ "/resource/mapicons/"
									+ backgroundImageName);
							if (f.exists()) {
								icon = new ImageIcon(f.getAbsolutePath());
							}
							graph.setBackgroundImage(icon);
						}

						// Now delete the delta's
						for (String deleteId : deleteCellsById.keySet()) {
							cellsById.remove(deleteId);
						}

						// Now add the delta's
						HashMap<String, DefaultGraphCell> orderedCellsByKey = new HashMap<String, DefaultGraphCell>();
						ArrayList<DefaultGraphCell> orderedCells = new ArrayList<DefaultGraphCell>();
						for (DefaultGraphCell deltaCell : newCellsById.values()) {
							graphChanged = true;
							GraphCellData cellData = (GraphCellData) deltaCell.getUserObject();
							orderedCellsByKey.put(cellData.key(), deltaCell);
						}
						// graphChanged is true when anything was removed, the background changed
						// or any cell was created; only then is the graph inserted into, laid out
						// and the tree refreshed.
						if (graphChanged) {
							// Get the keys sorted into alphabetical order so
							// that
							// groups will be clustered together after the sort
							String[] arrKeys = {};
							arrKeys = orderedCellsByKey.keySet()
									.toArray(arrKeys);
							Arrays.sort(arrKeys);
							for (String key : arrKeys) {
								orderedCells.add(orderedCellsByKey.get(key));
							}
							graph.getGraphLayoutCache().insert(
									orderedCells.toArray());
							for (String key : newCellsById.keySet()) {
								cellsById.put(key, newCellsById.get(key));
							}
							// Clearing scale makes applyLayout fit the new graph to the view and
							// choose a fresh zoom.
							scale = null;
							graph.setScale(1.0);

							applyLayout(layoutName);
							// Marking the page as the map tree view also keeps the auto-refresh
							// condition below true.
							app.f.currentPage = "MapsTreeDisplay";
							if (refreshTree) {
								refreshTree = false;
								// mapId is saved and restored around the tree refresh action, so
								// the field still names the loaded map whatever the action does.
								String holder = this.mapId;
								app.f.menuActionHandler
										.actionPerformed(new ActionEvent(this,
												0, "RefreshMapTree"));
								this.mapId = holder;
							}
						}
					}
					busy = false;
					// A five-second follow-up refresh is scheduled only while a map view is the
					// page displayed.
					if (autoRefresh
							&& app.f.currentPage != null
							&& (app.f.currentPage.compareTo("MapDisplay") == 0 || app.f.currentPage
									.compareTo("MapsTreeDisplay") == 0)) {
						// A new Timer is made for each schedule; the next load cancels it before
						// doing anything else.
						refreshTimer = new Timer();
						GraphRepaintTask task = new GraphRepaintTask(app);
						// Refresh again in five seconds
						refreshTimer.schedule(task, 5000);
					} else {
						// Clearing mapId when no refresh is scheduled makes the next load treat
						// its map as new and rebuild from scratch.
						this.mapId = null;
					}
				} catch (Exception e) {
					// busy is cleared before rethrowing so a failed load does not block every
					// later one.
					busy = false;
					throw e;
				}
			}
		}
		// Null tells the caller that nothing changed and no redraw is needed; preview loads always
		// get the graph.
		JGraph graphHitBreakPoint = this.graph;
		if (!graphChanged && !preloading) {
			graphHitBreakPoint = null;
		}
		return graphHitBreakPoint;
	}

	/**
	 * Maps a case-insensitive color name to an AWT color; null, White and any name not listed give
	 * white. For example red gives Color.red and Blue gives white.
	 */
	public static Color parseColor(String colorString) {
		Color gridColor = Color.white;
		Boolean isWhite = false;
		if (colorString == null || colorString.compareToIgnoreCase("White") == 0) {
			isWhite = true;
		}
		if (!isWhite && colorString.compareToIgnoreCase("Green") == 0)
			gridColor = Color.green;
		if (!isWhite && colorString.compareToIgnoreCase("Black") == 0)
			gridColor = Color.black;
		if (!isWhite && colorString.compareToIgnoreCase("Red") == 0)
			gridColor = Color.red;
		if (!isWhite && colorString.compareToIgnoreCase("Yellow") == 0)
			gridColor = Color.yellow;
		if (!isWhite && colorString.compareToIgnoreCase("Gray") == 0)
			gridColor = Color.gray;
		if (!isWhite && colorString.compareToIgnoreCase("Orange") == 0)
			gridColor = Color.orange;
		if (!isWhite && colorString.compareToIgnoreCase("Magenta") == 0)
			gridColor = Color.magenta;
		if (!isWhite && colorString.compareToIgnoreCase("DarkGray") == 0)
			gridColor = Color.darkGray;
		if (!isWhite && colorString.compareToIgnoreCase("Pink") == 0)
			gridColor = Color.pink;
		if (!isWhite && colorString.compareToIgnoreCase("LightGray") == 0)
			gridColor = Color.lightGray;
		return gridColor;
	}

	/**
	 * Centers within the current viewport size; the cells moved are those in the field cellsById,
	 * whatever map is passed.
	 */
	public Boolean centerGraph(HashMap<String, DefaultGraphCell> cellsById) {
		Dimension vs = app.detailScroll.getViewport().getSize();
		return centerCellsInRect(cellsById,
				new Rectangle2D.Double(0, 0, vs.width, vs.height));
	}

	/**
	 * Shifts every cell by half the spare space between viewSize and cellRect divided by the zoom,
	 * and keeps the old bounds for restoreBounds. For an 800 by 600 view, a 400 by 300 rectangle
	 * and scale 2, each cell moves by 100 and 75. If either offset is negative nothing moves and
	 * false is returned; a null scale is set to 1 here.
	 */
	public Boolean centerCellsInRect(
			HashMap<String, DefaultGraphCell> cellsById, Rectangle2D cellRect) {
		Boolean changed = false;
		Map nested = new Hashtable();
		Double widthOfMap = cellRect.getWidth();
		Double heightOfMap = cellRect.getHeight();
		if (null == scale) {
			scale = 1.0;
		}
		Double offsetXAdjust = (viewSize.width - widthOfMap) / (2 * scale);
		Double offsetYAdjust = (viewSize.height - heightOfMap) / (2 * scale);
		Integer offsetX = offsetXAdjust.intValue();
		Integer offsetY = offsetYAdjust.intValue();
		// Only center when the graph fits into the view
		if (offsetX >= 0 && offsetY >= 0) {
			graph.setPreferredSize(viewSize);

			originalBounds.clear();
			changed = true;
			for (DefaultGraphCell cell : this.cellsById.values()) {
				Map attr = new Hashtable();
				Map orig = new Hashtable();
				Rectangle2D rect;
				rect = GraphConstants.getBounds(cell.getAttributes());
				if (null != rect) {
					rect = new Rectangle2D.Double(
							rect.getX() + offsetX,
							rect.getY() + offsetY,
							rect.getWidth(), rect.getHeight());
					System.out.println("centergraph old:" + cell + " rect:"
							+ GraphConstants.getBounds(cell.getAttributes()));

					System.out.println("centergraph:" + cell + " rect:" + rect);
					GraphConstants.setBounds(attr, rect);
					// orig holds the bounds before the shift; the edit below replaces them, so
					// this copy is what restoreBounds puts back.
					GraphConstants.setBounds(orig, GraphConstants.getBounds(cell
							.getAttributes()));
					nested.put(cell, attr);
					originalBounds.put(cell, orig);
				}
			}
			graph.getGraphLayoutCache().edit(nested, null, null, null);
		}
		return changed;
	}

	/**
	 * Puts cells back where they were before the last centering; after a reset the map is empty
	 * and nothing changes.
	 */
	public void restoreBounds() {
		graph.getGraphLayoutCache().edit(originalBounds, null, null, null);
	}

	/**
	 * Runs the named layout once with auto-sized nodes and returns a rectangle at the origin with
	 * the largest width and largest height found, which may come from different cells: cells of 80
	 * by 20 and 40 by 60 give 80 by 60. Returns null when the layout yields no nested map, and the
	 * facade argument is replaced by one built from the graph.
	 */
	public Rectangle2D computeLayoutBounds(JGraphFacade facade, String layoutName) {
		Rectangle2D size = null;
		// First ensure we have sized the graph correctly
		Map nested = new Hashtable();
		for (DefaultGraphCell cell : cellsById.values()) {
			// The class-name test matches DefaultGraphCell but not DefaultEdge, so only nodes are
			// set to auto-size.
			if (cell.getClass().toString().toUpperCase()
					.indexOf("DefaultGraphCell".toUpperCase()) > -1) {
				AttributeMap amap = new AttributeMap();
				GraphConstants.setAutoSize(amap, true);
				nested.put(cell, amap);
			}
		}
		graph.getGraphLayoutCache().edit(nested);
		// Rebuilt after the edit so the layout sees the auto-sized bounds.
		facade = new JGraphFacade(graph);
		createLayout(facade, layoutName, (Rectangle2D) null).run(facade);
		nested = facade.createNestedMap(true, true);
		if (null != nested) {
			graph.getGraphLayoutCache().edit(nested);
			facade = new JGraphFacade(graph);
			Double largestWidth = 0.0;
			Double largestHeight = 0.0;
			for (DefaultGraphCell cell : cellsById.values()) {
				Rectangle2D rect = facade.getBounds(cell);
				if (null != rect) {
					if (rect.getWidth() > largestWidth) {
						largestWidth = rect.getWidth();
					}
					if (rect.getHeight() > largestHeight) {
						largestHeight = rect.getHeight();
					}
				}
			}
			size = new Rectangle2D.Double(0.0, 0.0, largestWidth, largestHeight);
		}
		return size;
	}

	/**
	 * Gives every entry in cellsById, links included, the same fixed size from
	 * computeLayoutBounds, so the layout that follows works on uniform cells.
	 */
	public Rectangle2D applyLayoutBounds(JGraphFacade facade,
			String layoutName) {
		Rectangle2D bounds = computeLayoutBounds(facade, layoutName);
		if (bounds != null) {
			facade = new JGraphFacade(graph);
			Map nested = new Hashtable();
			for (DefaultGraphCell cell : cellsById.values()) {
				AttributeMap defaultAttributes = new AttributeMap();
				GraphConstants.setAutoSize(defaultAttributes, false);
				GraphConstants.setBounds(defaultAttributes,
						new Rectangle2D.Double(0.0, 0.0, bounds.getWidth(),
								bounds.getHeight()));
				nested.put(cell, defaultAttributes);
			}
			graph.getGraphLayoutCache().edit(nested);
		}
		return bounds;
	}

	/**
	 * Lays out the whole map and returns true only when the final centering moved cells. A stored
	 * mapinfo file for this map overrides the layout name, and NoLayout places cells at stored
	 * positions instead of running a layout.
	 */
	public Boolean applyLayout(String layoutName) {
		Boolean graphChanged = false;
		JGraphLayout layout = null;
		ArrayList<ArrayList<String>> positions = new ArrayList<ArrayList<String>>();
		// The file is named after mapId; each line splits on #, and the first field of the first
		// line is used as the layout name. Position lines hold name, x, y, width and height.
		File mapInfoFile = new File(PathUtils.normalizePath(app.f.rootDir
				+ "/conf/mapinfo/" + mapId));
		if (mapInfoFile.exists()) {
			positions = FileTools.readSplitTable(
					mapInfoFile.getAbsolutePath(), "#", 0);
			layoutName = positions.get(0).get(0); // Overwrite layoutName with
			// the value stored in the file
		} else {
			// Without a stored file the name is kept on the object and one position row is built
			// per cell from its data and icon size; these rows are used only when the layout is
			// NoLayout.
			this.layoutName = layoutName;
			for (DefaultGraphCell cell : cellsById.values()) {
				GraphCellData cellData = (GraphCellData) cell.getUserObject();
				if (cellData != null) {
					ArrayList<String> items = new ArrayList<String>();
					items.add(cellData.graphName);
					items.add(cellData.posX.toString());
					items.add(cellData.posY.toString());
					// The cell data's shape, sourceId and targetId fields are passed as the name,
					// type and subtype for the icon search.
					File imageFile = resolveIconFile(cellData.shape,
							cellData.sourceId, cellData.targetId);
					ImageIcon icon = new ImageIcon(imageFile.getAbsolutePath());
					items.add(Integer.valueOf(icon.getIconWidth()).toString());
					items.add(Integer.valueOf(icon.getIconHeight()).toString());
					positions.add(items);
				}
			}
		}
		if (layoutName.compareToIgnoreCase("NoLayout") != 0) {
			graph.setPreferredSize(viewSize);
			Rectangle2D cellRect = null;
			graph.setScale(1.0);
			// Cells get a uniform size first; the returned bounds also set the grid column count
			// in createLayout.
			Rectangle2D layoutBounds = applyLayoutBounds(new JGraphFacade(
					graph), layoutName);
			JGraphFacade facade = new JGraphFacade(graph);

			Boolean centerGraph = false;
			// This test reads the field, not the parameter; in the stored-file branch the two can
			// differ.
			if (this.layoutName.compareToIgnoreCase("HierarchyLayout") == 0
					|| this.layoutName.compareToIgnoreCase("Tree") == 0
					|| this.layoutName.compareToIgnoreCase("CompactTree") == 0
					|| this.layoutName.compareToIgnoreCase("RadialTree") == 0
					|| this.layoutName.compareToIgnoreCase("OrganizationTree") == 0) {
				ArrayList<DefaultGraphCell> roots = new ArrayList<DefaultGraphCell>();
				roots.add(rootCell);
				facade = new JGraphFacade(graph);
				facade.setRoots(roots);
			}
			if (null != scale) {
				graph.setScale(scale);
			}
			layout = createLayout(facade, layoutName, layoutBounds);

			runLayout(facade, layoutName, layout);

			// Scale to fit in screen if scaling value is null
			if (facade.getCellBounds() != null) {
				centerGraph = true;
				cellRect = facade.getCellBounds();
				// With no zoom chosen, a layout larger than the view is fitted: sizes are measured
				// again, Grid columns are recomputed and the grid rerun, and the zoom from
				// computeScale is applied and saved in scale, with centering turned off.
				if (null == scale) {
					graph.setPreferredSize(viewSize);
					if (cellRect.getWidth() > viewSize.width
							|| cellRect.getHeight() > viewSize.height) {
						Double graphWidth = cellRect.getWidth();
						Double graphHeight = cellRect.getHeight();
						Dimension r = null;

						Rectangle2D fittedBounds = computeLayoutBounds(facade,
								layoutName);
						r = new Dimension((int) fittedBounds.getWidth(),
								(int) fittedBounds.getHeight());

						// Recompute the grid columns for the new cell size
						if (layoutName.compareToIgnoreCase("Grid") == 0) {
							SimpleGridLayout sgLayout = (SimpleGridLayout) layout;
							fitGridColumns(sgLayout, fittedBounds);

							runLayout(facade, layoutName, layout);
						}

						Double locScale = computeScale(r, cellRect, viewSize);

						graph.setScale(locScale);
						scale = locScale;

						centerGraph = false;
						computeScale(r, facade.getCellBounds(), viewSize);
						Rectangle2D newRect = facade.getCellBounds();
						Double graphLocWidth = newRect.getWidth();
						Double graphLocHeight = newRect.getHeight();
						Dimension newSize = new Dimension(graphLocWidth.intValue(), graphLocHeight.intValue());

					}
				} else {
					// With a zoom already chosen, a scaled graph larger than the view enlarges the
					// preferred size and skips centering; cell bounds of 1000 by 500 at scale 1.5
					// in an 800 by 600 view give 1500 by 750.
					graph.getSize();
					Rectangle2D size = facade.getCellBounds();
					Double width = size.getWidth();
					width *= scale;
					Double height = size.getHeight();
					height *= scale;
					if (width > viewSize.width || height > viewSize.height) {
						System.out.println("zzz scale graph size:" + size);
						graph.setPreferredSize(new Dimension(width.intValue(), height.intValue()));
						centerGraph = false;
					}
				}
			}
			// The preferred size then becomes the unscaled cell extent, or null when the facade
			// reports no bounds.
			Rectangle2D bounds = facade.getCellBounds();
			Dimension size = null;
			if (null != bounds) {
				size = new Dimension((int) bounds.getWidth(),
						(int) bounds.getHeight());
			}

			graph.setPreferredSize(size);

			// The layout results are written to the view in one edit before the graph is shown
			// and, if still wanted, centered.
			Map nested = facade.createNestedMap(true, true);

			graph.getGraphLayoutCache().edit(nested);
			app.showGraph(app.graphView.graph, null);
			if (centerGraph) {
				graphChanged = centerCellsInRect(cellsById, cellRect);
			}
		} else {
			// NoLayout uses only rows with exactly five fields, matched to cells by graph name;
			// cells without a row keep their bounds, and a name appearing twice keeps its last
			// row.
			if (null != positions && positions.size() > 0) {
				// Update positions
				HashMap<String, ArrayList<String>> positionMap = new HashMap<String, ArrayList<String>>();
				for (ArrayList<String> positionData : positions) {
					if (positionData.size() == 5) { // Skip corrupt
						// information
						positionMap.put(positionData.get(0), positionData);
					}
				}
				Map nested = new Hashtable();
				for (DefaultGraphCell cell : cellsById.values()) {
					GraphCellData cellData = (GraphCellData) cell
							.getUserObject();
					if (cellData != null) {
						ArrayList<String> positionData = positionMap
								.get(cellData.graphName);
						if (null != positionData) {
							Rectangle2D origo = new Rectangle2D.Double(
									Double.parseDouble(positionData.get(1)),
									Double.parseDouble(positionData.get(2)),
									Double.parseDouble(positionData.get(3)),
									Double.parseDouble(positionData.get(4)));
							Map attr = new Hashtable();
							GraphConstants.setBounds(attr, origo);
							nested.put(cell, attr);
						}
					}
				}
				graph.getGraphLayoutCache().edit(nested);
			}
		}
		return graphChanged;
	}

	/**
	 * For Circle an extra pass runs first; its result is written to the view and the facade
	 * rebuilt from it before the final run.
	 */
	public void runLayout(JGraphFacade facade, String layoutName,
			JGraphLayout layout) {
		if (layoutName.compareToIgnoreCase("Circle") == 0) {
			layout.run(facade);
			Map nested = facade.createNestedMap(true, true);
			graph.getGraphLayoutCache().edit(nested);
			facade = new JGraphFacade(graph);
		}
		layout.run(facade);
	}

	/**
	 * Returns the smaller of the view-to-graph ratios on the two axes so the whole rectangle fits;
	 * an 800 by 600 view and a 1600 by 900 graph give 0.5 and about 0.67, so 0.5. dimGraph does
	 * not affect the result, and a zero width or height makes that axis's ratio infinite.
	 */
	public Double computeScale(Dimension dimGraph, Rectangle2D graphRect,
			Dimension dimViewSize) {
		Double pixelOffset = 20.0;
		Double maxScale = 1.0;
		Double xScale = new Double(
				new Double(dimViewSize.width).doubleValue() / graphRect.getWidth());
		Double yScale = new Double(
				new Double(dimViewSize.height).doubleValue() / graphRect.getHeight());
		return Math.min(xScale.doubleValue(), yScale.doubleValue());
	}

	/**
	 * Returns the cell whose top-left corner is closest by horizontal plus vertical distance, for
	 * example corner (10, 10) and point (13, 14) give 7; cells without bounds are skipped, an
	 * empty map gives null, and on a tie the first cell met wins.
	 */
	public DefaultGraphCell findCellNear(Point position) {
		DefaultGraphCell foundCell = null;
		Integer minDelta = null;
		for (DefaultGraphCell cell : cellsById.values()) {
			Rectangle2D rect = GraphConstants.getBounds(cell.getAttributes());
			if (null == rect) {
				continue;
			}
			Double cellX = rect.getX();
			Double cellY = rect.getY();
			Integer delta = Math.abs(cellX.intValue() - position.x)
					+ Math.abs(cellY.intValue() - position.y);
			if (null == minDelta || minDelta > delta) {
				foundCell = cell;
				minDelta = delta;
			}
		}
		return foundCell;
	}

	/**
	 * Subtracts the graph's screen position from the given screen point; getLocationOnScreen needs
	 * the graph to be showing.
	 */
	public Point screenToLocal(Integer x, Integer y) {
		Point location = graph.getLocationOnScreen();
		location = new Point(x.intValue() - location.x, y.intValue() - location.y);
		return location;
	}

	/**
	 * Top-left corner of the cell's bounds; the cell must already have bounds.
	 */
	public Point2D getCellLocation(DefaultGraphCell cell) {
		Rectangle2D rect = GraphConstants.getBounds(cell.getAttributes());
		Point2D location = new Point2D.Double(rect.getX(), rect.getY());
		return location;
	}

	/**
	 * Applies the current zoom and, when a pointer position is known and the re-layout did not
	 * center the graph, returns a viewport position that puts the pointer's point in the middle of
	 * the view; otherwise null.
	 */
	public Point zoomAroundMouse() {
		Point offsetToDrawingPoint = null;
		if (null != scale) {
			if (null != mouseX && null != mouseY) {
				Point sp = new Point(mouseX, mouseY);
				Point oldLocation = graph.getLocationOnScreen();
				Dimension originSize = app.detailScroll.getViewport()
						.getPreferredSize();
				graph.setScale(scale);
				if (!applyLayout(layoutName)) {
					app.showGraph(graph, null);
					Dimension d = app.detailScroll.getViewport()
							.getPreferredSize();
					Point existingPosition = app.detailScroll.getViewport()
							.getViewPosition();
					Point graphLocation = graph.getLocationOnScreen();
					// The growth of the viewport's preferred size scales the pointer's offset from
					// the graph origin; an offset of 300, a ratio of 2 and a view width of 800
					// give 600 minus 400, a view x of 200, and results below 0 become 0.
					Double relativeGraphSizeX = d.getWidth()
							/ originSize.getWidth();
					Double relativeGraphSizeY = d.getHeight()
							/ originSize.getHeight();
					Double pointToWindowPointX = (sp.getX() - oldLocation.getX())
							* relativeGraphSizeX;
					Double pointToWindowPointY = (sp.getY() - oldLocation.getY())
							* relativeGraphSizeY;
					Dimension offsetPoint = viewSize;
					if (offsetPoint.width > 0 && offsetPoint.height > 0) {
						// Keep the zoom point in the middle of the view
						Integer x = Math.max(0, pointToWindowPointX.intValue()
								- offsetPoint.width / 2);
						Integer y = Math.max(0, pointToWindowPointY.intValue()
								- offsetPoint.height / 2);
						offsetToDrawingPoint = new Point(x, y);
					}
					Point2D newPointOnDrawingSurface = graph
							.fromScreen(sp);
					Point2D oldPointOnDrawingSurface = graph.toScreen(sp);
					System.out.println("zoom scalex:" + relativeGraphSizeX
							+ " scaley:" + relativeGraphSizeY);
					System.out.println("zoom prefered size:" + originSize);
					System.out.println("zoom prefered size after scale:" + d);
					System.out.println("zoom view position:" + existingPosition);
					System.out.println("zoom position:" + sp.toString());
					System.out.println("zoom position from screen after scale:"
							+ newPointOnDrawingSurface.toString());
					System.out.println("zoom position to screen after scale:"
							+ oldPointOnDrawingSurface.toString());
					System.out.println("zoom graphlocation:"
							+ oldLocation.toString());
					System.out
							.println("zoom graphlocation after scale:"
									+ graphLocation.toString());
					System.out.println("zoom dimviewsize:"
							+ offsetPoint.toString());
					System.out.println("zoom offset point:"
							+ offsetToDrawingPoint);
				}
			} else {
				graph.setScale(scale);
			}
		}
		// Above scale 1 the preferred size becomes the cell extent times the zoom; 400 by 300 at
		// scale 2 gives 800 by 600.
		if (null != scale && scale > 1) {
			Rectangle2D rect = graph.getCellBounds(cellsById.values()
					.toArray());
			if (null != rect) {
				rect
						.setRect(0, 0, rect.getWidth() * scale, rect
								.getHeight()
								* scale);
				Dimension size = new Dimension((int) rect.getWidth(),
						(int) rect.getHeight());
				graph.setPreferredSize(size);
				app.showGraph(app.graphView.graph, null);
			}

		}
		return offsetToDrawingPoint;

	}

	/**
	 * Picks a JGraph layout from a case-insensitive name; null means Circle, and Grid or any
	 * unmatched name gives a grid whose columns come from layoutBounds. Circle also tells the
	 * facade to include unconnected cells.
	 */
	public JGraphLayout createLayout(JGraphFacade facade, String layoutName,
			Rectangle2D layoutBounds) {
		JGraphLayout layout = null;

		if (null == layoutName) {
			layoutName = "Circle";
		}

		Boolean isKnownLayout = false;
		if (layoutName.compareToIgnoreCase("Circle") == 0) {
			isKnownLayout = true;
			facade.setIgnoresUnconnectedCells(false);
			layout = new JGraphSimpleLayout(0); // circle layout
		}
		if (layoutName.compareToIgnoreCase("HierarchyLayout") == 0) {
			isKnownLayout = true;
			layout = new JGraphHierarchicalLayout();
		}
		if (layoutName.compareToIgnoreCase("Tree") == 0) {
			isKnownLayout = true;
			layout = new JGraphTreeLayout();
		}
		if (layoutName.compareToIgnoreCase("CompartTree") == 0) {
			isKnownLayout = true;
			layout = new JGraphCompactTreeLayout();
		}
		if (layoutName.compareToIgnoreCase("CompactTree") == 0) {
			isKnownLayout = true;
			layout = new JGraphCompactTreeLayout();
		}
		if (layoutName.compareToIgnoreCase("RadialTree") == 0) {
			isKnownLayout = true;
			layout = new JGraphRadialTreeLayout();
		}
		if (layoutName.compareToIgnoreCase("Organic") == 0) {
			isKnownLayout = true;
			layout = new JGraphOrganicLayout();
		}
		if (layoutName.compareToIgnoreCase("FastOrganic") == 0) {
			isKnownLayout = true;
			layout = new JGraphFastOrganicLayout();
		}
		if (layoutName.compareToIgnoreCase("OrganizationTree") == 0) {
			isKnownLayout = true;
			layout = new OrganizationalChart();
		}
		if (layoutName.compareToIgnoreCase("Grid") == 0 || !isKnownLayout) {
			Boolean scaleGraph = true;
			SimpleGridLayout sgLayout = new SimpleGridLayout();
			fitGridColumns(sgLayout, layoutBounds);

			layout = sgLayout;
		}
		return layout;
	}

	/**
	 * Sets the grid columns from the view-to-cell ratios and the cell count; null or empty bounds
	 * leave the grid's own default. For an 800 by 600 view, cells of 100 by 50 and 200 cells:
	 * factors 8 and 12, product 96, divisor 194, and 200 / 194 * 8 truncates to 8 columns; results
	 * below 1 become 1.
	 */
	public void fitGridColumns(SimpleGridLayout sgLayout,
			Rectangle2D origo) {
		if (null != origo && origo.getWidth() > 0.0
				&& origo.getHeight() > 0.0) {
			Double widthFactor = viewSize.width / origo.getWidth();
			Double heightFactor = viewSize.height / origo.getHeight();
			Double scaleFactor = widthFactor * heightFactor;
			Double div = (2.0 * (scaleFactor + 1.0));
			Double factorD = ((Double.valueOf(cellsById.size()) / div) * widthFactor);
			Integer factorI  = factorD.intValue();
			if (factorI == 0) {
				factorI = 1;
			}

			sgLayout.setNumCellsPerRow(factorI);
		}
	}

	/**
	 * Tries, in order, the name as a path, the name under resource/mapicons/for_map, the subtype
	 * with .gif then .png, the type with .gif then .png, and last container.gif, which is returned
	 * without checking that it exists. A null subtype skips the subtype steps.
	 */
	public File resolveIconFile(String cellName, String nodeType,
			String nodeSubType) {
		File imageFile = new File(cellName);
		Boolean foundImage = false;
		String mapIconPath = app.f.rootDir + "/resource/mapicons/for_map/";
		if (imageFile.exists()) {
			foundImage = true;
		}
		if (!foundImage) {
			imageFile = new File(mapIconPath + cellName);
			if (imageFile.exists()) {
				foundImage = true;
			}
		}

		if (!foundImage && nodeSubType != null) {
			imageFile = new File(mapIconPath + nodeSubType + ".gif");
			if (imageFile.exists()) {
				foundImage = true;
			}
		}

		if (!foundImage && nodeSubType != null) {
			imageFile = new File(mapIconPath + nodeSubType + ".png");
			if (imageFile.exists()) {
				foundImage = true;
			}
		}

		if (!foundImage) {
			imageFile = new File(mapIconPath + nodeType + ".gif");
			if (imageFile.exists()) {
				foundImage = true;
			}
		}
		if (!foundImage) {
			imageFile = new File(mapIconPath + nodeType + ".png");
			if (imageFile.exists()) {
				foundImage = true;
			}
		}
		if (!foundImage) {
			imageFile = new File(app.f.rootDir
					+ "/resource/mapicons/for_map/container.gif");
		}
		return imageFile;
	}

	/**
	 * Returns null when the ID is not on the current map; IDs include the tenant prefix.
	 */
	public DefaultGraphCell findCell(String uuid) {
		return cellsById.get(uuid);
	}

	/**
	 * At most once an hour, sends the names of up to twenty queued map info files to the server
	 * and deletes those it reports as nonexistent. The list is reread from disk only when the
	 * queue is empty, so scans work through it twenty at a time across hours.
	 */
	void purgeStaleMapFiles() {
		StringBuffer idList = new StringBuffer();
		Integer now = (int) (System.currentTimeMillis() / 1000);
		if (mapInfoFiles.size() == 0) {
			mapInfoFiles = FileUtils.listFilesRecursive(PathUtils
					.normalizePath(app.f.rootDir + "/conf/mapinfo/"), false);
		}
		if (null == lastOrphanScan || now - lastOrphanScan > 3600) {
			lastOrphanScan = now;
			for (Integer i = 0; i < 20; i++) {
				if (mapInfoFiles.size() > 0) {
					File currentFile = mapInfoFiles.remove(0);
					idList.append(" " + currentFile.getName());

				} else {
					// Setting the counter to 20 ends the loop once the queue runs dry.
					i = 20;
				}
			}
			// An empty queue still sends the request, with an empty ID list.
			String strXML = "<Root>" + "\t<strCommand>LookForNonExistantSymbolIds</strCommand>"
					+ "<strData><![CDATA[" + idList.toString() + "]]></strData>" + "</Root>";

			String httpAddress = app.f.serverUrl + app.f.servletPath;

			Document response = SwingHTTPUtilities.sendRequest(app.f, httpAddress, strXML,
					app.f.logger);
			if (null != response) {
				String nonExistantIds = response.getValue("Result",
						(String) null);
				if (null != nonExistantIds) {
					File mapInfoDir = new File(PathUtils
							.normalizePath(app.f.rootDir
									+ "/conf/mapinfo/"));
					// The reply is a space-separated ID list; each ID is turned back into a path
					// under conf/mapinfo and deleted only if it resolves inside that folder and
					// exists.
					for (String id : StringUtils.tokenize(nonExistantIds, " ")) {
						File currentFile = new File(PathUtils
								.normalizePath(app.f.rootDir
										+ "/conf/mapinfo/" + id));
						if (isInsideFolder(mapInfoDir, currentFile)
								&& currentFile.exists()) {
							currentFile.delete();
						}
					}
				}
			}
		}

	}

	/**
	 * Compares canonical paths so dot segments and links are resolved first; the file must lie
	 * beneath the folder, not be the folder itself, and any I/O failure counts as outside. A name
	 * such as ../x resolves above the folder and is rejected.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

}
