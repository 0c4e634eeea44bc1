/*
 * Gives every activity in the app a shared base: the app locale, state that survives recreation,
 * and an overlay drawn in code that serves as a progress bar, a confirmation or a message. Saved
 * state is accepted only when the recorded process id matches the current one. Objects saved
 * across recreation go into a per-class item from the application's ControleActivity rather than
 * into the Bundle. The overlay is built on first use, attached over the window content, and
 * switched between its three states by toggling the visibility of its views.
 */
package melbeTec.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import futura.android.application.br.MobileApp;
import futura.android.br.R;
import futura.android.consulta.dinamica.br.DinamicaConsultaView;
import futura.android.controle.ControleActivity;
import futura.android.mensage.br.MensagemView;
import futura.android.util.br.FuncoesUteis;

import java.util.List;
import java.util.Locale;

/**
 * Extending this class brings the locale, state and overlay behaviour with it; MensagemView calls
 * back into it so an open message can be shown again after the activity is recreated.
 */
public class BaseActivity extends AppCompatActivity implements MensagemView.OnMensagemListener {

    /**
     * Bundle key for the process id written in onSaveInstanceState and compared in
     * setSavedInstance.
     */
    private static final String PID = "saved_instance_state_pid";
    private static final String OBJECT_MESSAGEVIEW_DADOS = "object_messageview_dados";
    private static final String OBJECT_START_INTENT = "object_starting_intent";

    /**
     * Data of the MensagemView currently shown, or null when none is open; it is mirrored into the
     * object store so onStart can show it again.
     */
    private MensagemView.MensagemDados mMensageViewDados;
    /**
     * Starts as true because no focus change has been reported yet; isQualquerDialogAberto treats
     * false as a dialog being open.
     */
    protected boolean mHasFocus = true; // Guarda o foco da janela
    /**
     * True only when the Bundle given to onCreate was written by this same process, so objects
     * saved in the process-level store are still there.
     */
    private boolean mSavedInstance;
    /**
     * Kept apart from getIntent() so that, after recreation, the intent saved in the object store
     * can be restored and replaced through setStartingIntent.
     */
    private Intent mStartingIntent;
    /**
     * Time in milliseconds of the last progress update that was accepted; starting at 0 makes the
     * first call always pass the 100 ms throttle.
     */
    private long mLastUpdate = 0; // Guarda o tempo da última atualização do progresso

    // --- Variáveis do Overlay ---
    private FrameLayout mOverlayProgresso;
    /**
     * The views below are null until construirEInjetarOverlay runs and are then reused for every
     * later overlay state.
     */
    private ProgressBar mProgressBarOverlay;
    private ImageView mIconeMensagem;
    private TextSwitcher mTextoSwitcher;

    /**
     * Holds, from left to right, the neutral button, a weighted spacer, Não and Sim.
     */
    private LinearLayout mContainerBotoes;
    private Button mBtnSim; // Direita
    private Button mBtnNao; // À esquerda do Sim
    private Button mBtnNeutro;  // Acesso rápido

    /**
     * With no valid saved state, super.onCreate gets null, so the framework restores neither views
     * nor fragments from a Bundle that came from another process.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        if(!FuncoesUteis.isDebugBuild () && !FuncoesUteis.isVersaoDesenvolvimento())
            MobileApp.getInstance().onSetCrashlytics(this);

        // This must run before hasSavedInstance is read, because it sets the flag from the process
        // id check.
        setSavedInstance(savedInstanceState);
        if(hasSavedInstance())
        {
            super.onCreate(savedInstanceState);
            // In the restored case the intent comes from the object store, because getIntent()
            // would give the intent the activity was first launched with.
            mStartingIntent = (Intent) popObject(OBJECT_START_INTENT);
        }
        else
        {
            mStartingIntent = getIntent();
            super.onCreate(null);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(updateBaseContextLocale(newBase));
    }

    /**
     * Runs the action once the content view is ready to draw its first frame; without a content
     * view the action is simply posted to the decor view.
     */
    protected void runAfterFirstFrame(Runnable action) {
        final View content = getWindow().getDecorView().findViewById(android.R.id.content);

        if (content == null) {
            getWindow().getDecorView().post(action);
            return;
        }

        // The listener removes itself on its first callback, so the action is posted only once and
        // not on every frame.
        content.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // O layout está pronto e pedindo para ser desenhado
                        if (content.getViewTreeObserver().isAlive()) {
                            content.getViewTreeObserver().removeOnPreDrawListener(this);
                        }
                        // Agora é seguro rodar
                        content.post(action);
                        // Returning true lets the pending frame draw; the action is posted and
                        // runs after that pass instead of inside it.
                        return true;
                    }
                }
        );
    }

    /**
     * Called from attachBaseContext, so resources resolve in the locale from FuncoesUteis before
     * onCreate runs.
     */
    private Context updateBaseContextLocale(Context context) {
        Locale locale = FuncoesUteis.getLocale();
        // Changes the default locale for the whole process, which also affects formatting done
        // outside this activity.
        Locale.setDefault(locale);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return updateResourcesLocale(context, locale);
        } else {
            return updateResourcesLocaleLegacy(context, locale);
        }
    }

    // Android 7.0+
    private Context updateResourcesLocale(Context context, Locale locale) {
        // On Android 7.0 and later a new context is built from the configuration, and that context
        // becomes the base context.
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    // Versão antiga (fallback)
    @SuppressWarnings("deprecation")
    private Context updateResourcesLocaleLegacy(Context context, Locale locale) {
        // On older versions the existing Resources are updated in place and the same context is
        // returned.
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    /**
     * Objects that can't go into a Bundle are put into the process-level store, and the process id
     * is written so the next onCreate can tell whether that store still holds them.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Guarda o PID para validar, ao recriar, se os objetos salvos pertencem ao mesmo processo
        outState.putInt(PID, android.os.Process.myPid());

        // Subclasses override this hook to put their own objects into the store before the
        // activity's state is saved.
        onSaveObjects ();

        putObject(OBJECT_START_INTENT, mStartingIntent);

        // Fecha a consulta dinâmica aberta
        DinamicaConsultaView.getInstance().fechar(this);

        super.onSaveInstanceState(outState);
    }

    /**
     * Empty by default; it runs inside onSaveInstanceState before the starting intent is stored.
     */
    protected void onSaveObjects ()
    {
    };

    /**
     * Keeps the message data in the store while the message is visible, so onStart can rebuild it
     * after recreation.
     */
    @Override
    public void OnMensagemViewShow(MensagemView.MensagemDados mensagemDados)
    {
        mMensageViewDados = mensagemDados;
        putObject(OBJECT_MESSAGEVIEW_DADOS, mMensageViewDados);
    }

    /**
     * Pops the stored data so that a message which was already closed does not show again on the
     * next onStart.
     */
    @Override
    public void OnMensagemViewClose()
    {
        mMensageViewDados = null;
        popObject(OBJECT_MESSAGEVIEW_DADOS);
    }

    /**
     * A message saved while the activity was recreated is shown again here with its text, type and
     * OK callback; the field is then cleared, and showing the message is expected to report back
     * through OnMensagemViewShow.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        mMensageViewDados = (MensagemView.MensagemDados) popObject(OBJECT_MESSAGEVIEW_DADOS);
        if (mMensageViewDados != null)
        {
            MensagemView.show(this, mMensageViewDados.mTexto, mMensageViewDados.mTipo, mMensageViewDados.mOnClickOK);
            mMensageViewDados = null;
        }
    }

    private void setSavedInstance(Bundle savedInstanceState) {
        // If the Bundle is missing, or its stored pid is absent (read as 0) or different, the
        // process has restarted and the store is assumed empty.
        mSavedInstance = (savedInstanceState != null && savedInstanceState.getInt(PID, 0) == android.os.Process.myPid());
    }

    protected boolean hasSavedInstance() {
        return mSavedInstance;
    }

    /**
     * Objects go into the ControleActivity item for this activity's runtime class, so two
     * subclasses using the same key do not collide.
     */
    protected void putObject(String key, Object value)
    {
        getControleActivity().putObject(key, value);
    }

    protected Object popObject(String key)
    {
        return getControleActivity().popObject(key);
    }

    protected ControleActivity.ActivityItem getControleActivity()
    {
        return getControleActivity(getClass());
    }

    /**
     * This overload lets one activity reach the store of another activity class.
     */
    protected ControleActivity.ActivityItem getControleActivity(Class<?> classe)
    {
        return MobileApp
                .getInstance()
                .getControleActivity()
                .getItem(classe);
    }

    /**
     * Only the fragment's tag is stored, so a fragment added without a tag stores null.
     */
    protected void putFragment(String key, Fragment fragment)
    {
        putObject(key, fragment.getTag());
    }

    /**
     * Looks up the stored tag in the support FragmentManager, so it returns null when no fragment
     * with that tag is attached.
     */
    protected Fragment popFragment(String key)
    {
        return getSupportFragmentManager()
                .findFragmentByTag((String) popObject(key));
    }

    public Intent getStartingIntent() {
        return mStartingIntent;
    }

    public void setStartingIntent(Intent mStartingIntent) {
        this.mStartingIntent = mStartingIntent;
    }

    public void clearFocus() {
        if (getCurrentFocus() != null) {
            getCurrentFocus().clearFocus();
        }
    }

    /**
     * Shows the exception text as an error message, and the activity finishes only after the user
     * presses OK.
     */
    public void exibirErroFinishActivity(Exception erro) {
        MensagemView.show(this, FuncoesUteis.getExceptionMessage(erro), MensagemView.MensageTipo.ERRO, new MensagemView.OnMensageClickOK() {
            @Override
            public void OnClickOK() {
                BaseActivity.this.finish();
            }
        });
    }

    /**
     * Mostra a barra de progresso com a mensagem na tela, limitando a frequência das atualizações.
     */
    public void showProgressoRapido(String mensagemProgresso) {
        // A null message is ignored without touching the overlay.
        if (mensagemProgresso == null) return;

        long agora = System.currentTimeMillis();
        // Updates less than 100 ms apart are discarded, not delayed: calls at 0, 50 and 120 ms
        // show the first and the third. Any text containing "100%" always passes, so the final
        // step is shown.
        if ((agora - mLastUpdate >= 100) || mensagemProgresso.contains("100%")) {
            mLastUpdate = agora;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The work is posted to the UI thread, and by the time it runs the activity
                    // may be finishing, with no window left to draw on.
                    if (isFinishing() || isDestroyed()) return;

                    if (mOverlayProgresso == null) construirEInjetarOverlay();

                    // Estado: PROGRESSO (Ocultar tudo exceto o necessário)
                    if (mProgressBarOverlay != null) mProgressBarOverlay.setVisibility(View.VISIBLE);
                    if (mContainerBotoes != null) mContainerBotoes.setVisibility(View.GONE);

                    if (mTextoSwitcher != null) {
                        View currentView = mTextoSwitcher.getCurrentView();
                        if (currentView instanceof TextView) {
                            TextView tvAtual = (TextView) currentView;
                            // Setting the same text again would run the fade-out and fade-in
                            // animation for no change, so the text is compared with the current
                            // TextView first.
                            if (!mensagemProgresso.equals(tvAtual.getText().toString())) {
                                mTextoSwitcher.setText(mensagemProgresso);
                            }
                        } else {
                            mTextoSwitcher.setText(mensagemProgresso);
                        }
                    }

                    if (mIconeMensagem != null) mIconeMensagem.setVisibility(View.GONE);

                    // bringToFront puts the overlay last among the content children, so it draws
                    // and receives touches above views added after it.
                    mOverlayProgresso.setVisibility(View.VISIBLE);
                    mOverlayProgresso.bringToFront();
                    clearFocus();
                }
            });
        }
    }

    /**
     * Only views that are VISIBLE are set to GONE, which leaves the overlay ready to be shown
     * again by any of the three show methods.
     */
    public void hideProgressoRapido() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Proteção extra
                if (isFinishing() || isDestroyed()) return;

                if (mContainerBotoes != null && mContainerBotoes.getVisibility() == View.VISIBLE)
                    mContainerBotoes.setVisibility(View.GONE);
                if (mIconeMensagem != null && mIconeMensagem.getVisibility() == View.VISIBLE)
                    mIconeMensagem.setVisibility(View.GONE);
                if (mProgressBarOverlay != null && mProgressBarOverlay.getVisibility() == View.VISIBLE)
                    mProgressBarOverlay.setVisibility(View.GONE);
                if (mOverlayProgresso != null && mOverlayProgresso.getVisibility() == View.VISIBLE)
                    mOverlayProgresso.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Mostra uma confirmação na tela com os botões Sim, Não e, opcionalmente, um botão neutro.
     */
    public void mostrarConfirmacaoRapida(String titulo, String mensagem, Runnable aoConfirmar, Runnable aoNegar, Runnable aoNeutro, String labelNeutro) {
        // Each call sets the text and replaces the click listeners, so an earlier confirmation's
        // callbacks are dropped if a new one is shown before the user answers.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || isDestroyed()) return;

                if (mOverlayProgresso == null)
                    construirEInjetarOverlay();

                // Estado: CONFIRMAÇÃO
                if (mProgressBarOverlay != null)
                    mProgressBarOverlay.setVisibility(View.GONE);

                if (mIconeMensagem != null)
                    mIconeMensagem.setVisibility(View.GONE);

                if (mContainerBotoes != null) {

                    mContainerBotoes.setVisibility(View.VISIBLE);

                    // --- CONFIGURAÇÃO VISUAL DO LAYOUT ---

                    // Botão de Sim
                    if (mBtnSim != null) {
                        mBtnSim.setVisibility(View.VISIBLE);
                        mBtnSim.setEnabled(true);
                        mBtnSim.setText(R.string.sim);
                        // The button is disabled first to ignore a second tap; the hide is posted
                        // to the UI thread and the callback runs right after, still inside the
                        // click.
                        mBtnSim.setOnClickListener((View.OnClickListener) view -> {
                            mBtnSim.setEnabled(false); // Apenas bloqueia (rápido)
                            hideProgressoRapido();
                            if (aoConfirmar != null) aoConfirmar.run();
                        });
                    }

                    // Botão de Não
                    if (mBtnNao != null) {
                        mBtnNao.setVisibility(View.VISIBLE);
                        mBtnNao.setEnabled(true);
                        mBtnNao.setText(R.string.nao);
                        mBtnNao.setOnClickListener((View.OnClickListener) view -> {
                            mBtnNao.setEnabled(false); // Apenas bloqueia (rápido)
                            hideProgressoRapido();
                            if (aoNegar != null) aoNegar.run();
                        });
                    }
                }

                // A title is put on its own line above the message: "Aviso" and "Salvar?" give
                // "Aviso\nSalvar?". A null or empty title leaves only the message.
                String textoFinal = titulo != null && !titulo.isEmpty() ? titulo + "\n" + mensagem : mensagem;
                if (mTextoSwitcher != null) mTextoSwitcher.setText(textoFinal);

                // The neutral button shows only when labelNeutro has non-blank text; otherwise it
                // is hidden even if aoNeutro is given.
                if (mBtnNeutro != null) {
                    if (labelNeutro != null && !labelNeutro.trim().isEmpty()) {
                        mBtnNeutro.setText(labelNeutro);
                        mBtnNeutro.setVisibility(View.VISIBLE);
                        mBtnNeutro.setEnabled(true);

                        mBtnNeutro.setOnClickListener((View.OnClickListener) view -> {
                            mBtnNeutro.setEnabled(false);
                            hideProgressoRapido();
                            if (aoNeutro != null) aoNeutro.run();
                        });
                    } else {
                        mBtnNeutro.setVisibility(View.GONE);
                    }
                }

                // The back button is ignored while the overlay is visible (see onBackPressed), so
                // the user can only leave through one of the buttons.
                mOverlayProgresso.setVisibility(View.VISIBLE);
                mOverlayProgresso.bringToFront();
                clearFocus();
            }
        });
    }

    /**
     * Reuses the Sim button as a single OK button and hides Não and the neutral button; unlike the
     * confirmation, it can also show an icon.
     */
    public void mostrarMensagemRapida(String titulo, String mensagem, int iconeResId, Runnable aoOk) {
        // 1. Anti-Crash: Garante execução na Thread Principal
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;

            // 2. Inicialização Preguiçosa (Lazy Init)
            // Se o overlay ainda não foi injetado na árvore de views, cria ele agora.
            if (mOverlayProgresso == null) {
                construirEInjetarOverlay();
            }

            mOverlayProgresso.setVisibility(View.VISIBLE);
            mOverlayProgresso.bringToFront();

            mProgressBarOverlay.setVisibility(View.GONE);

            if (mIconeMensagem != null) {
                // An iconeResId of 0 means no icon, and the ImageView is hidden.
                if (iconeResId != 0) {
                    mIconeMensagem.setImageResource(iconeResId);
                    mIconeMensagem.setVisibility(View.VISIBLE);
                } else {
                    mIconeMensagem.setVisibility(View.GONE);
                }
            }

            mContainerBotoes.setVisibility(View.VISIBLE);
            if (mBtnNao != null)
                mBtnNao.setVisibility(View.GONE);

            if (mBtnNeutro != null)
                mBtnNeutro.setVisibility(View.GONE);

            if (mBtnSim != null) {
                mBtnSim.setVisibility(View.VISIBLE);
                mBtnSim.setEnabled(true);
                mBtnSim.setText(R.string.Ok);
                // Any listener left from an earlier confirmation is cleared before the OK action
                // is set.
                mBtnSim.setOnClickListener(null);
                mBtnSim.setOnClickListener(view -> {
                    mBtnSim.setEnabled(false);
                    hideProgressoRapido();
                    if (aoOk != null) {
                        aoOk.run();
                    }
                });
            }

            // The title is joined with a line break without the empty check used in
            // mostrarConfirmacaoRapida.
            mTextoSwitcher.setText(titulo + "\n" + mensagem);

            clearFocus();
        });
    }

    /**
     * Builds the overlay in code, a full-screen dim layer with a rounded card anchored to the
     * bottom, and adds it to the window's content frame.
     */
    private void construirEInjetarOverlay() {
        // --- O FRAME RAIZ (Fundo Escuro) ---
        mOverlayProgresso = new FrameLayout(this);

        // Cor de fundo escura semi-transparente
        mOverlayProgresso.setBackgroundColor(Color.parseColor("#33000000"));

        // Bloqueio de cliques no FUNDO (Interceptar Toques)
        // true = consome o evento, impedindo que chegue na tela abaixo (O botão não clica se tocar no escuro)
        mOverlayProgresso.setOnTouchListener((v, event) -> true);

        mOverlayProgresso.setClickable(true);
        mOverlayProgresso.setFocusable(true);
        // The elevation keeps the overlay drawn above sibling views with a lower elevation, in
        // addition to bringToFront.
        mOverlayProgresso.setElevation(100f);

        // --- CARTÃO CENTRAL ---
        LinearLayout cartao = new LinearLayout(this);
        cartao.setOrientation(LinearLayout.VERTICAL);
        // Padding, radius and margins in this method are raw pixels, not dp, so they look smaller
        // on denser screens.
        cartao.setPadding(40, 30, 40, 30);

        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#EE323232"));
        background.setCornerRadius(25f);
        cartao.setBackground(background);

        // --- LINHA DE CONTEÚDO ---
        LinearLayout linhaConteudo = new LinearLayout(this);
        linhaConteudo.setOrientation(LinearLayout.HORIZONTAL);
        linhaConteudo.setGravity(Gravity.CENTER_VERTICAL);

        mProgressBarOverlay = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
        mProgressBarOverlay.setIndeterminateTintList(ColorStateList.valueOf(Color.WHITE));

        // The factory is called for both of the switcher's child views, so the two TextViews share
        // the same style and the fade between them looks even.
        mTextoSwitcher = new TextSwitcher(this);
        mTextoSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView textView = new TextView(BaseActivity.this);
                textView.setTextColor(Color.WHITE);
                textView.setTextSize(15);
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setPadding(20, 0, 0, 0);
                return textView;
            }
        });
        mTextoSwitcher.setInAnimation(this, android.R.anim.fade_in);
        mTextoSwitcher.setOutAnimation(this, android.R.anim.fade_out);

        mIconeMensagem = new ImageView(this);
        // The icon starts hidden, so the first progress state shows only the spinner and the text.
        mIconeMensagem.setVisibility(View.GONE);
        mIconeMensagem.setPadding(0, 0, 20, 0);

        linhaConteudo.addView(mProgressBarOverlay);
        linhaConteudo.addView(mIconeMensagem);
        linhaConteudo.addView(mTextoSwitcher);
        cartao.addView(linhaConteudo);

        // --- BOTÕES (Container) ---
        mContainerBotoes = new LinearLayout(this);
        mContainerBotoes.setOrientation(LinearLayout.HORIZONTAL);
        // The container spans the card's width, so the weighted spacer can push Não and Sim to the
        // right edge.
        mContainerBotoes.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mContainerBotoes.setPadding(0, 30, 0, 0);
        mContainerBotoes.setVisibility(View.GONE);

        // 1. Ação neutra (à esquerda)
        mBtnNeutro = new Button(this, null, android.R.attr.borderlessButtonStyle);
        mBtnNeutro.setTextColor(Color.parseColor("#AAAAAA"));
        mBtnNeutro.setVisibility(View.GONE);

        // 2. Spacer
        View espaco = new Space(this);
        // Width 0 with weight 1 lets the spacer take all the free space between the neutral button
        // and the Não and Sim buttons.
        espaco.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 1));

        // 3. Botão "Não"
        mBtnNao = new Button(this, null, android.R.attr.borderlessButtonStyle);
        mBtnNao.setText(R.string.nao); mBtnNao.setTextColor(Color.parseColor("#FF5252"));

        // 4. Botão "Sim"
        mBtnSim = new Button(this, null, android.R.attr.borderlessButtonStyle);
        mBtnSim.setText(R.string.sim); mBtnSim.setTextColor(Color.parseColor("#4CAF50"));

        mContainerBotoes.addView(mBtnNeutro);
        mContainerBotoes.addView(espaco); mContainerBotoes.addView(mBtnNao); mContainerBotoes.addView(mBtnSim);
        cartao.addView(mContainerBotoes);

        // --- INJEÇÃO FINAL ---
        FrameLayout.LayoutParams paramsCartao = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // The bottom margin of 100 px keeps the card above the bottom edge of the screen.
        paramsCartao.setMargins(40, 0, 40, 100);
        mOverlayProgresso.addView(cartao, paramsCartao);

        // The overlay goes into android.R.id.content and fills it, on top of the layout set by
        // setContentView.
        ViewGroup windowContent = findViewById(android.R.id.content);
        windowContent.addView(mOverlayProgresso, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Loss of window focus counts as a dialog being open, because a dialog not shown as a fragment
     * still takes focus from this window.
     */
    public boolean isQualquerDialogAberto() {
        if (!mHasFocus) return true;

        // Only fragments of the activity's own FragmentManager are checked; dialogs shown from
        // child fragment managers are not found here.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof DialogFragment) {
                    DialogFragment dialog = (DialogFragment) fragment;
                    // Verifica se a janela (Dialog) está realmente visível na tela
                    if (dialog.getDialog() != null && dialog.getDialog().isShowing()) {
                        return true; // Achou um!
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Kept for isQualquerDialogAberto, which reads it on a later call.
        mHasFocus = hasFocus;
    }

    /**
     * While the overlay is visible, back is swallowed, so a progress or confirmation can't be
     * closed by back; the code has to call hideProgressoRapido or the user has to press a button.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        // Se o Overlay de Progresso (Bloqueio) estiver visível, o botão Voltar é ignorado.
        if (mOverlayProgresso != null && mOverlayProgresso.getVisibility() == View.VISIBLE) {
            return;
        }

        // Se o Overlay de Progresso não estiver visível, executa o comportamento padrão.
        super.onBackPressed();
    }
}
