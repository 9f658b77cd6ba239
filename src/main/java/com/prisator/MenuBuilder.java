/*
 * Turns an XML menu definition into a Swing JMenu or JPopupMenu. The constructor reads the menu
 * name, the help flag and the type (Menu unless given), plus one MenuEntry per Item element, and
 * then calls loadMenuFiles. buildMenu walks the entries in order, adding separators, action items
 * and nested menus fetched from the MenuManager by file name. Every action item shares the one
 * ActionListener and, when set, carries its entry's action as its command.
 */
package com.prisator;

import com.rj.common.io.FileTools;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

public class MenuBuilder extends MenuBase {
	
	String type =null;
	String menuName =null;
	Boolean helpMenu = false;
	ActionListener listener = null;
	public JMenu menu=null;
	public JPopupMenu popup = null; 
	
	public MenuBuilder() {
		super();
	}
	public MenuBuilder(MenuManager menuManager, String menuName, ActionListener listener,
			Document document) {
		this.config = menuManager;
		this.menuName = menuName;
		this.listener = listener;
		this.menuDirectory = document.getValue("Name",(String)null);
		helpMenu = document.getBoolean("IsHelpMenu", false);
		type = document.getValue("Type","Menu");
		// Entries keep document order in items, while itemsByKey keeps the last entry for a
		// repeated name.
		java.util.List<XmlElement> elements = document.findElements("Item");
		for (XmlElement elem: elements)
		{
			MenuEntry item = new MenuEntry(elem.toDocument(document));
			items.add(item);
			itemsByKey.put(item.name,item);
		}
		this.loadMenuFiles();
	}
	public JMenu buildMenu() {
		MenuEntry item;
		JMenuItem jMenuItem;
		// A type of popup, in any case, builds a JPopupMenu and leaves menu null, so buildMenu
		// returns null and callers read the popup field instead.
		if (this.type.compareToIgnoreCase("popup")==0)
			popup = new JPopupMenu(menuDirectory);
		else
			menu = new JMenu(menuDirectory);
		Iterator<MenuEntry> it = items.iterator();
		// The index counts every entry from 1, unknown types included, so a separator that is the
		// third entry is inserted at position 3.
		Integer menuItemIdx = 1;
        while (it.hasNext()) {
            item = it.next();
            Boolean isValidType = false; 
            if (item.type.compareToIgnoreCase("Seperator")==0)
            {
            	isValidType = true;
            	// Separators go only into a JMenu; in a popup they are counted but not added.
            	if (menu !=null){
            		menu.insertSeparator(menuItemIdx);
            	}
            }
            if (item.type.compareToIgnoreCase("Command") ==0 || item.type.compareToIgnoreCase("InputPanel") ==0
            		|| item.type.compareToIgnoreCase("SQLQueryPanel") ==0|| item.type.compareToIgnoreCase("ShowPopup") ==0|| item.type.compareToIgnoreCase("DbTableManagementForm") ==0
            		|| item.type.compareToIgnoreCase("TreePropertiesForm") ==0|| item.type.compareToIgnoreCase("MapLocator") ==0|| item.type.compareToIgnoreCase("EditPropertiesFile") ==0)
            {
            	isValidType = true;             	
            	jMenuItem = new JMenuItem(item.name);
            	if (item.icon !=null)
    				jMenuItem.setIcon(new ImageIcon(FileTools.readBytes(item.icon),this.menuDirectory));
            	if (item.action !=null)
            		jMenuItem.setActionCommand(item.action);
            	// '#' marks an entry with no keyboard shortcut.
            	if (item.shortcut != '#'){
            		jMenuItem.setAccelerator(KeyStroke.getKeyStroke(item.shortcut));
            	}            	
            	if (item.icon !=null)
    				jMenuItem.setIcon(new ImageIcon(item.icon,item.name));
            	jMenuItem.addActionListener(listener);	
            	// Each item goes into whichever of menu or popup this build created.
            	if (menu!=null){
            		menu.add(jMenuItem);		
            	}
            	else{
            		popup.add(jMenuItem);
            	}
            }                 
            if (item.type.compareToIgnoreCase("Menu") ==0)
            {
            	isValidType = true;
            	// The sub-builder is looked up in the MenuManager by the entry's file name; when
            	// none is found, the entry adds nothing.
            	MenuBuilder subMenuBuilder = this.config.getSubMenu(item.itemFileName);
            	if (subMenuBuilder!=null)
            	{
            		// A popup-type submenu is only built on its own and is never added to this
            		// menu.
            		if (subMenuBuilder.type.compareToIgnoreCase("popup") ==0)
            		{
            			if (subMenuBuilder.popup==null)
            			{
            				subMenuBuilder.buildMenu();
            			}
            			else if (subMenuBuilder.menu ==null)
            			{
            				subMenuBuilder.buildMenu();            				
            			}            			
            		}
            		else
            		{
            			if (menu !=null)
            			{
            				if (subMenuBuilder.menu !=null)
            				   menu.add(subMenuBuilder.buildMenu());
            				else
            				   menu.add(subMenuBuilder.popup);
            			}
            			else
            			{
            				if (subMenuBuilder.menu!=null)
            					popup.add(subMenuBuilder.buildMenu());
            				else
            				    popup.add(subMenuBuilder.popup);
            			}
            		}
            			
            	}
            }            
            // Entries of any other type are logged as severe and skipped.
            if (!isValidType)
            	config.logger.severe("Error::Invalid Menu Item of Type:"+item.type+". Unknown type.");
            menuItemIdx++;
        }
		return this.menu;
	}
}
