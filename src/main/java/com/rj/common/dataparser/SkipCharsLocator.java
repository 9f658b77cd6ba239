/*
 * Moves the cursor a fixed count of characters, counted from the start or from the end of the
 * text. Out-of-range counts are clamped and reported through handleError.
 */
package com.rj.common.dataparser;

import com.rj.common.xmlparser.Document;

import java.sql.Connection;
import java.util.logging.Logger;

public class SkipCharsLocator extends CountedLocator {

	public SkipCharsLocator(LocatorGroup parentA, Document definitionA,
			String typeA,String sourceFileA, String sourceNameA,  Logger loggerA, Connection connectionA) {
		super(parentA, definitionA, typeA, sourceFileA, sourceNameA, loggerA, connectionA);
	}

	@Override
	public Integer locate(String startDataA, Boolean headPositionA) {
		Integer result = 0;
		Boolean goodResult = false;
		// On null or empty input the result stays 0 and the failure is reported.
		if (startDataA != null && startDataA.length() > 0) {
			// A null fromTop is treated as counting from the start.
			if (this.fromTop == null || this.fromTop) {
				// Example: count 10 on a text of length 4 returns 4 and reports an error.
				if (this.count > startDataA.length()) {
					result = startDataA.length();
				} else {
					goodResult = true;
					result = this.count;
				}
			} else {
				// Example: length 10 and count 3 from the end give 7. A count larger than the
				// length gives 0 and reports an error.
				result = startDataA.length() - this.count;
				if (result < 0) {
					result = 0;
				} else {
					goodResult = true;
				}
			}
		} 
		// matchEnd equals the cursor, so the group's non-head remainder starts one character after
		// it.
		this.matchEnd =  result;
		if (! goodResult) {
			this.handleError("Skip chars locator failed");
		}
		if (result < 0) {
			result = -1;
		}
		return result;
	}

	@Override
	public LocatorNode copy() {
		SkipCharsLocator result = null;
		result =  new SkipCharsLocator(this.parent, null, this.type, 
				this.sourceFile, this.sourceName, this.logger, this.connection);
		// Copies through a save and load round trip of the settings.
		result.loadSettings(this.saveSettings());
		return result;
	}

}
