package com.esri.arcgis.portal.util;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.esri.arcgis.discovery.util.Args;

/**
 * The XMLUtil class provides general utility functions for working with XML 
 * documents and streams using the DOM APIs.
 */

public class XMLUtil
{
	private static final String[] strings;

	static
	{
		// string table, XOR-decoded at class load
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		strings = new String[encoded.length];
		for (int idx = 0; idx < encoded.length; idx++)
		{
			char[] chars = encoded[idx].toCharArray();
			for (int pos = 0; pos < chars.length; pos++)
			{
				int key;
				switch (pos % 5)
				{
					case 0:
						key = 97;
						break;
					case 1:
						key = 27;
						break;
					case 2:
						key = 112;
						break;
					case 3:
						key = 27;
						break;
					default:
						key = 102;
						break;
				}
				chars[pos] = (char) (chars[pos] ^ key);
			}
			strings[idx] = new String(chars).intern();
		}
	}

	/**
	 * Construct an in-memory XML document from the given string. The input
	 * string must be well-formed according to the XML standard.
	 * @param xmlData	String to use as XML document contents.
	 * @throws Exception	When string can not be parsed as a correct XML 
	 * 						document.
	 * @return In-memory document containing given XML.
	 */
	public static Document createXMLDocumentFromString(String xmlData)
		throws Exception
	{
		Args.checkForNull(xmlData);
		
		Document 					doc = null;
		DocumentBuilderFactory 		dbf = null;
		DocumentBuilder 			db = null;
		ByteArrayInputStream		is = null;
		
		is = new ByteArrayInputStream(xmlData.getBytes(StandardCharsets.UTF_8));
		try
		{
			dbf = DocumentBuilderFactory.newInstance();
			dbf.setIgnoringElementContentWhitespace(true);
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			db = dbf.newDocumentBuilder();
			doc = db.parse(is);
		}
		finally
		{
			is.close();
		}
		
		return doc;
	}
	
	
	/**
	 * Create a new in-memory XML document with the specified root element name.
	 * @param rootElemName	Root element name to use in new XML document. If
	 * 						this parameter is null then an XML document with
	 * 						no root name will be created.
	 * @throws Exception	When system fails to create a new DOM document.
	 * @return Blank XML document with the specified root element name.
	 */
	public static Document createNewXMLDocument(String rootElemName)
		throws Exception
	{
		Document 					doc = null;
		Element 					rootElem = null;
		DocumentBuilderFactory 		dbf = null;
		DocumentBuilder 			db = null;
		
		dbf = DocumentBuilderFactory.newInstance();
		dbf.setIgnoringElementContentWhitespace(true);		
		db = dbf.newDocumentBuilder();
		doc = db.newDocument();
		
		if (rootElemName != null)
		{
			rootElem = doc.createElement(rootElemName);
			doc.appendChild(rootElem);
		}
		
		return doc;
	}
	
	/**
	 * Open a XML file from the specified path and create an in-memory
	 * Document object that represents the contents of the file.
	 * @param filename		Fully qualified path to an XML file.
	 * @throws Exception	When the file can not be parsed or there is an I/O
	 * 						error.
	 * @return In-memory document representing the contents of the specified
	 * 		   file, or null when the file does not exist.
	 */
	public static Document openXMLDocument(String filename)
		throws Exception
	{
		DocumentBuilderFactory 		dbf = null;
		DocumentBuilder 			db = null;
		Document 					doc = null;
		FileInputStream				fis = null;
		
		try
		{
			fis = new FileInputStream(filename);
			dbf = DocumentBuilderFactory.newInstance();
			dbf.setIgnoringElementContentWhitespace(true);
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			db = dbf.newDocumentBuilder();
			doc = db.parse(fis);
		}
		catch(FileNotFoundException e)
		{
			return null;
		}
		finally
		{
			try {
			if (fis != null)
				fis.close();
			}catch(FileNotFoundException e)
			{
				throw e;
			}
		}
		
		return doc;
	}		

	/**
	 * Construct an in-memory XML document from the given Input Stream. The input
	 * stream must be well-formed according to the XML standard.
	 * @param in	InputStream containing well formed XML data.
	 * @throws Exception	The underlying XML parser failed.
	 * @return In-memory document containing given XML data
	 */
	public static Document openXMLDocument(InputStream in) throws Exception {
		DocumentBuilderFactory 	dbf = null;
		DocumentBuilder 		db = null;
		
		dbf = DocumentBuilderFactory.newInstance();
		dbf.setIgnoringElementContentWhitespace( true );
		dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		dbf.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
		db = dbf.newDocumentBuilder();
		return db.parse( in );
	}
	
	/**
	 * Search for a single child element by name within the given parent element. Once
	 * found, the text content of the child element, i.e. the string value between
	 * the child's start tag and end tag, is returned. Both empty string values
	 * contained by the element and a completely absent element will cause a null to
	 * be returned.
	 * @param parentNode The parent whose children are searched for the specified name.
	 * @param elementName The name to search for among the parent's children.
	 * @param bAnyDepth When set to true the search is performed at any depth level below
	 * 					the parent node. When set to false only the children of the specified
	 * 					parent node are searched.
	 * @return The str-content of the first element found with the specified element name,
	 * 		   or null when no element exists.
	 */
	public static String getTextContentOfChildElement(Node parentNode, String elementName,
													  boolean bAnyDepth) {
		return getTextContentOfChildElement(	parentNode, elementName, bAnyDepth, true );
	}
				
	/**
	 * Search for a single child element by name within the given parent element. Once
	 * found, the text content of the child element, i.e. the string value between
	 * the child's start tag and end tag, is returned. Empty string values contained by the
	 * element and a completely absent element will both cause a null to be returned.
	 * @param parentNode The parent whose children are searched for the specified name.
	 * @param elementName The name to search for among the parent's children.
	 * @param bAnyDepth When set to true the search is performed at any depth level below
	 * 					the parent node. When set to false only the children of the specified
	 * 					parent node are searched.
	 * @param returnEmptyAsNull Treat an empty string as a null value when set to true.
	 * @return The name-content of the first element found with the specified element name,
	 * 		   or null when no element exists.
	 */
	public static String getTextContentOfChildElement(Node parentNode, String elementName,
						   						      boolean bAnyDepth, boolean returnEmptyAsNull)
	{
		String 				xPathQueryString = null;
		XPathFactory 		xPathFactory = null;
		XPath 				xPath = null;
		Object 				evalResult = null;		
		
		xPathFactory = XPathFactory.newInstance();
		xPath = xPathFactory.newXPath();
		xPathQueryString = null;
		if(!bAnyDepth)
		{
			xPathQueryString = strings[5] + elementName + strings[4];
		}
		else
		{
			xPathQueryString = strings[3] + elementName + strings[2];
		}
		
		try
		{
			evalResult = xPath.evaluate( xPathQueryString, parentNode, XPathConstants.STRING );
		}
		catch(Exception e)
		{
			return null;
		}
		
		if (evalResult == null)
		{
			return null;
		}
		
		if (returnEmptyAsNull)
		{
			if (evalResult.equals(""))
			{
				return null;
			}				
		}
		
		return (String)evalResult;
	}
	
	/**
	 * Search for zero or more child elements with a specific name within the given parent element.
	 * @param parentElement The parent whose children are search for a matching node name.
	 * @param elementName The name of the child elements of interest.
	 * @return The string values of all child elements of the given parent when found,
	 * 		   or an empty collection. Empty strings values are not converted to nulls.
	 */
	public static List<String> getTextContentOfChildElements(Element parentElement, String elementName)
	{
		String 					xPathQueryString = null;
		XPathFactory 			xPathFactory = null;
		XPath 					xPath = null;
		Object 					evalResult = null;
		
		xPathQueryString = strings[14] + elementName;
		try
		{
			xPathFactory = XPathFactory.newInstance();
			xPath = xPathFactory.newXPath();
			evalResult = xPath.evaluate( xPathQueryString, parentElement, XPathConstants.NODESET );
		}
		catch(Exception e)
		{
			return Collections.emptyList();
		}
		  
		NodeList matches = (NodeList)evalResult;
		int numMatches = matches.getLength();		
		if (numMatches == 0)
		{
			return Collections.emptyList();
		}
		
		List<String> element = new LinkedList<String>();
		for (int i = 0 ; i < numMatches ; i += 1)
		{
			Node textNode = matches.item(i).getChildNodes().item(0);
			element.add( textNode == null ? "" : textNode.getNodeValue() );
		} 
		
		return element;
	}
	
	/**
	 * Search for a child element with the given name within the given parent element. 
	 * If there is more than one child with th specified name then one of the children 
	 * will be returned.
	 * @param parentElement	Parent node from which to perform search.
	 * @param elementName	Name of child element to find.
	 * @param bAnyDepth		When true, find matching child at any depth level, when
	 * 						false, find only first-level children with matching tag name.
	 * @return		First child with matching name or null when no child exists
	 * 				with the specified name.
	 */
	public static Element getChildElement(Element parentElement, String elementName,
										  boolean bAnyDepth)
	{
		String 				xPathQueryString = null;
		XPathFactory 		xPathFactory = null;
		XPath				xPath = null;
		Object				evalResult = null;
		
		if(bAnyDepth)
		{
			xPathQueryString = strings[0] + elementName;
		}
		else
		{
			xPathQueryString = strings[1] + elementName;
		}
		try
		{
			xPathFactory = XPathFactory.newInstance();
			xPath = xPathFactory.newXPath();
			evalResult = xPath.evaluate(xPathQueryString, parentElement, XPathConstants.NODE );
		}
		catch(Exception e)
		{
			return null;
		}
		if (evalResult == null)
		{
			return null;
		}
		
		return (Element)evalResult;
	}	
	
	/**
	 * Search for zero or more child elements with a specific name within the given 
	 * parent element.
	 * @param parentElement	The parent whose children are search for a matching node name.
	 * @param elementName	The name of the child elements of interest.
	 * @return The all child elements that have the specified name.
	 */
	public static List<Element> getChildElements(Element parentElement, String elementName)
	{
		String 				xPathQueryString = null;
		XPathFactory 		xPathFactory = null;
		XPath				xPath = null;
		Object				evalResult = null;
		
		xPathQueryString = strings[9] + elementName; 
		try
		{
			xPathFactory = XPathFactory.newInstance();
			xPath = xPathFactory.newXPath();
			evalResult = xPath.evaluate( xPathQueryString, parentElement, XPathConstants.NODESET );			
		}
		catch(Exception e)
		{
			return Collections.emptyList();
		}
		NodeList matches = (NodeList)evalResult;
		int numMatches = matches.getLength();
		
		if (numMatches == 0)
		{
			return Collections.emptyList();
		}
		
		List<Element> elements = new LinkedList<Element>();
		for (int i = 0 ; i < numMatches ; i += 1)
		{
			elements.add( (Element)matches.item(i) );
		}
		
		return elements;		
	}
	
	/**
	 * Utility function that provides a common interface for evaluating any 
	 * XPath query expression.
	 * @param xPathQueryString XPath query to run.
	 * @param contextNode Element in document to execute query against.
	 * @param xPathConstantsType One of the various XPathConstant types to
	 * 							 determine the type of return value the
	 * 							 query should return.
	 * @throws XPathExpressionException Underlying query execution failed.
	 * @return Result of executing XPath query against the document; the 
	 * 		   actual type of the return object depends upon the value of
	 * 		   the xPathConstantsType parameter.
	 */
	public static Object runXPathQuery(String xPathQueryString, Node contextNode, 
									   QName xPathConstantsType )
			throws XPathExpressionException
	{
		XPathFactory 		xPathFactory = null;
		XPath				xPath = null;
		Object				evalResult = null;
		
		xPathFactory = XPathFactory.newInstance();
		xPath = xPathFactory.newXPath();
		evalResult = xPath.evaluate( xPathQueryString, contextNode, xPathConstantsType );
	
		return evalResult;
	}
	
	/**
	 * Write an in-memory XML document to a file with the specified file system path.
	 * The document is normalized before being written to disk.
	 * @param xmlDoc Document to file to disk.
	 * @param filename Fully qualified path to save file to at the file system level.
	 * @throws Exception Can not write document to disk.
	 */
	public static void writeXMLDocument(Document xmlDoc, String filename)
		throws Exception
	{
		FileOutputStream				fos = null;
		OutputStreamWriter				osw = null;
		Transformer						transformer = null;
		TransformerFactory				transformerFactory = null;
		Source 							xmlDocSource = null;
		Result							fileResult = null;
	
		try
		{
			xmlDoc.normalize();
			
			fos = new FileOutputStream(filename);
			transformerFactory = TransformerFactory.newInstance();
			transformerFactory.setAttribute(strings[13], new Integer(2));
			transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(strings[10], strings[11]);
			osw = new OutputStreamWriter(fos,Charset.forName(strings[12]));
			fileResult = new StreamResult(osw);
			xmlDocSource = new DOMSource (xmlDoc);
			transformer.transform(xmlDocSource, fileResult);
			fos.flush();
		}
		finally
		{
			if (fos != null)
			{ 
				fos.close();
			}
		}
	}
	
	/**
	 * Serialize an In-memory XML document to a String value.
	 * @param xmlDoc Document to serialize.
	 * @throws Exception Can not serialize document to string.
	 */	
	public static String xmlDocumentToString(Document xmlDoc)
			throws Exception
	{
		Transformer						transformer = null;
		TransformerFactory				transformerFactory = null;
		Source 							xmlDocSource = null;
		Result							strResult = null;
		
		transformerFactory = TransformerFactory.newInstance();
		transformerFactory.setAttribute(strings[6], new Integer(2));
		transformer = transformerFactory.newTransformer();
		transformer.setOutputProperty(strings[7], strings[8]);
		StringWriter strWriter = new StringWriter();
		strResult = new StreamResult(strWriter);
		xmlDocSource = new DOMSource (xmlDoc);
		transformer.transform(xmlDocSource, strResult);
		return strWriter.toString();
	}
	
    public static Map<String, String> extractProperties(NodeList propList) {
        Map<String,String> cloned = new HashMap<String,String>();
        if(propList == null) {
            return cloned;
        }
        for(int i = 0; i < propList.getLength(); ++i) {
            Node property = propList.item(i);
            if(property.getNodeType() == Node.ELEMENT_NODE) {
                cloned.put(property.getNodeName(), property.getTextContent());
            }
        }
        return cloned;
    }
    
    public static Element createElement(Document doc, String key, String value) {
        Element e = doc.createElement(key);
        if(value != null) {
            e.setTextContent(value);
        }
        return e;
    }
    
    public static Element createChildElement(Element parent, String key, String value) {
        Element e = createElement(parent.getOwnerDocument(), key, value);
        parent.appendChild(e);
        return e;
    }
}
