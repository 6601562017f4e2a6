/*
 * Test fixture shared by the suites. Reset rebuilds the database content from testdata.sql and
 * empties the GreenMail mailboxes. Query and insideRolledBackTransaction run SQL through
 * TransactionContext, and the mail helpers summarize what the lazily started GreenMail server
 * received. Reset must run before a test relies on known rows or an empty mailbox, and the mail
 * server, once started, is kept for the whole JVM.
 */
package com.valnevo.license.base;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.valnevo.license.base.data.transaction.ITransactionExecutable;
import com.valnevo.license.base.data.transaction.TransactionContext;
import com.valnevo.license.base.util.BaseConfig;
import com.valnevo.license.shared.IOUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;

/**
 * The MariaDB of the settings (scripts/start-mariadb.sh) with the test data of testdata.sql, and a
 * GreenMail SMTP server on the settings' port.
 */
public final class TestDatabase {

    /**
     * Created and started once by mailServer, then kept for later tests.
     */
    private static GreenMail sMailServer;

    private TestDatabase() {
    }

    /** Empties every table but the notification templates and loads the test data. */
    public static void reset() throws Exception {
        // A plain JDBC connection with the configured credentials, opened outside
        // TransactionContext.
        try (Connection connection = DriverManager.getConnection(BaseConfig.DB_URL, BaseConfig.DB_USER, BaseConfig.DB_PASSWORD);
             Statement statement = connection.createStatement()) {
            // Table names are collected first, because running the deletes on the same Statement
            // would close its still open ResultSet.
            List<String> tables = new ArrayList<String>();
            try (ResultSet resultSet = statement.executeQuery("show tables")) {
                while (resultSet.next()) {
                    tables.add(resultSet.getString(1));
                }
            }
            for (String table : tables) {
                if (!table.equals("notification_template")) {
                    statement.executeUpdate("delete from " + table);
                }
            }
            String testData = IOUtils.loadToString(TestDatabase.class.getResourceAsStream("/testdata.sql"));
            // Lines starting with -- are removed first. The script is then split at each semicolon
            // followed by whitespace up to a line break, so a semicolon inside a line does not
            // split a statement. Empty pieces, such as the one after the last semicolon, are
            // skipped.
            for (String sql : testData.replaceAll("(?m)^--.*$", "").split(";\\s*\n")) {
                if (!sql.trim().isEmpty()) {
                    statement.executeUpdate(sql);
                }
            }
        }
        // Purging the mailboxes starts the mail server if no test has started it yet.
        mailServer().purgeEmailFromAllMailboxes();
    }

    /** The first column of each row of the query, as text. */
    public static List<String> query(final String sql, final Object... parameters) {
        return TransactionContext.execute(new ITransactionExecutable<List<String>>() {
            public List<String> execute(Connection connection) throws Exception {
                List<String> result = new ArrayList<String>();
                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    for (int i = 0; i < parameters.length; i++) {
                        // JDBC parameters are numbered from 1.
                        statement.setObject(i + 1, parameters[i]);
                    }
                    try (ResultSet resultSet = statement.executeQuery()) {
                        while (resultSet.next()) {
                            // getString returns null for SQL NULL, so such a row adds a null
                            // entry.
                            result.add(resultSet.getString(1));
                        }
                    }
                }
                return result;
            }
        });
    }

    /** Runs the checks inside the transaction that the code under test joins, then rolls it back. */
    public static void insideRolledBackTransaction(final ITransactionExecutable<Void> checks) {
        try {
            TransactionContext.execute(new ITransactionExecutable<Void>() {
                public Void execute(Connection connection) throws Exception {
                    checks.execute(connection);
                    // The private RollBack type is thrown to abort the transaction. Only RollBack
                    // is caught below, so exceptions from the checks still reach the caller.
                    throw new RollBack();
                }
            });
        } catch (RollBack expected) {
            // rolled back
        }
    }

    private static class RollBack extends RuntimeException {
    }

    /** The message of the innermost cause. */
    public static String rootMessage(Throwable throwable) {
        while (throwable.getCause() != null) {
            throwable = throwable.getCause();
        }
        return throwable.getMessage();
    }

    public static synchronized GreenMail mailServer() {
        if (sMailServer == null) {
            // The SMTP port setting is text and is parsed here; a non-numeric value throws
            // NumberFormatException.
            sMailServer = new GreenMail(new ServerSetup(Integer.parseInt(BaseConfig.SMTP_PORT), BaseConfig.SMTP_HOST, ServerSetup.PROTOCOL_SMTP));
            sMailServer.start();
        }
        return sMailServer;
    }

    public static MimeMessage[] mails() {
        return mailServer().getReceivedMessages();
    }

    /** Each received mail as "subject | to | cc", sorted; the copies of one mail count once. */
    public static List<String> mailSummaries() throws Exception {
        Set<String> result = new TreeSet<String>();
        for (MimeMessage mail : mails()) {
            result.add(mail.getSubject() + " | " + addresses(mail.getRecipients(Message.RecipientType.TO))
                    + " | " + addresses(mail.getRecipients(Message.RecipientType.CC)));
        }
        return new ArrayList<String>(result);
    }

    private static String addresses(Address[] addresses) {
        return addresses == null ? "" : Arrays.toString(addresses);
    }
}
