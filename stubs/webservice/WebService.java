// Stand-in for the company web service (http://api.example/webservice/consulta) that the CEO
// dashboard talks to. It checks X-AUTH-TOKEN ("user:password") against the WS_USUARIO table, runs
// each SQL it is sent on the local Firebird 3 database through JDBC, and answers
// {"result":[[{row},...],...]} with lower-case column names. It also starts the point-of-sale
// server's stand-in (PdvServer.java) on its own port. Not the company's code.
//
// Usage: java -cp <classes>:jaybird.jar:json.jar WebService [--port N] [--bind ADDR] [--db JDBC_URL]
//        [--db-user U] [--db-password P] [--pdv-port N]
// or the environment variables WS_PORT, WS_BIND, WS_DB_URL, WS_DB_USER, WS_DB_PASSWORD, PDV_PORT.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public class WebService {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final String dbUrl;
    private final String dbUser;
    private final String dbPassword;

    WebService(String dbUrl, String dbUser, String dbPassword) {
        this.dbUrl = dbUrl;
        this.dbUser = dbUser;
        this.dbPassword = dbPassword;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            opt.put(args[i], args[i + 1]);
        }
        int port = Integer.parseInt(setting(opt, "--port", "WS_PORT", "80"));
        String bind = setting(opt, "--bind", "WS_BIND", "127.0.0.1");
        String url = setting(opt, "--db", "WS_DB_URL",
                "jdbc:firebirdsql://127.0.0.1:3050//var/lib/firebird/3.0/data/ceo.fdb?encoding=UTF8");
        String user = setting(opt, "--db-user", "WS_DB_USER", "SYSDBA");
        String password = setting(opt, "--db-password", "WS_DB_PASSWORD", null);
        if (password == null) {
            password = sysdbaPassword();
        }

        WebService service = new WebService(url, user, password);
        HttpServer server = HttpServer.create(new InetSocketAddress(bind, port), 64);
        server.createContext("/webservice/consulta", service::consulta);
        server.createContext("/webservice/resetasenha", service::resetaSenha);
        server.createContext("/webservice/redefinirsenha", service::redefineSenha);
        BillingApi.serve(server, bind);
        LicenceService.serve(server);
        server.createContext("/", exchange -> reply(exchange, 404, "text/plain", "Not found"));
        server.setExecutor(Executors.newFixedThreadPool(32));
        // started first, so that it listens by the time the web service answers (setup.sh waits for that)
        PdvServer.serve(bind, Integer.parseInt(setting(opt, "--pdv-port", "PDV_PORT", "8082")), url, user, password);
        server.start();
        System.out.println("web service stand-in on " + bind + ":" + port + " using " + url);
    }

    private static String setting(Map<String, String> opt, String arg, String env, String def) {
        if (opt.containsKey(arg)) {
            return opt.get(arg);
        }
        String value = System.getenv(env);
        return value != null && !value.isEmpty() ? value : def;
    }

    /** The password that Debian's firebird3.0-server package keeps for SYSDBA. */
    private static String sysdbaPassword() {
        try {
            for (String line : Files.readAllLines(Path.of("/etc/firebird/3.0/SYSDBA.password"))) {
                if (line.startsWith("ISC_PASSWORD=")) {
                    return line.substring("ISC_PASSWORD=".length()).replace("\"", "").trim();
                }
            }
        } catch (IOException ignored) {
            // falls back to the default below
        }
        return "masterkey";
    }

    private void consulta(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "text/plain", "Use POST");
                return;
            }
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            JSONArray sqls;
            try {
                sqls = new JSONObject(body).getJSONArray("consulta");
            } catch (RuntimeException e) {
                reply(exchange, 400, "text/plain", "Corpo inválido: " + e.getMessage());
                return;
            }
            String token = token(exchange);

            try (Connection conn = DriverManager.getConnection(dbUrl, dbUser, dbPassword)) {
                if (!authorized(conn, token)) {
                    reply(exchange, 403, "text/plain", "Usuário ou senha incorreto.");
                    return;
                }
                JSONArray result = new JSONArray();
                for (int i = 0; i < sqls.length(); i++) {
                    result.put(run(conn, sqls.getString(i)));
                }
                reply(exchange, 200, "application/json; charset=UTF-8",
                        new JSONObject().put("result", result).toString());
            } catch (SQLException e) {
                reply(exchange, 500, "text/plain", e.getMessage());
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    /**
     * Stands in for the company's password recovery (resetasenha, RecuperarSenhaActivity): body
     * {"email_or_cnpj": "..."} (the app sends the masked CPF/CNPJ); finds the user by WS_USUARIO's
     * CNPJ_CPF or EMAIL and answers, as a JSON string, where the instructions went (no mail is
     * sent and the password stays); 404 with its own text for an unknown document.
     */
    private void resetaSenha(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody();
             Connection conn = DriverManager.getConnection(dbUrl, dbUser, dbPassword);
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT EMAIL FROM WS_USUARIO WHERE CNPJ_CPF = CAST(? AS VARCHAR(100)) OR UPPER(EMAIL) = UPPER(?)")) {
            // DataOutputStream.writeBytes sends one byte per char
            String documento = new JSONObject(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1))
                    .getString("email_or_cnpj").trim();
            ps.setString(1, documento);
            ps.setString(2, documento);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    reply(exchange, 404, "application/json; charset=UTF-8",
                            JSONObject.quote("Nenhum usuário encontrado com o CPF / CNPJ " + documento + "."));
                    return;
                }
                String email = rs.getString(1);
                int arroba = email.indexOf('@');
                String oculto = email.substring(0, Math.min(2, arroba)) + "***" + email.substring(arroba);
                reply(exchange, 200, "application/json; charset=UTF-8",
                        JSONObject.quote("As instruções para criar uma nova senha foram enviadas para " + oculto + "."));
            }
        } catch (SQLException | RuntimeException e) {
            reply(exchange, 500, "text/plain", String.valueOf(e.getMessage()));
        }
    }

    /**
     * Stands in for the company's password change (redefinirsenha, AlterarSenhaActivity): with the
     * X-AUTH-TOKEN of the user and body {"senha_atual","senha_nova"}, sets WS_USUARIO.SENHA when
     * senha_atual is the user's password and answers a JSON string holding "SUCESSO"; else 400
     * saying why (403 for a bad token, as consulta does).
     */
    private void redefineSenha(HttpExchange exchange) throws IOException {
        String token = token(exchange);
        try (InputStream in = exchange.getRequestBody();
             Connection conn = DriverManager.getConnection(dbUrl, dbUser, dbPassword)) {
            JSONObject corpo = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!authorized(conn, token)) {
                reply(exchange, 403, "text/plain", "Usuário ou senha incorreto.");
                return;
            }
            String nova = corpo.optString("senha_nova", "");
            if (nova.isEmpty()) {
                reply(exchange, 400, "application/json; charset=UTF-8", JSONObject.quote("Informe a nova senha."));
                return;
            }
            try (PreparedStatement ps = conn.prepareStatement(
                    "UPDATE WS_USUARIO SET SENHA = ? WHERE UPPER(NOME) = UPPER(?) AND SENHA = ?")) {
                ps.setString(1, nova);
                ps.setString(2, token.substring(0, token.indexOf(':')));
                ps.setString(3, corpo.optString("senha_atual", ""));
                if (ps.executeUpdate() == 0) {
                    reply(exchange, 400, "application/json; charset=UTF-8", JSONObject.quote("Senha atual incorreta."));
                    return;
                }
            }
            reply(exchange, 200, "application/json; charset=UTF-8", JSONObject.quote("Senha alterada com SUCESSO."));
        } catch (SQLException | RuntimeException e) {
            reply(exchange, 500, "text/plain", String.valueOf(e.getMessage()));
        }
    }

    /** X-AUTH-TOKEN as the app writes it, in UTF-8 (the server hands header bytes on as ISO-8859-1). */
    private static String token(HttpExchange exchange) {
        String token = exchange.getRequestHeaders().getFirst("X-AUTH-TOKEN");
        return token == null ? null : new String(token.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    /** The token is "user:password"; the user name is matched case-insensitively. */
    private static boolean authorized(Connection conn, String token) throws SQLException {
        if (token == null || token.indexOf(':') < 0) {
            return false;
        }
        int colon = token.indexOf(':');
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT 1 FROM WS_USUARIO WHERE UPPER(NOME) = UPPER(?) AND SENHA = ?")) {
            ps.setString(1, token.substring(0, colon));
            ps.setString(2, token.substring(colon + 1));
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    private static JSONArray run(Connection conn, String sql) throws SQLException {
        JSONArray rows = new JSONArray();
        try (Statement st = conn.createStatement()) {
            if (!st.execute(sql)) {
                return rows;
            }
            try (ResultSet rs = st.getResultSet()) {
                ResultSetMetaData md = rs.getMetaData();
                int count = md.getColumnCount();
                while (rs.next()) {
                    JSONObject row = new JSONObject();
                    for (int c = 1; c <= count; c++) {
                        row.put(md.getColumnLabel(c).toLowerCase(Locale.ROOT), value(rs, md, c));
                    }
                    rows.put(row);
                }
            }
        }
        return rows;
    }

    private static Object value(ResultSet rs, ResultSetMetaData md, int c) throws SQLException {
        Object v;
        switch (md.getColumnType(c)) {
            case Types.DATE:
                LocalDate d = rs.getObject(c, LocalDate.class);
                v = d == null ? null : DATE.format(d);
                break;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                LocalDateTime ts = rs.getObject(c, LocalDateTime.class);
                v = ts == null ? null : TIMESTAMP.format(ts);
                break;
            case Types.TIME:
            case Types.TIME_WITH_TIMEZONE:
                LocalTime t = rs.getObject(c, LocalTime.class);
                v = t == null ? null : TIME.format(t);
                break;
            case Types.CHAR:
            case Types.NCHAR:
                // Firebird pads CHAR (also CASE results over string literals); trailing blanks go.
                String s = rs.getString(c);
                v = s == null ? null : s.replaceAll(" +$", "");
                break;
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.TINYINT:
                long l = rs.getLong(c);
                v = rs.wasNull() ? null : (Object) l;
                break;
            case Types.NUMERIC:
            case Types.DECIMAL:
                BigDecimal b = rs.getBigDecimal(c);
                v = b == null ? null : (Object) b;
                break;
            case Types.BLOB:
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                byte[] bytes = rs.getBytes(c);
                v = bytes == null ? null : Base64.getEncoder().encodeToString(bytes);
                break;
            default:
                v = rs.getObject(c);
                if (v instanceof Blob) {
                    v = Base64.getEncoder().encodeToString(((Blob) v).getBytes(1, (int) ((Blob) v).length()));
                }
        }
        return v == null ? JSONObject.NULL : v;
    }

    /** Sends the text as the whole answer (no body when it is empty); the billing and licence stand-ins answer through it too. */
    static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
