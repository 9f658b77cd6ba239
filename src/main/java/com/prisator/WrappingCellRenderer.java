/*
 * Renders table cells as wrapping text areas and, during a first sizing pass, sets each row's
 * height to fit its longest wrapped text. Sizing ends when cell (0, 0) is rendered a second time.
 * After that the renderer only colors cells, and for the focused cell it selects that cell and
 * copies its text to the system clipboard.
 */
package com.prisator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;

public class WrappingCellRenderer extends JTextArea implements TableCellRenderer 
{
    /**
     * sizing and sawFirstCell together detect the end of the first full pass over the cells.
     */
    Boolean sizing = true;
    Boolean sawFirstCell = false;
    Integer maxRowHeight = null;
    Integer lineHeight = null;
    Integer charWidth = null;
    
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,boolean isSelected, boolean hasFocus, int row, int col) 
    {
        this.setText((String) value);
        
        if (!sizing) {
        	if (hasFocus) {
                    String selectedText = (String)value;
                    this.setBackground(Color.YELLOW);
                    // Toggling the cell and then selecting it without extending leaves only this
                    // cell selected.
                    table.changeSelection(row, col,true, false);
                    table.changeSelection(row, col, false, false);
                    StringSelection stringSelection = new StringSelection(selectedText);
                    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelection, null);
                }
                    else
                {
                this.setBackground(Color.WHITE);
            }
        	return this;   
        }
        if (row == 0 && col == 0 && sawFirstCell)
        {
            // got through one set of rows, stop doing this now.
            sizing = false;
            sawFirstCell = false;
            return this;        
        }
        sawFirstCell = true;
        // Font metrics are read once, on the first sized cell, while maxRowHeight is still null.
        if (maxRowHeight == null) {            
        	this.setWrapStyleWord(true);
        	this.setLineWrap(true);
        	lineHeight = this.getFontMetrics(this.getFont()).getHeight();        	
        	// The width of 'm' is used as the width of every
        	// character.
        	charWidth = this.getFontMetrics(this.getFont()).charWidth('m');
        }        
        // maxRowHeight is reset at column 0, so it tracks the tallest cell of the current row, and
        // the row height only grows while that row is being sized.
        if (col == 0) {            
            maxRowHeight = 0;
        }
        // Text width is estimated as character count times the width of 'm', e.g. 25 characters at
        // 10 px give 250 px.
        int textLength = (this.getText()).length()* charWidth;            
        if (table.getColumnName(col) != null) {
            String colName = table.getColumnName(col);
            int colWidth;
            int firstColIndex = 0;
            // Every cell uses its own column's width.
            colWidth = table.getColumn(colName).getWidth();
            int numLines = 1;
            if (textLength > 0 && colWidth > 0) 
            {
                // Division rounds up: 250 px of text in a 100 px column gives 3
                // lines.
                numLines = (textLength + colWidth - 1) / colWidth;
                if (numLines == 0) {
                    numLines = 1;
                }
            }
            int rowHeight = lineHeight*numLines;               
            if (rowHeight > maxRowHeight )
            {
                maxRowHeight = rowHeight;
                table.setRowHeight(row, rowHeight); 
            }        
        }
        return this;
    }
}
