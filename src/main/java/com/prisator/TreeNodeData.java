package com.prisator;

/**
 * Data of one node of a server-backed tree (the user object of its DefaultMutableTreeNode),
 * as sent by the server in an Item element: Name, strFullName, strParentName, Type, SubType, ID
 * and HaveChildren. toString gives the label the tree shows.
 */
public class TreeNodeData {
	public String name = null;
	public String fullName = null;
	public String parentName = null;
	public String type = null;
	public String subType = null;
	public String id = null;
	public Integer haveChildren = 0;

	public TreeNodeData(String name, String fullName, String parentName, String type,
			String subType, String id, Integer haveChildren) {
		this.name = name;
		this.fullName = fullName;
		this.parentName = parentName;
		this.type = type;
		this.subType = subType;
		this.id = id;
		this.haveChildren = haveChildren;
	}

	@Override
	public String toString() {
		return name;
	}
}
