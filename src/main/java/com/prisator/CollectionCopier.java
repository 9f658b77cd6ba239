package com.prisator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * Collection copier objects to allow shallow copying of collections into
 * new objects
 *
 */
public class CollectionCopier {

  /**
   * Copies array list
   * @param in the original list
   * @return the new array list
   */
  static public ArrayList copyArrayList(final ArrayList in) {
    ArrayList ret = new ArrayList(in.size());
    for (Object m : in) {
      ret.add(m);
    }
    return ret;
  }

  /**
   * Copies linked list
   * @param in the original list
   * @return the new linked list
   */
  static public LinkedList copyLinkedList(final LinkedList in) {
    LinkedList ret = new LinkedList();
    for (Object m : in) {
      ret.add(m);
    }
    return ret;
  }

  /**
   * Copies hash map into the new hash map
   * @param in the original hash map
   * @return the new hash map
   */
  static public HashMap copyHashMap(final HashMap in) {
    HashMap ret = new HashMap();
    for (Object s : in.keySet()) {
      Object v = in.get(s);
      ret.put(s, v);
    }
    return ret;
  }

  /**
   * Copies hash set into the new hash set
   * @param in the original hash set
   * @return the new hash set
   */
  static public HashSet copyHashSet(final HashSet in) {
    HashSet ret = new HashSet();
    for (Object s : in) {
      ret.add(s);
    }
    return ret;
  }
}
