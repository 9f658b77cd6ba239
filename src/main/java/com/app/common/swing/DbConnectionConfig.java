package com.app.common.swing;

import com.prisator.IniFile;

/**
 * DbConnectionConfig holds the user, password and URL read from
 * the General section of an ini file.
 */
public class DbConnectionConfig {
	IniFile iniFile;
	public String user;
	public String password;
	public String url;

	/**
	 * The values are read at construction, so the ini file must be readable by then.
	 */
	public DbConnectionConfig(IniFile iniFile) {
		super();
		this.iniFile = iniFile;
		load();
	}

	/**
	 * Reloading first means changes made on disk since the last read replace the public fields.
	 */
	public void load() {
		// Reload the ini file before reading the values
		iniFile.reload();
		user = iniFile
				.getValue("General", "User");
		password = iniFile
				.getValue("General", "Password");
		url = iniFile
				.getValue("General", "URL");
	}

	/**
	 * The public fields are written back as they stand, then saved.
	 */
	public void save() {
		iniFile.setValue("General",
				"User", user);
		iniFile.setValue("General",
				"Password", password);
		iniFile.setValue("General",
				"URL", url);
		iniFile.save();
	}

}
