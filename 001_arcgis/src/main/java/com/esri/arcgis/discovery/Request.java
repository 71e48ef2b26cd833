package com.esri.arcgis.discovery;

import com.esri.arcgis.discovery.util.Args;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Request abstract class.
 * 
 * It is extended by RestRequest.
 * 
 *
 */
public abstract class Request implements Serializable {

	private static final long serialVersionUID = 1L;
	protected long startTime = 0;
	private RequestTarget requestTarget = null;
	private String requestURL = null;
	private SecurityCredential credential = null;
	private String jobID = null;
	private String capabilities = null;
	private String extension = null;
	private String requestUuid = null;
	private String folderName = null;
	private Map<String, String> envProperties = new HashMap<String, String>();
	
	public Request(RequestTarget requestTarget) {
		Args.checkForNull(requestTarget);
		this.requestTarget = requestTarget;
		this.requestUuid = UUID.randomUUID().toString();
	}

	/**
	 * SecurityCredential object. It can be null for non secure connection.
	 * @param secureInfo
	 */
	public void setSecurityCredential(SecurityCredential secureInfo ) {
		this.credential = secureInfo;
	}

	/**
	 * Get SecurityCredential
	 * @return securityCredential
	 */
	public SecurityCredential getSecurityCredential(){
		return this.credential;
	}
	
	/**
	 * Target of this request
	 * @return requestTarget
	 */
	public RequestTarget getRequestTarget() {
		return this.requestTarget;
	}

	/**
	 * Optional jobID.
	 * @return jobID
	 */
	public String getJobID() {
		return jobID;
	}
	
	/**
	 * Set Job ID
	 * @param jobID
	 */
	public void setJobID(String jobID) {
		this.jobID = jobID;
	}
	
	/**
	 * Custom URL for making request 
	 * @return requestURL.
	 */
	public String getRequestURL() {
		return requestURL;
	}
	
	/**
	 * Set Custom URL for request
	 * @param requestURL
	 */
	public void setRequestURL(String requestURL) {
		this.requestURL = requestURL;
	}

	/**
	 * Server capabilities for this request.
	 * 
	 * @param capabilities
	 */
	public void setCapabilities(String capabilities) {
		this.capabilities = capabilities;
	}

	public String getCapabilities() {
		return this.capabilities;
	}

	/**
	 * Server port extension.
	 *  
	 * @return extension
	 */
	public String getExtension() {
		return extension;
	}
	
	/**
	 * Set the server port extension.
	 * @param extension port extension
	 */
	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getRequestID(){
		return requestUuid;
	}
	public void setRequestID( String uuid){
		this.requestUuid = uuid;
	}
	
	/**
	 * Optional Folder name on server 
	 * @param folderName
	 */
	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public String getFolderName() {
		return this.folderName;
	}
	
	/**
	 * Set an environment property for a single request.
	 * @param key property name
	 * @param value property value
	 */ 
	public void setEnvProperty(String key, String value){
		this.envProperties.put(key, value);
	}
	
	/**
	 * Get all the environment properties for this request
	 * @return map of property names to values
	 */
	public Map<String, String> getAllEnvProperties(){
		return this.envProperties;
	}
	
	/*
	 * Time when discovery API receives a request 
	 */
	public long getStartTime(){
		return this.startTime;
	}
	
	/*
	 *  Time when discovery API receives a request 
	 */
	public void setStartTime(long startTime){
		this.startTime = startTime;
	}
}
