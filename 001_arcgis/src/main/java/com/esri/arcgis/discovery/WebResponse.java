package com.esri.arcgis.discovery;

/**
 * <table>
 *      <tr>
 *          <td><b>Title</b></td><td>WebResponse</td>
 *      </tr>
 *      <tr>
 *          <td><b>Description</b></td>
 *          <td>Web response object for Discovery module</td>
 *      </tr>
 * </table>
 */
public class WebResponse extends Response {

	private static final long serialVersionUID = 1L;

	private byte[] response = null; 
	private String responseContentType = null; 
	private WebResponseDataType responseDataType = null;

	/**
	 * WebResponse constructor
	 * @param response Web response as byte array
	 * @param responseContentType Response content type
	 * @param dataType Response data type
	 */
	public WebResponse(byte[] response,
					   String responseContentType,
					   WebResponseDataType dataType){
		
		this.response = response;
		this.responseContentType = responseContentType;
		this.responseDataType = dataType;
	}

	/**
	 * Request response
	 * @return response
	 */
	public byte[] getResponse() {
		return response;
	}

	/**
	 * Response content type. 
	 * @return response content type
	 */
	public String getResponseContentType() {
		return responseContentType;
	}

	/**
	 * Gets the response data type
	 * @return response data type
	 */
	public WebResponseDataType getResponseDataType() {
		return responseDataType;
	}

	/**
	 * Set the WebRequest response
	 * @param response byte array
	 */
	public void setResponse(byte[] response) {
		this.response = response;
	}

	/**
	 * Set the WebRequest response content type 
	 * @param responseContentType 
	 */
	public void setResponseContentType(String responseContentType) {
		this.responseContentType = responseContentType;
	}

	/**
	 * Set the WebRequest response data type 
	 * @param responseDataType  
	 */
	public void setResponseDataType(WebResponseDataType responseDataType) {
		this.responseDataType = responseDataType;
	}
}
