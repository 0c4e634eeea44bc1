/*
 * Counts coach-mark views on the main window to check that the main screen and each of the four
 * summaries show their tutorial once. It also checks that none shows after logging out and back in
 * with the saved account. sequencias does the counting, and the test walks the tabs in ABAS order,
 * so the expected counts depend on that order.
 */
package br.com.renlavio.ceo.activity;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.Telas;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import customcoachmarks.CoachBackgroundView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The coach marks of the main screen and of each summary show on first use only. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TutorialTest {

    /**
     * The count expected after tab i is 2 + i, so reordering this array or adding a tab changes
     * the numbers.
     */
    private static final int[] ABAS = {R.id.navigation_produto, R.id.navigation_contas, R.id.navigation_checkout, R.id.navigation_ponto};

    @After
    public void tearDown() throws Exception {
        Telas.novoProcesso();
    }

    /** Coach-mark sequences showing now (each puts its view over the window until it ends). */
    private static int sequencias(Activity activity) {
        // Idles the main looper first so coach marks queued by a tab change are attached before
        // counting; only direct children of the decor view are looked at.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int n = 0;
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof CoachBackgroundView) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void cadaTutorialApareceSoNaPrimeiraVez() throws Exception {
        MainActivity main = Telas.entrar(Telas.USUARIO, Telas.SENHA);
        Telas.esperar(() -> main.findViewById(R.id.VendasSinteticoFrag_tvTotalVendas) != null);
        // Sequences are not dismissed here, so they pile up: 1 for the main screen, then 2 after
        // the first tab and 5 after the fourth.
        assertEquals(1, sequencias(main));
        BottomNavigationView navegacao = main.findViewById(R.id.navigation);
        for (int i = 0; i < ABAS.length; i++) {
            navegacao.setSelectedItemId(ABAS[i]);
            assertEquals(2 + i, sequencias(main));
            if (ABAS[i] == R.id.navigation_produto) {
                Telas.salvar(main, "tutorial_produtos");
            }
        }

        // logout, log in again with the saved account: none comes back
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.navigation_sair, 0);
        LoginActivity contas = Telas.seguir(main, LoginActivity.class);
        RecyclerView rv = contas.findViewById(R.id.LoginActivity_rvAccounts);
        // Row 0 is the saved account, so this logs in again without typing.
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        MainActivity main2 = Telas.seguir(contas, MainActivity.class);
        Telas.esperar(() -> main2.findViewById(R.id.VendasSinteticoFrag_tvTotalVendas) != null);
        // The same user on the same screens again gets no sequence at all, on the main screen or
        // on any tab.
        assertEquals(0, sequencias(main2));
        BottomNavigationView navegacao2 = main2.findViewById(R.id.navigation);
        for (int aba : ABAS) {
            navegacao2.setSelectedItemId(aba);
            assertEquals(0, sequencias(main2));
        }
        Telas.salvar(main2, "tutorial_segunda_vez_ponto");
    }
}
