// Stand-in for the exchange/return side of the point-of-sale server (see PdvServer.java, which
// registers this command on its port and runs it in its transaction). Not the company's server.
//
//   /pdv/troca/consulta   {"fk_pedido"} the order being paid
//                         -> {"tipo": "COMPLETA"|"SIMPLES", "credito",
//                             "pedidos": [{"ID", "NRO_PEDIDO", "DATA_EMISSAO", "TOTAL_PEDIDO"}]}
//       The credit of an exchange comes from the return orders (PEDIDO.FINALIDADE_NFE = DEVOLUCAO,
//       not cancelled) of the order's client that no order has used yet (PEDIDO.FK_PEDIDO_TROCA_DEVOLUCAO,
//       set on the order that was paid with it); "pedidos" lists them, oldest first, and "credito"
//       is the sum of their totals. PARAMETROS.TROCA_PDV_TIPO says how the point of sale takes it:
//       COMPLETA (0) the whole credit, SIMPLES (1) the total of the one order chosen. An unknown
//       order, or a client without such an order, is refused.

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Function;

final class PdvServerTroca {

    /** TiposPedido.PedidoFinalidadeNfe.DEVOLUCAO, TiposComum.PedidoStatus.CANCELADO. */
    private static final int FINALIDADE_DEVOLUCAO = 3;
    private static final int STATUS_CANCELADO = 3;

    /** PARAMETROS.TROCA_PDV_TIPO, by ordinal. */
    private static final String[] TIPOS = {"COMPLETA", "SIMPLES"};

    private PdvServerTroca() {
    }

    /** /pdv/troca/consulta; a refusal is thrown as recusa's exception (the caller's 400). */
    static <E extends Exception> JSONObject consulta(Connection conn, JSONObject pedido, Function<String, E> recusa) throws SQLException, E {
        long pedidoId = pedido.getLong("fk_pedido");
        Object cliente;
        try (PreparedStatement ps = conn.prepareStatement("SELECT FK_CADASTRO FROM PEDIDO WHERE ID = ?")) {
            ps.setLong(1, pedidoId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw recusa.apply("Pedido " + pedidoId + " não encontrado no servidor.");
                }
                cliente = rs.getObject(1);
            }
        }

        JSONArray pedidos = new JSONArray();
        BigDecimal credito = BigDecimal.ZERO;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT P.ID, P.NRO_PEDIDO, P.DATA_EMISSAO, P.TOTAL_PEDIDO FROM PEDIDO P"
                        + " WHERE P.FK_CADASTRO IS NOT DISTINCT FROM ? AND P.FINALIDADE_NFE = ? AND P.STATUS <> ? AND P.ID <> ?"
                        + " AND NOT EXISTS (SELECT 1 FROM PEDIDO U WHERE U.FK_PEDIDO_TROCA_DEVOLUCAO = P.ID)"
                        + " ORDER BY P.DATA_EMISSAO, P.ID")) {
            ps.setObject(1, cliente);
            ps.setInt(2, FINALIDADE_DEVOLUCAO);
            ps.setInt(3, STATUS_CANCELADO);
            ps.setLong(4, pedidoId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    BigDecimal total = rs.getBigDecimal("TOTAL_PEDIDO");
                    credito = credito.add(total);
                    pedidos.put(new JSONObject()
                            .put("ID", rs.getLong("ID"))
                            .put("NRO_PEDIDO", rs.getObject("NRO_PEDIDO") == null ? JSONObject.NULL : rs.getLong("NRO_PEDIDO"))
                            .put("DATA_EMISSAO", rs.getDate("DATA_EMISSAO") == null ? JSONObject.NULL : rs.getDate("DATA_EMISSAO").toString())
                            .put("TOTAL_PEDIDO", total));
                }
            }
        }
        if (pedidos.isEmpty()) {
            throw recusa.apply("O cliente do pedido não tem crédito de troca/devolução.");
        }

        int tipo;
        try (PreparedStatement ps = conn.prepareStatement("SELECT TROCA_PDV_TIPO FROM PARAMETROS ORDER BY ID");
             ResultSet rs = ps.executeQuery()) {
            tipo = rs.next() ? rs.getInt(1) : 0;
        }
        return new JSONObject().put("tipo", TIPOS[tipo]).put("credito", credito).put("pedidos", pedidos);
    }
}
