package com.tibco.palette.bw6.sharepoint.ws.client;

import com.tibco.palette.bw6.sharepoint.ws.utils.SPStringUtils;

import java.net.URI;

/**
 * Where and how to reach one SharePoint web: its URL (site collection + web), credentials for run
 * time and for design time (the second user name and password), and the time-out.
 */
public class SPConnection {

	private String url;
	private String deploymentType;
	private String authType;
	private String userName;
	private String userName2;
	private String password;
	private String password2;
	private String kerberosKrb5ConfigFile;
	private String kerberosLoginConfigfile;
	private int timeoutInMilliSeconds;

	/**
	 * The web's URL: the site collection URL, then the web name when there is one.
	 */
	public void setURL(String siteCollection, String webName) {
		String site = SPStringUtils.TrimEnd(siteCollection, "/");
		String web = SPStringUtils.Trim(webName, "/");
		this.url = SPStringUtils.IsNullOrEmpty(web) ? site : site + "/" + web;
	}

	public String getURL() {
		return url;
	}

	/** The scheme, host and port of the URL, e.g. http://server:8080. */
	public String getHostAndPort() {
		URI uri = URI.create(url);
		return uri.getScheme() + "://" + uri.getRawAuthority();
	}

	public void setDeploymentType(String deploymentType) {
		this.deploymentType = deploymentType;
	}

	public String getAuthType() {
		return authType;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserName2() {
		return userName2;
	}

	public void setUserName2(String userName2) {
		this.userName2 = userName2;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword2() {
		return password2;
	}

	public void setPassword2(String password2) {
		this.password2 = password2;
	}

	public String getKerberosKrb5ConfigFile() {
		return kerberosKrb5ConfigFile;
	}

	public void setKerberosKrb5ConfigFile(String kerberosKrb5ConfigFile) {
		this.kerberosKrb5ConfigFile = kerberosKrb5ConfigFile;
	}

	public String getKerberosLoginConfigfile() {
		return kerberosLoginConfigfile;
	}

	public void setKerberosLoginConfigfile(String kerberosLoginConfigfile) {
		this.kerberosLoginConfigfile = kerberosLoginConfigfile;
	}

	/** Zero leaves the transport's own time-out. */
	public int getTimeoutInMilliSeconds() {
		return timeoutInMilliSeconds;
	}

	public void setTimeoutInMilliSeconds(int timeoutInMilliSeconds) {
		this.timeoutInMilliSeconds = timeoutInMilliSeconds;
	}
}
