/*
 * Generates one symbol per generate call, named by the inherited name field, and then runs its
 * child generators under it. Apart from the SymbolGenerator wrapper in toXmlWith, the field and
 * serialization methods just defer to MapSymbol.
 */
package com.rj.common.mapping.generator;

import com.prisator.StringUtils;
import com.rj.common.xmlparser.XmlElement;

import java.util.HashMap;
import java.util.UUID;

public class SingleSymbolGenerator extends MapSymbol {

	public SingleSymbolGenerator(ViewGeneratorFile file) {
		super(file);
	}

	@Override
	public void readFromXml(XmlElement a_SelectedNode) {
		super.readFromXml(a_SelectedNode);
	}

	@Override
	public void commitFields(Boolean storeOriginal) {
		super.commitFields(storeOriginal);
	}

	@Override
	public void restoreFields() {
		super.restoreFields();
	}

	@Override
	public void generate(HashMap<String, String> addedObjects) {
		String infoUuid = null;
		MapSymbol parentSymbol = context.symbolsByUuid.get(parentUuid);
		// A parent whose uuid equals this generator's own uuid is ignored, so a self-parent never
		// becomes the container.
		if ((parentSymbol != null) && (parentSymbol.uuid.compareTo(uuid) != 0)
				&& (parentSymbol.symbolInfo != null)) {
			infoUuid = parentSymbol.symbolInfo.uuid;
		}

		// The lookup uses name before commitFields resolves it, and an existing symbol's uuid is
		// reused when one is found.
		com.prisator.MapSymbol symbol = context.dbWriter.findSymbol(
				infoUuid, uuid, name);

		String uuid;
		if (symbol == null) {
			symbol = new com.prisator.MapSymbol(context.dbWriter);
			uuid = UUID.randomUUID().toString();
		} else {
			uuid = symbol.uuid;
		}

		// There is no restoreFields here: commitFields(false) resolves the fields in place with
		// strName set to the current name.
		overrides.put("strName", name);
		commitFields(false);

		Integer l_Weight = null;
		if ((weight != null) && StringUtils.isNumeric(weight))
		{
			l_Weight = Integer.parseInt(weight);
		}

		Integer l_XPos = null;
		if ((xPos != null) && StringUtils.isNumeric(xPos))
		{
			l_XPos = Integer.parseInt(xPos);
		}

		Integer l_YPos = null;
		if ((yPos != null) && StringUtils.isNumeric(yPos))
		{
			l_YPos = Integer.parseInt(yPos);
		}

		symbol.save(uuid, infoUuid, context.rootSymbol.uuid,
				this.uuid, name, symbolType, symbolSubType, description,
				label, state, iconName, backgroundImage, layout, userData,
				colorSource,
				l_Weight,
				l_XPos,
				l_YPos
				);

		// Set before processChildren so that child generators attach to this symbol.
		this.symbolInfo = symbol;

		registerSymbol(addedObjects, symbol);
		processChildren();
	}

	@Override
	public String toXml() {
		return this.toXmlWith("");
	}

	/**
	 * contentXml is inserted after the base fields and before the closing tag; toXml passes an
	 * empty string.
	 */
	public String toXmlWith(String contentXml) {
		StringBuffer sb = new StringBuffer();
		sb.append("\t<SymbolGenerator>\n");
		sb.append(super.toXml());

		sb.append(contentXml);
		sb.append("\t</SymbolGenerator>\n");
		return sb.toString();
	}

	@Override
	public void loadFromMap(HashMap<String, String> map) {
		super.loadFromMap(map);
	}

	@Override
	public HashMap<String, String> toMap() {
		return super.toMap();
	}

	@Override
	public MapSymbol copy() {
		SingleSymbolGenerator symbol = new SingleSymbolGenerator(context);
		symbol.loadFromMap(this.toMap());
		return symbol;
	}

}
