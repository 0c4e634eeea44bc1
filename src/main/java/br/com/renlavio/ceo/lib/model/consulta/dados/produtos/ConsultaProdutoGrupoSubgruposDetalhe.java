package br.com.renlavio.ceo.lib.model.consulta.dados.produtos;

import br.com.syrotix.lib.FuturaLibUtils;
import br.com.syrotix.lib.tipo.TiposComum;
import br.com.syrotix.lib.tipo.TiposPedido;
import br.com.renlavio.ceo.lib.core.ConsultaFieldCompat;
import br.com.renlavio.ceo.lib.geral.ConsultaUtils;
import br.com.renlavio.ceo.lib.model.PeriodoData;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.fieldcompat.Pedido;

import java.util.ArrayList;
import java.util.Date;

/**
 * Products sold in one subgroup, with the same filters as the analysis it is opened from
 * (ConsultaProdutoGrupoInfoProdutosAnalitico); read back by RegistroSubgrupo ordinal.
 */
public class ConsultaProdutoGrupoSubgruposDetalhe extends ConsultaProdutoGrupoBase {

    /**
     * The id the group list gives to products without a subgroup.
     */
    public static final int SUBGRUPO_ID_SEM_SUBGRUPO = -9999;

    /**
     * Ordinal 0 is the only result set and sits at index 0 of getSQL. The window sums run once per
     * item row, so DISTINCT is what collapses each product to one row. QUANTIDADE is truncated
     * after summing (2.7 units show as 2), while PERCENTUAL divides the untruncated sums.
     * VALOR_UNITARIO_MEDIO averages item rows without weighting by quantity: 1 unit at 10 and 9
     * units at 20 give 15, not 19. Rows are ordered by subgroup name, subgroup id, truncated
     * quantity, then description. IDREFCB joins the id, any non-empty reference and the highest
     * barcode, e.g. "#12/#AB/#789".
     */
    public enum RegistroSubgrupo {
        /**
         * One row per product. Products with no subgroup get SUBGRUPOID -9999 and 'Sem Subgrupo',
         * as in the group query of the analysis. Rows of one subgroup are contiguous, largest
         * quantity first. PERCENTUAL is the product's share of its subgroup's quantity, e.g. 30
         * of 120 units gives 25.
         */
        SUBGRUPO("select DISTINCT   (CASE WHEN (PGS.ID IS NULL) THEN -9999 ELSE PGS.ID END)SUBGRUPOID,   (CASE WHEN (PGS.ID IS NULL) THEN 'Sem Subgrupo' ELSE PGS.DESCRICAO END)SUBGRUPO,   Pr.ID,   Pr.REFERENCIA,   Pr.DESCRICAO,   PR.STATUS,  ('#'||Pr.ID||iif(char_length(Pr.REFERENCIA)> 0, '/#'||Pr.REFERENCIA, '')||coalesce('/#'||(select MAX(PC.CODIGO_BARRA) from PRODUTO_CODIGO_BARRA PC where PC.FK_PRODUTO = Pr.ID), ''))IDREFCB,   trunc(SUM(PDIT.QUANTIDADE) over (partition by Pr.ID) )QUANTIDADE,   AVG(PDIT.VALOR_UNITARIO)  over (partition by Pr.ID) VALOR_UNITARIO_MEDIO,   SUM((PDIT.QUANTIDADE * PDIT.VALOR_UNITARIO) - PDIT.VALOR_DESCONTO + PDIT.VALOR_ACRESCIMO)  over (partition by Pr.ID) VALOR_TOTAL,   ((SUM(PDIT.QUANTIDADE) over (partition by Pr.ID)/sum(pdit.quantidade) over (partition by PGS.ID))*100 )PERCENTUAL from PRODUTO Pr inner join PEDIDO_ITEM pdit on (pdit.FK_PRODUTO = PR.ID) inner join PEDIDO PED on (PED.ID = pdit.FK_PEDIDO) inner join CADASTRO EMP on (EMP.ID = PED.FK_EMPRESA) INNER JOIN TIPO_PEDIDO TP   ON (TP.ID = PED.FK_TIPO_PEDIDO) LEFT  JOIN PRODUTO_SUBGRUPO PGS ON (PGS.ID = PR.FK_PRODUTO_SUBGRUPO) WHERE (TP.TIPO = " + TiposPedido.TipoPedidoTipo.VENDA.ordinal() + ")   AND (:SUBGRUPO)   AND (:EMPRESA)   AND (:CLIENTE)   AND (:STATUS)   AND (:ORIGEM)   AND (:SITUACAO)   AND (:PERIODO) " + "order by 2, 1, 8 desc, 5 ");

        private final String mSQL;

        RegistroSubgrupo(final String sql) {
            this.mSQL = sql;
        }

        public String getSQL() {
            return this.mSQL;
        }

    }

    /**
     * Replaced with replaceAll, so each constant is read as a regex.
     */
    private static final String PARAM_SUBGRUPO = ":SUBGRUPO";
    /**
     * None of these names is a prefix of another, so the order of the replaceAll calls does not
     * matter. A new placeholder must keep that rule, or the shorter one would rewrite part of the
     * longer.
     */
    private static final String PARAM_EMPRESA = ":EMPRESA";
    private static final String PARAM_CLIENTE = ":CLIENTE";
    private static final String PARAM_STATUS = ":STATUS";
    private static final String PARAM_ORIGEM = ":ORIGEM";
    private static final String PARAM_SITUACAO = ":SITUACAO";
    private static final String PARAM_PERIODO = ":PERIODO";

    public ConsultaProdutoGrupoSubgruposDetalhe() {

    }

    public ConsultaProdutoGrupoSubgruposDetalhe(final int subgrupoId, final int empresaId, final int clienteId, final ArrayList<TiposComum.PedidoStatus> status, final TiposPedido.PedidoOrigem origem, final int situacaoId, final Date dataIni, final Date dataFim) {
        this();

        setSubGrupoId(subgrupoId);
        setEmpresaId(empresaId);
        setClienteId(clienteId);
        // Clearing first means a null list leaves no status filter instead of keeping earlier
        // statuses.
        clearPedidoStatus();
        if (status != null) {
            setPedidoStatus(status);
        }
        setPedidoOrigem(origem);
        setSituacaoId(situacaoId);
        setDataIni(dataIni);
        setDataFim(dataFim);
    }

    @Override
    public String[] getSQL() {
        // Array positions must match the RegistroSubgrupo ordinals.
        final String[] sql = new String[1];
        sql[0] = getSQLSubgrupo();
        return sql;
    }

    private String getSQLSubgrupo() {
        // Each placeholder sits inside "AND (...)", so every filter method must return one boolean
        // condition, "1 = 1" when unset. The values are written into the SQL text, not bound.
        final String sql = RegistroSubgrupo.SUBGRUPO.getSQL()
                .replaceAll(PARAM_SUBGRUPO, getFiltroSubgrupo())
                .replaceAll(PARAM_EMPRESA, getFiltroEmpresa())
                .replaceAll(PARAM_CLIENTE, getFiltroCliente())
                .replaceAll(PARAM_STATUS, getFiltroStatus())
                .replaceAll(PARAM_ORIGEM, getFiltroOrigem())
                .replaceAll(PARAM_SITUACAO, getFiltroSituacao())
                .replaceAll(PARAM_PERIODO, getFiltroPeriodo());

        return sql;
    }

    /**
     * -9999 selects the products without a subgroup; 0 (a copy of the parent's filters, which
     * carry no subgroup) lists every subgroup, each under its own header.
     */
    private String getFiltroSubgrupo() {
        if (getSubGrupoId() == 0) {
            return "1 = 1";
        } else if (getSubGrupoId() == SUBGRUPO_ID_SEM_SUBGRUPO) {
            // This matches exactly the rows the query labels -9999 and 'Sem Subgrupo', since both
            // come from a null PGS.ID after the LEFT JOIN.
            return "PGS.ID IS NULL";
        } else {
            return "PGS.ID = " + getSubGrupoId();
        }
    }

    /**
     * Zero means "all companies"; the always-true condition keeps the AND chain valid.
     */
    private String getFiltroEmpresa() {
        if (getEmpresaId() == 0) {
            return "1 = 1";
        } else {
            return "EMP.ID = " + getEmpresaId();
        }
    }

    private String getFiltroCliente() {
        // Zero means any client.
        if (getClienteId() == 0) {
            return "1 = 1";
        } else {
            return "PED.FK_CADASTRO = " + getClienteId();
        }
    }

    private String getFiltroOrigem() {
        if (getPedidoOrigem() == null) {
            return "1 = 1";
        } else {
            // The origin is sent as its PedidoOrigem ordinal, so reordering that enum changes
            // which orders match. Null means any origin.
            return "PED.ORIGEM = " + getPedidoOrigem().ordinal();
        }
    }

    private String getFiltroSituacao() {
        // Zero means any situation.
        if (getSituacaoId() == 0) {
            return "1 = 1";
        } else {
            return "PED.FK_PEDIDO_SITUACAO = " + getSituacaoId();
        }
    }

    private String getFiltroStatus() {
        if (getPedidoStatus().isEmpty()) {
            return "1 = 1";
        } else {
            // Status values are sent as enum ordinals, so reordering PedidoStatus changes which
            // orders match.
            return "PED.STATUS IN " + FuturaLibUtils.getEnumListOrdinals(getPedidoStatus());
        }
    }

    /**
     * Both bounds are inclusive. A missing bound leaves that side open, and no bound at all gives
     * "1 = 1".
     */
    private String getFiltroPeriodo() {
        // The alias must stay "PED", the alias PEDIDO has in the query.
        final String campoData = ConsultaFieldCompat.getInstance().get(Pedido.DATA_MOVIMENTACAO, "PED");

        if (getDataIni() != null && getDataFim() != null) {
            return ConsultaUtils.getFiltroPeriodo(campoData, new PeriodoData(getDataIni(), getDataFim()));
        } else if (getDataIni() != null) {
            return campoData + " >= '" + ConsultaUtils.dateToStr(getDataIni()) + "'";
        } else if (getDataFim() != null) {
            return campoData + " <= '" + ConsultaUtils.dateToStr(getDataFim()) + "'";
        }

        return "1 = 1";
    }

    /**
     * dados must come from this query's getSQL, because the result index is the constant's
     * ordinal.
     */
    public static ConsultaResult.Registros getRegistrosFromDados(final ConsultaResult.Dados dados, final RegistroSubgrupo registroSubgrupo) {
        return dados.getRegistros(registroSubgrupo.ordinal());
    }

}
