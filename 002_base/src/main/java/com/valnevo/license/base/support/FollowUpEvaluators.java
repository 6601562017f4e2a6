/*
 * Follows up evaluation product licenses that expire within seven days. It loads them through
 * DataService, mails the admin a summary listing each license with its contacts, mails each owner
 * a templated follow-up, and then stamps every loaded license with the current time and stores it.
 * The summary goes first, customer mails second and the write-back last, and an exception at any
 * step propagates from doFollowUp and stops the later steps. Test mode skips both kinds of mail
 * and the storing but keeps the logging.
 */
package com.valnevo.license.base.support;

import com.valnevo.license.base.data.Client;
import com.valnevo.license.base.data.DataService;
import com.valnevo.license.base.data.ProductLicense;
import com.valnevo.license.base.generation.util.MailHandler;
import com.valnevo.license.base.util.BaseConfig;
import com.valnevo.license.base.util.LoggerFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.mail.MessagingException;

import org.apache.log4j.Logger;

public class FollowUpEvaluators {

	/**
	 * Window in days, passed to the loader and quoted in the summary text when nothing is found.
	 */
	private static final int BEFORE_IN_DAYS = 7;

	private static final Logger sLogger = LoggerFactory.getLogger(FollowUpEvaluators.class);
	
	private static final String SUMMARY_EMAIL_SUBJECT = "ULC Evaluation Licenses Followup Summary";
	private static final String MAIL_SUBJECT_CUSTOMER = "Your Valnevo RIA Suite Evaluation";
	
	public FollowUpEvaluators(boolean pTestMode) {
		fTestMode = pTestMode;
	}

	/**
	 * When true, no mail is sent and no license is stored.
	 */
	private final boolean fTestMode;
	
	public boolean isTestMode() {
		return fTestMode ;
	}

	public void doFollowUp() throws Exception {
		sLogger.info("Starting follow up of evaluators");
		
		ProductLicense[] productLicenses = DataService.loadExpiringEvalLicenses(BEFORE_IN_DAYS);
		sLogger.info("Expired eval support found: " + productLicenses.length);

		sendMails(productLicenses);
		
		if (!isTestMode()) {
			// Every loaded license is stamped, including those without an owner and those whose
			// mail failed; each gets its own current time from a fresh Calendar.
			for (int i = 0; i < productLicenses.length; i++) {
				// Write back to the license
				productLicenses[i].setEvalFollowedUp(Calendar.getInstance().getTime());
				DataService.storeLicense(productLicenses[i]);
			}
		}
	}
	
    private void sendMails(ProductLicense[] expiringEvalLicenses) throws Exception {
        sLogger.info("Number of eval followups to be sent: " + expiringEvalLicenses.length);
        // Summary first, so a failing admin mail stops all customer mails and the write-back.
        sendAdminSummaryMail(expiringEvalLicenses);
        sendFollowUpMails(expiringEvalLicenses);
    }

    private void sendAdminSummaryMail(ProductLicense[] expiringEvalLicenses) throws MessagingException {
        
        StringBuffer mailContent = new StringBuffer();
        
        if (expiringEvalLicenses.length == 0) {
            mailContent.append("   No eval licenses found that will expire within the next " + BEFORE_IN_DAYS + " days.");
        } else {
            mailContent.append("Number of eval licenses for followup: ");
            mailContent.append( expiringEvalLicenses.length );
            mailContent.append("\n\n\n");
        }
        
        // Runs for an empty array too and then adds nothing after the no-licenses sentence.
        fillMailContent(mailContent, expiringEvalLicenses);
        
        sLogger.info("Sending summary mail to " + BaseConfig.EMAIL_ADMIN);

        if (!isTestMode()) {
            MailHandler.sendSimpleMessage(
                BaseConfig.EMAIL_ADMIN, 
                null,
                null,
                SUMMARY_EMAIL_SUBJECT,
                mailContent.toString());
        }
        
        if (sLogger.isDebugEnabled()) {
            sLogger.debug("Subject:" + SUMMARY_EMAIL_SUBJECT + "\n" + mailContent.toString());
        }
    }
	
    private void sendFollowUpMails(ProductLicense[] evalLicenses) throws Exception {
        if (evalLicenses.length == 0) return;
        
        sLogger.info("Send followups to each single client");
        for (int i = 0; i < evalLicenses.length; i++) {
            ProductLicense evalLicense = evalLicenses[i];
            // A license without an owner client gets no mail; it is stamped with the others.
            if (evalLicense.getClient() == null) {
                continue;
            }
            // Runs outside the try. A failure here aborts the remaining mails and the write-back.
            String mailCustomerText = prepareCustomerText(evalLicense);
            
            try {
                if (!isTestMode()) {
                    MailHandler.sendSimpleMessage(
                        evalLicense.getClient().getEmail(), 
                        null,
                        BaseConfig.EMAIL_ADMIN,
                        MAIL_SUBJECT_CUSTOMER,
                        mailCustomerText
                    );
                }
                    
                if (sLogger.isDebugEnabled()) {
                    sLogger.debug("To: " + evalLicense.getClient().getEmail());
                    sLogger.debug("Subject: " + MAIL_SUBJECT_CUSTOMER);
                    sLogger.debug("");
                    sLogger.debug(mailCustomerText);
                }
            } 
            catch (Exception e) {
                String message = "Message could not be sent, but the eval license will be marked as followed up. Destination: " + evalLicense.getClient().getEmail();
                sLogger.warn(message);
                sLogger.info("Problem will be notified to " + BaseConfig.EMAIL_ADMIN);
                
                sendErrorMessage(message, e);
            }
        }
    }

    /**
     * Mails the admin the message, the exception text and the full stack trace, rendered through a
     * StringWriter.
     */
    private void sendErrorMessage(String message, Exception e) throws MessagingException {
        StringBuffer content = new StringBuffer();
        content.append(message).append("\n\n");
        content.append("Exception: " + e.getMessage() + "\n\n");
        content.append("Stack trace: \n");
        
        StringWriter stringWriter = new StringWriter();
        e.printStackTrace(new PrintWriter(stringWriter));
        content.append(stringWriter.getBuffer().toString());
        
        MailHandler.sendSimpleMessage(
            BaseConfig.EMAIL_ADMIN,
            null,
            null,
            "Problem in ulc/CheckExpiringSupport",
            content.toString()
        );
    }
    
    private String prepareCustomerText(ProductLicense evalLicense) {
        String textTemplate = BaseConfig.CUSTOMER_MAIL_EVAL_FOLLOWUP;
        MessageFormat messageFormat = new MessageFormat(textTemplate, Locale.ENGLISH);
        // Template argument 0 is the owner's first name and argument 1 the last name; the only
        // caller reaches here with a non-null owner.
        return messageFormat.format(new Object[] {evalLicense.getClient().getFirstName(), evalLicense.getClient().getLastName()});
    }

    private void fillMailContent(StringBuffer mailContent, ProductLicense[] expiringEvalLicenses) {
        for( int i = 0; i < expiringEvalLicenses.length; i++ ) {
            ProductLicense license = expiringEvalLicenses[i];
            mailContent.append( prepareSingleLicenseText(license) );
        }
    }

    private String prepareSingleLicenseText(ProductLicense license) {
        
        StringBuffer content = new StringBuffer();

        // Product name, ship date and extended number are always listed; the owner and second
        // contact lines appear only when those contacts exist.
        content.append("   Eval License for:     ").append(license.getProduct().getName()).append("\n");
        content.append("   Eval Start Date:      ").append(license.getDateShipped()).append("\n");
        content.append("   Eval License Number:  ").append(license.getExtendedNumber()).append("\n");
        Client client = license.getClient();
        if ( client != null ) {
            content.append("   Owner contact:        ");
            appendClientInfo(content, client);
        }
        client = license.getSecondContact();
        if ( client != null ) {
            content.append("   Reseller contact:     ");
            appendClientInfo(content, client);
        }
        
        content.append("==============================================================================\n");
        
        return content.toString();
    }


    /**
     * Writes one line: first and last name, then email, then the company in parentheses.
     */
    private void appendClientInfo(StringBuffer content, Client client) {
        content.append( client.getFirstName() );
        content.append( " " );
        content.append( client.getLastName() );
        content.append( ", " );
        content.append( client.getEmail() );
        content.append( " (" );
        content.append( client.getCompany() );
        content.append( ")\n" );
    }
	
}
