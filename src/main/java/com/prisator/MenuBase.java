/*
 * Builds one ordered menu list by merging the Item elements of every XML file under
 * config.menusPath plus menuDirectory, with itemsByKey holding the first entry seen for each name.
 * The constructor sets neither config nor menuDirectory, so both must be assigned before
 * loadMenuFiles runs; a missing directory loads nothing.
 */
package com.prisator;

import com.rj.common.io.FileUtils;
import com.rj.common.io.PathUtils;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MenuBase {

    MenuManager config = null;

    String menuDirectory = null;

    ArrayList<MenuEntry> items = new ArrayList<>();

    HashMap<String,MenuEntry> itemsByKey = new HashMap<>();

    public  MenuBase() {
    }

    public void loadMenuFiles() {
        String basePath = PathUtils.normalizePath((this.config.menusPath + "/" + this.menuDirectory));
        File baseDir = new File(basePath);
        if (((baseDir.exists() == true) && (baseDir.isDirectory() == true))) {
            baseDir.list();
            for(File baseFile:FileUtils.listFilesRecursive( baseDir.getAbsolutePath(), true)) {
                processMenuFile(baseFile); 
            }
        };
    }

    /**
     * A name that is already known becomes an anchor, and the new items after it are inserted
     * behind it in file order; new items that come before any anchor each go to index 0, which
     * reverses their order. E.g. items A, B and a file B, X, Y give A, B, X, Y, while a file P, Q
     * with no known names puts Q, P ahead of the rest.
     */
    public void processMenuFile(File filePath) {
        MenuEntry lastRelevantMenuFound = null;
        Integer extenderIndex = 0;
        this.config.logger.info(("Menus:Processing Menu Extension file:" + filePath.getName()));
        Document doc = new Document(filePath);
        for(XmlElement item:doc.findElements( "Item")) {
            MenuEntry menuItemModel = new MenuEntry(item.toDocument(doc));
            MenuEntry curr_relevantMenuItem = null;
            Integer foundIndex = -1;
            curr_relevantMenuItem = this.itemsByKey.get(menuItemModel.name);
            if ((curr_relevantMenuItem == null)) {
                this.itemsByKey.put(menuItemModel.name, menuItemModel);
                if ((lastRelevantMenuFound == null)) {
                    this.items.add(0, menuItemModel);
                } else {
                    foundIndex = this.items.indexOf(lastRelevantMenuFound);
                    if ((foundIndex > -1)) {
                        this.items.add((foundIndex + 1 + extenderIndex), menuItemModel);
                        extenderIndex = (extenderIndex + 1);
                    };
                };
            } else {
                lastRelevantMenuFound = curr_relevantMenuItem;
                extenderIndex = 0;
            };
        };
    }
}
