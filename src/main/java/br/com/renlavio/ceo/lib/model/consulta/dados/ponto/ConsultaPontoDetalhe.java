/*
 * Builds the two queries behind a detail view of one employee in one apuração. The first returns a
 * header row with the employee's name, role, department, period, status and hour totals. The
 * second returns one row per day with up to twelve punches, their justifications, extra and
 * missing hours and a computed remark. The constructor stores both ids through the base class
 * setters, and getSQL later writes them as text into each template. getRegistrosFromDados then
 * reads each result back through the enum constant that produced it.
 */
package br.com.renlavio.ceo.lib.model.consulta.dados.ponto;

import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.tipo.TiposComum;

public class ConsultaPontoDetalhe extends ConsultaPontoBase {
    /**
     * The text ":PEDIDO_ID" is written into both templates as the placeholder for the apuração id,
     * so both templates change with this value. replaceAll reads it as a regex, and it has no
     * regex metacharacters.
     */
    private static final String PARAM_APURACAO_ID = ":PEDIDO_ID";
    private static final String PARAM_FUNCIONARIO_ID = ":FUNCIONARIO_ID";

    /**
     * The ids are only stored here. No SQL is built until getSQL, so ids changed later through the
     * base setters show up in the generated text.
     */
    public ConsultaPontoDetalhe(int apuracaoId, int funcionarioId) {
        super();
        setApuracaoId(apuracaoId);
        setFuncionarioId(funcionarioId);
    }

    @Override
    public String[] getSQL() {
        // APURACAO sits at index 0 and APURACAO_DIA at index 1, the same as their enum ordinals,
        // which getRegistrosFromDados relies on.
        return new String[]{getSQLApuracao(), getSQLApuracaoDia()};
    }

    private String getSQLApuracao() {
        // Ids are inlined as decimal text. For example, apuração 12 and employee 7 give
        // "af.FK_REPN_APURACAO = 12" and "af.FK_FUNCIONARIO = 7" in the WHERE clause. Being ints,
        // they always substitute as plain numbers, with a minus sign if negative.
        return TipoSQL.APURACAO.getSQL()
                .replaceAll(PARAM_APURACAO_ID, String.valueOf(getApuracaoId()))
                .replaceAll(PARAM_FUNCIONARIO_ID, String.valueOf(getFuncionarioId()));
    }

    private String getSQLApuracaoDia() {
        // Same substitution as getSQLApuracao, applied to the per-day template with the same two
        // ids, so the header and the days describe the same employee and apuração.
        return TipoSQL.APURACAO_DIA.getSQL()
                .replaceAll(PARAM_APURACAO_ID, String.valueOf(getApuracaoId()))
                .replaceAll(PARAM_FUNCIONARIO_ID, String.valueOf(getFuncionarioId()));
    }

    public static ConsultaResult.Registros getRegistrosFromDados(final ConsultaResult.Dados dados, TipoSQL tipo) {
        // Looks up by ordinal. Reordering or inserting TipoSQL constants changes which result set
        // comes back unless the array in getSQL is reordered to match.
        return dados.getRegistros(tipo.ordinal());
    }

    public enum TipoSQL {
        /**
         * The employee registration is an inner join, so an employee without a
         * CADASTRO_FUNCIONARIO row gives no header row at all. Function and department are left
         * joins, so missing ones only leave those columns null.
         */
        APURACAO("select " +
                "           c.FANTASIA func_fantasia," +
                "           f.DESCRICAO func_funcao," +
                "           d.DESCRICAO func_departamento," +
                "           a.ID apuracao_id," +
                "           a.DATA_INI," +
                "           a.DATA_FIM," +
                "           a.STATUS apuracao_status," +
                "           af.TOTAL_H_NORMAIS total_horas_normais," +
                "           af.TOTAL_H_TRABALHADAS total_horas_trabalhadas," +
                "           af.TOTAL_H_FALTA total_horas_faltas," +
                "           af.TOTAL_H_EXTRA_1 total_horas_hora_extra1," +
                "           af.TOTAL_H_EXTRA_2 total_horas_hora_extra2," +
                "           af.TOTAL_H_BANCO_HORAS total_horas_banco_horas," +
                "           af.TOTAL_H_AJUSTE_BH total_horas_ajuste_banco_horas," +
                "           af.TOTAL_H_ABONO total_horas_abono" +
                "       from REPN_APURACAO_FUNCIONARIO af" +
                "       inner join REPN_APURACAO a on a.ID = af.FK_REPN_APURACAO" +
                "       inner join CADASTRO c on c.ID = af.FK_FUNCIONARIO" +
                "       inner join CADASTRO_FUNCIONARIO cadF on cadF.FK_CADASTRO = c.ID" +
                "       left join  CADASTRO_FUNCAO f on f.ID = cadF.FK_FUNCAO" +
                "       left join  CADASTRO_DEPARTAMENTO d on d.ID = cadF.FK_DEPARTAMENTO" +
                "       where (af.FK_REPN_APURACAO = " + PARAM_APURACAO_ID + ")" +
                "       and (af.FK_FUNCIONARIO = " + PARAM_FUNCIONARIO_ID + ") "),

        /**
         * A derived table counts the filled punch keys per day, e.g. three of twelve set gives
         * COUNT_BATIDAS 3. The CASE takes the first match. No punches on a folga-type day, or on a
         * Sábado/Domingo/Feriado-type day with HOR_ENTRADA_1 set, gives 'Folga'. Férias and
         * afastamento types get their label whatever the punches. No punches on an úteis-type day
         * gives 'Falta'; anything else gives an empty string. The type numbers are HorHeTipo
         * ordinals fixed when this enum loads, so reordering HorHeTipo changes what stored values
         * match. Days after the server's current date are excluded.
         */
        APURACAO_DIA("select " +
                "               afd.DIA," +
                "               B1.HORA BAT1," +
                "               B2.HORA BAT2," +
                "               B3.HORA BAT3," +
                "               B4.HORA BAT4," +
                "               B5.HORA BAT5," +
                "               B6.HORA BAT6," +
                "               B7.HORA BAT7," +
                "               B8.HORA BAT8," +
                "               B9.HORA BAT9," +
                "               B10.HORA BAT10," +
                "               B11.HORA BAT11," +
                "               B12.HORA BAT12," +
                "               B1.JUSTIFICATIVA JUST1," +
                "               B2.JUSTIFICATIVA JUST2," +
                "               B3.JUSTIFICATIVA JUST3," +
                "               B4.JUSTIFICATIVA JUST4," +
                "               B5.JUSTIFICATIVA JUST5," +
                "               B6.JUSTIFICATIVA JUST6," +
                "               B7.JUSTIFICATIVA JUST7," +
                "               B8.JUSTIFICATIVA JUST8," +
                "               B9.JUSTIFICATIVA JUST9," +
                "               B10.JUSTIFICATIVA JUST10," +
                "               B11.JUSTIFICATIVA JUST11," +
                "               B12.JUSTIFICATIVA JUST12," +
                "              AFD.HORA_EXTRA_1," +
                "               AFD.HORA_EXTRA_2," +
                "               AFD.HORA_FALTA," +
                "               (case " +
                "                   when ((AFD2.COUNT_BATIDAS = 0) AND ((afd.HOR_HE_TIPO = " + TiposComum.HorHeTipo.HE_Diurno_Folga.ordinal() + ") or (((afd.HOR_HE_TIPO =" + TiposComum.HorHeTipo.HE_Diurno_Sabado.ordinal() + ") or (afd.HOR_HE_TIPO = " + TiposComum.HorHeTipo.HE_Diurno_Domingo.ordinal() + ")or(afd.HOR_HE_TIPO = " + TiposComum.HorHeTipo.HE_Diurno_Feriado.ordinal() + ")) and(afd.HOR_ENTRADA_1 is not null)))) then 'Folga'" +
                "                   when (afd.HOR_HE_TIPO = " + TiposComum.HorHeTipo.HE_Diurno_Ferias.ordinal() + ") then 'Férias'" +
                "                   when (afd.HOR_HE_TIPO = " + TiposComum.HorHeTipo.HE_Diurno_Afastamento.ordinal() + ") then 'Afastamento'" +
                "                   when ( (AFD2.COUNT_BATIDAS = 0) AND (afd.HOR_HE_TIPO = " + TiposComum.HorHeTipo.HE_Diurno_Uteis.ordinal() + ") ) then 'Falta' " +
                "                   else ''" +
                "               end)obs" +
                "           from REPN_APURACAO_FUNCIONARIO_DIA afd" +
                "          inner join REPN_APURACAO_FUNCIONARIO af on af.ID = afd.FK_REPN_APURACAO_FUNC" +
                "          left join REPN_BATIDA B1 on B1.ID = AFD.FK_REPN_BATIDA_1" +
                "          left join REPN_BATIDA B2 on B2.ID = AFD.FK_REPN_BATIDA_2" +
                "          left join REPN_BATIDA B3 on B3.ID = AFD.FK_REPN_BATIDA_3" +
                "          left join REPN_BATIDA B4 on B4.ID = AFD.FK_REPN_BATIDA_4" +
                "          left join REPN_BATIDA B5 on B5.ID = AFD.FK_REPN_BATIDA_5" +
                "          left join REPN_BATIDA B6 on B6.ID = AFD.FK_REPN_BATIDA_6" +
                "          left join REPN_BATIDA B7 on B7.ID = AFD.FK_REPN_BATIDA_7" +
                "          left join REPN_BATIDA B8 on B8.ID = AFD.FK_REPN_BATIDA_8" +
                "          left join REPN_BATIDA B9 on B9.ID = AFD.FK_REPN_BATIDA_9" +
                "          left join REPN_BATIDA B10 on B10.ID = AFD.FK_REPN_BATIDA_10" +
                "          left join REPN_BATIDA B11 on B11.ID = AFD.FK_REPN_BATIDA_11" +
                "          left join REPN_BATIDA B12 on B12.ID = AFD.FK_REPN_BATIDA_12" +
                "          LEFT JOIN(" +
                "                  SELECT" +
                "                       AFD2.ID," +
                "                       (IIF(AFD2.FK_REPN_BATIDA_1 IS NOT NULL, 1,0) +" +
                "                       IIF(AFD2.FK_REPN_BATIDA_2  IS NOT NULL, 1,0) +" +
                "                       IIF(AFD2.FK_REPN_BATIDA_3  IS NOT NULL, 1,0) +" +
                "                       IIF(AFD2.FK_REPN_BATIDA_4  IS NOT NULL, 1,0) +" +
                "                       IIF(AFD2.FK_REPN_BATIDA_5  IS NOT NULL, 1,0) +" +
                "                       IIF(AFD2.FK_REPN_BATIDA_6  IS NOT NULL, 1,0) +" +
                "                       IIF(AFD2.FK_REPN_BATIDA_7  IS NOT NULL, 1,0) +" +
                "                       IIF(AFD2.FK_REPN_BATIDA_8  IS NOT NULL, 1,0) +" +
                "                       IIF(AFD2.FK_REPN_BATIDA_9  IS NOT NULL, 1,0) +" +
                "                       IIF(AFD2.FK_REPN_BATIDA_10 IS NOT NULL, 1,0) +" +
                "                       IIF(AFD2.FK_REPN_BATIDA_11 IS NOT NULL, 1,0) +" +
                "                       IIF(AFD2.FK_REPN_BATIDA_12 IS NOT NULL, 1,0)" +
                "                       )COUNT_BATIDAS" +
                "                  FROM REPN_APURACAO_FUNCIONARIO_DIA AFD2 )" +
                "            AFD2 ON AFD2.ID = AFD.ID" +
                "           where (af.FK_REPN_APURACAO = " + PARAM_APURACAO_ID + ")" +
                "          and (af.FK_FUNCIONARIO = " + PARAM_FUNCIONARIO_ID + ")" +
                "          and (afd.DIA <= (select cast('Now' as date) from rdb$database) ) " +
                "           order by afd.DIA ");


        /**
         * Template text with placeholders still in it; the getSQL methods of the outer class
         * substitute into a copy and never change this value.
         */
        private final String mSQL;

        TipoSQL(final String sql) {
            mSQL = sql;
        }

        public String getSQL() {
            return mSQL;
        }
    }
}
