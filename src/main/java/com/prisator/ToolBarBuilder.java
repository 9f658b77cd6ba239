/*
 * Builds a non-floating Swing toolbar with one button per Item element of its document. The
 * constructor only stores its inputs, and build must run before toolBar is used. Each button sends
 * its item's label as the action command to the shared listener, whether it is clicked or
 * activated with Enter.
 */
package com.prisator;

import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

public class ToolBarBuilder {
	 String fileName;
	     ToolBarManager owner;
	ActionListener listener;
	     Document document;
      /**
       * items and itemsByName grow on every build call, and a repeated name keeps only the last
       * item in the map.
       */
      ArrayList<MenuItemData> items = new ArrayList<MenuItemData>();
     HashMap<String, MenuItemData> itemsByName = new HashMap<String, MenuItemData>(); 
     JToolBar toolBar;

	public ToolBarBuilder (ToolBarManager parent, String fileName, ActionListener listener, Document document)
	{
		this.owner = parent;
		this.fileName = fileName;
		this.listener = listener;
		this.document = document;
	}
    public void build()
    {
        owner.logger.info("ToolBar:Processing file:"+fileName);
        
        toolBar = new javax.swing.JToolBar("Example Tools Co");
        toolBar.setFloatable(false);
        
        java.util.List<XmlElement> elements = document.findElements("Item");
        for (XmlElement elem: elements)
        {
            MenuItemData item = new MenuItemData(elem.toDocument(document));
            items.add(item);
            itemsByName.put(item.name, item);
            final JButton jb = new JButton();
            jb.setActionCommand(item.label);
            // Enter is bound to an action named after the label; that action builds a new event
            // from its NAME, with itself as the source and id 0, and passes it to the listener.
            jb.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), item.label);
            jb.getActionMap().put(item.label, new AbstractAction(item.label) 
            {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    String value = getValue(Action.NAME).toString();
                    ActionEvent ae = new ActionEvent(this, 0, value);
                    listener.actionPerformed(ae);
                }
            });
            jb.setToolTipText(item.tip);
            java.io.File iconPath = new File(item.icon);
            // A missing icon file leaves the button showing altText and logs the path as severe.
            if (iconPath.exists())
                jb.setIcon(new ImageIcon(iconPath.getAbsolutePath(), item.altText));
            else
            {
                jb.setText(item.altText);
                owner.logger.severe("Icon file not found: "+item.icon);
            }
            jb.addActionListener(listener);
            toolBar.add(jb);
        }                              
    }
}
