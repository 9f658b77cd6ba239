/*
 * Places the cursor at a counted newline, counting from the start or the end, using
 * StringUtils.indexOfNthMatch. A miss returns the whole length and is reported through
 * handleError.
 */
package com.rj.common.dataparser;

import com.rj.common.xmlparser.Document;

import java.sql.Connection;
import java.util.logging.Logger;

public class SkipLinesLocator extends CountedLocator {

	public SkipLinesLocator(LocatorGroup parentA, Document definitionA,
			String typeA,String sourceFileA, String sourceNameA,  Logger loggerA, Connection connectionA) {
		super(parentA, definitionA, typeA, sourceFileA, sourceNameA, loggerA, connectionA);
	}

	@Override
	public Integer locate(String startDataA, Boolean headPositionA) {
		Integer result = 0;
		Boolean goodResult = false;
		if (startDataA != null && startDataA.length() > 0) {
			result = com.prisator.StringUtils.indexOfNthMatch(startDataA, "\n", this.count, this.fromTop, false);
			// Not found: the cursor moves to the end of the text, and the failure is reported
			// below.
			if (result == -1) {
				result = startDataA.length();
				this.matchEnd = result;
			} else {
				goodResult = true;
				// matchEnd is the character just before the newline.
				this.matchEnd = result - "\n".length();
				// Counting from the start, the cursor moves past the newline; counting from the
				// end, it stays on the newline. For example, a newline found at index 1 gives
				// matchEnd 0 and cursor 2.
				if (this.fromTop) {
					result = result + "\n".length();
				}
			} 
		} 
		if (! goodResult) {
			this.handleError("Skip Lines locator failed");
		}
		if (result < 0) {
			result = -1;
		}
		return result;
	}

	@Override
	public LocatorNode copy() {
		SkipLinesLocator result = null;
		result =  new SkipLinesLocator(this.parent, null, this.type, 
				this.sourceFile, this.sourceName, this.logger, this.connection);
		// Copies through a save and load round trip of the settings.
		result.loadSettings(this.saveSettings());
		return result;
	}

}
