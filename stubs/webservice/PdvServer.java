// Stand-in for the point-of-sale server that the point-of-sale program's replicator talks to
// (futura.android.replicador.*, melbeTec.replicador.*: host and port from the program's
// BaseApplication.getServidorIP()/getServidorPort(), pdv.example:8082 here). Started by WebService
// on its own port, on the same Firebird database, so what the point of sale does shows on the
// dashboard's reports (an opened cash register on Checkout). Not the company's server.
//
// JSON over HTTP, POST only, answers application/json; a refused request answers 400 and a failed
// one 500, both with {"erro": "text for the user"}.
//   /pdv/terminal/consulta   {"fk_empresa", "cod_terminal", "status", "nome_computador"} (each
//                            optional, those given must all match)
//                            -> {"resultado": [{"ID", "COD_TERMINAL", "FK_EMPRESA",
//                               "NOME_COMPUTADOR", "STATUS"}]}, every value as text, "NULL" for none
//   /pdv/replicacao/envio    {"registros": [{"tabela", "operacao": "I"|"U"|"D", "id",
//                            "valores": {column: value}}]} with the point of sale's local rows, in
//                            the order they were logged; applied in one transaction
//                            -> {"resultado": [{"tabela", "operacao", "id_old", "id_new"}]}
//       An insert gets the table's next id (GEN_<TABLE>_ID); a negative fk_<table> that points to
//       a row inserted earlier in the same request takes that row's new id. Columns are the
//       server table's, by the same names. Rules: a terminal's code is unique in its company; a
//       terminal has at most one open register (FK_FECHAMENTO_USUARIO empty).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public class PdvServer {

    /** The tables the point of sale may send, for now. */
    private static final String[] TABELAS = {"TERMINAL", "CAIXA", "CAIXA_ITEM"};

    private final String dbUrl;
    private final String dbUser;
    private final String dbPassword;

    private PdvServer(String dbUrl, String dbUser, String dbPassword) {
        this.dbUrl = dbUrl;
        this.dbUser = dbUser;
        this.dbPassword = dbPassword;
    }

    /** Starts the stand-in on its own port. */
    static void serve(String bind, int port, String dbUrl, String dbUser, String dbPassword) throws IOException {
        PdvServer pdv = new PdvServer(dbUrl, dbUser, dbPassword);
        HttpServer server = HttpServer.create(new InetSocketAddress(bind, port), 64);
        server.createContext("/pdv/terminal/consulta", exchange -> pdv.handle(exchange, pdv::consultaTerminal));
        server.createContext("/pdv/replicacao/envio", exchange -> pdv.handle(exchange, pdv::envio));
        server.createContext("/pdv/troca/consulta", exchange -> pdv.handle(exchange, (conn, pedido) -> PdvServerTroca.consulta(conn, pedido, Recusa::new)));
        server.createContext("/", exchange -> WebService.reply(exchange, 404, "text/plain", "Not found"));
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("point-of-sale server stand-in on " + bind + ":" + port);
    }

    private interface Comando {
        JSONObject run(Connection conn, JSONObject pedido) throws SQLException, Recusa;
    }

    /** A request the server refuses (400), with the text for the user. */
    private static class Recusa extends Exception {
        Recusa(String mensagem) {
            super(mensagem);
        }
    }

    private void handle(HttpExchange exchange, Comando comando) throws IOException {
        int status = 200;
        JSONObject resposta;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new Recusa("Use POST");
            }
            JSONObject pedido;
            try (InputStream in = exchange.getRequestBody()) {
                pedido = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                throw new Recusa("Requisição inválida: " + e.getMessage());
            }
            try (Connection conn = DriverManager.getConnection(dbUrl, dbUser, dbPassword)) {
                conn.setAutoCommit(false);
                try {
                    resposta = comando.run(conn, pedido);
                    conn.commit();
                } catch (SQLException | Recusa | RuntimeException e) {
                    conn.rollback();
                    throw e;
                }
            }
        } catch (Recusa e) {
            status = 400;
            resposta = new JSONObject().put("erro", e.getMessage());
        } catch (SQLException | RuntimeException e) {
            status = 500;
            resposta = new JSONObject().put("erro", String.valueOf(e.getMessage()));
        }
        WebService.reply(exchange, status, "application/json; charset=UTF-8", resposta.toString());
    }

    // ----- Terminals -----

    private JSONObject consultaTerminal(Connection conn, JSONObject pedido) throws SQLException {
        StringBuilder sql = new StringBuilder(
                "SELECT ID, COD_TERMINAL, FK_EMPRESA, NOME_COMPUTADOR, STATUS FROM TERMINAL WHERE 1 = 1");
        List<Object> parametros = new ArrayList<>();
        for (String campo : new String[] {"FK_EMPRESA", "COD_TERMINAL", "STATUS", "NOME_COMPUTADOR"}) {
            String chave = campo.toLowerCase(Locale.ROOT);
            if (pedido.has(chave) && !pedido.isNull(chave)) {
                sql.append(" AND ").append(campo).append(" = ?");
                parametros.add(pedido.get(chave));
            }
        }
        sql.append(" ORDER BY COD_TERMINAL");
        JSONArray resultado = new JSONArray();
        try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            for (int i = 0; i < parametros.size(); i++) {
                ps.setObject(i + 1, parametros.get(i) instanceof Number ? parametros.get(i) : parametros.get(i).toString());
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    JSONObject linha = new JSONObject();
                    for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                        String valor = rs.getString(c);
                        linha.put(rs.getMetaData().getColumnLabel(c), valor == null ? "NULL" : valor.trim());
                    }
                    resultado.put(linha);
                }
            }
        }
        return new JSONObject().put("resultado", resultado);
    }

    // ----- Replication -----

    private JSONObject envio(Connection conn, JSONObject pedido) throws SQLException, Recusa {
        JSONArray registros = pedido.getJSONArray("registros");
        // new ids of the rows inserted by this request: table -> (point of sale id -> server id)
        Map<String, Map<Long, Long>> novos = new HashMap<>();
        JSONArray resultado = new JSONArray();
        for (int i = 0; i < registros.length(); i++) {
            JSONObject registro = registros.getJSONObject(i);
            String tabela = tabela(registro.getString("tabela"));
            String operacao = registro.getString("operacao");
            long id = registro.getLong("id");
            Long mapeado = novos.getOrDefault(tabela, Map.of()).get(id);
            long idServidor = mapeado != null ? mapeado : id;
            Map<String, Integer> colunas = colunas(conn, tabela);
            Map<String, Object> valores = new HashMap<>();
            JSONObject recebidos = registro.optJSONObject("valores");
            if (recebidos != null) {
                for (String chave : recebidos.keySet()) {
                    String coluna = chave.toUpperCase(Locale.ROOT);
                    if (!colunas.containsKey(coluna) || coluna.equals("ID")) {
                        throw new Recusa("A tabela " + tabela + " do servidor não tem a coluna " + coluna + ".");
                    }
                    valores.put(coluna, valor(recebidos.get(chave), coluna, colunas.get(coluna), novos));
                }
            }
            switch (operacao) {
                case "I":
                    idServidor = proximoId(conn, tabela);
                    validar(conn, tabela, idServidor, valores);
                    inserir(conn, tabela, idServidor, valores);
                    novos.computeIfAbsent(tabela, t -> new HashMap<>()).put(id, idServidor);
                    break;
                case "U":
                    validar(conn, tabela, idServidor, valores);
                    if (alterar(conn, tabela, idServidor, valores) == 0) {
                        throw new Recusa("Registro " + idServidor + " da tabela " + tabela + " não encontrado no servidor.");
                    }
                    break;
                case "D":
                    try (PreparedStatement ps = conn.prepareStatement("DELETE FROM " + tabela + " WHERE ID = ?")) {
                        ps.setLong(1, idServidor);
                        ps.executeUpdate();
                    }
                    break;
                default:
                    throw new Recusa("Operação desconhecida: " + operacao);
            }
            resultado.put(new JSONObject().put("tabela", registro.getString("tabela")).put("operacao", operacao)
                    .put("id_old", id).put("id_new", idServidor));
        }
        return new JSONObject().put("resultado", resultado);
    }

    private static String tabela(String nome) throws Recusa {
        String tabela = nome.toUpperCase(Locale.ROOT);
        for (String t : TABELAS) {
            if (t.equals(tabela)) {
                return t;
            }
        }
        throw new Recusa("O servidor não recebe registros da tabela " + nome + ".");
    }

    /** The table's columns and their JDBC types. */
    private static Map<String, Integer> colunas(Connection conn, String tabela) throws SQLException {
        Map<String, Integer> colunas = new HashMap<>();
        try (ResultSet rs = conn.getMetaData().getColumns(null, null, tabela, null)) {
            while (rs.next()) {
                colunas.put(rs.getString("COLUMN_NAME").trim(), rs.getInt("DATA_TYPE"));
            }
        }
        return colunas;
    }

    /** The JSON value as the column's type; a negative fk to a row of this request takes its new id. */
    private static Object valor(Object valor, String coluna, int tipo, Map<String, Map<Long, Long>> novos) throws Recusa {
        if (valor == JSONObject.NULL) {
            return null;
        }
        if (coluna.startsWith("FK_") && valor instanceof Number && ((Number) valor).longValue() < 0) {
            Long novo = novos.getOrDefault(coluna.substring(3), Map.of()).get(((Number) valor).longValue());
            if (novo == null) {
                throw new Recusa(coluna + " aponta para o registro " + valor + ", que não foi enviado ao servidor.");
            }
            return novo;
        }
        switch (tipo) {
            case Types.TIMESTAMP:
                return Timestamp.valueOf(valor.toString());
            case Types.DATE:
                return java.sql.Date.valueOf(valor.toString().substring(0, 10));
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                return new BigDecimal(valor.toString()).longValueExact();
            case Types.NUMERIC:
            case Types.DECIMAL:
                return new BigDecimal(valor.toString());
            default:
                return valor.toString();
        }
    }

    private static long proximoId(Connection conn, String tabela) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT NEXT VALUE FOR GEN_" + tabela + "_ID FROM RDB$DATABASE");
             ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getLong(1);
        }
    }

    /** The server's own rules on terminals and registers, on the row as it will be. */
    private static void validar(Connection conn, String tabela, long id, Map<String, Object> valores) throws SQLException, Recusa {
        if (tabela.equals("TERMINAL") && valores.containsKey("COD_TERMINAL")) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT 1 FROM TERMINAL WHERE COD_TERMINAL = ? AND FK_EMPRESA IS NOT DISTINCT FROM ? AND ID <> ?")) {
                ps.setObject(1, valores.get("COD_TERMINAL"));
                ps.setObject(2, valores.get("FK_EMPRESA"));
                ps.setLong(3, id);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        throw new Recusa("O código " + valores.get("COD_TERMINAL") + " já pertence a outro terminal desta empresa.");
                    }
                }
            }
        }
        if (tabela.equals("CAIXA") && valores.containsKey("FK_TERMINAL") && valores.get("FK_FECHAMENTO_USUARIO") == null) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT 1 FROM CAIXA WHERE FK_TERMINAL = ? AND FK_FECHAMENTO_USUARIO IS NULL AND ID <> ?")) {
                ps.setObject(1, valores.get("FK_TERMINAL"));
                ps.setLong(2, id);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        throw new Recusa("Este terminal já tem um caixa aberto no servidor.");
                    }
                }
            }
        }
    }

    private static void inserir(Connection conn, String tabela, long id, Map<String, Object> valores) throws SQLException {
        List<String> nomes = new ArrayList<>(valores.keySet());
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(tabela).append(" (ID");
        for (String nome : nomes) {
            sql.append(", ").append(nome);
        }
        sql.append(") VALUES (?").append(", ?".repeat(nomes.size())).append(")");
        try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            ps.setLong(1, id);
            for (int i = 0; i < nomes.size(); i++) {
                ps.setObject(i + 2, valores.get(nomes.get(i)));
            }
            ps.executeUpdate();
        }
    }

    private static int alterar(Connection conn, String tabela, long id, Map<String, Object> valores) throws SQLException {
        List<String> nomes = new ArrayList<>(valores.keySet());
        if (nomes.isEmpty()) {
            return 1;
        }
        StringBuilder sql = new StringBuilder("UPDATE ").append(tabela).append(" SET ");
        for (int i = 0; i < nomes.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(nomes.get(i)).append(" = ?");
        }
        sql.append(" WHERE ID = ?");
        try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            for (int i = 0; i < nomes.size(); i++) {
                ps.setObject(i + 1, valores.get(nomes.get(i)));
            }
            ps.setLong(nomes.size() + 1, id);
            return ps.executeUpdate();
        }
    }
}
