/*
 * Produces a one-day, per-company headcount of time-clock status for active companies, followed by
 * a totals row. The filters are split between this class (a period preset and a custom start/end
 * pair) and the base class (start/end dates, company id, employee group). setPeriodoConsulta keeps
 * the base dates in step with whichever of the two is chosen. getSQL resolves the period, takes
 * its start date and the company filter, and writes both as text into a single EXECUTE BLOCK
 * template whose result is read back by TipoAgrupamentoPonto ordinal.
 */
package br.com.renlavio.ceo.lib.model.consulta.dados.ponto;

import br.com.syrotix.lib.tipo.TiposCadastro;
import br.com.renlavio.ceo.lib.geral.ConsultaUtils;
import br.com.renlavio.ceo.lib.model.PeriodoData;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.interfaces.IConsultaPeriodoPersonalizado;
import br.com.renlavio.ceo.lib.tipo.TiposComum;

import java.util.Date;

public class ConsultaPontoSintetico extends ConsultaPontoBase implements IConsultaPeriodoPersonalizado {
    private static final String PARAM_DATA_INI = ":DATA_INI";
    private static final String PARAM_EMPRESA = ":EMPRESA";

    /**
     * Null means no preset is active, and getPeriodoData then falls back to the base start and end
     * dates.
     */
    private TiposComum.PeriodoConsultaPonto mPeriodoConsulta;
    /**
     * The custom range reaches the base dates only when setPeriodoConsulta is called with null;
     * setting these fields alone does not change the query.
     */
    private Date mDataIniPersonalizado;
    private Date mDataFimPersonalizado;


    public ConsultaPontoSintetico() {
        // Defaults to today for both ends and company 0, which getFiltroEmpresa turns into no
        // company restriction.
        this(new Date(), 0);
    }

    public ConsultaPontoSintetico(final Date data, final int idEmpresa) {
        super();
        // Start and end get the same date, so a new instance covers a single day. mPeriodoConsulta
        // stays null, so getPeriodoData returns exactly this date.
        setDataIni(data);
        setDataFim(data);
        setEmpresaId(idEmpresa);
    }

    @Override
    public String[] getSQL() {
        // A single statement, so its result sits at index 0, which is EMPRESA's ordinal.
        return new String[]{getSQLAgrupamentoEmpresa()};
    }

    @Override
    public void limparFiltros() {
        // HOJE is set before the custom dates are cleared. setPeriodoConsulta copies the preset's
        // range into the base dates, so clearing the custom dates afterwards leaves the base on
        // the preset rather than on null.
        setEmpresaId(0);
        // reseta o filtro de periodo
        setPeriodoConsulta(TiposComum.PeriodoConsultaPonto.HOJE);
        setDataIniPersonalizado(null);
        setDataFimPersonalizado(null);
        setGrupoColaborador(null);
    }

    @Override
    public void setFiltrosPadrao() {
        super.setFiltrosPadrao();
    }

    /**
     * The block loops over companies flagged CHK_EMPRESA 'S' with the ATIVO status ordinal, in
     * descending name order. For each one it runs a counting statement and emits a row through
     * SUSPEND. It then emits a final row with EMPRESA_ID 0 and 'Total' holding the running sums;
     * for example, companies with 3 and 5 day rows give a total row of 8.
     */
    private String getSQLAgrupamentoEmpresa() {
        // Only the start date of the resolved period reaches the SQL, and the template uses it as
        // both bounds of the BETWEEN.
        PeriodoData periodo= getFiltroPeriodoEmpresa();
        // The company placeholder is replaced by a boolean condition. The date placeholder gets
        // the text from ConsultaUtils.dateToStr, which sits between doubled quotes inside the
        // dynamic statement and so ends up as a quoted literal there.
        return TipoAgrupamentoPonto.EMPRESA.getSQL()
                .replaceAll(PARAM_EMPRESA, getFiltroEmpresa())
                .replaceAll(PARAM_DATA_INI, ConsultaUtils.dateToStr(periodo.getDataIni()));
    }

    private String getFiltroEmpresa() {
        // Company 0 means every company. "1 = 1" always holds and keeps the surrounding AND valid;
        // any other id, e.g. 5, yields "EMP.ID = 5".
        if (getEmpresaId() == 0) {
            return "1 = 1";
        }
        return "EMP.ID = " + getEmpresaId();
    }

    public static ConsultaResult.Registros getRegistrosFromDados(final ConsultaResult.Dados dados, TipoAgrupamentoPonto tipo) {
        // Ordinal lookup: EMPRESA is 0, the only statement getSQL returns.
        return dados.getRegistros(tipo.ordinal());
    }

    private PeriodoData getFiltroPeriodoEmpresa() {

        return getPeriodoData(TipoAgrupamentoPonto.EMPRESA);
    }

    public PeriodoData getPeriodoData(final TipoAgrupamentoPonto tipo) {
        // Without a preset, the period is whatever the base dates hold, whether set by the
        // constructor, copied from a custom range or set directly. With a preset, ConsultaUtils
        // recomputes the range on every call.
        if (mPeriodoConsulta == null) {
            return new PeriodoData(getDataIni(), getDataFim());
        }
        return ConsultaUtils.getDataFromPeriodoConsulta(mPeriodoConsulta);
    }

    //region IConsultaPeriodoPersonalizado
    @Override
    public TiposComum.PeriodoConsultaPonto getPeriodoConsulta() {
        return mPeriodoConsulta;
    }

    @Override
    public void setPeriodoConsulta(final TiposComum.PeriodoBase periodo) {
        // The cast throws ClassCastException for any PeriodoBase that is not a
        // PeriodoConsultaPonto. The field is assigned before the branch because
        // getFiltroPeriodoEmpresa reads it to resolve the new range.
        mPeriodoConsulta = (TiposComum.PeriodoConsultaPonto) periodo;

        // atualiza o filtro de data do pai também
        if (periodo != null) {
            PeriodoData dataPeriodo = getFiltroPeriodoEmpresa();
            setDataIni(dataPeriodo.getDataIni());
            setDataFim(dataPeriodo.getDataFim());
        } else {
            // With no preset, the base dates take the custom values, and these are null when no
            // custom date has been set.
            setDataIni(getDataIniPersonalizado());
            setDataFim(getDataFimPersonalizado());
        }
    }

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
    public boolean hasPeriodoPersonalizado() {
        // Either bound alone counts, so a range open on one end still reports true.
        return getDataIniPersonalizado() != null || getDataFimPersonalizado() != null;
    }
    //endregion

    public enum TipoAgrupamentoPonto {
        /**
         * Each day row for the date adds one to TOTAL_FUNCIONARIOS, so it counts rows, not
         * distinct people. An even punch count above zero counts as DESCANSO and an odd one as
         * TRABALHANDO, e.g. 2 goes to DESCANSO and 3 to TRABALHANDO. Zero-punch rows fall into
         * FOLGA or NAO_CHEGOU by HOR_HE_TIPO, while FERIAS and AFASTAMENTO depend on the type
         * alone, so one row can add to two counts. COALESCE turns a SUM over no rows into 0,
         * keeping the running totals from becoming null. The INTO list follows the select's column
         * order, not the RETURNS order.
         */
        EMPRESA("EXECUTE BLOCK " +
                "     RETURNS (EMPRESA_ID INTEGER, EMPRESA_FANTASIA VARCHAR(80), " +
                "               TOTAL_FUNCIONARIOS BIGINT, " +
                "               TOTAL_TRABALHANDO  BIGINT, " +
                "    TOTAL_DESCANSO BIGINT, " +
                "      TOTAL_NAO_CHEGARAM BIGINT, " +
                "               TOTAL_FOLGA        BIGINT, " +
                "    TOTAL_AFASTAMENTO BIGINT, " +
                "   TOTAL_FERIAS       BIGINT )" +
                "     AS " +
                "         DECLARE TOTAL_TOTAL_FUNCIONARIOS BIGINT = 0; " +
                "         DECLARE TOTAL_TOTAL_TRABALHANDO  BIGINT = 0; " +
                "         DECLARE TOTAL_TOTAL_DESCANSO     BIGINT = 0; " +
                "         DECLARE TOTAL_TOTAL_NAO_CHEGARAM BIGINT = 0; " +
                "         DECLARE TOTAL_TOTAL_FOLGA        BIGINT = 0; " +
                "         DECLARE TOTAL_TOTAL_AFASTAMENTO  BIGINT = 0; " +
                "         DECLARE TOTAL_TOTAL_FERIAS       BIGINT = 0; " +
                "     BEGIN " +
                "          FOR SELECT ID, FANTASIA" +
                "               FROM CADASTRO EMP " +
                "               WHERE (CHK_EMPRESA = 'S') " +
                "               AND (STATUS = " + TiposCadastro.CadastroStatus.ATIVO.ordinal() + ")" +
                "               AND (" + PARAM_EMPRESA + ")" +
                "               ORDER BY FANTASIA DESC " +
                "           INTO EMPRESA_ID, EMPRESA_FANTASIA" +
                "           DO" +
                "           BEGIN " +
                "               EXECUTE STATEMENT(' select " +
                "                                       COUNT(AFD.ID)TOTAL_FUNCIONARIOS," +
                "                                       coalesce(sum(case when ( (AFD2.COUNT_BATIDAS = 0) AND ( (afd.HOR_HE_TIPO = 4) or ( ((afd.HOR_HE_TIPO=1)OR(afd.HOR_HE_TIPO=2)or(afd.HOR_HE_TIPO =3)) and (afd.HOR_ENTRADA_1 is not null))) ) " +
                "                                           then 1 " +
                "                                           else 0 " +
                "                                       end), 0)FOLGA," +
                "                                       coalesce(sum(case when (afd.HOR_HE_TIPO = 5) " +
                "                                           then 1 " +
                "                                           else 0 " +
                "                                       end), 0)FERIAS," +
                "                                       coalesce(sum(case when (afd.HOR_HE_TIPO = 6) " +
                "                                           then 1 " +
                "                                           else 0 " +
                "                                       end), 0)AFASTAMENTO," +
                "                                       coalesce(sum(case when ((AFD2.COUNT_BATIDAS = 0) AND (afd.HOR_HE_TIPO = 0) ) " +
                "                                           then 1 " +
                "                                           else 0 " +
                "                                       end), 0)NAO_CHEGOU," +
                "                                       coalesce(sum(case when ( (AFD2.COUNT_BATIDAS > 0) AND (mod(AFD2.COUNT_BATIDAS,2) = 0) ) " +
                "                                           then 1 " +
                "                                           else 0 " +
                "                                       end), 0)DESCANSO," +
                "                                       coalesce(sum(case when ( (AFD2.COUNT_BATIDAS > 0) AND (mod(AFD2.COUNT_BATIDAS,2) <> 0) ) " +
                "                                           then 1 " +
                "                                           else 0 " +
                "                                       end), 0)TRABALHANDO " +
                "                                   from REPN_APURACAO_FUNCIONARIO_DIA AFD " +
                "                                   inner join REPN_APURACAO_FUNCIONARIO af on af.ID = afd.FK_REPN_APURACAO_FUNC " +
                "                                   inner join cadastro c on c.id = af.FK_FUNCIONARIO " +
                "                                   LEFT JOIN ( SELECT " +
                "                                                   AFD2.ID," +
                "                                                   (IIF(AFD2.FK_REPN_BATIDA_1  IS NOT NULL, 1, 0) " +
                "                                                   +IIF(AFD2.FK_REPN_BATIDA_2  IS NOT NULL, 1, 0) " +
                "                                                   +IIF(AFD2.FK_REPN_BATIDA_3  IS NOT NULL, 1, 0) " +
                "                                                   +IIF(AFD2.FK_REPN_BATIDA_4  IS NOT NULL, 1, 0) " +
                "                                                   +IIF(AFD2.FK_REPN_BATIDA_5  IS NOT NULL, 1, 0) " +
                "                                                   +IIF(AFD2.FK_REPN_BATIDA_6  IS NOT NULL, 1, 0) " +
                "                                                   +IIF(AFD2.FK_REPN_BATIDA_7  IS NOT NULL, 1, 0) " +
                "                                                   +IIF(AFD2.FK_REPN_BATIDA_8  IS NOT NULL, 1, 0) " +
                "                                                   +IIF(AFD2.FK_REPN_BATIDA_9  IS NOT NULL, 1, 0) " +
                "                                                   +IIF(AFD2.FK_REPN_BATIDA_10 IS NOT NULL, 1, 0) " +
                "                                                   +IIF(AFD2.FK_REPN_BATIDA_11 IS NOT NULL, 1, 0) " +
                "                                                   +IIF(AFD2.FK_REPN_BATIDA_12 IS NOT NULL, 1, 0) " +
                "                                                   )COUNT_BATIDAS " +
                "                                               FROM REPN_APURACAO_FUNCIONARIO_DIA AFD2 " +
                "                                   )AFD2 ON AFD2.ID = AFD.ID " +
                "                                   where (AFD.DIA between ''" + PARAM_DATA_INI + "'' and ''" + PARAM_DATA_INI + "'') " +
                "                                   AND (C.FK_EMPRESA = '||EMPRESA_ID||') " +
                "               ')" +
                "               INTO TOTAL_FUNCIONARIOS, TOTAL_FOLGA, TOTAL_FERIAS, TOTAL_AFASTAMENTO, TOTAL_NAO_CHEGARAM, TOTAL_DESCANSO, TOTAL_TRABALHANDO; " +

                "               TOTAL_TOTAL_FUNCIONARIOS = TOTAL_TOTAL_FUNCIONARIOS + TOTAL_FUNCIONARIOS; " +
                "               TOTAL_TOTAL_TRABALHANDO  = TOTAL_TOTAL_TRABALHANDO  + TOTAL_TRABALHANDO; " +
                "               TOTAL_TOTAL_DESCANSO     = TOTAL_TOTAL_DESCANSO     + TOTAL_DESCANSO; " +
                "               TOTAL_TOTAL_NAO_CHEGARAM = TOTAL_TOTAL_NAO_CHEGARAM + TOTAL_NAO_CHEGARAM; " +
                "               TOTAL_TOTAL_FOLGA        = TOTAL_TOTAL_FOLGA        + TOTAL_FOLGA; " +
                "               TOTAL_TOTAL_AFASTAMENTO  = TOTAL_TOTAL_AFASTAMENTO  + TOTAL_AFASTAMENTO; " +
                "               TOTAL_TOTAL_FERIAS       = TOTAL_TOTAL_FERIAS       + TOTAL_FERIAS; " +
                "                   SUSPEND; " +
                "           END " +
                "           EMPRESA_ID = 0; " +
                "           EMPRESA_FANTASIA = 'Total'; " +
                "           TOTAL_FUNCIONARIOS = TOTAL_TOTAL_FUNCIONARIOS; " +
                "           TOTAL_TRABALHANDO  = TOTAL_TOTAL_TRABALHANDO; " +
                "           TOTAL_DESCANSO     = TOTAL_TOTAL_DESCANSO; " +
                "           TOTAL_NAO_CHEGARAM = TOTAL_TOTAL_NAO_CHEGARAM; " +
                "           TOTAL_FOLGA        = TOTAL_TOTAL_FOLGA; " +
                "           TOTAL_AFASTAMENTO  = TOTAL_TOTAL_AFASTAMENTO; " +
                "           TOTAL_FERIAS       = TOTAL_TOTAL_FERIAS; " +
                "           SUSPEND; " +
                "     END ");

        private final String mSQL;

        TipoAgrupamentoPonto(final String sql) {
            mSQL = sql;
        }

        public String getSQL() {
            return mSQL;
        }
    }
}
