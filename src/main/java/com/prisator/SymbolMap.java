/*
 * Keeps the map symbols of one view generator in three in-memory indexes: by uuid, by owner key
 * (parent uuid and symbol generator uuid, then name), and a set of child uuids per parent. One
 * constructor builds a root symbol from given values, while the other fills the indexes from
 * tblMapSymbols rows and picks a root from the "null:" owner groups. Lookups read those indexes,
 * updateSymbol saves through a MapSymbol, clearAll deletes every symbol, and generateAll applies a
 * ColorRangeMap to each symbol that has a state.
 */
package com.prisator;

import com.rj.common.mapping.generator.ColorRangeMap;
import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;
import java.sql.Connection;
import java.util.HashMap;
import java.util.logging.Logger;

public class SymbolMap {

	public HashMap<String,MapSymbol> symbolsByUuid = new HashMap<String,MapSymbol>();
	Connection connection;
	/**
	 * loadSymbols stores 1 as each value, so each inner map serves as a set of child uuids.
	 */
	public HashMap<String,HashMap<String,Integer>> childUuidsByParent = new HashMap<String,HashMap<String,Integer>>();
	
	Logger logger;
	/**
	 * The inner map is keyed by name, so a later row with the same name and owner key replaces the
	 * earlier one here but stays in symbolsByUuid.
	 */
	HashMap<String,HashMap<String,MapSymbol>> symbolsByOwnerKey = new HashMap<String,HashMap<String,MapSymbol>>();	//key=parentUuid:symbolGeneratorUuid
	/**
	 * Stays null when the loading constructor finds no owner group starting with "null:".
	 */
	public MapSymbol rootSymbol;
	
	public SymbolMap(Connection con,Logger messageLogger,String rootUuid, String generatorUuid, String symbolGeneratorUuid, String rootName, String rootSymbolName, String rootState, String rootImageUrl, String lastUpdateTime, String lastStateChangeTime, Integer sourceId, Integer sourceParamId, String sourcePath, String sourceName, String sourceUnit, String sourceLabel, Integer minValue, Integer maxValue) {
		rootSymbol = new MapSymbol(this,rootUuid,rootUuid, generatorUuid,symbolGeneratorUuid,rootName,rootSymbolName,"",rootState,rootImageUrl,lastUpdateTime,lastStateChangeTime,sourceId,sourceParamId, sourcePath, sourceName, sourceUnit, sourceLabel, null, minValue,maxValue);
		// The connection and logger are assigned after the root symbol is built, so they are still
		// null while its constructor runs.
		connection = con;
		logger = messageLogger;
	}
	
	/**
	 * Load a stored symbol map for the given view generator
	 */
	public SymbolMap(Logger messageLogger,Connection con,String generatorUuid) {
		logger = messageLogger;
		connection = con;
		// loadSymbols queries through the connection, so it must run after the connection is
		// assigned.
		loadSymbols(generatorUuid);
		if (symbolsByOwnerKey.size() > 0) {
			// A null parent uuid concatenates as "null", so generatorUuid "g1" gives the key
			// "null:g1".
			String key = "null:"+generatorUuid;
			HashMap<String,MapSymbol> rootGroup = symbolsByOwnerKey.get(key);
			if (rootGroup == null) {
				// Falls back to the first "null:" group in HashMap iteration order, which is
				// unspecified.
				for (String ownerKey : symbolsByOwnerKey.keySet()) {
					if (ownerKey.startsWith("null:")) {
						rootGroup = symbolsByOwnerKey.get(ownerKey);
						break;
					}
				}
			}
			// The root is the first value of a HashMap, so which symbol is chosen from a group of
			// several is unspecified.
			if (rootGroup != null && rootGroup.size() > 0)
				rootSymbol = rootGroup.values().toArray(new MapSymbol[0])[0];
		}
	}
	
	public void loadSymbols(String generatorUuid) {
		MapSymbol masterRootSymbol = null;
		// Single quotes are doubled for the SQL literal, and a null generatorUuid becomes the text
		// "null".
		String sql = "SELECT * FROM tblMapSymbols where strViewGeneratorUUID = '"+String.valueOf(generatorUuid).replace("'", "''")+"'";
		QueryResult qr = SqlHelper.executeQuery(connection, sql, SqlHelper.QueryKind.Query);
		while(qr.next()) {
			MapSymbol sym;
			// Rows whose strType is exactly "Symbol" become MapSymbol; every other type becomes a
			// DiagramLink.
			if (qr.getString("strType").compareTo("Symbol") == 0)
				sym = new MapSymbol(this,qr);
			else
				sym = new DiagramLink(this,qr);

			symbolsByUuid.put(sym.uuid, sym);
			
			if (!symbolsByOwnerKey.containsKey(sym.parentUuid+":"+sym.symbolGeneratorUuid))
				symbolsByOwnerKey.put(sym.parentUuid+":"+sym.symbolGeneratorUuid, new HashMap<String,MapSymbol>());
			//using name as the lookup key ensures that objects within the same parent container(parentUuid) will have unique names
			symbolsByOwnerKey.get(sym.parentUuid+":"+sym.symbolGeneratorUuid).put(sym.name,sym);
			
			// A parent uuid that is null or the text "null" in any case gets no entry in
			// childUuidsByParent.
			if (sym.parentUuid !=null && sym.parentUuid.compareToIgnoreCase("null") != 0) {
				if (!childUuidsByParent.containsKey(sym.parentUuid))
					childUuidsByParent.put(sym.parentUuid, new HashMap<String,Integer>());
				
				HashMap<String,Integer> parentChildNames = childUuidsByParent.get(sym.parentUuid);
				if(sym.parentUuid.compareTo(sym.uuid) != 0) { //make sure that a symbol is not named a child of itself
					parentChildNames.put(sym.uuid,1);
				}
			}
		}
	}
	
	public MapSymbol getSymbol(String symbolUuid) {
		return symbolsByUuid.get(symbolUuid);
	}
	
	public MapSymbol findSymbol(String parentUuid, String generatorUuid, String name) {
		MapSymbol sym = null;
		// Returns null when the owner key or the name is unknown.
		HashMap<String,MapSymbol> symbolsByOwner = symbolsByOwnerKey.get(parentUuid+":"+generatorUuid);
		if (symbolsByOwner != null)
			sym = symbolsByOwner.get(name);
		return sym;
	}
	
	public void updateSymbol(String uuid, String parentUuid, String viewGeneratorUuid, String symbolGeneratorUuid, String name, String symbolName, String state,
			String imageUrl, String updateTime, String changeTime, String sourceDid, String sourceType, String sourcePid, String sourceUnit, Integer minValue, Integer maxValue) {
		// The symbol with this uuid takes the values; an unknown uuid gets a new symbol of this map.
		MapSymbol symbol = symbolsByUuid.containsKey(uuid) ? symbolsByUuid.get(uuid) : new MapSymbol(this);
		symbol.save(uuid, parentUuid, viewGeneratorUuid, symbolGeneratorUuid, name,symbolName,"",state,imageUrl,updateTime,changeTime,sourceDid,sourceType,sourcePid,sourceUnit,null, minValue,maxValue);
	}
	
	public void clearAll() {
		//delete each symbol until none are left so that all objects will be disposed of.
		while(symbolsByUuid.size() > 0) {
			// Takes any remaining symbol; the loop ends only once each delete() call has taken its
			// symbol out of symbolsByUuid.
			MapSymbol sym = symbolsByUuid.values().toArray(new MapSymbol[0])[0];
			sym.delete();
		}
		symbolsByUuid.clear();
		childUuidsByParent.clear();
		symbolsByOwnerKey.clear();
	}
	
	public void generateAll(ColorRangeMap mapper) {
		for (MapSymbol sym : symbolsByUuid.values()) {
			// Symbols whose state is null or the text "null" are skipped.
			if (sym.state != null && sym.state.compareToIgnoreCase("null")!=0) {
				Double val = sym.stateNumericValue;
				sym.applyStateValue(mapper);
				sym.updateParentAverage(mapper);
			}
		}
	}

	
}
