package com.prisator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/** Utility functions for use with maps */
public class MapUtils {
    /** Returns the entry of the array matching the given string ignoring case, or null */
    public static String findIgnoreCase(Object[] values, String s) {
        String returnValue = null;
        Boolean foundValue = false;
        // A null s returns null without scanning. With several case-insensitive matches, the last
        // one is returned.
        if (s != null) {
            for (Object o : values) {
                String val = (String) o;
                if (!foundValue && (s.compareToIgnoreCase(val) ==0)) {
                    returnValue= val;
                }
            }
        }
        return returnValue;
    }
    /** Builds the index hashmap for the columns
     *based on the order of insertion.
    */
    public static HashMap<String,Integer> indexMap(ArrayList<String> cls) {
        // Values are list positions, so [a,b] gives a=0, b=1, and a repeated name keeps its last
        // position. A null list yields null, not an empty map.
        HashMap<String,Integer> columnIndexMap = new HashMap<String,Integer>();
        if (cls != null) {
            Integer i = 0;
            Iterator<String> l = cls.iterator();
            while (l.hasNext()) {
                String k = l.next();
                columnIndexMap.put(k,i);
                i++;
            }
        } else
            columnIndexMap=null;
        return columnIndexMap;
    }

    /** Parse the given string as a properties file and returns the k-v pairs setup */
    public static HashMap<String,String> parseProperties(String s) {
        HashMap<String,String> hm = new HashMap<String,String>();
        if (s != null) {
            String[] sa = StringUtils.tokenize(s,"\n");
            for (String ps: sa) {
                // Blank lines and lines starting with '#' are skipped, and a line without '=' gets
                // an empty value. Keys and values are stored as they stand.
                if (ps!=null && ps.length()>0 && !StringUtils.isBlank(ps) && (ps.substring(0, 1).compareToIgnoreCase("#") != 0)) {
                    String[] keyValue = StringUtils.split(ps,"=",2);
                    if (keyValue.length == 2)
                        hm.put(keyValue[0], keyValue[1]);
                    else
                        hm.put(keyValue[0], "");
                }
            }
        }
        return hm;
    }

    /** Merges two hashmaps together. If same key is there in h2 as in h1, then the H2's value is added */
    public static HashMap<String,String> mergeMaps(HashMap<String,String> h1, HashMap<String,String> h2) {
        // This builds a new map and neither input is changed. Both must be non-null, and on a
        // shared key h2's value wins.
        HashMap<String,String> hret = new HashMap<String,String>();
        Iterator<String> i = h1.keySet().iterator();
        while(i.hasNext()) {
            String s = i.next();
            hret.put(s, h1.get(s));
        }
        i = h2.keySet().iterator();
        while(i.hasNext()) {
            String s = i.next();
            hret.put(s, h2.get(s));
        }
        return hret;
    }

    /** Checks if the maps have identical values - ignoring case of key names. */
    public static boolean sameValues(HashMap<String,String> h1, HashMap<String,String> h2) {
        Boolean returnValue = true;
        Boolean exactKeysMatch = true;
        Boolean upperCaseKeysMatch = true;
        /** Compare the values on the exact keys first */
        Iterator<String> i = h1.keySet().iterator();
        // Only h1's keys are checked, so extra keys in h2 never make the maps differ. A null value
        // in h1 matches anything.
        while(i.hasNext()) {
            String s = i.next();
            if (!h2.containsKey(s))
                exactKeysMatch = false;
            else {
                if (h1.get(s)!=null && h1.get(s).compareTo(h2.get(s)) !=0)
                    exactKeysMatch = false;
            }
        }
        // The second pass looks up each key upper-cased in h2 and compares h1's value after
        // StringUtils.escape. The maps count as equal if either pass matches every key.
        if (! exactKeysMatch) {
            /** previous check was not equal - so run check again against the
             * uppercase keys of the second map
             */
            i = h1.keySet().iterator();
            while(i.hasNext()) {
                String s = i.next();
                if (!h2.containsKey(s.toUpperCase()))
                    upperCaseKeysMatch = false;
                else {
                    if (h1.get(s)!=null && (StringUtils.escape(h1.get(s)).compareTo(h2.get(s.toUpperCase())) !=0))
                        upperCaseKeysMatch = false;
                }
            }
        }
        /* Now if both checks fail then it means not the same */
        if (exactKeysMatch == false && upperCaseKeysMatch == false)
            returnValue = false;
        return returnValue;
    }

    /** Returns the value corresponding to the key in the map1 if it exists or the default value defined in
     * the configuration
     */
    public static String lookupOrDefault(String key, String defaultKey, HashMap<String,String> hm, HashMap<String,String> config) {
        String returnValue = null;
        if (hm.containsKey(key)) {
            // A missing key, a null value, or the text "null" in any case all fall back to
            // config's defaultKey entry, which may itself be null.
            if (hm.get(key)!=null && hm.get(key).compareToIgnoreCase("null") != 0) {
                returnValue = hm.get(key);
            } else returnValue = config.get(defaultKey);
        } else {
            returnValue = config.get(defaultKey);
        }
        return returnValue;
    }

    /** Returns a concatenated list of the keys in the hashmap in a sorted order */
    public static String joinKeys(HashMap<String,Integer> m) {

        String returnValue="";
        // Keys are sorted in natural String order, case-sensitive, and each is followed by '#', so
        // {b,a} gives "a#b#". A null or empty map gives "".
        if ((m != null) && (m.size() >0)) {
            String[] keys = new String[m.size()];

            /** First collect all the keys */
            Integer i = 0;
            Iterator<String> keyIt = m.keySet().iterator();
            while(keyIt.hasNext()) {
                String s = keyIt.next();
                keys[i] = s;
                i++;
            }

            /** Now sort the keys */
            Arrays.sort(keys);

            /** Now create a single string of the entries */
            StringBuffer strBuf= new StringBuffer() ;
            for (String s : keys) {
                strBuf.append(s+"#");
            }
            returnValue = strBuf.toString();
        }

        return returnValue;
    }

}
