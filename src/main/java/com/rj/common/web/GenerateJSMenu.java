/*
 * Turns an INI menu description into a JavaScript file of nested menu objects for one role.
 * generate starts from the Reports and Graphs sections and follows every Menu:Section value to
 * collect the sections reachable from them. It then calls buildSubmenu on each collected section
 * in reverse order, so submenus come out before the menus that refer to them. Finally it adds one
 * dhtmlmenu_build call per top menu and writes the result under the web home path.
 */
package com.rj.common.web;

import com.prisator.IniFile;
import com.prisator.StringUtils;
import com.rj.common.io.FileTools;
import com.rj.common.io.PathUtils;

import java.util.ArrayList;

/**
 * The class generates JS menu from the menu description from IniFile.
 */
public class GenerateJSMenu {
	String webHomePath = null;
	String menuIniFile = null;
	String roleName = null;
	IniFile menuConfig = null;
	
	/**
	 * The INI file is loaded here, so a bad path shows up at construction rather than in generate.
	 */
	public GenerateJSMenu(String roleName,String webHomePath,String menuIniFile){
		this.roleName = roleName;
		this.webHomePath = webHomePath;
		this.menuIniFile = menuIniFile;
		menuConfig = new IniFile(this.menuIniFile);
	}
	
	public void generate(){
		String topMenuName = "";
		ArrayList<String> menusToProcess = new ArrayList<String>();
		ArrayList<String> topMenu = new ArrayList<String>();
		String js = "";
		//process top menu:
		menusToProcess.add("Reports");
		menusToProcess.add("Graphs");
		topMenu.add("Reports");
		topMenu.add("Graphs");
		//add all inner menu:
		for (int i = 0; i < menusToProcess.size();i++){
			String sN = menusToProcess.get(i);
			ArrayList<String> sectionKeys = menuConfig.sectionKeys.get(sN);
			for (int j = 0; j < sectionKeys.size(); j++){
				String key = sectionKeys.get(j);
				String val = menuConfig.getValue(sN,key);
				if (val != null && val.length() > 0){
					//try to parse value:
					String [] data = StringUtils.split(val,":",2);
					if (data.length == 2){ //we found command.
						if (data[0].compareToIgnoreCase("Menu") == 0){
							//add to menus:
							String m = data[1];
							menusToProcess.add(m);
						}
					}
				}
			}
		}
		//process menus in reverse order:
		for(int i = menusToProcess.size()-1; i >=0;i--){
			String sN = menusToProcess.get(i);
			js += buildSubmenu(menusToProcess,sN);
		}
		
		//add calls:
		for (int i = 0;i < topMenu.size();i++){
			String s = topMenu.get(i);
			// The page element id is topmenu_ plus the section name, for example topmenu_Reports
			// bound to submenu_Reports.
			js += "var menu = { \"topmenu_" + s +  "\" : submenu_" + s + " };\n"
				+ "dhtmlmenu_build(menu);\n\n";
		}
		
		// The role name is added straight after dhtml-submenu, so role Admin gives
		// JS/dhtml-submenuAdmin.js.
		String filePath = PathUtils.normalizePath(webHomePath + "/JS/dhtml-submenu" + roleName + ".js");
		FileTools.writeString(filePath, js);
	}
	
	public String buildSubmenu(ArrayList<String> menusToProcess,String sN){
		String js = "";
		ArrayList<String> sectionKeys = menuConfig.sectionKeys.get(sN);
		// A section missing from the INI file adds nothing to the output.
		if (sectionKeys != null){
			js += "var " + "submenu_" + sN + " = { \n";
			boolean firstItem = true;
			//for every key generate:
			for (int i = 0; i < sectionKeys.size(); i++){
				String key = sectionKeys.get(i);
				String val = menuConfig.getValue(sN, key);
				if (val != null && val.length() > 0){
					//try to parse value:
					String [] data = StringUtils.split(val,":",2);
					if (data.length == 2){ //we found command.
						String entry = null;
						if (data[0].compareToIgnoreCase("Report") == 0){
							// Report:daily.jsp under key Daily gives "Daily" :
							// "javascript:set_location_and_cookie('daily.jsp');".
							entry = "\"" + key +"\"   : \"javascript:set_location_and_cookie('" + data[1] + "');\" ";
						}
						if (data[0].compareToIgnoreCase("Menu") == 0){
							String smn = data[1];
							entry = "\"" + key +"\"   : " + "submenu_" + smn;
						}
						if (entry != null){
							// A comma goes only between entries that were written, so values that
							// are neither Report nor Menu leave no stray comma.
							if (!firstItem){ //this is not first item:
								js +=",\n";
							}
							js += entry;
							firstItem = false;
						}
					}
				}
			}
			js += "\n } \n";
		}
		
		return js;
	}
	
	public static void main(String[] args){
		//GenerateJSMenu RoleName MenuIniFile WebHomePath
		if (args.length != 3){
			System.out.println("Format:GenerateJSMenu RoleName MenuIniFile WebHomePath ");
		}else{
			try{
				String roleName      = args[0];
				String menuIniFile   = args[1];
				String webHomePath   = args[2];
				GenerateJSMenu g = new GenerateJSMenu(roleName,webHomePath,menuIniFile);
				g.generate();
				System.out.println("Menu files for Role:" + roleName + " in:" + webHomePath + " were created. ");
			}catch (Throwable t){
				t.printStackTrace(System.err);
			}
		}
	}
}
