package com.prisator;

import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.JMenuBar;

/**
 * A Root menu is one which directly contains menu items - as against containong menus
 * Builds the MenuBar for the rootMenu.
 */
public class RootMenu  extends MenuBase {
    ActionListener listener = null;
    /** Menu bar for the app */
    public JMenuBar menuBar = null;
    /** CTOR */
    public RootMenu() { }
    /** CTOR */
    public RootMenu(MenuManager m, ActionListener listener, Document doc) {
        this.config = m;
        this.listener = listener;
        menuDirectory = doc.getValue("Name", (String)null);
        // Items keep document order in items. itemsByKey is keyed by name, so a repeated name
        // keeps only the last item there.
        List<XmlElement> items = doc.findElements("Item");
        Iterator<XmlElement> i = items.iterator();
        while(i.hasNext()) {
            MenuEntry entry = new MenuEntry(i.next().toDocument(doc));
            this.items.add(entry);
            itemsByKey.put(entry.name, entry);
        }
        loadMenuFiles();
    }


    /** Builds the menu bar */
    public void buildMenuBar() {
        // Each call starts a new bar, replacing any previous one.
        this.menuBar = new JMenuBar();
        Iterator<MenuEntry> i = items.iterator();
        while(i.hasNext()) {
            MenuEntry m = i.next();
            // Only entries of type "Menu", in any case, become bar menus; other entries are
            // skipped here.
            if (m.type.compareToIgnoreCase("Menu")==0) {
                MenuBuilder sb = null;
                // When itemFileName is set it names the submenu file; otherwise the entry's own
                // name is used.
                String str = m.name;
                if (m.itemFileName != null)
                    str = m.itemFileName;
                sb = config.getSubMenu(str);
                // getSubMenu may load the file on demand. An entry whose submenu cannot be found
                // is left out of the bar.
                if (sb != null) {
                    /** build the menu if it has not yet been built */
                    if (sb.menu == null)
                        sb.buildMenu();
                    menuBar.add(sb.menu);
                    if (sb.helpMenu) {
                    }
                }
            }
        }
    }
}
