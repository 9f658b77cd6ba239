package com.prisator;

import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

/** Class that holds a Set of field filters */
public class ConditionSet {
    /** Log stream of the application */
    Logger logger=null;
    /** Filters defined */
    HashMap<String, FieldFilter> conditions = new HashMap<String,FieldFilter>();
    /** base XML doc */
    Document document= null;
    /** Name the set is registered under (ConditionGroupRegistry) */
    public String conditionGroupName = null;

    public ConditionSet(Document d, Logger logger) {
        this.logger=logger;
        this.document = d;
        conditionGroupName = d.getValue("ConditionGroupName", (String)null);
        loadConditions();
    }

    private void loadConditions() {
        Iterator<XmlElement> mi = document.findElements("ConditionPart").iterator();
        while(mi.hasNext()) {
            FieldFilter f= new FieldFilter(mi.next().toDocument(document), logger);
            // Conditions are keyed by field name, so a second ConditionPart for the same field
            // replaces the first.
            conditions.put(f.fieldName, f);
        }
    }

    /** Returns teh condition built based on the parts given */
    public String buildCondition(HashMap<String,String> valueMap) {
        String condition="";
        /** For each value in the given map, get the condition definition for the field,
         * and if value is to be incuded add it to the condition
         */
        Iterator<String> it = this.conditions.keySet().iterator();
        // Parts are joined in hash map order, not document order, and no separator is inserted
        // here. Fields with no value in valueMap are left out and values for unknown fields are
        // ignored, so an empty map gives "".
        while(it.hasNext()) {
            String k = it.next();
            String val = valueMap.get(k);
            if (val != null) {
                FieldFilter f = conditions.get(k);
                condition += f.evaluate(val);
            }
        }
        return condition;
    }
}
