/*
 * Loads one SymbolMap per distinct view generator UUID found in tblMapSymbols and applies state
 * colors to them. loadAll and loadViews fill the public viewGenerators map, replacing entries with
 * the same UUID. applyStates then matches each loaded map to its generator file by UUID and hands
 * the linked color map to generateAll. acquire and release form a busy flag that callers pair
 * around shared work.
 */
package com.prisator;

import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;
import com.rj.common.io.PathUtils;
import com.rj.common.mapping.generator.ColorRangeMap;
import com.rj.common.mapping.generator.StateColorMappingGenerator;
import com.rj.common.mapping.generator.ViewGeneratorFile;
import com.rj.common.mapping.generator.ViewGenerators;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import lombok.SneakyThrows;

public class MapViewManager {	
	Connection connection;
	Logger logger;
	volatile Boolean busy = false;
	public HashMap<String, SymbolMap> viewGenerators = new HashMap<String, SymbolMap>();
	public MapViewManager(Connection connection, Logger logger) {
		this.connection = connection;
		this.logger = logger;
	}
	public void loadAll(){
		this.loadViews((String)null);
	}
	public void loadViews(String viewGeneratorUuid){
		String where ="";
		// A null UUID leaves the query unfiltered; otherwise single quotes are doubled so the
		// value stays inside its literal.
		if (viewGeneratorUuid!=null){
			where = " WHERE strViewGeneratorUUID = '"+viewGeneratorUuid.replace("'", "''")+"'";
		}		
		QueryResult rs = SqlHelper.executeQuery(connection,
				"SELECT DISTINCT strViewGeneratorUUID FROM tblMapSymbols"+where,SqlHelper.QueryKind.Query);
		while (rs != null && rs.next()) {
			String viewUuid = (rs.getString("strViewGeneratorUUID"));
			SymbolMap ssm = new SymbolMap(logger, connection, viewUuid);
			viewGenerators.put(viewUuid,ssm);			
		}
	}
	public void unload(String viewGeneratorUuid) {
	}
	
	public HashMap<String, SymbolMap> getViews() {
		return viewGenerators;
	}
	@SneakyThrows
	public synchronized void acquire()
	{
		while (busy){
			Thread.sleep(100);
		}
		busy = true;
	}
	public void release()
	{
		busy = false;
	}
	/**
	 * The parameter shadows the field, so this.viewGenerators is the loaded SymbolMaps, while the
	 * argument supplies the generator files and color maps.
	 */
	public void applyStates(ViewGenerators viewGenerators)
	{			
		//Step 1.Generate all view states
		Iterator<SymbolMap> itViews = this.viewGenerators.values().iterator();
		while(itViews.hasNext()){
			SymbolMap ssm = itViews.next();
			String viewGeneratorUuid = ssm.rootSymbol.viewGeneratorUuid;
			ViewGeneratorFile vgdFile = viewGenerators.generatorsById.get(viewGeneratorUuid);
			// Loaded maps with no matching generator file are skipped.
			if (vgdFile!=null){
				StateColorMappingGenerator hiearchy = (StateColorMappingGenerator)vgdFile.rootSymbol;
				//1.a.Find state color mapping file
				ColorRangeMap srcdata = viewGenerators.mapFiles.get(PathUtils.normalizePath(hiearchy.stateColorMappingFile));					
				logger.info("views::setStates:state color file::"+PathUtils.normalizePath(hiearchy.stateColorMappingFile));
				//1.b.Generate set states for all view symbols
				ssm.generateAll(srcdata);	
			}
		}
	}
}
