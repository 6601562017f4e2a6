package com.valnevo.license.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * STAND-IN for a Mailman 2 web admin, which no package registry serves. It answers only the calls
 * that DefaultMailingListManager makes, and keeps the members of each list in memory for real:
 * <ul>
 * <li>GET {base}/list?{listname}: the members, one address a line (an unknown list is empty);</li>
 * <li>POST {base}/admin/{listname}/members with adminpw and either subscribees (subscribe), or user
 * with {user}_subscribed=on and {user}_newpw (keep the member and set the password), or user alone
 * (unsubscribe).</li>
 * </ul>
 * A wrong admin password is answered with 403. Start: java MailmanStandIn.java [port] [base path]
 * [admin password], by default 8089, /mailman and mailman-admin, as the settings expect.
 */
public class MailmanStandIn {

    /** list name -> member address -> password (null until one is set) */
    private final Map<String, Map<String, String>> fLists = new HashMap<String, Map<String, String>>();
    private final String fAdminPassword;
    private final HttpServer fServer;

    public MailmanStandIn(int port, String basePath, String adminPassword) throws IOException {
        fAdminPassword = adminPassword;
        fServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        fServer.createContext(basePath + "/list", exchange -> answer(exchange, 200, listMembers(exchange.getRequestURI().getRawQuery())));
        fServer.createContext(basePath + "/admin/", exchange -> {
            String[] path = exchange.getRequestURI().getPath().substring(basePath.length() + "/admin/".length()).split("/");
            if (!"POST".equals(exchange.getRequestMethod()) || path.length != 2 || !"members".equals(path[1])) {
                answer(exchange, 404, "not found");
                return;
            }
            Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            if (!fAdminPassword.equals(form.get("adminpw"))) {
                answer(exchange, 403, "wrong admin password");
                return;
            }
            answer(exchange, 200, changeMembers(path[0], form));
        });
    }

    public void start() {
        fServer.start();
    }

    public void stop() {
        fServer.stop(0);
    }

    private synchronized Map<String, String> members(String listName) {
        return fLists.computeIfAbsent(listName, name -> new TreeMap<String, String>());
    }

    private synchronized String listMembers(String listName) {
        StringBuilder result = new StringBuilder();
        for (String member : members(listName == null ? "" : listName).keySet()) {
            result.append(member).append('\n');
        }
        return result.toString();
    }

    private synchronized String changeMembers(String listName, Map<String, String> form) {
        Map<String, String> members = members(listName);
        String subscribee = form.get("subscribees");
        String user = form.get("user");
        if (subscribee != null) {
            members.putIfAbsent(subscribee.trim().toLowerCase(), null);
            return "Subscribed: " + subscribee;
        }
        if (user != null && "on".equals(form.get(user + "_subscribed"))) {
            if (members.containsKey(user.toLowerCase()) && form.containsKey(user + "_newpw")) {
                members.put(user.toLowerCase(), form.get(user + "_newpw"));
            }
            return "Changed: " + user;
        }
        if (user != null) {
            members.remove(user.toLowerCase());
            return "Unsubscribed: " + user;
        }
        return "Nothing changed";
    }

    /** The password set for a member, null when there is none. */
    public synchronized String getPassword(String listName, String member) {
        return members(listName).get(member);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.ISO_8859_1),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.ISO_8859_1));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        String basePath = args.length > 1 ? args[1] : "/mailman";
        MailmanStandIn standIn = new MailmanStandIn(port, basePath, args.length > 2 ? args[2] : "mailman-admin");
        standIn.start();
        System.out.println("Mailman stand-in on http://127.0.0.1:" + port + basePath);
    }
}
