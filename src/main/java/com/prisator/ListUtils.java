/*
 * Static helpers over ArrayList and HashMap of strings for searching, copying, sorting, joining
 * and logging rows of string fields. Most methods build a new collection or value; addRepeated,
 * removeValue and addAllTo change a list that is passed in.
 */
package com.prisator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Logger;

// Few gernal Purpose functions on dealing with lists
public class ListUtils {

	public static ArrayList<Object> toObjectList(ArrayList<String> a) {
		ArrayList<Object> r = new ArrayList<Object>();
		for(String s: a){
			r.add(s);
		}
		return r;
	}
	
	/**
	 * Returns the position of the first entry equal to s, skipping null entries, or null when
	 * there is none; indexOfOrMinusOne gives -1 instead.
	 */
	public static Integer indexOf(ArrayList<String> a,String s){
		Integer index = null;
		int i = 0;
		Boolean found = false;
		while(found == false && i < a.size()){
			if(a.get(i) != null && a.get(i).compareTo(s) == 0 ){
				found = true;
			} else i++;
		}
		if(found){
			index = i;
		}
		return index;
	}

	/**
	 * Each row with at least two entries maps its first entry to its second. Shorter rows are
	 * skipped, and a later row with the same key overwrites an earlier one.
	 */
	public static HashMap<String,String> toMap(ArrayList<ArrayList<String>> a) {
		HashMap<String,String> r = new HashMap<String,String>();
		for(ArrayList<String> b: a){
			if(b.size() > 1){
				r.put(b.get(0),b.get(1));
			}
		}
		return r;
	}

	public static ArrayList<ArrayList<Object>> copyRows(ArrayList<ArrayList<String>> rows) {
		ArrayList<ArrayList<Object>> r = new ArrayList<ArrayList<Object>>();
		for(ArrayList<String> r1: rows){
			ArrayList<Object> r2 = new ArrayList<Object>();
			r.add(r2);
			for(String s: r1){				
				r2.add(s);
			}			
		}
		return r;
	}
	
	/**
	 * Only the keys of excludedFields matter, read as zero-based column positions; with key 1, the
	 * row [a, b, c] becomes [a, c].
	 */
	public static ArrayList<ArrayList<Object>> copyRowsExcludingColumns(
			ArrayList<ArrayList<String>> rows, HashMap<Integer, Integer> excludedFields) {
		ArrayList<ArrayList<Object>> r = new ArrayList<ArrayList<Object>>();
		for(ArrayList<String> r1: rows){
			ArrayList<Object> r2 = new ArrayList<Object>();
			r.add(r2);
			Integer index = 0;
			for(String s: r1){				
				if(! excludedFields.containsKey(index)) {
					r2.add(s);
				}
				index = index+1;
			}			
		}
		return r;
	}
	

	
	/**
	 * An n of zero or less adds nothing; otherwise the same object reference is added n times.
	 */
	public static void addRepeated(ArrayList<Object> list, Object o, Integer n) {
		Integer i=0;
		while(i < n){
			list.add(o);
			i = i+1;
		}				
	}
	public static int indexOfOrMinusOne(ArrayList<String> a,String s){
		int index = -1;
		if(s != null && a != null){
			for(int i = 0; i < a.size(); i++){
				if(index == -1 && a.get(i) != null && a.get(i).compareTo(s) == 0){
					index = i;
					// Setting i to the size ends the loop after the first match.
					i = a.size();
				}
			}
		}
		return index;
	}

	/**
	 * Fields are numbered from 1; with no logger, the lines go to standard output.
	 */
	public static void logFields(ArrayList<String> fields,Logger l){
		Integer fieldIndex = 1;				
		for(String s: fields){
			String logStr = "\tField Index="+fieldIndex.toString()+" Value="+s;
			if(l == null){
				System.out.println(logStr);
			} else {
				l.info(logStr);
			}
			fieldIndex = fieldIndex + 1;
		}					
	}

	public static void logRows(Logger l,ArrayList<ArrayList<String>> rows){
		Integer lineIndex = 1;				
		for(ArrayList<String>fields: rows){
			String logStr = "Line Index="+lineIndex.toString();
			if(l == null){
				System.out.println(logStr);
			} else {
				l.info(logStr);
			}
			logFields(fields,l);
			lineIndex = lineIndex + 1;
		}					
	}

	public static ArrayList<String> addAllTo(ArrayList<String> list,
			ArrayList<String> out) {
		for(String b: list){
			out.add(b);
		}	
		return out;
	}

	
	public static String joinWithCommas(ArrayList<String> a) {
		StringBuffer comma = new StringBuffer();
		for(String b: a){
			// Each entry is followed by a comma and the last comma is cut off: [a, b] gives "a,b",
			// and an empty list gives "".
			comma.append(b+",");
		}
		if(comma.length() == 0) return "";
		return comma.substring(0,comma.length()-1);
	}

	public static String lookupValue(ArrayList<ArrayList<String>> a, String b) {
		String r = null;
		Boolean found = false;
		if(a == null) return r;
		for(ArrayList<String> c: a){
			// The key match ignores case and the first matching row wins; rows with fewer than two
			// entries are skipped.
			if(!found && c.size() > 1 && c.get(0).compareToIgnoreCase(b) == 0){
				r = c.get(1);
				found = true;
			}
		}
		return r;
	}

	public static ArrayList<String> sortedCopy(ArrayList<String> a) {
		ArrayList<String> b = new ArrayList<String>();
		String c[] = new String[a.size()];
		c = a.toArray(c);
		Arrays.sort(c);
		for(String d: c){ 
			b.add(d);
		}
		return b;
	}

	public static ArrayList<File> sortedFiles(ArrayList<File> a) {
		ArrayList<File> b = new ArrayList<File>();
		String s2[] = new String[a.size()];
		Integer i1 = 0;		
		for(File c: a){
			// Files are sorted by their absolute path text and rebuilt from those paths, so the
			// result holds new File objects.
			s2[i1] = c.getAbsolutePath();
			i1++;
		}
		Arrays.sort(s2);
		for(String c: s2){
			b.add(new File(c));
		}
		return b;
	}


	public static ArrayList<String> sortedKeys(HashMap<String, Object> a) {
    	ArrayList<String> list = new ArrayList<String>();
    	String strArry[] = new String[a.size()];
		Integer cursorPos = 0;			
		for(String s: a.keySet()){
			strArry[cursorPos] = s;
			cursorPos += 1;		
		}
		// HashMap keys come in no set order, so sorting makes the result repeatable.
		Arrays.sort(strArry);
		for(String s: strArry){ 
			list.add(s);
		}
    	return list;		
	}

	public static String findEqual(ArrayList<String> a, String s) {
		String r = null;
		if(s!=null){
			for(String b: a){ 
				if(r==null && b!=null && b.compareTo(s)==0){
					r = b;
				}
			}	
		}
		return r;
	}


	public static void removeValue(ArrayList<String> a, String s) {
		String q = findEqual(a,s);
		if(q != null){
			// ArrayList.remove(Object) removes only the first equal entry, so any later duplicates
			// stay.
			a.remove(q);
		}
	}


	public static ArrayList<String> copyList(ArrayList<String> a) {		
		ArrayList<String> b = new ArrayList<String>();
		for(String c: a){
			b.add(c);
		}		
		return b;		
	}

	public static ArrayList<ArrayList<String>> copyTable(ArrayList<ArrayList<String>> a) {
		ArrayList<ArrayList<String>> b = new ArrayList<ArrayList<String>>();
		// Each row gets a new list, but the String entries are shared, since strings cannot
		// change.
		for(ArrayList<String> c: a){
			b.add(copyList(c));		
		}		
		return b;
	}

	public static ArrayList<String> keyList(HashMap<String, Object> a) {
		ArrayList<String> keys = new ArrayList<String>();
		for(String b: a.keySet()){
			keys.add(b);
		}
		return keys;
	}

	
}
