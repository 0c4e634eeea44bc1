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
//       server table's, by the same names, except those of NOMES (the point of sale's name -> the
//       server's). Rules: a terminal's code is unique in its company; a terminal has at most one open
//       register (FK_FECHAMENTO_USUARIO empty); an order from the point of sale gets ORIGEM = PDV and
//       its number (NRO_PEDIDO = 1000 + ID).
//   /pdv/pedido/consulta     {"id"} -> {"pedido": {column: value}, "itens": [{column: value}]}, an
//                            order and its items under the point of sale's column names ("_id" for
//                            ID; dates as yyyy-MM-dd HH:mm:ss)
//   /pdv/pedido/baixar       {"pedido_id", "usuario_id", "caixa_id" (or "nro_caixa": the terminal's
//                            code), "caixa_itens": [caixa_item rows, with the card's TEF data],
//                            "gerar_conta", "cobranca_tipo", "conta_corrente_id", "conta_cadastro_id",
//                            "fatura_prazo_id" or "fatura_prazo_pedido", "valor_conta",
//                            "troca_devolucao_pedido_id", "vale_presente_itens": [{"fk_vale_presente",
//                            "codigo", "valor", "data_validade" dd/MM/yyyy, "fk_ped_it_aquisicao"}],
//                            "vale_presente_pagamento": [{"codigo", "fk_ped_it_utilizacao"}]}
//                            -> {"CONTA": [{"ID", "DOCUMENTO", "CLIENTE", "FATURA_PRAZO",
//                               "TOTAL_NOMINAL", "DATA_EMISSAO"}], "CONTA_PARCELA": [{"DOCUMENTO",
//                               "DATA_VENCIMENTO" dd/MM/yyyy, "VALOR_PARCELA"}], "AVISO": text}
//       Settles an open order (ABERTO) whose payments (entries less exits) make its total: the
//       payments become items of the open register, the order BAIXADO with today's movement date;
//       with gerar_conta, an account to receive of the client with the term's instalments
//       (FATURA_PRAZO.PARCELAS, INTERVALO_DIAS apart, the first one INTERVALO_DIAS from today, the
//       odd cents on the first), and AVISO when that client has instalments past due. Gift cards
//       sold take their value, validity and item; the one paid with is marked used; the order
//       records the return order whose exchange credit it used (troca_devolucao_pedido_id). With
//       pedido_baixa_tipo FUTURA_SERVER (0) the server settles the order by itself: no register and
//       no payments, the account made from the order's own term (fatura_prazo_pedido).
//   /pdv/consulta/sql        {"sqls": [SELECT ...]} -> {"resultado": [{"resultado": [{COLUMN: value}]}]},
//                            one object per SELECT, in order; only SELECTs are run
//   /pdv/valepresente/consulta {"codigo", "uso": "AQUISICAO"|"UTILIZACAO", "valor"}
//                            -> {"ID", "CODIGO", "VALOR", "DATA_VALIDADE" yyyy-MM-dd}: a gift card free
//                            to be sold (valid for a year from today), or one sold, unused, in date and
//                            worth at least the value, to pay with; any other is refused

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public class PdvServer {

    /** The tables the point of sale may send, for now. */
    private static final String[] TABELAS = {"TERMINAL", "CAIXA", "CAIXA_ITEM", "PEDIDO", "PEDIDO_ITEM"};

    /** Columns the point of sale names otherwise: table -> (its name -> the server's). */
    private static final Map<String, Map<String, String>> NOMES = Map.of(
            "PEDIDO", Map.of("FK_CLIENTE", "FK_CADASTRO", "FK_USUARIO_PED", "FK_SYS_USUARIO",
                    "TOTAL_IPI_VALOR", "TOTAL_IPI", "TOTAL_ST_VALOR", "TOTAL_SUBS_TRIB_VALOR"),
            "PEDIDO_ITEM", Map.of("ACRESCIMO_VALOR", "VALOR_ACRESCIMO", "DESCONTO_VALOR", "VALOR_DESCONTO"));

    /** TiposComum.PedidoStatus, TiposPedido.PedidoOrigem, TiposCaixa.TipoMovimento, TiposComum.ContaOrigem/ParcelaStatus. */
    private static final int STATUS_ABERTO = 1;
    private static final int STATUS_BAIXADO = 4;
    private static final int BAIXA_FUTURA_SERVER = 0;   /* Tipos.PedidoBaixaTipo */
    private static final int ORIGEM_PDV = 1;
    private static final int MOVIMENTO_SAIDA = 1;
    private static final int CONTA_RECEBER = 0;
    private static final int PARCELA_ABERTO = 0;

    private static final DateTimeFormatter DIA = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter DATA_HORA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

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
        server.createContext("/pdv/pedido/consulta", exchange -> pdv.handle(exchange, pdv::consultaPedido));
        server.createContext("/pdv/pedido/baixar", exchange -> pdv.handle(exchange, pdv::baixarPedido));
        server.createContext("/pdv/consulta/sql", exchange -> pdv.handle(exchange, pdv::consultaSql));
        server.createContext("/pdv/valepresente/consulta", exchange -> pdv.handle(exchange, pdv::consultaValePresente));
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
                    String coluna = NOMES.getOrDefault(tabela, Map.of()).getOrDefault(chave.toUpperCase(Locale.ROOT), chave.toUpperCase(Locale.ROOT));
                    if (!colunas.containsKey(coluna) || coluna.equals("ID")) {
                        throw new Recusa("A tabela " + tabela + " do servidor não tem a coluna " + coluna + ".");
                    }
                    valores.put(coluna, valor(recebidos.get(chave), coluna, colunas.get(coluna), novos));
                }
            }
            switch (operacao) {
                case "I":
                    idServidor = proximoId(conn, tabela);
                    if (tabela.equals("PEDIDO")) {
                        valores.put("ORIGEM", ORIGEM_PDV);
                        valores.put("NRO_PEDIDO", 1000 + idServidor);
                    }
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

    // ----- Orders -----

    /** An order and its items, as the point of sale keeps them. */
    private JSONObject consultaPedido(Connection conn, JSONObject pedido) throws SQLException, Recusa {
        long id = pedido.getLong("id");
        JSONArray cabecalho = linhasPdv(conn, "PEDIDO", "SELECT * FROM PEDIDO WHERE ID = ?", id);
        if (cabecalho.length() == 0) {
            throw new Recusa("O pedido " + id + " não está no servidor.");
        }
        return new JSONObject().put("pedido", cabecalho.getJSONObject(0))
                .put("itens", linhasPdv(conn, "PEDIDO_ITEM", "SELECT * FROM PEDIDO_ITEM WHERE FK_PEDIDO = ? ORDER BY SEQUENCIA", id));
    }

    /** The rows under the point of sale's column names (ID as _id, dates with the time). */
    private static JSONArray linhasPdv(Connection conn, String tabela, String sql, Object... parametros) throws SQLException {
        Map<String, String> locais = new HashMap<>();
        for (Map.Entry<String, String> nome : NOMES.getOrDefault(tabela, Map.of()).entrySet()) {
            locais.put(nome.getValue(), nome.getKey());
        }
        JSONArray linhas = new JSONArray();
        for (JSONObject linha : linhas(conn, sql, parametros)) {
            JSONObject pdv = new JSONObject();
            for (String coluna : linha.keySet()) {
                Object valor = linha.get(coluna);
                if (valor instanceof String && ((String) valor).matches("\\d{4}-\\d{2}-\\d{2}")) {
                    valor = valor + " 00:00:00";
                }
                pdv.put(coluna.equals("ID") ? "_id" : locais.getOrDefault(coluna, coluna).toLowerCase(Locale.ROOT), valor);
            }
            linhas.put(pdv);
        }
        return linhas;
    }

    /** The settlement of an order: its payments, its status, the account it makes, its gift cards. */
    private JSONObject baixarPedido(Connection conn, JSONObject baixa) throws SQLException, Recusa {
        long pedidoId = baixa.getLong("pedido_id");
        List<JSONObject> pedidos = linhas(conn, "SELECT STATUS, FK_EMPRESA, FK_CADASTRO, NRO_PEDIDO, TOTAL_PEDIDO, FK_FATURA_PRAZO FROM PEDIDO WHERE ID = ?", pedidoId);
        if (pedidos.isEmpty()) {
            throw new Recusa("O pedido " + pedidoId + " não está no servidor.");
        }
        JSONObject pedido = pedidos.get(0);
        String numero = pedido.get("NRO_PEDIDO").toString();
        if (pedido.getInt("STATUS") != STATUS_ABERTO) {
            throw new Recusa("O pedido #" + numero + " não está aberto.");
        }
        BigDecimal total = new BigDecimal(pedido.get("TOTAL_PEDIDO").toString()).setScale(2, RoundingMode.HALF_UP);
        // FUTURA_SERVER: the server settles the order by itself, with no register and no payments
        boolean futuraServer = baixa.optInt("pedido_baixa_tipo", -1) == BAIXA_FUTURA_SERVER;
        long caixa = futuraServer ? 0 : caixaAberto(conn, baixa, pedido.getLong("FK_EMPRESA"));

        JSONArray itens = futuraServer ? new JSONArray() : baixa.optJSONArray("caixa_itens");
        if (!futuraServer && (itens == null || itens.length() == 0)) {
            throw new Recusa("O pedido #" + numero + " não tem pagamento.");
        }
        BigDecimal pago = BigDecimal.ZERO;
        String[] colunas = {"FK_TIPO_PAGAMENTO", "TIPO_PAGAMENTO", "ENTRADA_SAIDA", "DATA_HORA", "HISTORICO", "FK_CARTAO",
                "FK_USUARIO", "CODIGO_INTEGRACAO", "NRO_DOCUMENTO", "CODIGO_AUTORIZACAO", "NSU", "BANDEIRA", "TIPO_CARTAO", "FK_CREDENCIADORA"};
        Map<String, Integer> tipos = colunas(conn, "CAIXA_ITEM");
        for (int i = 0; i < itens.length(); i++) {
            JSONObject item = itens.getJSONObject(i);
            Map<String, Object> valores = new HashMap<>();
            for (String coluna : colunas) {
                Object valor = item.opt(coluna.toLowerCase(Locale.ROOT));
                valores.put(coluna, valor == null ? null : valor(valor, coluna, tipos.get(coluna), Map.of()));
            }
            BigDecimal valor = new BigDecimal(item.get("valor").toString()).setScale(2, RoundingMode.HALF_UP);
            valores.put("VALOR", valor);
            valores.put("FK_CAIXA", caixa);
            valores.put("FK_PEDIDO", pedidoId);
            inserir(conn, "CAIXA_ITEM", proximoId(conn, "CAIXA_ITEM"), valores);
            pago = item.optInt("entrada_saida") == MOVIMENTO_SAIDA ? pago.subtract(valor) : pago.add(valor);
        }
        if (!futuraServer && pago.compareTo(total) != 0) {
            throw new Recusa("Os pagamentos (R$ " + pago + ") não fecham o total do pedido #" + numero + " (R$ " + total + ").");
        }

        try (PreparedStatement ps = conn.prepareStatement("UPDATE PEDIDO SET STATUS = ?, DATA_MOVIMENTACAO = CURRENT_DATE,"
                + " DATA_SAIDA_ENTRADA = CURRENT_DATE WHERE ID = ?")) {
            ps.setInt(1, STATUS_BAIXADO);
            ps.setLong(2, pedidoId);
            ps.executeUpdate();
        }
        if (baixa.optLong("troca_devolucao_pedido_id") > 0) {
            try (PreparedStatement ps = conn.prepareStatement("UPDATE PEDIDO SET FK_PEDIDO_TROCA_DEVOLUCAO = ? WHERE ID = ?")) {
                ps.setLong(1, baixa.getLong("troca_devolucao_pedido_id"));
                ps.setLong(2, pedidoId);
                ps.executeUpdate();
            }
        }
        valesPresentes(conn, baixa);

        JSONObject resposta = new JSONObject();
        if (baixa.optBoolean("gerar_conta")) {
            gerarConta(conn, baixa, pedidoId, pedido, resposta);
        }
        return resposta;
    }

    /** The register the payments go to: the one given, open, or the open one of the terminal with the code nro_caixa. */
    private static long caixaAberto(Connection conn, JSONObject baixa, long empresa) throws SQLException, Recusa {
        if (baixa.optLong("caixa_id") != 0) {
            List<JSONObject> caixa = linhas(conn, "SELECT ID FROM CAIXA WHERE ID = ? AND FK_FECHAMENTO_USUARIO IS NULL", baixa.getLong("caixa_id"));
            if (caixa.isEmpty()) {
                throw new Recusa("O caixa " + baixa.getLong("caixa_id") + " não está aberto no servidor.");
            }
            return baixa.getLong("caixa_id");
        }
        List<JSONObject> caixa = linhas(conn, "SELECT C.ID FROM CAIXA C JOIN TERMINAL T ON T.ID = C.FK_TERMINAL"
                + " WHERE T.COD_TERMINAL = ? AND T.FK_EMPRESA = ? AND C.FK_FECHAMENTO_USUARIO IS NULL", baixa.optInt("nro_caixa"), empresa);
        if (caixa.isEmpty()) {
            throw new Recusa("Nenhum caixa aberto no terminal " + baixa.optInt("nro_caixa") + ".");
        }
        return caixa.get(0).getLong("ID");
    }

    /** The gift cards sold (value, validity, item) and the one paid with (used), each as it must be. */
    private static void valesPresentes(Connection conn, JSONObject baixa) throws SQLException, Recusa {
        JSONArray vendidos = baixa.optJSONArray("vale_presente_itens");
        for (int i = 0; vendidos != null && i < vendidos.length(); i++) {
            JSONObject vale = vendidos.getJSONObject(i);
            try (PreparedStatement ps = conn.prepareStatement("UPDATE VALE_PRESENTE SET VALOR = ?, DATA_VALIDADE = ?, FK_PED_IT_AQUISICAO = ?"
                    + " WHERE ID = ? AND UPPER(CODIGO) = ? AND FK_PED_IT_AQUISICAO IS NULL")) {
                ps.setBigDecimal(1, new BigDecimal(vale.get("valor").toString()).setScale(2, RoundingMode.HALF_UP));
                ps.setDate(2, java.sql.Date.valueOf(LocalDate.parse(vale.getString("data_validade"), DIA)));
                ps.setLong(3, vale.getLong("fk_ped_it_aquisicao"));
                ps.setLong(4, vale.getLong("fk_vale_presente"));
                ps.setString(5, vale.getString("codigo"));
                if (ps.executeUpdate() == 0) {
                    throw new Recusa("O vale-presente " + vale.getString("codigo") + " não está livre para venda.");
                }
            }
        }
        JSONArray usados = baixa.optJSONArray("vale_presente_pagamento");
        for (int i = 0; usados != null && i < usados.length(); i++) {
            JSONObject vale = usados.getJSONObject(i);
            try (PreparedStatement ps = conn.prepareStatement("UPDATE VALE_PRESENTE SET FK_PED_IT_UTILIZACAO = ? WHERE UPPER(CODIGO) = ?"
                    + " AND FK_PED_IT_AQUISICAO IS NOT NULL AND FK_PED_IT_UTILIZACAO IS NULL AND DATA_VALIDADE >= CURRENT_DATE")) {
                ps.setLong(1, vale.getLong("fk_ped_it_utilizacao"));
                ps.setString(2, vale.getString("codigo"));
                if (ps.executeUpdate() == 0) {
                    throw new Recusa("O vale-presente " + vale.getString("codigo") + " não pode ser usado.");
                }
            }
        }
    }

    /** The account to receive of the settled order and its instalments; AVISO for a client with instalments past due. */
    private static void gerarConta(Connection conn, JSONObject baixa, long pedidoId, JSONObject pedido, JSONObject resposta) throws SQLException, Recusa {
        long cliente = baixa.optLong("conta_cadastro_id");
        List<JSONObject> clientes = linhas(conn, "SELECT FANTASIA FROM CADASTRO WHERE ID = ?", cliente);
        if (clientes.isEmpty()) {
            throw new Recusa("O cliente " + cliente + " da conta não está no servidor.");
        }
        boolean prazoDoPedido = baixa.optBoolean("fatura_prazo_pedido");
        Object prazo = prazoDoPedido ? pedido.get("FK_FATURA_PRAZO") : baixa.optLong("fatura_prazo_id");
        List<JSONObject> prazos = linhas(conn, "SELECT DESCRICAO, PARCELAS, INTERVALO_DIAS FROM FATURA_PRAZO WHERE ID = ?", prazo == JSONObject.NULL ? 0 : prazo);
        if (prazos.isEmpty()) {
            throw new Recusa("Prazo de pagamento " + prazo + " não encontrado.");
        }
        BigDecimal valor = new BigDecimal(prazoDoPedido ? pedido.get("TOTAL_PEDIDO").toString() : baixa.get("valor_conta").toString()).setScale(2, RoundingMode.HALF_UP);
        String numero = pedido.get("NRO_PEDIDO").toString();
        long conta = proximoId(conn, "CONTA");
        Map<String, Object> valores = new HashMap<>();
        valores.put("ORIGEM", CONTA_RECEBER);
        valores.put("FK_EMPRESA", pedido.getLong("FK_EMPRESA"));
        valores.put("FK_CADASTRO", cliente);
        valores.put("FK_FATURA_PRAZO", prazo);
        valores.put("DOCUMENTO", numero);
        valores.put("DATA_EMISSAO", java.sql.Date.valueOf(LocalDate.now()));
        valores.put("HISTORICO", "Venda PDV - pedido #" + numero);
        valores.put("TOTAL_NOMINAL", valor);
        valores.put("SALDO", valor);
        valores.put("FK_PEDIDO", pedidoId);
        valores.put("FK_CONTA_CORRENTE", baixa.optLong("conta_corrente_id"));
        valores.put("COBRANCA_TIPO", baixa.opt("cobranca_tipo"));
        inserir(conn, "CONTA", conta, valores);

        int parcelas = prazos.get(0).getInt("PARCELAS");
        int intervalo = prazos.get(0).getInt("INTERVALO_DIAS");
        BigDecimal parte = valor.divide(BigDecimal.valueOf(parcelas), 2, RoundingMode.DOWN);
        JSONArray parcelasJson = new JSONArray();
        for (int i = 1; i <= parcelas; i++) {
            BigDecimal parcela = i == 1 ? valor.subtract(parte.multiply(BigDecimal.valueOf(parcelas - 1))) : parte;
            LocalDate vencimento = LocalDate.now().plusDays((long) intervalo * i);
            Map<String, Object> linha = new HashMap<>();
            linha.put("FK_CONTA", conta);
            linha.put("DOCUMENTO", numero + "/" + i);
            linha.put("STATUS", PARCELA_ABERTO);
            linha.put("DATA_VENCIMENTO", java.sql.Date.valueOf(vencimento));
            linha.put("VALOR_PARCELA", parcela);
            inserir(conn, "CONTA_PARCELA", proximoId(conn, "CONTA_PARCELA"), linha);
            parcelasJson.put(new JSONObject().put("DOCUMENTO", numero + "/" + i).put("DATA_VENCIMENTO", DIA.format(vencimento)).put("VALOR_PARCELA", parcela));
        }
        resposta.put("CONTA", new JSONArray().put(new JSONObject().put("ID", conta).put("DOCUMENTO", numero)
                .put("CLIENTE", clientes.get(0).get("FANTASIA")).put("FATURA_PRAZO", prazos.get(0).get("DESCRICAO"))
                .put("TOTAL_NOMINAL", valor).put("DATA_EMISSAO", DIA.format(LocalDate.now()))));
        resposta.put("CONTA_PARCELA", parcelasJson);

        List<JSONObject> vencidas = linhas(conn, "SELECT COUNT(*) AS QTDE, SUM(P.VALOR_PARCELA - P.VALOR_PAGO) AS VALOR FROM CONTA_PARCELA P"
                + " JOIN CONTA C ON C.ID = P.FK_CONTA WHERE C.FK_CADASTRO = ? AND C.ORIGEM = ? AND P.STATUS = ? AND P.DATA_VENCIMENTO < CURRENT_DATE",
                cliente, CONTA_RECEBER, PARCELA_ABERTO);
        if (vencidas.get(0).getInt("QTDE") > 0) {
            resposta.put("AVISO", clientes.get(0).get("FANTASIA") + " tem " + vencidas.get(0).getInt("QTDE") + " parcela(s) vencida(s), R$ "
                    + String.format(new Locale("pt", "BR"), "%,.2f", new BigDecimal(vencidas.get(0).get("VALOR").toString())) + " em aberto.");
        }
    }

    // ----- Look-ups -----

    /** Each SELECT's rows, one object per SELECT. */
    private JSONObject consultaSql(Connection conn, JSONObject pedido) throws SQLException, Recusa {
        JSONArray sqls = pedido.getJSONArray("sqls");
        JSONArray resultado = new JSONArray();
        for (int i = 0; i < sqls.length(); i++) {
            String sql = sqls.getString(i).trim();
            if (!sql.toUpperCase(Locale.ROOT).startsWith("SELECT")) {
                throw new Recusa("Só consultas (SELECT) são aceitas.");
            }
            resultado.put(new JSONObject().put("resultado", new JSONArray(linhas(conn, sql))));
        }
        return new JSONObject().put("resultado", resultado);
    }

    /** A gift card for the use: free to sell, or sold, unused, in date and worth the value, to pay with. */
    private JSONObject consultaValePresente(Connection conn, JSONObject pedido) throws SQLException, Recusa {
        String codigo = pedido.getString("codigo").trim().toUpperCase(Locale.ROOT);
        List<JSONObject> vales = linhas(conn, "SELECT ID, CODIGO, VALOR, DATA_VALIDADE, FK_PED_IT_AQUISICAO, FK_PED_IT_UTILIZACAO"
                + " FROM VALE_PRESENTE WHERE UPPER(CODIGO) = ?", codigo);
        if (vales.isEmpty()) {
            throw new Recusa("O vale-presente " + codigo + " não existe.");
        }
        JSONObject vale = vales.get(0);
        if ("AQUISICAO".equals(pedido.getString("uso"))) {
            if (!vale.isNull("FK_PED_IT_AQUISICAO")) {
                throw new Recusa("O vale-presente " + codigo + " já foi vendido.");
            }
            vale.put("DATA_VALIDADE", LocalDate.now().plusYears(1).toString());
        } else if (vale.isNull("FK_PED_IT_AQUISICAO")) {
            throw new Recusa("O vale-presente " + codigo + " não foi vendido.");
        } else if (!vale.isNull("FK_PED_IT_UTILIZACAO")) {
            throw new Recusa("O vale-presente " + codigo + " já foi usado.");
        } else if (LocalDate.parse(vale.getString("DATA_VALIDADE")).isBefore(LocalDate.now())) {
            throw new Recusa("O vale-presente " + codigo + " venceu em " + DIA.format(LocalDate.parse(vale.getString("DATA_VALIDADE"))) + ".");
        } else if (new BigDecimal(vale.get("VALOR").toString()).compareTo(new BigDecimal(pedido.get("valor").toString()).setScale(2, RoundingMode.HALF_UP)) < 0) {
            throw new Recusa("O vale-presente " + codigo + " vale R$ " + vale.get("VALOR") + ", menos que o pagamento.");
        }
        return new JSONObject().put("ID", vale.get("ID")).put("CODIGO", vale.get("CODIGO")).put("VALOR", vale.get("VALOR"))
                .put("DATA_VALIDADE", vale.get("DATA_VALIDADE"));
    }

    /** The rows of a SELECT with its parameters: columns by their label, numbers as numbers, dates as yyyy-MM-dd (and HH:mm:ss). */
    private static List<JSONObject> linhas(Connection conn, String sql, Object... parametros) throws SQLException {
        List<JSONObject> linhas = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < parametros.length; i++) {
                ps.setObject(i + 1, parametros[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    JSONObject linha = new JSONObject();
                    for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                        Object valor = rs.getObject(c);
                        if (valor instanceof Timestamp) {
                            valor = ((Timestamp) valor).toLocalDateTime().format(DATA_HORA);
                        } else if (valor instanceof java.sql.Date) {
                            valor = valor.toString();
                        } else if (valor instanceof String) {
                            valor = ((String) valor).replaceAll(" +$", "");
                        } else if (valor != null && !(valor instanceof Number)) {
                            valor = rs.getString(c);
                        }
                        linha.put(rs.getMetaData().getColumnLabel(c).trim().toUpperCase(Locale.ROOT), valor == null ? JSONObject.NULL : valor);
                    }
                    linhas.add(linha);
                }
            }
        }
        return linhas;
    }
}
