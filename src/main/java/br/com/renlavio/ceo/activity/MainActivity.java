/*
 * Hosts the main screen, where a side drawer and a bottom navigation bar swap five summary
 * fragments in and out of one container, with a filter panel and a first-run tutorial alongside.
 * onCreate wires the listeners in init, then loadDados creates fresh fragments and shows the sales
 * section. Each onResume sends the user to login when no user is set, checks terminal use and
 * starts a soft-lock check. Fragments call back through the BaseFragmentListener and
 * FiltrosFragmentListener methods, which read mCurrentFragment, the single piece of navigation
 * state. Results from the login, filter and payment screens return through onActivityResult, keyed
 * by the request codes below.
 */
package br.com.renlavio.ceo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.controller.ControleAcesso;
import br.com.renlavio.ceo.filtro.controller.FiltroActivityHandler;
import br.com.renlavio.ceo.filtro.controller.FiltroFragmentHandler;
import br.com.renlavio.ceo.filtro.model.Filtro;
import br.com.renlavio.ceo.fragment.BaseConsultaFragment;
import br.com.renlavio.ceo.fragment.BaseFragment;
import br.com.renlavio.ceo.fragment.checkout.CheckoutSinteticoFragment;
import br.com.renlavio.ceo.fragment.contas.ContasSinteticoFragment;
import br.com.renlavio.ceo.fragment.filtros.FiltrosFragment;
import br.com.renlavio.ceo.fragment.ponto.PontoSinteticoFragment;
import br.com.renlavio.ceo.fragment.produtos.ProdutoGrupoSinteticoFragment;
import br.com.renlavio.ceo.fragment.vendas.VendasSinteticoFragment;
import br.com.renlavio.ceo.geral.FuturaCeoUtils;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaBase;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import customcoachmarks.CoachBackgroundView;
import customcoachmarks.CoachMark;
import customcoachmarks.CoachMarksSequence;

import melbeTec.controleterminal.ControleUsoTerminal;
import melbeTec.geral.DadosCliente;
import melbeTec.model.geral.Parametros;
import melbeTec.softlock.SoftLockCallback;
import melbeTec.softlock.SoftLockInteractor;
import melbeTec.softlock.view.SoftLockPaymentActivity;

public class MainActivity extends AppCompatActivity implements BaseFragment.BaseFragmentListener, FiltrosFragment.FiltrosFragmentListener
{

    /**
     * Preference key written by onMenuCreated once the tutorial has been started; while it reads
     * true the tutorial sequence is skipped.
     */
    private static final String SHARED_PREF_TUTORIAL_VENDAS = "tutorial_vendas";
    /**
     * Request codes that onActivityResult uses to tell the login, filter and payment results
     * apart, so each must stay distinct from the others.
     */
    private static final int LOGIN_REQUEST_CODE = 1;
    private static final int FILTRO_REQUEST_CODE = 2;
    /**
     * Extra key that requestLogin sets to true in the bundle it sends to the login screen.
     */
    public static final String LOGOUT_COMMAND = "loggout_command";

    private static final int REQUEST_SOFTLOCK_PAYMENT = 9102;

    /**
     * Reads the system auto-rotate setting, treating a missing value as 0 so the result is false.
     */
    private boolean isAutoRotationEnabled(Context context)
    {
        return (Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1);
    }

    private boolean isLandscapeOrientation(Context context)
    {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Section fragments, replaced with new instances on every loadDados call; navigation shows
     * each one's getCurrentFragment() rather than the field itself.
     */
    private VendasSinteticoFragment mVendasFragment;
    private ContasSinteticoFragment mContasFragment;
    private CheckoutSinteticoFragment mCheckoutFragment;
    private ProdutoGrupoSinteticoFragment mProdutoGrupoFragment;
    private PontoSinteticoFragment mPontoFragment;
    /**
     * Fragment now in the container; null until loadDados first runs, and written only by
     * setFragment.
     */
    private BaseFragment mCurrentFragment;
    private FiltroActivityHandler mFiltroActivityHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the views inflated from the layout pick it
        // up.
        FuturaCeoUtils.setTheme(this);
        setContentView(R.layout.activity_main);

        // init must run before loadDados because loadDados checks menu items on the same
        // navigation views and sets the first fragment.
        init();
        loadDados();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    private void init()
    {
        // The handler asks this activity to launch the filter screen, so its result returns here
        // under FILTRO_REQUEST_CODE and is handed back to the handler.
        mFiltroActivityHandler = new FiltroActivityHandler(new FiltroActivityHandler.Listener()
        {
            @Override
            public void onStartActivityForResult(Intent intent)
            {
                startActivityForResult(intent, FILTRO_REQUEST_CODE);
            }
        });

        NavigationView navigationView = findViewById(R.id.nav_view);

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener()
        {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem)
            {
                // The drawer closes on every tap, including items that turn out to be unhandled.
                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                drawer.closeDrawer(GravityCompat.START);

                // Section items shared with the bottom bar go to the shared handler first. Only
                // items it rejects reach the switch, and unknown ids return false so the item is
                // not shown as selected.
                if (MainActivity.this.onNavigationItemSelected(menuItem))
                    return true;

                switch (menuItem.getItemId())
                {
                    case R.id.navigation_sair:
                        sair();
                        return true;

                    case R.id.navigation_alterar_senha:
                        alterarSenha();
                        return true;

                    default:
                        return false;
                }
            }
        });

        BottomNavigationView navBottom = findViewById(R.id.navigation);
        navBottom.setLabelVisibilityMode(BottomNavigationView.LABEL_VISIBILITY_LABELED);
        // Delegates to the same handler as the drawer, so both menus switch sections identically.
        navBottom.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener()
        {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem)
            {
                return MainActivity.this.onNavigationItemSelected(menuItem);
            }
        });
    }

    /**
     * After logout, requestLogin opens the login screen when ControleAcesso reports no user.
     */
    private void sair()
    {
        ControleAcesso.getInstance().logout();
        requestLogin();
    }

    private void alterarSenha()
    {
        Intent intent = new Intent(this, AlterarSenhaActivity.class);
        startActivity(intent);
    }


    /**
     * Maps the five section ids to their fragments and returns true for them and false for
     * anything else, so the drawer can try its own actions. It relies on loadDados having created
     * the fragment fields first.
     */
    private boolean onNavigationItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        switch (item.getItemId())
        {
            case R.id.navigation_vendas:
                onNavigationItemSelected(itemId, mVendasFragment.getCurrentFragment());
                return true;
            case R.id.navigation_contas:
                onNavigationItemSelected(itemId, mContasFragment.getCurrentFragment());
                return true;
            case R.id.navigation_checkout:
                onNavigationItemSelected(itemId, mCheckoutFragment.getCurrentFragment());
                return true;
            case R.id.navigation_produto:
                onNavigationItemSelected(itemId, mProdutoGrupoFragment.getCurrentFragment());
                return true;
            case R.id.navigation_ponto:
                onNavigationItemSelected(itemId, mPontoFragment.getCurrentFragment());
                return true;
        }

        return false;
    }

    /**
     * Checks the same item in both menus so they stay in sync; each menu must contain itemId,
     * because findItem returns null otherwise. Every section except sales also has its filter
     * panel rebuilt.
     */
    private void onNavigationItemSelected(int itemId, BaseFragment fragment)
    {
        NavigationView nvView = findViewById(R.id.nav_view);
        nvView.getMenu().findItem(itemId).setChecked(true);

        BottomNavigationView bnView = findViewById(R.id.navigation);
        bnView.getMenu().findItem(itemId).setChecked(true);

        setFragment(fragment);

        if(!(fragment instanceof VendasSinteticoFragment))
            initFragmentFiltro();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Login is checked first; the terminal-use check uses the client id from the device
        // parameters, and then the soft-lock check runs.
        requestLogin();

        ControleUsoTerminal controle_uso = new ControleUsoTerminal(getSupportFragmentManager(), Parametros.getInstace().getInstanceDispositivo().getServidor_Id_Cliente(), false);
        controle_uso.validaUsoTerminal();

        validarSoftLockAposLogin();
    }

    /**
     * Guards against overlapping soft-lock checks, since onResume runs every time the activity
     * returns to the foreground. Every callback clears it on the main thread.
     */
    private boolean softLockValidationRunning = false;

    /**
     * Derives the client id from the stored CI preference and returns without checking when the id
     * is zero or negative.
     */
    private void validarSoftLockAposLogin() {
        if (softLockValidationRunning) return;

        String ci = FuturaCeoUtils.getSharedPreferences().getString("usuario_ci", "");
        final int clienteId = FuturaCeoUtils.getClienteIdFromCI(ci);
        if (clienteId <= 0) return;

        softLockValidationRunning = true;
        // The progress view stays up until a callback arrives. runOnUiThread runs the code at once
        // on the main thread, or posts it there from any other thread, so the flag and views are
        // only touched on the main thread.
        onSetProgressVisible(true);

        SoftLockInteractor.validate(clienteId, "SOFTLOCK", "<softlock-password>", false, new SoftLockCallback() {
            @Override
            public void onValid() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        softLockValidationRunning = false;
                        onSetProgressVisible(false);
                    }
                });
            }
            @Override
            public void onBlocked(final String paymentUrl) {
                // The payment address is saved to preferences so onUnavailable can reuse it later.
                // The payment screen then opens with the client id and the same credentials used
                // for the check, and its result returns under REQUEST_SOFTLOCK_PAYMENT.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        softLockValidationRunning = false;
                        onSetProgressVisible(false);
                        FuturaCeoUtils.getSharedPreferences().edit()
                                .putString("softlock_payment_url", paymentUrl).apply();
                        Intent intent = new Intent(MainActivity.this, SoftLockPaymentActivity.class);
                        intent.putExtra("extra_payment_url", paymentUrl);
                        intent.putExtra("extra_cliente_id", clienteId);
                        intent.putExtra("extra_username", "SOFTLOCK");
                        intent.putExtra("extra_password", "<softlock-password>");
                        intent.putExtra("extra_is_dev_build", false);
                        startActivityForResult(intent, REQUEST_SOFTLOCK_PAYMENT);
                    }
                });
            }
            @Override
            public void onUnavailable(String errorMessage) {
                // Fail-open: webserver indispon√≠vel, usar DadosCliente como fonte de verdade
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        softLockValidationRunning = false;
                        onSetProgressVisible(false);
                        // When the client is flagged as delinquent, the payment screen opens with
                        // the cached address, or with a fixed default when none has been cached.
                        if (DadosCliente.isInadimplente()) {
                            String cachedUrl = FuturaCeoUtils.getSharedPreferences()
                                    .getString("softlock_payment_url", "");
                            String paymentUrl = cachedUrl.isEmpty()
                                    ? "https://billing.example/"
                                    : cachedUrl;
                            Intent intent = new Intent(MainActivity.this, SoftLockPaymentActivity.class);
                            intent.putExtra("extra_payment_url", paymentUrl);
                            intent.putExtra("extra_cliente_id", clienteId);
                            intent.putExtra("extra_username", "SOFTLOCK");
                            intent.putExtra("extra_password", "<softlock-password>");
                            intent.putExtra("extra_is_dev_build", false);
                            startActivityForResult(intent, REQUEST_SOFTLOCK_PAYMENT);
                        }
                    }
                });
            }
        });
    }

    /**
     * Steps run in order: an open drawer is closed first; back is ignored while progress is
     * visible; otherwise the fragment may consume it. If there is no fragment or it declines, the
     * task moves to the background instead of finishing this activity.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout layout = findViewById(R.id.drawer_layout);
        if (layout.isDrawerOpen(GravityCompat.START))
            layout.closeDrawer(GravityCompat.START);

        else if (!isProgressVisible())
        {
            if (mCurrentFragment == null || !mCurrentFragment.onBackPressed())
                moveTaskToBack(true);
        }
    }

    /**
     * The current fragment gets the first chance at toolbar items before the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(mCurrentFragment != null && mCurrentFragment.onOptionsItemSelected(item))
            return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only RESULT_OK results act. A login reloads new section fragments, a filter result is
     * forwarded to the handler, and a completed payment clears the delinquency flag so the
     * fallback path stops reopening the payment screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == LOGIN_REQUEST_CODE)
                loadDados();

            else if (requestCode == FILTRO_REQUEST_CODE)
                mFiltroActivityHandler.onActivityResult(data);

            else if (requestCode == REQUEST_SOFTLOCK_PAYMENT)
                DadosCliente.setInadimplente(false);
        }
    }

    /**
     * Fragments ask to show another fragment through this callback.
     */
    @Override
    public void onFragmentSelected(BaseFragment fragment, BaseFragment.FragmentTransition transition)
    {
        setFragment(fragment, transition);
    }


    @Override
    public Activity onGetActivity() {
        return this;
    }

    /**
     * A single progress view serves the whole screen; isProgressVisible reads it back so
     * onBackPressed can block back while it shows.
     */
    @Override
    public void onSetProgressVisible(boolean visible)
    {
        findViewById(R.id.MainActivity_progress).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public boolean isProgressVisible()
    {
        return findViewById(R.id.MainActivity_progress).getVisibility() == View.VISIBLE;
    }

    /**
     * The handler may start the filter activity through the listener set up in init.
     */
    @Override
    public void onAbrirFiltros(BaseConsultaFragment fragment, Filtro filtro)
    {
        mFiltroActivityHandler.abrirFiltro(this, fragment, filtro);
    }

    @Override
    public void onUpdateFiltros(BaseConsultaFragment fragment, Filtro filtro)
    {
        // Rebuilds the filter panel whenever a fragment reports changed filters.
        initFragmentFiltro();
    }

    @Override
    public void onMenuCreated(BaseConsultaFragment fragment, Menu menu)
    {
        // The tutorial runs only while the preference is false. It needs the menu to have at least
        // one item, because the second mark targets the action view of item 0.
        if (!FuturaCeoUtils.getSharedPreferences().getBoolean(SHARED_PREF_TUTORIAL_VENDAS, false))
        {
            // The opening mark joins the sequence with no target view and can be skipped. Marks on
            // the filter, title and subtitle cannot be skipped, and the later marks on sales
            // widgets and the five bottom-bar items can.
            CoachMark mCoachMark = new CoachMark(this, getWindow());
            mCoachMark.configureContentTextAttr(getResources().getString(R.string.inicio_tutorial_1) + "\n" + getResources().getString(R.string.inicio_tutorial_2), Color.WHITE, 20, null, Gravity.NO_GRAVITY).configureMaskAttr(Color.TRANSPARENT, 180).setAllowSkipCoachMark(true).setAllowChangeOnBackgroundTouch(true);
            new CoachMarksSequence(this)
                    .addToSequence(mCoachMark, null, null)
                    .addToSequence(new CoachMark(this, getWindow()).configureContentTextAttr(getResources().getString(R.string.tutorial_filtro), Color.WHITE, 20, null, Gravity.NO_GRAVITY).configureMaskAttr(Color.TRANSPARENT, 180).setAllowSkipCoachMark(false).addCutoutSpacing(0).setAllowChangeOnBackgroundTouch(true), menu.getItem(0).getActionView(), CoachBackgroundView.CutoutShape.RECTANGLE)
                    .addToSequence(new CoachMark(this, getWindow()).configureContentTextAttr(getResources().getString(R.string.tutorial_ident_relatorio), Color.WHITE, 20, null, Gravity.NO_GRAVITY).configureMaskAttr(Color.TRANSPARENT, 180).setAllowSkipCoachMark(false).addCutoutSpacing(0).setAllowChangeOnBackgroundTouch(true), findViewById(R.id.ToolbarTitle_tvTitulo), CoachBackgroundView.CutoutShape.RECTANGLE)
                    .addToSequence(new CoachMark(this, getWindow()).configureContentTextAttr(getResources().getString(R.string.tutorial_periodo), Color.WHITE, 20, null, Gravity.NO_GRAVITY).configureMaskAttr(Color.TRANSPARENT, 180).setAllowSkipCoachMark(false).addCutoutSpacing(0).setAllowChangeOnBackgroundTouch(true), findViewById(R.id.ToolbarTitle_tvSubtitulo), CoachBackgroundView.CutoutShape.RECTANGLE)
                    .addToSequence(new CoachMark(this, getWindow()).configureContentTextAttr(getResources().getString(R.string.tutorial_opcoes_visual), Color.WHITE, 20, null, Gravity.NO_GRAVITY).configureMaskAttr(Color.TRANSPARENT, 180).setAllowSkipCoachMark(true).addCutoutSpacing(0).setAllowChangeOnBackgroundTouch(true), findViewById(R.id.VendasSinteticoFrag_tabLayout), CoachBackgroundView.CutoutShape.RECTANGLE)
                    .addToSequence(new CoachMark(this, getWindow()).configureContentTextAttr(getResources().getString(R.string.tutorial_graficos_vendas), Color.WHITE, 20, null, Gravity.NO_GRAVITY).configureMaskAttr(Color.TRANSPARENT, 180).setAllowSkipCoachMark(true).addCutoutSpacing(0).setAllowChangeOnBackgroundTouch(true), findViewById(R.id.VendasSinteticoFrag_chartVendas), CoachBackgroundView.CutoutShape.RECTANGLE)
                    .addToSequence(new CoachMark(this, getWindow()).configureContentTextAttr(getResources().getString(R.string.tutorial_total_vendas), Color.WHITE, 20, null, Gravity.NO_GRAVITY).configureMaskAttr(Color.TRANSPARENT, 180).setAllowSkipCoachMark(true).addCutoutSpacing(0).setContentLabelDirection(CoachMark.Direction.BOTTOM_CENTER).setAllowChangeOnBackgroundTouch(true), findViewById(R.id.VendasSinteticoFrag_Framecard), CoachBackgroundView.CutoutShape.RECTANGLE)
                    .addToSequence(new CoachMark(this, getWindow()).configureContentTextAttr(getResources().getString(R.string.tutorial_pedidos), Color.WHITE, 20, null, Gravity.NO_GRAVITY).configureMaskAttr(Color.TRANSPARENT, 180).setAllowSkipCoachMark(true).addCutoutSpacing(0).setAllowChangeOnBackgroundTouch(true), findViewById(R.id.VendasSinteticoFrag_tvVerPedidos), CoachBackgroundView.CutoutShape.RECTANGLE)
                    .addToSequence(new CoachMark(this, getWindow()).configureContentTextAttr(getResources().getString(R.string.tutorial_totalpedido), Color.WHITE, 20, null, Gravity.NO_GRAVITY).configureMaskAttr(Color.TRANSPARENT, 180).setAllowSkipCoachMark(true).addCutoutSpacing(0).setAllowChangeOnBackgroundTouch(true), findViewById(R.id.VendasSinteticoFrag_TotalDePedidos), CoachBackgroundView.CutoutShape.CIRCLE)
                    .addToSequence(new CoachMark(this, getWindow()).configureContentTextAttr(getResources().getString(R.string.tutorial_valormedio), Color.WHITE, 20, null, Gravity.NO_GRAVITY).configureMaskAttr(Color.TRANSPARENT, 180).setAllowSkipCoachMark(true).addCutoutSpacing(0).setAllowChangeOnBackgroundTouch(true), findViewById(R.id.VendasSinteticoFrag_TicketMedio), CoachBackgroundView.CutoutShape.CIRCLE)
                    .addToSequence(new CoachMark(this, getWindow()).configureContentTextAttr(getResources().getString(R.string.tutorial_pedidoscancelados), Color.WHITE, 20, null, Gravity.NO_GRAVITY).configureMaskAttr(Color.TRANSPARENT, 180).setAllowSkipCoachMark(true).addCutoutSpacing(0).setAllowChangeOnBackgroundTouch(true), findViewById(R.id.VendasSinteticoFrag_TotalDePedidosCancelados), CoachBackgroundView.CutoutShape.CIRCLE)
                    .addToSequence(new CoachMark(this, getWindow()).configureContentTextAttr(getResources().getString(R.string.tutorial_infovendas), Color.WHITE, 20, null, Gravity.NO_GRAVITY).configureMaskAttr(Color.TRANSPARENT, 180).setAllowSkipCoachMark(true).addCutoutSpacing(0).setAllowChangeOnBackgroundTouch(true), findViewById(R.id.navigation_vendas), CoachBackgroundView.CutoutShape.CIRCLE)
                    .addToSequence(new CoachMark(this, getWindow()).configureContentTextAttr(getResources().getString(R.string.tutorial_infoprodutos), Color.WHITE, 20, null, Gravity.NO_GRAVITY).configureMaskAttr(Color.TRANSPARENT, 180).setAllowSkipCoachMark(true).addCutoutSpacing(0).setAllowChangeOnBackgroundTouch(true), findViewById(R.id.navigation_produto), CoachBackgroundView.CutoutShape.CIRCLE)
                    .addToSequence(new CoachMark(this, getWindow()).configureContentTextAttr(getResources().getString(R.string.tutorial_infocontas), Color.WHITE, 20, null, Gravity.NO_GRAVITY).configureMaskAttr(Color.TRANSPARENT, 180).setAllowSkipCoachMark(true).addCutoutSpacing(0).setAllowChangeOnBackgroundTouch(true), findViewById(R.id.navigation_contas), CoachBackgroundView.CutoutShape.CIRCLE)
                    .addToSequence(new CoachMark(this, getWindow()).configureContentTextAttr(getResources().getString(R.string.tutorial_infocheckouts), Color.WHITE, 20, null, Gravity.NO_GRAVITY).configureMaskAttr(Color.TRANSPARENT, 180).setAllowSkipCoachMark(true).addCutoutSpacing(0).setAllowChangeOnBackgroundTouch(true), findViewById(R.id.navigation_checkout), CoachBackgroundView.CutoutShape.CIRCLE)
                    .addToSequence(new CoachMark(this, getWindow()).configureContentTextAttr(getResources().getString(R.string.tutorial_infopontos), Color.WHITE, 20, null, Gravity.NO_GRAVITY).configureMaskAttr(Color.TRANSPARENT, 180).setAllowSkipCoachMark(true).addCutoutSpacing(0).setAllowChangeOnBackgroundTouch(true), findViewById(R.id.navigation_ponto), CoachBackgroundView.CutoutShape.CIRCLE)
                    .start();
            // The flag is saved right after start(), so the tutorial counts as seen even if the
            // user skips or leaves it part way.
            FuturaCeoUtils.getSharedPreferences().edit().putBoolean(SHARED_PREF_TUTORIAL_VENDAS, true).apply();
        }
    }

    /**
     * Uses the default transition for plain navigation.
     */
    private void setFragment(BaseFragment fragment)
    {
        setFragment(fragment, BaseFragment.FragmentTransition.DEFAULT);
    }

    /**
     * When the requested fragment is already current, for example on a second tap of the active
     * tab, it switches to that fragment's root consulta fragment if one exists and differs. The
     * recursion then takes the replace path, because the root differs from the current fragment.
     * When the root is null or is the fragment itself, nothing changes.
     */
    private void setFragment(BaseFragment fragment, BaseFragment.FragmentTransition transitionType)
    {
        if(mCurrentFragment == fragment)
        {
            BaseConsultaFragment rootFragment = mCurrentFragment.getRootConsultaFragment();
            if (rootFragment != null && rootFragment != fragment)
                setFragment(rootFragment, transitionType);

            return;
        }

        mCurrentFragment = fragment;
        // The listener is set before the transaction, so the fragment has its callback target once
        // it attaches. commit() schedules the replace, and it is not applied immediately.
        mCurrentFragment.setListener(this);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    public void initFragmentFiltro()
    {
        // Does nothing when no fragment with that id is in the layout. The display flags are set
        // before init() so init reads them, giving a clear icon instead of a clear button and no
        // close icon.
        FiltrosFragment filtrosFragment = (FiltrosFragment) getSupportFragmentManager().findFragmentById(R.id.filtrosFragment);
        if (filtrosFragment != null)
        {
            filtrosFragment.mostraBtnLimpar = false;
            filtrosFragment.mostraIconLimpar = true;
            filtrosFragment.mostraIconFechar = false;
            filtrosFragment.init();
        }
    }

    /**
     * With no logged-in user, opens the login screen with the logout flag set and finishes this
     * activity, removing it from the back stack.
     */
    private void requestLogin()
    {
        if(ControleAcesso.getInstance().getUsuario() == null)
        {
            Intent intent = new Intent(this, LoginActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean(LOGOUT_COMMAND, true);

            intent.putExtras(bundle);
            MainActivity.this.startActivityForResult(intent, LOGIN_REQUEST_CODE);
            MainActivity.this.finish();
        }
    }

    /**
     * New fragment instances on every call mean each section starts with fresh state after a
     * login. Sales is then shown through the same path the menus use, so it is also checked in
     * both menus.
     */
    private void loadDados()
    {
        mVendasFragment = new VendasSinteticoFragment();
        mContasFragment = new ContasSinteticoFragment();
        mCheckoutFragment = new CheckoutSinteticoFragment();
        mProdutoGrupoFragment = new ProdutoGrupoSinteticoFragment();
        mPontoFragment = new PontoSinteticoFragment();

        onNavigationItemSelected(R.id.navigation_vendas, mVendasFragment);
    }

    @Override
    public Filtro getFiltro()
    {
        try
        {
            // A null current fragment, or any failure while building the filter (checked
            // exceptions included), is wrapped in a RuntimeException so the interface method needs
            // no throws clause.
            BaseConsultaFragment fragment = mCurrentFragment.getRootConsultaFragment();
            return fragment.getConsultaController().buildFiltro();
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setConsulta(ConsultaBase consulta)
    {
        // The consulta is applied to the root consulta fragment of the current section, not
        // necessarily to the fragment on screen.
        BaseConsultaFragment fragment = mCurrentFragment.getRootConsultaFragment();
        fragment.setConsulta(consulta);
    }

    @Override
    public boolean shouldEnableFragment()
    {
        // Casts the current fragment directly, so it must be a BaseConsultaFragment or a
        // ClassCastException is thrown.
        return ((BaseConsultaFragment)mCurrentFragment).shouldCreateFiltrosMenu();
    }

    @Override
    public int getFiltrosCount()
    {
        // The root consulta fragment must also implement FiltroFragmentHandler.Listener; it
        // supplies the number of filters changed from their defaults.
        BaseConsultaFragment  fragment = mCurrentFragment.getRootConsultaFragment();
        return ((FiltroFragmentHandler.Listener)fragment).getFiltrosAlteradosCount();
    }
}
