/*
 * Builds the two EXECUTE BLOCK statements of a synthetic product-group sales report. The first
 * gives one row per active company plus a 'Total' row; the second gives the top five product
 * groups or subgroups plus an 'Outros' remainder row. Each statement is a template held in the
 * TipoAgrupamentoProdutoGrupo enum, and its colon placeholders are replaced by WHERE fragments
 * built from the inherited filter state. The period setters keep dataIni/dataFim in step with
 * either a preset PeriodoConsulta or the custom dates, so they must run before getSQL for the
 * range to take effect. getRegistrosFromDados reads the results back by enum ordinal, which
 * matches the order in which getSQL returns the statements.
 */
package br.com.renlavio.ceo.lib.model.consulta.dados.produtos;

import br.com.syrotix.lib.FuturaLibUtils;
import br.com.syrotix.lib.tipo.TiposCadastro;
import br.com.syrotix.lib.tipo.TiposPedido;
import br.com.renlavio.ceo.lib.core.ConsultaFieldCompat;
import br.com.renlavio.ceo.lib.geral.ConsultaUtils;
import br.com.renlavio.ceo.lib.model.PeriodoData;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.fieldcompat.Pedido;
import br.com.renlavio.ceo.lib.model.consulta.interfaces.IConsultaPeriodoPersonalizado;
import br.com.renlavio.ceo.lib.tipo.TiposComum;

import java.util.Date;

public class ConsultaProdutoGrupoSintetico extends ConsultaProdutoGrupoBase implements IConsultaPeriodoPersonalizado {

    /**
     * Placeholders are passed to String.replaceAll, so each is read as a regex, and any '$' or '\'
     * in the replacement text is treated specially.
     */
    private static final String PARAM_EMPRESA = ":EMPRESA";
    private static final String PARAM_EMPRESAID = ":IDEMPRESA";
    private static final String PARAM_CLIENTE = ":CLIENTE";
    private static final String PARAM_ORIGEM = ":ORIGEM";
    private static final String PARAM_STATUS = ":STATUS";
    private static final String PARAM_SITUACAO = ":SITUACAO";
    private static final String PARAM_PERIODO = ":PERIODO";
    private static final String PARAM_ORDER_GROUP = ":ORDER_GROUP";


    /**
     * These placeholders appear only in the PRODUTOGRUPO template, where they pick the group or
     * subgroup column and the label used for products without one.
     */
    private static final String PARAM_GRUPO_SUBGRUPO_DESCRICAO = ":GRUPO_SUBGRUPO_DESCRICAO";
    private static final String PARAM_GRUPO_SUBGRUPO_ID = ":GRUPO_SUBGRUPO_ID";
    private static final String PARAM_SEM_GRUPO_SUBGRUPO = ":SEM_GRUPO_SUBGRUPO";
    private static final String PARAM_PEDIDO_DATA_MOV_INDEX = ":PEDIDO_DATA_MOV_INDEX";


    /**
     * Custom range dates; when no preset period is set, setPeriodoConsulta(null) copies these into
     * dataIni/dataFim, and either may be null.
     */
    private Date mDataIniPersonalizado;
    private Date mDataFimPersonalizado;
    /**
     * Null means the custom or explicit dataIni/dataFim range is used instead of a preset.
     */
    private TiposComum.PeriodoConsulta mPeriodoConsulta;


    /**
     * Defaults to a single-day range of today for all companies, since company id 0 disables the
     * company filter.
     */
    public ConsultaProdutoGrupoSintetico() {
        this(new Date(), new Date(), 0);
    }

    public ConsultaProdutoGrupoSintetico(Date dataIni, Date dataFim, int idEmpresa) {
        setDataIni(dataIni);
        setDataFim(dataFim);
        setEmpresaId(idEmpresa);
    }

    @Override
    public String[] getSQL() {
        // The array order must match the enum ordinals (EMPRESA 0, PRODUTOGRUPO 1), because
        // getRegistrosFromDados looks up results by ordinal.
        return new String[]{getSQLAgrupamentoEmpresa(), getSQLAgrupamentoProdutoGrupo()};
    }

    @Override
    public void limparFiltros() {
        // Setting the period to DIA also overwrites dataIni/dataFim through setPeriodoConsulta, so
        // clearing leaves a one-day range rather than none.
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
        // Replaces any inherited status list, so the default report counts only BAIXADO and
        // FATURADO orders.
        super.setFiltrosPadrao();
        clearPedidoStatus();
        addPedidoStatus(br.com.syrotix.lib.tipo.TiposComum.PedidoStatus.BAIXADO);
        addPedidoStatus(br.com.syrotix.lib.tipo.TiposComum.PedidoStatus.FATURADO);
    }

    /**
     * "1 = 1" is a neutral condition that keeps the surrounding "AND (...)" valid when the filter
     * is off.
     */
    private String getFiltroEmpresa() {
        if (getEmpresaId() == 0) {
            return "1 = 1";
        } else {
            return "EMP.ID = " + getEmpresaId();
        }
    }

    private String getFiltroEmpresaID() {
        if (getEmpresaId() == 0) {
            return "0";
        } else {
            return getEmpresaId() + "";
        }
    }

    /**
     * Client id 0 means all clients; otherwise orders are restricted to that customer record.
     */
    private String getFiltroCliente() {
        if (getClienteId() == 0) {
            return "1 = 1";
        } else {
            return "PED.FK_CADASTRO = " + getClienteId();
        }
    }

    /**
     * Compares the stored column with the enum ordinal, so reordering PedidoOrigem constants
     * changes which rows match.
     */
    private String getFiltroOrigem() {
        if (getPedidoOrigem() == null) {
            return "1 = 1";
        } else {
            return "PED.ORIGEM = " + getPedidoOrigem().ordinal();
        }
    }

    /**
     * Situation id 0 disables the filter.
     */
    private String getFiltroSituacao() {
        if (getSituacaoId() == 0) {
            return "1 = 1";
        } else {
            return "PED.FK_PEDIDO_SITUACAO = " + getSituacaoId();
        }
    }


    /**
     * POR_SUBGRUPO groups by the subgroup alias pgs; every other chart type groups by the parent
     * group alias pg.
     */
    private String getFiltroGrupoSubgrupoID() {
        if (getProdutoTipoGrafico() == TiposComum.ProdutoTipoGrafico.POR_SUBGRUPO) {
            return "pgs.id";
        } else {
            return "pg.id";
        }
    }

    /**
     * Chosen with the same test as getFiltroGrupoSubgrupoID, so the ID and the description always
     * come from the same table.
     */
    private String getFiltroGrupoSubgrupoDescricao() {
        if (getProdutoTipoGrafico() == TiposComum.ProdutoTipoGrafico.POR_SUBGRUPO) {
            return "pgs.descricao";
        } else {
            return "pg.descricao";
        }
    }

    /**
     * A null preset returns the stored dataIni/dataFim unchanged; otherwise ConsultaUtils derives
     * the range from the preset.
     */
    public PeriodoData getPeriodo() {
        if (mPeriodoConsulta == null) {
            return new PeriodoData(getDataIni(), getDataFim());
        }
        return ConsultaUtils.getDataFromPeriodoConsulta(mPeriodoConsulta, false);
    }

    /**
     * An empty status set means no status filter; otherwise the ordinals are rendered as an IN
     * list.
     */
    private String getFiltroStatus() {
        if (getPedidoStatus().isEmpty()) {
            return "1 = 1";
        } else {
            return "PED.STATUS IN " + FuturaLibUtils.getEnumListOrdinals(getPedidoStatus());
        }
    }

    /**
     * Maps the preset to grouping column names, with null falling back to DIA; any preset outside
     * the four cases throws.
     */
    private String getOrderGroup() {
        if (mPeriodoConsulta == null) {
            return "DIA";
        }

        switch (mPeriodoConsulta) {
            case DIA:
                return "DIA";
            case SEMANA:
                return "SEMANA";
            case MES:
                return "ANO, MES";
            case ANO:
                return "ANO";
            default:
                throw new RuntimeException("Período não implementado.");
        }
    }


    /**
     * Picks the result set by the enum ordinal, so PRODUTOGRUPO reads the second statement's
     * records.
     */
    public static ConsultaResult.Registros getRegistrosFromDados(ConsultaResult.Dados dados, TipoAgrupamentoProdutoGrupo grupo) {
        return dados.getRegistros(grupo.ordinal());
    }

/////////////////////   INTERFACE  ////////////////////////////////

    @Override
    public Date getDataIniPersonalizado() {
        return mDataIniPersonalizado;
    }

    @Override
    public void setDataIniPersonalizado(Date dataIniPersonalizado) {
        mDataIniPersonalizado = dataIniPersonalizado;
    }

    @Override
    public Date getDataFimPersonalizado() {
        return mDataFimPersonalizado;
    }

    @Override
    public void setDataFimPersonalizado(Date dataFimPersonalizado) {
        mDataFimPersonalizado = dataFimPersonalizado;
    }

    @Override
    public TiposComum.PeriodoConsulta getPeriodoConsulta() {
        return mPeriodoConsulta;
    }

    @Override
    public void setPeriodoConsulta(TiposComum.PeriodoBase periodoConsulta) {
        // The cast throws ClassCastException if a PeriodoBase of another subtype is passed; the
        // field must be assigned before getPeriodo, which reads it.
        mPeriodoConsulta = (TiposComum.PeriodoConsulta) periodoConsulta;
        if (mPeriodoConsulta != null) {
            PeriodoData p = getPeriodo();
            setDataIni(p.getDataIni());
            setDataFim(p.getDataFim());
        } else {
            // Falls back to the custom dates, which may both be null after limparFiltros.
            setDataIni(getDataIniPersonalizado());
            setDataFim(getDataFimPersonalizado());
        }
    }

    @Override
    public boolean hasPeriodoPersonalizado() {
        // True if either bound is set, so a half-open custom range still counts.
        return getDataIniPersonalizado() != null || getDataFimPersonalizado() != null;
    }
/////////////////////   ENUMS  ////////////////////////////////

    public enum TipoAgrupamentoProdutoGrupo {

        /**
         * Loops over active companies matching the company filter and runs the per-company totals
         * through EXECUTE STATEMENT, whose body is a quoted string; the company id is therefore
         * spliced in with ' || EMPRESA_ID || '. Each company row is emitted with suspend, and a
         * final 'Total' row with id 0 sums the quantities and order counts. Its MEDIA is left at 0
         * unless both sums are positive: for example, 120 and 80 units over 10 and 5 orders give
         * 200/15, truncated to 13.
         */
        EMPRESA("EXECUTE BLOCK    " +
                "RETURNS (EMPRESA_ID INTEGER, EMPRESA_FANTASIA VARCHAR(80), QTDE_TOTAL BIGINT, QTDE_FATURADO BIGINT, TOTAL_PEDIDO BIGINT, MEDIA BIGINT) " +
                "AS " +
                "DECLARE Totalidador BIGINT = 0;  " +
                "DECLARE TOTAL_PEDIDOITEM BIGINT = 0;  " +
                "DECLARE Total_Faturado BIGINT = 0;  " +
                "Begin   " +
                "FOR SELECT          " +
                "ID, FANTASIA       " +
                "FROM CADASTRO EMP       " +
                "WHERE (STATUS = " + TiposCadastro.CadastroStatus.ATIVO.ordinal() + ") AND (CHK_EMPRESA = 'S') AND (" + PARAM_EMPRESA + ")        " +
                "ORDER BY FANTASIA DESC        " +
                "INTO EMPRESA_ID, EMPRESA_FANTASIA        " +
                "DO        " +
                "BEGIN         " +
                "EXECUTE STATEMENT('select                        " +
                "trunc(coalesce(sum(coalesce(pdit.quantidade,0)),0))t,                       " +
                "trunc(COALESCE(SUM(IIF(PED.STATUS = " + br.com.syrotix.lib.tipo.TiposComum.PedidoStatus.FATURADO.ordinal() + ", pdit.quantidade, 0)), 0)),                       " +
                "COUNT(DISTINCT PED.ID),                       " +
                "TRUNC(SUM(COALESCE(PDIT.QUANTIDADE,0))/COUNT(DISTINCT PED.ID))            " +
                "from PEDIDO_ITEM pdit             " +
                "inner join PEDIDO PED on (PED.ID = pdit.FK_PEDIDO)             " +
                "inner join CADASTRO EMP on (EMP.ID = PED.FK_EMPRESA)             " +
                "INNER JOIN TIPO_PEDIDO TP   ON (TP.ID = PED.FK_TIPO_PEDIDO)             " +
                "inner join produto p on (p.id = pdit.FK_PRODUTO)             " +
                "left join  PRODUTO_SUBGRUPO pgs on (pgs.id = p.FK_PRODUTO_SUBGRUPO)             " +
                "left join  PRODUTO_GRUPO  pg on (pg.id = pgs.FK_PRODUTO_GRUPO)              " +
                "WHERE (TP.TIPO = " + TiposPedido.TipoPedidoTipo.VENDA.ordinal() + ")               " +
                "AND (PED.FK_EMPRESA = ' || EMPRESA_ID || ')               " +
                "AND (" + PARAM_CLIENTE + ")               " +
                "AND (" + PARAM_STATUS + ")               " +
                "AND (" + PARAM_ORIGEM + ")               " +
                "AND (" + PARAM_SITUACAO + ")               " +
                "AND (" + PARAM_PERIODO + ")             " +
                "PLAN JOIN (JOIN (JOIN (TP NATURAL, PED INDEX (FK_PEDIDO_2, FK_PEDIDO_1 " + PARAM_PEDIDO_DATA_MOV_INDEX + "), EMP INDEX (PK_CADASTRO), PDIT INDEX (FK_PEDIDO_ITEM_1), P INDEX (PK_PRODUTO)), PGS INDEX (PK_PRODUTO_SUBGRUPO)), PG INDEX (PK_PRODUTO_GRUPO))')             " +
                "INTO QTDE_TOTAL, QTDE_FATURADO, TOTAL_PEDIDO, MEDIA ;                        " +
                "Totalidador = Totalidador + QTDE_TOTAL;             " +
                "Total_Faturado = Total_Faturado + QTDE_FATURADO;             " +
                "TOTAL_PEDIDOITEM = TOTAL_PEDIDOITEM + TOTAL_PEDIDO;             " +
                "suspend; " +
                "\t   " +
                "end   " +
                "EMPRESA_ID = 0;   " +
                "EMPRESA_FANTASIA = 'Total';   " +
                "QTDE_TOTAL = Totalidador;   " +
                "QTDE_FATURADO = Total_Faturado;   " +
                "TOTAL_PEDIDO = TOTAL_PEDIDOITEM;   " +
                "MEDIA = 0;   " +
                "if ((Totalidador > 0) and (TOTAL_PEDIDOITEM > 0)) then      " +
                "MEDIA = trunc(Totalidador / TOTAL_PEDIDOITEM);  " +
                "suspend;" +
                "end "),


        /**
         * Uses window sums to compute each group's quantity, the overall total and its percentage,
         * then keeps the five largest groups by quantity (order by 3 desc). Products without a
         * group map to id -9999 with a 'Sem Grupo' or 'Sem Subgrupo' label. If those five add up
         * to less than the total, an 'Outros' row (id 0) carries the remainder: a total of 1000
         * with 850 in the top five yields 150, which is 15 percent.
         */
        PRODUTOGRUPO("EXECUTE BLOCK    " +
                "RETURNS (EMPRESA_ID INTEGER, EMPRESA_FANTASIA VARCHAR(80), GRUPO_ID INTEGER, GRUPO_DESCRICAO   VARCHAR(80), QTDE_GRUPO BIGINT, QTDE_TOTAL BIGINT, PERCENTUAL D_PERCENTUAL)    " +
                "AS    DECLARE Totalizador BIGINT = 0;     " +
                "Begin      " +
                "if (" + PARAM_EMPRESAID + " <> 0) then      " +
                "begin        " +
                "SELECT           " +
                "ID, FANTASIA         " +
                "FROM CADASTRO EMP         " +
                "WHERE (STATUS = 1) AND (CHK_EMPRESA = 'S') AND (ID = " + PARAM_EMPRESAID + ")        " +
                "ORDER BY FANTASIA DESC         " +
                "INTO EMPRESA_ID, EMPRESA_FANTASIA;      " +
                "end       " +
                "else      " +
                "begin        " +
                "EMPRESA_ID = 0;        " +
                "EMPRESA_FANTASIA = 'Todos';      " +
                "end          " +
                "\tTotalizador = 0;           " +
                "for          " +
                "select first 5          " +
                "distinct            " +
                "(case when (" + PARAM_GRUPO_SUBGRUPO_ID + " is null) then -9999 else  " + PARAM_GRUPO_SUBGRUPO_ID + " end)ID,            " +
                "(case when (" + PARAM_GRUPO_SUBGRUPO_ID + " is null) then " + PARAM_SEM_GRUPO_SUBGRUPO + " else " + PARAM_GRUPO_SUBGRUPO_DESCRICAO + " end)DESCRICAO,            " +
                "trunc(coalesce(sum(pdit.quantidade) over (partition by " + PARAM_GRUPO_SUBGRUPO_ID + "),0))v,            " +
                "trunc(coalesce(sum(pdit.quantidade) over (),0))t,            " +
                "coalesce(((sum(pdit.quantidade) over (partition by " + PARAM_GRUPO_SUBGRUPO_ID + ")/sum(pdit.quantidade) over ())*100),0)p         " +
                "from PEDIDO_ITEM pdit         " +
                "inner join PEDIDO PED on (PED.ID = pdit.FK_PEDIDO)         " +
                "inner join CADASTRO EMP on (EMP.ID = PED.FK_EMPRESA)          " +
                "INNER JOIN TIPO_PEDIDO TP   ON (TP.ID = PED.FK_TIPO_PEDIDO)         " +
                "inner join produto p on (p.id = pdit.FK_PRODUTO)          " +
                "left join  PRODUTO_SUBGRUPO pgs on (pgs.id = p.FK_PRODUTO_SUBGRUPO)           " +
                "left join  PRODUTO_GRUPO  pg on (pg.id = pgs.FK_PRODUTO_GRUPO)  " +
                "WHERE (TP.TIPO = " + TiposPedido.TipoPedidoTipo.VENDA.ordinal() + ")   " +
                "AND (" + PARAM_EMPRESA + ")  " +
                " AND (" + PARAM_CLIENTE + ")" +
                "   AND (" + PARAM_STATUS + ")" +
                "   AND (" + PARAM_ORIGEM + ")  " +
                " AND (" + PARAM_SITUACAO + ") " +
                "  AND (" + PARAM_PERIODO + ")  " +
                " PLAN SORT (SORT (SORT (JOIN (JOIN (JOIN (TP NATURAL, PED INDEX (FK_PEDIDO_2 " + PARAM_PEDIDO_DATA_MOV_INDEX + "), EMP INDEX (PK_CADASTRO), PDIT INDEX (FK_PEDIDO_ITEM_1), P INDEX (PK_PRODUTO)), PGS INDEX (PK_PRODUTO_SUBGRUPO)), PG INDEX (PK_PRODUTO_GRUPO)))))   " +
                "order by 3 desc   " +
                "INTO GRUPO_ID,GRUPO_DESCRICAO, QTDE_GRUPO, QTDE_TOTAL, PERCENTUAL    " +
                "do     " +
                "begin             " +
                "Totalizador = Totalizador + QTDE_GRUPO;            " +
                "suspend;            " +
                "end\t            " +
                "if ((Totalizador > 0) and (Totalizador <  QTDE_TOTAL)) then            " +
                "begin             " +
                "GRUPO_ID           = 0;             " +
                "GRUPO_DESCRICAO    = 'Outros';             " +
                "QTDE_TOTAL = QTDE_TOTAL;             " +
                "QTDE_GRUPO = QTDE_TOTAL - Totalizador;                    " +
                "PERCENTUAL = (QTDE_GRUPO * 100)/ QTDE_TOTAL;             " +
                "suspend;              " +
                "end             " +
                "end  ");


        /**
         * Raw template text; it is never modified, since each call to replaceAll returns a new
         * string.
         */
        private final String mSQL;

        TipoAgrupamentoProdutoGrupo(final String sql) {
            mSQL = sql;
        }

        public String getSQL() {
            return mSQL;
        }
    }

//// SQL e filtros

    private String getSQLAgrupamentoEmpresa() {


        // The period filter is built with true as the last argument, while
        // getSQLAgrupamentoProdutoGrupo passes false; here the filter ends up inside the EXECUTE
        // STATEMENT string literal.
        return TipoAgrupamentoProdutoGrupo.EMPRESA.getSQL()
                .replaceAll(PARAM_EMPRESA, getFiltroEmpresa())
                .replaceAll(PARAM_CLIENTE, getFiltroCliente())
                .replaceAll(PARAM_STATUS, getFiltroStatus())
                .replaceAll(PARAM_ORIGEM, getFiltroOrigem())
                .replaceAll(PARAM_SITUACAO, getFiltroSituacao())
                .replaceAll(PARAM_PERIODO, ConsultaUtils.getFiltroPeriodo(ConsultaFieldCompat.getInstance().get(Pedido.DATA_MOVIMENTACAO, "PED"), new PeriodoData(getDataIni(), getDataFim()), true))
                .replaceAll(PARAM_PEDIDO_DATA_MOV_INDEX, ConsultaFieldCompat.getInstance().get(Pedido.IND_DATA_MOVIMENTACAO));


    }

    /**
     * Fills the group-specific placeholders first, then the shared order filters, and applies the
     * same period range as the company statement.
     */
    private String getSQLAgrupamentoProdutoGrupo() {

        // :IDEMPRESA is replaced before :EMPRESA so the longer parameter is not partially matched
        return TipoAgrupamentoProdutoGrupo.PRODUTOGRUPO.getSQL()
                .replaceAll(PARAM_EMPRESAID, getFiltroEmpresaID())
                .replaceAll(PARAM_GRUPO_SUBGRUPO_ID, getFiltroGrupoSubgrupoID())
                .replaceAll(PARAM_GRUPO_SUBGRUPO_DESCRICAO, getFiltroGrupoSubgrupoDescricao())
                .replaceAll(PARAM_SEM_GRUPO_SUBGRUPO, getProdutoTipoGrafico() == TiposComum.ProdutoTipoGrafico.POR_SUBGRUPO ? "'Sem Subgrupo'" : "'Sem Grupo'")
                .replaceAll(PARAM_EMPRESA, getFiltroEmpresa())
                .replaceAll(PARAM_CLIENTE, getFiltroCliente())
                .replaceAll(PARAM_STATUS, getFiltroStatus())
                .replaceAll(PARAM_ORIGEM, getFiltroOrigem())
                .replaceAll(PARAM_SITUACAO, getFiltroSituacao())
                .replaceAll(PARAM_PERIODO, ConsultaUtils.getFiltroPeriodo(ConsultaFieldCompat.getInstance().get(Pedido.DATA_MOVIMENTACAO, "PED"), new PeriodoData(getDataIni(), getDataFim()), false))
                .replaceAll(PARAM_ORDER_GROUP, getOrderGroup())
                .replaceAll(PARAM_PEDIDO_DATA_MOV_INDEX, ConsultaFieldCompat.getInstance().get(Pedido.IND_DATA_MOVIMENTACAO));


    }


}
