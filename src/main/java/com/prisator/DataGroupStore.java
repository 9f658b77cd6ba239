/*
 * Keeps named groups of members in memory and writes them out as XML. Each group name maps to an
 * ordered list that allows duplicate members. addMember and addMembers create a missing group on
 * the way, while the remove methods ignore unknown names. toXml nests one Group element per name
 * under a root element named by rootName, which setName replaces and getName returns, and toString
 * returns the same text.
 */
package com.prisator;

import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

public class DataGroupStore implements DbFileRepository {
	
	/**
	 * Group order comes from the HashMap, so getGroupNames and toXml list groups in no fixed
	 * order.
	 */
	protected HashMap<String, ArrayList<Object>> groups ;
	protected String rootName = "DataGroups";
	public DataGroupStore() {
		this.groups = new HashMap<String, ArrayList<Object>>();
	}
	public Object[] getMembers(String groupName)
	{
		// The group must already exist, since an unknown name gives a null list here; the returned
		// array is a new one, so writing to it leaves the group unchanged.
		ArrayList<Object> membersList = this.groups.get(groupName);
		return membersList.toArray(new Object[membersList.size()]);
	}
	public String[] getGroupNames()
	{
		return this.groups.keySet().toArray(new String[this.groups.size()]);
	}
	public void addGroup(String groupName)
	{
		if (!this.groups.containsKey(groupName))
		    this.groups.put(groupName, new ArrayList<Object>());
	}
	public void addMembers(String groupName, Object[] members)
	{
		if (!this.groups.containsKey(groupName))
		{
			this.groups.put(groupName, new ArrayList<Object>());
		}
		for (Object memberName:members)
		{
			this.addMember(groupName,memberName);
		}
	}
	public void addMember(String groupName, Object member)
	{
		addGroup(groupName);
		this.groups.get(groupName).add(member);
	}
	public void remove(String groupName)
	{
		this.groups.remove(groupName);
	}
	public void removeMember(String groupName, Object member)
	{
		if (this.groups.get(groupName) != null)
			(this.groups.get(groupName)).remove(member);
	}
	public void removeMemberAt(String groupName, int index)
	{
		if (this.groups.get(groupName)!=null)
		   this.groups.get(groupName).remove(index);
	}
	public void clear()
	{
		this.groups.clear();
	}


    @Override
    public void store(String tableName,InputStream fileStream)
    {

    }
    @Override
    public String toXml()
    {
    	StringBuilder result = new StringBuilder("<"+this.rootName+">");
    	for (String group:this.groups.keySet())
    	{
    		result.append("\n\t<Group name=\""+group+"\">");
    		for (Object member:this.groups.get(group))
    			result.append("\n\t\t<GroupMember>"+member.toString()+"</GroupMember>");
    		result.append("\n\t</Group>");
    	}
    	result.append("\n</"+this.rootName+">");
    	return result.toString();
    }
    @Override
    public String toString()
    {
    	return toXml();
    }
	/**
	 * Renames the root element that toXml writes and getName returns.
	 */
	@Override
	public void setName(String tableName) {
		this.rootName = tableName;
		
	}
	@Override
	public void createSchema(Connection connection) {
		
	}
	@Override
	public void dropSchema(Connection connection) {
		
	}
	@Override
	public String getName() {
		return rootName;
	}
}
