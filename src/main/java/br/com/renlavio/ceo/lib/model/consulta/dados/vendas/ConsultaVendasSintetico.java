/*
 * Builds the two SQL statements of a summarized sales query: a per-company block ending in a total
 * row, and a select that sums order totals by day, week, month or year. getSQL returns them in
 * enum ordinal order, EMPRESA then DATA, so getRegistrosFromDados can pick each result set by that
 * ordinal. Filter state from the base class and the period field becomes SQL fragments, with "1 =
 * 1" for unset filters. These fragments replace the colon placeholders in each enum template.
 * setPeriodoConsulta must run for the stored start and end dates to follow the chosen period.
 */
package br.com.renlavio.ceo.lib.model.consulta.dados.vendas;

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

public class ConsultaVendasSintetico
    extends ConsultaVendasBase
    implements IConsultaPeriodoPersonalizado {

  /**
   * The placeholders start with a colon, so plain names in the templates such as EMPRESA_ID are
   * not replaced. replaceAll substitutes every occurrence of a placeholder.
   */
  private static final String PARAM_EMPRESA = ":EMPRESA";
  private static final String PARAM_CLIENTE = ":CLIENTE";
  private static final String PARAM_STATUS = ":STATUS";
  private static final String PARAM_ORIGEM = ":ORIGEM";
  private static final String PARAM_SITUACAO = ":SITUACAO";
  private static final String PARAM_PERIODO = ":PERIODO";
  private static final String PARAM_ORDER_GROUP = ":ORDER_GROUP";
  private static final String PARAM_CAMPOS = ":CAMPOS";

  /**
   * Null means a custom period that uses the stored start and end dates instead of a range derived
   * from the period.
   */
  private TiposComum.PeriodoConsulta mPeriodoConsulta;

  /**
   * These hold the custom range so that setting the period back to null can restore it.
   */
  private Date mDataIniPersonalizado;
  private Date mDataFimPersonalizado;

  /**
   * Both dates are today, and company 0 means no company filter (see getFiltroEmpresa).
   */
  public ConsultaVendasSintetico() {
    this(new Date(), new Date(), 0);
  }

  public ConsultaVendasSintetico(Date dataIni, Date dataFim, int empresaId) {
    super();
    setDataIni(dataIni);
    setDataFim(dataFim);
    setEmpresaId(empresaId);
  }

  /**
   * The array order must match the TipoAgrupamentoVendas ordinals, because results are looked up
   * by ordinal.
   */
  @Override
  public String[] getSQL() {
    return new String[]{
        getSQLAgrupamentoEmpresa(),
        getSQLAgrupamentoData()
    };
  }

  /**
   * setPeriodoConsulta(DIA) overwrites the start and end dates with the DIA range before the
   * custom dates are cleared, so the cleared values are never copied into them.
   */
  @Override
  public void limparFiltros() {
    setEmpresaId(0);
    setClienteId(0);
    setSituacaoId(0);
    setPeriodoConsulta(TiposComum.PeriodoConsulta.DIA);
    setDataIniPersonalizado(null);
    setDataFimPersonalizado(null);
    setPedidoOrigem(null);
    clearPedidoStatus();
  }

  /**
   * The base defaults run first, then the status list is replaced so that only BAIXADO and
   * FATURADO orders count as sales.
   */
  @Override
  public void setFiltrosPadrao() {
    super.setFiltrosPadrao();

    clearPedidoStatus();
    addPedidoStatus(br.com.syrotix.lib.tipo.TiposComum.PedidoStatus.BAIXADO);
    addPedidoStatus(br.com.syrotix.lib.tipo.TiposComum.PedidoStatus.FATURADO);
  }

  /**
   * The EMPRESA period uses the EMPRESA range with true as the last argument, while the DATA
   * statement passes false. These fragments land inside the quoted text of the template's EXECUTE
   * STATEMENT.
   */
  private String getSQLAgrupamentoEmpresa() {
    return ConsultaVendasSintetico.TipoAgrupamentoVendas.EMPRESA.getSQL()
        .replaceAll(PARAM_EMPRESA, getFiltroEmpresa())
        .replaceAll(PARAM_CLIENTE, getFiltroCliente())
        .replaceAll(PARAM_STATUS, getFiltroStatus())
        .replaceAll(PARAM_ORIGEM, getFiltroOrigem())
        .replaceAll(PARAM_SITUACAO, getFiltroSituacao())
        .replaceAll(PARAM_PERIODO, ConsultaUtils.getFiltroPeriodo(
            ConsultaFieldCompat.getInstance().get(Pedido.DATA_MOVIMENTACAO, "PED"),
            getFiltroPeriodoEmpresa(), true));
  }

  /**
   * CAMPOS is replaced first; the ORDER_GROUP placeholder fills both the GROUP BY and the ORDER BY
   * clauses.
   */
  private String getSQLAgrupamentoData() {
    return ConsultaVendasSintetico.TipoAgrupamentoVendas.DATA.getSQL()
        .replaceAll(PARAM_CAMPOS, getCampos())
        .replaceAll(PARAM_EMPRESA, getFiltroEmpresa())
        .replaceAll(PARAM_CLIENTE, getFiltroCliente())
        .replaceAll(PARAM_STATUS, getFiltroStatus())
        .replaceAll(PARAM_ORIGEM, getFiltroOrigem())
        .replaceAll(PARAM_SITUACAO, getFiltroSituacao())
        .replaceAll(PARAM_PERIODO, ConsultaUtils.getFiltroPeriodo(
            ConsultaFieldCompat.getInstance().get(Pedido.DATA_MOVIMENTACAO, "PED"),
            getFiltroPeriodoData(), false))
        .replaceAll(PARAM_ORDER_GROUP, getOrderGroup());
  }

  /**
   * Returns the leading select-list columns, each ending in ", " so the template's SUM column
   * follows. The aliases must match getOrderGroup.
   */
  private String getCampos() {
    final String campoDataMovimentacao = ConsultaFieldCompat.getInstance().get(Pedido.DATA_MOVIMENTACAO,
        "PED");
    if (mPeriodoConsulta == null) {
      return "(" + campoDataMovimentacao + ")DIA, ";
    } else {
      switch (mPeriodoConsulta) {
        case DIA:
          return "(" + campoDataMovimentacao + ")DIA, ";
        // The week number is days since 1.1.1 plus one, integer-divided by 7. A difference of 6
        // through 12 gives 1, and 13 gives 2. MAX supplies one date per group as DIA.
        case SEMANA:
          return "((DATEDIFF(DAY, CAST('1.1.1' AS DATE), " + campoDataMovimentacao + ") + 1) / 7)SEMANA, "
              + "MAX(" + campoDataMovimentacao + ")DIA, ";
        // Month rows also carry the year, so the same month in different years stays in separate
        // groups.
        case MES:
          return "(EXTRACT(YEAR FROM " + campoDataMovimentacao + "))ANO, "
              + "(EXTRACT(MONTH FROM " + campoDataMovimentacao + "))MES, "
              + "MAX(" + campoDataMovimentacao + ")DIA, ";
        case ANO:
          return "(EXTRACT(YEAR FROM " + campoDataMovimentacao + "))ANO, "
              + "MAX(" + campoDataMovimentacao + ")DIA, ";
      }
      // Reached only when the period holds a constant that the switch does not list.
      throw new RuntimeException("Período não implementado.");
    }
  }

  /**
   * Each value names only aliases that getCampos selects for the same period, so GROUP BY and
   * ORDER BY resolve.
   */
  private String getOrderGroup() {
    if (mPeriodoConsulta == null) {
      return "DIA";
    } else {
      switch (mPeriodoConsulta) {
        case DIA:
          return "DIA";
        case SEMANA:
          return "SEMANA";
        case MES:
          return "ANO, MES";
        case ANO:
          return "ANO";
      }
      throw new RuntimeException("Período não implementado.");
    }
  }

  /**
   * "1 = 1" keeps the ANDed WHERE chain valid when the filter is off. EMP is the company cadastro
   * alias in both templates.
   */
  private String getFiltroEmpresa() {
    if (getEmpresaId() == 0) {
      return "1 = 1";
    } else {
      return "EMP.ID = " + getEmpresaId();
    }
  }

  private String getFiltroCliente() {
    if (getClienteId() == 0) {
      return "1 = 1";
    } else {
      return "PED.FK_CADASTRO = " + getClienteId();
    }
  }

  /**
   * Compares the column with the enum's ordinal, so the order of the constants must match the
   * stored numbers.
   */
  private String getFiltroOrigem() {
    if (getPedidoOrigem() == null) {
      return "1 = 1";
    }
    return "PED.ORIGEM = " + getPedidoOrigem().ordinal();
  }

  private String getFiltroSituacao() {
    if (getSituacaoId() == 0) {
      return "1 = 1";
    } else {
      return "PED.FK_PEDIDO_SITUACAO = " + getSituacaoId();
    }
  }

  /**
   * An empty status list removes the restriction. In the EMPRESA block, that makes the sales
   * counters include every order, cancelled ones too.
   */
  private String getFiltroStatus() {
    if (getPedidoStatus().isEmpty()) {
      return "1 = 1";
    }
    return "PED.STATUS IN " + FuturaLibUtils.getEnumListOrdinals(getPedidoStatus());
  }

  /**
   * Works only on data produced from getSQL's array, whose positions match the enum ordinals.
   */
  public static ConsultaResult.Registros getRegistrosFromDados(ConsultaResult.Dados dados,
                                                               TipoAgrupamentoVendas tipoAgrupamento) {
    return dados.getRegistros(tipoAgrupamento.ordinal());
  }

  private PeriodoData getFiltroPeriodoEmpresa() {
    return getPeriodoData(TipoAgrupamentoVendas.EMPRESA);
  }

  private PeriodoData getFiltroPeriodoData() {
    return getPeriodoData(TipoAgrupamentoVendas.DATA);
  }

  /**
   * With no period, returns the stored dates. Otherwise it derives the range from the period,
   * passing true only for the DATA grouping.
   */
  public PeriodoData getPeriodoData(TipoAgrupamentoVendas tipoAgrupamento) {
    if (mPeriodoConsulta == null) {
      return new PeriodoData(getDataIni(), getDataFim());
    }
    return ConsultaUtils
        .getDataFromPeriodoConsulta(mPeriodoConsulta, tipoAgrupamento == TipoAgrupamentoVendas.DATA);
  }

  /**
   * @return the mPeriodoConsulta
   */
  @Override
  public TiposComum.PeriodoConsulta getPeriodoConsulta() {
    return mPeriodoConsulta;
  }

  /**
   * @param periodoConsulta the mPeriodoConsulta to set
   */
  @Override
  public void setPeriodoConsulta(TiposComum.PeriodoBase periodoConsulta) {
    // The cast throws ClassCastException for a PeriodoBase that is not a PeriodoConsulta. A
    // non-null period copies the EMPRESA range into the start and end dates. Null restores the
    // custom dates, which may themselves be null.
    this.mPeriodoConsulta = (TiposComum.PeriodoConsulta) periodoConsulta;
    if (periodoConsulta != null) {
      PeriodoData periodo = getFiltroPeriodoEmpresa();
      setDataIni(periodo.getDataIni());
      setDataFim(periodo.getDataFim());
    } else {
      setDataIni(getDataIniPersonalizado());
      setDataFim(getDataFimPersonalizado());
    }
  }

  /**
   * @return the mDataIniPersonalizado
   */
  @Override
  public Date getDataIniPersonalizado() {
    return mDataIniPersonalizado;
  }

  /**
   * @param dataIniPersonalizado the mDataIniPersonalizado to set
   */
  @Override
  public void setDataIniPersonalizado(Date dataIniPersonalizado) {
    this.mDataIniPersonalizado = dataIniPersonalizado;
  }

  /**
   * @return the mDataFimPersonalizado
   */
  @Override
  public Date getDataFimPersonalizado() {
    return mDataFimPersonalizado;
  }

  /**
   * @param dataFimPersonalizado the mDataFimPersonalizado to set
   */
  @Override
  public void setDataFimPersonalizado(Date dataFimPersonalizado) {
    this.mDataFimPersonalizado = dataFimPersonalizado;
  }

  @Override
  public boolean hasPeriodoPersonalizado() {
    // A single custom date on either side is enough to count as a custom period.
    return getDataIniPersonalizado() != null || getDataFimPersonalizado() != null;
  }

  public enum TipoAgrupamentoVendas {
    /**
     * For each active company, in descending FANTASIA order, runs an inner query on that company's
     * orders. It counts and sums orders matching the status filter as sales, and cancelled orders
     * separately. The WHERE admits cancelled orders even when the filter excludes them, so they
     * can still be counted. TICKET_MEDIO is value divided by count, or 0 with no sales. After one
     * row per company, a row with EMPRESA_ID 0 named 'Total' follows. Example: A has 3 sales worth
     * 300 (ticket 100) and B has 1 worth 50. Total is 4 sales worth 350, ticket 87.5.
     */
    EMPRESA("EXECUTE BLOCK RETURNS ("
        + "EMPRESA_ID INTEGER, "
        + "EMPRESA_FANTASIA VARCHAR(80), "
        + "VENDAS_VALOR D_MONETARIO,"
        + "VENDAS_QUANTIDADE BIGINT, "
        + "CANCELADOS_QUANTIDADE BIGINT, "
        + "TICKET_MEDIO D_MONETARIO, "
        + "FATURAMENTO_VALOR D_MONETARIO, "
        + "CANCELADOS_VALOR D_MONETARIO"
        + ") "
        + "AS "
        + "DECLARE TOTAL_VENDAS_VALOR D_MONETARIO = 0; "
        + "DECLARE TOTAL_VENDAS_QUANTIDADE BIGINT = 0; "
        + "DECLARE TOTAL_CANCELADOS_QUANTIDADE BIGINT = 0; "
        + "DECLARE TOTAL_FATURAMENTO_VALOR D_MONETARIO = 0; "
        + "DECLARE TOTAL_CANCELADOS_VALOR D_MONETARIO = 0; "
        + "BEGIN "
        + "     FOR SELECT ID, FANTASIA "
        + "        FROM CADASTRO EMP "
        + "       WHERE (STATUS = " + TiposCadastro.CadastroStatus.ATIVO.ordinal() + ") "
        + "          AND (CHK_EMPRESA = 'S') "
        + "          AND (:EMPRESA) "
        + "        ORDER BY FANTASIA DESC "
        + "        INTO EMPRESA_ID, EMPRESA_FANTASIA "
        + "    DO "
        + "    BEGIN "
        + "         EXECUTE STATEMENT('SELECT COALESCE(SUM(IIF( " + PARAM_STATUS + " , 1, 0)), 0), "
        + "                                  COALESCE(SUM(IIF(PED.STATUS = " + br.com.syrotix.lib.tipo.TiposComum.PedidoStatus.CANCELADO.ordinal() + ", 1, 0)), 0), "
        + "                                  COALESCE(SUM(IIF( " + PARAM_STATUS + " , PED.TOTAL_PEDIDO, 0)), 0), "
        + "                                  COALESCE(SUM(IIF(PED.STATUS = " + br.com.syrotix.lib.tipo.TiposComum.PedidoStatus.FATURADO.ordinal() + ", PED.TOTAL_PEDIDO, 0)), 0), "
        + "                                  COALESCE(SUM(IIF(PED.STATUS = " + br.com.syrotix.lib.tipo.TiposComum.PedidoStatus.CANCELADO.ordinal() + ", PED.TOTAL_PEDIDO, 0)), 0) "
        + "                           FROM PEDIDO PED "
        + "                           INNER JOIN TIPO_PEDIDO TP ON (TP.ID = PED.FK_TIPO_PEDIDO) "
        + "                           WHERE (PED.FK_EMPRESA = ' || EMPRESA_ID || ') "
        + "                             AND (TP.TIPO = " + TiposPedido.TipoPedidoTipo.VENDA.ordinal() + ") "
        + "                             AND ( (" + PARAM_STATUS + ") OR (PED.STATUS = " + br.com.syrotix.lib.tipo.TiposComum.PedidoStatus.CANCELADO.ordinal() + ") ) "
        + "                            AND (:CLIENTE) "
        + "                             AND (:ORIGEM) "
        + "                             AND (:SITUACAO) "
        + "                             AND (:PERIODO)')"
        + "         INTO VENDAS_QUANTIDADE, CANCELADOS_QUANTIDADE, VENDAS_VALOR, FATURAMENTO_VALOR, "
        + "CANCELADOS_VALOR; "
        + "         TICKET_MEDIO = 0; "
        + "        IF (VENDAS_QUANTIDADE > 0) THEN "
        + "            TICKET_MEDIO = VENDAS_VALOR / VENDAS_QUANTIDADE; "
        + "         TOTAL_VENDAS_VALOR = TOTAL_VENDAS_VALOR + VENDAS_VALOR; "
        + "        TOTAL_VENDAS_QUANTIDADE = TOTAL_VENDAS_QUANTIDADE + VENDAS_QUANTIDADE; "
        + "        TOTAL_CANCELADOS_QUANTIDADE = TOTAL_CANCELADOS_QUANTIDADE + CANCELADOS_QUANTIDADE; "
        + "        TOTAL_FATURAMENTO_VALOR = TOTAL_FATURAMENTO_VALOR + FATURAMENTO_VALOR; "
        + "        TOTAL_CANCELADOS_VALOR = TOTAL_CANCELADOS_VALOR + CANCELADOS_VALOR; "
        + "         SUSPEND; "
        + "    END "
        + "     EMPRESA_ID = 0; "
        + "    EMPRESA_FANTASIA = 'Total'; "
        + "    VENDAS_VALOR = TOTAL_VENDAS_VALOR; "
        + "    VENDAS_QUANTIDADE = TOTAL_VENDAS_QUANTIDADE; "
        + "    CANCELADOS_QUANTIDADE = TOTAL_CANCELADOS_QUANTIDADE; "
        + "    IF (TOTAL_VENDAS_QUANTIDADE > 0)  THEN "
        + "        TICKET_MEDIO = TOTAL_VENDAS_VALOR / TOTAL_VENDAS_QUANTIDADE; "
        + "     FATURAMENTO_VALOR = TOTAL_FATURAMENTO_VALOR; "
        + "    CANCELADOS_VALOR = TOTAL_CANCELADOS_VALOR; "
        + "    SUSPEND; "
        + " END"),
    /**
     * Sums TOTAL_PEDIDO for sales orders that pass every filter. Unlike EMPRESA, it adds no
     * cancelled orders beyond what the status filter admits.
     */
    DATA("SELECT " + PARAM_CAMPOS + " "
        + "       SUM(PED.TOTAL_PEDIDO)TOTAL_PEDIDO "
        + "FROM PEDIDO PED "
        + "INNER JOIN TIPO_PEDIDO TP  ON (TP.ID = PED.FK_TIPO_PEDIDO) "
        + "INNER JOIN CADASTRO    EMP ON (EMP.ID = PED.FK_EMPRESA) "
        + "WHERE (TP.TIPO = " + TiposPedido.TipoPedidoTipo.VENDA.ordinal() + ") "
        + "  AND (" + PARAM_EMPRESA + ") "
        + "  AND (" + PARAM_CLIENTE + ") "
        + "  AND (" + PARAM_STATUS + ") "
        + "  AND (" + PARAM_ORIGEM + ") "
        + "  AND (" + PARAM_SITUACAO + ") "
        + "  AND (" + PARAM_PERIODO + ") "
        + "GROUP BY " + PARAM_ORDER_GROUP + " "
        + "ORDER BY " + PARAM_ORDER_GROUP + "");

    /**
     * The raw template with placeholders still in it. Callers substitute the placeholders on the
     * returned string.
     */
    private final String mSQL;

    TipoAgrupamentoVendas(final String sql) {
      mSQL = sql;
    }

    public String getSQL() {
      return mSQL;
    }
  }
}
