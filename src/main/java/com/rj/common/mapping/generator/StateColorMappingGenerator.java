/*
 * Extends the single-symbol generator with three settings: a state color mapping file, a command
 * run before generation and a re-execution frequency. generate runs the command and waits for it
 * to end, performs the normal single-symbol generation, then, if a frequency is set, schedules a
 * job to run map generation again. The command and frequency take part in the save, resolve and
 * restore cycle of overrides. The mapping file path does not, and defaults to a file under the
 * root configuration directory.
 */
package com.rj.common.mapping.generator;

import com.prisator.JobScheduler;
import com.prisator.StringUtils;
import com.prisator.TimeUtils;
import com.prisator.XmlParameters;
import com.rj.common.daemon.StreamPumper;
import com.rj.common.io.PathUtils;
import com.rj.common.xmlparser.XmlElement;

import java.io.File;
import java.util.HashMap;

public class StateColorMappingGenerator extends SingleSymbolGenerator {
	public String stateColorMappingFile;
	String preExecuteCommand;
	String reExecFrequency;

	public StateColorMappingGenerator(ViewGeneratorFile vgf) {
		super(vgf);
	}

	@Override
	public void readFromXml(XmlElement element) {
		super.readFromXml(element);
	}

	@Override
	public void parseFields(XmlElement element) {
		super.parseFields(element);
		
		File stateMap = new File(context.generators.rootDir + "/conf/viewgenerators/StateColorDefaultMapping.map");
		// The default path applies only when the element has no strStateColorMappingFile value.
		stateColorMappingFile = element.toDocument(context.document).getValue("strStateColorMappingFile", stateMap.getAbsolutePath());
		preExecuteCommand = element.toDocument(context.document).getValue("strPreExecuteCommand", (String) null);
		reExecFrequency = element.toDocument(context.document).getValue("strReExecFrequency", (String) null);	
	}
	

	@Override
	public void commitFields(Boolean save) {
		// Originals are saved only when save is true; a call with false resolves again without
		// touching what restoreFields brings back.
		super.commitFields(save);
		if (save) {
			savedOverrides.put("m_strPreExecuteCommand", preExecuteCommand);
			savedOverrides.put("m_strReExecFrequency", reExecFrequency);
		}
		preExecuteCommand = XmlParameters.computeValue(overrides, null, preExecuteCommand);
		reExecFrequency = XmlParameters.computeValue(overrides, null, reExecFrequency);
	}

	@Override
	public void restoreFields() {
		super.restoreFields();
		preExecuteCommand = savedOverrides.get("m_strPreExecuteCommand");
		reExecFrequency = savedOverrides.get("m_strReExecFrequency");
	}

	@Override
	public void generate(HashMap<String, String> refreshed) {
		try {
			// run precommand if defined
			if ((preExecuteCommand != null) && preExecuteCommand.compareTo("") != 0 && preExecuteCommand.compareTo("null") != 0) {
				Process preProcess = Runtime.getRuntime().exec(preExecuteCommand);
				// snarf stdout on a stream

				StreamPumper errPump = new StreamPumper(preProcess.getErrorStream(), false);
				StreamPumper StdoutPumper = new StreamPumper(preProcess.getInputStream(), false);
				errPump.start();
				StdoutPumper.start();

				// wait for the command to finish
				Boolean bRetVal = true;
				// Polls about once a second until the command exits, with no time limit.
				while (bRetVal) {
					if (preProcess == null)
						bRetVal = false;
					try {
						// throws until the process has ended
						Integer.valueOf(preProcess.exitValue());
						bRetVal = false;
					} catch (IllegalThreadStateException ex) {
					}

					if (bRetVal) {
						Thread.sleep(1000);
					}
				}
			}

			// run default generate
			super.generate(refreshed);

			// The value is split on commas: the second token names the user group (default
			// "default") and a numeric third token the repeat count, else 1; e.g. a value ending
			// in ",ops,3" gives group ops and three repeats.
			if ((reExecFrequency != null) && !reExecFrequency.equalsIgnoreCase("null") && !StringUtils.isBlank(reExecFrequency)) {
				String[] toks = StringUtils.split(reExecFrequency, ",");
				// get usergroup
				String userGroup = "default";
				if (toks.length > 1)
					userGroup = toks[1];
				String repeatCount = "1";
				if (toks.length > 2) {
					repeatCount = toks[2];
					if (!StringUtils.isNumeric(repeatCount))
						repeatCount = "1";
				}
				Integer nRepeatCount = Integer.parseInt(repeatCount);

				Integer nFreq = TimeUtils.parseDuration(reExecFrequency);

				// nFreq is added to the current time in epoch seconds, so a parsed 300 at time
				// 1000 starts the job at 1300; zero or less schedules nothing.
				if (nFreq > 0) {
					Integer startTime = nFreq + (int) (System.currentTimeMillis() / 1000);
					String schedulerCommand = PathUtils.normalizePath(context.generators.rootDir
							+ "/../jre/bin/java com.rj.monitoringplatform.DataCollectorServer " + context.generators.rootDir
							+ "/../rjmonitoringplatform/conf/config.xml");
					JobScheduler.addJob(context.generators.connection, context.generators.logger, startTime, "MapGenerator", schedulerCommand, "Automatic re-executed map generation job", 0, userGroup, nRepeatCount, true, null, null);
				}
			}
		} catch (Throwable e) {
			// Checked exceptions from exec and sleep leave through sneakyThrow, since generate
			// declares none.
			throw sneakyThrow(e);
		}
	}

	// Get the state color mapping portion of the XML definition.
	@Override
	public String toXml() {
		StringBuffer os = new StringBuffer();
		os.append("\t\t<strStateColorMappingFile>" + stateColorMappingFile + "</strStateColorMappingFile>\n");
		os.append("\t\t<strPreExecuteCommand>" + preExecuteCommand + "</strPreExecuteCommand>\n");
		os.append("\t\t<strReExecFrequency>" + reExecFrequency + "</strReExecFrequency>\n");
		return super.toXmlWith(os.toString());
	}


	@Override
	public void loadFromMap(HashMap<String, String> map) {
		super.loadFromMap(map);
		stateColorMappingFile = map.get("strStateColorMappingFile");
		// Null or the literal text null falls back to the same default file parseFields uses.
		if (stateColorMappingFile == null || stateColorMappingFile.compareToIgnoreCase("null") == 0)
			stateColorMappingFile = new File(context.generators.rootDir + "/conf/viewgenerators/StateColorDefaultMapping.map").getAbsolutePath();
		preExecuteCommand = map.get("strPreExecuteCommand");
		reExecFrequency = map.get("strReExecFrequency");
	}

	@Override
	public HashMap<String, String> toMap() {
		HashMap<String, String> retval = null;
		retval = super.toMap();
		retval.put("strStateColorMappingFile", stateColorMappingFile);
		retval.put("strPreExecuteCommand", preExecuteCommand);
		retval.put("strReExecFrequency", reExecFrequency);
		return retval;
	}

	@Override
	public MapSymbol copy() {
		StateColorMappingGenerator c = new StateColorMappingGenerator(context);
		HashMap<String, String> map = toMap();
		c.loadFromMap(map);
		return (MapSymbol) c;
	}

	// Rethrows any throwable, checked or not, without wrapping it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original throwable is thrown unchanged; the
		// RuntimeException return type lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}
}
