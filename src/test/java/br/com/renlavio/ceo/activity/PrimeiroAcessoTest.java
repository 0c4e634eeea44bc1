/*
 * With no saved account, the splash screen leads to the first-use screen, and its login button
 * leads to the login form; each step is followed with Telas.seguir.
 */
package br.com.renlavio.ceo.activity;

import android.os.Looper;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.Telas;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrimeiroAcessoTest {

    @After
    public void tearDown() throws Exception {
        Telas.novoProcesso();
    }

    @Test
    public void semContaSalvaOSplashLevaAoPrimeiroAcessoEDepoisAoLogin() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Advances the main looper's clock by two seconds so what the splash posted within that
        // delay runs without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        FirstTimeUserActivity primeiro = Telas.seguir(splash, FirstTimeUserActivity.class);
        primeiro.findViewById(R.id.FirstTimeUserActivity_btnLogin).performClick();

        LoginActivity login = Telas.seguir(primeiro, LoginActivity.class);
        assertTrue(login.findViewById(R.id.LoginActivity_btnLogin).isShown());
    }
}
