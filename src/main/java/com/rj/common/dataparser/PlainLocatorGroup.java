/*
 * A LocatorGroup that adds no behavior of its own. Its copy builds a new group without a
 * definition and then appends copies of the children through copyInto.
 */
package com.rj.common.dataparser;

import com.rj.common.xmlparser.Document;

import java.sql.Connection;
import java.util.logging.Logger;

public class PlainLocatorGroup extends LocatorGroup {

	public PlainLocatorGroup(ElementParser parentA, Document definitionA,String typeA,String sourceFileA, String sourceNameA, Logger loggerA, Connection connectionA) {
		super(parentA, definitionA, typeA, sourceFileA, sourceNameA, loggerA, connectionA);
	}

	@Override
	public LocatorGroup copy() {
		PlainLocatorGroup result = null;
		// The copy keeps the type and context, but gets a new random id.
		result = new PlainLocatorGroup(this.parent,null,this.type, this.sourceFile, this.sourceName, this.logger, this.connection);
		super.copyInto(result);
		return result;
	}

}
