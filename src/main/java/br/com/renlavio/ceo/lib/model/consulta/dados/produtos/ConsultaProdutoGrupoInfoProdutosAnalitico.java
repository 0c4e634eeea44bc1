/*
 * Builds the two SQL statements of an analytic sales report, one by product and one by product
 * group and subgroup, over orders whose type is a sale. getSQL returns them in TipoSQL order, and
 * getRegistrosFromDados reads each result by that same ordinal, so the array and the enum must
 * stay aligned. Each statement is a template whose :NAME placeholders are replaced with SQL
 * fragments built from the inherited filter fields. A zero id, a null origin or an empty status
 * list becomes the always-true 1 = 1. The period comes from either a preset PeriodoConsulta or
 * personalised dates, and setPeriodoConsulta copies whichever applies into the inherited start and
 * end dates that the SQL uses.
 */
package br.com.renlavio.ceo.lib.model.consulta.dados.produtos;

import br.com.syrotix.lib.FuturaLibUtils;
import br.com.syrotix.lib.tipo.TiposPedido;
import br.com.renlavio.ceo.lib.core.ConsultaFieldCompat;
import br.com.renlavio.ceo.lib.geral.ConsultaUtils;
import br.com.renlavio.ceo.lib.model.PeriodoData;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.fieldcompat.Pedido;
import br.com.renlavio.ceo.lib.model.consulta.interfaces.IConsultaPeriodoPersonalizado;
import br.com.renlavio.ceo.lib.tipo.TiposComum;

import java.util.Date;

public class ConsultaProdutoGrupoInfoProdutosAnalitico extends ConsultaProdutoGrupoBase implements IConsultaPeriodoPersonalizado {

    public enum TipoSQL {
        /**
         * Per-product totals use window functions partitioned by product, so DISTINCT collapses
         * the repeated item rows to one row per product. PERCENTUAL is the product's quantity over
         * the quantity of all matched items, times 100: 30 of 120 units gives 25. IDREFCB joins
         * #id, #reference when the reference is non-empty, and #largest barcode when one exists.
         * :IDEMPRESA only switches the EMPRESA column between the company name and GERAL. The PLAN
         * clause fixes join order and indexes, with the date index name filled in at run time.
         * ORDER BY 8 sorts by QUANTIDADE, highest first.
         */
        PRODUTO("select DISTINCT   Pr.ID,   Pr.REFERENCIA,   Pr.DESCRICAO,   PR.STATUS,  ('#'||Pr.ID||iif(char_length(Pr.REFERENCIA)> 0, '/#'||Pr.REFERENCIA, '')||coalesce('/#'||(select MAX(PC.CODIGO_BARRA) from PRODUTO_CODIGO_BARRA PC where PC.FK_PRODUTO = Pr.ID), ''))IDREFCB,  (case when :IDEMPRESA <> 0 then EMP.RAZAO_SOCIAL else 'GERAL' end)EMPRESA,   (select MAX(PC.CODIGO_BARRA) from PRODUTO_CODIGO_BARRA PC where PC.FK_PRODUTO = Pr.ID)CODIGO_BARRA,   trunc(SUM(PDIT.QUANTIDADE) over (partition by Pr.ID) )QUANTIDADE,   AVG(PDIT.VALOR_UNITARIO)  over (partition by Pr.ID) VALOR_UNITARIO_MEDIO,   SUM((PDIT.QUANTIDADE * PDIT.VALOR_UNITARIO) - PDIT.VALOR_DESCONTO + PDIT.VALOR_ACRESCIMO)  over (partition by Pr.ID) VALOR_TOTAL,   ((SUM(PDIT.QUANTIDADE) over (partition by Pr.ID)/sum(pdit.quantidade) over ())*100 )PERCENTUAL from PRODUTO Pr inner join PEDIDO_ITEM pdit on (pdit.FK_PRODUTO = PR.ID) inner join PEDIDO PED on (PED.ID = pdit.FK_PEDIDO) inner join CADASTRO EMP on (EMP.ID = PED.FK_EMPRESA) INNER JOIN TIPO_PEDIDO TP   ON (TP.ID = PED.FK_TIPO_PEDIDO) WHERE (TP.TIPO = " + TiposPedido.TipoPedidoTipo.VENDA.ordinal() + ")   AND (:EMPRESA)   AND (:CLIENTE)   AND (:STATUS)   AND (:ORIGEM)   AND (:SITUACAO)   AND (:PERIODO)  " + "PLAN SORT (SORT (SORT (JOIN (TP NATURAL, PED INDEX (FK_PEDIDO_2 :PEDIDO_DATA_MOV_INDEX), EMP INDEX (PK_CADASTRO), PDIT INDEX (FK_PEDIDO_ITEM_1), PR INDEX (PK_PRODUTO)))))" + "order by 8 desc "),

        /**
         * Through the left joins, products without a subgroup or group are reported under id -9999
         * with the labels Sem Subgrupo and Sem Grupo. PERCENTUAL is the subgroup's share of its
         * group's quantity, and PERCENTUALGRUPO is the group's share of all quantity. With 40 of a
         * group's 80 units, out of 200 units in total, they are 50 and 40. Rows are sorted by
         * group share, then by subgroup share, both descending.
         */
        GRUPO("SELECT  DISTINCT   (CASE WHEN (PG.ID IS NULL) THEN -9999 ELSE  PG.ID END)GRUPOID,   (CASE WHEN (PG.ID IS NULL) THEN 'Sem Grupo' ELSE PG.DESCRICAO END)GRUPODESCRICAO,   (CASE WHEN (PGS.ID IS NULL) THEN -9999 ELSE  PGS.ID END)ID,   (CASE WHEN (PGS.ID IS NULL) THEN 'Sem Subgrupo' ELSE PGS.DESCRICAO END)DESCRICAO,   TRUNC(SUM(PDIT.QUANTIDADE) over (partition by PGS.ID) )QUANTIDADE,   ((SUM(PDIT.QUANTIDADE) over (partition by PGS.ID)/sum(pdit.quantidade) over (partition by PG.ID))*100 )PERCENTUAL,   ((SUM(PDIT.QUANTIDADE) over (partition by PG.ID)/sum(pdit.quantidade) over ())*100 )PERCENTUALGRUPO FROM PRODUTO PR INNER JOIN PEDIDO_ITEM PDIT ON (PDIT.FK_PRODUTO = PR.ID)  INNER JOIN PEDIDO PED ON (PED.ID = PDIT.FK_PEDIDO) INNER JOIN CADASTRO EMP ON (EMP.ID = PED.FK_EMPRESA) INNER JOIN TIPO_PEDIDO TP   ON (TP.ID = PED.FK_TIPO_PEDIDO) LEFT  JOIN PRODUTO_SUBGRUPO PGS ON (PGS.ID = PR.FK_PRODUTO_SUBGRUPO) LEFT  JOIN PRODUTO_GRUPO    PG  ON (PG.ID = PGS.FK_PRODUTO_GRUPO)  WHERE (TP.TIPO = " + TiposPedido.TipoPedidoTipo.VENDA.ordinal() + ")   AND (:EMPRESA)   AND (:CLIENTE)   AND (:STATUS)   AND (:ORIGEM)   AND (:SITUACAO)   AND (:PERIODO) " + "PLAN SORT (SORT (SORT (SORT (JOIN (JOIN (JOIN (TP NATURAL, PED INDEX (FK_PEDIDO_2 :PEDIDO_DATA_MOV_INDEX), EMP INDEX (PK_CADASTRO), PDIT INDEX (FK_PEDIDO_ITEM_1), PR INDEX (PK_PRODUTO)), PGS INDEX (PK_PRODUTO_SUBGRUPO)), PG INDEX (PK_PRODUTO_GRUPO))))))" + "ORDER BY 7 DESC, 6 DESC ");

        private final String mSQL;

        TipoSQL(final String sql) {
            this.mSQL = sql;
        }

        public String getSQL() {
            return this.mSQL;
        }

    }

    /**
     * Placeholder names in the TipoSQL templates; they are passed to replaceAll, so they are read
     * as regular expressions.
     */
    private static final String PARAM_EMPRESA = ":EMPRESA";
    private static final String PARAM_CLIENTE = ":CLIENTE";
    private static final String PARAM_STATUS = ":STATUS";
    private static final String PARAM_ORIGEM = ":ORIGEM";
    private static final String PARAM_SITUACAO = ":SITUACAO";
    private static final String PARAM_PERIODO = ":PERIODO";
    private static final String PARAM_PEDIDO_DATA_MOV_INDEX = ":PEDIDO_DATA_MOV_INDEX";
    private static final String PARAM_EMPRESAID = ":IDEMPRESA";

    /**
     * Personalised dates are kept apart from the inherited period dates so they can be restored
     * when the preset period is set to null.
     */
    private Date mDataIniPersonalizado;
    private Date mDataFimPersonalizado;
    private TiposComum.PeriodoConsulta mPeriodoConsulta;

    @Override
    public String[] getSQL() {
        final String[] sql = new String[2];

        // Index positions must match TipoSQL ordinals, since getRegistrosFromDados looks results
        // up by ordinal.
        sql[0] = getSQLProduto();
        sql[1] = getSQLGrupo();

        return sql;
    }

    @Override
    public void limparFiltros() {
        // In the filter builders, zero ids, a null origin and an empty status list all turn into 1
        // = 1, which removes those conditions. Setting DIA also overwrites the inherited start and
        // end dates with that preset's range.
        setEmpresaId(0);
        setClienteId(0);
        setSituacaoId(0);
        setPeriodoConsulta(TiposComum.PeriodoConsulta.DIA);
        setDataIniPersonalizado(null);
        setDataFimPersonalizado(null);
        setPedidoOrigem(null);
        clearPedidoStatus();
    }

    @Override
    public void setFiltrosPadrao() {
        super.setFiltrosPadrao();
        clearPedidoStatus();
        // The fully qualified name is needed because the imported TiposComum is a different class.
        // After this, the default query keeps only BAIXADO and FATURADO orders.
        addPedidoStatus(br.com.syrotix.lib.tipo.TiposComum.PedidoStatus.BAIXADO);
        addPedidoStatus(br.com.syrotix.lib.tipo.TiposComum.PedidoStatus.FATURADO);
    }

    private String getSQLProduto() {
        // The period fragment is built from the order's movement-date column under the PED alias
        // and from the current inherited dates. :IDEMPRESA is filled with the company id, or 0.
        final String sql = TipoSQL.PRODUTO.getSQL()
                .replaceAll(PARAM_EMPRESA, getFiltroEmpresa())
                .replaceAll(PARAM_CLIENTE, getFiltroCliente())
                .replaceAll(PARAM_STATUS, getFiltroStatus())
                .replaceAll(PARAM_ORIGEM, getFiltroOrigem())
                .replaceAll(PARAM_SITUACAO, getFiltroSituacao())
                .replaceAll(PARAM_PERIODO, ConsultaUtils.getFiltroPeriodo(ConsultaFieldCompat.getInstance().get(Pedido.DATA_MOVIMENTACAO, "PED"),
                        new PeriodoData(getDataIni(), getDataFim())))
                .replaceAll(PARAM_EMPRESAID, getFiltroEmpresaID())
                .replaceAll(PARAM_PEDIDO_DATA_MOV_INDEX, ConsultaFieldCompat.getInstance().get(Pedido.IND_DATA_MOVIMENTACAO));
        return sql;
    }

    private String getSQLGrupo() {
        // The group template has no :IDEMPRESA placeholder, so that replacement is left out here.
        final String sql = TipoSQL.GRUPO.getSQL()
                .replaceAll(PARAM_EMPRESA, getFiltroEmpresa())
                .replaceAll(PARAM_CLIENTE, getFiltroCliente())
                .replaceAll(PARAM_STATUS, getFiltroStatus())
                .replaceAll(PARAM_ORIGEM, getFiltroOrigem())
                .replaceAll(PARAM_SITUACAO, getFiltroSituacao())
                .replaceAll(PARAM_PERIODO, ConsultaUtils.getFiltroPeriodo(ConsultaFieldCompat.getInstance().get(Pedido.DATA_MOVIMENTACAO, "PED"),
                        new PeriodoData(getDataIni(), getDataFim())))
                .replaceAll(PARAM_PEDIDO_DATA_MOV_INDEX, ConsultaFieldCompat.getInstance().get(Pedido.IND_DATA_MOVIMENTACAO));

        return sql;
    }

    private String getFiltroEmpresa() {
        if (getEmpresaId() == 0) {
            return "1 = 1";
        } else {
            return "EMP.ID = " + getEmpresaId();
        }
    }

    /**
     * Feeds the CASE in the product query: 0 shows GERAL, and any other id shows the company's
     * name.
     */
    private String getFiltroEmpresaID() {
        if (getEmpresaId() == 0) {
            return "0";
        } else {
            return getEmpresaId() + "";
        }
    }

    private String getFiltroCliente() {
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
            // Compares against the enum ordinal, so reordering the PedidoOrigem constants changes
            // which stored value matches.
            return "PED.ORIGEM = " + getPedidoOrigem().ordinal();
        }
    }

    private String getFiltroSituacao() {
        if (getSituacaoId() == 0) {
            return "1 = 1";
        } else {
            return "PED.FK_PEDIDO_SITUACAO = " + getSituacaoId();
        }
    }

    /**
     * With no preset, the current start and end dates are returned as they are; otherwise
     * ConsultaUtils computes the preset's range.
     */
    public PeriodoData getPeriodo() {
        if (mPeriodoConsulta == null) {
            return new PeriodoData(this.getDataIni(), this.getDataFim());
        } else {
            return ConsultaUtils.getDataFromPeriodoConsulta(mPeriodoConsulta, false);
        }
    }

    private String getFiltroStatus() {
        if (getPedidoStatus().isEmpty()) {
            return "1 = 1";
        } else {
            // Statuses are compared by ordinal, using the list built by FuturaLibUtils in the
            // order the statuses were added.
            return "PED.STATUS IN " + FuturaLibUtils.getEnumListOrdinals(getPedidoStatus());
        }
    }

    public static ConsultaResult.Registros getRegistrosFromDados(final ConsultaResult.Dados dados, final TipoSQL tipoSQL) {
        return dados.getRegistros(tipoSQL.ordinal());
    }

    @Override
    public Date getDataIniPersonalizado() {
        return mDataIniPersonalizado;
    }

    @Override
    public void setDataIniPersonalizado(final Date dataIniPersonalizado) {
        this.mDataIniPersonalizado = dataIniPersonalizado;
    }

    @Override
    public Date getDataFimPersonalizado() {
        return mDataFimPersonalizado;
    }

    @Override
    public void setDataFimPersonalizado(final Date dataFimPersonalizado) {
        this.mDataFimPersonalizado = dataFimPersonalizado;
    }

    @Override
    public TiposComum.PeriodoConsulta getPeriodoConsulta() {
        return mPeriodoConsulta;
    }

    @Override
    public void setPeriodoConsulta(final TiposComum.PeriodoBase periodoBase) {
        // The field is assigned before getPeriodo is called because getPeriodo reads it to choose
        // between the preset range and the stored dates. A PeriodoBase that is not a
        // PeriodoConsulta makes the cast throw. A null preset falls back to the personalised
        // dates, which may themselves be null.
        this.mPeriodoConsulta = (TiposComum.PeriodoConsulta) periodoBase;
        if (periodoBase != null) {
            final PeriodoData periodo = getPeriodo();
            setDataIni(periodo.getDataIni());
            setDataFim(periodo.getDataFim());
        } else {
            setDataIni(getDataIniPersonalizado());
            setDataFim(getDataFimPersonalizado());
        }
    }

    @Override
    public boolean hasPeriodoPersonalizado() {
        // True when either personalised date is set; both need not be.
        return getDataIniPersonalizado() != null || getDataFimPersonalizado() != null;
    }

}
