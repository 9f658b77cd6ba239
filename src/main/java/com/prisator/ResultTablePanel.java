/*
 * Shows query results for a ReportForm in a scrollable JTable and reads back the rows the user
 * checked. setData builds the table on first use, drops header columns prefixed HIDE_, and
 * installs a new FilteredTableModel. It then sets column widths, header renderers and color
 * renderers; later calls reuse the same table. The selection, XML, record and CSV readers treat
 * the last model column as the row's check box and the columns before it as data.
 */
package com.prisator;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

import org.jdesktop.layout.GroupLayout;

public class ResultTablePanel extends JPanel implements Refreshable{
	JTable                      table      = null;
	JScrollPane                 scrollPane = new JScrollPane();
	ReportForm                        form       = null;
	FilteredTableModel          model      = null;
	WrappingCellRenderer renderer   = null;
	/**
	 * The form must be non-null before setData runs, since setData reads its window and
	 * addCheckBoxToResults settings.
	 */
	public ResultTablePanel(ReportForm form) {
		super();
		this.initLayout();
		this.form = form;
		// This one-column GridLayout replaces the GroupLayout set in initLayout, so the scroll
		// pane added later fills the panel.
		this.setLayout(new GridLayout(0, 1));
	}
	private void initLayout() {
		GroupLayout thisLayout = new GroupLayout(this);
		this.setLayout(thisLayout);
		thisLayout.setHorizontalGroup(thisLayout.createParallelGroup(GroupLayout.LEADING).add(0, 400, Short.MAX_VALUE));
		thisLayout.setVerticalGroup(thisLayout.createParallelGroup(GroupLayout.LEADING).add(0, 628, Short.MAX_VALUE));
	}

	/**
	 * Needs at least the header row as the first row; that header row is removed from the caller's
	 * list.
	 */
	public void setData(ArrayList<ArrayList<String>> rows) {
		Integer ix          = null;
		Integer numColumns  = null;
		HashMap<Integer,Integer> hideColumns =  new HashMap<Integer,Integer>();
		Boolean[] rowSelected = null;

		//store the resultset
		this.form.window.tableRows = ListUtils.copyTable(rows);
		// The table and scroll pane are created only on the first call; later calls just swap in a
		// new model.
		if (this.table == null){
			table = new JTable();
			this.setBorder(BorderFactory.createCompoundBorder());
			scrollPane.setViewportView(table);
			scrollPane.setAutoscrolls(true);

			GridBagConstraints gridBagConstraints = null;
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridy       = 0;
			gridBagConstraints.gridx       = 0;
			gridBagConstraints.weighty     = 1;
			gridBagConstraints.fill        = GridBagConstraints.BOTH;
			gridBagConstraints.anchor      = GridBagConstraints.EAST;
			this.add(scrollPane,gridBagConstraints);
			gridBagConstraints.weighty = 0;
			this.setAlignmentY(Component.TOP_ALIGNMENT);
		}
		numColumns = rows.size();
		//scan headers for any columns prefixed with HIDE_
		hideColumns =  new HashMap<Integer,Integer>();
		ix = 0;
		// Example: headers ID, HIDE_KEY, NAME, HIDE_X give hidden indexes 1 and 3, leaving ID and
		// NAME visible; the prefix must start the header and is case-sensitive.
		for (String colHeader : rows.get(0)){
			if (colHeader.indexOf("HIDE_") == 0){     hideColumns.put(ix, ix);
			}
			ix++;
		}
		ArrayList<String> columnList = rows.get(0);
		// remove from the highest index down so earlier removals do not shift later ones
		ArrayList<Integer> hideIndexes = new ArrayList<Integer>(hideColumns.keySet());
		Collections.sort(hideIndexes, Collections.reverseOrder());
		for (Integer i : hideIndexes){
			columnList.remove(i.intValue());
		}
		numColumns = rows.get(0).size();
		//remove headers
		rows.remove(0);
		ArrayList<Object> headers = ListUtils.toObjectList(columnList);
		ArrayList<ArrayList<Object>> gRows = ListUtils.copyRowsExcludingColumns(rows, hideColumns);
		//convert the rows
		this.model = new FilteredTableModel(gRows, headers, form.addCheckBoxToResults);
		if (this.form.addCheckBoxToResults && rows.size() > 0){
			rowSelected = new Boolean[rows.size()-1];     ix = 0;
			while (ix < rowSelected.length){
				rowSelected[ix] = false;       ix++;
			}
		}
		this.table.setModel(this.model);

		//Resize table if width are greater than screen width
		int screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
		// At 100 pixels per column a 1280-pixel screen holds 12 columns; 14 columns need 1400, so
		// auto-resize is turned off, each column is fixed at 100, and the scroll pane scrolls
		// sideways.
		if (screenWidth <  (this.model.getColumnCount()*100)){
			this.table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			for (int i=0;i < this.model.getColumnCount(); ++i){
				this.table.getColumnModel().getColumn(i).setPreferredWidth(100);
			}
		}
		else{
			this.table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		}

		TriStateCellButton headerRenderer = new TriStateCellButton(this);
		TableColumnModel columnModel = this.table.getColumnModel();

		// Set default renderer for String columns
		if (this.renderer == null){
			this.renderer = new WrappingCellRenderer();
			this.table.setDefaultRenderer(String.class, renderer);
			this.table.setDefaultRenderer(Integer.class, renderer);
		}
		else{
			// On later calls the existing renderer is kept and only its sizing flag is set.
			this.renderer.sizing = true;
		}

		for (ix = 0; ix < this.model.getColumnCount(); ++ix){
			columnModel.getColumn(ix).setHeaderRenderer(headerRenderer);
		}
		JTableHeader header = this.table.getTableHeader();
		// Removing the previous ColumnHeaderMouseListener keeps repeated setData calls from
		// stacking header listeners.
		for (MouseListener listener : header.getMouseListeners()){
			if (listener instanceof ColumnHeaderMouseListener){
				header.removeMouseListener(listener);
			}
		}
		header.addMouseListener(new ColumnHeaderMouseListener(header, headerRenderer));
		this.applyColorRenderers();
	}

	/**
	 * Gives every column whose name ends in _COLOR one shared MappingCellRenderer, but only when
	 * the window has a state color mapping file.
	 */
	private void applyColorRenderers() {
		Integer csx = null;
		Integer ix  = null;
		if (this.form.window.stateColorMappingFile != null){
			MappingCellRenderer cellRenderer = new MappingCellRenderer(this.form.window.stateColorMappingFile);
			ix = 0;
			csx = findColorColumn(ix);
			while (csx != null){
				this.table.getColumnModel().getColumn(csx).setCellRenderer(cellRenderer);
				csx = findColorColumn(csx + 1); // Move past the current column
			}
		}
	}

	private Integer findColorColumn(Integer startIndex) {
		String colName           = null;
		Integer csx              = null;
		String constColorSuffix  = "_COLOR";
		Integer i                = startIndex;
		while (i < model.getColumnCount() && csx == null){
			colName = model.getColumnName(i);
			if (colName != null && colName.toUpperCase().lastIndexOf(constColorSuffix) != -1){
				// The suffix must be at the very end: "STATE_COLOR" (11 chars) has it at 5 = 11 -
				// 6 and matches, while "COLOR_STATE" finds it at 0 and does not.
				if (colName.toUpperCase().lastIndexOf(constColorSuffix) == colName.length() - constColorSuffix.length()){
					csx = i;
				}
			}
			i++;
		}
		// Null when no column from startIndex onward matches, which ends the loop in
		// applyColorRenderers.
		return csx;
	}

	public void setAllSelected(Boolean fLogic){
		Integer ix = 0;
		// Does nothing without check boxes; otherwise it writes the flag into the last column of
		// every row.
		if (this.form.addCheckBoxToResults){
			ix = 0;
			while (ix < this.model.getRowCount()){
				this.table.setValueAt(fLogic, ix, this.model.getColumnCount() - 1);
				ix++;
			}
		}
	}
	public Integer[] getSelectedRows(){
		Integer ix              = null;
		ArrayList<Integer> ret  = new ArrayList<Integer>();
		ix = 0;
		while (ix < this.model.getRowCount()){
			// A row counts as selected only when its last cell equals Boolean true; the indexes
			// returned are table row positions.
			if (this.table.getValueAt(ix, this.model.getColumnCount()-1).equals(true)){
				ret.add(ix);
			}
			ix++;
		}
		return ret.toArray(new Integer[0]);
	}
	public Object[] getSelectedValues(String keyName){
		Integer ix             = null;
		ArrayList<Object> ret  = new ArrayList<Object>();
		Integer csx = this.model.findColumnIndex(keyName);
		// An unknown key column is a panel definition error and raises ApplicationException rather
		// than returning an empty array.
		if (csx == null){
			throw new ApplicationException("Invalid column Name was given in panel definition:"+keyName);
		}
		ix = 0;
		while (ix < this.model.getRowCount()){
			if (this.table.getValueAt(ix, this.model.getColumnCount()-1).equals(true)){
				ret.add(this.table.getValueAt(ix,csx));
			}
			ix++;
		}
		return ret.toArray();
	}
	public String getSelectedRecordsXml(){
		String ret             = null;
		String s               = "";
		Integer ix             = null;
		Integer cx             = null;
		// With nothing selected the result is just an empty SelectedRecords element; keys and
		// values are XML-escaped, and the last column is left out.
		ret = "<SelectedRecords>";
		ix = 0;
		while (ix < this.model.getRowCount()){
			if (this.table.getValueAt(ix, this.model.getColumnCount()-1).equals(true)){
				s = "<Record>";
				cx = 0;
				while (cx < this.model.getColumnCount()-1){
					s += "<Parameter>";
					s += "\t\t<Key>"+StringUtils.escapeXml(String.valueOf(this.model.getColumnName(cx)))+"</Key>";
					s += "\t\t<Value>"+StringUtils.escapeXml(String.valueOf(this.table.getValueAt(ix,cx)))+"</Value>";
					s += "</Parameter>";
					cx++;
				}
				s += "</Record>";
				ret += s;
			}
			ix++;
		}
		ret += "</SelectedRecords>";
		return ret;
	}
	public HashMap<String,String> getRecord(Integer rowx){
		HashMap<String,String> ret = new HashMap<String,String>();
		Integer cx = 0;
		// Returns an empty map when the row is out of range or not checked; cell values are cast
		// to String.
		if (rowx < this.model.getRowCount() && rowx >= 0){
			if (this.table.getValueAt(rowx, this.model.getColumnCount()-1).equals(true)){
				cx = 0;
				while (cx < this.model.getColumnCount()-1){
					ret.put(this.model.getColumnName(cx), (String)this.table.getValueAt(rowx,cx));
					cx++;
				}
			}
		}
		return ret;

	}
	public Integer getFirstSelectedRow(){
		Integer ret      = null;
		Integer ix       = 0;
		// Null means no row is checked.
		while (ix < this.model.getRowCount() && ret == null){
			if (this.table.getValueAt(ix, this.model.getColumnCount()-1).equals(true)){
				ret = ix;
			}
			ix++;
		}
		return ret;
	}
	public String toCsv() {
		StringBuilder csvBuilder = new StringBuilder();
		String endOfLine         = "\n";
		// An empty model yields an empty string, with no header line.
		if (this.model.getRowCount() > 0){
			String separator          = "";
			Integer columnCount    = 0;
			columnCount = this.model.getColumnCount();
			if (this.model.selectable) {
				columnCount--; // Exclude the "Select" column
			}
			for (int cx = 0; cx < columnCount; cx++) {
				String header = this.model.getColumnName(cx);
				if (header== null) header = "";
				// Commas become semicolons and newlines become tabs, so fields need no quoting and
				// each record stays on one line.
				header = StringUtils.replace(header, ",", ";");
				header = StringUtils.replace(header, "\n", "\t");
				csvBuilder.append(header);
				if (cx < columnCount -1) {
					csvBuilder.append(",");
				}
			}
			csvBuilder.append(endOfLine);
			for (int rx = 0; rx < this.model.getRowCount(); rx++) {
				for (int cx = 0; cx < columnCount; cx++) {
					String cellValue = (String) this.table.getValueAt(rx, cx);
					if (cellValue== null) cellValue = "";
					cellValue = StringUtils.replace(cellValue, ",", ";");
					cellValue = StringUtils.replace(cellValue, "\n", "\t");
					csvBuilder.append(cellValue);
					if (cx < columnCount -1) {
						csvBuilder.append(",");
					}
				}
				csvBuilder.append(endOfLine);
			}
		}
		return csvBuilder.toString();
	}
	@Override
	public void refresh(){
		// Sets the sizing flag once setData has created the renderer; before that there is nothing
		// to do.
		if (this.renderer != null){
			this.renderer.sizing = true;
		}
	}
}
