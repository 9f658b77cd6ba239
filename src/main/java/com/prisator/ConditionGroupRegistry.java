/*
 * Loads every ConditionGroup element found in the XML files listed by FileUtils.listFilesRecursive
 * under a directory into a map of ConditionSet objects keyed by group name, all during
 * construction.
 */
package com.prisator;

import com.rj.common.io.FileUtils;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Logger;

public class ConditionGroupRegistry {

    Logger logger = null;

    String conditionsDirectory = null;

    public  HashMap<String,ConditionSet> conditionGroups = new HashMap<>();

    /**
     * The logger is assigned before loading because loadConditionGroups logs each file and passes
     * the logger to every ConditionSet.
     */
    public  ConditionGroupRegistry(String cgDirectory, Logger loggerIn) {
        this.logger = loggerIn;
        this.conditionsDirectory = cgDirectory;
        loadConditionGroups();
    }

    private void loadConditionGroups() {
        ConditionSet condGroup = null;
        Document doc = null;
        for(File baseFile:FileUtils.listFilesRecursive( this.conditionsDirectory, true)) {
            this.logger.info(("ConditionGroups::Processing ConditionsGroup file:" + baseFile.getAbsolutePath()));
            doc = new Document(baseFile);
            for(XmlElement cgElement:doc.findElements( "ConditionGroup")) {
                condGroup = new ConditionSet(cgElement.toDocument(doc), this.logger);
                // A group name seen again replaces the earlier entry, so the file listed last
                // wins.
                this.conditionGroups.put(condGroup.conditionGroupName, condGroup);
            }
        }
    }
}
