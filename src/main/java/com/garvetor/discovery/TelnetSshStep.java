/*
 * Runs a script of commands on a remote host over SSH or Telnet and keeps the captured output as
 * the field's current value. execute takes the script from inline scriptData or a file under
 * conf/scripts/telnetssh, fills in script parameters, splits it into lines and passes them to
 * runSsh or runTelnet by protocol. Lines starting with #PROMPT=, #REGEXPROMPT=, #COMMANDTIMEOUT=
 * or #FAILONERROR= are not sent; parseDirective uses them to change the prompt, timeout and error
 * settings for later commands. Afterwards applyValueFunction and parseRows post-process the
 * output.
 */
package com.garvetor.discovery;

import com.prisator.BooleanConverter;
import com.prisator.DbLogger;
import com.prisator.ExceptionFormatter;
import com.prisator.MapUtils;
import com.prisator.NumberUtils;
import com.prisator.StringUtils;
import com.prisator.XmlParameters;
import com.repository.common.database.QueryResult;
import com.rj.common.io.FileTools;
import com.rj.common.io.PathUtils;
import com.rj.common.ssh.AutomatedSSHClient;
import com.rj.common.telnet.AutomatedTelnetClient;
import com.rj.common.xmlparser.Document;

import java.util.ArrayList;
import java.util.HashMap;

public class TelnetSshStep extends DiscoveryField {
	public String hostName;
	public String protocol;
	/**
	 * The prompt, regex prompt, timeout and fail flag are changed by directive lines during a run
	 * and keep those values on the object afterwards, so a later execute starts from them.
	 */
	public String promptText = null;
	public Integer commandTimeout = 600;
	public String regexPrompt = null;
	public Boolean failOnError = false;
	/**
	 * Port as configured text, kept so applyOverrides can resolve variables in it; port holds the
	 * parsed number.
	 */
	String portText = null;
	public Integer port = null;
	public String scriptName;
	public String scriptData;
	public String userPassword;
	public String authMethod;
	public String pemFile;
	public String scriptParameters;
	public String scriptPath;
	ArrayList<ArrayList<String>> rows;

	public TelnetSshStep() {
	}

	public TelnetSshStep(DiscoveryItem parentItem) {
		super(parentItem);
		this.method = "TelnetSSH";
	}

	public TelnetSshStep(Document docDiscoveryField, DiscoveryItem parentItem) {
		super(docDiscoveryField, parentItem);
		this.method = "TelnetSSH";
	}

	// Load data for Discovery Field.
	@Override
	public void load() {
		super.load();
		this.hostName = document.getValue("strHostName", (String) null);
		// With no port configured, the text defaults to "22".
		this.portText = document.getValue("nPort", "22");
		this.port = NumberUtils.parseIntegerOrNull(portText);
		this.scriptName = document.getValue("strScriptName", (String) null);
		this.scriptData = document.getValue("strScriptData", (String) null);
		this.protocol = document.getValue("strProtocol", (String) null);
		this.userPassword = document.getValue("strUserPassword", (String) null);
		this.authMethod = document.getValue("strAuthMethod", (String) null);
		this.pemFile = document.getValue("strPemFile", (String) null);
		this.scriptParameters = document.getValue("strScriptParameters", (String) null);
		// The script file path is built from scriptName as loaded, and rebuilt when overrides are applied.
		this.scriptPath = discoveryItem.manager.rootDir + "/conf/scripts/telnetssh/" + this.scriptName;
		this.scriptPath = PathUtils.normalizePath(this.scriptPath);
	}

	@Override
	public void applyOverrides(Boolean saveOriginal) {
		super.applyOverrides(saveOriginal);

		// Each original value is saved under its m_ key before it is replaced, so restoreSaved can
		// put the unresolved text back.
		if (saveOriginal)
			savedFields.put("m_strHostName", this.hostName);
		this.hostName = XmlParameters.computeValue(variables, null, this.hostName);

		if (saveOriginal)
			savedFields.put("m_strPort", this.portText);
		String s = XmlParameters.computeValue(variables, null, this.portText);
		this.port = NumberUtils.parseIntegerOrNull(s);

		if (saveOriginal)
			savedFields.put("m_strScriptName", this.scriptName);
		this.scriptName = XmlParameters.computeValue(variables, null, this.scriptName);
		// scriptPath is rebuilt from the resolved scriptName, so a script name built from
		// variables points at the resolved file.
		this.scriptPath = PathUtils.normalizePath(discoveryItem.manager.rootDir + "/conf/scripts/telnetssh/" + this.scriptName);

		if (saveOriginal)
			savedFields.put("m_strScriptData", this.scriptData);
		this.scriptData = XmlParameters.computeValue(variables, null, this.scriptData);

		if (saveOriginal)
			savedFields.put("m_strProtocol", this.protocol);
		this.protocol = XmlParameters.computeValue(variables, null, this.protocol);

		if (saveOriginal)
			savedFields.put("m_strUserPassword", this.userPassword);
		this.userPassword = XmlParameters.computeValue(variables, null, this.userPassword);

		if (saveOriginal)
			savedFields.put("m_strAuthMethod", this.authMethod);
		this.authMethod = XmlParameters.computeValue(variables, null, this.authMethod);

		if (saveOriginal)
			savedFields.put("m_strPemFile", this.pemFile);
		this.pemFile = XmlParameters.computeValue(variables, null, this.pemFile);

		if (saveOriginal)
			savedFields.put("m_strScriptParameters", this.scriptParameters);
		this.scriptParameters = XmlParameters.computeValue(variables, null, this.scriptParameters);
	}

	@Override
	public void restoreSaved() {
		super.restoreSaved();

		hostName = savedFields.get("m_strHostName");
		// The port is parsed again from the saved text, not restored as a number.
		this.port = NumberUtils.parseIntegerOrNull(savedFields.get("m_strPort"));
		this.scriptName = savedFields.get("m_strScriptName");
		this.scriptData = savedFields.get("m_strScriptData");
		this.protocol = savedFields.get("m_strProtocol");
		this.userPassword = savedFields.get("m_strUserPassword");
		this.authMethod = savedFields.get("m_strAuthMethod");
		this.pemFile = savedFields.get("m_strPemFile");
		this.scriptParameters = savedFields.get("m_strScriptParameters");
	}

	/*
	 * Run commands over SSH. Use AutomatedSSHClient.java
	 */
	public String runSsh(String[] commands) {
		String user = "";
		String password = "";
		AutomatedSSHClient client = null;
		String str = "";

		if (this.userPassword != null) {
			// userPassword is read as "user,password"; any other number of comma-separated parts
			// leaves both empty.
			String[] strs = StringUtils.split(this.userPassword, ",");

			if (strs.length == 2) {
				user = strs[0];
				password = strs[1];
			}
		}

		try {
			// A missing port falls back to 22 here, and the field keeps that value afterwards.
			if (this.port == null) {
				this.port = 22;
			}

			client = new AutomatedSSHClient(this.hostName, this.port);
			client.authenticate(this.authMethod, user, password, this.pemFile, discoveryItem.manager.logger);

			if (this.method.compareToIgnoreCase("TelnetSSH") == 0 && commands != null) {
				// Wait for command prompt on logon.
				Boolean first = true;

				for (String lastCommand : commands) {
					if (parseDirective(lastCommand) == false) {
						// The first line that is not a directive triggers one send with no
						// command, waiting for the prompt after logon before anything is sent;
						// this happens even when that line is blank.
						if (first) {
							first = false;
							client.sendCommand(null, this.promptText, regexPrompt, commandTimeout, failOnError);
						}

						// Blank lines are not sent, though the first one still counts for the
						// initial wait above.
						if (!StringUtils.isBlank(lastCommand)) {
							System.out.println("SSH:runCommandAndreadUntilResponse:Command:" + lastCommand + ". Wait for Prompt:" + this.promptText);
							client.sendCommand(lastCommand, this.promptText, regexPrompt, commandTimeout, failOnError);
						}
					}
				}

				// The output is read once after all commands, so the value holds the whole
				// session's output.
				str = client.getOutput();
				discoveryItem.manager.logger.info("SSH:Total Output received:" + str);
			}

			else {
				str = user + "," + password;
			}
		}

		catch (Exception e) {
			// On any failure, including a bad timeout directive, partial output from the client is
			// kept as the result, and the error goes both to the logger and to the database log
			// with this item's name and table field.
			if (client != null)
				str = client.getOutput();

			discoveryItem.manager.logger.severe("SSH:Total Output received:" + str);
			DbLogger.insertLog(discoveryItem.manager.connection, "Error", "Inventory", discoveryItem.name, tableField, ExceptionFormatter.formatTrace(e));
			ExceptionFormatter.logTrace(e, discoveryItem.manager.logger);
		}

		// Disconnect errors are swallowed so they cannot replace the result.
		try {
			if (client != null)
				client.disconnect();
		}

		catch (Exception e) {
		}

		// The output, even when empty or partial, is also written to temp/telnetssh.out under the
		// root directory.
		FileTools.writeString(PathUtils.normalizePath(discoveryItem.manager.rootDir + "/temp/" + "telnetssh.out"), str);
		return str;
	}

	/*
	 * Run telnet. Use AutomatedTelnetClient.java
	 */
	public String runTelnet(String[] commands) {
		String str = "";
		AutomatedTelnetClient client = null;
		String user = "";
		String password = "";

		if (this.userPassword != null) {
			String[] strs = StringUtils.split(this.userPassword, ",");

			if (strs.length == 2) {
				user = strs[0];
				password = strs[1];
			}
		}

		try {
			if (this.port == null) {
				// Telnet falls back to port 23 only when the port is null; load already defaults
				// the port text to "22".
				this.port = 23;
			}

			client = new AutomatedTelnetClient(this.hostName, this.port);

			if (this.method.compareToIgnoreCase("TelnetSSH") == 0 && commands != null) {
				for (String lastCommand : commands) {
					if (parseDirective(lastCommand) == false) {
						discoveryItem.manager.logger.info("Telnet:Execute command:" + lastCommand);
						// User and password are inserted at the @user@ and @password@ markers, so
						// the script types its own logon; directives are checked before this
						// substitution.
						lastCommand = StringUtils.replace(lastCommand, "@user@", user);
						lastCommand = StringUtils.replace(lastCommand, "@password@", password);
						client.processCommand(lastCommand, this.promptText, regexPrompt, commandTimeout, failOnError);
					}
				}

				// After the last command, one more call with no command is made before the
				// received text is read.
				client.processCommand(null, this.promptText, regexPrompt, commandTimeout, failOnError);
				str = client.getReceivedText();
				discoveryItem.manager.logger.info("Telnet:Total Output received:" + str);
			}

			else {
				str = user + "," + password;
			}
		}

		catch (Exception e) {
			if (client != null)
				str = client.getReceivedText();

			discoveryItem.manager.logger.severe("Telnet:Total Output received:" + str);
			DbLogger.insertLog(discoveryItem.manager.connection, "Error", "Inventory", discoveryItem.name, tableField, ExceptionFormatter.formatTrace(e));
			ExceptionFormatter.logTrace(e, discoveryItem.manager.logger);
		}

		try {
			if (client != null)
				client.disconnect();
		}

		catch (Exception e) {
		}

		// Unlike runSsh, the Telnet output is not written to a file.
		return str;
	}

	/**
	 * Returns true when the line is a directive, so callers skip sending it; the value is the
	 * second part of a split on "=" into at most two parts.
	 */
	private Boolean parseDirective(String lastCommand) {
		Boolean result = false;

		// Matching ignores case and requires the directive at the start of the line, so "#prompt="
		// also matches; a null line is not accepted because toUpperCase is called on it.
		if (lastCommand.toUpperCase().indexOf("#PROMPT=") == 0) {
			result = true;
			String[] strs = StringUtils.split(lastCommand, "=", 2);
			if (strs.length > 1)
				promptText = strs[1];
			else
				promptText = null;
		}

		if (lastCommand.toUpperCase().indexOf("#REGEXPROMPT=") == 0) {
			result = true;
			String[] strs = StringUtils.split(lastCommand, "=", 2);
			if (strs.length > 1)
				regexPrompt = strs[1];
			else
				regexPrompt = null;
		}

		// A non-numeric timeout makes Integer.parseInt throw; runSsh and runTelnet call this
		// inside their try block, so the run stops and goes to their catch.
		if (lastCommand.toUpperCase().indexOf("#COMMANDTIMEOUT=") == 0) {
			result = true;
			String[] strs = StringUtils.split(lastCommand, "=", 2);
			if (strs.length > 1)
				commandTimeout = Integer.parseInt(strs[1]);
			else
				commandTimeout = null;
		}

		// Boolean.parseBoolean gives true only for "true" in any case, so "1" sets the flag to
		// false; with no value the flag is unchanged.
		if (lastCommand.toUpperCase().indexOf("#FAILONERROR=") == 0) {
			result = true;
			String[] strs = StringUtils.split(lastCommand, "=", 2);
			if (strs.length > 1)
				failOnError = Boolean.parseBoolean(strs[1]);
		}

		return result;
	}

	@Override
	public void execute() {
		String[] sshCommands = null;
		Object oRedirection = null;
		Boolean executed = false;

		// In line mode a stored row for this key supplies the value from its first column, and the
		// remote run is skipped.
		if (discoveryItem.type.compareToIgnoreCase("Line") == 0) {
			QueryResult dsKeyedResult = this.getKeyValue();

			if (dsKeyedResult != null) {
				if (dsKeyedResult.next()) {
					this.currentValue = dsKeyedResult.getStringAt(1);
					executed = true;
				}
			}
		}

		if (executed == false) {
			if (this.protocol != null) {
				// Commands are built when the method is TelnetSSH with a non-empty script path, or
				// when inline script data is present; otherwise sshCommands stays null.
				if ((this.method.compareToIgnoreCase("TelnetSSH") == 0 && this.scriptPath != null && this.scriptPath.length() > 0) || (this.scriptData != null && !StringUtils.isBlank(this.scriptData))) {
					String xml = "";

					// Non-blank inline data takes precedence over the script file.
					if (this.scriptData != null && !StringUtils.isBlank(this.scriptData)) {
						xml = this.scriptData;
					} else {
						xml = FileTools.readString(this.scriptPath);
					}

					// scriptParameters is parsed into a map whose entries resolve placeholders in
					// the script text before it is split into lines.
					if (this.scriptParameters != null && this.scriptParameters.compareTo("") != 0) {
						HashMap<String, String> scriptParameters = MapUtils.parseProperties(this.scriptParameters);
						xml = XmlParameters.computeValue(scriptParameters, null, xml);
					}

					// The split accepts both LF and CRLF line endings.
					sshCommands = xml.split("\r?\n");
				}

				// Protocol names match without case; a value other than SSH2 or Telnet runs
				// nothing and leaves currentValue as it was.
				if (this.protocol.compareToIgnoreCase("SSH2") == 0) {
					this.currentValue = runSsh(sshCommands);
				}

				if (this.protocol.compareToIgnoreCase("Telnet") == 0) {
					this.currentValue = runTelnet(sshCommands);
				}
			}

			// apply post execution parsing...
			applyValueFunction(variables);

			parseRows(); // Use parsedRows for javascript.
		}

		// check if there is an output from javascript to update the resultData.
		if (this.parsedRows != null && this.parsedRows.size() > 0)
			this.resultRows = parsedRows;
	}

	@Override
	public String toXml() {
		StringBuilder xml;
		String s = "";

		// Null fields are set to empty strings in place, so the object holds no nulls in these
		// fields after this call.
		if (this.hostName == null)
			this.hostName = "";

		if (this.scriptName == null)
			this.scriptName = "";

		if (this.scriptData == null)
			this.scriptData = "";

		if (this.protocol == null)
			this.protocol = "";

		if (this.userPassword == null)
			this.userPassword = "";

		if (this.authMethod == null)
			this.authMethod = "";

		// A null port is written as an empty nPort element.
		if (this.port != null) {
			s = this.port.toString();
		}

		xml = new StringBuilder(super.toXml());
		xml.append("\t\t<strHostName>" + this.hostName + "</strHostName>\n");
		xml.append("\t\t<nPort>" + s + "</nPort>\n");
		// The element is named fFailOnTimeout but holds failOnError as an integer; loadFromMap
		// reads the same name.
		xml.append("\t\t<fFailOnTimeout>" + BooleanConverter.toInteger(this.failOnError) + "</fFailOnTimeout>\n");
		xml.append("\t\t<strScriptName>" + this.scriptName + "</strScriptName>\n");
		xml.append("\t\t<strScriptData>" + StringUtils.escapeXml(this.scriptData) + "</strScriptData>\n");
		xml.append("\t\t<strProtocol>" + this.protocol + "</strProtocol>\n");
		xml.append("\t\t<strUserPassword>" + StringUtils.escapeXml(this.userPassword) + "</strUserPassword>\n");
		xml.append("\t\t<strAuthMethod>" + this.authMethod + "</strAuthMethod>\n");
		xml.append("\t\t<strScriptParameters>" + (this.scriptParameters == null ? "" : this.scriptParameters) + "</strScriptParameters>\n");
		xml.append("\t\t<strPemFile>" + (this.pemFile == null ? "" : this.pemFile) + "</strPemFile>\n");

		return xml.toString();
	}

	@Override
	public void loadFromMap(HashMap<String, String> row) {
		super.loadFromMap(row);

		this.protocol = row.get("strProtocol");

		// A missing or non-numeric port leaves port and portText as they were.
		if (row.get("nPort") != null && StringUtils.isNumeric(row.get("nPort"))) {
			this.portText = row.get("nPort");
			this.port = Integer.parseInt(row.get("nPort"));
		}

		// A missing value or the text "null" gives false; numeric text is true when non-zero;
		// other text goes to parseBoolean, which reads the "true" or "false" written by toMap.
		if (row.get("fFailOnTimeout") != null && row.get("fFailOnTimeout").compareToIgnoreCase("null") != 0) {
			if (StringUtils.isNumeric(row.get("fFailOnTimeout")))
				this.failOnError = BooleanConverter.isNonZero(Integer.parseInt(row.get("fFailOnTimeout")));
			else
				this.failOnError = BooleanConverter.parseBoolean(row.get("fFailOnTimeout"));
		} else
			this.failOnError = false;

		this.hostName = row.get("strHostName");
		this.scriptData = row.get("strScriptData");
		this.scriptName = row.get("strScriptName");

		// When loading from a map, the script path is resolved under the same directory used by
		// load.
		this.scriptPath = discoveryItem.manager.rootDir + "/conf/scripts/telnetssh/" + this.scriptName;
		this.scriptPath = PathUtils.normalizePath(this.scriptPath);
		this.userPassword = row.get("strUserPassword");
		this.authMethod = row.get("strAuthMethod");
		this.scriptParameters = row.get("strScriptParameters");
		this.pemFile = row.get("strPemFile");
	}

	@Override
	public HashMap<String, String> toMap() {
		Object oRedirection = null;
		HashMap<String, String> _result = null;
		_result = super.toMap();
		_result.put("strHostName", this.hostName);

		// nPort is left out when port is null, so loadFromMap then keeps the target's existing
		// port.
		if (this.port != null)
			_result.put("nPort", this.port.toString());

		// failOnError must be non-null here; it is stored as "true" or "false".
		_result.put("fFailOnTimeout", this.failOnError.toString());
		_result.put("strScriptData", this.scriptData);
		_result.put("strScriptName", this.scriptName);
		_result.put("strProtocol", this.protocol);
		_result.put("strUserPassword", this.userPassword);
		_result.put("strAuthMethod", this.authMethod);
		_result.put("strScriptParameters", this.scriptParameters);
		_result.put("strPemFile", this.pemFile);
		return _result;
	}

	@Override
	public DiscoveryField copyField() {
		// The copy is made by a round trip through toMap, so promptText, regexPrompt and
		// commandTimeout are not carried over, and portText is taken from the port number.
		TelnetSshStep _e = new TelnetSshStep(this.discoveryItem);
		HashMap<String, String> _row = this.toMap();
		_e.loadFromMap(_row);
		return _e;
	}
}
