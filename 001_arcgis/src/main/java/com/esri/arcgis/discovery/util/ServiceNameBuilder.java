package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.CommonLogCode;

/**
 * Contains methods to build or parse service names.
 *
 */
public class ServiceNameBuilder {
    public static final String ESRI = "esri";
    public static final String SERVICES = "services";
    public static final String JNDI_NAME_SEPARATOR = "";
    public static final String CATALOG_SERVICE_JNDI_NAME = "esri/util/ServiceCatalog";
    public static final String CACHE_MANAGER_JNDI_NAME = "esri/util/CacheManager";
    private static final char[] serviceNameIllegalChars = { };
    private static final char[] folderNameIllegalChars = { };
    private static final String[] lookupStrings = {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };

    //Decodes an encoded lookup string with a repeating five character XOR key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 53;
                    break;
                case 1:
                    key = 21;
                    break;
                case 2:
                    key = 119;
                    break;
                case 3:
                    key = 47;
                    break;
                default:
                    key = 79;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     *
     * Builds a service name as it appears in a ServiceQuery.
     *
     * @param folder folder name. The root does not have a folder (so it's null)
     * @param serviceName service name
     * @param serviceType service type
     * @return the service lookup name
     */
    public static String getServiceLookupName(String folder, String serviceName, String serviceType){

        //Consider null and folder (empty string) equivalent.
        if(folder == null || folder.equalsIgnoreCase("")
                || folder.equalsIgnoreCase(""))
        	//The root folder is signified with either a null or a "" empty string
            folder = null;

        if(serviceType.equalsIgnoreCase(lookupStrings[2])){
            return getServiceCatalogName();
        }

        String name = lookupStrings[3];

        //folder might be null.  If so, it's the root folder.
        if(folder != null ){
            name = name + folder + "";
        }
        name = name + serviceType.toString() + "";

        return name + serviceName;
    }

    /**
     * Construct the service catalog name
     *
     * Needed since the ServiceCatalogName is not constructed as a normal Service
     * @return ServiceCatalog name
     */
    public static String getServiceCatalogName(){

        return lookupStrings[0];
    }
    
    /**
     * Construct the service cache manager name
     * @return cache manager name
     */
    public static String getCacheManagerName(){
    	return lookupStrings[4];
    }    

    /**
     * Builds fully qualified service name from folder, service name and service type.
     *
     * Note: Null or "" folderName is allowed.  In which case, folder prefix is omitted
     * @param folderName folder name
     * @param serviceName service name
     * @param serviceType  service type
     * @return fully qualified service name
     */
    public static String buildFQServiceName(String folderName, String serviceName, String serviceType){
      Args.checkForNull( serviceName);

	    StringBuilder result = new StringBuilder();

	    //When ArcGIS Service is at root folder level, the folder() returned is null or ""
	    if (folderName != null && !folderName.equals("") && !folderName.equals("")){
	      result.append(folderName+"");
	    }
	    result.append(serviceName);
	    if (serviceType != null && !serviceType.equals("")){
	      result.append(""+ serviceType);
	    }
	    return result.toString();
  	}
  	
  	public static String buildFQServiceNameKey(String folderName, String serviceName, String serviceType){
  		return buildFQServiceName(folderName,serviceName,serviceType).toLowerCase();
  	}

  	/**
  	 * Constructs FQ names for services
  	 * - when a folder name is passed the resulting name has the folder as prefix
  	 * - when a folder name is not passed the folder prefix is omitted
  	 * @param folderName
  	 * @param serviceName
  	 * @param serviceType
  	 * @return
  	 */
  	public static String buildClassicFQServiceName(String folderName, String serviceName, String serviceType) {
        String result = "";
        if (folderName!=null && !folderName.equals("") && !folderName.equals("")) {
            result = folderName + "";
        }
        result += serviceName;
        if (serviceType!=null && !serviceType.equals("")) {
            result += "" + serviceType;
          }
        return result;
    }

  	
    /**
     * Splits a ClassicFQServiceName into its components
     *
     * This returns an array of 3 entries; an entry is null when its value is not found.
     *
     *  [0] = Folder   => is null when the service is in the ROOT folder
     *  [1] = service name
     *  [2] = service type  => is null when no type is given
     *
     * @param fqServiceName
     * @return
     */
    public static String[] splitClassicFQServiceName(String fqServiceName){

        String [] result = new String[3];

        final String [] ss = fqServiceName.split(lookupStrings[1]);

        if (ss.length == 2) {
            result[2] = ss[1];  //service type
        }

        final String [] svc_name_and_folder = ss[0].split("");

        if (svc_name_and_folder.length == 2) {
            result[0] = svc_name_and_folder[0];  //folder
            result[1] = svc_name_and_folder[1];  //service name
        } else {
            result[1] = svc_name_and_folder[0];  //service name
        }

        return result;
    }

    /**
     * Splits a service lookup name into its component parts
     *
     * @see getServiceLookupName()
     * @param lookupName
     * @return
     */
    public static String[] splitServiceLookupName(String lookupName) {

        String[] result = new String[3];

        /**
         * the following shows the format of the value; an entry is null when its value is not found.
         *
         *  [0] = Folder    => is null when the service is in the ROOT folder
         *  [1] = service
         *  [2] = service type
         */

        final String[] parts = lookupName.split("");
        if (parts.length == 4) {
            result[1] = parts[3];
            result[2] = parts[2];
        }

        //Folder is present
        if (parts.length == 5) {
            result[0] = parts[2];
            result[1] = parts[4];
            result[2] = parts[3];
        }

        return result;
    }

	/**
	 * Validate the service name
	 * @param name string to be validated
	 * @throws Exception if the name is empty or contains an illegal char.
	 */
	public static void validateServiceName(String name) throws Exception{
		try{
	        checkNameChars(name, serviceNameIllegalChars );
	    }catch (Exception e) {
			throw new Exception(CommonLogCode.INVALID_SVC_NAME.params(e.getMessage()).message());
		}
	}

	/**
	 * Validate the folder name
	 * @param name string to be validated
	 * @throws Exception if the name is empty or contains an illegal char.
	 */
	public static void validateFolderName(String name) throws Exception{
		try{
			if (name.equalsIgnoreCase("")) //Check for the service root
				return;

	        checkNameChars(name, folderNameIllegalChars );
	    }catch (Exception e) {
			throw new Exception(CommonLogCode.INVALID_FOLDER_NAME.params(e.getMessage()).message());
		}
	}


	//Check for null or zero length.  Or if name has illegal character
	private static void checkNameChars(String name, char[] illegalChars) throws Exception{
	    if (name == null || name.length() == 0) {
	        throw new Exception(CommonLogCode.EMPTY_NAME.message());
	    }

	    for (int i = 0; i < name.length(); i++) {
	        final char curChar = name.charAt(i);
	        for (int j = 0; j < illegalChars.length; j++) {
	            if (illegalChars[j] == curChar) {
					throw new Exception(CommonLogCode.ILLEGAL_CHAR_IN_NAME.params(illegalChars[j]).message());
	            }
	        }
	    }
	}

}
