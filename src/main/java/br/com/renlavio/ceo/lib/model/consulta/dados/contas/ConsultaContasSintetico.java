/*
 * Builds the two Firebird SQL statements of a summary of receivable and payable accounts: a
 * per-company totals block, and a time series of amounts bucketed by day, week, month or year.
 * getSQL fills each enum template by replacing its colon-prefixed placeholders with filter, column
 * and grouping fragments. These fragments are computed from the inherited filter state and from
 * the selected PeriodoConsulta. When a period is set, it drives the date range through getPeriodo,
 * and setPeriodoConsulta also overwrites the inherited start and end dates with it.
 * getRegistrosFromDados reads a result set by enum ordinal, which matches the position of each
 * statement in getSQL.
 */
package br.com.renlavio.ceo.lib.model.consulta.dados.contas;

import br.com.syrotix.lib.tipo.TiposCadastro;
import br.com.renlavio.ceo.lib.basedados.firebird.FirebirdUtil;
import br.com.renlavio.ceo.lib.geral.ConsultaUtils;
import br.com.renlavio.ceo.lib.model.PeriodoData;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.interfaces.IConsultaPeriodoPersonalizado;
import br.com.renlavio.ceo.lib.tipo.TiposComum;

import com.google.common.base.Strings;

import java.util.Date;

/**
 * Summary query with a custom-period option. It starts with no PeriodoConsulta, so its date range
 * comes from the inherited start and end dates until setPeriodoConsulta is called.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class ConsultaContasSintetico extends ConsultaContasBase implements IConsultaPeriodoPersonalizado {

	// Placeholder tokens embedded in the enum templates and swapped out with String.replaceAll.
	// Each is matched as a regex, which works as literal text because the tokens contain only a
	// colon, letters and underscores.
	private static final String PARAM_GROUP_SUBSELECT = ":GROUP_SUBSELECT";
	private static final String PARAM_CAMPOS = ":CAMPOS";
	private static final String PARAM_CAMPO_DATA = ":CAMPO_DATA";
	private static final String PARAM_FILTRO_CONTAS_EMPRESA = ":FILTRO_CONTAS_EMPRESA";
	private static final String PARAM_FILTRO_CONTAS_DATA = ":FILTRO_CONTAS_DATA";
	private static final String PARAM_FILTRO_EMPRESAS = ":FILTRO_EMPRESAS";
	private static final String PARAM_ORDER_GROUP = ":ORDER_GROUP";

	// Custom start and end dates, kept apart from the inherited range. setPeriodoConsulta(null)
	// copies them into that range, and either being non-null makes hasPeriodoPersonalizado true.
	private Date mDataIniPersonalizado;
	private Date mDataFimPersonalizado;

	// Selected preset period. Null means the explicit dates are used and the time series falls
	// back to daily buckets.
	private TiposComum.PeriodoConsulta mPeriodoConsulta;


	// Defaults to a range from the current date to the current date, with company id 0, which
	// getFiltroEmpresas treats as no single-company restriction.
	public ConsultaContasSintetico() {

		this(new Date(), new Date(), 0);
	}

	public ConsultaContasSintetico(final Date dataIni,
								   final Date dataFim,
								   final int empresaId) {

		setDataIni(dataIni);
		setDataFim(dataFim);
		setEmpresaId(empresaId);
	}

	// Index 0 holds the per-company statement and index 1 the time series, matching the ordinals
	// of CONTAS_EMPRESA and CONTAS_DATA used by getRegistrosFromDados.
	@Override
	public String[] getSQL() {

		return new String[]{getSQLContasEmpresa(), getSQLContasData()};
	}

	// setPeriodoConsulta(null) first copies the old custom dates into the range. The later
	// setDataIni(null) and setDataFim(null) then overwrite them, so every date ends up null.
	// PeriodoTipo is left as it was.
	@Override
	public void limparFiltros() {

		setContaId(0);
		setEmpresaId(0);
		setCadastroId(0);
		setPeriodoConsulta(null);
		setDataIniPersonalizado(null);
		setDataFimPersonalizado(null);
		setDataIni(null);
		setDataFim(null);
		setContaOrigem(null);
		setContaSituacao(null);
	}

	// setPeriodoConsulta(DIA) runs after the parent defaults, so the start and end dates end up
	// replaced by the DIA period computed for CONTAS_EMPRESA.
	@Override
	public void setFiltrosPadrao() {

		super.setFiltrosPadrao();
		setPeriodoTipo(PeriodoTipo.DATA_VENCIMENTO);
		setPeriodoConsulta(TiposComum.PeriodoConsulta.DIA);
		setContaOrigem(null);
		setContaSituacao(null);
	}

	// Fills the company loop filter first, then the per-company account filter. The latter arrives
	// with its quotes already doubled for the EXECUTE STATEMENT literal.
	private String getSQLContasEmpresa() {

		String sql = TipoAgrupamentoContas.CONTAS_EMPRESA.getSQL();

		sql = sql.replaceAll(PARAM_FILTRO_EMPRESAS, getFiltroEmpresas());
		sql = sql.replaceAll(PARAM_FILTRO_CONTAS_EMPRESA, getFiltroContasEmpresa());

		return sql;
	}

	// Each fragment is substituted in turn into the CONTAS_DATA template. PARAM_ORDER_GROUP occurs
	// twice, and replaceAll fills both the outer GROUP BY and the ORDER BY with the same list.
	private String getSQLContasData() {

		String sql = TipoAgrupamentoContas.CONTAS_DATA.getSQL();

		sql = sql.replaceAll(PARAM_CAMPOS, getCampos());
		sql = sql.replaceAll(PARAM_CAMPO_DATA, getCampoData());
		sql = sql.replaceAll(PARAM_FILTRO_CONTAS_DATA, getFiltroContasData());
		sql = sql.replaceAll(PARAM_GROUP_SUBSELECT, getGroupSubselect());
		sql = sql.replaceAll(PARAM_ORDER_GROUP, getOrderGroup());

		return sql;
	}

	// Starts from CadastroStatus.ATIVO and CHK_EMPRESA equal to 'S', with each SetFiltro call
	// receiving the filter built so far as its second argument. An id of 0 skips the EMP.ID
	// condition, so every matching company is kept.
	private String getFiltroEmpresas() {

		String filtro = FirebirdUtil.SetFiltroString("EMP.CHK_EMPRESA", FirebirdUtil.SetFiltroEnum("EMP.STATUS", "",
																									TiposCadastro.CadastroStatus.ATIVO, FirebirdUtil.FiltroIntegerTipo.IGUAL), "S", FirebirdUtil.FiltroStringTipo.IGUAL);

		if(getEmpresaId() != 0) filtro = FirebirdUtil.SetFiltroInteger("EMP.ID", filtro, getEmpresaId(), FirebirdUtil.FiltroIntegerTipo.IGUAL);

		return filtro;
	}

	// Returns an empty string when no cadastro, origin or situation is set, and callers test for
	// that with Strings.isNullOrEmpty before adding it. The situation maps to an exclusion:
	// LIQUIDADAS gives CP.STATUS different from ABERTO, and any other non-null value gives
	// CP.STATUS different from FECHADO.
	private String getFiltroContasBase() {

		String filtro = "";

		if(getCadastroId() != 0) filtro = FirebirdUtil.SetFiltroInteger("CT.FK_CADASTRO", filtro, getCadastroId(), FirebirdUtil.FiltroIntegerTipo.IGUAL);
		if(getContaOrigem() != null) filtro = FirebirdUtil.SetFiltroEnum("CT.ORIGEM", filtro, getContaOrigem(), FirebirdUtil.FiltroIntegerTipo.IGUAL);
		if(getContaSituacao() != null) filtro = FirebirdUtil.SetFiltroEnum("CP.STATUS", filtro, getContaSituacao() == ContaSituacao.LIQUIDADAS
																						? br.com.syrotix.lib.tipo.TiposComum.ParcelaStatus.ABERTO
																						: br.com.syrotix.lib.tipo.TiposComum.ParcelaStatus.FECHADO, FirebirdUtil.FiltroIntegerTipo.DIFERENTE);
		return filtro;
	}

	// Combines the date range of the CONTAS_EMPRESA period with the shared account conditions. The
	// company conditions are not added here, because the template already limits each EXECUTE
	// STATEMENT to the CT.FK_EMPRESA of the current loop row.
	private String getFiltroContasEmpresa() {

		String filtro = FirebirdUtil.SetFiltro(getFiltroData(getPeriodoContasEmpresa()), "");

		String filtroContas = getFiltroContasBase();

		if(!Strings.isNullOrEmpty(filtroContas)) {

			filtro = FirebirdUtil.SetFiltro(filtroContas, filtro);
		}

		// The filter goes inside the EXECUTE STATEMENT string literal, so quotes are doubled
		return filtro
			.replaceAll("'", "''");
	}

	// Unlike the per-company filter, this one also carries the company conditions, because the
	// time series query has no company loop. It is inserted as plain SQL, so quotes stay single.
	private String getFiltroContasData() {

		String filtro = FirebirdUtil.SetFiltro(getFiltroData(getPeriodoContasData()), "");

		String filtroContas = getFiltroContasBase();

		if(!Strings.isNullOrEmpty(filtroContas)) {

			filtro = FirebirdUtil.SetFiltro(filtroContas, filtro);
		}

		String filtroEmpresas = getFiltroEmpresas();

		if(!Strings.isNullOrEmpty(filtroEmpresas)) {

			filtro = FirebirdUtil.SetFiltro(filtroEmpresas, filtro);
		}

		return filtro;
	}

	// DATA_EMISSAO and DATA_VENCIMENTO group the inner select by its first column, DATA, giving
	// one row per date. DATA_PAGAMENTO groups by CP.ID, giving one row per installment. A null
	// PeriodoTipo makes the switch throw NullPointerException.
	private String getGroupSubselect() {

		switch(getPeriodoTipo()) {

			case DATA_EMISSAO:
			case DATA_VENCIMENTO:

				return "1";

			case DATA_PAGAMENTO:

				return "CP.ID";

			default:

				throw new RuntimeException("Tipo de periodo de conta não implementado.");
		}
	}

	// Each fragment ends with a comma and a space because the template puts the SUM columns right
	// after it. Every branch outputs a DIA column, and its aliases must match the names returned
	// by getOrderGroup. A null period is treated like DIA.
	private String getCampos() {

		if(mPeriodoConsulta == null) return "(DATA)DIA, ";

		switch(mPeriodoConsulta) {

			case DIA:

				return "(DATA)DIA, ";

			case SEMANA:

				// The week number is the day count since 1.1.1 plus one, integer-divided by 7. Day
				// counts 5, 6 and 13 give 0, 1 and 2. MAX(DATA) labels each bucket with its latest
				// date.
				return "((DATEDIFF(DAY, CAST('1.1.1' AS DATE), DATA) + 1) / 7)SEMANA, MAX(DATA)DIA, ";

			case MES:

				// Year and month are both kept because month alone would merge the same month of
				// different years.
				return "(EXTRACT(YEAR FROM DATA))ANO, (EXTRACT(MONTH FROM DATA))MES, MAX(DATA)DIA, ";

			case ANO:

				return "(EXTRACT(YEAR FROM DATA))ANO, MAX(DATA)DIA, ";

			default:

				throw new RuntimeException("Período não implementado.");
		}
	}

	// Feeds both the outer GROUP BY and the ORDER BY, so each list names only columns produced by
	// the matching getCampos branch. MES orders by year before month to keep the series
	// chronological.
	private String getOrderGroup() {

		if(mPeriodoConsulta == null) return "DIA";

		switch(mPeriodoConsulta) {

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

	// Picks the result set by the enum ordinal, so reordering the constants, or the array in
	// getSQL, breaks the mapping between them.
	public static ConsultaResult.Registros getRegistrosFromDados(final ConsultaResult.Dados dados,
																 final TipoAgrupamentoContas tipoAgrupamento) {

		return dados.getRegistros(tipoAgrupamento.ordinal());
	}

	private PeriodoData getPeriodoContasEmpresa() {

		return getPeriodo(TipoAgrupamentoContas.CONTAS_EMPRESA);
	}

	private PeriodoData getPeriodoContasData() {

		return getPeriodo(TipoAgrupamentoContas.CONTAS_DATA);
	}

	// Without a preset period, the inherited dates are returned as they are. With one,
	// ConsultaUtils computes the range, and its boolean flag is true only for CONTAS_DATA, so the
	// two statements may get different ranges from the same preset.
	public PeriodoData getPeriodo(final TipoAgrupamentoContas tipoAgrupamento) {

		return mPeriodoConsulta == null ? new PeriodoData(getDataIni(), getDataFim())
										: ConsultaUtils.getDataFromPeriodoConsulta(mPeriodoConsulta, tipoAgrupamento == TipoAgrupamentoContas.CONTAS_DATA);
	}

	@Override
	public TiposComum.PeriodoConsulta getPeriodoConsulta() {

		return mPeriodoConsulta;
	}

	// The cast throws ClassCastException for any PeriodoBase that is not a PeriodoConsulta. The
	// field is assigned before getPeriodoContasEmpresa runs because getPeriodo reads it. With
	// null, the inherited dates are restored from the custom ones, which may themselves be null.
	@Override
	public void setPeriodoConsulta(final TiposComum.PeriodoBase tipo) {

		mPeriodoConsulta = (TiposComum.PeriodoConsulta) tipo;

		if(tipo != null) {

			final PeriodoData periodo = getPeriodoContasEmpresa();

			setDataIni(periodo.getDataIni());
			setDataFim(periodo.getDataFim());
		} else {

			setDataIni(getDataIniPersonalizado());
			setDataFim(getDataFimPersonalizado());
		}
	}

	@Override
	public Date getDataIniPersonalizado() {

		return mDataIniPersonalizado;
	}

	@Override
	public void setDataIniPersonalizado(final Date data) {

		mDataIniPersonalizado = data;
	}

	@Override
	public Date getDataFimPersonalizado() {

		return mDataFimPersonalizado;
	}

	@Override
	public void setDataFimPersonalizado(final Date data) {

		mDataFimPersonalizado = data;
	}

	// True when either custom bound is set, even if the other is null.
	@Override
	public boolean hasPeriodoPersonalizado() {

		return getDataIniPersonalizado() != null || getDataFimPersonalizado() != null;
	}

	// Each constant holds one SQL template with placeholders. The declaration order defines the
	// ordinals used to pick result sets.
	public enum TipoAgrupamentoContas {

		/**
		 * Firebird EXECUTE BLOCK that loops over the companies passing PARAM_FILTRO_EMPRESAS,
		 * sorted by FANTASIA descending. For each company it runs a dynamic EXECUTE STATEMENT with
		 * the company id concatenated in, and INTO assigns by position. It emits one row per
		 * company, then a final row with EMPRESA_ID 0 and 'Total' carrying the running sums. Take
		 * parcela 100, multa 5, juros 2, desconto 10, taxa 3, pago 40: the receivable total is 94
		 * and the payable total 100. If the installment is not yet due, it is open by 94 - 40 = 54
		 * receivable or 100 - 40 = 60 payable.
		 */
		CONTAS_EMPRESA("EXECUTE BLOCK RETURNS (EMPRESA_ID INTEGER, EMPRESA_FANTASIA VARCHAR(80), RECEBER_VALOR D_MONETARIO, RECEBER_EM_ABERTO D_MONETARIO, RECEBER_VENCIDO D_MONETARIO, RECEBER_LIQUIDADO D_MONETARIO," +
									   " PAGAR_VALOR D_MONETARIO, PAGAR_EM_ABERTO D_MONETARIO, PAGAR_VENCIDO D_MONETARIO, PAGAR_LIQUIDADO D_MONETARIO) AS " +
									   "DECLARE TOTAL_RECEBER_VALOR D_MONETARIO = 0; " +
									   "DECLARE TOTAL_RECEBER_EM_ABERTO D_MONETARIO = 0; " +
									   "DECLARE TOTAL_RECEBER_VENCIDO D_MONETARIO = 0; " +
									   "DECLARE TOTAL_RECEBER_LIQUIDADO D_MONETARIO = 0; " +
									   "DECLARE TOTAL_PAGAR_VALOR D_MONETARIO = 0; " +
									   "DECLARE TOTAL_PAGAR_EM_ABERTO D_MONETARIO = 0; " +
									   "DECLARE TOTAL_PAGAR_VENCIDO D_MONETARIO = 0; " +
									   "DECLARE TOTAL_PAGAR_LIQUIDADO D_MONETARIO = 0; " +
									   "BEGIN " +
									   "     FOR SELECT EMP.ID, EMP.FANTASIA " +
									   "        FROM CADASTRO EMP " +
									   "        WHERE " + PARAM_FILTRO_EMPRESAS +
									   "         ORDER BY EMP.FANTASIA DESC " +
									   "        INTO EMPRESA_ID, EMPRESA_FANTASIA " +
									   "    DO " +
									   "    BEGIN " +
									   "         EXECUTE STATEMENT('SELECT COALESCE(SUM(IIF(CT.ORIGEM = " + br.com.syrotix.lib.tipo.TiposComum.ContaOrigem.RECEBER.ordinal() + ", " +
									   "                                          CP.VALOR_PARCELA " +
									   "                                        + CP.VALOR_MULTA " +
									   "                                        + CP.VALOR_JUROS " +
									   "                                        + CP.ACRESCIMO_FINANCEIRO " +
									   "                                        - CP.VALOR_DESCONTO " +
									   "                                        - CP.TAXA_FINANCEIRA, 0)), 0)RECEBER_VALOR, " +
									   "                                   COALESCE(SUM(IIF(CT.ORIGEM = " + br.com.syrotix.lib.tipo.TiposComum.ContaOrigem.RECEBER.ordinal() + ", " +
									   "                                          IIF(CP.DATA_VENCIMENTO >= CURRENT_DATE, " +
									   "                                              CP.VALOR_PARCELA " +
									   "                                            + CP.VALOR_MULTA " +
									   "                                            + CP.VALOR_JUROS " +
									   "                                            + CP.ACRESCIMO_FINANCEIRO " +
									   "                                            - CP.VALOR_DESCONTO " +
									   "                                            - CP.TAXA_FINANCEIRA " +
									   "                                            - CP.VALOR_PAGO, 0), 0)), 0)RECEBER_EM_ABERTO, " +
									   "                                   COALESCE(SUM(IIF(CT.ORIGEM = " + br.com.syrotix.lib.tipo.TiposComum.ContaOrigem.RECEBER.ordinal() + ", " +
									   "                                          IIF(CP.DATA_VENCIMENTO < CURRENT_DATE, " +
									   "                                              CP.VALOR_PARCELA " +
									   "                                            + CP.VALOR_MULTA " +
									   "                                            + CP.VALOR_JUROS " +
									   "                                            + CP.ACRESCIMO_FINANCEIRO " +
									   "                                            - CP.VALOR_DESCONTO " +
									   "                                            - CP.TAXA_FINANCEIRA " +
									   "                                            - CP.VALOR_PAGO, 0), 0)), 0)RECEBER_VENCIDO, " +
									   "                                   COALESCE(SUM(IIF(CT.ORIGEM = " + br.com.syrotix.lib.tipo.TiposComum.ContaOrigem.RECEBER.ordinal() + ", CP.VALOR_PAGO, 0)), 0)RECEBER_LIQUIDADO, " +
									   "                                   COALESCE(SUM(IIF(CT.ORIGEM = " + br.com.syrotix.lib.tipo.TiposComum.ContaOrigem.PAGAR.ordinal() + ", " +
									   "                                          CP.VALOR_PARCELA " +
									   "                                        + CP.VALOR_MULTA " +
									   "                                        + CP.VALOR_JUROS " +
									   "                                        + CP.ACRESCIMO_FINANCEIRO " +
									   "                                        - CP.VALOR_DESCONTO " +
									   "                                        + CP.TAXA_FINANCEIRA, 0)), 0)PAGAR_TOTAL, " +
									   "                                   COALESCE(SUM(IIF(CT.ORIGEM = " + br.com.syrotix.lib.tipo.TiposComum.ContaOrigem.PAGAR.ordinal() + ", " +
									   "                                          IIF(CP.DATA_VENCIMENTO >= CURRENT_DATE, " +
									   "                                              CP.VALOR_PARCELA " +
									   "                                            + CP.VALOR_MULTA " +
									   "                                            + CP.VALOR_JUROS " +
									   "                                            + CP.ACRESCIMO_FINANCEIRO " +
									   "                                            - CP.VALOR_DESCONTO " +
									   "                                            + CP.TAXA_FINANCEIRA " +
									   "                                            - CP.VALOR_PAGO, 0), 0)), 0)PAGAR_EM_ABERTO, " +
									   "                                   COALESCE(SUM(IIF(CT.ORIGEM = " + br.com.syrotix.lib.tipo.TiposComum.ContaOrigem.PAGAR.ordinal() + ", " +
									   "                                          IIF(CP.DATA_VENCIMENTO < CURRENT_DATE, " +
									   "                                              CP.VALOR_PARCELA " +
									   "                                            + CP.VALOR_MULTA " +
									   "                                            + CP.VALOR_JUROS " +
									   "                                            + CP.ACRESCIMO_FINANCEIRO " +
									   "                                            - CP.VALOR_DESCONTO " +
									   "                                            + CP.TAXA_FINANCEIRA " +
									   "                                            - CP.VALOR_PAGO, 0), 0)), 0)PAGAR_VENCIDO, " +
									   "                                                                     COALESCE(SUM(IIF(CT.ORIGEM = " + br.com.syrotix.lib.tipo.TiposComum.ContaOrigem.PAGAR.ordinal() + ", CP.VALOR_PAGO, 0)), 0)PAGAR_LIQUIDADO " +
									   "                            FROM CONTA CT " +
									   "                           INNER JOIN CONTA_PARCELA CP  ON (CP.FK_CONTA = CT.ID) " +
									   "                           INNER JOIN CADASTRO      EMP ON (CT.FK_EMPRESA = EMP.ID) " +
									   "                           INNER JOIN CADASTRO      CAD ON (CT.FK_CADASTRO = CAD.ID) " +
									   "                           WHERE (CT.FK_EMPRESA = ' || EMPRESA_ID || ') " +
									   "                             AND (" + PARAM_FILTRO_CONTAS_EMPRESA + ")" +
									   "PLAN JOIN (CP NATURAL, CT INDEX (PK_CONTA), EMP INDEX (PK_CADASTRO), CAD INDEX (PK_CADASTRO))') " +
									   "        INTO RECEBER_VALOR, RECEBER_EM_ABERTO, RECEBER_VENCIDO, RECEBER_LIQUIDADO, " +
									   "             PAGAR_VALOR, PAGAR_EM_ABERTO, PAGAR_VENCIDO, PAGAR_LIQUIDADO; " +
									   "          TOTAL_RECEBER_VALOR = TOTAL_RECEBER_VALOR + RECEBER_VALOR; " +
									   "        TOTAL_RECEBER_EM_ABERTO = TOTAL_RECEBER_EM_ABERTO + RECEBER_EM_ABERTO; " +
									   "        TOTAL_RECEBER_VENCIDO = TOTAL_RECEBER_VENCIDO + RECEBER_VENCIDO; " +
									   "        TOTAL_RECEBER_LIQUIDADO = TOTAL_RECEBER_LIQUIDADO + RECEBER_LIQUIDADO; " +
									   "        TOTAL_PAGAR_VALOR = TOTAL_PAGAR_VALOR + PAGAR_VALOR; " +
									   "        TOTAL_PAGAR_EM_ABERTO = TOTAL_PAGAR_EM_ABERTO + PAGAR_EM_ABERTO; " +
									   "        TOTAL_PAGAR_VENCIDO = TOTAL_PAGAR_VENCIDO + PAGAR_VENCIDO; " +
									   "        TOTAL_PAGAR_LIQUIDADO = TOTAL_PAGAR_LIQUIDADO + PAGAR_LIQUIDADO; " +
									   "        SUSPEND; " +
									   "    END " +
									   "     EMPRESA_ID = 0; " +
									   "    EMPRESA_FANTASIA = 'Total'; " +
									   "    RECEBER_VALOR = TOTAL_RECEBER_VALOR; " +
									   "    RECEBER_EM_ABERTO = TOTAL_RECEBER_EM_ABERTO; " +
									   "    RECEBER_VENCIDO = TOTAL_RECEBER_VENCIDO; " +
									   "    RECEBER_LIQUIDADO = TOTAL_RECEBER_LIQUIDADO; " +
									   "    PAGAR_VALOR = TOTAL_PAGAR_VALOR; " +
									   "    PAGAR_EM_ABERTO = TOTAL_PAGAR_EM_ABERTO; " +
									   "    PAGAR_VENCIDO = TOTAL_PAGAR_VENCIDO; " +
									   "    PAGAR_LIQUIDADO = TOTAL_PAGAR_LIQUIDADO; " +
									   "    SUSPEND;  " +
									   "END" +
									   ""),
		/**
		 * The inner select sums receivable (ORIGEM 0) and payable (ORIGEM 1) amounts per
		 * PARAM_GROUP_SUBSELECT group, subtracting the fee for receivables and adding it for
		 * payables. The outer select re-sums those rows into the buckets named by PARAM_CAMPOS and
		 * PARAM_ORDER_GROUP. PARAM_CAMPO_DATA supplies the expression exposed as DATA, which every
		 * getCampos fragment reads.
		 */
		CONTAS_DATA("SELECT " + PARAM_CAMPOS +
					"        SUM(VALOR_RECEBER)VALOR_RECEBER, " +
					"       SUM(VALOR_PAGAR)VALOR_PAGAR " +
					"FROM (SELECT (" + PARAM_CAMPO_DATA + ")DATA, " +
					"             COALESCE(SUM(IIF(CT.ORIGEM = 0, " +
					"                              CP.VALOR_PARCELA " +
					"                            + CP.VALOR_MULTA " +
					"                            + CP.VALOR_JUROS " +
					"                            + CP.ACRESCIMO_FINANCEIRO " +
					"                            - CP.VALOR_DESCONTO " +
					"                            - CP.TAXA_FINANCEIRA, 0)), 0)VALOR_RECEBER, " +
					"             COALESCE(SUM(IIF(CT.ORIGEM = 1, " +
					"                              CP.VALOR_PARCELA " +
					"                            + CP.VALOR_MULTA " +
					"                            + CP.VALOR_JUROS " +
					"                            + CP.ACRESCIMO_FINANCEIRO " +
					"                            - CP.VALOR_DESCONTO " +
					"                            + CP.TAXA_FINANCEIRA, 0)), 0)VALOR_PAGAR " +
					"        FROM CONTA CT " +
					"        INNER JOIN CONTA_PARCELA CP  ON (CP.FK_CONTA = CT.ID) " +
					"        INNER JOIN CADASTRO      EMP ON (CT.FK_EMPRESA = EMP.ID) " +
					"        INNER JOIN CADASTRO      CAD ON (CT.FK_CADASTRO = CAD.ID) " +
					" " +
					"         WHERE " + PARAM_FILTRO_CONTAS_DATA +
					"         GROUP BY " + PARAM_GROUP_SUBSELECT +
					"         ORDER BY 1) " +
					"GROUP BY " + PARAM_ORDER_GROUP + " " +
					"ORDER BY " + PARAM_ORDER_GROUP);

		private final String mSQL;

		TipoAgrupamentoContas(final String sql) {

			mSQL = sql;
		}

		public String getSQL() {

			return mSQL;
		}
	}
}
