/*
 * Drives the products report in Robolectric, from the summary with its group and subgroup charts
 * to the product and group lists and the product and subgroup detail. It borrows its view helpers
 * from VendasTest; those helpers do not wait and return an empty string or null for missing views.
 * Because of that, each step polls Telas.esperar until the expected fragment is current, no
 * progress is shown and the awaited content is present. linha finds a row by product id: it
 * locates the id in the analytic fragment's records and scrolls the list to that adapter position.
 * After every test, tearDown calls Telas.novoProcesso.
 */
package br.com.renlavio.ceo.fragment.produtos;

import android.view.View;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.Telas;
import br.com.renlavio.ceo.activity.MainActivity;
import br.com.renlavio.ceo.chart.ProdutoGrupoBarChart;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.dados.produtos.ConsultaProdutoGrupoSintetico;

import com.github.mikephil.charting.components.LegendEntry;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static br.com.renlavio.ceo.fragment.vendas.VendasTest.atual;
import static br.com.renlavio.ceo.fragment.vendas.VendasTest.carregado;
import static br.com.renlavio.ceo.fragment.vendas.VendasTest.lista;
import static br.com.renlavio.ceo.fragment.vendas.VendasTest.posicao;
import static br.com.renlavio.ceo.fragment.vendas.VendasTest.rolarAteOFim;
import static br.com.renlavio.ceo.fragment.vendas.VendasTest.texto;
import static org.junit.Assert.assertEquals;

/** The products report, summary -> product and group lists -> product and subgroup detail. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProdutosTest {

    /**
     * JUnit runs this after every test, whether it passed or failed.
     */
    @After
    public void tearDown() throws Exception {
        Telas.novoProcesso();
    }

    /**
     * Covers summary, both analytic tabs, product and subgroup detail, and returning to the
     * summary through the navigation tab.
     */
    @Test
    public void resumoListaDetalhe() throws Exception {
        MainActivity main = Telas.entrar();
        main.findViewById(R.id.navigation_produto).performClick();
        // The non-empty total is part of the wait because texto returns an empty string while the
        // view is missing or unfilled.
        Telas.esperar(() -> atual(main) instanceof ProdutoGrupoSinteticoFragment && carregado(main)
                && !texto(main, R.id.ProdutoGrupoSinteticoFrag_tvTotalProdutoGrupo).isEmpty());
        // Today's 7 sample orders; the item counts are truncated per company (16.65 + 5.65 + 8).
        assertEquals("29", texto(main, R.id.ProdutoGrupoSinteticoFrag_tvTotalProdutoGrupo));
        // 29 items over 7 orders is about 4.14, shown below as 4.
        assertEquals("7", texto(main, R.id.ProdutoGrupoSinteticoFrag_tvTotalPedido));
        assertEquals("4", texto(main, R.id.ProdutoGrupoSinteticoFrag_tvMediaItens));
        // Legend labels come from the chart's custom legend, in the order shown.
        assertEquals(Arrays.asList("Bebidas", "Mercearia", "Limpeza"), legenda(main).subList(0, 3));
        // Exact comparison with zero tolerance.
        assertEquals(14f, grafico(main).getData().getDataSetByIndex(0).getEntryForIndex(0).getY(), 0f);
        assertEquals(3, lista(main, R.id.ProdutoGrupoSinteticoFrag_rvItens).getAdapter().getItemCount());
        Telas.salvar(main, "produtos_resumo");
        ((AppBarLayout) main.findViewById(R.id.app_bar)).setExpanded(false, false);
        // Capture with the app bar collapsed; it is expanded again right after so the chart and
        // spinners are reachable.
        Telas.salvar(main, "produtos_resumo_empresas");
        ((AppBarLayout) main.findViewById(R.id.app_bar)).setExpanded(true, false);

        ((Spinner) main.findViewById(R.id.ProdutoGrupoSinteticoFrag_spTipoGrafico)).setSelection(1);
        // Spinner position 1 switches the chart to subgroups; the wait is on the first label
        // becoming 'Sucos' because the previous group legend remains until the reload ends.
        Telas.esperar(() -> carregado(main) && legenda(main).get(0).equals("Sucos"));
        assertEquals(Arrays.asList("Sucos", "Grãos", "Refrigerantes", "Detergentes"), legenda(main).subList(0, 4));
        // Position 4 of the legend is not checked, only the 'Outros' entry after it.
        assertEquals("Outros", legenda(main).get(5));
        Telas.salvar(main, "produtos_resumo_subgrupo");

        main.findViewById(R.id.ProdutoGrupoSinteticoFrag_cvTotal).performClick();
        // Waits until the product list exists and has attached rows, since lista may return null
        // here.
        Telas.esperar(() -> atual(main) instanceof ProdutoGrupoAnaliticoFragment && carregado(main)
                && lista(main, R.id.ProdutoGrupoAnaliticoProd_rvItens) != null
                && lista(main, R.id.ProdutoGrupoAnaliticoProd_rvItens).getChildCount() > 0);
        ProdutoGrupoAnaliticoFragment analitico = (ProdutoGrupoAnaliticoFragment) atual(main);
        // The analytic fragment holds ten product records.
        assertEquals(10, analitico.onGetRegistros().size());
        Telas.salvar(main, "produtos_lista");
        // Product id 1 is found by its record, not by a fixed row position.
        View cola = linha(main, R.id.ProdutoGrupoAnaliticoProd_rvItens, analitico.onGetRegistros(), 1);
        // Both reference and barcode are shown after the id.
        assertEquals("#1/#REF-COLA2L/#7891000000011", texto(cola, R.id.ProdutoAnaliticoProdutoItem_tvID));
        assertEquals("4", texto(cola, R.id.ProdutoAnaliticoProdutoItem_tvTotal));

        // Waits for the toolbar title naming product #1 before reading the detail.
        cola.findViewById(R.id.ProdutoAnaliticoProdutoItem_lyContent).performClick();
        Telas.esperar(() -> atual(main) instanceof ProdutoGrupoDetalheProdutoFragment && carregado(main)
                && texto(main, R.id.ToolbarTitle_tvTitulo).contains("Produto #1"));
        assertEquals("Refrigerante Cola 2L", texto(main, R.id.ProdutoDetalheProdutosFrag_tvDescricao));
        assertEquals("Refrigerantes", texto(main, R.id.ProdutoDetalheProdutosFrag_tvSubgrupo));
        assertEquals("4", texto(main, R.id.ProdutoDetalheProdutosFrag_tvQuantidade));
        // Two barcodes, three stock rows, and the first price table row's value.
        assertEquals(2, lista(main, R.id.ProdutoDetalheProdutosFrag_rvCodigoBarrItens).getAdapter().getItemCount());
        assertEquals("R$ 8.32", texto(lista(main, R.id.ProdutoDetalheProdutosFrag_rvTabelaPrecoItens).getChildAt(0), R.id.ProdutoDetalheTabelaPrecoItem_tvValor));
        assertEquals(3, lista(main, R.id.ProdutoDetalheProdutosFrag_rvEstoqueItens).getAdapter().getItemCount());
        Telas.salvar(main, "produtos_detalhe_produto");
        // Scrolls the enclosing scroll view to its end so the stock list shows in the next
        // capture.
        rolarAteOFim(main.findViewById(R.id.ProdutoDetalheProdutosFrag_rvEstoqueItens));
        Telas.salvar(main, "produtos_detalhe_produto_estoque");

        // Back returns to the analytic screen; the Grupos tab is then selected.
        main.onBackPressed();
        Telas.esperar(() -> atual(main) instanceof ProdutoGrupoAnaliticoFragment && carregado(main));
        ((TabLayout) main.findViewById(R.id.ProdutoGrupoAnaliticoFrag_tabLayout)).getTabAt(1).select();
        // Checked twice so that a missing list yields false instead of a null dereference.
        Telas.esperar(() -> lista(main, R.id.ProdutoGrupoAnaliticoGrup_rvItens) != null
                && lista(main, R.id.ProdutoGrupoAnaliticoGrup_rvItens).getChildCount() > 0);
        // The first attached child of the groups list, with its group header.
        View sucos = lista(main, R.id.ProdutoGrupoAnaliticoGrup_rvItens).getChildAt(0);
        assertEquals("Bebidas", texto(sucos, R.id.ProdutosAnaliticoGrupoItemHeader_tvGrupo));
        assertEquals("Sucos", texto(sucos, R.id.ProdutoAnaliticoGrupoItem_tvDescricao));
        Telas.salvar(main, "produtos_lista_grupos");

        // Tapping the subgroup opens its detail, listing two products with 9 units in all.
        sucos.findViewById(R.id.ProdutoAnaliticoGrupoItem_lyContent).performClick();
        Telas.esperar(() -> atual(main) instanceof ProdutoGrupoDetalheSubgrupoFragment && carregado(main)
                && lista(main, R.id.ProdutoDetalheSubgrupoFrag_rvProdutoItens).getChildCount() > 0);
        assertEquals("Sucos", texto(main, R.id.SubgrupoDetalheProdutoItemHeader_tvSubgrupo));
        assertEquals("9", texto(main, R.id.SubgrupoDetalheProdutoItemHeader_tvTotalQuantidade));
        assertEquals(2, lista(main, R.id.ProdutoDetalheSubgrupoFrag_rvProdutoItens).getAdapter().getItemCount());
        Telas.salvar(main, "produtos_detalhe_subgrupo");

        // Back from the subgroup detail goes to the analytic screen.
        main.onBackPressed();
        Telas.esperar(() -> atual(main) instanceof ProdutoGrupoAnaliticoFragment && carregado(main));
        // Selecting the Produtos tab again goes back to the summary.
        main.findViewById(R.id.navigation_produto).performClick();
        // Tapping the navigation tab again returns to the summary, which still shows the 29 items
        // of the first load.
        Telas.esperar(() -> atual(main) instanceof ProdutoGrupoSinteticoFragment && carregado(main));
        assertEquals("29", texto(main, R.id.ProdutoGrupoSinteticoFrag_tvTotalProdutoGrupo));
    }

    /**
     * Three days ago: product 14 (no reference, no barcode) was sold, and at Loja Centro product 13
     * (no subgroup) was the best seller.
     */
    @Test
    public void produtoSemCodigoDeBarrasESemSubgrupo() throws Exception {
        // A single past day exposes the product without codes and the product without a subgroup.
        MainActivity main = Telas.entrar();
        main.findViewById(R.id.navigation_produto).performClick();
        Telas.esperar(() -> atual(main) instanceof ProdutoGrupoSinteticoFragment && carregado(main)
                && !texto(main, R.id.ProdutoGrupoSinteticoFrag_tvTotalProdutoGrupo).isEmpty());
        // The cast holds because the wait above ensured this fragment is current.
        ProdutoGrupoSinteticoFragment resumo = (ProdutoGrupoSinteticoFragment) atual(main);
        // The period as the filter screen hands it back.
        ConsultaProdutoGrupoSintetico filtro = (ConsultaProdutoGrupoSintetico) resumo.getConsulta().deepClone();
        // Start and end are the same day, three days ago.
        filtro.setDataIni(new LocalDate().minusDays(3).toDate());
        filtro.setDataFim(new LocalDate().minusDays(3).toDate());
        // setConsulta is called directly instead of going through the filter screen.
        resumo.setConsulta(filtro);
        TabLayout abas = main.findViewById(R.id.ProdutoGrupoSinteticoFrag_tabLayout);
        // A fifth tab at index 4 shows that the custom period was applied.
        Telas.esperar(() -> carregado(main) && abas.getTabCount() == 5 && abas.getSelectedTabPosition() == 4);

        main.findViewById(R.id.ProdutoGrupoSinteticoFrag_cvTotal).performClick();
        Telas.esperar(() -> atual(main) instanceof ProdutoGrupoAnaliticoFragment && carregado(main)
                && lista(main, R.id.ProdutoGrupoAnaliticoProd_rvItens) != null
                && lista(main, R.id.ProdutoGrupoAnaliticoProd_rvItens).getChildCount() > 0);
        ProdutoGrupoAnaliticoFragment analitico = (ProdutoGrupoAnaliticoFragment) atual(main);
        // Product 14 is found by id in the records, whatever its row position.
        View bolo = linha(main, R.id.ProdutoGrupoAnaliticoProd_rvItens, analitico.onGetRegistros(), 14);
        assertEquals("#14", texto(bolo, R.id.ProdutoAnaliticoProdutoItem_tvID));
        Telas.salvar(main, "produtos_lista_sem_codigo");

        // Back from the analytic list returns to the summary, keeping the custom day.
        main.onBackPressed();
        Telas.esperar(() -> atual(main) instanceof ProdutoGrupoSinteticoFragment && carregado(main));
        Spinner empresas = main.findViewById(R.id.ProdutoGrupoSinteticoFrag_spEmpresa);
        // The company spinner is populated when it has four entries.
        Telas.esperar(() -> empresas.getAdapter() != null && empresas.getAdapter().getCount() == 4);
        // posicao picks the entry by its description.
        empresas.setSelection(posicao(empresas, "Loja Centro"));
        // Choosing a company hides the company list once its totals load.
        Telas.esperar(() -> carregado(main) && main.findViewById(R.id.ProdutoGrupoSinteticoFrag_lyEmpresas).getVisibility() == View.GONE);
        // Loja Centro alone on that day: 11 items in 2 orders.
        assertEquals("11", texto(main, R.id.ProdutoGrupoSinteticoFrag_tvTotalProdutoGrupo));
        assertEquals("2", texto(main, R.id.ProdutoGrupoSinteticoFrag_tvTotalPedido));
        ((Spinner) main.findViewById(R.id.ProdutoGrupoSinteticoFrag_spTipoGrafico)).setSelection(1);
        // The wait is on 'Sucos' appearing, a sign that the subgroup legend has replaced the group
        // legend.
        Telas.esperar(() -> carregado(main) && legenda(main).contains("Sucos"));
        // The first subgroup label is 'Sem Subgrupo'.
        assertEquals("Sem Subgrupo", legenda(main).get(0));
        Telas.salvar(main, "produtos_resumo_sem_subgrupo");
    }

    /**
     * The summary's bar chart, read for its data and its legend.
     */
    static ProdutoGrupoBarChart grafico(MainActivity main) {
        return main.findViewById(R.id.ProdutoGrupoSinteticoFrag_chartProdutoGrupo);
    }

    /**
     * Collects the labels of the custom legend entries in their display order.
     */
    static List<String> legenda(MainActivity main) {
        List<String> rotulos = new ArrayList<>();
        for (LegendEntry e : grafico(main).getLegend().getCustom())
            rotulos.add(e.label);
        return rotulos;
    }

    /** Scrolls the list to the row of the given product id and returns the row's view. */
    static View linha(MainActivity main, int listaId, ConsultaResult.Registros registros, int id) {
        // Linear search through the records for the one whose 'id' equals the given id.
        int i = 0;
        // The record value is cast to Integer and compared with an int, so Java unboxes it and
        // compares the numbers.
        while ((Integer) registros.get(i).get("id") != id)
            i++;
        // A final copy so the lambda below can capture the position.
        final int posicao = i;
        RecyclerView rv = lista(main, listaId);
        // Scrolling creates the row's view holder; the wait covers the layout pass that follows.
        rv.scrollToPosition(posicao);
        Telas.esperar(() -> rv.findViewHolderForAdapterPosition(posicao) != null);
        return rv.findViewHolderForAdapterPosition(posicao).itemView;
    }
}
