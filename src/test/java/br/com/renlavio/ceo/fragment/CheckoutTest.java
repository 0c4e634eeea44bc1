/*
 * Drives the checkout summary and its lists through MainActivity, using helpers statically
 * imported from Relatorios to click, read texts, find rows and let the screen settle. The first
 * test checks the summary totals and chart, the open and closed register lists, the full list and
 * one closed register's detail. The second checks the difference text of an open register and of
 * one closed with a shortage. Each list or detail is opened by a click from the summary and left
 * with Back followed by ocioso.
 */
package br.com.renlavio.ceo.fragment;

import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.Telas;
import br.com.renlavio.ceo.activity.MainActivity;
import br.com.renlavio.ceo.chart.CheckoutPieChart;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static br.com.renlavio.ceo.fragment.Relatorios.*;
import static org.junit.Assert.assertEquals;

/** Checkout: summary, cash register list (all, open, closed), a register's movement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CheckoutTest {

    @After
    public void tearDown() throws Exception {
        Telas.novoProcesso();
    }

    @Test
    public void resumoListaEDetalhe() throws Exception {
        MainActivity main = Telas.entrar();
        clicar(main, main.findViewById(R.id.navigation_checkout));

        // today: terminals 1 and 11 still open, 2 and 21 closed; sales paid by four payment types
        assertEquals("R$ 291.91", texto(main, R.id.CheckoutSinteticoFrag_tvTotalVendas));
        // Four registers split into two open and two closed, so the two counts add up to the
        // total.
        assertEquals("4", texto(main, R.id.CheckoutSinteticoFrag_tvQuantidadeCaixas));
        assertEquals("2", texto(main, R.id.CheckoutSinteticoFrag_tvQuantidadeCaixasAbertos));
        assertEquals("2", texto(main, R.id.CheckoutSinteticoFrag_tvQuantidadeCaixasFechados));
        CheckoutPieChart pizza = main.findViewById(R.id.CheckoutSinteticoFrag_chartPagamentos);
        // The pie chart's first data set holds one entry per payment type.
        assertEquals(4, pizza.getData().getDataSetByIndex(0).getEntryCount());
        Telas.salvar(main, "checkout_resumo");
        ((AppBarLayout) main.findViewById(R.id.app_bar)).setExpanded(false, false);
        // With the app bar collapsed, the company list below it comes into view; it has three
        // companies.
        assertEquals(3, lista(main, R.id.CheckoutSinteticoFrag_rvItens).getAdapter().getItemCount());
        Telas.salvar(main, "checkout_resumo_empresas");

        clicar(main, main.findViewById(R.id.CheckoutSinteticoFrag_lyQuantidadeCaixasAbertos));
        // Tapping the open count filters the list to the two open registers, and each row needs
        // both the status text and the matching status color.
        assertCaixas(main, 2, "Aberto", R.color.caixaStatusAberto);
        Telas.salvar(main, "checkout_lista_abertos");
        // Back returns to the summary, and ocioso lets it settle before the next card is clicked.
        main.onBackPressed();
        ocioso(main);
        clicar(main, main.findViewById(R.id.CheckoutSinteticoFrag_lyQuantidadeCaixasFechados));
        assertCaixas(main, 2, "Fechado", R.color.caixaStatusFechado);
        Telas.salvar(main, "checkout_lista_fechados");
        main.onBackPressed();
        ocioso(main);

        clicar(main, main.findViewById(R.id.CheckoutSinteticoFrag_cvTotal));
        RecyclerView rv = lista(main, R.id.CheckoutAnaliticoFrag_rvItens);
        // The full list's first row is a header whose register count and total match the summary's
        // four registers and R$ 291.91.
        assertEquals(4, rv.getAdapter().getItemCount());
        assertEquals("4 caixas", texto(linha(rv, 0), R.id.CheckoutAnaliticoItemHeader_tvQtdCaixas));
        assertEquals("R$ 291.91", texto(linha(rv, 0), R.id.CheckoutAnaliticoItemHeader_tvTotalCaixas));
        Telas.salvar(main, "checkout_lista");

        // The detail of closed register #2 names its company, its status and its own total, and
        // its movements end with no difference.
        clicar(main, caixa(rv, "#2", "Fechado").findViewById(R.id.CheckoutAnaliticoItem_lyContent));
        assertEquals("#1 Loja Centro", texto(main, R.id.CheckoutDetalheCabecalho_tvEmpresa));
        assertEquals("Fechado", texto(main, R.id.CheckoutDetalheCabecalho_tvStatus));
        assertEquals("R$ 69.50", texto(main, R.id.CheckoutDetalheCabecalho_tvTotalVendas));
        Telas.salvar(main, "checkout_detalhe");
        // rolarAte brings each section into view before the screen is saved.
        rolarAte(main.findViewById(R.id.CheckoutDetalheVendas_rvItems));
        Telas.salvar(main, "checkout_detalhe_vendas");
        rolarAte(main.findViewById(R.id.CheckoutDetalheSangrias_rvItems));
        assertEquals("Caixa fechado sem diferença.", texto(main, R.id.CheckoutDetalheDiferenca_tvDescricao));
        Telas.salvar(main, "checkout_detalhe_movimentos");
    }

    /**
     * Checks the list's item count and, row by row, the status text and the color of the status
     * view against the resource color resolved for this activity.
     */
    private static void assertCaixas(MainActivity main, int quantidade, String status, int cor) {
        RecyclerView rv = lista(main, R.id.CheckoutAnaliticoFrag_rvItens);
        assertEquals(quantidade, rv.getAdapter().getItemCount());
        for (int i = 0; i < quantidade; i++) {
            View linha = linha(rv, i);
            assertEquals(status, texto(linha, R.id.CheckoutAnaliticoItem_tvStatus));
            assertEquals(ContextCompat.getColor(main, cor), cor(linha.findViewById(R.id.CheckoutAnaliticoItem_viewStatusColor)));
        }
    }

    /** The first (most recent) row of the register with that number and status. */
    private static View caixa(RecyclerView rv, String numero, String status) {
        // Walks the rows in adapter order and returns the first whose number and status both
        // match, or fails the test naming what was sought.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View linha = linha(rv, i);
            if (texto(linha, R.id.CheckoutAnaliticoItem_tvNroCaixa).equals(numero)
                    && texto(linha, R.id.CheckoutAnaliticoItem_tvStatus).equals(status))
                return linha;
        }
        throw new AssertionError(numero + " " + status + " não está na lista");
    }

    @Test
    public void diferencaDoCaixa() throws Exception {
        MainActivity main = Telas.entrar();
        clicar(main, main.findViewById(R.id.navigation_checkout));
        texto(main, R.id.CheckoutSinteticoFrag_tvTotalVendas);

        // an open register has no difference yet
        clicar(main, main.findViewById(R.id.CheckoutSinteticoFrag_lyQuantidadeCaixasAbertos));
        // Opens the first open register; its detail hides the closing section and explains that
        // the difference comes at closing.
        clicar(main, linha(lista(main, R.id.CheckoutAnaliticoFrag_rvItens), 0).findViewById(R.id.CheckoutAnaliticoItem_lyContent));
        assertEquals("O caixa está aberto: a diferença será apurada no fechamento.", texto(main, R.id.CheckoutDetalheDiferenca_tvDescricao));
        assertEquals(View.GONE, main.findViewById(R.id.CheckoutDetalheCabecalho_lyFechamento).getVisibility());
        // Two Back presses lead from the detail to the list and from the list to the summary.
        main.onBackPressed();
        ocioso(main);
        main.onBackPressed();
        ocioso(main);

        // terminal 1 closed yesterday with the cash counted 2.00 short
        ((TabLayout) main.findViewById(R.id.CheckoutSinteticoFrag_tabLayout)).getTabAt(1).select();
        ocioso(main);
        clicar(main, main.findViewById(R.id.CheckoutSinteticoFrag_cvTotal));
        RecyclerView rv = lista(main, R.id.CheckoutAnaliticoFrag_rvItens);
        clicar(main, caixa(rv, "#1", "Fechado").findViewById(R.id.CheckoutAnaliticoItem_lyContent));
        // A closed register counted short gets its difference described with the missing amount.
        assertEquals("Falta de caixa de R$ 2.00", texto(main, R.id.CheckoutDetalheDiferenca_tvDescricao));
        rolarAte(main.findViewById(R.id.CheckoutDetalheDiferenca_tvDescricao));
        Telas.salvar(main, "checkout_detalhe_falta");
    }
}
