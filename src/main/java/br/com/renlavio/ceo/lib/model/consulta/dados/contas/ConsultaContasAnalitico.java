/*
 * Lists account installments for an analytic view: account, document and installment total, with
 * company, counterpart, a computed status and the latest date of the chosen period kind, newest
 * first. getSQL fills :FILTRO from the inherited filter fields and :CAMPO_DATA from getCampoData,
 * and both depend on the period kind set on the base class. getRegistrosFromDados then splits a
 * returned result by account origin.
 */
package br.com.renlavio.ceo.lib.model.consulta.dados.contas;

import br.com.syrotix.lib.tipo.TiposCadastro;
import br.com.syrotix.lib.tipo.TiposComum;
import br.com.renlavio.ceo.lib.basedados.firebird.FirebirdUtil;
import br.com.renlavio.ceo.lib.geral.ConsultaUtils;
import br.com.renlavio.ceo.lib.model.PeriodoData;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;

import java.util.Objects;

public class ConsultaContasAnalitico extends ConsultaContasBase {
  private final static String PARAM_FILTRO = ":FILTRO";
  private final static String PARAM_CAMPO_DATA = ":CAMPO_DATA";
  /**
   * TOTAL_PARCELA subtracts the financial fee when ORIGEM is 0 and adds it otherwise. For example,
   * parcela 100, multa 2, juros 1, acréscimo 0, desconto 5 and taxa 3 give 95 for origin 0 and 101
   * for any other origin. STATUS emits ContaStatus ordinals, so reordering that enum changes the
   * codes returned.
   */
  private final static String SQL = "SELECT CT.ID, " +
      "       CT.ORIGEM, " +
      "       CP.DOCUMENTO, " +
      "       (CP.VALOR_PARCELA " +
      "        + CP.VALOR_MULTA " +
      "        + CP.VALOR_JUROS " +
      "        + CP.ACRESCIMO_FINANCEIRO " +
      "        - CP.VALOR_DESCONTO " +
      "        + CP.TAXA_FINANCEIRA * IIF(CT.ORIGEM = 0, -1, 1))TOTAL_PARCELA, " +
      "       (EMP.ID)EMPRESA_ID, " +
      "       (EMP.FANTASIA)EMPRESA_FANTASIA, " +
      "       (CAD.FANTASIA)CADASTRO_FANTASIA, " +
      "       (CASE WHEN (CP.STATUS = " + TiposComum.ParcelaStatus.FECHADO.ordinal() + ") THEN " + ContaStatus.LIQUIDADA.ordinal() + " " +
      "             WHEN (CP.DATA_VENCIMENTO < CURRENT_DATE) THEN " + ContaStatus.VENCIDA.ordinal() + " " +
      "             ELSE " + ContaStatus.EM_ABERTO.ordinal() + " " +
      "        END)STATUS, " +
      "       MAX((:CAMPO_DATA))DATA " +
      "FROM CONTA_PARCELA CP " +
      "INNER JOIN CONTA      CT  ON (CP.FK_CONTA = CT.ID) " +
      "INNER JOIN CADASTRO   EMP ON (CT.FK_EMPRESA = EMP.ID) " +
      "INNER JOIN CADASTRO   CAD ON (CT.FK_CADASTRO = CAD.ID) " +
      "WHERE :FILTRO " +
      "GROUP BY 1, 2, 3, 4, 5, 6, 7, 8 " +
      "ORDER BY 9 DESC ";

  @Override
  public String[] getSQL() {
    // :FILTRO is replaced before :CAMPO_DATA. Grouping by the first eight columns collapses
    // repeated rows, and the ninth column, the MAX date, drives the descending order.
    return new String[]{SQL.replaceAll(PARAM_FILTRO, getFiltro()).replaceAll(PARAM_CAMPO_DATA, getCampoData())};
  }

  private String getFiltro() {
    String sFiltro = "";

    // Only active companies flagged CHK_EMPRESA = 'S' are listed, whatever else is set.
    sFiltro = FirebirdUtil.SetFiltroInteger("EMP.STATUS", sFiltro, TiposCadastro.CadastroStatus.ATIVO.ordinal(), FirebirdUtil.FiltroIntegerTipo.IGUAL);
    sFiltro = FirebirdUtil.SetFiltroString("EMP.CHK_EMPRESA", sFiltro, "S", FirebirdUtil.FiltroStringTipo.IGUAL);

    // An id of 0 means no restriction, both here and for the cadastro id below.
    if (getEmpresaId() != 0) {
      sFiltro = FirebirdUtil.SetFiltroInteger("EMP.ID", sFiltro, getEmpresaId(), FirebirdUtil.FiltroIntegerTipo.IGUAL);
    }

    if (getCadastroId() != 0) {
      sFiltro = FirebirdUtil.SetFiltroInteger("CT.FK_CADASTRO", sFiltro, getCadastroId(), FirebirdUtil.FiltroIntegerTipo.IGUAL);
    }

    // The period condition is always added, and getFiltroData fails with an exception when no
    // period kind is set.
    sFiltro = FirebirdUtil.SetFiltro(getFiltroData(new PeriodoData(getDataIni(), getDataFim())), sFiltro);

    if (getContaOrigem() != null) {
      sFiltro = FirebirdUtil.SetFiltroEnum("CT.ORIGEM", sFiltro, getContaOrigem(), FirebirdUtil.FiltroIntegerTipo.IGUAL);
    }

    if (getContaSituacao() != null) {
      // Each situation excludes the opposite parcel status: LIQUIDADAS keeps rows whose CP.STATUS
      // differs from ABERTO, and ABERTAS keeps rows that differ from FECHADO.
      sFiltro = FirebirdUtil.SetFiltroEnum("CP.STATUS", sFiltro, getContaSituacao() == ContaSituacao.LIQUIDADAS ? TiposComum.ParcelaStatus.ABERTO : TiposComum.ParcelaStatus.FECHADO, FirebirdUtil.FiltroIntegerTipo.DIFERENTE);
    }

    return sFiltro;
  }

  /**
   * Keeps rows whose "origem" column maps to tipo. Because Objects.equals is used, a null tipo
   * matches only rows for which getEnum yields null.
   */
  public static ConsultaResult.Registros getRegistrosFromDados(ConsultaResult.Dados dados, TiposComum.ContaOrigem tipo) {
    ConsultaResult.Registros registros = new ConsultaResult.Registros();

    for (ConsultaResult.Registro registro : dados.getRegistros()) {
      if (Objects.equals(ConsultaUtils.getEnum(registro, "origem", TiposComum.ContaOrigem.class), tipo)) {
        registros.add(registro);
      }
    }

    return registros;
  }

}
