package com.valnevo.license.base.support;

/**
 * Immutable holder. The sender address and the date stay text; neither is split or parsed here.
 */
public class SupportMessage {
	private String fSenderAddress;
	private String fSubject;
	private String fDate;

	public SupportMessage(String senderAddress, String subject, String date) {
		fSenderAddress = senderAddress;
		fSubject = subject;
		fDate = date;
	}
	
	public String getSenderAddress() {
		return fSenderAddress;
	}
	
	public String getSubject() {
		return fSubject;
	}
	
	public String getDate() {
		return fDate;
	}
}
