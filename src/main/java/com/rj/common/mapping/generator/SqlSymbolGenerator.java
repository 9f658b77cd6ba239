/*
 * Turns rows of a configured SQL query into link symbols between existing map symbols. generate
 * runs the query under the parent's generated symbol and builds a link name from the two endpoint
 * names. It skips self and duplicate links, creates or updates each DiagramLink through the view's
 * database writer, then recurses into children. The SQL text is one more overridable field, saved,
 * resolved and restored alongside the inherited ones, and is carried through the XML and map
 * forms.
 */
package com.rj.common.mapping.generator;

import com.prisator.DiagramLink;
import com.prisator.StringUtils;
import com.prisator.XmlParameters;
import com.repository.common.database.QueryResult;
import com.repository.common.database.SqlHelper;
import com.rj.common.xmlparser.XmlElement;

import java.util.HashMap;
import java.util.UUID;

/**
 * Generates links between symbols from the rows of an SQL query.
 */
public class SqlSymbolGenerator extends ColoredSymbolGenerator {
	String sqlCommand;

	public SqlSymbolGenerator(ViewGeneratorFile mbs) {
		super(mbs);
	}

	@Override
	public void readFromXml(XmlElement element) {
		super.readFromXml(element);
		sqlCommand = element.toDocument(context.document).getValue("strSQLCommand", "");
	}

	@Override
	public void commitFields(Boolean save) {
		super.commitFields(save);
		if (save)
			savedOverrides.put("m_strSQLCommand", sqlCommand);
		sqlCommand = XmlParameters.computeValue(overrides, null, sqlCommand);
	}

	@Override
	public void restoreFields() {
		super.restoreFields();
		sqlCommand = savedOverrides.get("m_strSQLCommand");
	}

	/**
	 * Each row in the SQL result represents a link between two symbols.
	 * 
	 */
	@Override
	public void generate(HashMap<String, String> refreshed) {
		// don't generate links if the symbol's parent is the same symbol,
		// since
		// the links will just keep generating themselves recursively
		String symbolUuid = null;
		// Links are placed under the parent's generated symbol; without one, symbolUuid stays null
		// and no query runs.
		MapSymbol parent = context.symbolsByUuid.get(parentUuid);
		if ((parent != null) && (parent.uuid.compareTo(uuid) != 0)) {
			if (parent.symbolInfo != null) {
				symbolUuid = parent.symbolInfo.uuid;
			}
		}

		if (sqlCommand != null && (sqlCommand.compareTo("") != 0) && (sqlCommand.compareToIgnoreCase("null") != 0) && symbolUuid != null) {
			QueryResult rs = SqlHelper.executeQuery(context.generators.connection, sqlCommand, SqlHelper.QueryKind.Query);
			rs.logAll(context.generators.logger);
			HashMap<String, Integer> used = new HashMap<String, Integer>();
			// now use resultset to generate symbols
			while (rs.next()) {
                // Columns 1 and 2 hold the endpoint uuids, and both must be symbols the database
                // writer already knows, or the row is skipped.
                String endSym1UUID = rs.getStringAt(Integer.valueOf(1));
                String endSym2UUID = rs.getStringAt(Integer.valueOf(2));
                String endSym1Type = rs.getStringAt(Integer.valueOf(3));
                String endSym2Type = rs.getStringAt(Integer.valueOf(4));

				if (endSym1UUID == null || endSym2UUID == null)
					continue;

				Boolean uniq = true;

				com.prisator.MapSymbol endSym1 = context.dbWriter.symbolsByUuid.get(endSym1UUID);
				com.prisator.MapSymbol endSym2 = context.dbWriter.symbolsByUuid.get(endSym2UUID);
				if (endSym1 == null || endSym2 == null)
					continue;
				String followKey = endSym1.name;
				String leadKey = endSym2.name;

				// For endpoints named A and B the link is A->B, or A--B when undirected, and its
				// used key is A:B.
				String name = followKey + "->" + leadKey;

				if (used.containsKey(followKey + ":" + leadKey))
					uniq = false;

				if (uniq) {
					if (this.directional == 0) {
						name = followKey + "--" + leadKey;
						// an undirected link also matches the reverse pair
						if (used.containsKey(leadKey + ":" + followKey))
							uniq = false;

					}
				}

				if (endSym1UUID.compareToIgnoreCase(endSym2UUID) == 0)
					uniq = false;

				// skip duplicate and self links
				if (uniq) {
					used.put(followKey + ":" + leadKey, 1);
					String uuid = null;
					// Looking up an existing link by parent, generator uuid and name reuses its
					// uuid, so each refresh updates the same link rather than adding another.
					DiagramLink sym = (DiagramLink) context.dbWriter.findSymbol(symbolUuid, this.uuid, name);
					if (sym == null) {
						sym = new DiagramLink(context.dbWriter);
						uuid = UUID.randomUUID().toString();
					} else {
						uuid = sym.uuid;
					}

					overrides.put("strName", name);
					// Passing false re-resolves the fields with the new name override without
					// replacing the saved originals, so restoreFields still returns the
					// pre-refresh values.
					commitFields(false);
					sym.update(uuid, symbolUuid, context.rootSymbol.uuid, this.uuid, name, symbolType, symbolSubType, description, label, state, iconName,
							backgroundImage, layout, userData, endSym1UUID, endSym2UUID, directional, linkColorSource);
					// processChildren takes symbolInfo.uuid as the parent for its children, so
					// they hang under the last link written.
					symbolInfo = (com.prisator.MapSymbol) sym;
					registerSymbol(refreshed, sym);
				}
			}
		}
		// recursively go down any children
		processChildren();
	}

	// Get the map-symbol portion of the XML definition.
	@Override
	public String toXml() {
		StringBuffer os = new StringBuffer();
		// Wraps the shared symbol elements and the SQL command in one SymbolGenerator element.
		os.append("\t<SymbolGenerator>\n");

		os.append(super.toXml());
		os.append("\t\t<strSQLCommand>" + StringUtils.escapeXml(sqlCommand) + "</strSQLCommand>\n");

		os.append("\t</SymbolGenerator>\n");
		return os.toString();
	}

	@Override
	public void loadFromMap(HashMap<String, String> map) {
		super.loadFromMap(map);
		sqlCommand = map.get("strSQLCommand");
	}

	@Override
	public HashMap<String, String> toMap() {
		HashMap<String, String> retval = null;
		retval = super.toMap();
		retval.put("strSQLCommand", sqlCommand);
		return retval;
	}

	@Override
	public MapSymbol copy() {
		// make a copy of this object.
		SqlSymbolGenerator c = new SqlSymbolGenerator(context);
		// Copies by round-tripping through toMap and loadFromMap.
		HashMap<String, String> map = toMap();
		c.loadFromMap(map);
		return (MapSymbol) c;
	}
}
