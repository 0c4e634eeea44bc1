/*
 * Labels axis values as Brazilian reais by putting R$ before the value as formatted by the shared
 * Formatadores instance.
 */
package br.com.renlavio.ceo.chart;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import futura.android.util.br.Formatadores;

import java.util.Locale;

public class MoedaValueFormatter implements IAxisValueFormatter {
    private static final Locale LOCALE = new Locale("pt", "BR");

    public MoedaValueFormatter() {
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        return "R$ " + Formatadores.getInstance().formataMoeda(Float.valueOf(value));
    }
}
