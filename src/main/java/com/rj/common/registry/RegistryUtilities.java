package com.rj.common.registry;

import com.prisator.ExceptionFormatter;
import com.prisator.StringUtils;
import com.prisator.ListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import org.jawin.COMException;
import org.jawin.DispatchPtr;
import org.jawin.Variant.ByrefHolder;
import org.jawin.win32.Ole32;

/**
 * Registry Manipulating Utilities.
 * 
 */
public class RegistryUtilities {

	//Registry hive handles used by StdRegProv
	public static final int HKEY_CLASSES_ROOT = 0x80000000;
	public static final int HKEY_CURRENT_USER = 0x80000001;
	public static final int HKEY_LOCAL_MACHINE = 0x80000002;
	public static final int HKEY_USERS = 0x80000003;
	public static final int HKEY_CURRENT_CONFIG = 0x80000005;
	public static final int HKEY_DYN_DATA = 0x80000006;
	
	HashMap<Integer,String> valueTypeNames = new HashMap<Integer,String>();
	
	/**
	 * get the correct StdRegProv.Enum value method name from the Registry Value type integer id.
	 * @param type
	 * @return String
	 */
	public static String methodNameForType(int type)
	{
		String methodName = null;
		// Type 0 yields an empty name rather than null. Any type outside 0..10 leaves null, and
		// enumerateRegistry skips values whose type gives null or an empty name.
		if (type == 0) methodName = "";
		if (type == 1)	methodName  =  "GetStringValue"; 
		if (type == 2) methodName  = "GetExpandedStringValue" ;
		if (type == 3) methodName  = "GetBinaryValue";
		if (type == 4) methodName  = "GetDWORDValue";
		if (type == 5) methodName  = "GetDWORDValue"; 
		if (type == 6) methodName  = "GetStringValue";
		if (type == 7) methodName  = "GetMultiStringValue";
		if (type == 8) methodName  = "GetMultiStringValue";
		if (type == 9) methodName  = "GetStringValue";
		if (type == 10) methodName  = "GetMultiStringValue";
		return methodName;
	}
	
	/**
	 * Read a Registry Value based on the calling method name. Return the value as a String. 
	 * @param name
	 * @param valueHolder
	 */
	public static String readValueAsString(String name, ByrefHolder valueHolder)
	{
		String outValueString = null;
		// Names are matched ignoring case. A name matching none of the branches returns null.
		if (name.compareToIgnoreCase("GetStringValue") == 0 || name.compareToIgnoreCase("GetExpandedStringValue") == 0){ 
			outValueString = (String)valueHolder.getRef();
		}
		
		if (name.compareToIgnoreCase("GetBinaryValue") == 0 ){
			outValueString = StringUtils.toHexString((byte[])valueHolder.getRef());
		}
		
		if (name.compareToIgnoreCase("GetDWORDValue") == 0) {
			outValueString = ((Integer)valueHolder.getRef()).toString();
		}
		
		if (name.compareToIgnoreCase("GetMultiStringValue") == 0) {
			// Items are joined with ';' after StringUtils.replace is applied to each one.
			// For example, items "x" and "y" give "x;y". An empty array gives null.
			for (Object objitem : (Object[])valueHolder.getRef()) {
				//substitute the delimiter characters.
				String item = (String)objitem;
				item = StringUtils.replace(item,",",";");
				if (outValueString == null) outValueString = item;
				else outValueString += (";"+item);
			}
		}
		return outValueString;
	}
	
	/**
	 * Create an instance of ByrefHolder by the StdRegProv value method name
	 * @param name
	 */
	public static ByrefHolder createValueHolder(String name)
	{
		ByrefHolder valueHolder = null;
		// The initial holder value must have the Java type that readValueAsString casts to:
		// String, byte[], Integer or Object[]. An unrecognised name returns null.
		if (name.compareToIgnoreCase("GetStringValue") == 0 || name.compareToIgnoreCase("GetExpandedStringValue") == 0) valueHolder = new ByrefHolder(new String(""));
		if (name.compareToIgnoreCase("GetBinaryValue") == 0) valueHolder = new ByrefHolder(new byte[]{});
		if (name.compareToIgnoreCase("GetDWORDValue") == 0) valueHolder = new ByrefHolder(new Integer(0));
		if (name.compareToIgnoreCase("GetMultiStringValue") == 0) valueHolder = new ByrefHolder(new Object[]{});
		return valueHolder;
	}
	
	public static int hiveFromName(String hiveName)
	{
		// A hive name that matches none of the constants, ignoring case, falls back to
		// HKEY_CLASSES_ROOT.
		int hive = HKEY_CLASSES_ROOT;
		if (hiveName.compareToIgnoreCase("HKEY_CLASSES_ROOT") == 0) hive = HKEY_CLASSES_ROOT;
		if (hiveName.compareToIgnoreCase("HKEY_CURRENT_USER") == 0) hive = HKEY_CURRENT_USER;
		if (hiveName.compareToIgnoreCase("HKEY_LOCAL_MACHINE") == 0) hive = HKEY_LOCAL_MACHINE;
		if (hiveName.compareToIgnoreCase("HKEY_USERS") == 0) hive = HKEY_USERS;
		if (hiveName.compareToIgnoreCase("HKEY_CURRENT_CONFIG") == 0) hive = HKEY_CURRENT_CONFIG;
		if (hiveName.compareToIgnoreCase("HKEY_DYN_DATA") == 0) hive = HKEY_DYN_DATA;
		return hive;
	}
	
	/**
	 * enumerate the Registry keys or values under a key through StdRegProv API
	 * @param host
	 * @param userName
	 * @param password
	 * @param enumType = "Key" or "Field"
	 * @param hiveName
	 * @param startKey
	 * @param log
	 */
	public static ArrayList<ArrayList<String>> enumerateRegistry(String host, String userName, String password, String enumType, String hiveName, String startKey, Logger log)
	{
		ArrayList<ArrayList<String>> outList = new ArrayList<ArrayList<String>>();
		DispatchPtr objSWbemServices = null;
	
		try {
			// Initialize COM
			Ole32.CoInitialize( );
			// Instantiate locator object from Wbem scripting
			DispatchPtr objSWbemLocator = new DispatchPtr("WbemScripting.SWbemLocator");
			// StdRegProv is exposed under the root\default WMI namespace.
			String namespace = "root\\default";
			// Connect to machine
			if (host.compareTo("127.0.0.1") == 0) objSWbemServices = (DispatchPtr)objSWbemLocator.invoke("ConnectServer",host, namespace);
			else objSWbemServices = (DispatchPtr)objSWbemLocator.invoke("ConnectServer",host, namespace, userName, password);
			// Set the stdregprov
			DispatchPtr stdregprov = (DispatchPtr)objSWbemServices.invoke("Get","StdRegProv");
			Integer retValue = null;
			if (enumType.compareToIgnoreCase("Key") == 0)  {
				//EnumKey 
				String[] subKeys = new String[]{};
				ByrefHolder outRef = new ByrefHolder(new Object[]{});
				// outRef receives the subkey names. Each name becomes a one-element row.
				retValue = (Integer)stdregprov.invokeN("EnumKey",new Object[]{hiveFromName(hiveName),startKey,outRef});
				Object[] keys = (Object[])outRef.getRef();
				for (int i=0, n=keys.length; i<n; i++){
					ArrayList<String> outItem = new ArrayList<String>();
					outItem.add((String)keys[i]);
					outList.add(outItem);
				}
			}
			
			if (enumType.compareToIgnoreCase("Field") == 0) {
				//EnumValues
				ByrefHolder sNamesRef = new ByrefHolder(new Object[]{});
				ByrefHolder iTypesRef = new ByrefHolder(new Object[]{});
				retValue = (Integer)stdregprov.invokeN("EnumValues",new Object[]{hiveFromName(hiveName),startKey,sNamesRef,iTypesRef});
				
				Object[] names = (Object[])sNamesRef.getRef();
				Object[] types = (Object[])iTypesRef.getRef();
				// names and types are parallel arrays. Each row is [valueName, valueAsString], and
				// values whose type gives a null or empty method name are left out.
				for (int i=0, n=names.length; i<n; i++){
					ArrayList<String> outItem = new ArrayList<String>();
					String name = methodNameForType((Integer)types[i]);
					String valueString = null;
					if (name != null && name.length() > 0) {
						ByrefHolder vRef = createValueHolder(name);
						retValue = (Integer)stdregprov.invokeN(name,new Object[]{hiveFromName(hiveName),startKey,(String)names[i],vRef});
						valueString = readValueAsString(name, vRef);
						outItem.add((String)names[i]); outItem.add(valueString);
						outList.add(outItem);
					}
				}
				
			}
		} catch (COMException err) {
			// After a COMException the rows collected so far are still returned. CoUninitialize
			// below runs in that case too.
			if (log != null) ExceptionFormatter.logTrace(err, log);
		}
		// UnInitialize COM
		Ole32.CoUninitialize( );
		return outList;
	}
	
	 public static void main( String args[] )
	 {
		 try {
			 Logger log = Logger.getLogger("registry.log");
			 // Lists the values under HKEY_CURRENT_CONFIG\Software\Fonts on the local machine,
			 // without credentials.
			 ArrayList<ArrayList<String>> outList = enumerateRegistry("127.0.0.1",null, null, "Field", "HKEY_CURRENT_CONFIG", "Software\\Fonts",log);
			 for (ArrayList<String> line : outList) 
				 ListUtils.logFields(line, log);
		 } catch (Exception err) {
			 err.printStackTrace();
		 }
	 }
}
