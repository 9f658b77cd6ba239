/*
 * Represents a link between two symbols on a symbol map, extending MapSymbol with source and
 * target symbol ids, a directional flag and a source colour. A link can be built empty, from a
 * SymbolMap, from a query row, or from explicit values. loadFromRecord reads the link columns
 * after the base columns. update collects only the changed link columns and passes them, with the
 * shared attributes, to saveChanges. The Integer isDirectional and the Boolean directional are
 * kept in step on every path that sets them.
 */
package com.prisator;

import com.repository.common.database.QueryResult;

import java.util.HashMap;

public class DiagramLink extends MapSymbol {

	public String sourceSymbolId;
	public String targetSymbolId;
	public Integer isDirectional;
	public String sourceColor;

	/**
	 * Derived from isDirectional through BooleanConverter.isNonZero, so any code that assigns
	 * isDirectional must refresh it too.
	 */
	Boolean directional;
	
	public DiagramLink()
	{}

	public DiagramLink(SymbolMap symbolMap)
	{
		super(symbolMap);
		this.type = "Link";
	}
	
	public DiagramLink(SymbolMap symbolMap, QueryResult qr)
	{
		super(symbolMap, qr);
		this.loadFromRecord(qr);
	}
	
	public DiagramLink(SymbolMap symbolMap, String uuid, String type, String name, String symbolType, String symbolSubType, String description, String label, String stateName, String iconName, String lastUpdateTime, String lastStateChangeTime, Integer x, Integer y, String layout, String userData, String backgroundImageName, String sourceSymbolId, String targetSymbolId, Integer isDirectional, String sourceColor) {
		// sourceColor is passed to the base class and is also stored in this class's own field
		// below.
		super(symbolMap,uuid,type,name,symbolType,symbolSubType,description,label,stateName,iconName,lastUpdateTime,lastStateChangeTime,x,y,layout,userData,backgroundImageName,sourceColor,null,-1,-1);
		this.type = "Link";
		//the base class does not set these attributes
		this.sourceSymbolId = sourceSymbolId;
		this.targetSymbolId = targetSymbolId;
		this.isDirectional = isDirectional;
		directional = BooleanConverter.isNonZero(this.isDirectional);
		this.sourceColor = sourceColor;
	}
	
	@Override
	public void loadFromRecord(QueryResult qr)
	{
		super.loadFromRecord(qr);
		sourceSymbolId = qr.getString("strSourceSymbolUUID");
		targetSymbolId = qr.getString("strTargetSymbolUUID");
		isDirectional = qr.getInt("nfIsDirectional");
		// A missing nfIsDirectional value becomes 0, so directional is false and isDirectional is
		// never null after loading.
		if (isDirectional==null) isDirectional = 0;
		directional = BooleanConverter.isNonZero(isDirectional);
		sourceColor = qr.getString("strColorSource");
	}
		
	public void update(String uuid, String diagramUuid, String type, String name, String symbolType, String symbolSubType, String description, String label, String stateName, String iconName, String lastUpdateTime, String lastStateChangeTime, String layout, String userData, String sourceSymbolId, String targetSymbolId, Integer isDirectional, String sourceColor) {
		// Maps column names to ready-made SQL literal text: UUIDs are wrapped in single quotes and
		// the flag is written as a bare number. For a record not yet in the database every link
		// column is included; otherwise only columns whose value differs are included.
		HashMap<String,String> newValues = new HashMap<String,String>();
		Boolean exists = existsInDatabase();
		if (!exists || !StringUtils.sameText(this.sourceSymbolId, sourceSymbolId)) {
			this.sourceSymbolId = sourceSymbolId;
			newValues.put("strSourceSymbolUUID","'"+this.sourceSymbolId+"'");
		}
		if (!exists || !StringUtils.sameText(this.targetSymbolId, targetSymbolId)) {
			this.targetSymbolId = targetSymbolId;
			newValues.put("strTargetSymbolUUID","'"+this.targetSymbolId+"'");
		}
		if (!exists || this.isDirectional!=isDirectional) {
			this.isDirectional = isDirectional;
			directional = BooleanConverter.isNonZero(this.isDirectional);
			// isDirectional must be non-null here, because its text form is stored.
			newValues.put("nfIsDirectional",this.isDirectional.toString());
		}

		saveChanges(
				newValues,
				uuid, diagramUuid, type, name, symbolType, symbolSubType, description, label, stateName,
				iconName,
				lastUpdateTime, lastStateChangeTime,
				layout,
				userData,
				sourceColor,
				null, null, null);
	}

}
