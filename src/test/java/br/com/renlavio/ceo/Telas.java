package br.com.renlavio.ceo;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import br.com.renlavio.ceo.controller.ControleAcesso;
import br.com.renlavio.ceo.lib.core.ConsultaLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers: waiting for background work, following started activities, saving screens. */
public final class Telas {

    public static final String USUARIO = "DEMO";
    public static final String SENHA = "1234";

    private Telas() {
    }

    /** Clears the app's singletons after a test, so that the next test's app starts as a fresh process would. */
    public static void novoProcesso() throws Exception {
        for (Class<?> c : new Class<?>[] {ControleAcesso.class, ConsultaLoader.class,
                br.com.renlavio.ceo.lib.core.ConsultaFieldCompat.class,
                br.com.renlavio.ceo.controller.ConsultaThreadExecutor.class}) {
            Field f = c.getDeclaredField("sInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Runs the main looper and lets background threads work until the condition holds. */
    public static void esperar(BooleanSupplier condicao) {
        long fim = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < fim) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.getAsBoolean()) {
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

    /** Waits until the activity starts another one of the given class, then builds it. */
    public static <T extends Activity> T seguir(Activity origem, Class<T> classe) {
        esperar(() -> {
            Intent i = proxima(origem);
            return i != null && i.getComponent().getClassName().equals(classe.getName());
        });
        Intent intent = shadowOf(origem).getNextStartedActivity();
        ActivityController<T> c = Robolectric.buildActivity(classe, intent).setup();
        return c.get();
    }

    /** Draws the activity's window to target/telas/NOME.png. */
    public static void salvar(Activity activity, String nome) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        File dir = new File("target/telas");
        dir.mkdirs();
        try (FileOutputStream o = new FileOutputStream(new File(dir, nome + ".png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
