/*
 * Holds one notification template: id, type, scope and description, a sender, to, cc and bcc
 * recipient arrays, a subject and a body. All values are set in the constructor and only read
 * through getters.
 */
package com.valnevo.license.base.data;

public class NotificationTemplate {

    private long fId;
    private String fType;
    private String fScope;
    private String fDescription;
    private String fFromSender;
    private String[] fToRecipients;
    private String[] fCcRecipients;
    private String[] fBccRecipients;
    private String fSubject;
    private String fBody;

    /**
     * The recipient arrays are stored as passed in and returned as stored, so later changes to
     * those arrays by any holder are visible through the getters.
     */
    public NotificationTemplate(
        long id, String type, String scope, String description, String fromSender, String[] toRecipients,
        String[] ccRecipients, String[] bccRecipients, String subject, String body) {

        fDescription = description;
        fId = id;
        fType = type;
        fScope = scope;
        fFromSender = fromSender;
        fToRecipients = toRecipients;
        fCcRecipients = ccRecipients;
        fBccRecipients = bccRecipients;
        fSubject = subject;
        fBody = body;
    }

    public long getId() {
        return fId;
    }

    public String getType() {
        return fType;
    }

    public String getScope() {
        return fScope;
    }

    public String getDescription() {
        return fDescription;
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
}
