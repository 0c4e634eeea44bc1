package br.com.renlavio.ceo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): plays the host's part only. It launches the manifest's launcher
 * activity under Robolectric with the app's Application, lets the splash delay pass, starts each
 * activity the app asks for, then prints the activity showing and its visible texts and writes
 * target/inicio.png. Run with: mvn -o test -Dtest=Inicio
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Inicio {

    @Test
    public void iniciar() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Telas.app().getPackageName());
        // The first launcher activity of the app's package; an app without one fails here.
        ResolveInfo info = Telas.app().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        // Names the component, as the launcher's own Intent would.
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity atual = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();

        // Three seconds of main looper time let the splash delay pass, so the next activity has
        // been asked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent proxima;
        // Follows each activity the current one started, giving each the same three seconds, until
        // none starts another.
        while ((proxima = shadowOf(atual).getNextStartedActivity()) != null) {
            atual = Robolectric.buildActivity(Class.forName(proxima.getComponent().getClassName()).asSubclass(Activity.class), proxima).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }

        System.out.println("Tela: " + atual.getClass().getName());
        imprimirTextos(atual.getWindow().getDecorView());
        Telas.salvar(atual, "../inicio");
    }

    /** Prints the visible texts under the view, one per line. */
    public static void imprimirTextos(View view) {
        // A hidden or gone view hides its whole subtree, so none of its texts are printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                imprimirTextos(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
