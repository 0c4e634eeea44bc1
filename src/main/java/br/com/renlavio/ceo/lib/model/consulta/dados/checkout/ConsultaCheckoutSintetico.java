/*
 * Builds two summary queries over cash sessions (caixa) for a date range, optionally limited to
 * one company and to open or closed sessions. The first query gives per-company totals and session
 * counts, plus a final total row; the second gives net sales per payment kind. The range comes
 * from setPeriodoConsulta, which takes a preset period through ConsultaUtils or, when given null,
 * copies the custom dates. getSQL then fills the :EMPRESA and :FILTRO placeholders of each
 * TipoAgrupamentoCheckout template. Each result sits at the template's ordinal, which is the index
 * getRegistrosFromDados uses to read it back.
 */
package br.com.renlavio.ceo.lib.model.consulta.dados.checkout;

import br.com.syrotix.lib.tipo.TiposCadastro;
import br.com.syrotix.lib.tipo.TiposCaixa;
import br.com.renlavio.ceo.lib.basedados.firebird.FirebirdUtil;
import br.com.renlavio.ceo.lib.geral.ConsultaUtils;
import br.com.renlavio.ceo.lib.model.PeriodoData;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.interfaces.IConsultaPeriodoPersonalizado;
import br.com.renlavio.ceo.lib.tipo.TiposComum;

import java.util.Date;

/**
 * Dates, company id and session status are kept through inherited accessors. This class adds the
 * preset period and the custom date bounds.
 */
public class ConsultaCheckoutSintetico extends ConsultaCheckoutBase implements IConsultaPeriodoPersonalizado {

	// ***** Atributos Statics Privados ***** //
	// ----- Parâmetros ----- //
	private final static String PARAM_EMPRESA = ":EMPRESA";
	/**
	 * String.replaceAll treats both placeholders as regular expressions; neither contains
	 * metacharacters, so each matches literally.
	 */
	private final static String PARAM_FILTRO  = ":FILTRO";

	// ***** Atributos Privados ***** //
	private Date    mDataIniPersonalizado;
	/**
	 * Custom bounds, copied into the query range only when setPeriodoConsulta receives null.
	 */
	private Date    mDataFimPersonalizado;
	/**
	 * Null means no preset is selected; getPeriodo then returns the current start and end dates
	 * unchanged.
	 */
	private TiposComum.PeriodoConsulta mPeriodoConsulta;

	// ***** Contrustores ***** //
	public ConsultaCheckoutSintetico() {
		// Defaults to a range from now to now with company 0, which getFiltroEmpresa treats as no
		// company restriction.
		this(new Date(), new Date(), 0);
	}

	/**
	 * mPeriodoConsulta stays null here, so getPeriodo returns exactly the dates passed in until a
	 * preset is chosen.
	 */
	public ConsultaCheckoutSintetico(final Date pDataIni, final Date pDataFim, final int pEmpresaId) {
		setDataIni(pDataIni);
		setDataFim(pDataFim);
		setEmpresaId(pEmpresaId);
	}

	// ***** Métodos Públicos Sobrescrito ***** //
	@Override
	public String[] getSQL() {
		// Declarando Variáveis
		String[] sqls = new String[2];

		// Preenchendo os SQLs
		sqls[TipoAgrupamentoCheckout.CHECKOUT_EMPRESA.ordinal()] = getSQLAgrupamentoEmpresa();
		// The array size of 2 matches the two enum constants; adding a constant also requires
		// enlarging the array, or the ordinal index overflows it.
		sqls[TipoAgrupamentoCheckout.TIPO_PAGAMENTO.ordinal()]   = getSQLAgrupamentoTipoPagamento();

		// Retornando a Lista com o SQL do Agrupamento
		return sqls;
	}

	/**
	 * Order matters: the DIA preset recalculates the dates before the custom bounds are cleared,
	 * so clearing them does not touch the active range.
	 */
	@Override
	 public void limparFiltros() {
		// Zero removes the EMP.ID condition in getFiltroEmpresa.
		setEmpresaId(0);
        setPeriodoConsulta(TiposComum.PeriodoConsulta.DIA);
        setDataIniPersonalizado(null);
		setDataFimPersonalizado(null);
		// A null status makes setFiltroStatusCaixa add no open/closed condition.
		setCaixaStatus(null);
    }

	// ***** Getters & Setters ***** //
    @Override
	public void setPeriodoConsulta(TiposComum.PeriodoBase pPeriodoConsulta) {
	    // The field is assigned first because getPeriodo reads it in the branch below. Any
	    // PeriodoBase that is not a PeriodoConsulta throws ClassCastException; null passes the
	    // cast.
	    this.mPeriodoConsulta = (TiposComum.PeriodoConsulta) pPeriodoConsulta;

		// A non-null preset overwrites the start and end dates with the computed period.
		if (pPeriodoConsulta != null) {
			// Define Data Comercial
			PeriodoData periodo = getPeriodo();
			setDataIni(periodo.getDataIni());
			setDataFim(periodo.getDataFim());

		} else {
			// Define Data Personalizada
			setDataIni(getDataIniPersonalizado());
			setDataFim(getDataFimPersonalizado());
		}
	}

	/**
	 * Without a preset, wraps the current dates. Otherwise the range is computed from the preset
	 * by ConsultaUtils.getDataFromPeriodoConsulta.
	 */
	public PeriodoData getPeriodo() {
		// Verificando se não tem Opção de Comboxes
		if (mPeriodoConsulta == null) {
			return new PeriodoData(getDataIni(), getDataFim());
		}

		// Retornando o Período do Combo
		return ConsultaUtils.getDataFromPeriodoConsulta(mPeriodoConsulta, false);
	}

	@Override
	public Date getDataIniPersonalizado() {
		return mDataIniPersonalizado;
	}

	@Override
	public void setDataIniPersonalizado(final Date pDataIniPersonalizado) {
		this.mDataIniPersonalizado = pDataIniPersonalizado;
	}

	@Override
	public Date getDataFimPersonalizado() {
		return mDataFimPersonalizado;
	}

	@Override
	public void setDataFimPersonalizado(final Date pDataFimPersonalizado) {
		this.mDataFimPersonalizado = pDataFimPersonalizado;
	}

	@Override
	public TiposComum.PeriodoConsulta getPeriodoConsulta() {
		return mPeriodoConsulta;
	}

	@Override
	public boolean hasPeriodoPersonalizado() {
		// True when either bound is set, so a single custom date is enough.
		return (getDataIniPersonalizado() != null) || (getDataFimPersonalizado() != null);
	}

	@Override
	public void setFiltrosPadrao() {
		// Define os Filtros Padrões
		super.setFiltrosPadrao();
	}

	// ***** Métodos Privados ***** //
	private String getSQLAgrupamentoEmpresa() {
		// The date and status filter is embedded inside the quoted EXECUTE STATEMENT text, so its
		// single quotes are doubled: a literal 'S' becomes ''S''. The company filter is left as is
		// because it sits in the block's plain FOR SELECT.
		return TipoAgrupamentoCheckout.CHECKOUT_EMPRESA.getSQL()
										.replaceAll(PARAM_EMPRESA, getFiltroEmpresa())
										.replaceAll(PARAM_FILTRO, getFiltro().replace("'", "''"));
	}

	/**
	 * This template is a plain SELECT with no quoted inner statement, so the filter is inserted
	 * without doubling quotes.
	 */
	private String getSQLAgrupamentoTipoPagamento() {
		return TipoAgrupamentoCheckout.TIPO_PAGAMENTO.getSQL()
													.replaceAll(PARAM_EMPRESA, getFiltroEmpresa())
													.replaceAll(PARAM_FILTRO, getFiltro());
	}

	/**
	 * Starts from an empty filter, adds a condition on the opening date (cast to DATE) between the
	 * start and end dates, and then the optional status condition.
	 */
	private String getFiltro() {
		return setFiltroStatusCaixa(FirebirdUtil.SetFiltroData("CAST(CX.ABERTURA_DATA_HORA AS DATE)", "", getDataIni(), getDataFim()));
	}

	/**
	 * FECHADO yields "IS NOT NULL" on the closing user and any other non-null status yields "IS
	 * NULL"; the extra space is harmless in SQL.
	 */
	private String setFiltroStatusCaixa(final String pFiltro) {
		return (getCaixaStatus() != null)
				? FirebirdUtil.SetFiltro("CX.FK_FECHAMENTO_USUARIO IS " + ((getCaixaStatus() == CaixaStatus.FECHADO )?"NOT":"") + " NULL", pFiltro)
				: pFiltro;
	}

	/**
	 * Always restricts to active companies whose CHK_EMPRESA equals 'S'. A non-zero company id
	 * adds an EMP.ID equality on top of that.
	 */
	private String getFiltroEmpresa() {
		String FILTRO_INCLUIR_EMPRESA_TOTAL = "S";
		String filtro =	FirebirdUtil.SetFiltroString("EMP.CHK_EMPRESA", FirebirdUtil.SetFiltroInteger
								("EMP.STATUS", "", TiposCadastro.CadastroStatus.ATIVO.ordinal(), FirebirdUtil.FiltroIntegerTipo.IGUAL),
								FILTRO_INCLUIR_EMPRESA_TOTAL, FirebirdUtil.FiltroStringTipo.IGUAL);
		return (getEmpresaId() != 0)
				? FirebirdUtil.SetFiltroInteger("EMP.ID", filtro, getEmpresaId(), FirebirdUtil.FiltroIntegerTipo.IGUAL)
				: filtro;
	}

	// ***** Métodos Públicos Static ***** //
	public static ConsultaResult.Registros getRegistrosFromDados(final ConsultaResult.Dados pDados, final TipoAgrupamentoCheckout pAgrupamentoTipo) {
		// Retornando o Registro do Tipo solicitado
		return pDados.getRegistros(pAgrupamentoTipo.ordinal());
	}

	// ***** Enum Público Static ***** //
	public enum TipoAgrupamentoCheckout {
		/**
		 * A Firebird EXECUTE BLOCK that loops over matching companies in descending FANTASIA
		 * order. For each company it runs a dynamic statement with the company id concatenated in,
		 * SUSPENDs one row and adds its figures to running sums. After the loop it emits a row
		 * with id 0 and 'Total'. INTO assigns by position: value, open count, closed count, total
		 * count. Example: company B with one open session worth 100 and company A with two closed
		 * and one open worth 500 give rows B, A, then Total 600 with 4 sessions, 2 closed and 2
		 * open.
		 */
		CHECKOUT_EMPRESA (
			"EXECUTE BLOCK                  "
		+ "RETURNS (                                                                                                                                                "
		+ "\t\t\t\t                                                                                                                                                           "
		+ "\t\t\t\tEMPRESA_ID INTEGER,                                                                                                                                        "
		+ "\t\t\t\tEMPRESA_FANTASIA VARCHAR(80),                                                                                                                                            "
		+ "TOTAL_EMPRESAS D_MONETARIO,             "
		+ "QTD_CAIXAS INTEGER,             "
		+ "QTD_CAIXA_FECHADOS INTEGER,             "
		+ "QTD_CAIXA_ABERTOS INTEGER          "
		+ "\t\t\t\t)                                                                                                                                                                          "
		+ "AS                                                                                                                                                                                                     "
			+ "DECLARE TOTAL_EMPRESA D_MONETARIO = 0;                "
			+ "DECLARE QTD_CAIXA INTEGER = 0;                "
			+ "DECLARE QTD_CAIXA_FECHADO INTEGER = 0;                "
			+ "DECLARE QTD_CAIXA_ABERTO INTEGER = 0;   "
		+ "\t\t\t\tBEGIN                                                                                                                                                                          "
		+ "FOR SELECT EMP.ID, EMP.FANTASIA                                                                                                                                              "
		+ "FROM CADASTRO EMP                                                                                                                                                        "
		+ "WHERE " + PARAM_EMPRESA + "                                                                                                                                                           "
		+ "ORDER BY EMP.FANTASIA DESC                                                                                                                                               "
		+ "INTO EMPRESA_ID, EMPRESA_FANTASIA                                                                                                                                    "
		+ "DO                                                                                                                                                                       "
		+ "BEGIN                                                                                                                                                                                                                                                                                                                                           "
			+ "EXECUTE STATEMENT ('SELECT COALESCE(SUM(COALESCE(CXITEM.VALOR, 0)), 0)VALOR_TOTAL,                                             "
			+ "COALESCE(SUM(CASE WHEN CX.FK_FECHAMENTO_USUARIO IS NULL                                                               "
			+ "THEN 1                                                               "
			+ "ELSE 0                                                          "
			+ "END), 0)QTD_CAIXA_ABERTO,                                             "
			+ "COALESCE(SUM(CASE WHEN CX.FK_FECHAMENTO_USUARIO IS NOT NULL                                                               "
			+ "THEN 1                                                               "
			+ "ELSE 0                                                          "
			+ "END), 0)QTD_CAIXA_ABERTO,                                             "
			+ "COUNT(*)QUANTIDADE_TOTAL_CAIXA                                      "
			+ "FROM CAIXA CX                                      "
			+ "INNER JOIN CADASTRO EMP ON (EMP.ID = CX.FK_EMPRESA)                                      "
			+ "LEFT  JOIN (SELECT FK_CAIXA,                                                          "
			+ "SUM(CASE WHEN (ENTRADA_SAIDA = " + TiposCaixa.TipoMovimento.ENTRADA.ordinal() + ")                                                                  "
			+ "THEN (VALOR)                                                                   "
			+ "ELSE ((VALOR) * (-1))                                                              "
			+ "END) AS VALOR                                                   "
			+ "FROM CAIXA_ITEM                                                   "
			+ "WHERE TIPO_PAGAMENTO = " + br.com.syrotix.lib.tipo.TiposComum.TipoCaixaItem.VENDA.ordinal() + "                                                  "
			+ "GROUP BY 1) CXITEM ON (CX.ID = CXITEM.FK_CAIXA)                                      "
			+ "WHERE :FILTRO AND CX.FK_EMPRESA = ' || EMPRESA_ID ||'')                               "
			+ "INTO                                "
			+ "TOTAL_EMPRESAS, QTD_CAIXA_ABERTOS, QTD_CAIXA_FECHADOS, QTD_CAIXAS;                               "
			+ "TOTAL_EMPRESA = TOTAL_EMPRESAS + TOTAL_EMPRESA;                               "
			+ "QTD_CAIXA_ABERTO = QTD_CAIXA_ABERTO + QTD_CAIXA_ABERTOS;                               "
			+ "QTD_CAIXA_FECHADO = QTD_CAIXA_FECHADO + QTD_CAIXA_FECHADOS;                               "
			+ "QTD_CAIXA = QTD_CAIXA + QTD_CAIXAS;                                            "
			+ "SUSPEND;                                                                                                                                                                               "
		+ "END                                                                                                                                                                                                                                                                                                                                                           "
			+ "EMPRESA_ID = 0;                                                                                                                                                    "
			+ "EMPRESA_FANTASIA = 'Total';                "
		+ "TOTAL_EMPRESAS = TOTAL_EMPRESA;                "
		+ "QTD_CAIXA_ABERTOS = QTD_CAIXA_ABERTO;                "
		+ "QTD_CAIXA_FECHADOS = QTD_CAIXA_FECHADO;                "
		+ "QTD_CAIXAS = QTD_CAIXA;"
				+ "\t\t\t\tSUSPEND;                                                                                                                                                                                                                                                                                                                                         "
		+ "END                                                                                                                                                      "
		),

		/**
		 * Sums the net value of VENDA items (entries positive, others negated) across sessions
		 * that pass both filters. Because the item type is fixed, the second grouping column is
		 * constant, so rows effectively split by payment kind and are ordered with the highest
		 * value first.
		 */
		TIPO_PAGAMENTO (
			" SELECT "
		+	"  TPPAG.tipo as tipo, "
		+	"    CXITEM.TIPO_PAGAMENTO, "
		+	"  SUM(CASE WHEN (ENTRADA_SAIDA = " + TiposCaixa.TipoMovimento.ENTRADA.ordinal() + ") "
		+	"           THEN (VALOR) "
		+	"            ELSE ((VALOR) * (-1)) "
		+	"       END) AS VALOR "
		+	"   FROM CAIXA CX "
		+	"  INNER JOIN CADASTRO   EMP       ON (CX.FK_EMPRESA = EMP.ID) "
		+	"  INNER JOIN CAIXA_ITEM CXITEM    ON (CXITEM.FK_CAIXA = CX.ID) "
		+	"  INNER JOIN TERMINAL TER         ON (TER.ID = CX.FK_TERMINAL) "
		+	"  INNER JOIN TIPO_PAGAMENTO TPPAG ON (CXITEM.FK_TIPO_PAGAMENTO = TPPAG.ID) "
		+	"  WHERE :FILTRO and CXITEM.tipo_pagamento = " + br.com.syrotix.lib.tipo.TiposComum.TipoCaixaItem.VENDA.ordinal() + " AND " + PARAM_EMPRESA + " "
		+	"  group by 1,2 "
		+	"  order by 3 desc"
		);

		/**
		 * Template with :EMPRESA and :FILTRO still in place; the private builder methods fill them
		 * in for each call to getSQL.
		 */
		private final String mSQL;

		TipoAgrupamentoCheckout(final String pSQL) {
			this.mSQL = pSQL;
		}

		// ***** Getters & Setters ***** //
		public String getSQL() {
			return mSQL;
		}
	}

}
