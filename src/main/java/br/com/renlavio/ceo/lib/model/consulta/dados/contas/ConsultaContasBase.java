/*
 * Holds the filter state shared by the account queries: company, counterpart, account id, origin,
 * settlement situation, period kind and date range, each tagged with a FiltroCampo key. Subclasses
 * read this state through the getters when they build SQL. They also call getFiltroData and
 * getCampoData, which switch on the period kind to pick a date column or a payment subquery.
 * onGetFiltrosAlteradosCount compares this state with another query of the same family.
 * ContaStatus supplies the ordinal codes that the subclasses' SQL emits as STATUS.
 */
package br.com.renlavio.ceo.lib.model.consulta.dados.contas;

import br.com.syrotix.lib.tipo.TiposComum;
import br.com.renlavio.ceo.lib.basedados.firebird.FirebirdUtil;
import br.com.renlavio.ceo.lib.geral.ConsultaUtils;
import br.com.renlavio.ceo.lib.model.FiltroCampo;
import br.com.renlavio.ceo.lib.model.PeriodoData;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaBase;
import br.com.renlavio.ceo.lib.model.consulta.interfaces.IConsultaPeriodo;

import java.util.Date;
import java.util.Objects;

public abstract class ConsultaContasBase extends ConsultaBase implements IConsultaPeriodo {
  public final static String FILTRO_KEY_EMPRESA_ID = "empresa_id";
  public final static String FILTRO_KEY_CADASTRO_ID = "cadastro_id";
  public static final String FILTRO_KEY_CONTA_ORIGEM = "conta_origem ";
  public final static String FILTRO_KEY_CONTA_ID = "conta_id";
  public final static String FILTRO_KEY_CONTA_SITUACAO = "conta_situacao";
  public static final String FILTRO_KEY_PERIODO_TIPO = "periodo_tipo";
  public static final String FILTRO_KEY_DATA_INI = "data_ini";
  public static final String FILTRO_KEY_DATA_FIM = "data_fim";

  public ConsultaContasBase() {
  }

  @FiltroCampo(key = FILTRO_KEY_CONTA_ID)
  private int mContaId;
  @FiltroCampo(key = FILTRO_KEY_EMPRESA_ID)
  private int mEmpresaId;
  @FiltroCampo(key = FILTRO_KEY_CADASTRO_ID)
  private int mCadastroId;
  @FiltroCampo(key = FILTRO_KEY_CONTA_ORIGEM)
  private TiposComum.ContaOrigem mContaOrigem;
  @FiltroCampo(key = FILTRO_KEY_CONTA_SITUACAO)
  private ContaSituacao mContaSituacao;
  /**
   * This is the only field marked non-optional, and getFiltroData and getCampoData cannot produce
   * a result without it.
   */
  @FiltroCampo(key = FILTRO_KEY_PERIODO_TIPO, opcional = false)
  private PeriodoTipo mPeriodoTipo;
  @FiltroCampo(key = FILTRO_KEY_DATA_INI)
  private Date mDataIni;
  @FiltroCampo(key = FILTRO_KEY_DATA_FIM)
  private Date mDataFim;

  public int getContaId() {
    return mContaId;
  }

  public void setContaId(int contaId) {
    this.mContaId = contaId;
  }

  public int getEmpresaId() {
    return mEmpresaId;
  }

  public void setEmpresaId(int empresaId) {
    mEmpresaId = empresaId;
  }

  public int getCadastroId() {
    return mCadastroId;
  }

  public void setCadastroId(int cadastroId) {
    mCadastroId = cadastroId;
  }

  public TiposComum.ContaOrigem getContaOrigem() {
    return mContaOrigem;
  }

  public void setContaOrigem(TiposComum.ContaOrigem contaOrigem) {
    mContaOrigem = contaOrigem;
  }

  public ContaSituacao getContaSituacao() {
    return mContaSituacao;
  }

  public void setContaSituacao(ContaSituacao contaSituacao) {
    mContaSituacao = contaSituacao;
  }

  @Override
  public Date getDataIni() {
    return mDataIni;
  }

  @Override
  public void setDataIni(Date dataIni) {
    mDataIni = dataIni;
  }

  @Override
  public Date getDataFim() {
    return mDataFim;
  }

  @Override
  public void setDataFim(Date dataFim) {
    mDataFim = dataFim;
  }

  public PeriodoTipo getPeriodoTipo() {
    return mPeriodoTipo;
  }

  public void setPeriodoTipo(PeriodoTipo periodoTipo) {
    mPeriodoTipo = periodoTipo;
  }

  @Override
  public int onGetFiltrosAlteradosCount(ConsultaBase outra) {
    // The cast assumes the other query is also a ConsultaContasBase; any other type throws
    // ClassCastException.
    ConsultaContasBase outraConsulta = ((ConsultaContasBase) outra);

    int iCount = 0;

    // Each of the five compared fields that differs adds one. For example, a different company and
    // situation give 2 plus the parent's count. The account id and dates are not compared here.
    iCount += (!Objects.equals(getEmpresaId(), outraConsulta.getEmpresaId())) ? 1 : 0;
    iCount += (!Objects.equals(getCadastroId(), outraConsulta.getCadastroId())) ? 1 : 0;
    iCount += (!Objects.equals(getPeriodoTipo(), outraConsulta.getPeriodoTipo())) ? 1 : 0;
    iCount += (!Objects.equals(getContaOrigem(), outraConsulta.getContaOrigem())) ? 1 : 0;
    iCount += (!Objects.equals(getContaSituacao(), outraConsulta.getContaSituacao())) ? 1 : 0;

    return super.onGetFiltrosAlteradosCount(outra) + iCount;
  }

  /**
   * Returns a condition for periodoAlvo's range on the column chosen by the period kind; a null
   * kind makes the switch throw NullPointerException.
   */
  public String getFiltroData(PeriodoData periodoAlvo) {
    String filtro = "";

    switch (getPeriodoTipo()) {
      case DATA_EMISSAO:
        filtro = FirebirdUtil.SetFiltroData("CT.DATA_EMISSAO", filtro, periodoAlvo.getDataIni(), periodoAlvo.getDataFim());
        break;
      case DATA_VENCIMENTO:
        filtro = FirebirdUtil.SetFiltroData("CP.DATA_VENCIMENTO", filtro, periodoAlvo.getDataIni(), periodoAlvo.getDataFim());
        break;
      case DATA_PAGAMENTO:
        // Payments live on separate financial rows, so an installment matches when any linked
        // FINANCEIRO payment date, cast to a date, falls inside the inclusive range. The condition
        // references CP.ID, so the outer query must alias CONTA_PARCELA as CP.
        filtro = String.format("EXISTS(SELECT FIN.ID " +
                "FROM CONTA_PARCELA_FINANCEIRO CPF " +
                "INNER JOIN FINANCEIRO FIN ON (FIN.ID = CPF.FK_FINANCEIRO) " +
                "WHERE CPF.FK_CONTA_PARCELA = CP.ID " +
                "  AND CAST(FIN.DATA_PAGAMENTO AS DATE) BETWEEN '%s' AND '%s')",
            ConsultaUtils.dateToStr(periodoAlvo.getDataIni()),
            ConsultaUtils.dateToStr(periodoAlvo.getDataFim()));
        break;
      default:
        // This branch is reached only if a PeriodoTipo value is added without a matching case
        // here.
        throw new RuntimeException("Tipo de periodo de conta não implementado.");
    }

    return filtro;
  }

  /**
   * Returns the text for :CAMPO_DATA. The payment case is a bare subquery without parentheses, so
   * the caller must wrap it, as the analytic SQL does with (:CAMPO_DATA).
   */
  public String getCampoData() {
    String campo;

    switch (getPeriodoTipo()) {
      case DATA_EMISSAO:
        campo = "CT.DATA_EMISSAO";
        break;
      case DATA_VENCIMENTO:
        campo = "CP.DATA_VENCIMENTO";
        break;
      case DATA_PAGAMENTO:
        // Yields the installment's latest payment date, or null when it has no payment rows.
        campo = "SELECT MAX(CAST(FIN.DATA_PAGAMENTO AS DATE)) " +
            "FROM CONTA_PARCELA_FINANCEIRO CPF " +
            "INNER JOIN FINANCEIRO FIN ON (FIN.ID = CPF.FK_FINANCEIRO) " +
            "WHERE CPF.FK_CONTA_PARCELA = CP.ID";
        break;
      default:
        throw new RuntimeException("Tipo de periodo de conta não implementado.");
    }

    return campo;
  }

  /**
   * toString returns the display label, and the analytic filter maps each value to the parcel
   * status it excludes.
   */
  public enum ContaSituacao {
    LIQUIDADAS("Liquidadas"), ABERTAS("Abertas");

    private final String mValue;

    ContaSituacao(final String value) {
      this.mValue = value;
    }

    @Override
    public String toString() {
      return mValue;
    }
  }

  public enum PeriodoTipo {
    DATA_EMISSAO("Data de emissão"), DATA_VENCIMENTO("Data de vencimento"), DATA_PAGAMENTO("Data de pagamento");

    private final String mValue;

    PeriodoTipo(final String value) {
      this.mValue = value;
    }

    @Override
    public String toString() {
      return mValue;
    }
  }

  /**
   * The subclasses' SQL writes these ordinals as STATUS codes, so the order EM_ABERTO, VENCIDA,
   * LIQUIDADA is part of the result format.
   */
  public enum ContaStatus {
    EM_ABERTO("Em aberto"), VENCIDA("Vencida"), LIQUIDADA("Liquidada");

    private final String mValue;

    ContaStatus(final String value) {
      this.mValue = value;
    }

    @Override
    public String toString() {
      return mValue;
    }
  }
}
