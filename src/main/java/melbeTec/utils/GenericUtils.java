package melbeTec.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import futura.android.util.br.FuncoesUteis;

import melbeTec.model.geral.Parametros;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * Utilitarios dos componentes de PDV: valores com as casas decimais dos parametros e a tela
 * presa na orientacao atual.
 */
public class GenericUtils {

    /** Valor com as casas decimais dos parametros, no formato do Brasil (1.234,50). */
    public static String formatarValor(float pValor) {
        // Both the pattern and the separators are read on every call, so a change to the decimal
        // places in the parametros shows up in the next formatted value.
        return new DecimalFormat(Parametros.getInstace().getCasasDecimaisMask(), FuncoesUteis.getDecimalFormatSymbols()).format(pValor);
    }

    /** Valor arredondado as casas decimais dos parametros; null continua null. */
    public static Float formatarValorCasasDecimais(Float pValor) {
        if (pValor == null)
            return null;
        // Float.toString gives the short decimal text of the float, so 2.675f rounds HALF_UP to
        // 2.68, not to 2.67 as its exact binary value would.
        return new BigDecimal(Float.toString(pValor)).setScale(Parametros.getInstace().getCasasDecimais(), RoundingMode.HALF_UP).floatValue();
    }

    /** Valor arredondado aos centavos (duas casas, metade para cima). */
    public static float arredondar(float pValor) {
        // The same route through Float.toString: 1.005f becomes 1.01.
        return new BigDecimal(Float.toString(pValor)).setScale(2, RoundingMode.HALF_UP).floatValue();
    }

    /** Prende a tela na orientacao em que esta, para que uma rotacao nao recrie a activity no meio de uma operacao. */
    public static void lockOrientationChange(Activity pActivity) {
        // The sensor variants still allow a 180 degree turn within the locked orientation.
        // Anything other than landscape locks to portrait.
        pActivity.setRequestedOrientation(pActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }
}
