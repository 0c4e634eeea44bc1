package futura.android.util.br;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import futura.android.application.br.ApplicationContext;
import futura.android.application.br.MobileApp;

import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class FuncoesUteis {

    /**
     * Fixed pt-BR regardless of the device language, so numbers and dates keep the Brazilian
     * format.
     */
    private static final Locale LOCALE_BR = new Locale("pt", "BR");

    /**
     * Texto da excecao para mostrar ao usuario: a mensagem dela, ou a da causa, ou o nome da
     * excecao quando nenhuma tem mensagem.
     */
    public static String getExceptionMessage(Exception pException) {
        if (pException == null)
            return "";

        // Walks the cause chain and returns the first message that is not blank.
        Throwable erro = pException;
        while (erro != null) {
            String mensagem = erro.getMessage();
            if (mensagem != null && !mensagem.trim().isEmpty())
                return mensagem;
            // An exception that names itself as its cause ends the walk instead of repeating it.
            erro = erro.getCause() != erro ? erro.getCause() : null;
        }
        return pException.getClass().getSimpleName();
    }

    /**
     * Cor de um atributo do tema do contexto (por exemplo R.attr.colorPrimary).
     */
    public static int getColor(Context pContext, int pAttrId) {
        TypedValue valor = new TypedValue();
        // An attribute the theme does not resolve yields 0, which as ARGB is fully transparent.
        if (!pContext.getTheme().resolveAttribute(pAttrId, valor, true))
            return 0;

        // The attribute may point to a colour resource (possibly a state list) or hold the colour.
        if (valor.resourceId != 0)
            return ContextCompat.getColor(pContext, valor.resourceId);
        // data is the colour itself only when the attribute holds a literal colour value.
        return valor.data;
    }

    public static Locale getLocale() {
        return LOCALE_BR;
    }

    /** Se o aparelho e um tablet (a menor largura da tela tem 600dp ou mais). */
    public static boolean isDispositivoTablet(Context pContext) {
        // 600dp is the smallest-width threshold; it does not change when the screen is rotated.
        return pContext.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isConnectedToNetWork(Context pContext) {
        // Any failure, such as a SecurityException from a missing network-state permission, counts
        // as offline.
        try {
            ConnectivityManager cm = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null)
                return false;

            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Pergunta Sim/Nao: pOnSim roda em "Sim" e pOnNao (pode ser null) em "Nao".
     */
    public static void Confirmacao(String pTitulo, String pMensagem, Context pContext,
                                   DialogInterface.OnClickListener pOnSim,
                                   DialogInterface.OnClickListener pOnNao) {
        // Not cancelable, so back or an outside touch cannot close it and one of the two buttons
        // always answers. A null listener just closes the dialog.
        new AlertDialog.Builder(pContext)
                .setTitle(pTitulo)
                .setMessage(pMensagem)
                .setCancelable(false)
                .setPositiveButton("Sim", pOnSim)
                .setNegativeButton("Não", pOnNao)
                .show();
    }

    /** Habilita ou desabilita a view e todas as views dentro dela. */
    public static void SetEnableAllItens(View pView, boolean pEnabled) {
        // The view itself is set first, then every descendant at any depth.
        pView.setEnabled(pEnabled);
        if (pView instanceof ViewGroup) {
            ViewGroup grupo = (ViewGroup) pView;
            for (int i = 0; i < grupo.getChildCount(); i++)
                SetEnableAllItens(grupo.getChildAt(i), pEnabled);
        }
    }

    public static DecimalFormatSymbols getDecimalFormatSymbols() {
        return DecimalFormatSymbols.getInstance(LOCALE_BR);
    }

    /** "Texto do recurso: detalhe". */
    public static String formatDoisPontos(int pResId, String pTexto) {
        return ApplicationContext.get().getString(pResId) + ": " + pTexto;
    }

    public static boolean stringIn(String pTexto, String[] pLista) {
        // Exact, case-sensitive match. A null pTexto matches a null element, and a null pLista
        // throws.
        return Arrays.asList(pLista).contains(pTexto);
    }

    public static Date getCurrentDate() {
        return new Date();
    }

    /** Pergunta Sim/Nao com o titulo e a mensagem dos recursos de texto. */
    public static void Confirmacao(int pTitulo, int pMensagem, Context pContext,
                                   DialogInterface.OnClickListener pOnSim,
                                   DialogInterface.OnClickListener pOnNao) {
        Confirmacao(pContext.getString(pTitulo), pContext.getString(pMensagem), pContext, pOnSim, pOnNao);
    }

    /** Se o aplicativo foi gerado para depuracao (debuggable). */
    public static boolean isDebugBuild() {
        // Reads the debuggable flag of the installed package, which is independent of
        // isVersaoDesenvolvimento.
        return (ApplicationContext.get().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Se esta e uma versao de desenvolvimento do sistema (a aplicacao informa). */
    public static boolean isVersaoDesenvolvimento() {
        return MobileApp.getInstance().isDevBuild();
    }
}
