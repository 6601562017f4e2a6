package com.valnevo.license.base;

import com.valnevo.license.base.util.BaseConfig;
import com.valnevo.license.stubs.MailmanStandIn;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web app of 002_base in Jetty, as its web.xml maps it, and the Mailman stand-in at the
 * settings' mailman-base-url.
 */
public final class TestServers {

    private static Server sJetty;
    private static MailmanStandIn sMailman;

    private TestServers() {
    }

    public static synchronized String webAppUrl() throws Exception {
        if (sJetty == null) {
            sJetty = new Server();
            // No port is set, so the connector binds a free one, and getLocalPort reports it after
            // start.
            ServerConnector connector = new ServerConnector(sJetty);
            connector.setHost("127.0.0.1");
            sJetty.addConnector(connector);
            // The path is relative to the working directory, so tests must run from the directory
            // that holds 002_base.
            WebAppContext webApp = new WebAppContext("002_base/src/main/webapp", "/");
            // Classes are looked up in the test class path before the web app's own.
            webApp.setParentLoaderPriority(true);
            sJetty.setHandler(webApp);
            sJetty.start();
        }
        return "http://127.0.0.1:" + ((ServerConnector) sJetty.getConnectors()[0]).getLocalPort();
    }

    /** A new stand-in with empty lists. */
    public static synchronized MailmanStandIn restartMailman() throws Exception {
        if (sMailman != null) {
            sMailman.stop();
        }
        URI mailman = new URI(BaseConfig.MAILMAN_BASE_URL);
        // Port and path come from the configured URL; getPort gives -1 when the URL names no port.
        sMailman = new MailmanStandIn(mailman.getPort(), mailman.getPath(), BaseConfig.MAILMAN_ADMIN_PASSWORD);
        sMailman.start();
        return sMailman;
    }

    /** Status and body of a GET on the web app. */
    public static String[] get(String pathAndQuery) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(webAppUrl() + pathAndQuery).openConnection();
        int status = connection.getResponseCode();
        // For status 400 and above the body is in the error stream, which can be null, hence the
        // check below.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(body);
        }
        return new String[] {String.valueOf(status), body.toString("UTF-8")};
    }
}
