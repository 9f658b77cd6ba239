package com.prisator;

import com.app.common.swing.AppFrame;
import com.rj.common.io.PathUtils;
import com.rj.common.xmlparser.Document;

import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Maintains all the menus in a hash map so they are available for the appplication.
 * If the menu is not already in the map, then it is loaded, added and returned.
  */
public class MenuManager {
    /** The config document with Mennu information */
    Document config;
    /** The log system */
    Logger logger;
    /** The owning frame */
    AppFrame context = null;
    /** Path to the menu xml files */
    String menusPath = null;

    ActionListener listener = null;
    /** Table of loaded menus */
    public HashMap<String, MenuBuilder> subMenus = new HashMap<String,MenuBuilder>();
    /** Table of loaded menus */
    public HashMap<String, RootMenu> rootMenus = new HashMap<String,RootMenu>();

    /** CTOR */
    public MenuManager() { }
    /** CTOR */
    public MenuManager(AppFrame context, ActionListener listener, Document config, Logger logger) {
        this.context=context;
        this.config=config;
        this.logger=logger;
        this.listener=listener;
        // The separator is appended before normalizing so that loadMenu can join menu names
        // straight onto this path.
        menusPath = this.config.getValue("MenusPath", (String)null);
        menusPath = PathUtils.normalizePath(menusPath+"/");
    }

    /** Loads a menu xml file */
    public MenuBase loadMenu(String name,  ActionListener listener) {
        MenuBase targetMenu = null;
        String fullMenuName = null;
        /** If we have aroleName - then we get the menu from the role's folder */
        if (context.role != null) {
            /** try to get the role based one first */
            fullMenuName = menusPath + "/" + context.role+"/"+name+".menu";
            // A role-specific file under menusPath/<role>/ takes precedence. When it does not
            // exist, the shared file directly under menusPath is used instead.
            fullMenuName=PathUtils.normalizePath(fullMenuName);
            File f = new File(fullMenuName);
            if (!f.exists()) {
                fullMenuName = menusPath+name+".menu";
            }
        }
        else {
           fullMenuName = menusPath+name+".menu";
        }

        logger.info("Menus:Processing Menu file:"+name);
        // The file is read on every call, so loading a name that is already loaded replaces the
        // earlier entry in the map.
        Document doc = new Document(new File(fullMenuName));
        /** load as sub menu or root menu based on whether we specify IsRoot config */ 
        if (doc.getBoolean("IsRoot", false)) {
            /** Add the root menu */
            RootMenu r = new RootMenu(this, listener,doc);
            // The root is registered before buildMenuBar, which may load further menus through
            // this manager, so it can already be found by name while they load.
            rootMenus.put(name, r);
            /** Load the menu dependencies for this root menu */
            r.buildMenuBar();
            targetMenu = r;
        }
        else {
            /** Add the  menu */
            MenuBuilder s = new MenuBuilder(this,name, listener, doc);
            // The submenu is registered before buildMenu, as in the root case, so lookups by name
            // during the build can already see it.
            subMenus.put(name, s);
            s.buildMenu();
            targetMenu = s;
        } 
        return targetMenu;
    }

    /** Find a given item among the menu items. 
     *Searches recursively starting from the root menu.
     */
    public MenuEntry findItem(String rootMenuName, String menuName, String itemName) {
        Boolean foundItem = false;
        MenuEntry targetEntry = null;
        MenuEntry subMenuMatch = null;
        MenuBase targetMenu = null;
        // With no menuName the search starts at the named root menu, otherwise at the submenu of
        // that name. Only menus already in the maps are searched; nothing is loaded here.
        if (menuName == null) {
            targetMenu = rootMenus.get(rootMenuName);
        }
        else {
            targetMenu = subMenus.get(menuName);
        }
        if ((targetMenu!=null) && !foundItem) {
            targetEntry = targetMenu.itemsByKey.get(itemName);
            if (targetEntry != null)
                foundItem = true;
            else {
                /** For every submenu - search recursively */
                for (MenuEntry m : targetMenu.itemsByKey.values()) {
                    // This is a depth-first search and the first match wins. Siblings are visited
                    // in the entry map's iteration order, not file order, and submenus are looked
                    // up by itemFileName.
                    if (!foundItem && m.type.compareToIgnoreCase("Menu") == 0) {
                        subMenuMatch = findItem(rootMenuName, m.itemFileName, itemName);
                        if (subMenuMatch != null) {
                            foundItem = true;
                            targetEntry = subMenuMatch;
                        }
                    }
                }
            }
        }
        /** get the menu entry */
        return targetEntry;
    }

    /** Looks up the root menu. If not found looks up the menuFiles */
    public RootMenu getRootMenu(String name) {
        RootMenu w = rootMenus.get(name);
        // If the file exists but is not marked IsRoot, it lands in subMenus and this still returns
        // null.
        if (w == null) {
            /** look up the menu files and add this menu */
            this.loadMenu(name, listener);
            w =  rootMenus.get(name);
        }
        return w;
    }

    /** Looks up the submenu. If not found looks up the menuFiles */
    public MenuBuilder getSubMenu(String name) {
        MenuBuilder w = subMenus.get(name);
        // Likewise this returns null when the loaded file turns out to be a root menu.
        if (w == null) {
            /** look up the menu files and add this menu */
            this.loadMenu(name, listener);
            w =  subMenus.get(name);
        }
        return w;
    }

}
