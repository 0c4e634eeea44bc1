/*
 * Drives the Contas report end to end in Robolectric, starting from MainActivity after
 * Telas.entrar. The first test checks the summary totals and the chart's 'A pagar' line. It then
 * opens the receivable and payable pages and an account's detail. The other tests check the status
 * colour of each instalment row and the company filter with back navigation. The Relatorios
 * helpers do the waiting: they block until the progress view hides or a view has content, so each
 * assertion reads settled screens. After every test, tearDown calls Telas.novoProcesso.
 */
package br.com.renlavio.ceo.fragment;

import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.Telas;
import br.com.renlavio.ceo.activity.MainActivity;
import br.com.renlavio.ceo.chart.ContasLineChart;
import br.com.renlavio.ceo.fragment.contas.ContasSinteticoFragment;
import br.com.renlavio.ceo.lib.model.consulta.dados.contas.ConsultaContasSintetico;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashSet;
import java.util.Set;

import static br.com.renlavio.ceo.fragment.Relatorios.*;
import static org.junit.Assert.assertEquals;

/** Contas: summary, list per origin, account detail. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ContasTest {

    /**
     * JUnit runs this after every test, whether it passed or failed, so each test starts again
     * from its own Telas.entrar call.
     */
    @After
    public void tearDown() throws Exception {
        Telas.novoProcesso();
    }

    /**
     * Walks summary, then receivable and payable lists, then the detail of NF-1001, saving a
     * capture of each screen along the way.
     */
    @Test
    public void resumoListaEDetalhe() throws Exception {
        MainActivity main = Telas.entrar();
        // clicar performs the tap and then waits until MainActivity_progress is no longer visible,
        // so the summary below has finished its load.
        clicar(main, main.findViewById(R.id.navigation_contas));

        // Today's instalments by due date: 3 to receive (one with a 3.50 fee taken off), 4 to pay
        // (one with a 3.50 fee added); the chart's 'a pagar' line adds the fee too, so it ends
        // today on the same total.
        assertEquals("R$ 488.50", texto(main, R.id.ContasSinteticoFrag_tvReceberTotal));
        // Total and open amounts match here, both R$ 488.50.
        assertEquals("R$ 488.50", texto(main, R.id.ContasSinteticoFrag_tvReceberEmAberto));
        assertEquals("R$ 687.50", texto(main, R.id.ContasSinteticoFrag_tvPagarTotal));
        ContasLineChart chart = main.findViewById(R.id.ContasSinteticoFrag_chartContas);
        // The label check right after guards the assumption that index 1 of the chart data is the
        // 'A pagar' series.
        IDataSet<?> pagar = chart.getData().getDataSetByIndex(1);
        assertEquals("A pagar", pagar.getLabel());
        // The last entry is the latest point of the series; it must equal the R$ 687.50 pay total,
        // within a 0.001 float tolerance.
        assertEquals(687.5f, pagar.getEntryForIndex(pagar.getEntryCount() - 1).getY(), 0.001f);
        // Three company rows, the same three that empresaEVoltar lists by name.
        assertEquals(3, lista(main, R.id.ContasSinteticoFrag_rvItens).getAdapter().getItemCount());
        Telas.salvar(main, "contas_resumo");
        ((AppBarLayout) main.findViewById(R.id.app_bar)).setExpanded(false, false);
        Telas.salvar(main, "contas_resumo_empresas");

        // Tapping the total card opens the analytic screen, whose ViewPager holds one page per
        // origin.
        clicar(main, main.findViewById(R.id.ContasSinteticoFrag_cvTotal));
        ViewPager paginas = main.findViewById(R.id.ContasAnaliticoFrag_viewPager);
        // Page 0 is the receivables page; its list is looked up under that page's own view, not
        // the whole window.
        View receber = ((FragmentPagerAdapter) paginas.getAdapter()).getItem(0).getView();
        RecyclerView rv = lista(receber, R.id.ContasAnaliticoOrigem_rvItens);
        assertEquals(3, rv.getAdapter().getItemCount());
        // The first row also carries the group header, so the count and total are read from it.
        View primeira = linha(rv, 0);
        assertEquals("3 contas", texto(primeira, R.id.ContasAnaliticoItemHeader_tvQtdContas));
        assertEquals("R$ 488.50", texto(primeira, R.id.ContasAnaliticoItemHeader_tvTotalContas));
        assertEquals("Em aberto", texto(primeira, R.id.ContasAnaliticoItem_tvStatus));
        // cor draws the view into a bitmap and reads its centre pixel, which must equal the
        // open-status colour resource.
        assertEquals(ContextCompat.getColor(main, R.color.contaStatusEmAberto), cor(primeira.findViewById(R.id.ContasAnaliticoItem_viewStatusColor)));
        Telas.salvar(main, "contas_lista_receber");

        ((TabLayout) main.findViewById(R.id.ContasAnaliticoFrag_tabLayout)).getTabAt(1).select();
        // After tab 1 is selected, page 1 holds the payables, four rows totalling the same R$
        // 687.50 as the summary.
        View pagarPagina = ((FragmentPagerAdapter) paginas.getAdapter()).getItem(1).getView();
        RecyclerView rvPagar = lista(pagarPagina, R.id.ContasAnaliticoOrigem_rvItens);
        assertEquals(4, rvPagar.getAdapter().getItemCount());
        assertEquals("R$ 687.50", texto(linha(rvPagar, 0), R.id.ContasAnaliticoItemHeader_tvTotalContas));
        Telas.salvar(main, "contas_lista_pagar");

        // NF-1001: Bruno Lima at Loja Centro, two instalments 30 days apart
        ((TabLayout) main.findViewById(R.id.ContasAnaliticoFrag_tabLayout)).getTabAt(0).select();
        // Searches the receivables list again, which is back in view on tab 0; the loop has no
        // bound of its own and ends only when a row matches.
        View nf1001 = null;
        for (int i = 0; nf1001 == null; i++) {
            // '/1' marks the first of the document's two instalments.
            if (texto(linha(rv, i), R.id.ContasAnaliticoItem_tvDocumento).equals("NF-1001/1"))
                nf1001 = linha(rv, i);
        }
        // Tapping the row's content layout opens the account detail.
        clicar(main, nf1001.findViewById(R.id.ContasAnaliticoItem_lyContent));
        assertEquals("#102 Bruno Lima", texto(main, R.id.ContasDetalheInfoFrag_tvCadastro));
        assertEquals("#1 Loja Centro", texto(main, R.id.ContasDetalheInfoFrag_tvEmpresa));
        assertEquals("Em aberto", texto(main, R.id.ContasDetalheInfoFrag_tvStatus));
        Telas.salvar(main, "contas_detalhe_info");
        ((TabLayout) main.findViewById(R.id.ContasDetalheFrag_tabLayout)).getTabAt(1).select();
        // The Parcelas tab lists both instalments of the document.
        assertEquals(2, lista(main, R.id.ContasDetalheParcelasFrag_rvItens).getAdapter().getItemCount());
        assertEquals("R$ 307.50", texto(main, R.id.ContasDetalheParcelasFrag_tvSaldo));
        Telas.salvar(main, "contas_detalhe_parcelas");
    }

    /**
     * Widens the period so that every status appears and checks that each row's colour bar matches
     * its status text.
     */
    @Test
    public void coresDoStatusDaParcela() throws Exception {
        MainActivity main = Telas.entrar();
        clicar(main, main.findViewById(R.id.navigation_contas));
        // Called only for its wait: the summary total must be filled before the fragment's query
        // is read.
        texto(main, R.id.ContasSinteticoFrag_tvReceberTotal);
        // the last 45 days by due date hold paid, overdue and open instalments
        ContasSinteticoFragment resumo = fragmento(main);
        // The date range is changed only on a deepClone of the fragment's current query.
        ConsultaContasSintetico consulta = (ConsultaContasSintetico) resumo.getConsulta().deepClone();
        // 45 days back through today, by due date.
        consulta.setDataIni(new LocalDate().minusDays(45).toDate());
        consulta.setDataFim(new LocalDate().toDate());
        // filtrar hands the query back as if the filter screen returned it, then waits for the
        // reload.
        filtrar(main, resumo, consulta);
        clicar(main, main.findViewById(R.id.ContasSinteticoFrag_cvTotal));

        // Looked up from the whole window.
        RecyclerView rv = lista(main, R.id.ContasAnaliticoOrigem_rvItens);
        Set<String> vistos = new HashSet<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View linha = linha(rv, i);
            String status = texto(linha, R.id.ContasAnaliticoItem_tvStatus);
            // 'Vencida' and 'Liquidada' have their own colours; any other status text is expected
            // to use the open colour.
            int esperada = status.equals("Vencida") ? R.color.contaStatusVencida
                    : status.equals("Liquidada") ? R.color.contaStatusLiquidada : R.color.contaStatusEmAberto;
            // The status text is the assertion message, so a failure shows which status had the
            // wrong colour.
            assertEquals(status, ContextCompat.getColor(main, esperada), cor(linha.findViewById(R.id.ContasAnaliticoItem_viewStatusColor)));
            vistos.add(status);
        }
        // All three distinct statuses must have been seen.
        assertEquals(3, vistos.size());
        // Scrolls back to the first row before the capture.
        linha(rv, 0);
        Telas.salvar(main, "contas_lista_status");
    }

    /**
     * Filtering by one company hides the company list, and back restores the overall totals first.
     */
    @Test
    public void empresaEVoltar() throws Exception {
        MainActivity main = Telas.entrar();
        clicar(main, main.findViewById(R.id.navigation_contas));
        RecyclerView empresas = lista(main, R.id.ContasSinteticoFrag_rvItens);

        // rows are ordered by name descending: Loja Shopping, Loja Centro, Distribuidora Norte
        clicar(main, linha(empresas, 1).findViewById(R.id.ContasItem_lyContent));
        // Row 1 is Loja Centro; its own totals replace the overall ones.
        assertEquals("R$ 149.50", texto(main, R.id.ContasSinteticoFrag_tvReceberTotal));
        assertEquals("R$ 347.50", texto(main, R.id.ContasSinteticoFrag_tvPagarTotal));
        // The company list is hidden while one company is chosen.
        assertEquals(View.GONE, main.findViewById(R.id.ContasSinteticoFrag_lyEmpresas).getVisibility());
        Telas.salvar(main, "contas_resumo_loja_centro");

        // back first returns to all companies
        main.onBackPressed();
        // onBackPressed does not go through clicar, so the wait is done here.
        ocioso(main);
        // Back clears the company and shows the overall R$ 488.50 again, with the company list
        // visible.
        assertEquals("R$ 488.50", texto(main, R.id.ContasSinteticoFrag_tvReceberTotal));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ContasSinteticoFrag_lyEmpresas).getVisibility());
    }
}
