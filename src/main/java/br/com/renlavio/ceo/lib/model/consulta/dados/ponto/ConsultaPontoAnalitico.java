/*
 * Builds a daily attendance query that returns one row per REPN_APURACAO_FUNCIONARIO_DIA record on
 * a single date. Each row holds the employee's name, photo, function and department, up to twelve
 * punches with their justifications, extra and missing hours, and a computed status group. getSQL
 * fills three placeholders in the fixed template with the inherited date and with the predicates
 * built by getFiltroEmpresa and getFiltroGrupoColaborador. Those group predicates repeat the CASE
 * branches of the template, so a group's label and the filter that selects it must be changed
 * together.
 */
package br.com.renlavio.ceo.lib.model.consulta.dados.ponto;

import br.com.renlavio.ceo.lib.geral.ConsultaUtils;
import br.com.renlavio.ceo.lib.tipo.TiposComum.HorHeTipo;

public class ConsultaPontoAnalitico extends ConsultaPontoBase {

    /**
     * The template uses this placeholder, inside quotes, as both bounds of the BETWEEN, so the
     * result always covers exactly one date.
     */
    private static final String PARAM_DATA_INI = ":DATA_INI";
    /**
     * Replaced by a bare predicate; the template supplies the parentheses around it.
     */
    private static final String PARAM_EMPRESA = ":EMPRESA";
    /**
     * Replaced by the group predicate with no parentheses added by the template, so each value
     * from getFiltroGrupoColaborador must carry its own.
     */
    private static final String PARAM_GRUPO_COLABORADOR = ":GRUPO_COLABORADOR";

    /**
     * COUNT_BATIDAS comes from a derived table joined back on the same ID and counts how many of
     * the twelve punch keys are set. Both CASE expressions test branches in the same order and the
     * first match wins: an odd count gives Trabalhando/1, and zero punches on a Folga day, or on a
     * Saturday, Sunday or holiday with HOR_ENTRADA_1 set, gives Folga/4. Next come an even
     * positive count for Descanso/3, then Férias/5, Afastamento/6, and zero punches on a working
     * day for Não chegaram/2. Three punches give 3, odd, so Trabalhando; a row matching no branch
     * gets null grupo and ordem.
     */
    private static final String SQL =
            " select" +
            "                                c.id id_func," +
            "                                c.FANTASIA fantasia_func," +
            "                                c.FOTO foto_func," +
            "                                f.DESCRICAO funcao," +
            "                                d.DESCRICAO departamento," +
            "" +
            "                                AF.FK_REPN_APURACAO APURACAO_ID," +
            "                                AFD.DIA DATA," +
            "                                AFD2.COUNT_BATIDAS qtde_batidas," +
            "                                (case" +
            "                                    when ((AFD2.COUNT_BATIDAS > 0) AND (mod(AFD2.COUNT_BATIDAS,2) <> 0) ) then 'Trabalhando'" +
            "                                    when ((AFD2.COUNT_BATIDAS = 0) AND ((afd.HOR_HE_TIPO = "+  HorHeTipo.HE_Diurno_Folga.ordinal()+") or (((afd.HOR_HE_TIPO ="+HorHeTipo.HE_Diurno_Sabado.ordinal()+") or (afd.HOR_HE_TIPO = " +  HorHeTipo.HE_Diurno_Domingo.ordinal()+")or(afd.HOR_HE_TIPO = " +  HorHeTipo.HE_Diurno_Feriado.ordinal()+")) and(afd.HOR_ENTRADA_1 is not null)))) then 'Folga'" +
            "                                    when ((AFD2.COUNT_BATIDAS > 0) and (mod(AFD2.COUNT_BATIDAS,2) = 0) ) then 'Descanso'" +
            "                                    when (afd.HOR_HE_TIPO = "+ HorHeTipo.HE_Diurno_Ferias.ordinal() + ") then 'Férias'" +
            "                                    when (afd.HOR_HE_TIPO = "+ HorHeTipo.HE_Diurno_Afastamento.ordinal() + ") then 'Afastamento'" +
            "                                    when ( (AFD2.COUNT_BATIDAS = 0) AND (afd.HOR_HE_TIPO = " + HorHeTipo.HE_Diurno_Uteis.ordinal() + ") ) then 'Não chegaram'" +
            "                                end)grupo," +
            "                                afd.HOR_HE_TIPO tipo_dia," +
            "                                B1.HORA BAT1," +
            "                                B2.HORA BAT2," +
            "                                B3.HORA BAT3," +
            "                                B4.HORA BAT4," +
            "                                B5.HORA BAT5," +
            "                                B6.HORA BAT6," +
            "                                B7.HORA BAT7," +
            "                                B8.HORA BAT8," +
            "                                B9.HORA BAT9," +
            "                                B10.HORA BAT10," +
            "                                B11.HORA BAT11," +
            "                                B12.HORA BAT12," +
            "                                B1.JUSTIFICATIVA JUST1," +
            "                                B2.JUSTIFICATIVA JUST2," +
            "                                B3.JUSTIFICATIVA JUST3," +
            "                                B4.JUSTIFICATIVA JUST4," +
            "                                B5.JUSTIFICATIVA JUST5," +
            "                                B6.JUSTIFICATIVA JUST6," +
            "                                B7.JUSTIFICATIVA JUST7," +
            "                                B8.JUSTIFICATIVA JUST8," +
            "                                B9.JUSTIFICATIVA JUST9," +
            "                                B10.JUSTIFICATIVA JUST10," +
            "                                B11.JUSTIFICATIVA JUST11," +
            "                                B12.JUSTIFICATIVA JUST12," +
            "                                AFD.HORA_EXTRA_1," +
            "                                AFD.HORA_EXTRA_2," +
            "                                AFD.HORA_FALTA," +
            "                                (case" +
            "                                    when ((AFD2.COUNT_BATIDAS > 0) AND (mod(AFD2.COUNT_BATIDAS,2) <> 0) ) then '1'" +
            "                                    when ((AFD2.COUNT_BATIDAS = 0) AND ((afd.HOR_HE_TIPO = "+HorHeTipo.HE_Diurno_Folga.ordinal()+") or (((afd.HOR_HE_TIPO = "+HorHeTipo.HE_Diurno_Sabado.ordinal()+") or (afd.HOR_HE_TIPO = "+  HorHeTipo.HE_Diurno_Domingo.ordinal()+")or(afd.HOR_HE_TIPO = "+  HorHeTipo.HE_Diurno_Feriado.ordinal()+")) and(afd.HOR_ENTRADA_1 is not null)))) then '4'" +
            "                                    when ((AFD2.COUNT_BATIDAS > 0) and (mod(AFD2.COUNT_BATIDAS,2) = 0) ) then '3'" +
            "                                    when(afd.HOR_HE_TIPO = "+  HorHeTipo.HE_Diurno_Ferias.ordinal()+") then '5'" +
            "                                    when(afd.HOR_HE_TIPO = "+  HorHeTipo.HE_Diurno_Afastamento.ordinal()+") then '6'" +
            "                                    when ( (AFD2.COUNT_BATIDAS = 0) AND (afd.HOR_HE_TIPO = "+  HorHeTipo.HE_Diurno_Uteis.ordinal()+") ) then '2'" +
            "                                end)ordem" +
            "                            from REPN_APURACAO_FUNCIONARIO_DIA AFD" +
            "                            inner join REPN_APURACAO_FUNCIONARIO af on af.ID = afd.FK_REPN_APURACAO_FUNC" +
            "                            inner join cadastro c on c.id = af.FK_FUNCIONARIO" +
            "                            inner join CADASTRO_FUNCIONARIO cadF on cadF.FK_CADASTRO = c.ID" +
            "                            left join  CADASTRO_FUNCAO f on f.ID = cadF.FK_FUNCAO" +
            "                            left join  CADASTRO_DEPARTAMENTO d on d.ID = cadF.FK_DEPARTAMENTO" +
            "                            left join REPN_BATIDA B1  on B1.ID  = AFD.FK_REPN_BATIDA_1" +
            "                            left join REPN_BATIDA B2  on B2.ID  = AFD.FK_REPN_BATIDA_2" +
            "                            left join REPN_BATIDA B3  on B3.ID  = AFD.FK_REPN_BATIDA_3" +
            "                            left join REPN_BATIDA B4  on B4.ID  = AFD.FK_REPN_BATIDA_4" +
            "                            left join REPN_BATIDA B5  on B5.ID  = AFD.FK_REPN_BATIDA_5" +
            "                            left join REPN_BATIDA B6  on B6.ID  = AFD.FK_REPN_BATIDA_6" +
            "                            left join REPN_BATIDA B7  on B7.ID  = AFD.FK_REPN_BATIDA_7" +
            "                            left join REPN_BATIDA B8  on B8.ID  = AFD.FK_REPN_BATIDA_8" +
            "                            left join REPN_BATIDA B9  on B9.ID  = AFD.FK_REPN_BATIDA_9" +
            "                            left join REPN_BATIDA B10 on B10.ID = AFD.FK_REPN_BATIDA_10" +
            "                            left join REPN_BATIDA B11 on B11.ID = AFD.FK_REPN_BATIDA_11" +
            "                            left join REPN_BATIDA B12 on B12.ID = AFD.FK_REPN_BATIDA_12" +
            "                            LEFT JOIN(SELECT" +
            "                                        AFD2.ID," +
            "                                        (IIF(AFD2.FK_REPN_BATIDA_1 IS NOT NULL, 1,0) +" +
            "                                        IIF(AFD2.FK_REPN_BATIDA_2  IS NOT NULL, 1,0) +" +
            "                                        IIF(AFD2.FK_REPN_BATIDA_3  IS NOT NULL, 1,0) +" +
            "                                        IIF(AFD2.FK_REPN_BATIDA_4  IS NOT NULL, 1,0) +" +
            "                                        IIF(AFD2.FK_REPN_BATIDA_5  IS NOT NULL, 1,0) +" +
            "                                        IIF(AFD2.FK_REPN_BATIDA_6  IS NOT NULL, 1,0) +" +
            "                                        IIF(AFD2.FK_REPN_BATIDA_7  IS NOT NULL, 1,0) +" +
            "                                        IIF(AFD2.FK_REPN_BATIDA_8  IS NOT NULL, 1,0) +" +
            "                                        IIF(AFD2.FK_REPN_BATIDA_9  IS NOT NULL, 1,0) +" +
            "                                        IIF(AFD2.FK_REPN_BATIDA_10 IS NOT NULL, 1,0) +" +
            "                                        IIF(AFD2.FK_REPN_BATIDA_11 IS NOT NULL, 1,0) +" +
            "                                        IIF(AFD2.FK_REPN_BATIDA_12 IS NOT NULL, 1,0)" +
            "                                        )COUNT_BATIDAS" +
            "                                      FROM REPN_APURACAO_FUNCIONARIO_DIA AFD2 )" +
            "                            AFD2 ON AFD2.ID = AFD.ID" +
            "                            where (afd.DIA between '" + PARAM_DATA_INI + "' and '" + PARAM_DATA_INI + "')" +
            "                            AND (" + PARAM_EMPRESA + ")" +
            "                            AND " + PARAM_GRUPO_COLABORADOR +
            "                           order by ordem, FANTASIA ";

    /**
     * Each call rebuilds the statement from the template with the current filter values, so
     * filters changed after one call take effect on the next. The result is a one-element array.
     */
    @Override
    public String[] getSQL() {
        // replaceAll reads the placeholder as a regular expression and treats $ and \ in the
        // replacement specially. The placeholders and the predicates built in this class contain
        // neither, so their substitution is literal.
        String sql = SQL
                .replaceAll(PARAM_DATA_INI, ConsultaUtils.dateToStr(getDataIni()))
                .replaceAll(PARAM_EMPRESA, getFiltroEmpresa())
                .replaceAll(PARAM_GRUPO_COLABORADOR, getFiltroGrupoColaborador());
        return new String[]{sql};
    }

    /**
     * Returns the company condition for the WHERE clause, tested against the employee's CADASTRO
     * row. For example, id 7 gives C.FK_EMPRESA = 7.
     */
    public String getFiltroEmpresa() {
        // Zero, which is also the int default of the base field, means no company restriction, so
        // a query whose company was never set spans all companies.
        if (getEmpresaId() == 0) {
            return "1 = 1";
        } else {
            return "C.FK_EMPRESA = " + getEmpresaId();
        }
    }

    /**
     * Translates the selected group into a condition on COUNT_BATIDAS and the day type that
     * mirrors the matching CASE branch of the template. Day types appear as HorHeTipo ordinals, so
     * reordering that enum changes both these filters and the labels.
     */
    public String getFiltroGrupoColaborador() {
        // Default when no group is chosen or the group has no case below: every row passes.
        String sql = "(1 = 1)";

        if (getGrupoColaborador() != null) {
            switch (getGrupoColaborador()) {
                case TRABALHANDO:
                    // An odd number of punches, such as 1 or 3, matches TRABALHANDO, while an even
                    // positive number, such as 2 or 4, matches EM_DESCANSO.
                    sql =  "((AFD2.COUNT_BATIDAS > 0) AND (mod(AFD2.COUNT_BATIDAS,2) <> 0) )";
                    break;
                case EM_DESCANSO:
                    sql =  "((AFD2.COUNT_BATIDAS > 0) and (mod(AFD2.COUNT_BATIDAS,2) = 0) )";
                    break;
                case NAO_CHEGOU:
                    // Zero punches counts as not arrived only on an ordinary working-day type.
                    sql = "( (AFD2.COUNT_BATIDAS = 0) AND (afd.HOR_HE_TIPO = " + HorHeTipo.HE_Diurno_Uteis.ordinal() + ") )";
                    break;
                case FOLGA:
                    // The outer parentheses are required because without them the OR inside would
                    // bind against the preceding AND conditions of the WHERE clause.
                    sql = "((AFD2.COUNT_BATIDAS = 0) AND ((afd.HOR_HE_TIPO = " +  HorHeTipo.HE_Diurno_Folga.ordinal() + ") or (((afd.HOR_HE_TIPO = " +HorHeTipo.HE_Diurno_Sabado.ordinal()+") or (afd.HOR_HE_TIPO = " +  HorHeTipo.HE_Diurno_Domingo.ordinal()+")or(afd.HOR_HE_TIPO = " +  HorHeTipo.HE_Diurno_Feriado.ordinal()+")) and(afd.HOR_ENTRADA_1 is not null))))";
                    break;
                case AFASTAMENTO:
                    // Absence and vacation test only the day type, with no condition on the punch
                    // count.
                    sql = "(afd.HOR_HE_TIPO = " + HorHeTipo.HE_Diurno_Afastamento.ordinal() + ")";
                    break;
                case FERIAS:
                    sql = "(afd.HOR_HE_TIPO = " + HorHeTipo.HE_Diurno_Ferias.ordinal() + ")";
                    break;
            }
        }

        return sql;

    }

}
