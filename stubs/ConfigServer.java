// Stand-in for the config service that Manager asks over HTTPS. It serves whereami and the texts
// (idfa) for the bundles in stubs/config.json, on 127.0.0.1 with the certificate in
// stubs/localhost.p12, and places every caller in the country it is given.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigServer {
    static String EEA = "AT BE BG CY CZ DE DK EE ES FI FR GR HR HU IE IS IT LI LT LU LV MT NL NO PL PT RO SE SI SK";

    String country;
    JSONObject bundles;
    HttpsServer server;

    public ConfigServer(String country) {
        this.country = country;
    }

    public void Start() throws Exception {
        bundles = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/config.json")), StandardCharsets.UTF_8));
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/localhost.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/", this::Answer);
        server.start();
    }

    public String BaseUrl() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    public void Stop() {
        server.stop(0);
    }

    void Answer(HttpExchange exchange) throws IOException {
        byte[] body = new byte[0];
        if ("POST".equals(exchange.getRequestMethod())) {
            String bundleId = exchange.getRequestURI().getQuery().replaceFirst("^bundle_id=", "");
            JSONObject bundle = bundles.optJSONObject(bundleId);
            try {
                JSONObject reply;
                if (exchange.getRequestURI().getPath().endsWith("/whereami")) {
                    reply = new JSONObject().put("data", new JSONObject()
                            .put("gdrp_on", bundle == null ? "0" : bundle.getString("gdrp_on"))
                            .put("gdpr_country", String.valueOf(EEA.contains(country))));
                } else {
                    // The texts reply holds one member per language.
                    reply = bundle == null ? new JSONObject() : new JSONObject(bundle.getJSONObject("texts").toString());
                }
                body = reply.put("status", "0").toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        exchange.sendResponseHeaders(body.length == 0 ? 405 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
