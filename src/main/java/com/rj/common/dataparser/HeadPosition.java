/*
 * Locator group used for head positions; it adds only a copy that starts empty and is filled
 * through copyInto.
 */
package com.rj.common.dataparser;

import com.rj.common.xmlparser.Document;

import java.sql.Connection;
import java.util.logging.Logger;

public class HeadPosition extends LocatorGroup {

	public HeadPosition(ElementParser parent, Document definition, String type, String sourceKind, String sourceId, Logger logger, Connection connection) {
		super(parent, definition, type, sourceKind, sourceId, logger, connection);
	}

	@Override
	public LocatorGroup copy() {
		// The copy keeps the same parent parser.
		HeadPosition copy = new HeadPosition(this.parent, (Document)null, this.type, this.sourceFile, this.sourceName, this.logger, this.connection);
		super.copyInto(copy);
		return copy;
	}
}
