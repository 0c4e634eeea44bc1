/*
 * Robolectric tests of the checks that run after a login. An unpaid client is sent to
 * SoftLockPaymentActivity, whose WebView loads the payment page, and is let in only once the
 * billing server reports payment. The terminal-use check shows a refusal dialog, and the
 * serial-number refusal goes to the error log. Each test goes through the launcher, first-time and
 * login screens in entrar, building every next screen from the intent taken by iniciada, because
 * Robolectric does not launch started activities. The billing server keeps a paid mark per client,
 * which cobranca resets before and after each test, and novoProcesso uses reflection to reset
 * static fields of the payment and terminal-check classes, so each test starts as a fresh process
 * would.
 */
package br.com.renlavio.ceo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.Telas;

import futura.android.util.br.InfoUtility;

import melbeTec.controleterminal.ControleUsoTerminal;
import melbeTec.geral.DadosCliente;
import melbeTec.softlock.SoftLockInteractor;
import melbeTec.softlock.view.SoftLockPaymentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The billing check and the licence service after a login, against the stand-ins
 * in stubs/webservice (BillingApi: every client unpaid until the test marks it paid; LicenceService:
 * always refuses).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LicencaTest {

    /** FuturaCeoUtils.getClienteIdFromCI of the sample PARAMETROS.CI (stubs/webservice/data.sql). */
    private static final int CLIENTE_ID = 34560012;
    /** The HTTPS certificate is not trusted, so the check goes on over http (SoftLockInteractor). */
    private static final String URL_PAGAMENTO = "http://util-api.example/financeiro/pendencias?id=" + CLIENTE_ID;

    @Before
    public void setUp() throws Exception {
        // The billing reset comes first, so the static fields are cleared against a server where
        // every client is unpaid.
        cobranca("reiniciar");
        novoProcesso();
    }

    @After
    public void tearDown() throws Exception {
        // the paid mark is the test's own: later tests (and runs) find every client unpaid again
        cobranca("reiniciar");
        // Both resets run here: Telas' own reset, then this class's reset of the payment and
        // terminal-check statics.
        Telas.novoProcesso();
        novoProcesso();
    }

    @Test
    public void clienteInadimplenteSoEntraDepoisDoPagamento() throws Exception {
        ActivityController<MainActivity> main = entrar();
        // The unpaid client is sent to the payment screen right after login.
        Intent pedido = iniciada(main.get(), SoftLockPaymentActivity.class);
        assertEquals(URL_PAGAMENTO, pedido.getStringExtra(SoftLockPaymentActivity.EXTRA_PAYMENT_URL));
        assertTrue(DadosCliente.isInadimplente());

        // Built from the very intent MainActivity started, so the WebView loads the URL from its
        // extra.
        SoftLockPaymentActivity pagamento = Robolectric.buildActivity(SoftLockPaymentActivity.class, pedido).setup().get();
        WebView web = webView(pagamento);
        assertEquals(URL_PAGAMENTO, shadowOf(web).getLastLoadedUrl());
        Telas.salvar(pagamento, "softlock_pagamento");

        // Fires the console message the page sends to ask for a new check.
        abrirSistema(web);
        AlertDialog aviso = esperarDialogo(pagamento);
        // The client is still unpaid on the server, so the screen shows an alert instead of
        // finishing.
        assertEquals("Pagamento ainda nao confirmado pela API.", mensagem(aviso));
        salvar(pagamento, aviso, "softlock_nao_confirmado");
        aviso.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Dismissing the alert keeps the payment screen open.
        assertFalse(pagamento.isFinishing());

        // Marks this client paid on the server, so the next check succeeds.
        cobranca("pago/" + CLIENTE_ID);
        abrirSistema(web);
        Telas.esperar(pagamento::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pagamento).getResultCode());
        // Robolectric does not deliver results, so the payment screen's result is passed to
        // MainActivity by hand with the original request intent.
        shadowOf(main.get()).receiveResult(pedido, Activity.RESULT_OK, shadowOf(pagamento).getResultIntent());
        assertFalse(DadosCliente.isInadimplente());
        // Pausing and resuming runs MainActivity's resume-time checks again, and no new start
        // shows the client is not sent back to payment.
        main.pause().resume();
        assertNull(Telas.proxima(main.get()));
    }

    @Test
    public void comACobrancaForaDoArValeOQueFicouGuardado() throws Exception {
        ActivityController<MainActivity> main = entrar();
        Intent pedido = iniciada(main.get(), SoftLockPaymentActivity.class);

        // The user leaves the payment screen unpaid; on return MainActivity checks again.
        cobranca("fora-do-ar");
        // A canceled result with no data is how leaving the payment screen unpaid arrives.
        shadowOf(main.get()).receiveResult(pedido, Activity.RESULT_CANCELED, null);
        main.pause().resume();
        // With the billing server down, the unpaid state kept from the earlier check sends the
        // client back to payment.
        assertEquals(URL_PAGAMENTO, iniciada(main.get(), SoftLockPaymentActivity.class)
                .getStringExtra(SoftLockPaymentActivity.EXTRA_PAYMENT_URL));
    }

    @Test
    public void usoDoTerminalRecusadoMostraAMensagem() throws Exception {
        MainActivity main = entrar().get();
        // The terminal-use refusal appears as a dialog owned by MainActivity, and its message
        // includes the device serial.
        AlertDialog recusa = esperarDialogo(main);
        assertEquals("Uso do terminal recusado: o aparelho " + serie()
                + " não está liberado para o cliente 0.", mensagem(recusa));
        salvar(main, recusa, "uso_terminal_recusado");
    }

    @Test
    public void nroSerieRecusadoVaiParaOLog() throws Exception {
        entrar();
        String recusa = "[Nro de Serie] Número de série " + serie()
                + " recusado: o cliente 12345 não tem licença para este aparelho.";
        // The serial-number refusal is logged exactly once after login, and entries are matched by
        // their exact text.
        Telas.esperar(() -> erros(recusa) == 1);

        // The first-time screen, once the permissions are granted, sends it again for the saved account.
        Robolectric.buildActivity(FirstTimeUserActivity.class).setup();
        // Building the first-time screen directly raises the count to two.
        Telas.esperar(() -> erros(recusa) == 2);
    }

    /** From the launcher through the first-time screen, a login as DEMO (the sample CI); returns the main screen. */
    private static ActivityController<MainActivity> entrar() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Moves the main looper clock two seconds forward, so the splash's pending work runs and
        // it starts the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Activity primeira = Robolectric.buildActivity(FirstTimeUserActivity.class,
                iniciada(splash, FirstTimeUserActivity.class)).setup().get();
        primeira.findViewById(R.id.FirstTimeUserActivity_btnLogin).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, iniciada(primeira, LoginActivity.class)).setup().get();
        ((EditText) login.findViewById(R.id.LoginActivity_edUsuario)).setText(Telas.USUARIO);
        ((EditText) login.findViewById(R.id.LoginActivity_edSenha)).setText(Telas.SENHA);
        login.findViewById(R.id.LoginActivity_btnLogin).performClick();
        // Returns the controller rather than the activity, so tests can pause and resume
        // MainActivity.
        return Robolectric.buildActivity(MainActivity.class, iniciada(login, MainActivity.class)).setup();
    }

    /** Waits until the activity starts one of the given class and takes that intent. */
    private static Intent iniciada(Activity origem, Class<? extends Activity> classe) {
        Telas.esperar(() -> {
            Intent i = Telas.proxima(origem);
            return i != null && i.getComponent().getClassName().equals(classe.getName());
        });
        // The start is taken off the queue only after the wait has matched its class.
        return shadowOf(origem).getNextStartedActivity();
    }

    /** The page's console message that asks the app to check the payment again. */
    private static void abrirSistema(WebView web) {
        // Calls the WebView's chrome client directly with a log-level message from the payment
        // URL, as the page would send it.
        shadowOf(web).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("DELPHI:OPEN_SYSTEM", URL_PAGAMENTO, 1, ConsoleMessage.MessageLevel.LOG));
    }

    private static WebView webView(Activity activity) {
        // Assumes the payment screen puts its WebView as the first child of the content view's
        // first child.
        ViewGroup raiz = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) raiz.getChildAt(0);
    }

    /** Waits for an open AlertDialog of the given activity. */
    private static AlertDialog esperarDialogo(Activity dona) {
        // A one-element array lets the lambda keep the found dialog, since locals it captures must
        // be effectively final.
        AlertDialog[] achado = new AlertDialog[1];
        Telas.esperar(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                Context c = d.getContext();
                // A dialog's context may wrap the activity in several layers; unwrapping stops at
                // the activity or at the first context that is not a wrapper.
                while (c instanceof ContextWrapper && c != dona)
                    c = ((ContextWrapper) c).getBaseContext();
                // If several match, the last showing AlertDialog of this activity wins.
                if (c == dona && d.isShowing() && d instanceof AlertDialog)
                    achado[0] = (AlertDialog) d;
            }
            return achado[0] != null;
        });
        return achado[0];
    }

    private static String mensagem(AlertDialog dialogo) {
        return ((TextView) dialogo.findViewById(android.R.id.message)).getText().toString();
    }

    private static long erros(String texto) {
        // Counts error-level entries whose text is exactly equal, so other levels and partial
        // matches are left out.
        return ShadowLog.getLogs().stream().filter(l -> l.type == Log.ERROR && texto.equals(l.msg)).count();
    }

    private static String serie() {
        return new InfoUtility(Telas.app()).getDeviceSerieNumber();
    }

    /** A test-only call to the billing stand-in (stubs/webservice/BillingApi.java). */
    private static void cobranca(String acao) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://util-api.example/teste/cobranca/" + acao).openConnection();
        c.setRequestMethod("POST");
        // Any status other than 200 fails the test at once.
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    /** What a new process starts with: the softlock's and the terminal check's memory of this run. */
    private static void novoProcesso() throws Exception {
        // These private static fields keep values from one test to the next in the same JVM; they
        // are found by name, so renaming one makes getDeclaredField throw NoSuchFieldException.
        campo(SoftLockInteractor.class, "useHttps", true);
        campo(SoftLockInteractor.class, "bearerToken", "");
        campo(SoftLockInteractor.class, "validatedClienteId", 0);
        // mValidando holds a static AtomicBoolean, which is cleared in place rather than replaced.
        Field f = ControleUsoTerminal.class.getDeclaredField("mValidando");
        f.setAccessible(true);
        ((AtomicBoolean) f.get(null)).set(false);
    }

    private static void campo(Class<?> classe, String nome, Object valor) throws Exception {
        Field f = classe.getDeclaredField(nome);
        f.setAccessible(true);
        // The target is null because every field set this way is static.
        f.set(null, valor);
    }

    /** The activity with its dialog on top, to target/telas/NOME.png. */
    private static void salvar(Activity activity, Dialog dialogo, String nome) throws Exception {
        View fundo = activity.getWindow().getDecorView();
        View caixa = dialogo.getWindow().getDecorView();
        // The bitmap is the size of the activity's window, and the dialog is drawn over it.
        Bitmap b = Bitmap.createBitmap(fundo.getWidth(), fundo.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        fundo.draw(canvas);
        // Darkens the whole screen before the dialog is drawn on top.
        canvas.drawColor(0x99000000);
        // Centres the dialog: e.g. a 720-pixel-wide window and a 600-pixel-wide dialog give a left
        // offset of 60.
        canvas.translate((fundo.getWidth() - caixa.getWidth()) / 2f, (fundo.getHeight() - caixa.getHeight()) / 2f);
        caixa.draw(canvas);
        File dir = new File("target/telas");
        dir.mkdirs();
        try (FileOutputStream o = new FileOutputStream(new File(dir, nome + ".png"))) {
            // PNG is lossless, so the quality value of 100 has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }
}
