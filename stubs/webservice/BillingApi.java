// Stand-in for the billing API that the softlock check asks (melbeTec.softlock.SoftLockInteractor
// through SoftLockEndpoint, at https://util-api.example/ and, after a certificate error, at
// http://util-api.example/). Every client is unpaid. Not the company's API.
//
//   POST /auth/login (form username, password) -> {"access_token": "..."}; 401 when either is empty
//   GET  /financeiro/inadimplencia/{clienteId}  -> {"inadimplente": true, "clienteIdPagamento": clienteId},
//        with "Authorization: bearer <access_token>" (401 otherwise)
//   GET  /financeiro/pendencias?id=N             -> the payment page the app opens in its WebView
// For tests only (nothing in the app calls these):
//   POST /teste/cobranca/pago/{clienteId}        that client counts as paid from then on
//   POST /teste/cobranca/fora-do-ar              the API answers 503 to everything above
//   POST /teste/cobranca/reiniciar               every client unpaid again, the API up
//
// Served by the WebService process on its http port and on WS_HTTPS_PORT (443) with TLS, on a
// self-signed certificate that keytool makes at each start. The runs do not trust it, so the app's
// own fallback to http applies.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BillingApi {

    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    private static final Set<Integer> PAID = ConcurrentHashMap.newKeySet();
    private static volatile boolean down;

    /** Adds the API to the http server and starts its TLS listener on the same address. */
    static void serve(HttpServer server, String bind) throws Exception {
        contexts(server);
        String port = System.getenv("WS_HTTPS_PORT");
        HttpsServer https = HttpsServer.create(
                new InetSocketAddress(bind, port == null || port.isEmpty() ? 443 : Integer.parseInt(port)), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
        contexts(https);
        https.setExecutor(Executors.newFixedThreadPool(8));
        https.start();
    }

    private static void contexts(HttpServer server) {
        server.createContext("/auth/login", BillingApi::login);
        server.createContext("/financeiro/", BillingApi::financeiro);
        server.createContext("/teste/cobranca/", BillingApi::test);
    }

    /** A key and certificate for util-api.example, made by keytool in a throw-away key store. */
    private static SSLContext selfSigned() throws Exception {
        Path dir = Files.createTempDirectory("billing-tls");
        Path store = dir.resolve("util-api.p12");
        char[] password = UUID.randomUUID().toString().toCharArray();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "util-api", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=util-api.example", "-ext", "SAN=dns:util-api.example",
                "-storetype", "PKCS12", "-keystore", store.toString(),
                "-storepass", new String(password), "-keypass", new String(password))
                .redirectErrorStream(true).start();
        String out = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool: " + out);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keys.load(in, password);
        }
        Files.delete(store);
        Files.delete(dir);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void login(HttpExchange exchange) throws IOException {
        if (down) {
            reply(exchange, 503, new JSONObject().put("detail", "Serviço indisponível"));
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, new JSONObject().put("detail", "Use POST"));
            return;
        }
        Map<String, String> form = new HashMap<>();
        try (InputStream in = exchange.getRequestBody()) {
            for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        if (form.getOrDefault("username", "").isBlank() || form.getOrDefault("password", "").isBlank()) {
            reply(exchange, 401, new JSONObject().put("detail", "Usuário ou senha inválidos"));
            return;
        }
        String token = UUID.randomUUID().toString();
        TOKENS.add(token);
        reply(exchange, 200, new JSONObject().put("access_token", token).put("token_type", "bearer"));
    }

    private static void financeiro(HttpExchange exchange) throws IOException {
        if (down) {
            reply(exchange, 503, new JSONObject().put("detail", "Serviço indisponível"));
            return;
        }
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/financeiro/pendencias")) {
            String query = exchange.getRequestURI().getQuery();
            String id = query != null && query.startsWith("id=") ? query.substring(3) : "";
            page(exchange, id.replaceAll("[^0-9]", ""));
            return;
        }
        String prefix = "/financeiro/inadimplencia/";
        int clienteId;
        try {
            clienteId = Integer.parseInt(path.startsWith(prefix) ? path.substring(prefix.length()) : "");
        } catch (NumberFormatException e) {
            reply(exchange, 404, new JSONObject().put("detail", "Not found"));
            return;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "bearer ", 0, 7) || !TOKENS.contains(auth.substring(7).trim())) {
            reply(exchange, 401, new JSONObject().put("detail", "Token inválido"));
            return;
        }
        reply(exchange, 200, new JSONObject()
                .put("inadimplente", !PAID.contains(clienteId))
                .put("clienteIdPagamento", clienteId));
    }

    /** The page asks the app to check again (the console message the app listens for); it cannot pay. */
    private static void page(HttpExchange exchange, String id) throws IOException {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Pendências</title></head><body>"
                + "<h1>Pendência financeira</h1><p>Cliente " + id + ": há títulos em aberto. Regularize o pagamento "
                + "para liberar o sistema.</p>"
                + "<button onclick=\"console.log('DELPHI:OPEN_SYSTEM')\">Já paguei: verificar</button></body></html>";
        WebService.reply(exchange, 200, "text/html; charset=UTF-8", html);
    }

    private static void test(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, new JSONObject().put("detail", "Use POST"));
            return;
        }
        String what = exchange.getRequestURI().getPath().substring("/teste/cobranca/".length());
        if (what.startsWith("pago/") && what.substring(5).matches("[0-9]+")) {
            PAID.add(Integer.parseInt(what.substring(5)));
        } else if (what.equals("fora-do-ar")) {
            down = true;
        } else if (what.equals("reiniciar")) {
            PAID.clear();
            down = false;
        } else {
            reply(exchange, 404, new JSONObject().put("detail", "Not found"));
            return;
        }
        reply(exchange, 200, new JSONObject().put("ok", true));
    }

    private static void reply(HttpExchange exchange, int status, JSONObject json) throws IOException {
        WebService.reply(exchange, status, "application/json; charset=UTF-8", json.toString());
    }
}
