/*
 * DomainInfo is one id-and-name pair from the login property, built by
 * EMMAgent.parseDomainInfosJson and matched by name in getDomainIdFromDomainName.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

/** One domain of the login property. */
public class DomainInfo {
	private String domainId;
	private String domainName;

	public DomainInfo(String domainId, String domainName) {
		this.domainId = domainId;
		this.domainName = domainName;
	}

	public String getDomainId() {
		return domainId;
	}

	public String getDomainName() {
		return domainName;
	}
}
