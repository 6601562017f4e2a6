/*
 * Keeps a user's subscription on a mailing list in step with deactivation records in
 * SupportDataService, driving the list server through its admin web pages with Apache Commons
 * HttpClient. A user is active when the address appears in the server's member list, and
 * registered when active or holding a deactivated record. Deactivation stores a record, then
 * unsubscribes. Activation takes the record and resubscribes with its password or a generated one.
 * It then sends a USER_REGISTERED notification through SupportManager and finally marks the record
 * activated. Every POST carries the admin password as its first field, and every non-200 response
 * becomes an exception.
 */
package com.valnevo.license.base.support.impl;

import com.valnevo.license.base.data.MailingListRegistration;
import com.valnevo.license.base.data.Support;
import com.valnevo.license.base.notification.Notification;
import com.valnevo.license.base.notification.NotificationContext;
import com.valnevo.license.base.notification.NotificationType;
import com.valnevo.license.base.support.IMailingListManager;
import com.valnevo.license.base.support.SupportDataService;
import com.valnevo.license.base.support.SupportManager;
import com.valnevo.license.base.support.SupportMessage;
import com.valnevo.license.base.support.util.PasswordGenerator;
import com.valnevo.license.base.util.BaseConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class DefaultMailingListManager implements IMailingListManager {

    public boolean isUserRegistered(String mailingListAddress, String userAddress) throws Exception {
        if (checkUserRegistered(mailingListAddress, userAddress)) {
            return true;
        } else {
            // look up in deactivated users
            return internalGetDeactivatedRegistration(mailingListAddress, userAddress) != null;
        }
    }

    public boolean isUserActive(String mailingListAddress, String userAddress) throws Exception {
        return checkUserRegistered(mailingListAddress, userAddress);
    }

    public void activateUser(String mailingListAddress, String userAddress) throws Exception {
        // The support lookup runs first, so a list without support fails before any subscription
        // change.
        Support support = SupportDataService.getInstance().getSupport(mailingListAddress);
        if (support == null) {
            throw new Exception("No support found for mailing list '" + mailingListAddress + "'");
        }

        // reactivate deactivated address (if exists)
        MailingListRegistration registration = internalGetDeactivatedRegistration(mailingListAddress, userAddress);
        // Without a deactivated record nothing happens, so activating a user who was never
        // deactivated changes nothing.
        if (registration != null) {
            String password = registration.getUserPassword();
            // A null stored password is replaced by a new one of the configured length;
            // deactivateUser records registrations with a null password.
            if (password == null) {
                password = PasswordGenerator.newPassword(BaseConfig.getPasswordLength());
            }
            // registerUser throws if the address is already subscribed, which stops activation
            // before the notification and the record update.
            registerUser(registration.getMailingListAddress(), registration.getUserAddress(), password);

            // send notification
            NotificationContext notificationContext = NotificationContext.createDefaultContext(support, new SupportMessage(userAddress, null, null));
            notificationContext.setParameter(NotificationContext.USER_PASSWORD, password);

            SupportManager supportManager = (SupportManager) SupportManager.getInstance();
            Notification notification = supportManager.getStrategy(mailingListAddress).getNotification(NotificationType.USER_REGISTERED, notificationContext);
            // No notification is sent when the strategy returns none for this type; the user stays
            // subscribed either way.
            if (notification != null) supportManager.getNotificationDeliveryService().deliverNotification(notification);

            // The record is marked activated last, so if notification delivery throws, the user is
            // subscribed but the record stays deactivated.
            internalActivateUser(mailingListAddress, userAddress);
        }
    }

    public void deactivateUser(String mailingListAddress, String userAddress) throws Exception {
        // The record is stored before unsubscribing; if the unsubscribe fails, the record remains
        // and the user still counts as registered.
        internalDeactivateUser(new MailingListRegistration(mailingListAddress, userAddress, null));
        unregisterUser(mailingListAddress, userAddress);
    }

    /**
     * Four server round trips: a GET to refuse an existing member, a POST to subscribe, a GET to
     * confirm, and a POST to set the password.
     */
    public void registerUser(String mailingListAddress, String userAddress, String password) throws Exception {
        if (checkUserRegistered(mailingListAddress, userAddress)) {
            throw new Exception("User '" + userAddress + "' already registered with mailing list '" + mailingListAddress + "'");
        }

        internalRegister(mailingListAddress, userAddress);
        if (!checkUserRegistered(mailingListAddress, userAddress)) {
            throw new Exception("Unable to register user '" + userAddress + "' with mailing list '" + mailingListAddress + "'");
        }

        internalChangePassword(mailingListAddress, userAddress, password);
    }

    public void unregisterUser(String mailingListAddress, String userAddress) throws Exception {
        internalUnregister(mailingListAddress, userAddress);
        // Success is judged by re-reading the member list, not by the POST status alone.
        if (checkUserRegistered(mailingListAddress, userAddress)) {
            throw new Exception("Unable to unregister user '" + userAddress + "' from mailing list '" + mailingListAddress + "'");
        }
    }

    /**
     * Member addresses come back lowercased, so a userAddress with uppercase letters never matches
     * here.
     */
    private boolean checkUserRegistered(String mailingListAddress, String userAddress) throws Exception {
        String[] registeredUsers = internalGetRegisteredUsers(mailingListAddress);
        for (int i = 0; i < registeredUsers.length; i++) {
            if (registeredUsers[i].equals(userAddress)) return true;
        }
        return false;
    }

    public String[] getActiveUsers(String mailingListAddress) throws Exception {
        return internalGetRegisteredUsers(mailingListAddress);
    }

    protected String[] internalGetRegisteredUsers(String mailingListAddress) throws Exception {
        // Fetches the plain member list by GET with the bare list name as the whole query string,
        // one address per line; the tokenizer skips blank lines.
        String responseBody = getResponseBody(BaseConfig.MAILMAN_BASE_URL + "/list", getListName(mailingListAddress));
        List result = new ArrayList();
        StringTokenizer tokenizer = new StringTokenizer(responseBody, "\n");
        while (tokenizer.hasMoreTokens()) {
            result.add(tokenizer.nextToken().toLowerCase());
        }
        return (String[]) result.toArray(new String[result.size()]);
    }

    /**
     * Subscribes without a welcome message; internalChangePassword sets the password separately.
     */
    protected void internalRegister(String mailingListAddress, String userAddress) throws Exception {
        NameValuePair data[] = {
                new NameValuePair("send_welcome_msg_to_this_batch", "0"),
                new NameValuePair("subscribees", userAddress),
        };
        executePost(getListManagementUrl(mailingListAddress), data);
    }

    protected void internalUnregister(String mailingListAddress, String userAddress) throws Exception {
        NameValuePair[] data = {
                new NameValuePair("user", userAddress),
        };
        executePost(getListManagementUrl(mailingListAddress), data);
    }

    /**
     * Field names are prefixed with the member address, for example the new password goes in
     * "<address>_newpw", sent alongside "<address>_subscribed" set to on.
     */
    protected void internalChangePassword(String mailingListAddress, String userAddress, String password) throws Exception {
        NameValuePair[] data = {
                new NameValuePair("user", userAddress),
                new NameValuePair(userAddress + "_subscribed", "on"),
                new NameValuePair(userAddress + "_newpw", password),
        };

        executePost(getListManagementUrl(mailingListAddress), data);
    }

    protected void internalActivateUser(String mailingListAddress, String userAddress) throws Exception {
        SupportDataService.getInstance().activateMailingListRegistration(mailingListAddress, userAddress);
    }

    protected void internalDeactivateUser(MailingListRegistration mailingListRegistration) throws Exception {
        SupportDataService.getInstance().deactivatedMailingListRegistration(mailingListRegistration);
    }

    protected MailingListRegistration internalGetDeactivatedRegistration(String mailingListAddress, String userAddress) throws Exception {
        return SupportDataService.getInstance().getDeactivatedMailingListRegistration(mailingListAddress, userAddress);
    }

    /**
     * Reads the response in 1024-byte chunks and decodes it with the platform default charset;
     * close errors are ignored so they cannot replace a result or an earlier exception.
     */
    private String getResponseBody(String url, String queryString) throws Exception {
        InputStream in = executeGet(url, queryString);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String responseBody;
        try {
            byte buffer[] = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            responseBody = out.toString();
        } finally {
            try {
                in.close();
            } catch (IOException ioe) {
            }
            try {
                out.close();
            } catch (IOException ioe) {
            }
        }
        return responseBody;
    }

    protected static String getListName(String mailingListAddress) {
        // Takes the part before the first '@', so name@host yields name; an address without '@'
        // makes indexOf return -1, and substring throws StringIndexOutOfBoundsException.
        return mailingListAddress.substring(0, mailingListAddress.indexOf('@'));
    }

    protected static String encodeMailAddress(String userAddress) {
        // Replaces each '@' with its URL-encoded form %40 and leaves other characters as they are.
        return userAddress.replaceAll("\\@", "%40");
    }

    private static String getListManagementUrl(String mailingListAddress) {
        // Member administration page of the list, under the configured base URL.
        return BaseConfig.MAILMAN_BASE_URL + "/admin/" + getListName(mailingListAddress) + "/members";
    }

    private static void executePost(String url, NameValuePair[] postData) throws Exception {
        PostMethod postMethod = new PostMethod(url);
        postMethod.setRequestBody(addAuthenticationData(postData));

        try {
            // Any status other than 200 is an error, redirects included; the finally block
            // releases the connection either way.
            int responseCode = createHttpClient().executeMethod(postMethod);
            if (responseCode != HttpStatus.SC_OK) {
                throw new Exception("Unexpected response code for POST on '" + url + "': " + responseCode);
            }
        } finally {
            postMethod.releaseConnection();
        }
    }

    private static InputStream executeGet(String url, String queryString) throws Exception {
        GetMethod getMethod = new GetMethod(url);
        getMethod.setQueryString(queryString);

        // The body is returned as an open stream, so the caller must read and close it;
        // getResponseBody does both.
        int responseCode = createHttpClient().executeMethod(getMethod);
        if (responseCode != HttpStatus.SC_OK) {
            throw new Exception("Unexpected response code for get on '" + url + "?" + queryString + "': " + responseCode);
        }
        return getMethod.getResponseBodyAsStream();
    }

    private static HttpClient createHttpClient() {
        HttpClient httpClient = new HttpClient();
        // The optional http.connection.timeout system property sets the connect timeout in
        // milliseconds; a non-numeric value throws NumberFormatException on every request.
        if (System.getProperty("http.connection.timeout") != null) {
            httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(
                    Integer.parseInt(System.getProperty("http.connection.timeout")));
        }
        return httpClient;
    }

    private static NameValuePair[] addAuthenticationData(NameValuePair[] postData) {
        // The form fields are copied one slot along after the admin password, so two fields become
        // a three-element array.
        NameValuePair[] data = new NameValuePair[postData.length + 1];
        data[0] = new NameValuePair("adminpw", BaseConfig.MAILMAN_ADMIN_PASSWORD);
        System.arraycopy(postData, 0, data, 1, postData.length);
        return data;
    }
}
