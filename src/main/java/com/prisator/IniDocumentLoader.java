package com.prisator;

import com.rj.common.xmlparser.Document;
import com.rj.common.xmlparser.XmlElement;

import java.io.File;

public class IniDocumentLoader {

	public static Document loadIniDocument(String xmlFile) {

		Document doc = new Document(new File(xmlFile));

		// The ini path is the text of the first IniFile element, and the document must contain
		// one.
		String pathToIniFile = doc.findElements("IniFile").get(0).getText();

		return applyIniValues(doc, pathToIniFile);
	}

	/***
	 * Parses attributes of document that contain INIFILE attribute and assigns
	 * the corresponding section and key names to the value found in the
	 * configuration file provided.
	 */
	public static Document applyIniValues(Document doc, String pathToIniFile) {
		IniFile ini = new IniFile(pathToIniFile);

		for (XmlElement elm : doc.getElements()) {

			if (elm.hasAttribute("INIFILE")) {
				String iniAttr = elm.getAttribute("INIFILE");
				// INIFILE holds "section.key", split at the first dot: "db.host" gives section
				// "db" and key "host". A value without a dot makes substring throw.
				String section = iniAttr.substring(0, iniAttr.indexOf("."));
				String key = iniAttr.substring(iniAttr.indexOf(".") + 1,
						iniAttr.length());

				// Elements whose section or key is absent from the ini keep their current value.
				if (ini.hasValue(section, key)) {

					String value = ini.getValue(section, key);
					elm.setValue(value);

				}

			}
		}
		return doc;
	}
}
