package br.com.renlavio.ceo;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import br.com.renlavio.ceo.activity.FirstTimeUserActivity;
import br.com.renlavio.ceo.activity.LoginActivity;
import br.com.renlavio.ceo.activity.MainActivity;
import br.com.renlavio.ceo.activity.SplashScreenActivity;
import br.com.renlavio.ceo.controller.ConsultaThreadExecutor;
import br.com.renlavio.ceo.controller.ControleAcesso;
import br.com.renlavio.ceo.fragment.vendas.VendasSinteticoFragment;
import br.com.renlavio.ceo.geral.FuturaCeoUtils;
import br.com.renlavio.ceo.lib.core.ConsultaLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers: waiting for background work, following started activities, saving screens. */
public final class Telas {

    /**
     * The sample account. entrar() logs in with it, and other tests put it into ControleAcesso
     * directly.
     */
    public static final String USUARIO = "DEMO";
    public static final String SENHA = "1234";

    private Telas() {
    }

    /**
     * Clears the app's singletons after a test, so that the next test's app starts as a fresh process
     * would: first lets the test's background work (logins, queries, the preload) end, so that none
     * of it reaches the next test's app.
     */
    public static void novoProcesso() throws Exception {
        // This must come first. Work still running could otherwise use these singletons while or
        // after they are cleared, or finish inside the next test.
        emSegundoPlano(false);
        // Each of these classes must keep a static field named sInstance. A rename makes
        // getDeclaredField throw NoSuchFieldException, and every tearDown that calls this fails.
        for (Class<?> c : new Class<?>[] {ControleAcesso.class, ConsultaLoader.class,
                br.com.renlavio.ceo.lib.core.ConsultaFieldCompat.class,
                ConsultaThreadExecutor.class}) {
            Field f = c.getDeclaredField("sInstance");
            f.setAccessible(true);
            // The null target sets the static field itself.
            f.set(null, null);
        }
    }

    /**
     * Waits until the background pools (queries, logins, the preload) have no work left; with
     * {@code principal}, also runs what each piece of work hands to the main thread, and what that starts.
     */
    private static void emSegundoPlano(boolean principal) throws Exception {
        Field f = ConsultaThreadExecutor.class.getDeclaredField("mThreadPoolExecutor");
        f.setAccessible(true);
        // Reads the executor's private pool by reflection, so a renamed field throws here.
        ThreadPoolExecutor preCarga = (ThreadPoolExecutor) f.get(ConsultaThreadExecutor.getInstance());
        ThreadPoolExecutor tarefas = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // One minute in all. On timeout the loop just ends without failing, and the caller goes
        // on.
        long fim = System.currentTimeMillis() + 60000;
        int parado = 0;   // a task just handed to a new thread is briefly neither active nor queued: look twice
        while (parado < 2 && System.currentTimeMillis() < fim) {
            if (principal) {
                // Runs the main queue before checking the pools, so that results posted by
                // finished tasks can start their follow-up work first.
                shadowOf(Looper.getMainLooper()).idle();
            }
            boolean ocioso = preCarga.getActiveCount() == 0 && preCarga.getQueue().isEmpty()
                    && tarefas.getActiveCount() == 0 && tarefas.getQueue().isEmpty()
                    && (!principal || shadowOf(Looper.getMainLooper()).isIdle());
            // Idle must hold on two consecutive polls, 50 ms apart. Any busy poll starts the count
            // over.
            parado = ocioso ? parado + 1 : 0;
            Thread.sleep(50);
        }
    }

    /**
     * Runs the main looper and lets background threads work until the condition holds; then lets the
     * work still under way end, so that no result reaches a screen that the test's next step replaces.
     */
    public static void esperar(BooleanSupplier condicao) {
        // After 60 s the test fails, and the message shows the latest toast to help tell why.
        long fim = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < fim) {
            // The condition is checked only after the main looper has run, so results posted from
            // background threads are already applied.
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.getAsBoolean()) {
                try {
                    // Waits for the rest of the work only once the condition holds. Checked
                    // exceptions are wrapped because this method declares none.
                    emSegundoPlano(true);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return;
            }
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condição não atingida em 60 s; último toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** The next activity the given one started, or null. */
    public static Intent proxima(Activity activity) {
        return shadowOf(activity).peekNextStartedActivity();
    }

    /**
     * Waits until the activity starts another one of the given class, then builds it. Screens it
     * started before, which the test does not follow, are passed over: the billing check's payment
     * screen (every sample client is unpaid) opens whenever its answer comes.
     */
    public static <T extends Activity> T seguir(Activity origem, Class<T> classe) {
        esperar(() -> {
            Intent i;
            // Drops started intents of other classes until the wanted one is at the head. Without
            // this, an earlier payment screen would block the match until the timeout.
            while ((i = proxima(origem)) != null && !i.getComponent().getClassName().equals(classe.getName())) {
                shadowOf(origem).getNextStartedActivity();
            }
            return i != null;
        });
        // Takes the matched intent: esperar returned only once it was at the head of the queue.
        Intent intent = shadowOf(origem).getNextStartedActivity();
        // setup() runs create, start and resume, so the returned activity is resumed and visible.
        ActivityController<T> c = Robolectric.buildActivity(classe, intent).setup();
        return c.get();
    }

    /** Marks every first-run tutorial as seen, so that no coach mark covers the screens. */
    public static void tutoriaisVistos() {
        for (String tutorial : new String[] {"vendas", "produtos", "contas", "checkout", "ponto"}) {
            // commit() writes synchronously, so the flags are stored before the first screen is
            // built.
            FuturaCeoUtils.getSharedPreferences().edit().putBoolean("tutorial_" + tutorial, true).commit();
        }
    }

    /**
     * From the launcher, as a user with no saved account: the splash, the first-time screen, the
     * login form with the given user; returns the MainActivity the login opens.
     */
    public static MainActivity entrar(String usuario, String senha) {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Advances the main looper's clock so that work the splash posted with a delay runs before
        // seguir looks for the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        FirstTimeUserActivity primeiro = seguir(splash, FirstTimeUserActivity.class);
        primeiro.findViewById(R.id.FirstTimeUserActivity_btnLogin).performClick();
        LoginActivity login = seguir(primeiro, LoginActivity.class);
        ((EditText) login.findViewById(R.id.LoginActivity_edUsuario)).setText(usuario);
        ((EditText) login.findViewById(R.id.LoginActivity_edSenha)).setText(senha);
        login.findViewById(R.id.LoginActivity_btnLogin).performClick();
        return seguir(login, MainActivity.class);
    }

    /**
     * As the sample user with every tutorial seen: from the launcher to MainActivity, waiting until
     * the sales summary it opens with has loaded.
     */
    public static MainActivity entrar() {
        tutoriaisVistos();
        MainActivity main = entrar(USUARIO, SENHA);
        // Ready only when the progress is hidden, the container holds the sales summary and the
        // total is shown as money. Before that, the text need not start with R$.
        esperar(() -> !main.isProgressVisible()
                && main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof VendasSinteticoFragment
                && ((TextView) main.findViewById(R.id.VendasSinteticoFrag_tvTotalVendas)).getText().toString().startsWith("R$"));
        return main;
    }

    /** Draws the activity's window to target/telas/NOME.png. */
    public static void salvar(Activity activity, String nome) throws Exception {
        salvar(activity.getWindow().getDecorView(), nome);
    }

    /** Draws the view (a window's decor view) to target/telas/NOME.png. */
    public static void salvar(View root, String nome) throws Exception {
        // Runs pending posts first so the picture matches the screen. Bitmap.createBitmap throws
        // if the view has zero width or height.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        gravar(b, nome);
    }

    /** Writes the picture to target/telas/NOME.png. */
    public static void gravar(Bitmap b, String nome) throws Exception {
        File dir = new File("target/telas");
        // The result is ignored, so an existing folder is fine. The path is relative to the
        // working directory.
        dir.mkdirs();
        try (FileOutputStream o = new FileOutputStream(new File(dir, nome + ".png"))) {
            // PNG is lossless and ignores the quality argument.
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
