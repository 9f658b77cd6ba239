package com.prisator;

import com.rj.common.xmlparser.Document;

public class MenuItemData {
    /** The name of the menu item */
    String name = null;
    /** If it has an icon - icon file name to use */
    String icon = null;
    /** LAbel to use for this item */
    public String label = null;
    /** Tooltip */
    String tip = null;
    /** Alt text */
    String altText = null;
    /** Should it be hidden by default ? */
    Integer hidden = 0;

    /** CTOR */
    public MenuItemData() { }
    /** CTOR */
    public MenuItemData(Document doc) {
        name = doc.getValue("Name", (String)null);
        // The label starts out as the name.
        label = name;
        // Icon defaults to null while Tip and AltText default to empty strings. Hidden is read
        // from the "fHide" key and is 0 when absent.
        icon = doc.getValue("Icon", (String)null);
        tip = doc.getValue("Tip", "");
        altText = doc.getValue("AltText", "");
        hidden = doc.getInt("fHide", 0);
    }
}
