/*
 * Holds one outgoing mail as a sender, to, cc and bcc recipient arrays, a subject and a body. All
 * of them are set once in the constructor and read back through getters, and there are no setters.
 */
package com.valnevo.license.base.notification;

public class Notification {
	private String fFromSender;
	private String[] fToRecipients;
	private String[] fCcRecipients;
	private String[] fBccRecipients;
	private String fSubject;
	private String fBody;

	public Notification(
			final String fromSender,
			final String[] toRecipients,
			final String[] ccRecipients,
			final String[] bccRecipients,
			final String subject,
			final String body) {
		super();

		fFromSender = fromSender;
		fToRecipients = toRecipients;
		fCcRecipients = ccRecipients;
		fBccRecipients = bccRecipients;
		fSubject = subject;
		fBody = body;
	}

	public String getFromSender() {
		return fFromSender;
	}

	public String[] getToRecipients() {
		return fToRecipients;
	}

	public String[] getCcRecipients() {
		return fCcRecipients;
	}

	public String[] getBccRecipients() {
		return fBccRecipients;
	}

	public String getSubject() {
		return fSubject;
	}

	public String getBody() {
		return fBody;
	}

	/**
	 * Shows only the subject and the body, each on its own line after a header line; a null
	 * subject or body prints as the text null.
	 */
	@Override
	public String toString() {
		return "Notification: \n" + getSubject() + "\n" + getBody();
	}
}
