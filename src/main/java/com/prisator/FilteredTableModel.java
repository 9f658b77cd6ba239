/*
 * A RowTableModel whose row indices pass through rowMap, so a ColumnSorter can change the
 * displayed row order while stored rows stay where they are; with no map, view rows and model rows
 * match.
 */
package com.prisator;

import java.util.ArrayList;

class FilteredTableModel extends RowTableModel
{
	int[] rowMap;
	ColumnSorter sorter;
	public FilteredTableModel(ArrayList<ArrayList<Object>> rows, ArrayList<Object> colNames, Boolean isEditAllowed)
	{
		super(rows, colNames, isEditAllowed);
	}
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		int rowMapIndex = rowIndex;
		if (rowMap != null){
			rowMapIndex = rowMap[rowIndex];
		}
		return super.getValueAt(rowMapIndex, columnIndex);
	}
	@Override
	public void setValueAt(Object value, int rowIndex,int columnIndex) {
		int rowMapIndex = rowIndex;
		if (rowMap != null){
			rowMapIndex = rowMap[rowIndex];
		}
		super.setValueAt(value, rowMapIndex ,columnIndex);
	}
	public void sortByColumn(int columnIndex, boolean ascending)	
	{
		if (this.sorter ==null){
			this.sorter = new ColumnSorter(this);
		}
		this.sorter.sort(columnIndex, ascending);
		this.fireTableDataChanged();		
	}
	public int[] getRowMap(){
		int rc = this.getRowCount();
		// The map is rebuilt as the identity whenever it is missing or the row count has changed,
		// e.g. 3 rows give [0, 1, 2], and any earlier ordering is dropped.
		if (this.rowMap !=null && this.rowMap.length == rc) return this.rowMap;
		else{
			this.rowMap = new int[rc];
			for (int i=0;i<rc;i++) this.rowMap[i] = i; 
		}		
		return this.rowMap;
	}
}
