package com.prisator;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.table.JTableHeader;

/**
 * Mouse listener of a result table header: a press draws the clicked column's header button
 * pressed, the release moves that column to its next sort state (TriStateCellButton.cycleState).
 */
class ColumnHeaderMouseListener extends MouseAdapter {
	JTableHeader header;
	TriStateCellButton renderer;

	public ColumnHeaderMouseListener(JTableHeader header, TriStateCellButton renderer) {
		this.header = header;
		this.renderer = renderer;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		int col = header.columnAtPoint(e.getPoint());
		renderer.setPressedColumn(col);
		header.repaint();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		int col = header.columnAtPoint(e.getPoint());
		renderer.cycleState(col);
		renderer.setPressedColumn(-1);
		header.repaint();
	}
}
