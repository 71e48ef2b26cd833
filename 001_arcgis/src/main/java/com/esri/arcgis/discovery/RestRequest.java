package com.esri.arcgis.discovery;

/**
 *  RestRequest class.
 *  It extends the Request class and adds properties specific to REST based request.
 *
 */
public class RestRequest extends Request {
	
	private static final long serialVersionUID = 1L;
	
	private String resourceName = null;
	private String operationName = null;
	private String operationInput = null;
	private String outputFormat = null;
	private String requestProperties = null;
	
	/**
	 * RestRequest constructor
	 * @param requestTarget RequestTarget 
	 */
	public RestRequest(RequestTarget requestTarget) {
		super(requestTarget);
		super.setStartTime(System.currentTimeMillis());
	}

	/**
	 * Set various request properties specific to REST API
	 * @param capabilities 		server capabilities.
	 * @param resourceName 		resource name.
	 * @param operationName 	operation name.
	 * @param operationInput 	operation name specific parameters.
	 * @param outFormat			output format.
	 * @param requestProperties request properties.
	 */
	public void setRestRequest(String capabilities, String resourceName, String operationName, String operationInput, String outFormat, String requestProperties) {
		setCapabilities(capabilities);
		this.resourceName = resourceName;
		this.operationName = operationName;
		this.operationInput = operationInput;
		this.outputFormat = outFormat;
		this.requestProperties = requestProperties;
	}

	/**
	 * Resource name
	 * @return resource
	 */
	public String getResourceName() {
		return resourceName;
	}

	/**
	 * Operation name
	 * @return operation
	 */
	public String getOperationName() {
		return operationName;
	}

	/**
	 *  input parameters specific to operation name
	 * @return input
	 */
	public String getOperationInput() {
		return operationInput;
	}

	/**
	 * Result response format specific to operation name
	 * @return output
	 */
	public String getOutputFormat() {
		return outputFormat;
	}

	/**
	 * Get request properties
	 * @return request properties
	 */
	public String getRequestProperties() {
		return requestProperties;
	}
}
