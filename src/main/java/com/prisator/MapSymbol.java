/*
 * A map symbol record kept in step with the tblMapSymbols table through its owning SymbolMap,
 * whose connection, logger and uuid indexes it uses and updates. saveChanges compares each new
 * value with the held one, collects changed columns (all of them for a symbol not yet indexed) as
 * SQL literals, and issues one UPDATE or INSERT. refreshState re-saves with a new state.
 * applyStateValue then turns that state into numbers and a color through a ColorRangeMap, and
 * updateParentAverage pushes an average of child values up the parent chain.
 */
package com.prisator;

import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;
import com.rj.common.mapping.generator.ColorRangeMap;

import java.util.HashMap;
import java.util.Iterator;

public class MapSymbol {
	/**
	 * Owning map; its connection, logger and the symbolsByUuid, childUuidsByParent and
	 * symbolsByOwnerKey indexes are used by saving, deleting and state propagation, so it must be
	 * set before those calls.
	 */
	public SymbolMap owner;
	public String uuid;
	public String parentUuid;
	public String viewGeneratorUuid;
	public String symbolGeneratorUuid;
	public String name;
	/**
	 * Written to strType only when a new row is inserted; loadFromRecord replaces it with the
	 * stored value.
	 */
	public String type = "Symbol";
	public String symbolType;
	public String symbolSubType;
	public String description;
	public String label;
	public String state;
	public String iconName;
	/**
	 * Times are whole seconds since the epoch, cast to int.
	 */
	public Integer lastUpdateTime;
	public Integer lastStateChangeTime;
	public String backgroundImage;
	public String layout;
	public String userData;
	public String colorSource;
	public Integer weight;
	public Integer xPos;
	public Integer yPos;
	public Integer deleted;
	/**
	 * Set from the state by applyStateValue, or for a parent without its own state, from its
	 * children's average in updateParentAverage.
	 */
	public Double weightedState = null;
    /**
     * Unweighted numeric value of the state; the parent average prefers it over weightedState.
     */
    public Double stateNumericValue = null;
    /**
     * Color name last chosen from a ColorRangeMap; updateParentAverage compares against it to
     * detect a change.
     */
    public String stateColor = "White";
    
	/**
	 * Leaves owner null, so owner must be assigned before any method that uses it.
	 */
	public MapSymbol() {}	
    	
	public MapSymbol(SymbolMap owner) {
		this.owner = owner;
	}

	public MapSymbol(SymbolMap owner, QueryResult row) {
		this.owner = owner;
		loadFromRecord(row);
	}

	public MapSymbol(SymbolMap owner, String strUuid, String parentUuid, String viewGeneratorUuid,
					 String symbolGeneratorUuid, String name, String symbolType, String symbolSubType, 
					 String description, String label, String state, String iconName, Integer lastUpdateTime, 
					 Integer lastStateChangeTime, String backgroundImage, String layout, String userData,
					 String colorSource, Integer weight, Integer xPos, Integer yPos) {
		this.owner = owner;
		this.uuid = strUuid;
		this.parentUuid = parentUuid;
		this.viewGeneratorUuid = viewGeneratorUuid;
		this.symbolGeneratorUuid = symbolGeneratorUuid;
		this.name = name;
		this.symbolType = symbolType;
		this.symbolSubType = symbolSubType;
		this.description = description;
		this.label = label;
		this.state = state;
		this.iconName = iconName;
		this.lastUpdateTime = lastUpdateTime;
		this.lastStateChangeTime = lastStateChangeTime;
		this.backgroundImage = backgroundImage;
		this.layout = layout;
		this.userData = userData;
		this.colorSource = colorSource;
		this.weight = weight;
		this.xPos = xPos;
		this.yPos = yPos;
	}
	
	
	/**
	 * Copies every column of the row, including strType and fDelete, into the matching fields.
	 */
	public void loadFromRecord(QueryResult row) {
		uuid = row.getString("strUUID");
		parentUuid = row.getString("strParentUUID");
		viewGeneratorUuid = row.getString("strViewGeneratorUUID");
		symbolGeneratorUuid = row.getString("strSymbolGeneratorUUID");
		name = row.getString("strName");
		type = row.getString("strType");
		symbolType = row.getString("strSymbolType");
		symbolSubType = row.getString("strSymbolSubType");
		state = row.getString("strState");
		description = row.getString("strDescription");
		label = row.getString("strLabel");
		iconName = row.getString("strIconName");
		backgroundImage = row.getString("strBackgroundImage");
		layout = row.getString("strLayout");
		userData = row.getString("strUserData");
		colorSource = row.getString("strColorSource");
		lastUpdateTime = row.getInt("nLastUpdateTime");
		lastStateChangeTime = row.getInt("nLastStateChangeTime");
		weight = row.getInt("nWeight");
		xPos = row.getInt("nXpos");
		yPos = row.getInt("nYpos");
		deleted = row.getInt("fDelete");
	}
	
	
	/**
	 * Answers from the owner's in-memory symbolsByUuid index without a query, so a row the index
	 * doesn't know about counts as new.
	 */
	public Boolean existsInDatabase() {
		return owner.symbolsByUuid.containsKey(uuid);
	}
	
	/**
	 * Uses a fresh empty value map, so lastUpdateTime only changes when some non-state value
	 * differs.
	 */
	public void save(String strUuid, String strParentUuid, String strViewGeneratorUuid, String strSymbolGeneratorUuid, 
					String strName, String strSymbolType, String strSymbolSubType, String strDescription, String strLabel,
					String strState, String strIconName, String strBackgroundImage, String strLayout, String strUserData,
					String strColorSource, Integer nWeight, Integer nXpos, Integer nYpos) 
	{
		HashMap<String, String> values;
		values = new HashMap<String, String>();
		saveChanges(values, strUuid, strParentUuid, strViewGeneratorUuid, strSymbolGeneratorUuid, strName, strSymbolType,
						strSymbolSubType, strDescription, strLabel, strState, strIconName, strBackgroundImage, 
						strLayout, strUserData, strColorSource, nWeight, nXpos, nYpos);		
	}
	
	
	/**
	 * Compares each argument with the held field; on a difference, or for a symbol not yet
	 * indexed, it takes the new value and adds the column as an SQL literal to values. State goes
	 * to a separate map that is merged in before the single UPDATE or INSERT. A non-empty values
	 * map on entry forces a new lastUpdateTime, and its entries are written too.
	 */
	public void saveChanges(HashMap<String, String> values, String strUuid, String strParentUuid, String strViewGeneratorUuid,
						    String strSymbolGeneratorUuid, String strName, String strSymbolType, String strSymbolSubType,
						    String strDescription, String strLabel, String strState, String strIconName, 
						    String strBackgroundImage, String strLayout, String strUserData, String strColorSource, 
						    Integer nWeight, Integer nXpos, Integer nYpos)
	{
		String sql = null;
		
		Boolean bolUpdateAll = false;
		Boolean bolSetNewState = false;
		HashMap<String, String> hshStateValues = new HashMap<String, String>();
		
		if (values.size() > 0) {
			bolUpdateAll = true;
		}
		
		Boolean bolExists = existsInDatabase();
		String strOldUuid = uuid;
		// existsInDatabase runs before this put; in the other order a new symbol would look
		// indexed and get an UPDATE instead of an INSERT.
		owner.symbolsByUuid.put(strUuid, this);
		
		if (bolExists == false || !(StringUtils.sameText(uuid, strUuid))) {
			uuid = strUuid;
			bolUpdateAll = true;
			values.put("strUUID", sqlString(uuid)); 				
		}
		if (bolExists == false || !(StringUtils.sameText(parentUuid, strParentUuid))) {
			parentUuid = strParentUuid;
			bolUpdateAll = true;
			values.put("strParentUUID", sqlString(parentUuid));	 
		}		
		if (bolExists == false || !(StringUtils.sameText(viewGeneratorUuid, strViewGeneratorUuid))) {
			viewGeneratorUuid = strViewGeneratorUuid;
			bolUpdateAll = true;			
			values.put("strViewGeneratorUUID", sqlString(viewGeneratorUuid));	 
		}
		if (bolExists == false || !(StringUtils.sameText(symbolGeneratorUuid, strSymbolGeneratorUuid))) {
			symbolGeneratorUuid = strSymbolGeneratorUuid;
			bolUpdateAll = true;
			values.put("strSymbolGeneratorUUID", sqlString(symbolGeneratorUuid));				
		}
		if (bolExists == false || !(StringUtils.sameText(name, strName))) {
			name = strName;
			bolUpdateAll = true;	
			values.put("strName", sqlString(name));				
		}

		if (bolExists == false || !(StringUtils.sameText(symbolType, strSymbolType))) {
			symbolType = strSymbolType;
			bolUpdateAll = true;
			values.put("strSymbolType", sqlString(symbolType));					
		}
		if (bolExists == false || !(StringUtils.sameText(symbolSubType, strSymbolSubType))) {
			symbolSubType = strSymbolSubType;
			bolUpdateAll = true;
			values.put("strSymbolSubType", sqlString(symbolSubType));					
		}
		if (bolExists == false || !(StringUtils.sameText(description, strDescription))) {
			description = strDescription;
			bolUpdateAll = true;	
			values.put("strDescription", sqlString(description));				
		}

		if (bolExists == false || !(StringUtils.sameText(label, strLabel))) {
			label = strLabel;
			bolUpdateAll = true;	
			values.put("strLabel", sqlString(label));				
		}		
		// A state change sets bolSetNewState instead of bolUpdateAll, so it moves
		// lastStateChangeTime but not lastUpdateTime.
		if (bolExists == false || !(StringUtils.sameText(state, strState))) {
			state = strState;
			bolSetNewState = true;
			hshStateValues.put("strState", sqlString(state));				
		}
		if (bolExists == false || !(StringUtils.sameText(iconName, strIconName))) {
			iconName = strIconName;
			bolUpdateAll = true;
			values.put("strIconName", sqlString(iconName));					
		}
		if (bolExists == false || !(StringUtils.sameText(backgroundImage, strBackgroundImage))) {
			backgroundImage = strBackgroundImage;
			bolUpdateAll = true;	
			values.put("strBackgroundImage", sqlString(backgroundImage));				
		}
		if (bolExists == false || !(StringUtils.sameText(layout, strLayout))) {
			layout = strLayout;
			bolUpdateAll = true;
			values.put("strLayout", sqlString(layout));					
		}
		if (bolExists == false || !(StringUtils.sameText(userData, strUserData))) {
			userData = strUserData;
			bolUpdateAll = true;
			values.put("strUserData", sqlString(userData));					
		}

		if (bolExists == false || !(StringUtils.sameText(colorSource, strColorSource))) {
			colorSource = strColorSource;
			bolUpdateAll = true;
			values.put("strColorSource", sqlString(colorSource));					
			
			// Without an explicit state, derive it from the monitored object's status
			if (bolSetNewState == false && (strColorSource != null && !StringUtils.isBlank(strColorSource))) {			
				// Runs only when colorSource itself changed and no explicit state differed; a null
				// lookup result leaves the state as it was.
				String strStatus = lookupStatus(strColorSource);
				if (strStatus != null) {
					state = strStatus;
					bolSetNewState = true;
					hshStateValues.put("strState", sqlString(state));
				}
			}
		}
		// Integer columns are written as plain digits, or as null when the new value is null.
		if (bolExists == false || !(NumberUtils.equalIntegers(weight, nWeight))) {
			weight = nWeight;
			bolUpdateAll = true;	
			if (weight != null) {
				values.put("nWeight", weight.toString());				
			} else {
				values.put("nWeight", null);								
			}
		}
		if (bolExists == false || !(NumberUtils.equalIntegers(xPos, nXpos))) {
			xPos = nXpos;
			bolUpdateAll = true;
			if (xPos != null) {
				values.put("nXpos", xPos.toString());					
			} else {
				values.put("nXpos", null);								
			}
		}
		if (bolExists == false || !(NumberUtils.equalIntegers(yPos, nYpos))) {
			yPos = nYpos;
			bolUpdateAll = true;	
			if (yPos != null) {
				values.put("nYpos", yPos.toString());	
			} else {
				values.put("nYpos", null);								
			}
		}

		if (bolUpdateAll) {
			// Milliseconds divided by 1000, e.g. 12345678 ms becomes 12345.
			lastUpdateTime = (int) (System.currentTimeMillis() / 1000);
			values.put("nLastUpdateTime", lastUpdateTime.toString());
		}
		if (bolSetNewState) {
			lastStateChangeTime = (int) (System.currentTimeMillis() / 1000);
			hshStateValues.put("nLastStateChangeTime", lastStateChangeTime.toString());
		}
		
		// Every save writes fDelete as 0, clearing any delete mark on the row.
		values.put("fDelete", "0");
		
		// State changes are written together with the other values
		if (bolSetNewState) {
			Iterator<String> it = hshStateValues.keySet().iterator();
			while(it.hasNext()) {
				String key = it.next();
				values.put(key, hshStateValues.get(key));
			}
			bolSetNewState = false;
		}
		
		
		if (bolExists) {
			// The WHERE clause uses strOldUuid, so the row is found even when this call changed
			// uuid, and the update renames it.
			sql = SqlHelper.buildUpdateSql("tblMapSymbols", values, "strUUID = " + sqlString(strOldUuid));			
		} else {
			// strType is only written on insert; updates never change it.
			values.put("strType", sqlString(type));
			sql = SqlHelper.buildInsertSql("tblMapSymbols", values);
		}
		
		SqlHelper.executeQuery(owner.connection, sql, SqlHelper.QueryKind.NonQuery);
		owner.logger.finest("Update Symbol information:" + sql);

		if (bolSetNewState) {
			if (bolExists) {
				sql = SqlHelper.buildUpdateSql("tblMapSymbols", hshStateValues, "strUUID = " + sqlString(uuid));			
			}
			SqlHelper.executeQuery(owner.connection, sql, SqlHelper.QueryKind.NonQuery);
			owner.logger.finest("Update Symbol state:" + sql);
		}
	}
	
	
	/**
	 * Maps a monitored object's status to a symbol state: Down in any letter case gives Severe,
	 * any other status gives Normal. A non-numeric id is never queried and, like an id with no
	 * row, gives null.
	 */
	public String lookupStatus(String strObjectId) {
		String strResult = null;
		
		// The id is concatenated unquoted, so only ids passing StringUtils.isNumeric reach the
		// SQL.
		if (StringUtils.isNumeric(strObjectId)) {
			String sql = "SELECT strStatus FROM tblMonitoringStatus WHERE nObjectId = " + strObjectId;
			QueryResult row = SqlHelper.executeQuery(owner.connection, sql, SqlHelper.QueryKind.Query);
			if (row.next()) {
				String strStatus = row.getString("strStatus");
								
				strResult = "Normal";
				if (strStatus.compareToIgnoreCase("Down") == 0) {
					strResult = "Severe";
				}
			}
		}
		
		return strResult;
	}
	
	/**
	 * Quotes a value as an SQL string literal by doubling embedded quotes, e.g. it's becomes
	 * 'it''s'. A null becomes the text 'null' through String.valueOf, which is why toString and
	 * updateParentAverage treat the word null like a missing value.
	 */
	private static String sqlString(String value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}
	
	/**
	 * Shows the label, falling back to name when label is null or the literal text null.
	 */
	@Override
	public String toString() {
		String strCaption = name;
		if (label != null && label.compareTo("null") != 0) {
			strCaption = label;
		}
		return strCaption;
	}
	
	/**
	 * Joins the view generator uuid and uuid with a colon, e.g. v1 and s7 give v1:s7; a null part
	 * appears as the word null.
	 */
	public String getKey() {
		return viewGeneratorUuid + ":" + uuid;
	}
	
	
	/**
	 * Removes the row, then the owner's indexes. A parent whose child map becomes empty is dropped
	 * from childUuidsByParent.
	 */
	public void delete() {
		String sql = "DELETE FROM tblMapSymbols WHERE strUUID = " + sqlString(uuid);
		SqlHelper.executeQuery(owner.connection, sql, SqlHelper.QueryKind.NonQuery);

		owner.symbolsByUuid.remove(uuid);
		HashMap<String, Integer> sblMapSymbols;
		sblMapSymbols =  owner.childUuidsByParent.get(parentUuid);
		if (sblMapSymbols != null) {
			sblMapSymbols.remove(uuid);
			if (sblMapSymbols.size() == 0) {
				owner.childUuidsByParent.remove(parentUuid);
			}
		}
		// symbolsByOwnerKey is keyed by the symbol generator uuid, not by the parent.
		if (owner.symbolsByOwnerKey.containsKey(symbolGeneratorUuid)) {
			owner.symbolsByOwnerKey.get(symbolGeneratorUuid).remove(uuid);
		}
	}
	
	
	/**
	 * Saves the symbol with a new state and every other value kept, then recomputes its numbers
	 * and color and pushes the change up to its parents. Propagate stores no explicit state, which
	 * updateParentAverage treats as marking a symbol whose value comes from its children.
	 */
	public void refreshState(String strState, ColorRangeMap colorRangeMap) {
		if (strState.compareToIgnoreCase("Propagate") == 0) {
			strState = null;
		}
		HashMap<String, String> values;
		values = new HashMap<String, String>();	
		saveChanges(values, uuid, parentUuid, viewGeneratorUuid, symbolGeneratorUuid, name, symbolType,
				symbolSubType, description, label, strState, iconName, backgroundImage, 
				layout, userData, colorSource, weight, xPos, yPos);		
		Double oldState = weightedState;
		// applyStateValue must come first, because the parent average reads this symbol's fresh
		// stateNumericValue and weightedState.
		applyStateValue(colorRangeMap);
		updateParentAverage(colorRangeMap);
		lastStateChangeTime = (int) (System.currentTimeMillis() / 1000);		
	}
	

	/**
	 * A state found in the color ranges gives its range's minValue as stateNumericValue, that
	 * value times the weight as weightedState, and the color for the value. An unknown state
	 * leaves both numbers null, so parents skip this symbol when averaging, and the old color
	 * stays.
	 */
	public void applyStateValue(ColorRangeMap colorRangeMap) {
		Double dblWeight = 1.0;
		// Weight is stored in thousandths
		if (weight != null) {
			// E.g. weight 500 gives 0.5, so a range minValue of 4.0 yields weightedState 2.0; with
			// no weight the factor is 1.0.
			dblWeight = (double) weight / 1000;
		}
		weightedState = null;
		stateNumericValue = null;
		if (colorRangeMap.ranges.containsKey(state)) {
			stateNumericValue = colorRangeMap.ranges.get(state).minValue;
			owner.logger.info("zzzzzzzzzsetStateNumericValueAndColor" + name + "::m_dblWeightedState before::" + weightedState);
			weightedState = dblWeight * colorRangeMap.ranges.get(state).minValue;
			owner.logger.info("zzzzzzzzzsetStateNumericValueAndColor" + name + "::m_dblWeightedState after::" + weightedState);			
			stateColor = colorRangeMap.colorFor(stateNumericValue);
		} else {
			owner.logger.finer("Symbol::setStateNumericValueAndColor:: state:" + this.state +
						" for symbol with name:" + this.name + " was not found.");
		}		
	}

	/**
	 * Sets the parent's weightedState to the plain average over its children. When the parent's
	 * color for that average differs from its stored color, the parent's color and
	 * lastStateChangeTime are updated.
	 */
	public void updateParentAverage(ColorRangeMap colorRangeMap) {
		MapSymbol parentSymbol = owner.symbolsByUuid.get(parentUuid);
		if (parentSymbol != null) {
			// Only parents without an own state take the average of their children
			if (parentSymbol.state == null || parentSymbol.state.compareToIgnoreCase("null") == 0) {
				String oldColor = parentSymbol.stateColor;
				Double tempAvg = 0.0;
				Integer nCount = 0;
				
				// The parent must have a child map, and every child uuid must be in symbolsByUuid.
				HashMap<String, Integer> hshMap = owner.childUuidsByParent.get(parentUuid);
				Iterator<String> it = hshMap.keySet().iterator();
				while (it.hasNext()) {
					MapSymbol sym = owner.symbolsByUuid.get(it.next());
					
					// A child counts when it has either number, and stateNumericValue is used when
					// present; e.g. values 1.0 and 3.0 plus a child with neither give 4.0 / 2 =
					// 2.0.
					if (sym.stateNumericValue != null || sym.weightedState != null) {
						nCount++;
						if (sym.stateNumericValue != null) {
							tempAvg += sym.stateNumericValue;						
						} else {
							tempAvg += sym.weightedState;							
						}						
					}
				}
				// With no counted child the parent keeps its previous weightedState.
				if (nCount != 0) {
					parentSymbol.weightedState = tempAvg / nCount;					
				}
				// Continues one level up; the walk ends at a symbol with no indexed parent or
				// whose parent has its own state.
				parentSymbol.updateParentAverage(colorRangeMap);
				
				if (oldColor.compareToIgnoreCase(colorRangeMap.colorFor(parentSymbol.weightedState)) != 0) {
					parentSymbol.lastStateChangeTime = (int) (System.currentTimeMillis() / 1000);
					parentSymbol.stateColor = colorRangeMap.colorFor(parentSymbol.weightedState);
				}			
			}
		}
	}
	
	
}
