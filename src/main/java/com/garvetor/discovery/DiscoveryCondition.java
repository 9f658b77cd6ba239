package com.garvetor.discovery;

import com.prisator.StringUtils;
import com.rj.common.xmlparser.Document;

import java.util.HashMap;
import java.util.UUID;

/**
 * Base for conditions. Subclasses supply evaluate, toMap and copyCondition.
 */
public abstract class DiscoveryCondition implements ItemDescriptor {
	//The unique id of this condition.
	public String id=null;
	public abstract Boolean evaluate();
	/**
	 * The areas below are repeated in generic 
	 * form so we can serialize both any field
	 * and write the field itself back into
	 * an Xml -if/when needed.
	 */
	Document config=null;
	DiscoveryItem parentItem=null;
	public String name=null;
	public String method=null;
	public DiscoveryCondition(){
		//Constructor - defaults to all below being null.
	}
	public DiscoveryCondition(Document config,DiscoveryItem parentItem){
		this.parentItem=parentItem;
		this.config=config;
		// A random id is assigned here, and load replaces it with strId when the document has one.
		id=UUID.randomUUID().toString();
	}
	public void load(){
		//Generic load for all
		id=this.config.getValue("strId",id);
		this.name=this.config.getValue("strName",(String)null);
		// The method defaults to Fields_Compare.
		this.method=this.config.getValue("strMethod","Fields_Compare");
		return;
	}//end of load
	public String toXml(){
		String s="";
		if(method==null) method="";
		s+="\t\t<strId>"+StringUtils.escapeXml(id)+"</strId>\n";
		if(name!=null) s+="\t\t<strName>"+StringUtils.escapeXml(name)+"</strName>\n";
		s+="\t\t<strMethod>"+StringUtils.escapeXml(method)+"</strMethod>\n";
		return s;
	}
	public void fromMap(java.util.HashMap<String,String> dataMap){
		/**
		 * Conditions are keyed by name in the parent item - a changed
		 * name is re-keyed there
		 */
		if(this.name==null||this.name.compareTo(dataMap.get("strName"))!=0)
		{
			String oldName=name;
			this.name=dataMap.get("strName");
			//Make sure parent item legacy info is wiped by removal of a previous name key
			if(parentItem!=null &&oldName!=null)
			{
				parentItem.conditions.remove(oldName);
				parentItem.conditions.put(this.name, this);
			}
		}
		this.method=dataMap.get("strMethod");
	}
	public abstract java.util.HashMap<String, String> toMap();

	public java.util.HashMap<String, String> toMapInto(java.util.HashMap<String,String> targetMap){
			// Only the name and method are written. The id is left out.
			targetMap.put("strName", this.name);
			targetMap.put("strMethod", this.method);
			return targetMap;
		}
	public abstract DiscoveryCondition copyCondition();
	@Override
	public String getTitle() {
		return id;
	}
	@Override
	public String getDescription() {
		return "DiscoveryCondition";
	}
	@Override
	public ItemDescriptor copy() {
		return copyCondition();
	}
}//end of DiscoveryCondition
