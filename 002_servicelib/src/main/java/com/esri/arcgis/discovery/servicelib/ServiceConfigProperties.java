package com.esri.arcgis.discovery.servicelib;

import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.portal.util.XMLUtil;
import com.esri.arcgis.discovery.util.XPathQueryBuilder;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServiceConfigProperties implements Serializable {

	/**
	 * Serial VersionUID
	 */
	private static final long serialVersionUID = 1L;

	private String folder = null;
	private String serviceName = null;
	private String serviceType = null;
	private String serviceCapabilities = null;
	private Map<String, String> frameworkProperties = new HashMap<String, String>();

	/*
	 * DCP PROPERTIES SECTION
	 * ======================
	 */
	private String serverObjectClsid = null;
	private Map<String, String> serviceProperties = new HashMap<String, String>();
	private long maxUsageTime = 0;
	private long maxStartupTime = 0;
	private Map<String, String> systemProperties = new HashMap<String, String>();

	/*
	 * EXTENSIONS SECTION
	 * ==================
	 */
	private Map<String, String> extensionCapabilities = new HashMap<String, String>();
	private Map<String, Map<String, String>> extensionProperties = new HashMap<String, Map<String, String>>();
	
	//Of the form {[Alias]: [Typename]}
	private Map<String, String> extAliasTable = new HashMap<String, String>();

	private long keepAliveInterval = -1; 
	
	public long getKeepAliveInterval() {
		return keepAliveInterval;
	}

	public void setKeepAliveInterval(long keepAliveInterval) {
		this.keepAliveInterval = keepAliveInterval;
	}
	
	/**
	 * Creates an instance that will attempt to populate itself from an XML file
	 * specified by the cfgFilePath argument.
	 * 
	 * @param folder
	 * @param serviceName
	 * @param serviceType
	 * @param soClsid
	 * @param cfgFilePath
	 * @throws Exception
	 */
	public ServiceConfigProperties(String folder, String serviceName,
			String serviceType, String soClsid, String cfgFilePath)
			throws Exception {
		this(folder, serviceName, serviceType, soClsid);
		this.loadFromFile(cfgFilePath);
	}

	/**
	 * Creates an instance that will attempt to populate itself from an
	 * InputStream object specified by the cfgFileStream argument.
	 * 
	 * @param folder
	 * @param serviceName
	 * @param serviceType
	 * @param soClsid
	 * @param cfgFileStream
	 * @throws Exception
	 */
	public ServiceConfigProperties(String folder, String serviceName,
			String serviceType, String soClsid, InputStream cfgFileStream)
			throws Exception {
		this(folder, serviceName, serviceType, soClsid);
		this.loadFromStream(cfgFileStream);
	}

	public ServiceConfigProperties(String folder, String serviceName,
			String serviceType, String soClsid) {
		super();
		Args.checkForNull(lookupNames[1], serviceName);
		Args.checkForNull(lookupNames[0], serviceType);
		Args.checkForNull(lookupNames[2], soClsid);
		if (folder == null || folder.equals("")
				|| folder.equals("")) {
			folder = null;
		}
		this.folder = folder;
		this.serviceName = serviceName;
		this.serviceType = serviceType;
		this.serverObjectClsid = soClsid;
	}

	/**
	 * @return the folder
	 */
	public String getFolder() {
		return folder;
	}

	/**
	 * @return the serviceName
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * @return the serviceType
	 */
	public String getServiceType() {
		return serviceType;
	}

	/**
	 * @return the maxStartupTime
	 */
	public long getMaxStartupTime() {
		return maxStartupTime;
	}

	/**
	 * @param maxStartupTime
	 *            the maxStartupTime to set
	 */
	public void setMaxStartupTime(long maxStartupTime) {
		this.maxStartupTime = maxStartupTime;
	}

	/**
	 * @return the serverObjectClsid
	 */
	public String getServerObjectClsid() {
		return serverObjectClsid;
	}

	/**
	 * @return the maxUsageTime
	 */
	public long getMaxUsageTime() {
		return maxUsageTime;
	}

	/**
	 * @param maxUsageTime
	 *            the maxUsageTime to set
	 */
	public void setMaxUsageTime(long maxUsageTime) {
		this.maxUsageTime = maxUsageTime;
	}

	/**
	 * @param soProps
	 *            the serviceProperties to set
	 */
	public void setServiceProperties(Map<String, String> soProps) {
		Args.checkForNull(lookupNames[5], soProps);
		this.serviceProperties = soProps;
	}

	/**
	 * @return the serviceProperties
	 */
	public Map<String, String> getServiceProperties() {
		if (this.serviceProperties == null) {
			return new HashMap<String, String>();
		}

		return this.serviceProperties;
	}

	/**
	 * @param sysProps
	 *            the systemProperties to set
	 */
	public void setSystemProperties(Map<String, String> sysProps) {
		Args.checkForNull(lookupNames[7], sysProps);
		this.systemProperties = sysProps;
	}

	/**
	 * @return the systemProperties
	 */
	public Map<String, String> getSystemProperties() {
		if (this.systemProperties == null) {
			return new HashMap<String, String>();
		}
		return this.systemProperties;
	}

	public void setServiceCapabilities(String capabilities) {
		this.serviceCapabilities = capabilities;
	}

	public String getServiceCapabilities() {
		return this.serviceCapabilities;
	}

	public String[] getAllExtensionNames() {
		return this.extensionProperties.keySet().toArray(new String[0]);
	}

	public void setExtensionProperties(String extensionName,
			Map<String, String> properties) {
		Args.checkForNull(lookupNames[3],
				extensionName);
		Args.checkForNull(lookupNames[4],
				properties);
		extensionProperties.put(extensionName, properties);
	}

	/**
	 * Returns the properties corresponding to the specified extension name. If
	 * the extension name is not valid or doesn't exist, then an empty HashMap
	 * object is returned.
	 * 
	 * @param extensionName
	 *            The name of the property set to return
	 * 
	 * @return the extension's properties, or an empty map
	 */
	public Map<String, String> getExtensionProperties(String extensionName) {
		if (this.extensionProperties.containsKey(extensionName)) {
			return extensionProperties.get(extensionName);
		}

		return new HashMap<String, String>();
	}

	public String getExtensionCapabilties(String extensionName) {
		return extensionCapabilities.get(extensionName);
	}

	public void setExtensionCapabilities(String extensionName,
			String capabilties) {
		extensionCapabilities.put(extensionName, capabilties);
	}

	public boolean containsExtension(String extensionName) {
		return extensionProperties.containsKey(extensionName);
	}
	
	public void setExtAliasTable(Map<String, String> extAliasTable) {
		this.extAliasTable.putAll(extAliasTable);
	}
	
	public Map<String, String> getExtAliasTable() {
		return this.extAliasTable;
	}

	/**
	 * Opens the given XML configuration file and populates this instance
	 * from it.
	 * 
	 * @param fileName
	 * @throws Exception
	 */
	private void loadFromFile(String fileName) throws Exception {
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(fileName);
			this.loadFromStream(inputStream);
		} catch (Exception ex) {
			throw ex;
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (Exception ex1) {
				throw ex1;
			}
		}
	}

	private void loadFromStream(InputStream inputStream) throws Exception {
		Document xmlDoc = XMLUtil.openXMLDocument(inputStream);

		Object nodeResult = XMLUtil.runXPathQuery(lookupNames[11],
				xmlDoc, XPathConstants.NUMBER);
		try {
			if (nodeResult != null && nodeResult instanceof Double) {
				this.setMaxUsageTime(((Double) nodeResult).longValue());
			}
		} catch (Exception ex) {
			throw ex;
		}
		nodeResult = XMLUtil.runXPathQuery(lookupNames[12],
				xmlDoc, XPathConstants.STRING);
		try {
			if (nodeResult != null && nodeResult instanceof String) {
				this.setServiceCapabilities((String) nodeResult);
			}
		} catch (Exception ex) {
			throw ex;
		}
		XPathQueryBuilder xpathQuery = new XPathQueryBuilder(
				XPathQueryBuilder.XPathQuerySearchType.CURRENT_CONTEXT);
		xpathQuery.addElement(lookupNames[15]);
		xpathQuery.addElement(lookupNames[16]);

		nodeResult = XMLUtil.runXPathQuery(xpathQuery.toXPath(),
				xmlDoc, XPathConstants.NODE);
		try {
			if (nodeResult != null && nodeResult instanceof NodeList) {
				this.setServiceProperties(XMLUtil.extractProperties((NodeList) nodeResult));
			}
		} catch (Exception ex) {
			throw ex;
		}
		
		xpathQuery = new XPathQueryBuilder(XPathQueryBuilder.XPathQuerySearchType.ANY_DEPTH);
		xpathQuery.addElement(lookupNames[17]);
		xpathQuery.openFilter();
		xpathQuery.addFilter(lookupNames[13],
				lookupNames[9],
				lookupNames[8]);
		xpathQuery.closeFilter();
		
		nodeResult = XMLUtil.runXPathQuery(xpathQuery.toXPath(), xmlDoc, XPathConstants.NODESET);
		try {
			if (nodeResult != null && nodeResult instanceof NodeList) {
				NodeList nodeList = (NodeList)nodeResult;
				Node currentNode = null;
				String extensionName = null;
				Map<String, String> extensionProperties = null;
				//Collect the properties and capabilities for each extension
				for (int n = 0; n < nodeList.getLength(); n++) {
					currentNode = nodeList.item(n);
					
					//Only process valid element nodes
					if (currentNode.getNodeType() != Node.ELEMENT_NODE) {
						continue;
					}
					
					//Extension name and capabilities
					extensionName = XMLUtil.getTextContentOfChildElement(currentNode, lookupNames[14], false);
					this.setExtensionCapabilities(extensionName, XMLUtil.getTextContentOfChildElement(currentNode, lookupNames[18], true));
					
					//Extension properties
					nodeResult = XMLUtil.runXPathQuery(lookupNames[10], currentNode, XPathConstants.NODESET);
					if (nodeResult != null && nodeResult instanceof NodeList) {
						extensionProperties = XMLUtil.extractProperties((NodeList)nodeResult);
						this.setExtensionProperties(extensionName, extensionProperties);
					}	
				}
			}
		} catch (Exception ex) {
			throw ex;
		}
	}

	public Map<String, String> getFrameworkProperties() {
		return frameworkProperties;
	}

	public void setFrameworkProperties(Map<String, String> frameworkProperties) {
		Args.checkForNull(lookupNames[6], frameworkProperties);
		this.frameworkProperties = frameworkProperties;
	}
	
	private static final String[] lookupNames;
	static
	{
	  // Each entry is XOR-encoded with a repeating five-value key
	  String[] encoded = {
	    "", "", "", "", "", "", "", "", "", "",
	    "", "", "", "", "", "", "", "", ""
	  };
	  String[] temp = new String[19];
	  for (int index = 0; index < encoded.length; index++) {
	    temp[index] = decode(encoded[index]);
	  }
	  lookupNames = temp;
	}

	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int pos = 0; pos < chars.length; pos++) {
			int key;
			switch (pos % 5) {
			case 0:
				key = 95;
				break;
			case 1:
				key = 31;
				break;
			case 2:
				key = 14;
				break;
			case 3:
				key = 55;
				break;
			default:
				key = 53;
				break;
			}
			chars[pos] = (char) (chars[pos] ^ key);
		}
		return new String(chars).intern();
	}
}
