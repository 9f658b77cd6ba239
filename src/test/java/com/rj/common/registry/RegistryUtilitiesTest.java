package com.rj.common.registry;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Enumerates registry keys and values of 127.0.0.1 through the COM bridge stand-in (stubs/jawin-data.xml):
 * one row per subkey, and a name and value row per value, multi-strings joined with ';'.
 */
public class RegistryUtilitiesTest {

	@Test
	public void enumeratesKeysAndValues() {
		assertEquals("[[Agents], [Probes]]", RegistryUtilities.enumerateRegistry("127.0.0.1", null, null, "Key", "HKEY_LOCAL_MACHINE", "SOFTWARE\\Monitoring", null).toString());
		assertEquals("[[Version, 2.1], [Port, 8080], [Servers, alpha;beta]]", RegistryUtilities.enumerateRegistry("127.0.0.1", null, null, "Field", "HKEY_LOCAL_MACHINE", "SOFTWARE\\Monitoring", null).toString());
	}
}
