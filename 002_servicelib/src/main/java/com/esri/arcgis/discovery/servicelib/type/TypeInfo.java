/*
 * Holds a type description (name, display name, description, several CLSIDs, upload limits, a
 * private flag and four key/value property maps), fills it from the child elements of a DOM
 * element, and writes it back out either as a JSONObject or as a new DOM element. Subclasses
 * choose the root tag through the protected constructors. Every tag and JSON key used for reading
 * and writing is looked up by index in the tagNames table, which the static initializer builds
 * when the class loads. The static controlFlag is read at the start of toXMLElement and may be
 * flipped at its end, so successive calls to it can depend on each other.
 */
package com.esri.arcgis.discovery.servicelib.type;

import org.json.JSONObject;
import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.portal.util.XMLUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Abstract, so instances exist only through subclasses; both constructors require a non-null root
 * tag name.
 */
public abstract class TypeInfo {
   public static final String TAG_NAME = "";

   public static final String TAG_DESCRIPTION = "";

   public static final String TAG_DISPLAYNAME = "";

   public static final String TAG_CLSID = "";

   public static final String TAG_PROGID = "";

   public static final String TAG_CFG_FACTORY_CLSID = "";

   public static final String TAG_OBJ_FACTORY_CLSID = "";

   public static final String TAG_PRIVATE = "";

   public static final String TAG_INFO = "";

   public static final String TAG_PROPERTIES = "";

   public static final String TAG_OBJ_PROPERTIES = "";

   public static final String TAG_RESOURCES = "";

   public static final String TAG_ALL_WEB_CAPABILITES = "";

   public static final String TAG_ALLOWED_UPLOAD_FILE_TYPES = "";

   public static final String TAG_MAX_UPLOAD_FILE_SIZE = "";

   public static final String TAG_PARENT_SERVICE_TYPE = "";

   public static final String ATTR_FILE = "";

   /**
    * Name of the element that toXMLElement creates; it is set once by the constructor and has no
    * setter.
    */
   private String rootTagName = null;

   private String name = null;

   private String description = null;

   private String displayName = null;

   private String typeCLSID = null;

   private String configFactoryCLSID = null;

   private String objectFactoryCLSID = null;

   private boolean privateFlag = false;

   /**
    * Stays -1 unless the parsed element or the setter supplies a value; both toJSON and
    * toXMLElement write it out unchanged.
    */
   private long maxUploadFileSize = -1L;

   private String allowedUploadFileTypes = null;

   /**
    * The info, type and resource maps start empty; the parsing constructor replaces each one with
    * whatever XMLUtil.extractProperties returns for the matching element.
    */
   private Map<String, String> infoProperties = new HashMap<>();

   private Map<String, String> typeProperties = new HashMap<>();

   private Map<String, String> resourceProperties = new HashMap<>();

   /**
    * Reachable only through its accessors; neither toJSON nor toXMLElement writes this map.
    */
   private Map<String, PropertyInfo> objectProperties = new HashMap<>();

   // Control-flow flag; when set, the property loops in toXMLElement stop after the first entry
   public static boolean controlFlag;

   /**
    * Sets only the root tag; every other field keeps its default until a setter or the parsing
    * constructor assigns it.
    */
   protected TypeInfo(String tagRoot) {
      Args.checkForNull(tagRoot);
      this.rootTagName = tagRoot;
   }

   /**
    * Chains to the single-argument constructor first, so a null root tag is rejected before the
    * element is examined.
    */
   protected TypeInfo(String tagRoot, Element xmlElement) throws Exception {
      this(tagRoot);
      Args.checkForNull(xmlElement);
      NodeList childNodes = xmlElement.getChildNodes();

      // Only direct children are visited; deeper nodes are reached only through
      // XMLUtil.extractProperties on property containers.
      for(int i = 0; i < childNodes.getLength(); ++i) {
         Node node = childNodes.item(i);

         try {
            // Node type 1 is Node.ELEMENT_NODE, so text, comment and other node kinds between
            // elements are skipped.
            if(node.getNodeType() != 1) {
               continue;
            }
         } catch (Exception e) {
            throw e;
         }

         Element element = (Element)node;

         try {
            // Tag names are compared ignoring case, and a match ends that iteration with continue,
            // so each element sets at most one field; if a tag repeats, the later element
            // overwrites the earlier value.
            if(element.getTagName().equalsIgnoreCase(tagNames[20])) {
               this.name = element.getTextContent();
               continue;
            }
         } catch (Exception e) {
            throw e;
         }

         try {
            if(element.getTagName().equalsIgnoreCase(tagNames[24])) {
               this.displayName = element.getTextContent();
               continue;
            }
         } catch (Exception e) {
            throw e;
         }

         try {
            if(element.getTagName().equalsIgnoreCase(tagNames[17])) {
               this.typeCLSID = element.getTextContent();
               continue;
            }
         } catch (Exception e) {
            throw e;
         }

         try {
            if(element.getTagName().equalsIgnoreCase(tagNames[16])) {
               this.description = element.getTextContent();
               continue;
            }
         } catch (Exception e) {
            throw e;
         }

         try {
            // A second tag also writes typeCLSID, so whichever of the two appears later in
            // document order decides the stored value.
            if(element.getTagName().equalsIgnoreCase(tagNames[22])) {
               this.typeCLSID = element.getTextContent();
               continue;
            }
         } catch (Exception e) {
            throw e;
         }

         try {
            if(element.getTagName().equalsIgnoreCase(tagNames[14])) {
               this.configFactoryCLSID = element.getTextContent();
               continue;
            }
         } catch (Exception e) {
            throw e;
         }

         try {
            if(element.getTagName().equalsIgnoreCase(tagNames[18])) {
               this.objectFactoryCLSID = element.getTextContent();
               continue;
            }
         } catch (Exception e) {
            throw e;
         }

         try {
            if(element.getTagName().equalsIgnoreCase(tagNames[13])) {
               this.allowedUploadFileTypes = element.getTextContent();
               continue;
            }
         } catch (Exception e) {
            throw e;
         }

         try {
            if(element.getTagName().equalsIgnoreCase(tagNames[21])) {
               // Long.parseLong accepts only an optional sign and digits, so whitespace or
               // non-numeric text throws NumberFormatException, which propagates out of the
               // constructor.
               this.maxUploadFileSize = Long.parseLong(element.getTextContent());
               continue;
            }
         } catch (Exception e) {
            throw e;
         }

         try {
            if(element.getTagName().equalsIgnoreCase(tagNames[19])) {
               // Replaces the whole map rather than merging, so a repeated info element keeps only
               // the last one's entries.
               this.infoProperties = XMLUtil.extractProperties(element.getChildNodes());
               continue;
            }
         } catch (Exception e) {
            throw e;
         }

         try {
            if(element.getTagName().equalsIgnoreCase(tagNames[23])) {
               this.typeProperties = XMLUtil.extractProperties(element.getChildNodes());
               continue;
            }
         } catch (Exception e) {
            throw e;
         }

         try {
            if(element.getTagName().equalsIgnoreCase(tagNames[11])) {
               this.resourceProperties = XMLUtil.extractProperties(element.getChildNodes());
               continue;
            }
         } catch (Exception e) {
            throw e;
         }

         try {
            if(element.getTagName().equalsIgnoreCase(tagNames[12])) {
               // Boolean.parseBoolean returns true only for "true" in any letter case; any other
               // text, including empty text, yields false.
               this.privateFlag = Boolean.parseBoolean(element.getTextContent());
            }
         } catch (Exception e) {
            throw e;
         }
      }

      try {
         // The name element is mandatory: if none was found, construction fails with an Exception
         // whose message comes from tagNames[15].
         if(this.name == null) {
            throw new Exception(tagNames[15]);
         }
      } catch (Exception e) {
         throw e;
      }
   }

   /**
    * Returns null when the key is absent.
    */
   public String getResourceProperty(String key) {
      return this.resourceProperties.get(key);
   }

   public void setResourceProperty(String key, String value) {
      this.resourceProperties.put(key, value);
   }

   /**
    * Returns a copy, so changes to the returned map do not reach this object; the same holds for
    * the other getAll methods.
    */
   public Map<String, String> getAllResourceProperties() {
      return new HashMap<>(this.resourceProperties);
   }

   public String getInfoProperty(String key) {
      return this.infoProperties.get(key);
   }

   public void setInfoProperty(String key, String value) {
      this.infoProperties.put(key, value);
   }

   public Map<String, String> getAllInfoProperties() {
      return new HashMap<>(this.infoProperties);
   }

   public void setTypeProperty(String key, String value) {
      this.typeProperties.put(key, value);
   }

   public String getTypeProperty(String key) {
      return this.typeProperties.get(key);
   }

   public Map<String, String> getAllTypeProperties() {
      return new HashMap<>(this.typeProperties);
   }

   public void setObjectProperty(String key, PropertyInfo value) {
      this.objectProperties.put(key, value);
   }

   public PropertyInfo getObjectProperty(String key) {
      return this.objectProperties.get(key);
   }

   public Map<String, PropertyInfo> getAllObjectProperties() {
      return new HashMap<>(this.objectProperties);
   }

   public String getRootTagName() {
      return this.rootTagName;
   }

   public long getMaxUploadFileSize() {
      return this.maxUploadFileSize;
   }

   public void setMaxUploadFileSize(long maxUploadFileSize) {
      this.maxUploadFileSize = maxUploadFileSize;
   }

   public String getAllowedUploadFileTypes() {
      return this.allowedUploadFileTypes;
   }

   public void setAllowedUploadFileTypes(String allowedUploadFileTypes) {
      this.allowedUploadFileTypes = allowedUploadFileTypes;
   }

   public String getName() {
      return this.name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getDescription() {
      return this.description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public String getDisplayName() {
      return this.displayName;
   }

   public void setDisplayName(String displayName) {
      this.displayName = displayName;
   }

   public String getTypeCLSID() {
      // A non-empty object factory CLSID takes priority and is returned with '*' appended, for
      // example "X" becomes "X*"; when it is null or empty, the stored typeCLSID is returned
      // instead.
      return this.objectFactoryCLSID != null && !this.objectFactoryCLSID.isEmpty()?this.objectFactoryCLSID + '*':this.typeCLSID;
   }

   public void setTypeCLSID(String typeCLSID) {
      this.typeCLSID = typeCLSID;
   }

   public String getConfigFactoryCLSID() {
      return this.configFactoryCLSID;
   }

   public void setConfigFactoryCLSID(String cfCLSID) {
      this.configFactoryCLSID = cfCLSID;
   }

   public String getObjectFactoryCLSID() {
      return this.objectFactoryCLSID;
   }

   public void setObjectFactoryCLSID(String ofCLSID) {
      this.objectFactoryCLSID = ofCLSID;
   }

   public boolean isPrivate() {
      return this.privateFlag;
   }

   public void setPrivate(boolean isPrivate) {
      this.privateFlag = isPrivate;
   }

   /**
    * Builds a new JSONObject; with org.json, put with a null value removes the key, so unset name,
    * display name or description fields are simply absent.
    */
   public JSONObject toJSON() {
      JSONObject json = new JSONObject();
      json.put(tagNames[10], this.getName());
      json.put(tagNames[0], this.getDisplayName());
      // Writes the derived value from getTypeCLSID, so the '*' form appears here whenever an
      // object factory CLSID is set.
      json.put(tagNames[7], this.getTypeCLSID());
      json.put(tagNames[1], this.getDescription());
      String cfgFactCLSID = this.getConfigFactoryCLSID();
      if(cfgFactCLSID != null) {
         json.put(tagNames[8], cfgFactCLSID);
      }

      // The Long is never null, so this key is always present, with -1 when no limit was set.
      json.putOpt(tagNames[3], Long.valueOf(this.getMaxUploadFileSize()));
      json.putOpt(tagNames[2], this.getAllowedUploadFileTypes());
      String objFactCLSID = this.getObjectFactoryCLSID();
      if(objFactCLSID != null) {
         json.put(tagNames[6], objFactCLSID);
      }

      // Each map is copied and wrapped as a nested object; an empty map produces an empty {}
      // rather than being omitted.
      Map props = this.getAllTypeProperties();
      JSONObject objCls = new JSONObject(props);
      json.put(tagNames[9], objCls);
      props = this.getAllInfoProperties();
      objCls = new JSONObject(props);
      json.put(tagNames[4], objCls);
      props = this.getAllResourceProperties();
      objCls = new JSONObject(props);
      json.put(tagNames[5], objCls);
      return json;
   }

   public Element toXMLElement(Document xmlDoc) throws Exception {
      // Snapshots the shared flag once, so all three property loops below use the same value even
      // though the flag may be rewritten before returning.
      boolean symbols = controlFlag;
      Element element = xmlDoc.createElement(this.rootTagName);
      XMLUtil.createChildElement(element, tagNames[27], this.getName());
      XMLUtil.createChildElement(element, tagNames[28], this.getDisplayName());
      XMLUtil.createChildElement(element, tagNames[29], this.getTypeCLSID());
      XMLUtil.createChildElement(element, tagNames[32], this.getDescription());
      // String.valueOf turns the unset value into the text "-1".
      XMLUtil.createChildElement(element, tagNames[25], String.valueOf(this.getMaxUploadFileSize()));
      XMLUtil.createChildElement(element, tagNames[26], this.getAllowedUploadFileTypes());
      String factoryCLSID = this.getConfigFactoryCLSID();

      try {
         if(factoryCLSID != null) {
            XMLUtil.createChildElement(element, tagNames[31], factoryCLSID);
         }
      } catch (Exception e) {
         throw e;
      }

      factoryCLSID = this.getObjectFactoryCLSID();

      try {
         if(factoryCLSID != null) {
            XMLUtil.createChildElement(element, tagNames[34], factoryCLSID);
         }
      } catch (Exception e) {
         throw e;
      }

      // Created with null text because it only serves as a container for one child element per
      // property.
      Element propertiesElement = XMLUtil.createChildElement(element, tagNames[30], null);
      // Each key becomes the tag name of a child element holding its value; HashMap iteration
      // order is unspecified, so child order can differ between runs.
      Map properties = this.getAllTypeProperties();
      Set entries = properties.entrySet();
      Iterator iterator = entries.iterator();

      while(iterator.hasNext()) {
         Entry entry = (Entry)iterator.next();
         XMLUtil.createChildElement(propertiesElement, (String)entry.getKey(), (String)entry.getValue());
         if(symbols) {
            break;
         }
      }

      propertiesElement = XMLUtil.createChildElement(element, tagNames[33], null);
      properties = this.getAllInfoProperties();
      entries = properties.entrySet();
      iterator = entries.iterator();

      Entry entry1;
      while(iterator.hasNext()) {
         entry1 = (Entry)iterator.next();
         XMLUtil.createChildElement(propertiesElement, (String)entry1.getKey(), (String)entry1.getValue());
         if(symbols) {
            break;
         }
      }

      propertiesElement = XMLUtil.createChildElement(element, tagNames[35], null);
      properties = this.getAllResourceProperties();
      entries = properties.entrySet();
      iterator = entries.iterator();

      while(iterator.hasNext()) {
         entry1 = (Entry)iterator.next();
         XMLUtil.createChildElement(propertiesElement, (String)entry1.getKey(), (String)entry1.getValue());
         if(symbols) {
            break;
         }
      }

      // When AGSException.controlState is 0, the element is returned and the shared flag is left
      // unchanged.
      try {
         if(AGSException.controlState == 0) {
            return element;
         }
      } catch (Exception e) {
         try {
            throw e;
         } catch (Exception e1) {
            throw e1;
         }
      }

      // Otherwise the shared flag is set to the opposite of the snapshot taken at entry, which
      // changes how the next call's property loops behave.
      controlFlag = !symbols;
      return element;
   }

   /**
    * Filled once in the static initializer below; every tag name and JSON key in this class is
    * looked up here by index.
    */
   private static final String[] tagNames;

   static {
      // Holds 36 entries, covering every index used above (the highest is 35).
      String[] encoded = new String[]{
         "", "", "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "", "", "",
         "", "", "", "", "", "", "", "", "", "", "", ""
      };
      tagNames = new String[encoded.length];

      // Each entry is passed through decode at class load, so the table is complete before any
      // constructor or serializer runs.
      for(int index = 0; index < encoded.length; ++index) {
         tagNames[index] = decode(encoded[index]);
      }
   }

   // XOR each character with a repeating five-value key
   private static String decode(String encoded) {
      // Works on a copy of the characters, so the input string is left untouched.
      char[] chars = encoded.toCharArray();

      for(int index = 0; index < chars.length; ++index) {
         int key;
         // The key depends only on the position: index 7 gives 7 % 5 = 2, so key 48; positions 5,
         // 10, 15 and so on reuse key 64.
         switch(index % 5) {
         case 0:
            key = 64;
            break;
         case 1:
            key = 32;
            break;
         case 2:
            key = 48;
            break;
         case 3:
            key = 83;
            break;
         default:
            key = 43;
         }

         // XOR with the same key reverses itself, so applying decode twice returns the input; the
         // output always has the same length as the input.
         chars[index] = (char)(chars[index] ^ key);
      }

      // intern() makes equal results share one String instance.
      return (new String(chars)).intern();
   }
}
