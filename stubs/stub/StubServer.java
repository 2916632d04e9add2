// Stand-in for the app's servers (voice back end, command server, ERP XML-RPC): see the class comment below.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the servers the app talks to, answering by path whatever the host (the app reaches it through
 * http.proxyHost/http.proxyPort):
 * - the ERP server's XML-RPC: /xmlrpc/db list and /xmlrpc/common login, from the users in stubs/erp.txt;
 * - the voice back end (port 5000): database list, session, training, briefing and page URLs, each computed from
 *   the request and from what it asks the ERP part over XML-RPC;
 * - the command server (port 9999): /?q= turns the commands the app names into a command, anything else into 0.
 * Start it alone with: mvn -q test-compile exec:java@stubs (port 8080, or -Dstub.port=N)
 */
public class StubServer {
    private static final String[][] MODELS = {{"customer", "res.partner"}, {"sale order", "sale.order"}, {"purchase order", "purchase.order"}};
    private static final Pattern ERP_PATH = Pattern.compile("^/([^/]+)/(\\w+:/+[^/]+)/?(.*)$");

    private final List<String[]> users = new ArrayList<>();
    private final XmlRpcStreamServer erp = new XmlRpcStreamServer() {
    };
    private HttpServer server;

    public static void main(String[] args) throws Exception {
        StubServer stub = new StubServer();
        int port = stub.start(Integer.getInteger("stub.port", 8080));
        System.out.println("Stand-in servers on 127.0.0.1:" + port + "; point the app at them with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + port);
    }

    /** Starts on the port (0: any free one), sets this JVM's HTTP proxy to it and returns the port. */
    public int start(int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs", "erp.txt"), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                users.add(line.trim().split("\\s+", 5));
            }
        }
        // The mapping looks only at the method name and never at the service, so login also
        // answers on /xmlrpc/db and list also answers on /xmlrpc/common. Every other method ends
        // in an XML-RPC fault here, unlike a real ERP server, whose db and common services offer
        // more, such as version.
        erp.setHandlerMapping(name -> request -> {
            if (name.equals("list")) {
                return databases().toArray();
            }
            if (name.equals("login") && request.getParameterCount() == 3) {
                String[] user = user(request.getParameter(0), request.getParameter(1), request.getParameter(2));
                return user == null ? (Object) Boolean.FALSE : (Object) Integer.valueOf(user[1]);
            }
            throw new XmlRpcException("No such method: " + name);
        });
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        int bound = server.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(bound));
        return bound;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        int status = 200;
        String body;
        try {
            if (path.startsWith("/xmlrpc/")) {
                body = xmlRpc(exchange.getRequestBody());
            } else if (path.equals("/") && query != null && query.startsWith("q=")) {
                body = command(decode(query.substring(2)));
            } else {
                body = voice(path);
            }
        } catch (SecurityException e) {
            status = 401;
            body = e.getMessage();
        } catch (IllegalArgumentException e) {
            status = 404;
            body = e.getMessage();
        } catch (Exception e) {
            status = 502;
            body = "ERP server error: " + e;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    // ERP part

    private String xmlRpc(final InputStream in) throws XmlRpcException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        erp.execute(new XmlRpcHttpRequestConfigImpl(), new ServerStreamConnection() {
            public InputStream newInputStream() {
                return in;
            }

            public OutputStream newOutputStream() {
                return out;
            }

            public void close() {
            }
        });
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private Set<String> databases() {
        Set<String> names = new LinkedHashSet<>();
        for (String[] user : users) {
            names.add(user[0]);
        }
        return names;
    }

    private String[] user(Object database, Object login, Object password) {
        for (String[] user : users) {
            if (user[0].equals(database) && user[2].equals(login) && user[3].equals(password)) {
                return user;
            }
        }
        return null;
    }

    // Voice back end: every answer asks the ERP named in the path over XML-RPC

    private String voice(String path) throws Exception {
        Matcher m = ERP_PATH.matcher(path.replaceFirst("^/get/", "/"));
        if (!m.matches()) {
            throw new IllegalArgumentException("Not found: " + path);
        }
        String action = m.group(1);
        String erpUrl = m.group(2).replaceFirst(":/+", "://");
        String[] a = m.group(3).split("/");
        for (int i = 0; i < a.length; i++) {
            a[i] = decode(a[i]);
        }
        if (action.equals("dblist")) {
            return "[" + join(databasesOf(erpUrl), "{\"db\":%s}") + "]";
        }
        Object uid = erpClient(erpUrl, "common").execute("login", new Object[]{a[0], a[1], a[2]});
        if (action.equals("sessionId")) {
            String session = uid instanceof Integer ? UUID.randomUUID().toString().replace("-", "") : "";
            return "{\"user_id\":\"" + (uid instanceof Integer ? uid : "false") + "\",\"session_id\":\"" + session + "\"}";
        }
        if (!(uid instanceof Integer)) {
            throw new SecurityException("Invalid credentials");
        }
        if (action.equals("trainModuleName") || action.equals("trainReports")) {
            return "1";
        }
        if (action.equals("briefing")) {
            return briefing(erpUrl, a[0], a[1], a[2], (Integer) uid);
        }
        if (action.equals("retrieveUrl") && a.length == 5) {
            return page(erpUrl, a[4]);
        }
        throw new IllegalArgumentException("Not found: " + path);
    }

    private List<String> databasesOf(String erpUrl) throws Exception {
        List<String> names = new ArrayList<>();
        for (Object name : (Object[]) erpClient(erpUrl, "db").execute("list", new Object[0])) {
            names.add(name.toString());
        }
        return names;
    }

    private String briefing(String erpUrl, String database, String login, String password, int uid) throws Exception {
        String[] user = user(database, login, password);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        String greeting = (hour < 12 ? "Good morning, " : hour < 18 ? "Good afternoon, " : "Good evening, ") + user[4];
        List<String> colleagues = new ArrayList<>();
        for (String[] other : users) {
            if (other[0].equals(database)) {
                colleagues.add(other[4]);
            }
        }
        List<String> databases = databasesOf(erpUrl);
        List<String> items = new ArrayList<>();
        items.add(greeting);
        items.add("You are signed in to database " + database + " on " + new URL(erpUrl).getHost() + ".");
        items.add("Database " + database + " has " + colleagues.size() + " users: " + String.join(", ", colleagues) + ".");
        items.add("The server holds " + databases.size() + " databases: " + String.join(", ", databases) + ".");
        return "[" + join(items, "{\"data\":%s}") + ",{\"user_id\":" + uid + "},{\"ip\":" + quote(erpUrl) + "},{\"database\":"
                + quote(database) + "},{\"username\":" + quote(login) + "},{\"password\":" + quote(password) + "}]";
    }

    /** The ERP page for a command the command part gives, or 0. */
    private static String page(String erpUrl, String command) {
        for (String[] model : MODELS) {
            if (command.equals("create " + model[0])) {
                return erpUrl + "/web#model=" + model[1] + "&view_type=form";
            }
            if (command.equals(model[0] + "s")) {
                return erpUrl + "/web#model=" + model[1] + "&view_type=list";
            }
        }
        return "0";
    }

    // Command server

    private static String command(String text) {
        text = text.toLowerCase();
        for (String[] model : MODELS) {
            if (text.contains(model[0].split(" ")[0])) {
                return text.contains("create") || text.contains("new") ? "create " + model[0] : model[0] + "s";
            }
        }
        return "0";
    }

    // helpers

    private static XmlRpcClient erpClient(String erpUrl, String service) throws IOException {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(erpUrl + "/xmlrpc/" + service));
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        return client;
    }

    private static String decode(String s) throws IOException {
        return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
    }

    private static String join(List<String> values, String format) {
        List<String> parts = new ArrayList<>();
        for (String value : values) {
            parts.add(String.format(format, quote(value)));
        }
        return String.join(",", parts);
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
