// Stand-in for the club's servers (www.site-officiel.example, www.target-darts.example and
// www.club-target.example), on this machine: one HTTPS server on 127.0.0.1:443 that serves the
// files of a folder (stubs/site/ unless told otherwise) and the push queue of api_push.php.
// The JVM reaches it through stubs/hosts and trusts it through stubs/site.p12 (see pom.xml).
package eu.garrodex.ciblesmart.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SiteStub {

    private static HttpsServer server;
    private static volatile File folder = new File("stubs/site");
    private static final Map<String, List<JSONObject>> queues = new HashMap<>();
    private static final Set<String> withdrawn = new HashSet<>();

    private SiteStub() {
    }

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", SiteStub::handle);
        server.start();
    }

    /** The folder whose files are served; null goes back to stubs/site. */
    public static void serve(File dir) {
        folder = dir != null ? dir : new File("stubs/site");
    }

    /** Queues a message for a push endpoint ("native:android:<token>"). */
    public static synchronized void queue(String endpoint, JSONObject message) {
        queues.computeIfAbsent(endpoint, e -> new ArrayList<>()).add(message);
    }

    /** From now on, polls of this endpoint answer 404, as for an endpoint the site withdrew. */
    public static synchronized void withdraw(String endpoint) {
        withdrawn.add(endpoint);
    }

    private static void handle(HttpExchange x) {
        try {
            String path = x.getRequestURI().getPath();
            if ("/api_push.php".equals(path) && "POST".equals(x.getRequestMethod())) {
                JSONObject req = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String endpoint = req.optString("endpoint");
                if (!"poll".equals(req.optString("action"))) { answer(x, 400, "{}"); return; }
                JSONArray messages = new JSONArray();
                synchronized (SiteStub.class) {
                    if (withdrawn.contains(endpoint)) { answer(x, 404, "{}"); return; }
                    List<JSONObject> q = queues.remove(endpoint);
                    if (q != null) for (JSONObject m : q) messages.put(m);
                }
                answer(x, 200, new JSONObject().put("messages", messages).toString());
                return;
            }
            File f = new File(folder, path).getCanonicalFile();
            if (!"GET".equals(x.getRequestMethod()) || !f.isFile()
                    || !f.getPath().startsWith(folder.getCanonicalPath())) {
                answer(x, 404, "");
                return;
            }
            byte[] body = Files.readAllBytes(f.toPath());
            x.getResponseHeaders().set("Content-Type",
                    f.getName().endsWith(".json") ? "application/json" : "application/octet-stream");
            x.sendResponseHeaders(200, body.length);
            try (OutputStream out = x.getResponseBody()) { out.write(body); }
        } catch (Exception e) {
            try { answer(x, 500, ""); } catch (Exception ignored) { }
        } finally {
            x.close();
        }
    }

    private static void answer(HttpExchange x, int code, String text) throws Exception {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = x.getResponseBody()) { out.write(body); }
    }
}
