package com.valnevo.license.base.generation.util;

import com.valnevo.license.base.data.Product;
import com.valnevo.license.base.data.ProductLicense;
import com.valnevo.license.base.data.SupportLicense;
import com.valnevo.license.base.generation.ParentChildrenLicense;
import com.valnevo.license.base.notification.INotificationDeliveryService;
import com.valnevo.license.base.notification.INotificationManager;
import com.valnevo.license.base.notification.Notification;
import com.valnevo.license.base.notification.NotificationContext;
import com.valnevo.license.base.notification.NotificationType;
import com.valnevo.license.base.shared.util.ClassUtilities;
import com.valnevo.license.base.util.BaseConfig;
import com.valnevo.license.base.util.LoggerFactory;
import com.valnevo.license.shared.StringUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * A helper class to handle mailing of licenses.
 * <br>
 */
public class MailHandler {
  /** logger. */
  private static final Logger sLogger = LoggerFactory.getLogger(MailHandler.class);
  /** The mail session. */
  private static Session sSession;
  /** The notification manager to use. */
  private static INotificationManager sNotificationManager = createNotificationManager();
  /** The notification delivery service. */
  private static INotificationDeliveryService sNotificationDeliveryService = createNotificationDeliveryService();
  /**
   * Returns the mail session.
   * @return a <code>Session</code>
   */
  private static Session getSession() {
    // The session is created once and shared by all later messages; SMTP host and port come from
    // BaseConfig.
    if (sSession == null) {
      Properties props = new Properties();
      props.put("mail.smtp.host", BaseConfig.SMTP_HOST);
      props.put("mail.smtp.port", BaseConfig.SMTP_PORT);
      sSession = Session.getInstance(props);
    }
    return sSession;
  }
  /**
   * Sends a simple text message.
   * @param to the to recipients
   * @param cc the cc recipients or null
   * @param bcc the bcc recipients or null
   * @param subject the subject
   * @param text the text
   * @throws javax.mail.MessagingException if something goes wrong while sending
   */
  public static void sendSimpleMessage(String to, String cc, String bcc, 
                                       String subject, String text) throws MessagingException {
    Message message = new MimeMessage(getSession());
    // The sender is always the sales address from BaseConfig.
    message.setFrom(new InternetAddress(BaseConfig.EMAIL_SALES));
    // Non-strict parsing; a comma-separated list gives several recipients.
    message.setRecipients(Message.RecipientType.TO,
            InternetAddress.parse(to, false));
    // When cc or bcc is null, that header is not set at all.
    if (cc != null) {
      message.setRecipients(Message.RecipientType.CC,
              InternetAddress.parse(cc, false));
    }
    if (bcc != null) {
      message.setRecipients(Message.RecipientType.BCC,
              InternetAddress.parse(bcc, false));
    }
    message.setSubject(subject);
    message.setSentDate(new Date());
    message.setText(text);
    Transport.send(message);
  }

  public static void sendProductLicenseMail(String commaSeparatedReceiverAddresses,
                                            ParentChildrenLicense parentChildrenLicense) throws Exception {
    assert !StringUtils.isBlank(commaSeparatedReceiverAddresses) : "Receivers list is blank.";
    // All licenses of the group are written into one list, between the list markers.
    String moduleBlocks = LicenseSerializer.asFullModuleBlocks(parentChildrenLicense.getLicenses());
    NotificationContext notificationContext = NotificationContext.createDefaultContext(parentChildrenLicense, moduleBlocks, commaSeparatedReceiverAddresses);
    // The scope comes from the product and the type from the evaluation flag. Together they select
    // the notification template.
    sendNotification(parentChildrenLicense.getProduct().getNotificationScope(),
      parentChildrenLicense.isEvaluation() ? NotificationType.EVALUATION_PRODUCT_LICENSE_GENERATED : NotificationType.COMMERCIAL_PRODUCT_LICENSE_GENERATED,
      notificationContext);
  }

  public static void sendProductLicenseMail(String commaSeparatedReceiverAddresses,
                                            ProductLicense productLicense) throws Exception {
    // These asserts only run when assertions are enabled. The delegate then uses the license's own
    // product.
    assert productLicense != null : "Unspecified product license.";
    Product product = productLicense.getProduct();
    assert product != null : "Unspecified product.";
    sendProductLicenseMail(commaSeparatedReceiverAddresses, productLicense, product);
  }

  /**
   * Sends a mail using the notification methodology.
   * @param commaSeparatedReceiverAddresses the receivers
   * @param productLicense the product license
   * @param product the product
   * @throws Exception if something goes wrong while sending the mail
   */
  public static void sendProductLicenseMail(String commaSeparatedReceiverAddresses,
                                            ProductLicense productLicense, Product product) throws Exception {
    assert !StringUtils.isBlank(commaSeparatedReceiverAddresses) : "Receivers list is blank.";
    assert productLicense != null : "Unspecified product license";
    assert product != null : "Unspecified product";
    String productFamilyType = product.getProductFamilyType();
    // Family type and version come from the product argument, which need not be the license's own
    // product.
    String moduleBlocks = LicenseSerializer.asFullModuleBlocks(productLicense, productFamilyType, product.getVersion());
    NotificationContext notificationContext = NotificationContext.createDefaultContext(productLicense, moduleBlocks, commaSeparatedReceiverAddresses, product);
    sendNotification(product.getNotificationScope(),
      productLicense.isEvaluation() ? NotificationType.EVALUATION_PRODUCT_LICENSE_GENERATED : NotificationType.COMMERCIAL_PRODUCT_LICENSE_GENERATED,
      notificationContext);
  }

  public static void sendSupportLicenseMail(String commaSeparatedReceiverAddresses,
                                            ParentChildrenLicense parentChildrenLicense) throws Exception {
    assert !StringUtils.isBlank(commaSeparatedReceiverAddresses) : "Receivers list is blank.";
    // Support mails carry no module blocks; the scope comes from the support.
    NotificationContext notificationContext = NotificationContext.createDefaultContext(parentChildrenLicense, commaSeparatedReceiverAddresses);
    sendNotification(parentChildrenLicense.getSupport().getNotificationScope(),
      parentChildrenLicense.isEvaluation() ? NotificationType.EVALUATION_SUPPORT_LICENSE_GENERATED : NotificationType.COMMERCIAL_SUPPORT_LICENSE_GENERATED,
      notificationContext);
  }

  /**
   * Send a notification to inform of a support contract upgrade.
   * @param commaSeparatedReceiverAddresses all the receivers
   * @param supportLicense the support license (the old one, before updating)
   * @param productLicense the product license with the new date.
   * @throws Exception if something goes wrong.
   */
  public static void sendSupportLicenseUpgradeMail(String commaSeparatedReceiverAddresses,
                                                   SupportLicense supportLicense, ProductLicense productLicense) throws Exception {
    assert !StringUtils.isBlank(commaSeparatedReceiverAddresses) : "Receivers list is blank.";
    // The context gets the old support license together with the product license holding the new
    // date.
    NotificationContext notificationContext = NotificationContext.createDefaultContext(supportLicense, productLicense, commaSeparatedReceiverAddresses);
    sendNotification(supportLicense.getSupport().getNotificationScope(),
      NotificationType.COMMERCIAL_SUPPORT_LICENSE_UPDATED, notificationContext);
  }

  public static void sendEvaluationSupportLicenseRequestMail(String commaSeparatedReceiverAddresses,
                                                             ParentChildrenLicense parentChildrenLicense,
                                                             String company, String reason) throws Exception {
    assert !StringUtils.isBlank(commaSeparatedReceiverAddresses) : "Receivers list is blank.";
    NotificationContext notificationContext = NotificationContext.createDefaultContext(parentChildrenLicense, commaSeparatedReceiverAddresses);
    // Company and reason are available to the template under the "user.company" and "user.reason"
    // parameters.
    notificationContext.setParameter(NotificationContext.USER_COMPANY, company);
    notificationContext.setParameter(NotificationContext.USER_REASON, reason);
    sendNotification(parentChildrenLicense.getSupport().getNotificationScope(),
      NotificationType.EVALUATION_SUPPORT_LICENSE_REQUESTED, notificationContext);
  }
  /**
   * Returns the notification manager to use based on the property <code>BaseConfig.NOTIFICATION_MANAGER_CLASS_NAME</code>.
   */
  private static INotificationManager createNotificationManager() {
    // The implementation is chosen by the class name configured in BaseConfig and created when the
    // class loads.
    return ClassUtilities.createInstance(BaseConfig.NOTIFICATION_MANAGER_CLASS_NAME, INotificationManager.class);
  }
  /**
   * Returns the notification delivery service to use based on the property <code>BaseConfig.NOTIFICATION_DELIVERY_SERVICE_CLASS_NAME</code>.
   */
  private static INotificationDeliveryService createNotificationDeliveryService() {
    return ClassUtilities.createInstance(BaseConfig.NOTIFICATION_DELIVERY_SERVICE_CLASS_NAME, INotificationDeliveryService.class);
  }
  /**
   * Sends the notification with the given scope, type and context.
   * @param scope the scope
   * @param notificationType the type
   * @param notificationContext the context
   */
  private static void sendNotification(String scope, NotificationType notificationType, NotificationContext notificationContext) throws Exception {
    Notification notification = sNotificationManager.getNotification(scope, notificationType, notificationContext);
    // Without a matching template nothing is delivered, and the caller gets an
    // IllegalStateException naming scope and type.
    if (notification == null) {
      throw new IllegalStateException("No notification template found for scope '" + scope + "' and type '" + notificationType + "'");
    }
    sNotificationDeliveryService.deliverNotification(notification);
    // Logged only after delivery returns, so a failed delivery leaves no log entry here.
    if (sLogger.isInfoEnabled()) {
      sLogger.info("Notification of type '" + notificationType + "' sent to '" + Arrays.asList(notification.getToRecipients()) + "'");
    }
  }
}
