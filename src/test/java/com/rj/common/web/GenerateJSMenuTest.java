package com.rj.common.web;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenerateJSMenuTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesTheRoleMenuOfAMenuIni() throws Exception {
		File ini = new File(tmp.getRoot(), "menu.ini");
		Files.write(ini.toPath(), ("[Reports]\nJobs=Menu:Jobs\nNodes=Report:request_type:NodesReport%2CNodes&linelimit:500\n[Graphs]\n"
				+ "[Jobs]\nDiscovery Jobs=Report:request_type:JobStatusReport%2CDiscovery Jobs Status&linelimit:500\n").getBytes());
		GenerateJSMenu.main(new String[] { "Admin", ini.getPath(), tmp.getRoot().getPath() });
		String js = new String(Files.readAllBytes(new File(tmp.getRoot(), "JS/dhtml-submenuAdmin.js").toPath()));
		assertTrue(js, js.contains("\"Jobs\"   : submenu_Jobs"));
		assertTrue(js, js.contains("\"Discovery Jobs\"   : \"javascript:set_location_and_cookie('request_type:JobStatusReport%2CDiscovery Jobs Status&linelimit:500');\""));
		// Sub-menus are defined before the menus that name them
		assertTrue(js, js.indexOf("var submenu_Jobs") < js.indexOf("var submenu_Reports") && js.contains("\"topmenu_Reports\" : submenu_Reports"));
	}
}
