/*
 * Builds the SQL statements that describe one cash session (caixa) in detail: header, closing
 * values entered per payment type, values calculated from movements, hourly sales, returns,
 * supplies and withdrawals, and cancellations. getSQL collects the text of each RegistroTipo
 * constant in declaration order and passes the list, the :CAIXA_ID placeholder and the session id
 * as text to FuturaLibUtils.replaceAll. getRegistrosFromDados reads a result set back by the same
 * ordinal, so the order of the enum constants links each query to its result. The session id must
 * be set before getSQL is called.
 */
package br.com.renlavio.ceo.lib.model.consulta.dados.checkout;

import br.com.syrotix.lib.FuturaLibUtils;
import br.com.syrotix.lib.tipo.TiposCaixa;
import br.com.syrotix.lib.tipo.TiposComum;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;

/**
 * The only state this class adds is the PARAM_CAIXA_ID placeholder; the session id is read and
 * written through inherited getCaixaId and setCaixaId.
 */
public class ConsultaCheckoutDetalhe extends ConsultaCheckoutBase {

	// ***** Atributos Statics Privados ***** //
	// ----- Parâmetros ----- //
	private final static String PARAM_CAIXA_ID      = ":CAIXA_ID";

	// ***** Contrustores ***** //
	public ConsultaCheckoutDetalhe() {
		super();
	}

	/**
	 * Chains to the no-argument constructor so the base class is initialised before the session id
	 * is stored.
	 */
	public ConsultaCheckoutDetalhe(final int pCaixaId) {
		this();
		setCaixaId(pCaixaId);
	}

	// ***** Métodos Públicos Sobrescrito ***** //
	@Override
	public String[] getSQL() {
		// Retornando a Lista com o SQL do Detalhe
		return FuturaLibUtils.replaceAll(getRegistroTiposSQLList(), PARAM_CAIXA_ID, String.valueOf(getCaixaId()));
	}

	// ***** Métodos Privados ***** //
	private String[] getRegistroTiposSQLList() {
		// Declarando Variáveis
		RegistroTipo[] opcoes = RegistroTipo.values();
		// The array is sized to the number of constants, so each slot index equals the ordinal of
		// the constant stored there.
		String[]       sqls   = new String[opcoes.length];

		// Preenchendo a Lista de SQLs
		for(int opcao = 0; opcao < opcoes.length; opcao++) {
			// Index opcao is also the constant's ordinal, which is what getRegistrosFromDados
			// relies on when it reads the matching result.
			sqls[opcao] = opcoes[opcao].getSQL();
		}

		// With the eight constants declared, this holds eight statements: index 0 is CABECALHO and
		// index 7 is CANCELAMENTOS.
		return sqls;
	}

	// ***** Métodos Públicos Static ***** //
	public static ConsultaResult.Registros getRegistrosFromDados(final ConsultaResult.Dados pDados, final RegistroTipo pRegistroTipo) {
		// Retornando o Registro do Tipo solicitado
		return pDados.getRegistros(pRegistroTipo.ordinal());
	}

	// ***** Enum Público Static ***** //
	public enum RegistroTipo {
		/**
		 * Returns one header row for the session. STATUS is the ABERTO ordinal when no closing
		 * user is recorded, otherwise the FECHADO ordinal. TOTAL_CAIXA is the net of sale items:
		 * entries count as positive, other directions are negated, and payment types of kind
		 * TROCADEVOLUCAO are left out. The LEFT JOIN keeps a session with no sales, and COALESCE
		 * then reports 0. Reordering any enum whose ordinal is embedded here changes which stored
		 * values match.
		 */
		CABECALHO                 (
			"SELECT TER.COD_TERMINAL, "                                                           + "       "
		+     "(EMP.ID)EMPRESA_ID, "                                                              + "       "
		+     "(EMP.FANTASIA)EMPRESA_FANTASIA, "                                                  + "       "
		+     "CX.ABERTURA_DATA_HORA, "                                                           + "       "
		+     "CX.FK_ABERTURA_USUARIO, "                                                          + "       "
		+     "(USRAB.NOME)ABERTURA_USUARIO, "                                                    + "       "
		+     "CX.FECHAMENTO_DATA_HORA, "                                                         + "       "
		+     "CX.FK_FECHAMENTO_USUARIO, "                                                        + "       "
		+     "(USRFE.NOME)FECHAMENTO_USUARIO, "                                                  + "       "
		+     "(CASE WHEN (CX.FK_FECHAMENTO_USUARIO IS NULL) THEN " + ConsultaCheckoutBase.CaixaStatus.ABERTO.ordinal()
					  + "              ELSE " + ConsultaCheckoutBase.CaixaStatus.FECHADO.ordinal() + "         "
		+     "END)STATUS,         "
		+     "COALESCE(COALESCE(CXIT.VALOR, 0), 0)TOTAL_CAIXA "
		+ "FROM CAIXA CX "
		+ "INNER JOIN CADASTRO    EMP   ON (CX.FK_EMPRESA = EMP.ID) "
		+ "INNER JOIN TERMINAL    TER   ON (TER.ID = CX.FK_TERMINAL) "
		+ "LEFT  JOIN SYS_USUARIO USRAB ON (USRAB.ID = CX.FK_ABERTURA_USUARIO) "
		+ "LEFT  JOIN SYS_USUARIO USRFE ON (USRFE.ID = CX.FK_FECHAMENTO_USUARIO) "
		+ "LEFT  JOIN "
			+ "(SELECT FK_CAIXA,                    "
					 + "SUM(CASE WHEN (ENTRADA_SAIDA = " + TiposCaixa.TipoMovimento.ENTRADA.ordinal() + ")                             "
							   + "THEN (VALOR)                             "
							   + "ELSE (VALOR * -1)                        "
						   + "END)VALOR             "
			   + "FROM CAIXA_ITEM CXIT             "
			   + "INNER JOIN TIPO_PAGAMENTO TP ON (TP.ID = CXIT.FK_TIPO_PAGAMENTO AND TP.TIPO <> " + TiposComum.TipoPgto.TROCADEVOLUCAO.ordinal() + ")             "
			   + "WHERE (CXIT.TIPO_PAGAMENTO = " + TiposComum.TipoCaixaItem.VENDA.ordinal() + ")             "
			   + "GROUP BY 1) CXIT ON (CX.ID = CXIT.FK_CAIXA) "
		+ "WHERE (CX.ID = " + PARAM_CAIXA_ID + ") "
		+ "ORDER BY CX.ABERTURA_DATA_HORA DESC"
		),
		/**
		 * For each payment type, sums the FECHAMENTO items recorded for the session without
		 * applying a sign. Rows are grouped by description, id and kind and ordered by id and then
		 * kind.
		 */
		VALORES_DIGITADOS         (
			"SELECT (TP.DESCRICAO)TIPO_PAGAMENTO, "                                               + "       "
		+     "TP.ID, "                                                                           + "       "
		+     "TP.TIPO, "                                                                         + "       "
		+     "SUM(CXIT.VALOR)VALOR "
		+    "FROM CAIXA_ITEM CXIT "
		+    "INNER JOIN CAIXA          CX ON (CXIT.FK_CAIXA = CX.ID) "
		+    "INNER JOIN TIPO_PAGAMENTO TP ON (TP.ID = CXIT.FK_TIPO_PAGAMENTO) "
		+    "WHERE (CXIT.FK_CAIXA = " + PARAM_CAIXA_ID + ")   AND (CXIT.TIPO_PAGAMENTO = " + TiposComum.TipoCaixaItem.FECHAMENTO.ordinal() + ") "
		+    "GROUP BY 1, 2, 3 "
		+    "ORDER BY 2, 3"
		),
		/**
		 * The CTE nets MOVIMENTO, VENDA and PAGTO_CONTAS items per payment type: entries are
		 * added, exits are subtracted, and any other item adds 0. TROCADEVOLUCAO payment types are
		 * left out. The outer query keeps only positive totals. For example, an entry of 100 and
		 * an exit of 30 give 70, which is kept; an entry of 20 and an exit of 50 give -30, which
		 * is dropped.
		 */
		VALORES_CALCULADOS        (
			"WITH PRINCIPAL AS ("
		+		"SELECT (TP.DESCRICAO)TIPO_PAGAMENTO, "                                           + "       "
		+             "TP.ID, "                                                                   + "       "
		+             "TP.TIPO, "                                                                 + "       "
		+             "SUM(CASE WHEN (CXIT.TIPO_PAGAMENTO IN (" + TiposComum.TipoCaixaItem.MOVIMENTO.ordinal()  + ", " + TiposComum.TipoCaixaItem.VENDA.ordinal() + ", " + TiposComum.TipoCaixaItem.PAGTO_CONTAS.ordinal() + "))                 "
		+                  "THEN (CASE CXIT.ENTRADA_SAIDA                          "
		+                           "WHEN " + TiposCaixa.TipoMovimento.ENTRADA.ordinal() + " THEN (CXIT.VALOR)                          "
	 	+                           "WHEN " + TiposCaixa.TipoMovimento.SAIDA.ordinal()   + " THEN (CXIT.VALOR * (-1))                          "
	 	+						     "ELSE 0                       "
	 	+						    "END)                 "
	 	+				   "ELSE 0            "
		+            "END)VALOR "
		+		"FROM CAIXA CX "
		+		"INNER JOIN CAIXA_ITEM     CXIT ON (CXIT.FK_CAIXA = CX.ID) "
		+		"INNER JOIN TIPO_PAGAMENTO TP   ON (CXIT.FK_TIPO_PAGAMENTO = TP.ID AND TP.TIPO <> " + TiposComum.TipoPgto.TROCADEVOLUCAO.ordinal() + ") "
		+		"WHERE (CX.ID = " + PARAM_CAIXA_ID + ") "
		+		"GROUP BY 1, 2, 3 "
		+		"ORDER BY 2, 3"
		+  ") "
		+	"SELECT TIPO_PAGAMENTO,ID,TIPO,VALOR "
		+		"FROM PRINCIPAL "
		+		"WHERE VALOR >0"
		),
		/**
		 * The inner subquery nets the session's sale items per order and timestamp, skipping
		 * TROCADEVOLUCAO payment types. The middle level joins order lines to sum quantities per
		 * order and customer, keeping each order's value once. The outer level groups by the
		 * date-plus-hour label, so the same hour on two different days gives two rows. Each row
		 * reports the hour, product quantity, distinct customers and order value, ordered by hour.
		 */
		VENDAS                    (
				"SELECT MIN(HORA)HORA,        "
			+       "SUM(QUANTIDADE)QTD_PRODUTOS,        "
			+       "COUNT(DISTINCT FK_CADASTRO)QTD_CLIENTES,        "
			+       "SUM(VALOR)VALOR_PEDIDOS "
			+   "FROM (SELECT (CAST(CXIT.DATA_HORA AS DATE) || ', ' || EXTRACT(HOUR FROM CXIT.DATA_HORA))DATA_HORA,                    "
			+               "EXTRACT(HOUR FROM CXIT.DATA_HORA)HORA,                    "
			+               "PED.FK_CADASTRO,              "
			+               "CXIT.FK_PEDIDO,              "
			+               "COALESCE(COALESCE(CXIT.VALOR, 0), 0)VALOR,              "
			+               "SUM(PEDIT.QUANTIDADE)QUANTIDADE       "
			+        "FROM CAIXA CX       "
			+        "INNER JOIN (SELECT FK_CAIXA,                          "
			+                         "FK_PEDIDO,                          "
			+                         "DATA_HORA,                          "
			+                         "SUM(CASE WHEN (ENTRADA_SAIDA = " + TiposCaixa.TipoMovimento.ENTRADA.ordinal() + ")                                   "
			+                                  "THEN (VALOR)                                   "
			+                                      "ELSE (VALOR * -1)                              "
			+                                 "END)VALOR                   "
			+                  "FROM CAIXA_ITEM CXIT                   "
			+                  "INNER JOIN TIPO_PAGAMENTO TP ON (TP.ID = CXIT.FK_TIPO_PAGAMENTO AND TP.TIPO <> " + TiposComum.TipoPgto.TROCADEVOLUCAO.ordinal() + ")                   "
			+                  "WHERE (CXIT.TIPO_PAGAMENTO = " + TiposComum.TipoCaixaItem.VENDA.ordinal() + ")                   "
			+                  "GROUP BY 1, 2, 3) CXIT ON (CX.ID = CXIT.FK_CAIXA)       "
			+        "LEFT  JOIN PEDIDO_ITEM PEDIT ON (PEDIT.FK_PEDIDO = CXIT.FK_PEDIDO)       "
			+        "LEFT  JOIN PEDIDO      PED   ON (PED.ID = PEDIT.FK_PEDIDO) "
			+       "WHERE (CX.ID = " + PARAM_CAIXA_ID + ") "
			+       "GROUP BY 1, 2, 3, 4, 5)RESULT "
			+   "GROUP BY DATA_HORA "
			+   "ORDER BY 1"
		),
		/**
		 * Nets the session's TROCA_DEVOLUCAO items (entries positive, exits negative, anything
		 * else 0). The outer COALESCE returns one row with 0 when there are none.
		 */
		DEVOLUCOES_VALOR          (
				"SELECT COALESCE(SUM(CASE ENTRADA_SAIDA             "
			+            "WHEN " + TiposCaixa.TipoMovimento.ENTRADA.ordinal() + "            "
			+           "THEN (CxIt.VALOR)             "
			+            "WHEN " + TiposCaixa.TipoMovimento.SAIDA.ordinal() + "            "
			+           "THEN (CxIt.VALOR * -1)             "
			+            "ELSE 0           "
			+          "END),0) VALOR "
			+   "FROM CAIXA_ITEM CXIT "
			+   "WHERE (CXIT.FK_CAIXA = " + PARAM_CAIXA_ID + ")   AND (CXIT.TIPO_PAGAMENTO = "
				+ TiposComum.TipoCaixaItem.TROCA_DEVOLUCAO.ordinal() + ")"
		),
		/**
		 * DISTINCT keeps an order with several return items from having its line quantities summed
		 * more than once. Null quantities, or no matching orders at all, give 0.
		 */
		DEVOLUCOES_QUANTIDADE     (
				"SELECT COALESCE(SUM(COALESCE(PEDIT.QUANTIDADE, 0)), 0)QUANTIDADE "
			+   "FROM (SELECT DISTINCT CXI.FK_PEDIDO FROM CAIXA_ITEM CXI "
			+   "      WHERE (CXI.FK_CAIXA = " + PARAM_CAIXA_ID + ") "
			+   "        AND (CXI.TIPO_PAGAMENTO = " + TiposComum.TipoCaixaItem.TROCA_DEVOLUCAO.ordinal() + ")) CXIT "
			+   "LEFT JOIN PEDIDO_ITEM PEDIT ON (PEDIT.FK_PEDIDO = CXIT.FK_PEDIDO) "
		),
		/**
		 * Lists MOVIMENTO items that are not tied to an order, grouped by direction and then by
		 * time. The inner joins drop any item whose session, company or payment type row is
		 * missing.
		 */
		SUPRIMENTOS_SANGRIAS      (
				"SELECT CXIT.HISTORICO,        "
			+       "CXIT.VALOR,        "
			+       "CXIT.ENTRADA_SAIDA "
			+   "FROM CAIXA_ITEM CXIT "
			+   "INNER JOIN CAIXA          CX  ON (CX.ID = CXIT.FK_CAIXA) "
			+   "INNER JOIN CADASTRO       EMP ON (EMP.ID = CX.FK_EMPRESA) "
			+   "INNER JOIN TIPO_PAGAMENTO PAG ON (PAG.ID = CXIT.FK_TIPO_PAGAMENTO) "
			+   "WHERE (CXIT.FK_CAIXA = " + PARAM_CAIXA_ID + ") "
			+   "  AND (CXIT.TIPO_PAGAMENTO = " + TiposComum.TipoCaixaItem.MOVIMENTO.ordinal() + ") "
			+   "  AND (CXIT.FK_PEDIDO IS NULL) "
			+   "ORDER BY CXIT.ENTRADA_SAIDA, CXIT.DATA_HORA"
		),
		/**
		 * Matches log entries from the session's terminal whose time falls between opening and
		 * closing. While the closing time is NULL the BETWEEN test never holds, so a session that
		 * is still open lists no cancellations. DESCRICAO is built as '#', the order number, ', '
		 * and the product description.
		 */
		CANCELAMENTOS             (
				"SELECT ('#' || LOG.NRO_PEDIDO || ', ' || P.DESCRICAO)DESCRICAO,        "
			+       "LOG.VALOR_TOTAL "
			+   "FROM LOG_PEDIDO_PDV LOG "
			+   "INNER JOIN CAIXA   CX ON ((CX.FK_TERMINAL = LOG.FK_TERMINAL) AND (LOG.DATA_HORA BETWEEN CX.ABERTURA_DATA_HORA AND CX.FECHAMENTO_DATA_HORA)) "
			+   "INNER JOIN PRODUTO P  ON (P.ID = LOG.FK_PRODUTO) "
			+   "WHERE (CX.ID = " + PARAM_CAIXA_ID + ")"
		);

		/**
		 * Query template in which :CAIXA_ID is still unreplaced; the replacement happens in
		 * ConsultaCheckoutDetalhe.getSQL.
		 */
		private final String mSQL;

		// ***** Contrutores ***** //
		RegistroTipo(final String pSQL) {
			this.mSQL = pSQL;
		}

		// ***** Getters & Setters ***** //
		public String getSQL() {
			return mSQL;
		}
	}
}
