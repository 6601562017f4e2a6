package com.valnevo.license.base.support;

/**
 * Immutable holder. The receiver addresses stay one comma-separated string and the date stays
 * text; neither is split or parsed here.
 */
public class SupportMessage {
	private String fCommaSeparatedReceiverAddresses;
	private String fSubject;
	private String fDate;

	public SupportMessage(String commaSeparatedReceiverAddresses, String subject, String date) {
		fCommaSeparatedReceiverAddresses = commaSeparatedReceiverAddresses;
		fSubject = subject;
		fDate = date;
	}
	
	public String getCommaSeparatedReceiverAddresses() {
		return fCommaSeparatedReceiverAddresses;
	}
	
	public String getSubject() {
		return fSubject;
	}
	
	public String getDate() {
		return fDate;
	}
}
