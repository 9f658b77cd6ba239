/*
 * Holds one view generator: a tree of MapSymbol generators indexed by uuid in symbolsByUuid,
 * either loaded from an XML file or built new with a single View root. buildTree creates a
 * generator for each SymbolGenerator element through createSymbol, then links children to parents
 * in a second pass, so element order in the file does not matter. toXmlString writes the tree back
 * breadth first, and copyView clones it under new uuids. clearMappings marks this view's rows in
 * tblMapSymbols for deletion and then refreshes from the root. Title and description come from the
 * root symbol.
 */
package com.rj.common.mapping.generator;

import com.prisator.ApplicationException;
import com.prisator.SymbolMap;
import com.repository.common.database.SqlHelper;
import com.rj.common.io.FileTools;
import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class ViewGeneratorFile implements SymbolDescriptor
{
	
	ViewGenerators generators;
	Document document;
	XmlElement rootElement;
	String fileName;
	public MapSymbol rootSymbol;
	public File file;
	/**
	 * Keyed by uuid; a later symbol with the same uuid replaces the earlier entry.
	 */
	public HashMap<String, MapSymbol> symbolsByUuid = new HashMap<String,MapSymbol>();
	
	public SymbolMap dbWriter;
	
	public ViewGeneratorFile(ViewGenerators generators, File f)
	{
		this.generators = generators;
		file = f;
		loadFile(f);
	}
	
	/**
	 * The root's uuid is also its view and parent uuid, so it is its own parent, a case that
	 * buildTree and copyView skip when linking; nX and nY must not be null.
	 */
	public ViewGeneratorFile(ViewGenerators generators, String sUuid, String sName, String description, String sLabel, 
			String sState, String sIconName, String sBackgroundImage, String sLayout, Integer nX, Integer nY)
	{
		this.generators = generators;
		fileName = sName;
		rootSymbol = new StateColorMappingGenerator(this);
		
		HashMap<String, String> properties = new HashMap<String, String>();
		properties.put("strUUID", sUuid);
		properties.put("strViewUUID", sUuid);
		properties.put("strParentUUID", sUuid);
		properties.put("strName", sName);
		properties.put("strType", "View");
		properties.put("strState", sState);
		
		properties.put("strDescription",description);
		properties.put("strLabel",sLabel);
		properties.put("strIconName", sIconName);
		properties.put("strBackgroundImage", sBackgroundImage);
		properties.put("strLayout", sLayout);
		properties.put("nXpos", nX.toString());
		properties.put("nYpos",  nY.toString());
		properties.put("strStateColorMappingFile", generators.rootDir + "/conf/viewgenerators/StateColorDefaultMapping.map");
		
		rootSymbol.loadFromMap(properties);
		symbolsByUuid.put(rootSymbol.uuid, rootSymbol);
		
	}

	public String toXmlString()
	{
		ArrayList<MapSymbol> toProcess = new ArrayList<MapSymbol>();
		StringBuffer ret = new StringBuffer();
		
		ret.append("<ViewGenerator>\n");
		toProcess.add(rootSymbol);
		
		// Breadth first from the root, so the root's XML comes first, followed by its children,
		// then their children.
		while (toProcess.size() > 0)
		{
			MapSymbol c = toProcess.remove(0);
			for (MapSymbol child:c.children)
				toProcess.add(child);
			ret.append(c.toXml());
		}
		
		ret.append("</ViewGenerator>");
		
		return ret.toString();
	}
	
	public void loadFile(File f)
	{
		generators.logger.info("Mapper::Processing View file:" + f.getAbsolutePath());
		
		fileName = f.getName();
		document = new Document(f);
		loadRoot(null);
	}

	public void loadRoot(XmlElement node)
	{
		buildTree();
	}

	public void buildTree()
	{
		String strType;
		ArrayList<MapSymbol> temp = new ArrayList<MapSymbol>();

		
		for (XmlElement nodeSymbolGenerator : document.findElements("SymbolGenerator"))
		{
			MapSymbol child = null;
			// An element without strType is treated as a Container.
			strType = nodeSymbolGenerator.getValue(document, "strType", "Container");
			
			try
			{
				child = createSymbol( strType );
			}
			catch (ApplicationException e)
			{
				// An unsupported type is logged below and left out of the tree.
				child = null;
			}
			
			if (child != null)
			{
				child.readFromXml(nodeSymbolGenerator);
				temp.add(child); 
				symbolsByUuid.put(child.uuid, child);
				// When several elements have type View, the last one becomes the root.
				if (child.type.compareToIgnoreCase("View") == 0)
					rootSymbol = child;
			}				
			else 
				generators.logger.severe("ViewGenerator::Error:Invalid symbol generator type was found:" + strType);
		}
		
		for (MapSymbol child : temp)
		{
			MapSymbol parent = symbolsByUuid.get(child.parentUuid);
			// Skipping a symbol whose parent uuid is its own keeps the root out of its own
			// children.
			if (parent != null && parent.uuid.compareTo(child.uuid) != 0)
			{
				parent.children.add(child);
				parent.childrenByKey.put(child.uuid, child);
			}
			else if(parent == null)
			{
				generators.logger.severe("ViewGenerator:No Parent was found for symbol:" + child.getTitle());
			}
		}
	}

	public Boolean hasNoChildNamed(MapSymbol parent, String name)
	{
		Boolean ret = true;
		
		for (MapSymbol child : parent.children)
		{
			if (child.name.compareToIgnoreCase(name) == 0) ret = false;
		}
		
		return ret;
	}

	
	public void clearMappings()
	{
		dbWriter = new SymbolMap(generators.logger, generators.connection, rootSymbol.uuid);		
		
		// quotes are doubled so the uuid stays a single SQL literal
		String viewUuid = String.valueOf(rootSymbol.uuid).replace("'", "''");
		String sql = "UPDATE tblMapSymbols " +
					 "SET fDelete = 1 " +
					 "WHERE strViewGeneratorUUID = " + "\'" + viewUuid + "\'";
		SqlHelper.executeQuery(generators.connection, sql, SqlHelper.QueryKind.NonQuery);
		
		// Marking first lets the refresh work on the view's rows before the optional delete below.
		rootSymbol.refresh(null);
		
		if(generators.removeDeletedMapSymbols)
		{
			// Removes only rows that still carry fDelete = 1 after the refresh.
			sql = "DELETE FROM tblMapSymbols " +
			 		"WHERE fDelete = 1 " + 
					 "AND strViewGeneratorUUID = " + "\'" + viewUuid + "\'";
			SqlHelper.executeQuery(generators.connection, sql, SqlHelper.QueryKind.NonQuery);
		}
		
	}


	/**
	 * The new symbol takes o's place in the uuid index, as root if o was the root, and in its
	 * parent's children. Its children, overrides, saved values and database symbol are moved over
	 * from o. A parent uuid of null or the text "null" means there is no parent to update.
	 */
	public MapSymbol replaceSymbol(MapSymbol o, String newType)
	{
		MapSymbol n = createSymbol(newType);

		n.loadFromMap(o.toMap());
		
		n.type = newType;

		o.context.symbolsByUuid.put(o.uuid, n);
		
		if (o.context.rootSymbol == o) o.context.rootSymbol = n;
		
		if (o.parentUuid != null && o.parentUuid.compareToIgnoreCase("null") != 0)
		{
			MapSymbol p = o.context.symbolsByUuid.get(o.parentUuid);
			p.children.remove(o);
			p.children.add(n);
			p.childrenByKey.put(n.uuid, n);
		}
		
		n.children = o.children;
		n.childrenByKey = o.childrenByKey;
		n.overrides = o.overrides;
		n.savedOverrides = o.savedOverrides;
		
		n.symbolInfo = o.symbolInfo;
		
		return n;
	}
	
	
	/**
	 * Type names are compared without regard to case; an unknown type throws ApplicationException,
	 * which buildTree catches.
	 */
	public MapSymbol createSymbol(String strType)
	{
		MapSymbol ret = null;
		
		if(strType.compareToIgnoreCase("View") == 0)
		{
			ret = new StateColorMappingGenerator(this);
		}
		
		if(strType.compareToIgnoreCase("Container") == 0)
		{
			ret = new SingleSymbolGenerator(this);
		}

		if(strType.compareToIgnoreCase("CSV") == 0)
		{
			ret = new FileSymbolGenerator(this);
		}

		if(strType.compareToIgnoreCase("SQL") == 0)
		{
			ret = new DatabaseSymbolGenerator(this);
		}
		
		if(strType.compareToIgnoreCase("SNMP") == 0)
		{
			ret = new SnmpSymbolGenerator(this);
		}

		if(strType.compareToIgnoreCase("LinkALL") == 0)
		{
			ret = new SymbolPairGenerator(this);
		}

		if(strType.compareToIgnoreCase("LinkSQL") == 0)
		{
			ret = new SqlSymbolGenerator(this);
		}
		
		if(ret == null)
		{
			throw new ApplicationException(
				"No support exists for Symbol Generator type:" + strType);
		}
		
		return ret;
	}

	public void saveToFile()
	{
		FileTools.writeString(file.getAbsolutePath(), this.toXmlString());
	}

	
	@Override
	public SymbolDescriptor getOwner()
	{
		return rootSymbol;
	}
	
	@Override
	public String getDescription()
	{
		return rootSymbol.getDescription();
	}
	
	@Override
	public String getTitle()
	{
		return rootSymbol.getTitle();
	}

	/**
	 * Copies breadth first, so every parent is copied before its children and its new uuid is
	 * already in parentRemap. For example, root R becomes R2 and is recorded as R to R2, so child
	 * C of R gets parent R2.
	 */
	public ViewGeneratorFile copyView(String name)
	{
		File f = new File(generators.viewGeneratorsDir, name);
		String fileName = f.getName();
		
		ViewGeneratorFile ret = new ViewGeneratorFile(generators,UUID.randomUUID().toString(), fileName, rootSymbol.description, rootSymbol.label, rootSymbol.state,
				rootSymbol.iconName, rootSymbol.backgroundImage, rootSymbol.layout, -1, -1);

		ArrayList<MapSymbol> temp = new ArrayList<MapSymbol>();

		HashMap<String, String> parentRemap = new HashMap<String, String>();
		
		temp.add(rootSymbol);
		
		while (temp.size () > 0)
		{
			MapSymbol p = temp.remove(0);
			MapSymbol child = p.copy();
			String uuid = UUID.randomUUID().toString();
			parentRemap.put(p.uuid, uuid);
			child.uuid = uuid;
			child.context = ret;
			ret.symbolsByUuid.put(child.uuid, child);
			if (child.type.compareToIgnoreCase("View") == 0)
			{
				child.viewUuid = child.uuid;
				// The copied root is its own parent, like a root built by the second constructor.
				child.parentUuid = child.uuid;
				child.name = fileName;
				ret.rootSymbol = child;
				ret.fileName = fileName;
			}
			else
			{
				child.viewUuid = ret.rootSymbol.viewUuid;
				child.parentUuid = parentRemap.get(p.parentUuid);
			}
			
			// Add child to parent //
			MapSymbol parent = ret.symbolsByUuid.get(child.parentUuid);
			
			if (parent != null && parent.uuid.compareTo(child.uuid ) != 0)
			{
				parent.children.add(child);
				parent.childrenByKey.put(child.uuid,child);
			}
			
			for (MapSymbol mp : p.children)
			{
				temp.add(mp);
			}
		
			ret.file = f;
		}
		
		// The copy is registered by its new root uuid and by the requested name.
		generators.generatorsById.put(ret.rootSymbol.uuid, ret);
		generators.generatorsByName.put(name, ret);
	
		return ret;
	}
	
	public void addSymbol(MapSymbol child)
	{
		symbolsByUuid.get(child.parentUuid).deleteSubtree(child);
	}

	public String getRelativeParentPath()
	{
		// The parent directory path minus the generators directory prefix: with directory /v and
		// file /v/a/b.xml this gives "/a".
		File f = new File(generators.viewGeneratorsDir);
		
		return file.getParentFile().getAbsolutePath().substring(f.getAbsolutePath().length());
	}

	public String getRelativePath()
	{
		// With directory /v and file /v/a/b.xml this gives "/a/b.xml".
		File f = new File(generators.viewGeneratorsDir);
		
		return file.getAbsolutePath().substring(f.getAbsolutePath().length());
	}
	
}
