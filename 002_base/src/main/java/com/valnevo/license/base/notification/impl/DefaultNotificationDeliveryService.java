/*
 * Sends a Notification as a plain-text email over SMTP using JavaMail. deliverNotification builds
 * a MimeMessage from the notification's subject, sender and recipients, wraps the body with
 * formatBody at MAX_LINE_LENGTH, and hands the message to Transport. The mail Session is built
 * from BaseConfig's SMTP settings on first use and cached in fMailSession for later sends by the
 * same instance. When a user name is configured, the session authenticates through
 * PopupAuthenticator.
 */
package com.valnevo.license.base.notification.impl;

import com.valnevo.license.base.notification.INotificationDeliveryService;
import com.valnevo.license.base.notification.Notification;
import com.valnevo.license.base.util.BaseConfig;
import com.valnevo.license.base.util.LoggerFactory;
import com.valnevo.license.shared.IOUtils;
import com.valnevo.license.shared.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * Sends a notification.
 *
 */
public class DefaultNotificationDeliveryService implements INotificationDeliveryService {
	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultNotificationDeliveryService.class);

	/**
	 * Column limit passed to formatBody for every outgoing body.
	 */
	protected final static int MAX_LINE_LENGTH = 72;

	/**
	 * Cached session, null until the first delivery.
	 */
	private Session fMailSession;

	/**
	 * @see INotificationDeliveryService#deliverNotification(Notification)
	 */
	public void deliverNotification(Notification notification) throws Exception {
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(String.format("Sending notification with subject '%s' to '%s'.", notification.getSubject(),
							Arrays.toString(notification.getToRecipients())));
		}
		try {
			// Building the message first creates or reuses the cached session, so the SMTP
			// settings are read on the first send.
			Message message = new MimeMessage(getMailSession());
			message.setSentDate(new Date());
			message.setSubject(notification.getSubject());
			message.setText(formatBody(notification.getBody(), MAX_LINE_LENGTH));
			// InternetAddress rejects malformed addresses with an AddressException, which is a
			// MessagingException and is caught below.
			message.setFrom(new InternetAddress(notification.getFromSender()));
			setRecipients(message, Message.RecipientType.TO, notification.getToRecipients());
			setRecipients(message, Message.RecipientType.CC, notification.getCcRecipients());
			setRecipients(message, Message.RecipientType.BCC, notification.getBccRecipients());

			// Transport.send sends through the session attached to the message, so the host, port
			// and authenticator come from getMailSession.
			Transport.send(message);
		}
		catch (MessagingException e) {
			throw new Exception(String.format("Unable to send notification with subject '%s' to '%s'.",
							notification.getSubject(), Arrays.toString(notification.getToRecipients())), e);
		}
	}

	/**
	 * Wraps each input line at word boundaries so that no output line exceeds lineLength, for
	 * example 72 characters. A word starts an empty line, and is added to a non-empty one only if
	 * current length + word length < lineLength, so with the joining space the line reaches at
	 * most lineLength. A single word longer than lineLength stays whole on a line of its own. Runs
	 * of spaces collapse to one, and empty input lines are kept.
	 */
	protected static String formatBody(String body, int lineLength) throws IOException {
		StringBuffer result = new StringBuffer();
		BufferedReader inReader = new BufferedReader(new StringReader(body));
		try {
			// A StringReader reports ready until it is closed, so the loop actually ends on the
			// null check below.
			while (inReader.ready()) {
				String line = inReader.readLine();
				if (line == null) {
					break;
				}
				StringTokenizer tokenizer = new StringTokenizer(line, " ");
				StringBuffer currentLine = new StringBuffer();
				while (tokenizer.hasMoreTokens()) {
					String word = tokenizer.nextToken();
					// With lineLength 72, a line of 65 characters takes a 6-character word
					// (65+6=71<72, giving 72 with the space), but a 7-character word gives 72,
					// which is not less than 72, so it starts a new line.
					if (currentLine.length() == 0 || currentLine.length() + word.length() < lineLength) {
						if (currentLine.length() > 0) {
							currentLine.append(" ");
						}
						currentLine.append(word);
					}
					else {
						result.append(currentLine);
						result.append('\n');
						currentLine = new StringBuffer();
						currentLine.append(word);
					}
				}
				// Each input line ends with a newline, even when it has no words.
				result.append(currentLine).append('\n');
			}
		}
		finally {
			IOUtils.closeQuietly(inReader);
		}
		// Removes the newline added after the last line, so "a b" becomes "a b" and not "a b\n";
		// an empty body yields "".
		return result.toString().length() > 0 ? result.toString().substring(0, result.toString().length() - 1) : "";
	}

	private void setRecipients(Message msg, Message.RecipientType recipientType, String[] recipients)
					throws MessagingException {
		// A null recipient array adds no addresses of that type.
		if (recipients != null) {
			for (int i = 0; i < recipients.length; i++) {
				msg.addRecipient(recipientType, new InternetAddress(recipients[i]));
			}
		}
	}

	private Session getMailSession() {
		if (fMailSession == null) {
			fMailSession = createMailSession();
		}
		return fMailSession;
	}

	/**
	 * BaseConfig is read only here, so a session that is already cached keeps the settings it was
	 * built with.
	 */
	private static Session createMailSession() {
		Properties props = new Properties();

		props.put("mail.smtp.host", BaseConfig.SMTP_HOST);
		props.put("mail.smtp.port", BaseConfig.SMTP_PORT);

		// With a blank user name, the session connects without authentication.
		if (StringUtils.isBlank(BaseConfig.SMTP_USER_NAME)) {
			return Session.getInstance(props);
		}

		// Setting this property makes JavaMail ask the authenticator for credentials when it
		// connects.
		props.put("mail.smtp.auth", "true");
		return Session.getInstance(props, new PopupAuthenticator());
	}

	private static final class PopupAuthenticator extends Authenticator {
		protected PasswordAuthentication getPasswordAuthentication() {
			return new PasswordAuthentication(BaseConfig.SMTP_USER_NAME, BaseConfig.SMTP_PASSWORD);
		}
	}
}
