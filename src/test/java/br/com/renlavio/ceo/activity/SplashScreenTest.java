/*
 * Exercises automatic login from the splash screen: a cached user with one saved account goes
 * straight to the sales summary, while a cached user with a wrong password stays on the splash
 * with the error. Each test first writes what an earlier run would leave, then builds the splash
 * and advances the main looper by 2000 ms for it to act.
 */
package br.com.renlavio.ceo.activity;

import android.os.Looper;
import android.view.View;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.Telas;
import br.com.renlavio.ceo.controller.ControleAcesso;
import br.com.renlavio.ceo.geral.FuturaCeoUtils;
import br.com.renlavio.ceo.geral.LoginSaved;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SplashScreenTest {

    @After
    public void tearDown() throws Exception {
        Telas.novoProcesso();
    }

    @Test
    public void usuarioEmCacheComUmaContaEntraSozinho() throws Exception {
        deixarDeUmaExecucaoAnterior(Telas.USUARIO, Telas.SENHA);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Telas.salvar(splash, "splash");
        // Moves the looper clock on by 2000 ms so what the splash posted within that delay runs
        // now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));

        MainActivity main = Telas.seguir(splash, MainActivity.class);
        LoginTest.esperarVendas(main);
        Telas.salvar(main, "main_splash");
        assertTrue(splash.isFinishing());
    }

    @Test
    public void loginAutomaticoQueFalhaFicaNoSplashComAMensagem() throws Exception {
        deixarDeUmaExecucaoAnterior(Telas.USUARIO, "ERRADA");
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));

        // The login answer arrives after the delay, so the toast is awaited; no next screen, no
        // finishing, a hidden progress view and an emptied user cache then show the failure was
        // handled on the splash.
        Telas.esperar(() -> ShadowToast.getLatestToast() != null);
        Telas.salvar(splash, "splash_erro");
        assertEquals("Usuário ou senha incorreto.", ShadowToast.getTextOfLatestToast());
        assertNull(Telas.proxima(splash));
        assertFalse(splash.isFinishing());
        assertEquals(View.GONE, splash.findViewById(R.id.SplashScreenActivity_progress).getVisibility());
        assertFalse(ControleAcesso.getInstance().hasUsuarioEmCache());
    }

    /** The user cache and the one saved account that a login in an earlier run leaves behind. */
    private static void deixarDeUmaExecucaoAnterior(String usuario, String senha) throws Exception {
        // commit writes the preferences synchronously, so they are in place before the splash is
        // built.
        FuturaCeoUtils.getSharedPreferences().edit()
                .putString("usuario_nome", usuario).putString("usuario_senha", senha).commit();
        // The same user and password are also saved as an account, giving exactly one saved
        // account.
        LoginSaved.addLogin(usuario, senha, "");
    }
}
