/*
 * Pairs a display text with an icon for one list entry.
 */
package com.app.common.swing;

import javax.swing.Icon;

public class ListItem
{
	public String text;
	public Icon icon;

	public ListItem(String text, Icon icon)
	{
		this.text = text;
		this.icon = icon;
	}
}
