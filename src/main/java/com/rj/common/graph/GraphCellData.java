/*
 * Holds the attributes of one map cell, a node or a link, kept as the user object of a jgraph cell
 * and read back by GraphMouseListener. toString chooses the shown label from the owning MapGraph's
 * enabled and dirty flags, and plainText clears both flags briefly to get the label regardless.
 * differs compares incoming values with the stored ones, update overwrites them, and key builds an
 * identity string from type, endpoints and label. Null source and target ids are stored as empty
 * strings in both the constructor and update.
 */
package com.rj.common.graph;

public class GraphCellData  {
		  /**
		   * Shared with every cell of the same MapGraph; its enabled and dirty flags decide what
		   * toString returns.
		   */
		  MapGraph view;
			public 	 String graphName;
					public		 String label;
					String		 labelOverride;
					String 		 type;
					String		 sourceId;
					String		 targetId;
					String		 shape;
					String		 fillColor;
					String		 borderColor;
					String 		 tooltip;
					String 		 description;
					Boolean		 collapsed;
					public Integer		 posX;
					public Integer		 posY;
										
				  	public GraphCellData(MapGraph view, String graphName, String label, String labelOverride,
				  			String type, String sourceId, String targetId, String shape, String fillColor,
				  			String borderColor, String tooltip, String description, Boolean collapsed,
				  			Integer posX, Integer posY) {
				  		this.view=view;
				  		this.graphName = graphName;
				  		this.label = label;
				  		this.labelOverride = labelOverride;
				  		this.type = type;
				  		// Empty strings instead of null keep key() from containing the text null
				  		// and let differs call compareToIgnoreCase on these fields.
				  		if (sourceId==null) { sourceId=""; }
				  		this.sourceId = sourceId;
				  		if (targetId==null) { targetId=""; }
				  		this.targetId = targetId;
				  		this.shape = shape;
				  		this.fillColor = fillColor;
				  		this.borderColor = borderColor;
				  		this.tooltip = tooltip;
				  		this.description = description;
				  		this.collapsed = collapsed;
				  		this.posX = posX;
				  		this.posY = posY;
				  	}
					  
				  	/**
				  	 * Link cells show a label only while view.enabled is false, other cells only
				  	 * while view.dirty is false; otherwise the result is empty. labelOverride wins
				  	 * unless it is null or the literal text null, e.g. type link, override null,
				  	 * label A gives A. The type test ignores case, and a null type throws
				  	 * NullPointerException.
				  	 */
				  	public String toString() {
				  		String result="";
				  		if (this.type.compareToIgnoreCase("Link")==0) {
				  			if (!view.enabled) { 
				  				result=this.label;
				  				if (this.labelOverride!=null && (this.labelOverride.compareTo("null")!=0) ) { result=this.labelOverride;	}
				  			}
				  		}
				  		else {
				  			if (!view.dirty) { 
				  				result=this.label;
				  				if (this.labelOverride!=null && this.labelOverride.compareTo("null")!=0) { result=this.labelOverride;	}
				  			}
				  		}
				  		return result;
				  	}
					 
				  	/**
				  	 * Both flags are restored after toString, so the view's enabled and dirty
				  	 * values are the same before and after this call.
				  	 */
				  	public String plainText() {
				  		String result="";
				  		Boolean saveEnabled=view.enabled;
				  		Boolean saveDirty=view.dirty;
				  		view.enabled=false;
				  		view.dirty=false;
				  		result=this.toString();
				  		view.enabled=saveEnabled;
				  		view.dirty=saveDirty;
				  		return result;	  		
				  	}
				  	
				  	public void update(String graphName, String label, String labelOverride,
				  			String type, String sourceId, String targetId, String shape, String fillColor,
				  			String borderColor, String tooltip, String description, Boolean collapsed,
				  			Integer posX, Integer posY) {
				  		this.graphName = graphName;
				  		this.label = label;
				  		this.labelOverride = labelOverride;
				  		this.type = type;
				  		if (sourceId==null) { sourceId=""; }
				  		this.sourceId = sourceId;
				  		if (targetId==null) { targetId=""; }
				  		this.targetId = targetId;
				  		this.shape = shape;
				  		this.fillColor = fillColor;
				  		this.borderColor = borderColor;
				  		this.tooltip = tooltip;
				  		this.description = description;
				  		this.collapsed = collapsed;
				  		this.posX = posX;
				  		this.posY = posY;
				  	}			  	
				  	
				  	/**
				  	 * Checking stops at the first difference. Strings are compared ignoring case,
				  	 * so Box and box count as equal, and a null argument for any string other than
				  	 * sourceId or targetId throws NullPointerException. collapsed is compared with
				  	 * != on Boolean objects, that is by reference, while posX and posY are
				  	 * compared by value.
				  	 */
				  	public Boolean differs(String graphName, String label, String labelOverride,
				  			String type, String sourceId, String targetId, String shape, String fillColor,
				  			String borderColor, String tooltip, String description, Boolean collapsed,
				  			Integer posX, Integer posY) {
				  		Boolean result=false;
				  	 	if (!result && this.graphName.compareToIgnoreCase(graphName)!=0) { result=true; }
				  	 	if (!result && this.label.compareToIgnoreCase(label)!=0) { result=true; }
				  	 	if (!result && this.labelOverride.compareToIgnoreCase(labelOverride)!=0) { result=true; }
				  	 	if (!result && this.type.compareToIgnoreCase(type)!=0) { result=true; }
				  		if (sourceId==null) { sourceId=""; }
				  		if (!result && this.sourceId.compareToIgnoreCase(sourceId)!=0) { result=true; }
				  		if (targetId==null) { targetId=""; }
				  		if (!result && this.targetId.compareToIgnoreCase(targetId)!=0) { result=true; }
				  	 	if (!result && this.shape.compareToIgnoreCase(shape)!=0) { result=true; }
				  		if (!result && this.fillColor.compareToIgnoreCase(fillColor)!=0) { result=true; }
				  		if (!result && this.borderColor.compareToIgnoreCase(borderColor)!=0) { result=true; }
				  		if (!result && this.tooltip.compareToIgnoreCase(tooltip)!=0) { result=true; }
				  		if (!result && this.description.compareToIgnoreCase(description)!=0) { result=true; }
				  		if (!result && this.collapsed!=collapsed) { result=true; }
				  		if (!result && this.posX.compareTo(posX)!=0) { result=true; }
				  		if (!result && this.posY.compareTo(posY)!=0) { result=true; }
				  		return result;
				  	}	
				  	
				  	/**
				  	 * Joins type, sourceId, targetId and label with colons, e.g. Link:n1:n2:calls;
				  	 * labelOverride takes no part.
				  	 */
				  	public String key() {
				  		return this.type+":"+this.sourceId+":"+this.targetId+":"+this.label; 
				  	}
} //ENDCLASS
