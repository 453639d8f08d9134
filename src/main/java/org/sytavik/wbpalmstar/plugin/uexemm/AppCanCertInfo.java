/*
 * AppCanCertInfo holds the settings of a CA login. EMMAgent.parseCertInfoJson fills every field
 * except certPath from the page's JSON, and EMMHttpClient.setCertificate reads certPath and
 * certPassword to load the client certificate. Because parseCertInfoJson leaves it empty, certPath
 * must be set separately before setCertificate can open the file.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

/** The page's certificate parameters for a CA login, and the local certificate file. */
public class AppCanCertInfo {
	private boolean isCaAuth;
	private String userName;
	private String domainId;
	private String caUrl;
	private String certPassword;
	private String certPath;

	public boolean getIsCaAuth() {
		return isCaAuth;
	}

	public void setIsCaAuth(boolean isCaAuth) {
		this.isCaAuth = isCaAuth;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDomainId() {
		return domainId;
	}

	public void setDomainId(String domainId) {
		this.domainId = domainId;
	}

	public String getCaUrl() {
		return caUrl;
	}

	public void setCaUrl(String caUrl) {
		this.caUrl = caUrl;
	}

	public String getCertPassword() {
		return certPassword;
	}

	public void setCertPassword(String certPassword) {
		this.certPassword = certPassword;
	}

	public String getCertPath() {
		return certPath;
	}

	public void setCertPath(String certPath) {
		this.certPath = certPath;
	}
}
