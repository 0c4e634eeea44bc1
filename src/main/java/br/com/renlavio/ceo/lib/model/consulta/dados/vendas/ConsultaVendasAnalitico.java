package br.com.renlavio.ceo.lib.model.consulta.dados.vendas;

import br.com.syrotix.lib.tipo.TiposCadastro;
import br.com.syrotix.lib.tipo.TiposComum;
import br.com.syrotix.lib.tipo.TiposPedido;
import br.com.renlavio.ceo.lib.basedados.firebird.FirebirdUtil;
import br.com.renlavio.ceo.lib.core.ConsultaFieldCompat;
import br.com.renlavio.ceo.lib.geral.ConsultaUtils;
import br.com.renlavio.ceo.lib.model.PeriodoData;
import br.com.renlavio.ceo.lib.model.consulta.fieldcompat.Pedido;

import java.util.Date;

/**
 * List of the sales orders of the period, newest first, one row per order. Rows of the same date
 * are contiguous (the list groups them under a date header) and "id" opens the order detail.
 */
public class ConsultaVendasAnalitico extends ConsultaVendasBase {

    private static final String PARAM_FILTRO = ":FILTRO";
    private static final String PARAM_CAMPO_DATA = ":CAMPO_DATA";
    /**
     * STATUS is the PedidoStatus ordinal. DATA is the movement date of the order (field-compat:
     * PED.DATA_MOVIMENTACAO, or COALESCE(PED.DATA_SAIDA_ENTRADA, PED.DATA_EMISSAO) on databases
     * without it).
     */
    private static final String SQL =
        "SELECT PED.ID, " +
        "       PED.NRO_PEDIDO, " +
        "       (:CAMPO_DATA)DATA, " +
        "       PED.TOTAL_PEDIDO, " +
        "       PED.STATUS, " +
        "       (EMP.ID)EMPRESA_ID, " +
        "       (EMP.FANTASIA)EMPRESA_FANTASIA, " +
        "       (CLI.FANTASIA)CLIENTE_FANTASIA, " +
        "       (VEN.FANTASIA)VENDEDOR_FANTASIA " +
        "FROM PEDIDO PED " +
        "INNER JOIN TIPO_PEDIDO TP  ON (TP.ID = PED.FK_TIPO_PEDIDO) " +
        "INNER JOIN CADASTRO    EMP ON (EMP.ID = PED.FK_EMPRESA) " +
        "LEFT  JOIN CADASTRO    CLI ON (CLI.ID = PED.FK_CADASTRO) " +
        "LEFT  JOIN CADASTRO    VEN ON (VEN.ID = PED.FK_VENDEDOR) " +
        "WHERE :FILTRO " +
        "ORDER BY 3 DESC, 1 DESC";

    public ConsultaVendasAnalitico() {
    }

    @Override
    public String[] getSQL() {
        // The filter text already holds the resolved date column, not the placeholder, so the
        // second replacement only touches the select list.
        return new String[]{SQL.replaceAll(PARAM_FILTRO, getFiltro()).replaceAll(PARAM_CAMPO_DATA, getCampoData())};
    }

    @Override
    public void limparFiltros() {
        setEmpresaId(0);
        setClienteId(0);
        setSituacaoId(0);
        // Both bounds are set to the current date rather than null, so clearing keeps a period
        // filter. Null bounds would drop it.
        setDataIni(new Date());
        setDataFim(new Date());
        setPedidoOrigem(null);
        // An empty list means every status.
        clearPedidoStatus();
    }

    /**
     * The same default statuses as ConsultaVendasSintetico, so a copy of the summary query counts
     * no changed filter.
     */
    @Override
    public void setFiltrosPadrao() {
        // super runs first, so the two statuses below replace whatever the parent set instead of
        // adding to it.
        super.setFiltrosPadrao();

        clearPedidoStatus();
        addPedidoStatus(TiposComum.PedidoStatus.BAIXADO);
        addPedidoStatus(TiposComum.PedidoStatus.FATURADO);
    }

    /**
     * The same expression is used in the select list and in the period filter, so the date shown
     * is the date filtered on.
     */
    private String getCampoData() {
        return ConsultaFieldCompat.getInstance().get(Pedido.DATA_MOVIMENTACAO, "PED");
    }

    /**
     * Sales orders of active companies only, as in the per-company totals of
     * ConsultaVendasSintetico; an empty status list means every status.
     */
    private String getFiltro() {
        String sFiltro = "";

        // These three conditions are set on every call. The optional ones below are added only
        // when their filter is set.
        sFiltro = FirebirdUtil.SetFiltroEnum("TP.TIPO", sFiltro, TiposPedido.TipoPedidoTipo.VENDA, FirebirdUtil.FiltroIntegerTipo.IGUAL);
        sFiltro = FirebirdUtil.SetFiltroInteger("EMP.STATUS", sFiltro, TiposCadastro.CadastroStatus.ATIVO.ordinal(), FirebirdUtil.FiltroIntegerTipo.IGUAL);
        sFiltro = FirebirdUtil.SetFiltroString("EMP.CHK_EMPRESA", sFiltro, "S", FirebirdUtil.FiltroStringTipo.IGUAL);

        // Zero means any company; the same holds for client and situation below.
        if (getEmpresaId() != 0) {
            sFiltro = FirebirdUtil.SetFiltroInteger("EMP.ID", sFiltro, getEmpresaId(), FirebirdUtil.FiltroIntegerTipo.IGUAL);
        }

        if (getClienteId() != 0) {
            sFiltro = FirebirdUtil.SetFiltroInteger("PED.FK_CADASTRO", sFiltro, getClienteId(), FirebirdUtil.FiltroIntegerTipo.IGUAL);
        }

        // Status values are sent as ordinals, so reordering PedidoStatus changes which orders
        // match.
        sFiltro = FirebirdUtil.SetFiltroEnumIn("PED.STATUS", sFiltro, getPedidoStatus());

        if (getPedidoOrigem() != null) {
            sFiltro = FirebirdUtil.SetFiltroEnum("PED.ORIGEM", sFiltro, getPedidoOrigem(), FirebirdUtil.FiltroIntegerTipo.IGUAL);
        }

        if (getSituacaoId() != 0) {
            sFiltro = FirebirdUtil.SetFiltroInteger("PED.FK_PEDIDO_SITUACAO", sFiltro, getSituacaoId(), FirebirdUtil.FiltroIntegerTipo.IGUAL);
        }

        // With no bounds this appends "1 = 1".
        sFiltro = FirebirdUtil.SetFiltro(getFiltroPeriodo(), sFiltro);

        return sFiltro;
    }

    /**
     * Both bounds are inclusive. A missing bound leaves that side open, and no bound at all gives
     * "1 = 1".
     */
    private String getFiltroPeriodo() {
        final String campoData = getCampoData();

        if (getDataIni() != null && getDataFim() != null) {
            return ConsultaUtils.getFiltroPeriodo(campoData, new PeriodoData(getDataIni(), getDataFim()));
        } else if (getDataIni() != null) {
            return campoData + " >= '" + ConsultaUtils.dateToStr(getDataIni()) + "'";
        } else if (getDataFim() != null) {
            return campoData + " <= '" + ConsultaUtils.dateToStr(getDataFim()) + "'";
        }

        return "1 = 1";
    }

}
