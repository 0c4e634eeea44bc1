/*
 * Loads one account and its installments as two result sets. getSQL returns the CONTA query first
 * and the CONTA_PARCELA query second. Each has :FILTRO replaced by the same CT.ID condition, which
 * works because both queries alias the CONTA table as CT. getRegistrosFromDados picks a result set
 * by TipoSQL ordinal, so the enum order must match the array order in getSQL.
 */
package br.com.renlavio.ceo.lib.model.consulta.dados.contas;

import br.com.syrotix.lib.tipo.TiposComum;
import br.com.renlavio.ceo.lib.basedados.firebird.FirebirdUtil;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;

public class ConsultaContasDetalhe extends ConsultaContasBase {
  private final static String PARAM_FILTRO = ":FILTRO";

  public ConsultaContasDetalhe(int contaId) {
    this();
    setContaId(contaId);
  }

  public ConsultaContasDetalhe() {
  }

  @Override
  public String[] getSQL() {
    return new String[]{
        getSQLPedido(),
        getSQLPedidoItem()
    };
  }

  private String getSQLPedido() {
    return TipoSQL.CONTA.getSQL().replaceAll(PARAM_FILTRO, getFiltro());
  }

  private String getSQLPedidoItem() {
    return TipoSQL.CONTA_PARCELA.getSQL().replaceAll(PARAM_FILTRO, getFiltro());
  }

  private String getFiltro() {
    String sFiltro = "";

    // The id condition is always added, even when the id is 0, unlike the guarded filters of the
    // analytic query.
    sFiltro = FirebirdUtil.SetFiltroInteger("CT.ID", sFiltro, getContaId(), FirebirdUtil.FiltroIntegerTipo.IGUAL);

    return sFiltro;
  }

  public static ConsultaResult.Registros getRegistrosFromDados(ConsultaResult.Dados dados, TipoSQL tipo) {
    // Example: CONTA_PARCELA has ordinal 1, so it reads the second result set, the one built by
    // getSQLPedidoItem.
    return dados.getRegistros(tipo.ordinal());
  }

  public enum TipoSQL {
    /**
     * The derived table adds DATA_VENCIMENTO as the earliest due date among installments that are
     * not FECHADO, and this is null once all of them are closed. STATUS checks SALDO <= 0 first,
     * so a settled account is LIQUIDADA even when its date has passed. With a null date and a
     * positive balance, the comparison fails and the status is EM_ABERTO. The inner joins drop the
     * account if its company, counterpart or payment-term row is missing.
     */
    CONTA("SELECT CTA.ORIGEM, " +
        "       CTA.DOCUMENTO, " +
        "       CTA.DATA_EMISSAO, " +
        "       CTA.HISTORICO, " +
        "       CTA.DATA_VENCIMENTO, " +
        "       (EMP.ID)EMPRESA_ID, " +
        "        (EMP.FANTASIA)EMPRESA_FANTASIA, " +
        "        (CAD.ID)CADASTRO_ID, " +
        "        (CAD.FANTASIA)CADASTRO_FANTASIA, " +
        "       (FP.ID)FATURA_ID, " +
        "        (FP.DESCRICAO)FATURA_DESCRICAO, " +
        "         " +
        "        (CASE WHEN (CTA.SALDO <= 0) THEN " + ContaStatus.LIQUIDADA.ordinal() + " " +
        "              WHEN (CTA.DATA_VENCIMENTO < CURRENT_DATE) THEN " + ContaStatus.VENCIDA.ordinal() + " " +
        "              ELSE " + ContaStatus.EM_ABERTO.ordinal() + " " +
        "         END)STATUS, " +
        "        (CTA.TOTAL_NOMINAL " +
        "        + CTA.TOTAL_MULTA " +
        "        + CTA.TOTAL_JUROS " +
        "        + CTA.TOTAL_ACRESCIMO " +
        "        - CTA.TOTAL_DESCONTO " +
        "        + CTA.TOTAL_TAXA_FINANCEIRA * IIF(CTA.ORIGEM = " + TiposComum.ContaOrigem.RECEBER.ordinal() + ", -1, 1))TOTAL_CONTA, " +
        "       CTA.TOTAL_NOMINAL, " +
        "       CTA.TOTAL_ACRESCIMO, " +
        "       CTA.TOTAL_DESCONTO, " +
        "       CTA.TOTAL_MULTA, " +
        "       CTA.TOTAL_JUROS, " +
        "       CTA.TOTAL_TAXA_FINANCEIRA, " +
        "       CTA.TOTAL_PAGO, " +
        "       CTA.SALDO " +
        "FROM (SELECT CT.*, " +
        "             (SELECT FIRST 1 CPA.DATA_VENCIMENTO " +
        "               FROM CONTA_PARCELA CPA " +
        "               WHERE CPA.FK_CONTA = CT.ID AND CPA.STATUS <> " + TiposComum.ParcelaStatus.FECHADO.ordinal() + " " +
        "               ORDER BY CPA.DATA_VENCIMENTO ASC)DATA_VENCIMENTO " +
        "       FROM CONTA CT " +
        "       WHERE :FILTRO) CTA " +
        "INNER JOIN CADASTRO     EMP ON (EMP.ID = CTA.FK_EMPRESA) " +
        "INNER JOIN CADASTRO     CAD ON (CAD.ID = CTA.FK_CADASTRO) " +
        "INNER JOIN FATURA_PRAZO FP  ON (FP.ID = CTA.FK_FATURA_PRAZO)"),
    /**
     * The outer select adds SALDO as TOTAL_PARCELA minus VALOR_PAGO; a total of 95 with 40 paid
     * gives 55. The inner query orders by column 3, then column 1: due date, then document. The
     * fee sign flips for RECEBER, as in the account query.
     */
    CONTA_PARCELA("SELECT CTP.*, " +
        "       (CTP.TOTAL_PARCELA - CTP.VALOR_PAGO)SALDO " +
        "FROM(SELECT CP.DOCUMENTO, " +
        "            CP.VALOR_PAGO, " +
        "            CP.DATA_VENCIMENTO, " +
        "            (CP.VALOR_PARCELA " +
        "             + CP.VALOR_MULTA " +
        "             + CP.VALOR_JUROS " +
        "             + CP.ACRESCIMO_FINANCEIRO " +
        "             - CP.VALOR_DESCONTO " +
        "             + CP.TAXA_FINANCEIRA * IIF(CT.ORIGEM = " + TiposComum.ContaOrigem.RECEBER.ordinal() + ", -1, 1))TOTAL_PARCELA, " +
        "            (CASE WHEN (CP.STATUS = " + TiposComum.ParcelaStatus.FECHADO.ordinal() + ") THEN " + ContaStatus.LIQUIDADA.ordinal() + " " +
        "                  WHEN (CP.DATA_VENCIMENTO < CURRENT_DATE) THEN " + ContaStatus.VENCIDA.ordinal() + " " +
        "                  ELSE " + ContaStatus.EM_ABERTO.ordinal() + " " +
        "             END)STATUS " +
        "     FROM CONTA_PARCELA CP " +
        "     INNER JOIN CONTA CT ON (CT.ID = CP.FK_CONTA) " +
        "     WHERE :FILTRO " +
        "     ORDER BY 3, 1) CTP");

    private final String mSQL;

    TipoSQL(final String sql) {
      this.mSQL = sql;
    }

    public String getSQL() {
      return mSQL;
    }
  }
}
