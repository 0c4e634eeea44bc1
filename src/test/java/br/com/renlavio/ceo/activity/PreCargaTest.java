/*
 * Checks that after login the preload of the FULL query set leaves each of those queries cached
 * for the logged-in user. It then opens the other four summaries from the bottom navigation and
 * requires each to show data with the progress view hidden. preCargaEmCache is the polling
 * condition, and the loop pairs each tab with a text view of its summary.
 */
package br.com.renlavio.ceo.activity;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.Telas;
import br.com.renlavio.ceo.controller.ControleAcesso;
import br.com.renlavio.ceo.lib.core.ConsultaLoader;
import br.com.renlavio.ceo.lib.geral.ConsultasPadrao;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaBase;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** After login the FULL preload fills ConsultaLoader's cache, so the other summaries open without a request. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PreCargaTest {

    @After
    public void tearDown() throws Exception {
        Telas.novoProcesso();
    }

    /**
     * Builds a query for each FULL query with the current user and returns false at the first one
     * without a cached result; an empty query list counts as all cached.
     */
    private static boolean preCargaEmCache() {
        for (ConsultaBase c : ConsultasPadrao.getConsultas(ConsultasPadrao.ConsultaPadraoTipo.FULL)) {
            if (!ConsultaLoader.getInstance().createQueryBuilder(c, ControleAcesso.getInstance().getUsuario()).hasCachedResult()) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void resumosAbertosDepoisDoLoginRespondemDoCache() throws Exception {
        // tutorials already seen, so their marks do not cover the screens
        Telas.tutoriaisVistos();
        MainActivity main = Telas.entrar(Telas.USUARIO, Telas.SENHA);
        View progresso = main.findViewById(R.id.MainActivity_progress);
        // Waits for both the full cache and the hidden progress view, so the loop starts from a
        // settled screen.
        Telas.esperar(() -> preCargaEmCache() && progresso.getVisibility() == View.GONE);

        // a summary that had to ask the server would show the progress view from the moment it opens
        int[][] resumos = {
                {R.id.navigation_produto, R.id.ProdutoGrupoSinteticoFrag_tvTotalProdutoGrupo},
                {R.id.navigation_contas, R.id.ContasSinteticoFrag_tvReceberTotal},
                {R.id.navigation_checkout, R.id.CheckoutSinteticoFrag_tvQuantidadeCaixas},
                {R.id.navigation_ponto, R.id.PontoSinteticoFrag_tvTotalColaboradores}};
        BottomNavigationView navegacao = main.findViewById(R.id.navigation);
        for (int[] resumo : resumos) {
            navegacao.setSelectedItemId(resumo[0]);
            // Idling the main looper runs the fragment switch queued by the tab change; a hidden
            // progress view together with a non-empty text then means the data was there on
            // arrival.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.GONE, progresso.getVisibility());
            assertFalse(((TextView) main.findViewById(resumo[1])).getText().toString().isEmpty());
            if (resumo[0] == R.id.navigation_contas) {
                Telas.salvar(main, "precarga_contas");
            }
        }
    }
}
