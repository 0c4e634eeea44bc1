/*
 * Turns an x-axis position into a date label counted from a start date, one day, week, month or
 * year per unit depending on the query period, with Brazilian Portuguese month names. Positions
 * are truncated to int before the date arithmetic, so 2.7 and 2 give the same label. Day and week
 * labels hold a newline, so they need a renderer that draws several lines, such as XAxisRenderer
 * in this package.
 */
package br.com.renlavio.ceo.chart;

import br.com.renlavio.ceo.lib.tipo.TiposComum;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.Locale;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateValueFormatter implements IAxisValueFormatter {
    private static final Locale LOCALE = new Locale("pt", "BR");
    private final LocalDate mDate;
    private final TiposComum.PeriodoConsulta mPeriodoConsulta;

    public DateValueFormatter(LocalDate mDate, TiposComum.PeriodoConsulta mPeriodoConsulta) {
        this.mDate = mDate;
        this.mPeriodoConsulta = mPeriodoConsulta;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        // With no start date, every label is empty.
        if (mDate == null) return "";
        switch (this.mPeriodoConsulta) {
            case DIA:
                return getValueDia(value);
            case SEMANA:
                return getValueSemana(value);
            case MES:
                return getValueMes(value);
            case ANO:
                return getValueAno(value);
            default:
                // A period without a branch here fails on the first label requested.
                throw new RuntimeException("Período não implementado");
        }
    }

    private String getValueDia(float value) {
        LocalDate date = mDate.plusDays((int)value);
        // Upper-cased month abbreviation, placed on the line under the two-digit day.
        final String mes = DateTimeFormat.forPattern("MMM").withLocale(LOCALE).print(date).toUpperCase();
        final String dia = DateTimeFormat.forPattern("dd").withLocale(LOCALE).print(date);
        return dia + '\n' + mes;
    }

    private String getValueSemana(float value) {
        LocalDate dataInicio = mDate.plusWeeks((int)value);
        // Week n runs from the start plus n weeks to the day before week n+1; for n = 1 that is
        // days 7 to 13 after the start. The month shown is the month of the last day.
        LocalDate dataFim = mDate.plusWeeks((int)value + 1).minusDays(1);
        final String mes = DateTimeFormat.forPattern("MMM").withLocale(LOCALE).print(dataFim).toUpperCase();
        final String range = DateTimeFormat.forPattern("dd").withLocale(LOCALE).print(dataInicio) + " - " + DateTimeFormat.forPattern("dd").withLocale(LOCALE).print(dataFim);
        return range + '\n' + mes;
    }

    private String getValueMes(float value) {
        LocalDate date = mDate.plusMonths((int)value);
        return DateTimeFormat.forPattern("MMM").withLocale(LOCALE).print(date).toUpperCase();
    }

    private String getValueAno(float value) {
        LocalDate date = mDate.plusYears((int)value);
        return DateTimeFormat.forPattern("yyyy").withLocale(LOCALE).print(date).toUpperCase();
    }
}
