/*
 * Produces one SQL statement listing cash register sessions with their terminal, opening user,
 * company, open or closed status and net sales total, newest first. The WHERE clause is assembled
 * from the inherited filters and spliced in at the placeholder.
 */
package br.com.renlavio.ceo.lib.model.consulta.dados.checkout;

import br.com.syrotix.lib.tipo.TiposCadastro;
import br.com.syrotix.lib.tipo.TiposCaixa;
import br.com.syrotix.lib.tipo.TiposComum;
import br.com.renlavio.ceo.lib.basedados.firebird.FirebirdUtil;

public class ConsultaCheckoutAnalitico extends ConsultaCheckoutBase {

    private static final String PARAM_FILTRO = ":FILTRO";
    /**
     * STATUS is the CaixaStatus ordinal (ABERTO 0 when no closing user, otherwise FECHADO 1), and
     * the other enums are also inlined by ordinal, so reordering any of those constants changes
     * what this SQL matches. Per session, entries add and other items subtract, but only items
     * whose TIPO_PAGAMENTO equals the VENDA item ordinal and whose payment type is not
     * TROCADEVOLUCAO are counted. The LEFT JOIN plus COALESCE gives 0 for sessions without such
     * items.
     */
    private static final String SQL =
        "SELECT CX.ID, "             +
        "       TER.COD_TERMINAL, "  +
        "       CX.ABERTURA_DATA_HORA, "  +
        "       CX.FECHAMENTO_DATA_HORA, " +
        "       CAST(CX.ABERTURA_DATA_HORA AS DATE)DATA_ABERTURA, " +
        "       (USRAB.NOME)USUARIO_ABERTURA, " +
        "       (EMP.ID)EMPRESA_ID, "                           +
        "       (EMP.FANTASIA)EMPRESA_FANTASIA, "               +
        "       (CASE WHEN (CX.FK_FECHAMENTO_USUARIO IS NULL) THEN " + CaixaStatus.ABERTO.ordinal()  +
        "             ELSE "  + CaixaStatus.FECHADO.ordinal() + "        END)STATUS, "                                                      +
        "        COALESCE(COALESCE(CXITEM.VALOR, 0), 0)TOTAL_CAIXA " +
        "FROM CAIXA CX INNER JOIN CADASTRO    EMP   ON (CX.FK_EMPRESA = EMP.ID) " +
        "              INNER JOIN TERMINAL    TER   ON (TER.ID = CX.FK_TERMINAL) " +
        "              LEFT  JOIN SYS_USUARIO USRAB ON (USRAB.ID = CX.FK_ABERTURA_USUARIO) " +
        "              LEFT  JOIN (SELECT CXIT.FK_CAIXA, "                                                                +
        "                                 SUM(CASE WHEN (CXIT.ENTRADA_SAIDA = " + TiposCaixa.TipoMovimento.ENTRADA.ordinal() + ") "     +
        "                                           THEN (CXIT.VALOR) "                                                     +
        "                                            ELSE ((CXIT.VALOR) * (-1)) "                                           +
        "                                       END) AS VALOR "                                                              +
        "                            FROM CAIXA_ITEM CXIT "                                                                  +
        "                            INNER JOIN TIPO_PAGAMENTO TP ON (TP.ID = CXIT.FK_TIPO_PAGAMENTO AND TP.TIPO <> " + TiposComum.TipoPgto.TROCADEVOLUCAO.ordinal() + ") " +
        "                            WHERE TIPO_PAGAMENTO = "  + TiposComum.TipoCaixaItem.VENDA.ordinal() + " " +
        "                           GROUP BY 1) CXITEM ON (CX.ID = CXITEM.FK_CAIXA) " +
        "WHERE :FILTRO "                            +
        "ORDER BY CX.ABERTURA_DATA_HORA DESC";

    @Override
    public String[] getSQL() {

        // The first replaceAll argument is a regex, but ":FILTRO" has no special characters, so
        // each occurrence is replaced literally.
        return new String[] { SQL.replaceAll(PARAM_FILTRO, getFiltro()) };
    }

    private String getFiltro() {

        // The inner call builds the active-status condition on an empty base, and the outer call
        // adds CHK_EMPRESA = 'S' to that result. Each SetFiltro call takes the filter built so far
        // as its base.
        String vFiltro = FirebirdUtil.SetFiltroString("EMP.CHK_EMPRESA", FirebirdUtil.SetFiltroInteger("EMP.STATUS", "", TiposCadastro.CadastroStatus.ATIVO.ordinal(), FirebirdUtil.FiltroIntegerTipo.IGUAL),       "S", FirebirdUtil.FiltroStringTipo.IGUAL);

        // An empresaId of 0 means no company restriction. In every case the opening date is then
        // bounded by the period.
        vFiltro = FirebirdUtil.SetFiltroData("CAST(CX.ABERTURA_DATA_HORA AS DATE)", (getEmpresaId() != 0 ? FirebirdUtil.SetFiltroInteger("EMP.ID", vFiltro, getEmpresaId(), FirebirdUtil.FiltroIntegerTipo.IGUAL) : vFiltro), getDataIni(), getDataFim());

        if (getCaixaStatus() != null) {

            // A null status keeps both kinds of session. FECHADO gives "CX.FK_FECHAMENTO_USUARIO
            // IS NOT NULL", and ABERTO gives the IS NULL form.
            vFiltro = FirebirdUtil.SetFiltro( "CX.FK_FECHAMENTO_USUARIO IS " + ((getCaixaStatus() == CaixaStatus.FECHADO ? "NOT" : "" ) + " NULL"), vFiltro);
        }

        return vFiltro;
    }

}
