/*
 * Converts between ArcGIS property sets and service configuration data: flat string maps in both
 * directions, a whole ServiceConfigProperties into a nested property set, and a nested property
 * set back into a ServiceConfigProperties. The nested form has one child set under the server
 * object CLSID holding service properties plus name and type, and a child set for the extension
 * alias table. It can also hold one child per aliased extension and an optional system-properties
 * child. Child and entry names come from the propertyKeys array, which the static initializer
 * fills once at class load before any method runs.
 */
package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.servicelib.ServiceConfigProperties;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.system.IPropertySet;
import com.esri.arcgis.system.PropertySet;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Utility class enabling conversions between IPropertySet <-> service
 * configuration properties.
 */
public class PropertySetConverter {

	/*
	 * Keys for properties stored in the property set.
	 */
	private final static String propertyKeys[];
	static {
		// Decodes the property keys at class load.
		String[] keys = new String[11];
		// target and index name the slot that the next decoded string is written to, and step
		// selects the branch that stores it; nextStep starts at -1 so the first string lands in
		// the default branch, which writes slot 0.
		String[] target = keys;
		int index = 0;
		String encoded = "";
		int nextStep = -1;
		outer:
		while (true) {
			int step = nextStep;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			int limit = length;
			char[] buffer = chars;
			int state;
			// The state machine alternates between state 0, one XOR pass over a character, and
			// state 1, the end-of-string check.
			if (length <= 1) {
				state = 0;
			} else {
				state = 1;
			}
			while (true) {
				if (state == 0) {
					char[] work = buffer;
					int at = pos;
					while (true) {
						char c = work[at];
						int key;
						// The XOR key repeats every five positions and is chosen by pos, e.g. pos
						// 6 gives 6 % 5 = 1, so key 75.
						switch (pos % 5) {
						case 0: key = 80; break;
						case 1: key = 75; break;
						case 2: key = 10; break;
						case 3: key = 31; break;
						default: key = 52; break;
						}
						work[at] = (char) (c ^ key);
						pos++;
						// With a nonzero limit each pass transforms one character, then control
						// returns to the end check in state 1.
						if (limit != 0) {
							break;
						}
						work = buffer;
						at = limit;
					}
					state = 1;
					continue;
				}
				// Once every character is transformed, the buffer becomes an interned String and
				// is stored in the current slot.
				if (limit <= pos) {
					String decoded = new String(buffer).intern();
					// Each case stores the string, then moves on to the next slot and step:
					// default fills slot 0, step 0 fills slot 1 and so on, until step 9 fills slot
					// 10 and leaves both loops, so all 11 entries are set.
					switch (step) {
					case 0:
						target[index] = decoded;
						target = keys;
						index = 2;
						encoded = "";
						nextStep = 1;
						continue outer;
					case 1:
						target[index] = decoded;
						target = keys;
						index = 3;
						encoded = "";
						nextStep = 2;
						continue outer;
					case 2:
						target[index] = decoded;
						target = keys;
						index = 4;
						encoded = "";
						nextStep = 3;
						continue outer;
					case 3:
						target[index] = decoded;
						target = keys;
						index = 5;
						encoded = "";
						nextStep = 4;
						continue outer;
					case 4:
						target[index] = decoded;
						target = keys;
						index = 6;
						encoded = "";
						nextStep = 5;
						continue outer;
					case 5:
						target[index] = decoded;
						target = keys;
						index = 7;
						encoded = "";
						nextStep = 6;
						continue outer;
					case 6:
						target[index] = decoded;
						target = keys;
						index = 8;
						encoded = "";
						nextStep = 7;
						continue outer;
					case 7:
						target[index] = decoded;
						target = keys;
						index = 9;
						encoded = "";
						nextStep = 8;
						continue outer;
					case 8:
						target[index] = decoded;
						target = keys;
						index = 10;
						encoded = "";
						nextStep = 9;
						continue outer;
					case 9:
						target[index] = decoded;
						break outer;
					default:
						target[index] = decoded;
						target = keys;
						index = 1;
						encoded = "";
						nextStep = 0;
						continue outer;
					}
				}
				state = 0;
			}
		}
		propertyKeys = keys;
	}

	/**
	 * Convert a map to a property set.
	 * 
	 * @exception IOException 
	 * @exception AutomationException 
	 */
	public static IPropertySet toPropertySet(Map<String, String> map)
			throws IOException, AutomationException {

		// A null map yields an empty property set rather than null.
		PropertySet propSet = new PropertySet();
		if (map == null) {
			return propSet;
		}

		Set<String> entrySet = map.keySet();
		for (final String key : entrySet) {
			propSet.setProperty(key, map.get(key));
		}

		return propSet;
	}

	/**
	 * Convert a property set to a map.
	 * 
	 * @throws IOException, AutomationException
	 */
	public static Map<String, String> toMap(IPropertySet propSet)
			throws IOException, AutomationException {

		Map<String, String> map = new HashMap<String, String>();
		if (propSet == null) {
			return map;
		}

		// getAllProperties fills these one-element holders with parallel arrays of names and
		// values.
		Object[] keysArray = new Object[1];
		Object[] valuesArray = new Object[1];
		propSet.getAllProperties(keysArray, valuesArray);

		Object[] keys = (Object[]) keysArray[0];
		Object[] vals = (Object[]) valuesArray[0];
		// Names and values are paired by index, and each is stored through toString.
		for (int i = 0; i < keys.length; i++) {
			map.put(keys[i].toString(), vals[i].toString());
		}

		return map;
	}

	/**
	 * Convert a ConfigProperties object to a property set.
	 * 
	 * @throws Exception
	 */
	public static IPropertySet toPropertySet(
			ServiceConfigProperties serviceConfig) throws Exception {

		// The outer set holds child property sets keyed by CLSID, alias or fixed key names.
		PropertySet propSet = new PropertySet();

		// Store the java service name as a property
		PropertySet svcPropSet = new PropertySet();

		// Convert the service properties to a property set.
		Map<String, String> svcProps = serviceConfig.getServiceProperties();
		// Service properties are copied first, so the name and type set just after overwrite any
		// entries with the same keys.
		if (svcProps != null) {
			Set<String> keySet = svcProps.keySet();
			for (final String key : keySet) {
				svcPropSet.setProperty(key, svcProps.get(key));
			}
		}

		// The fully qualified name is built from folder and service name, passing null as the
		// third argument.
		svcPropSet.setProperty(propertyKeys[7], ServiceNameBuilder
				.buildFQServiceName(serviceConfig.getFolder(), serviceConfig
						.getServiceName(), null));
		svcPropSet.setProperty(propertyKeys[8], serviceConfig.getServiceType());

		// Add all service properties.
		propSet.setProperty(serviceConfig.getServerObjectClsid(), svcPropSet);

		// Get all the extension properties.
		final Map<String, String> extAliasTable = serviceConfig.getExtAliasTable();
		// The whole alias table is stored as one child set; a null table gives an empty child.
		propSet.setProperty(propertyKeys[10], toPropertySet(extAliasTable));

		final String[] extNames = serviceConfig.getAllExtensionNames();
		for (final String extName : extNames) {
			String extAlias = extAliasTable.get(extName);
			// Only extensions with a non-empty alias get a child set, keyed by that alias; the
			// others are left out.
			if (extAlias != null && extAlias.length() > 0) {
				IPropertySet extPropSet = toPropertySet(serviceConfig
						.getExtensionProperties(extName));
				propSet.setProperty(extAlias, extPropSet);

			}
		}

		// Get all the system properties.
		final Map<String, String> sysProps = serviceConfig.getSystemProperties();
		// The system child is added only when there is at least one system property.
		if (sysProps != null && !sysProps.isEmpty()) {
			propSet.setProperty(propertyKeys[9], toPropertySet(sysProps));
		}

		return propSet;
	}

	/**
	 * Convert from property set to service configuration properties.
	 * 
	 * @throws Exception
	 */
	public static ServiceConfigProperties toServiceConfigProperties(
			String serverObjectClsid, IPropertySet propSet) throws Exception {

		// Retrieve the service's own property set.
		IPropertySet serviceProps = (IPropertySet) propSet.getProperty(serverObjectClsid);
		// Without the service's own child set nothing can be rebuilt, so an exception with a
		// log-code message is thrown.
		if (serviceProps == null) {
			String msg = ServiceLibLogCode.MISSING_PROPERTIES.params(propertyKeys[2]).message();
			throw new Exception(msg);
		}

		String fqServiceName = (String) serviceProps.getProperty(propertyKeys[0]);
		String serviceType =  (String) serviceProps.getProperty(propertyKeys[4]);
		// Both name and type are required to build the result.
		if (fqServiceName == null || serviceType == null) {
			String msg = ServiceLibLogCode.MISSING_PROPERTIES.params(propertyKeys[5]).message();
			throw new Exception(msg);
		}
		
		String folder = null;
		String serviceName = null;

		// Split the fully qualified name into folder and service name.
		String[] parts = splitServiceName(fqServiceName);
		// "Maps.Roads" splits into folder "Maps" and name "Roads"; "Roads" alone leaves folder
		// null and the name "Roads".
		if (parts.length == 2) {
			folder = parts[0];
		}

		serviceName = parts[parts.length - 1];

		// Remove config properties from the property set
		serviceProps.removeProperty(propertyKeys[3]);
		// These removals run before the listing below, so the removed keys are kept out of the
		// service property map.
		serviceProps.removeProperty(propertyKeys[1]);

		// Retrieve the service properties.
		Map<String, String> svcProps = new HashMap<String, String>();
		Object[] keysArray = new Object[1];
		Object[] valsArray = new Object[1];
		serviceProps.getAllProperties(keysArray, valsArray);
		Object[] keys = (Object[]) keysArray[0];
		Object[] vals = (Object[]) valsArray[0];
		for (int i = 0; i < keys.length; i++) {
			svcProps.put(keys[i].toString(), vals[i].toString());
		}

		ServiceConfigProperties svcCfg = new ServiceConfigProperties(
				folder, serviceName, serviceType, serverObjectClsid);
		svcCfg.setServiceProperties(svcProps);

		// The extension table is optional; without it the result carries service properties only.
		IPropertySet extProps = (IPropertySet) propSet.getProperty(propertyKeys[6]);
		if (extProps == null) {
			return svcCfg;
		}
		
		// Get all the extension properties.
		extProps.getAllProperties(keysArray, valsArray);
		keys = (Object[]) keysArray[0];
		vals = (Object[]) valsArray[0];
		for (int i = 0; i < keys.length; i++) {
			
			// Each table entry maps an extension name to the key of the child set holding its
			// properties.
			String extName = keys[i].toString();
			String extClsid = vals[i].toString(); 
			Map<String, String> extInfo = new HashMap<String, String>();
			IPropertySet propertySet = (IPropertySet)propSet.getProperty(extClsid);
			
			// If that child set is absent, the extension is still registered, with an empty
			// property map.
			if (propertySet != null) {
			    Object[] keysArray1 = new Object[1];
			    Object[] valsArray1 = new Object[1];
			    propertySet.getAllProperties(keysArray1, valsArray1);
			    Object[] keys1 =  (Object[]) keysArray1[0];
			    Object[] vals1 =  (Object[]) valsArray1[0];
			    for (int j = 0; j < keys1.length; j++) {
	                extInfo.put(keys1[j].toString(), vals1[j].toString());
	            }
			}
			svcCfg.setExtensionProperties(extName, extInfo);
		}

		return svcCfg;
	}

	/**
	 * Split the fully qualified service name into folder and service name.
	 * 
	 * @throws Exception
	 */
	private static String[] splitServiceName(String fqServiceName)
			throws Exception {

		int ndx = -1;
		String[] serviceName = null;

		// Only the first dot splits, so "a.b.c" gives folder "a" and name "b.c".
		ndx = fqServiceName.indexOf('.');
		if (ndx != -1) {
			serviceName = new String[2];
			serviceName[0] = fqServiceName.substring(0, ndx);
			serviceName[1] = fqServiceName.substring(ndx + 1);
		} else {
			serviceName = new String[1];
			serviceName[0] = fqServiceName;
		}

		return serviceName;
	}
}
