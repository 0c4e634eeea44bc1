package br.com.renlavio.ceo.lib.model.consulta.dados.vendas;

import br.com.syrotix.lib.tipo.TiposCaixa;
import br.com.syrotix.lib.tipo.TiposComum;
import br.com.renlavio.ceo.lib.basedados.firebird.FirebirdUtil;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;

/**
 * One sales order: its header, its items and its point-of-sale payments, read back by TipoSQL
 * ordinal.
 */
public class ConsultaVendasDetalhe extends ConsultaVendasBase {

    /**
     * This placeholder occurs once in each TipoSQL query.
     */
    private static final String PARAM_FILTRO = ":FILTRO";

    /**
     * Kept here and not in ConsultaVendasBase, so copying a summary or list query into this one
     * (ConsultaUtils.cloneConsulta) never overwrites the order id.
     */
    private int mPedidoId;

    public ConsultaVendasDetalhe(final int pedidoId) {
        this();
        setPedidoId(pedidoId);
    }

    /**
     * The order id stays 0 until setPedidoId is called, and every query filters on it.
     */
    public ConsultaVendasDetalhe() {
    }

    public int getPedidoId() {
        return mPedidoId;
    }

    public void setPedidoId(final int pedidoId) {
        this.mPedidoId = pedidoId;
    }

    @Override
    public String[] getSQL() {
        // Array positions must match the TipoSQL ordinals.
        return new String[]{
            getSQLPedido(),
            getSQLPedidoItem(),
            getSQLPagtosPDV()
        };
    }

    private String getSQLPedido() {
        return TipoSQL.PEDIDO.getSQL().replaceAll(PARAM_FILTRO, getFiltro());
    }

    private String getSQLPedidoItem() {
        return TipoSQL.PEDIDO_ITEM.getSQL().replaceAll(PARAM_FILTRO, getFiltro());
    }

    /**
     * Only cash entries of type TipoCaixaItem.VENDA are summed, the same type HORARIO_VENDA reads.
     */
    private String getSQLPagtosPDV() {
        return TipoSQL.PAGTOS_PDV.getSQL().replaceAll(PARAM_FILTRO, getFiltro());
    }

    /**
     * Every query filters on PED.ID equal to the current order id, using the same condition.
     */
    private String getFiltro() {
        String sFiltro = "";

        // Each TipoSQL query aliases PEDIDO as PED, which lets this single condition serve all
        // three. A new query must use the same alias.
        sFiltro = FirebirdUtil.SetFiltroInteger("PED.ID", sFiltro, getPedidoId(), FirebirdUtil.FiltroIntegerTipo.IGUAL);

        return sFiltro;
    }

    /**
     * dados must come from this query's getSQL, because the result index is the TipoSQL ordinal.
     */
    public static ConsultaResult.Registros getRegistrosFromDados(final ConsultaResult.Dados dados, final TipoSQL tipo) {
        return dados.getRegistros(tipo.ordinal());
    }

    /**
     * Ordinals index both the getSQL array and the results, so a new constant must go at the
     * matching position in getSQL. PAGTOS_PDV places :FILTRO after an AND, so the filter must be
     * one condition that is valid there. Payment rows come largest net value first. A type whose
     * exits exceed its entries comes out negative, e.g. 50 in and 70 out gives -20. Item totals
     * are per row, e.g. 3 units at 10.00 with a 2.00 discount and no surcharge give 28.00.
     */
    public enum TipoSQL {
        /**
         * One row. Every related record is a LEFT JOIN, so a missing seller, carrier, price table,
         * payment term or user only leaves its keys out. STATUS, FRETE_POR_CONTA and
         * FINALIDADE_NFE are ordinals of PedidoStatus, PedidoFretePorConta and
         * PedidoFinalidadeNfe. HORARIO_VENDA is the time of the first point-of-sale sale entry of
         * the order, missing for orders with none.
         */
        PEDIDO("SELECT PED.ID, " +
            "       PED.NRO_PEDIDO, " +
            "       PED.STATUS, " +
            "       (CLI.ID)CLIENTE_ID, " +
            "       (CLI.FANTASIA)CLIENTE_FANTASIA, " +
            "       (EMP.ID)EMPRESA_ID, " +
            "       (EMP.FANTASIA)EMPRESA_FANTASIA, " +
            "       (VEN.ID)VENDEDOR_ID, " +
            "       (VEN.FANTASIA)VENDEDOR_FANTASIA, " +
            "       (VEX.ID)VENDEDOR_EXT_ID, " +
            "       (VEX.FANTASIA)VENDEDOR_EXT_FANTASIA, " +
            "       (TRA.ID)TRANSPORTADORA_ID, " +
            "       (TRA.FANTASIA)TRANSPORTADORA_FANTASIA, " +
            "       (TB.ID)TABELA_ID, " +
            "       (TB.DESCRICAO)TABELA_DESCRICAO, " +
            "       (TP.ID)TIPO_PEDIDO_ID, " +
            "       (TP.DESCRICAO)TIPO_PEDIDO_DESCRICAO, " +
            "       (FP.ID)FATURA_ID, " +
            "       (FP.DESCRICAO)FATURA_DESCRICAO, " +
            "       (USR.ID)USUARIO_ID, " +
            "       (USR.NOME)USUARIO_NOME, " +
            "       PED.DATA_EMISSAO, " +
            "       PED.DATA_PREVISAO, " +
            "       PED.DATA_SAIDA_ENTRADA, " +
            "       (SELECT MIN(CXIT.DATA_HORA) " +
            "          FROM CAIXA_ITEM CXIT " +
            "         WHERE (CXIT.FK_PEDIDO = PED.ID) " +
            "           AND (CXIT.TIPO_PAGAMENTO = " + TiposComum.TipoCaixaItem.VENDA.ordinal() + "))HORARIO_VENDA, " +
            "       PED.SEU_NRO_PEDIDO, " +
            "       PED.FRETE_POR_CONTA, " +
            "       PED.FINALIDADE_NFE, " +
            "       PED.CONTATO, " +
            "       PED.OBSERVACAO, " +
            "       PED.TOTAL_PEDIDO, " +
            "       PED.TOTAL_PRODUTO, " +
            "       PED.TOTAL_ACRESCIMO, " +
            "       PED.TOTAL_ACRESCIMO_PERCENTUAL, " +
            "       PED.TOTAL_DESCONTO, " +
            "       PED.TOTAL_DESCONTO_PERCENTUAL, " +
            "       PED.TOTAL_SEGURO, " +
            "       PED.TOTAL_FRETE, " +
            "       PED.TOTAL_IPI, " +
            "       PED.TOTAL_SUBS_TRIB_VALOR, " +
            "       PED.TOTAL_FCP_ST_VALOR " +
            "FROM PEDIDO PED " +
            "INNER JOIN CADASTRO     EMP ON (EMP.ID = PED.FK_EMPRESA) " +
            "INNER JOIN TIPO_PEDIDO  TP  ON (TP.ID = PED.FK_TIPO_PEDIDO) " +
            "LEFT  JOIN CADASTRO     CLI ON (CLI.ID = PED.FK_CADASTRO) " +
            "LEFT  JOIN CADASTRO     VEN ON (VEN.ID = PED.FK_VENDEDOR) " +
            "LEFT  JOIN CADASTRO     VEX ON (VEX.ID = PED.FK_VENDEDOR_EXTERNO) " +
            "LEFT  JOIN CADASTRO     TRA ON (TRA.ID = PED.FK_TRANSPORTADORA) " +
            "LEFT  JOIN TABELA_PRECO TB  ON (TB.ID = PED.FK_TABELA_PRECO) " +
            "LEFT  JOIN FATURA_PRAZO FP  ON (FP.ID = PED.FK_FATURA_PRAZO) " +
            "LEFT  JOIN SYS_USUARIO  USR ON (USR.ID = PED.FK_SYS_USUARIO) " +
            "WHERE :FILTRO"),
        /**
         * Items in their typed order. TOTAL is quantity times unit price, less discount, plus
         * surcharge; CODIGO_BARRA is the product's highest barcode.
         */
        PEDIDO_ITEM("SELECT PDIT.SEQUENCIA, " +
            "       (PR.DESCRICAO)PRODUTO, " +
            "       (SELECT MAX(PC.CODIGO_BARRA) FROM PRODUTO_CODIGO_BARRA PC WHERE PC.FK_PRODUTO = PR.ID)CODIGO_BARRA, " +
            "       PR.REFERENCIA, " +
            "       PDIT.QUANTIDADE, " +
            "       PDIT.VALOR_UNITARIO, " +
            "       ((PDIT.QUANTIDADE * PDIT.VALOR_UNITARIO) - PDIT.VALOR_DESCONTO + PDIT.VALOR_ACRESCIMO)TOTAL " +
            "FROM PEDIDO_ITEM PDIT " +
            "INNER JOIN PEDIDO  PED ON (PED.ID = PDIT.FK_PEDIDO) " +
            "INNER JOIN PRODUTO PR  ON (PR.ID = PDIT.FK_PRODUTO) " +
            "WHERE :FILTRO " +
            "ORDER BY PDIT.SEQUENCIA"),
        /**
         * Point-of-sale payments of the order, one row per payment type, net of money given back
         * (entries minus exits, e.g. 100 in cash with 20 change gives 80).
         */
        PAGTOS_PDV("SELECT (TP.DESCRICAO)LKP_TIPO_PAGAMENTO, " +
            "       SUM(CASE WHEN (CXIT.ENTRADA_SAIDA = " + TiposCaixa.TipoMovimento.ENTRADA.ordinal() + ") " +
            "                THEN (CXIT.VALOR) " +
            "                ELSE ((CXIT.VALOR) * (-1)) " +
            "           END)VALOR " +
            "FROM CAIXA_ITEM CXIT " +
            "INNER JOIN PEDIDO         PED ON (PED.ID = CXIT.FK_PEDIDO) " +
            "INNER JOIN TIPO_PAGAMENTO TP  ON (TP.ID = CXIT.FK_TIPO_PAGAMENTO) " +
            "WHERE (CXIT.TIPO_PAGAMENTO = " + TiposComum.TipoCaixaItem.VENDA.ordinal() + ") " +
            "  AND :FILTRO " +
            "GROUP BY TP.ID, TP.DESCRICAO " +
            "ORDER BY 2 DESC");

        private final String mSQL;

        TipoSQL(final String sql) {
            this.mSQL = sql;
        }

        public String getSQL() {
            return mSQL;
        }
    }
}
