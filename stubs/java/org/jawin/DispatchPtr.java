// Stand-in for jawin's org.jawin.DispatchPtr (the IDispatch pointer of a Windows COM object). jawin and
// COM are not available here: this class answers, for the local machine only, the WMI scripting calls
// the code makes - SWbemLocator.ConnectServer, SWbemServices.ExecQuery / Get("StdRegProv"),
// SWbemObjectSet.Count / ItemIndex, SWbemObject properties, StdRegProv.EnumKey / EnumValues /
// Get*Value - from a small data file: stubs/jawin-data.xml, or the file the system property
// "jawin.data" names.
package org.jawin;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jawin.Variant.ByrefHolder;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class DispatchPtr {
	String kind;
	Element data;
	String namespace;
	ArrayList<HashMap<String, String>> objects;
	HashMap<String, String> properties;

	public DispatchPtr(String progId) throws COMException {
		if (progId.compareToIgnoreCase("WbemScripting.SWbemLocator") != 0)
			throw new COMException("Class not registered: " + progId);
		kind = "SWbemLocator";
	}

	DispatchPtr(String kind, Element data) {
		this.kind = kind;
		this.data = data;
	}

	public Object invoke(String method, Object... args) throws COMException {
		if (kind.equals("SWbemLocator") && method.equalsIgnoreCase("ConnectServer")) {
			String host = (String)args[0];
			if (host == null || !(host.equals("127.0.0.1") || host.equalsIgnoreCase("localhost") || host.equals(".") || host.length() == 0))
				throw new COMException("The RPC server is unavailable: " + host);
			DispatchPtr services = new DispatchPtr("SWbemServices", loadData());
			services.namespace = args.length > 1 ? (String)args[1] : "root\\cimv2";
			return services;
		}
		if (kind.equals("SWbemServices") && method.equalsIgnoreCase("Get") && "StdRegProv".equalsIgnoreCase((String)args[0]))
			return new DispatchPtr("StdRegProv", data);
		if (kind.equals("SWbemServices") && method.equalsIgnoreCase("ExecQuery")) {
			Matcher m = Pattern.compile("(?i)\\bFROM\\s+(\\w+)").matcher((String)args[0]);
			if (!m.find())
				throw new COMException("Invalid query: " + args[0]);
			DispatchPtr set = new DispatchPtr("SWbemObjectSet", data);
			set.objects = new ArrayList<HashMap<String, String>>();
			for (Element wmi : children(data, "wmi"))
				if (wmi.getAttribute("namespace").equalsIgnoreCase(namespace) && wmi.getAttribute("class").equalsIgnoreCase(m.group(1)))
					for (Element object : children(wmi, "object"))
						set.objects.add(attributes(object));
			return set;
		}
		if (kind.equals("SWbemObjectSet") && method.equalsIgnoreCase("ItemIndex")) {
			DispatchPtr object = new DispatchPtr("SWbemObject", data);
			object.properties = objects.get((Integer)args[0]);
			return object;
		}
		throw new COMException("Unknown name: " + kind + "." + method);
	}

	public Object get(String property) throws COMException {
		if (kind.equals("SWbemObjectSet") && property.equalsIgnoreCase("Count"))
			return objects.size();
		if (kind.equals("SWbemObject"))
			for (String name : properties.keySet())
				if (name.equalsIgnoreCase(property))
					return properties.get(name);
		throw new COMException("Not found: " + kind + "." + property);
	}

	// StdRegProv methods: the out-parameters are ByrefHolders in args; returns 0, or 2 when the key or value is missing
	public Object invokeN(String method, Object[] args) throws COMException {
		if (!kind.equals("StdRegProv"))
			throw new COMException("Unknown name: " + kind + "." + method);
		String hive = hiveName((Integer)args[0]);
		String key = (String)args[1];
		if (method.equalsIgnoreCase("EnumKey")) {
			ArrayList<Object> subKeys = new ArrayList<Object>();
			for (Element registry : children(data, "registry")) {
				String path = registry.getAttribute("key");
				if (registry.getAttribute("hive").equalsIgnoreCase(hive) && path.toLowerCase().startsWith(key.toLowerCase() + "\\")
						&& path.indexOf('\\', key.length() + 1) == -1)
					subKeys.add(path.substring(key.length() + 1));
			}
			((ByrefHolder)args[2]).ref = subKeys.toArray();
			return 0;
		}
		Element registry = null;
		for (Element r : children(data, "registry"))
			if (r.getAttribute("hive").equalsIgnoreCase(hive) && r.getAttribute("key").equalsIgnoreCase(key))
				registry = r;
		if (registry == null)
			return 2;
		ArrayList<Element> values = children(registry, "value");
		if (method.equalsIgnoreCase("EnumValues")) {
			Object[] names = new Object[values.size()];
			Object[] types = new Object[values.size()];
			for (int i = 0; i < values.size(); i++) {
				names[i] = values.get(i).getAttribute("name");
				types[i] = Integer.valueOf(values.get(i).getAttribute("type"));
			}
			((ByrefHolder)args[2]).ref = names;
			((ByrefHolder)args[3]).ref = types;
			return 0;
		}
		for (Element value : values) {
			if (!value.getAttribute("name").equalsIgnoreCase((String)args[2]))
				continue;
			String text = value.getTextContent();
			Object result = text;
			if (method.equalsIgnoreCase("GetDWORDValue"))
				result = Integer.valueOf(text.trim());
			if (method.equalsIgnoreCase("GetMultiStringValue"))
				result = text.split("\\|");
			if (method.equalsIgnoreCase("GetBinaryValue")) {
				byte[] bytes = new byte[text.trim().length() / 2];
				for (int i = 0; i < bytes.length; i++)
					bytes[i] = (byte)Integer.parseInt(text.trim().substring(2 * i, 2 * i + 2), 16);
				result = bytes;
			}
			((ByrefHolder)args[3]).ref = result;
			return 0;
		}
		return 2;
	}

	static String hiveName(int hive) {
		String[] names = { "HKEY_CLASSES_ROOT", "HKEY_CURRENT_USER", "HKEY_LOCAL_MACHINE", "HKEY_USERS", "", "HKEY_CURRENT_CONFIG", "HKEY_DYN_DATA" };
		return names[hive & 0x7];
	}

	static Element loadData() throws COMException {
		File file = new File(System.getProperty("jawin.data", "stubs/jawin-data.xml"));
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		} catch (Exception e) {
			throw new COMException("Cannot read " + file.getAbsolutePath() + ": " + e.getMessage());
		}
	}

	static ArrayList<Element> children(Element parent, String tag) {
		ArrayList<Element> list = new ArrayList<Element>();
		NodeList nodes = parent.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++)
			list.add((Element)nodes.item(i));
		return list;
	}

	static HashMap<String, String> attributes(Element element) {
		HashMap<String, String> map = new HashMap<String, String>();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
			map.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		return map;
	}
}
