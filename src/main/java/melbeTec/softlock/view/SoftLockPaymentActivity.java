/*
 * Shows a payment page in a full-screen WebView and reports to its caller whether the system may
 * be released. onCreate reads the client id, URL, API credentials and a dev-build flag from the
 * Intent and builds the view tree in code. It loads the page only when a network connection is
 * found, and otherwise shows an offline panel with retry and exit buttons. When the page logs one
 * specific console message, validarPagamento asks SoftLockInteractor to check the client again.
 * Depending on the callback, the activity then finishes with RESULT_PAYMENT_CONFIRMED or stays
 * open with a warning, and the validatingPayment flag keeps only one check running at a time.
 */
package melbeTec.softlock.view;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import futura.android.mensage.br.MensagemView;
import futura.android.util.br.FuncoesUteis;

import melbeTec.softlock.SoftLockCallback;
import melbeTec.softlock.SoftLockInteractor;

/**
 * Tela embutida de bloqueio/pagamento.
 *
 * Abre a URL de pagamento e valida novamente na API antes de liberar o sistema.
 */
public class SoftLockPaymentActivity extends AppCompatActivity {

    public static final String EXTRA_CLIENTE_ID = "extra_cliente_id";
    public static final String EXTRA_PAYMENT_URL = "extra_payment_url";
    public static final String EXTRA_USERNAME = "extra_username";
    public static final String EXTRA_PASSWORD = "extra_password";
    public static final String EXTRA_IS_DEV_BUILD = "extra_is_dev_build";
    /**
     * This is an alias of RESULT_OK, so a caller that tests for RESULT_OK sees the same value.
     */
    public static final int RESULT_PAYMENT_CONFIRMED = RESULT_OK;
    /**
     * The loaded page must print exactly this text to its console to start validation; any other
     * console message goes to the default handling.
     */
    private static final String OPEN_SYSTEM_CONSOLE_MESSAGE = "DELPHI:OPEN_SYSTEM";

    private WebView webView;
    private ProgressBar progressBar;
    private LinearLayout offlineLayout;
    private int clienteId;
    private String paymentUrl;
    private String apiUsername;
    private String apiPassword;
    private boolean isDevBuild;
    /**
     * Set while a validation request is in flight and cleared by every callback branch, so
     * repeated console signals don't start parallel checks.
     */
    private boolean validatingPayment = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing extras fall back to 0 and false for the primitive values and to null for the
        // strings.
        clienteId = getIntent().getIntExtra(EXTRA_CLIENTE_ID, 0);
        paymentUrl = getIntent().getStringExtra(EXTRA_PAYMENT_URL);
        apiUsername = getIntent().getStringExtra(EXTRA_USERNAME);
        apiPassword = getIntent().getStringExtra(EXTRA_PASSWORD);
        isDevBuild = getIntent().getBooleanExtra(EXTRA_IS_DEV_BUILD, false);

        // The views must exist before the URL check: configureWebView, checkConnectionAndLoad and
        // the error message all rely on webView, progressBar and offlineLayout already being set
        // up.
        configureView();
        configureWebView();

        // A null or blank URL ends the screen with RESULT_CANCELED before anything is loaded.
        if (paymentUrl == null || paymentUrl.trim().equals("")) {
            MensagemView.show(this, "URL de pagamento indisponivel.", MensagemView.MensageTipo.ERRO);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        checkConnectionAndLoad();
    }

    private void configureView() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFFE3E4E6);

        webView = new WebView(this);
        // Children of the FrameLayout stack in the order they are added: the WebView at the
        // bottom, the offline panel over it, and the centered progress bar on top.
        root.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        offlineLayout = createOfflineLayout();
        root.addView(offlineLayout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Stays hidden until a page load or a validation starts.
        progressBar = new ProgressBar(this);
        progressBar.setVisibility(View.GONE);
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        progressParams.gravity = Gravity.CENTER;

        root.addView(progressBar, progressParams);
        setContentView(root);
    }

    private LinearLayout createOfflineLayout() {
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(0xFFE3E4E6);
        layout.setVisibility(View.GONE);
        // The padding, margins, button heights, stroke width and corner radius in this layout are
        // raw pixel values, because these setters take pixels rather than dp.
        layout.setPadding(80, 80, 80, 80);

        TextView titulo = new TextView(this);
        titulo.setText("Sem Conexão");
        titulo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        titulo.setTypeface(null, Typeface.BOLD);
        titulo.setTextColor(0xFF2C699D);
        titulo.setGravity(Gravity.CENTER);
        layout.addView(titulo);

        TextView mensagem = new TextView(this);
        mensagem.setText("O sistema identificou uma pendência financeira, mas você está sem internet no momento.\n\nConecte-se para acessar o portal de pagamentos e liberar o sistema.");
        mensagem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mensagem.setTextColor(0xFF737373);
        mensagem.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams msgParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        msgParams.setMargins(0, 40, 0, 80);
        layout.addView(mensagem, msgParams);

        Button btnTentar = new Button(this);
        btnTentar.setText("TENTAR NOVAMENTE");
        btnTentar.setTextColor(0xFFFFFFFF);
        GradientDrawable radiusBg = new GradientDrawable();
        radiusBg.setColor(0xFF2C699D);
        radiusBg.setCornerRadius(12);
        btnTentar.setBackground(radiusBg);
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 140);
        btnParams.setMargins(0, 0, 0, 30);
        layout.addView(btnTentar, btnParams);

        btnTentar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry runs the same connectivity check, so the panel stays up for as long as
                // there is still no network.
                checkConnectionAndLoad();
            }
        });

        Button btnSair = new Button(this);
        btnSair.setText("SAIR");
        btnSair.setTextColor(0xFF737373);
        GradientDrawable borderBg = new GradientDrawable();
        borderBg.setColor(Color.TRANSPARENT);
        borderBg.setStroke(3, 0xFFC8C8C8);
        borderBg.setCornerRadius(12);
        btnSair.setBackground(borderBg);
        layout.addView(btnSair, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 140));

        btnSair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this activity and every activity below it in the same task, leaving the
                // app instead of returning a result to the caller.
                finishAffinity();
            }
        });

        return layout;
    }

    /**
     * Switches between the WebView and the offline panel. The progress bar appears only while a
     * page load is underway, and onPageFinished hides it again.
     */
    private void checkConnectionAndLoad() {
        if (FuncoesUteis.isConnectedToNetWork(this)) {
            offlineLayout.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            webView.loadUrl(paymentUrl);
            return;
        }

        webView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        offlineLayout.setVisibility(View.VISIBLE);
    }

    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        // JavaScript must be on for the page to emit the console message watched below; DOM
        // storage is also enabled for the page's own use.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the spinner that checkConnectionAndLoad showed, once the page has finished
                // loading.
                progressBar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }
        });

        // A pagina sinaliza a liberacao do sistema por uma mensagem de console.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                if (consoleMessage != null && OPEN_SYSTEM_CONSOLE_MESSAGE.equals(consoleMessage.message())) {
                    validarPagamento();
                    // Returning true marks the message as handled, so it is not passed on to the
                    // default console handling.
                    return true;
                }
                return super.onConsoleMessage(consoleMessage);
            }
        });
    }

    private void validarPagamento() {
        // Ignores repeated signals while an earlier check is still pending.
        if (validatingPayment) {
            return;
        }

        validatingPayment = true;
        progressBar.setVisibility(View.VISIBLE);

        // The result arrives through the callback, and each branch clears validatingPayment first
        // so that a later signal can start a new check.
        SoftLockInteractor.validate(clienteId, apiUsername, apiPassword, isDevBuild, new SoftLockCallback() {
            @Override
            public void onValid() {
                validatingPayment = false;
                setResult(RESULT_PAYMENT_CONFIRMED);
                finish();
            }

            @Override
            public void onBlocked(String message) {
                // The screen stays open with the spinner hidden, so the user can keep using the
                // page and the page can signal again.
                validatingPayment = false;
                progressBar.setVisibility(View.GONE);
                MensagemView.show(SoftLockPaymentActivity.this, "Pagamento ainda nao confirmado pela API.", MensagemView.MensageTipo.AVISO);
            }

            @Override
            public void onUnavailable(String message) {
                validatingPayment = false;
                // When the API cannot give an answer, the screen still ends with the same
                // confirmed result as onValid.
                setResult(RESULT_PAYMENT_CONFIRMED);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back first walks through the WebView history; only on the first page does it cancel and
        // close the screen.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Frees the WebView's native resources together with the activity.
            webView.destroy();
        }
        super.onDestroy();
    }
}
