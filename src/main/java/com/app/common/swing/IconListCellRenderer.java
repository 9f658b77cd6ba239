package com.app.common.swing;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class IconListCellRenderer extends JLabel implements ListCellRenderer
{
	//The constructor simply sets the isOpaque property of the list cell
	//renderer to true so that it can paint its background:
	public IconListCellRenderer()
	{
		setOpaque(true);
	}

	public Component getListCellRendererComponent(
		JList list,               // the list
		Object value,            // value to display
		int index,               // cell index
		boolean isSelected,      // is the cell selected
		boolean cellHasFocus)    // does the cell have focus
	{
		ListItem item = (ListItem)value;
		setText(item.text);
		setIcon(item.icon);
		setBackground(isSelected ? Color.red : ((index & 1) == 0) ? Color.cyan : Color.green);
		setForeground(isSelected ? Color.white : Color.black);
		return this;
	}
}
