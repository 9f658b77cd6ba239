/*
 * Presents a list of row lists as a Swing table model, with an optional check-box column added as
 * the last column. The constructor appends that column to the given lists, and isCellEditable
 * opens only that column. getValueAt turns nulls and "_TIME" columns into display strings, and
 * getColumnClass takes its type from the first row's displayed value.
 */
package com.prisator;

import java.util.ArrayList;
import java.util.Date;

import javax.swing.table.AbstractTableModel;

/** TAble model for a Table of Strings */
public class RowTableModel extends AbstractTableModel {
    /** COlumn names */
    private ArrayList<Object> columnNames = null;
    /** Rows */
    private ArrayList<ArrayList<Object>> rows = null;
    /** Whether we want boolean selectors */
    Boolean selectable = false;

    /**
     * The given lists are changed in place: with selectable, the name list gains "Select" and
     * every row gains a false Boolean, so rows and names stay the same length.
     */
    RowTableModel(ArrayList<ArrayList<Object>> rows, ArrayList<Object> columnNames, Boolean selectable) {
        this.rows = rows;
        this.columnNames = columnNames;
        this.selectable = selectable;
        if (selectable) {
            this.columnNames.add("Select");
            ArrayList<Object> newRows = new ArrayList<Object>();
            for (ArrayList r : this.rows) {
                r.add(new Boolean(false));
            }
        }
    }
    @Override
    public boolean isCellEditable(int row, int col) {
        Boolean returnValue = false;
        if (selectable && (col == columnNames.size()-1))
            returnValue = true;
        return returnValue;
    }
    public Class getColumnClass(int c) {
        Class returnValue=null;
        try {
            // With no rows, get(0) throws and the column is treated as String.
            returnValue=getValueAt(0, c).getClass();
        } catch(Exception e) {
            returnValue=String.class;
        }
        return returnValue;
    }
    @Override
    public int getColumnCount() {
        return columnNames.size();
    }
    @Override
    public int getRowCount() {
        return rows.size();
    }
    @Override
    public String getColumnName(int col) {
        return (String)this.columnNames.get(col);
    }
    /** Finds a column and returns the index if found */
    public Integer findColumnIndex(String colName) {
        Boolean found = false;
        Integer i = 0;
        Integer k = null;
        while(i<columnNames.size() && !found) {
            // Names are matched ignoring case and the first match wins; null means no column
            // matched.
            if (((String)columnNames.get(i)).compareToIgnoreCase(colName) == 0) {
                found = true;
                k=i;
            }
            i++;
        }
        return k;
    }
    @Override
    public Object getValueAt(int row, int col) {
        Object x = rows.get(row).get(col);
        // The name must contain "_TIME" after its first character, so "START_TIME" is converted
        // but a name beginning with "_TIME" is not.
        if (getColumnName(col)!=null && getColumnName(col).toUpperCase().indexOf("_TIME") >0) {
            String s =(String)rows.get(row).get(col);
            if (s==null || s.compareToIgnoreCase("null") == 0 || s.compareTo("-1")==0)
                x="null";
            else {
                // The cell holds seconds since the epoch, and multiplying by 1000L gives
                // milliseconds in long arithmetic; for example, "60" shows one minute past the
                // epoch in Date.toString form.
                Integer t = Integer.parseInt((String)rows.get(row).get(col));
                x = new Date(t*1000L).toString();
            }
        }
        // Null cells show the text "null", so getColumnClass reports String for them.
        if (x == null)
            x = "null";
        return x;
    }
    @Override
    public void setValueAt(Object value, int row, int col) {
        rows.get(row).set(col, value);
        fireTableCellUpdated(row, col);
    }

}
