package com.prisator;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import lombok.SneakyThrows;

/**
 * In-memory ini file. sections maps section to key to value, while sectionNames and sectionKeys
 * keep the order in which entries were read.
 */
public class IniFile {
	
	String path = null;
	public HashMap<String, HashMap<String, String>> sections;
	public ArrayList<String> sectionNames = new ArrayList<String>();
	public HashMap<String, ArrayList<String>> sectionKeys = new HashMap<String, ArrayList<String>>();


	public IniFile() {

	}
	public IniFile(String pathToFile) {
		this.path = pathToFile;
		load(this.path);
	}
	
	public void reload(){
		load(this.path);
	}

	@SneakyThrows
	public void load(String pathToFile) {

		String lastSection = "";
		FileInputStream fstream = null;
		this.sections = new HashMap();
		this.sectionNames = new ArrayList<String>();

		fstream = new FileInputStream(pathToFile);
		// Convert our input stream to a
		// BufferedReader

		BufferedReader reader = new BufferedReader(new InputStreamReader(fstream));

		try {
		while (reader.ready()) {
			String line = reader.readLine();

			// if not empty and doesnt start with #
			if (line != null && line.length() > 0 && line.charAt(0) != '#') {

				// starts with [ or contains =
				if (line.charAt(0) == '[' || line.indexOf("=") > 0) {
					// Reached only for a header or a line whose '=' comes after the first
					// character. A line like "=x" is skipped.
					String key = "";
					String val = "";

					// "[db]" yields "db". A header without ']' makes substring throw.
					if (line.charAt(0) == '[') {
						// [key]
						key = line.substring(1, line.indexOf(']'));
						lastSection = key;

						// A repeated header reuses the existing section, so its keys merge into
						// it.
						if (!this.sections.containsKey(key)) {
							this.sections.put(key,
									new HashMap<String, String>());

							sectionNames.add(key);

							ArrayList<String> v = new ArrayList<String>();
							sectionKeys.put(key, v);
						}
					} else {

						// key=val
						key = line.substring(0, line.indexOf('='));
						// Split at the first '=' without trimming: "a=b=c" gives key "a" and value
						// "b=c".
						val = line.substring(line.indexOf('=') + 1, line
								.length());
						// Keys that appear before any header go into the section named "".
						if (lastSection.compareToIgnoreCase("") == 0) {
							if (!this.sections.containsKey("")) {
								this.sections.put(lastSection,
										new HashMap<String, String>());
								sectionNames.add("");

								ArrayList<String> v = new ArrayList<String>();
								sectionKeys.put(lastSection, v);
							}
						}

						if (this.sections.containsKey(lastSection)) {
							this.sections.get(lastSection).put(key, val);
							// A repeated key keeps its last value but is listed again in
							// sectionKeys.
							this.sectionKeys.get(lastSection).add(key);
						}

					}

				}
			}
		}
		} finally {
			reader.close();
		}
	}

	public boolean hasValue(String section, String key){
		boolean hasVal = false;
		
		if(this.sections.containsKey(section)){
			if(this.sections.get(section).containsKey(key)){
				hasVal = true;
			}
		}
		
		return hasVal;
		
	}
	
	public String getValue(String section, String key) {
		String val = null;
		if (this.sections.containsKey(section)) {
			if (this.sections.get(section).containsKey(key)) {
				val = this.sections.get(section).get(key);
			}
		}

		return val;
	}

	/**
	 * Changes only keys that already exist. An unknown section or key is ignored.
	 */
	public void setValue(String section, String key, String v) {

		if (this.sections.containsKey(section)) {
			if (this.sections.get(section).containsKey(key)) {
				this.sections.get(section).put(key, v);
			}
		}

	}

	/**
	 * Does nothing for an instance built without a path.
	 */
	public void save() {
		if (this.path != null) {

			String currentSection = null;

			String[] lines = com.rj.common.io.FileTools
					.readTrimmedLines(this.path);

			// i follows the position in lines, so an updated entry replaces its line in place.
			Integer i = 0;
			for (String line : lines) {

				// if not empty and doesnt start with #
				if (line.length() > 0 && line.charAt(0) != '#') {

					// starts with [ or contains =
					if (line.charAt(0) == '[' || line.indexOf("=") > 0) {

						String key = "";

						if (line.charAt(0) == '[') {
							// [key]
							key = line.substring(1, line.indexOf(']'));

							currentSection = key;

						} else {

							// key=val
							key = line.substring(0, line.indexOf('='));

							// Only keys under a header are rewritten. Lines without a stored value
							// stay as read.
							if (currentSection != null) {
								if (this.sections.get(currentSection) != null) {
									HashMap<String, String> m = this.sections
											.get(currentSection);

									if (key != null && m.get(key) != null) {
										lines[i] = key + "=" + m.get(key);
									}
								}

							}
						}

					}
				}

				i++;
			}

			com.rj.common.io.FileTools.writeStringArray(this.path, lines);

		}
	}


}
