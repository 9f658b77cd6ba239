/*
 * Generates link symbols between the symbols made by two child generators of the same parent,
 * named by fromSymbolGeneratorName and toSymbolGeneratorName. generate resolves both names to
 * generator uuids, loads the symbols each one produced, and creates or updates one DiagramLink per
 * allowed pair. It then runs its own child generators once. The two name fields are saved,
 * resolved and restored through savedOverrides like the inherited fields.
 */
package com.rj.common.mapping.generator;

import com.prisator.DiagramLink;
import com.prisator.StringUtils;
import com.prisator.XmlParameters;
import com.rj.common.xmlparser.XmlElement;

import java.util.HashMap;
import java.util.UUID;

public class SymbolPairGenerator extends ColoredSymbolGenerator {
	String fromSymbolGeneratorName;
	String toSymbolGeneratorName;

	public SymbolPairGenerator(ViewGeneratorFile file) {
		super(file);
	}

	@Override
	public void readFromXml(XmlElement a_SelectedNode) {
		super.readFromXml(a_SelectedNode);
		fromSymbolGeneratorName = a_SelectedNode.toDocument(context.document).getValue(
				"strFromSymbolGeneratorName", "");
		toSymbolGeneratorName = a_SelectedNode.toDocument(context.document).getValue(
				"strToSymbolGeneratorName", "");
	}

	@Override
	public void commitFields(Boolean storeOriginal) {
		super.commitFields(storeOriginal);
		if (storeOriginal) savedOverrides.put("m_strFromSymbolGeneratorName",
			fromSymbolGeneratorName);
		fromSymbolGeneratorName = XmlParameters.computeValue(overrides, null,
			fromSymbolGeneratorName);
		if (storeOriginal) savedOverrides.put("m_strToSymbolGeneratorName",
			toSymbolGeneratorName);
		toSymbolGeneratorName = XmlParameters.computeValue(overrides, null,
			toSymbolGeneratorName);
	}

	@Override
	public void restoreFields() {
		super.restoreFields();
		fromSymbolGeneratorName = savedOverrides.get("m_strFromSymbolGeneratorName");
		toSymbolGeneratorName = savedOverrides.get("m_strToSymbolGeneratorName");
	}

	@Override
	public void generate(HashMap<String, String> addedObjects) {
		String infoUuid = null;
		MapSymbol parentSymbol = context.symbolsByUuid.get(parentUuid);
		if ((parentSymbol != null) && (parentSymbol.uuid.compareTo(uuid) != 0)
				&& (parentSymbol.symbolInfo != null)) {
			infoUuid = parentSymbol.symbolInfo.uuid;
		}

		// Links are made only when both generator names are set and the parent has a saved symbol;
		// otherwise only the children run.
		if ((fromSymbolGeneratorName != null)
				&& (toSymbolGeneratorName != null) && (infoUuid != null))
		{
			String fromGeneratorUuid =
					findChildUuid(parentSymbol, fromSymbolGeneratorName);
			String toGeneratorUuid =
					findChildUuid(parentSymbol, toSymbolGeneratorName);

			if ((fromGeneratorUuid != null) && (toGeneratorUuid != null)) {
				// Each map's keys are symbol uuids used as link ends, and its values are the names
				// used to build the link name.
				HashMap<String, String> father =
						loadSymbols(new HashMap<String, String>(), infoUuid,
								fromGeneratorUuid, "Symbol");
				HashMap<String, String> son =
						loadSymbols(new HashMap<String, String>(), infoUuid,
								toGeneratorUuid, "Symbol");
				// addedLinks records each created pair as "source:target", so duplicates are
				// skipped within this call.
				HashMap<String, Integer> addedLinks =
					new HashMap<String, Integer>();

				for (String sourceUuid : father.keySet()) {
					for (String targetUuid : son.keySet()) {
						Boolean mustAdd = true;
						String desc =
							father.get(sourceUuid) + "->"
								+ son.get(targetUuid);

						if (addedLinks.containsKey(sourceUuid + ":"
							+ targetUuid)) mustAdd = false;
						// Undirected links also skip the already added reverse pair
						if (mustAdd && directional == 0) {
							desc =
								father.get(sourceUuid) + "--"
									+ son.get(targetUuid);
							if (addedLinks.containsKey(targetUuid + ":"
								+ sourceUuid)) mustAdd = false;
						}
						// Self-links are skipped. Example with directional 0 and both maps {a:X,
						// b:Y}: (a,a) is a self-link, (a,b) becomes "X--Y", (b,a) is skipped as
						// the reverse of a:b, and (b,b) is a self-link, so one link results. With
						// a non-zero directional both "X->Y" and "Y->X" are made.
						if (sourceUuid.compareToIgnoreCase(targetUuid) == 0)
							mustAdd = false;

						if (mustAdd) {
							addedLinks.put(sourceUuid + ":" + targetUuid, 1);
							// An existing link with the same container, generator uuid and name is
							// updated under its uuid; otherwise a new DiagramLink gets a random
							// UUID.
							DiagramLink symbol =
								(DiagramLink) context.dbWriter
									.findSymbol(infoUuid, uuid, desc);

							String refUuid;
							if (symbol == null) {
								symbol = new DiagramLink(context.dbWriter);
								refUuid = UUID.randomUUID().toString();
							} else
								refUuid = symbol.uuid;

							// The link name goes into overrides as strName before
							// commitFields(false) re-resolves the fields for this link.
							overrides.put("strName", desc);
							commitFields(false);

							symbol.update(refUuid, infoUuid,
								context.rootSymbol.uuid, this.uuid,
								desc, symbolType, symbolSubType, description,
								label, state, iconName,
								backgroundImage, layout, userData, sourceUuid,
								targetUuid, directional, linkColorSource);
							// Once at least one link is saved, symbolInfo holds the last one, and
							// that is what children see when processChildren runs after the loop.
							this.symbolInfo = symbol;

							registerSymbol(addedObjects, symbol);
						}
					}
				}
			}
		}

		processChildren();
	}

	@Override
	public String toXml() {
		StringBuffer sb = new StringBuffer();
		sb.append("\t<SymbolGenerator>\n");
		sb.append(super.toXml());
		sb.append("\t\t<strFromSymbolGeneratorName>" + StringUtils.escapeXml(fromSymbolGeneratorName)
				+ "</strFromSymbolGeneratorName>\n");
		sb.append("\t\t<strToSymbolGeneratorName>" + StringUtils.escapeXml(toSymbolGeneratorName)
				+ "</strToSymbolGeneratorName>\n");
		sb.append("\t</SymbolGenerator>\n");
		return sb.toString();
	}

	@Override
	public void loadFromMap(HashMap<String, String> map) {
		super.loadFromMap(map);
		fromSymbolGeneratorName = map.get("strFromSymbolGeneratorName");
		toSymbolGeneratorName = map.get("strToSymbolGeneratorName");
	}

	@Override
	public HashMap<String, String> toMap() {
		HashMap<String, String> map = super.toMap();
		map.put("strFromSymbolGeneratorName", fromSymbolGeneratorName);
		map.put("strToSymbolGeneratorName", toSymbolGeneratorName);
		return map;
	}

	@Override
	public MapSymbol copy() {
		SymbolPairGenerator symbol = new SymbolPairGenerator(context);
		symbol.loadFromMap(this.toMap());
		return symbol;
	}

}
