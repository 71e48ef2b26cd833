package com.esri.arcgis.discovery;

import java.io.Serializable;

/**
 * Security credential.
 *
 */
public class SecurityCredential implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String username = null;
	private String password = null;
	private String roles = null;
	private String privilege = defaultPrivilege;
	private String token = null;
	private static final String defaultPrivilege = "".intern();
	
	/*
	 * Default Constructor
	 */
	public SecurityCredential() {}
	
	/**
	 * @return the username
	 */
	public String getUsername() { 
		return username;
	}

	/**
	 * @param username the username to set
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * @return the password
	 */
	public String getPassword()	{
		return password;
	}

	/**
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return the token
	 */
	public String getToken(){
		return token;
	}
	
	/**
	 * @param value the token to set
	 */
	public void setToken(String value)	{
		this.token = value;
	}
	
	/**
	 * @param roles Set role
	 */
	public void setRoles(String roles) {
		this.roles = roles;
	}
	
	/**
	 * @return role
	 */
	public String getRoles(){
		return roles;
	}

	/**
	 * @return privilege
	 */
	public String getPrivilege() {
		return this.privilege;
	}

	/**
	 * @param privilege
	 */
	public void setPrivilege(String privilege) {
		this.privilege = privilege;
	}
	
	/**
	 * Builds the user info string from the username and roles.
	 * @return user info, or null when neither is set
	 */
	public String toUserInfoString() {

		final StringBuilder sb = new StringBuilder();
    	if  (getUsername() == null && getRoles() == null)  {
			return null;  //no user authentication required
		}

		if (getUsername() != null)
			sb.append(getUsername()); //username

		sb.append("");

		if (getRoles() != null)
			sb.append(getRoles()); //roles

		return sb.toString();
    }
}
