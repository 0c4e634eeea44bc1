/*
 * Drives the sales report in Robolectric. The tests cover today's summary, the order list and
 * order detail, the list of cancelled orders, the period tabs with their subtitles, and filtering
 * by company. The public static helpers at the end are shared with ProdutosTest. Unlike the
 * Relatorios helpers, they never wait: texto returns an empty string and lista may return null
 * when a view is absent, so every transition is polled with Telas.esperar on atual and carregado.
 * Each test starts from Telas.entrar, whose first screen is the sales summary. After every test,
 * tearDown calls Telas.novoProcesso.
 */
package br.com.renlavio.ceo.fragment.vendas;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewParent;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.Telas;
import br.com.renlavio.ceo.activity.MainActivity;
import br.com.renlavio.ceo.chart.BaseLineChart;
import br.com.renlavio.ceo.filtro.ui.EmpresaFiltroLayoutBuilder;
import br.com.renlavio.ceo.lib.geral.ConsultaUtils;
import br.com.renlavio.ceo.lib.model.consulta.dados.vendas.ConsultaVendasSintetico;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The sales report, summary -> order list -> order detail, on the stand-in's sample data. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VendasTest {

    /**
     * JUnit runs this after every test, whether it passed or failed.
     */
    @After
    public void tearDown() throws Exception {
        Telas.novoProcesso();
    }

    /**
     * Walks summary, order list, order detail and back, then the cancelled list, then returns to
     * the summary through the navigation tab.
     */
    @Test
    public void resumoListaDetalhe() throws Exception {
        // The summary is asserted straight after Telas.entrar without any wait, so it must already
        // be loaded when entrar returns.
        MainActivity main = Telas.entrar();
        // Today's sample orders: 7 settled or invoiced (R$ 291.91), 1 cancelled, 1 open (left out).
        assertEquals("R$ 291.91", texto(main, R.id.VendasSinteticoFrag_tvTotalVendas));
        // The invoiced part of the total.
        assertEquals("Faturado R$ 90.20", texto(main, R.id.VendasSinteticoFrag_tvTotalFaturamento));
        assertEquals("7", texto(main, R.id.VendasSinteticoFrag_tvQuantidadeVendas));
        // Average ticket: 291.91 / 7 = 41.70.
        assertEquals("R$ 41.70", texto(main, R.id.VendasSinteticoFrag_tvTicketMedio));
        // The single cancelled order's value, kept out of the total.
        assertEquals("R$ 35.06", texto(main, R.id.VendasSinteticoFrag_tvCanceladosValor));
        assertEquals("1 pedido cancelado", texto(main, R.id.VendasSinteticoFrag_tvCanceladosQuantidade));
        BaseLineChart grafico = main.findViewById(R.id.VendasSinteticoFrag_chartVendas);
        // The last point of the first series must reach the day's total, within 0.005.
        int pontos = grafico.getData().getDataSetByIndex(0).getEntryCount();
        assertEquals(291.91f, grafico.getData().getDataSetByIndex(0).getEntryForIndex(pontos - 1).getY(), 0.005f);
        // Three company rows.
        assertEquals(3, lista(main, R.id.VendasSinteticoFrag_rvItens).getAdapter().getItemCount());
        Telas.salvar(main, "vendas_resumo");
        ((AppBarLayout) main.findViewById(R.id.app_bar)).setExpanded(false, false);
        // Capture with the app bar collapsed; it is expanded again right after so the total card
        // can be tapped.
        Telas.salvar(main, "vendas_resumo_empresas");
        ((AppBarLayout) main.findViewById(R.id.app_bar)).setExpanded(true, false);

        // "Ver pedidos" sits on the total card, which takes the tap.
        main.findViewById(R.id.VendasSinteticoFrag_cvTotal).performClick();
        // Waits for the analytic fragment and at least one attached row.
        Telas.esperar(() -> atual(main) instanceof VendasAnaliticoFragment && carregado(main)
                && lista(main, R.id.VendasAnaliticoFrag_rvItens).getChildCount() > 0);
        // Seven orders; the first row carries the header with the count and the total.
        assertEquals(7, lista(main, R.id.VendasAnaliticoFrag_rvItens).getAdapter().getItemCount());
        assertEquals("7 pedidos", texto(main, R.id.VendasAnaliticoItemHeader_tvQtdPedidos));
        assertEquals("R$ 291.91", texto(main, R.id.VendasAnaliticoItemHeader_tvTotalPedidos));
        // The first attached child is order #1009.
        View linha = lista(main, R.id.VendasAnaliticoFrag_rvItens).getChildAt(0);
        assertEquals("#1009", texto(linha, R.id.VendasAnaliticoItem_tvNroPedido));
        assertEquals("Faturado", texto(linha, R.id.VendasAnaliticoItem_tvStatus));
        // Compares the colour resource with the colour of the status bar's background drawable.
        assertEquals(cor(main, R.color.pedidoStatusFaturado), cor(linha.findViewById(R.id.VendasAnaliticoItem_viewStatusColor)));
        Telas.salvar(main, "vendas_lista");

        // Tapping the row opens the detail; the toolbar title confirms that it is order #1009.
        linha.findViewById(R.id.VendasAnaliticoItem_lyContent).performClick();
        Telas.esperar(() -> atual(main) instanceof VendasDetalheFragment && carregado(main)
                && texto(main, R.id.ToolbarTitle_tvTitulo).contains("Pedido #1009"));
        assertEquals("#100 Consumidor Final", texto(main, R.id.VendasDetalheInfoFrag_tvCliente));
        assertEquals("#3 Distribuidora Norte", texto(main, R.id.VendasDetalheInfoFrag_tvEmpresa));
        Telas.salvar(main, "vendas_detalhe_info");
        // At least one payment row exists; the scroll brings the payments into the capture.
        RecyclerView pagamentos = lista(main, R.id.VendasDetalheInfoFrag_rvPgtosPDV);
        assertTrue(pagamentos.getAdapter().getItemCount() > 0);
        rolarAteOFim(pagamentos);
        Telas.salvar(main, "vendas_detalhe_info_pagamentos");
        ((TabLayout) main.findViewById(R.id.VendasDetalheFrag_tabLayout)).getTabAt(1).select();
        // Products tab: the wait is on the item-count text, then the order total and the product
        // name are checked.
        Telas.esperar(() -> texto(main, R.id.VendasDetalheProdutosFrag_tvTotalQuantidade).equals("1 item no pedido"));
        assertEquals("R$ 20.44", texto(main, R.id.VendasDetalheProdutosFrag_tvTotalPedido));
        assertEquals("Detergente Líquido 500ml", texto(main, R.id.VendasDetalheItem_tvProduto));
        Telas.salvar(main, "vendas_detalhe_produtos");

        // Two backs: first to the order list, then to the summary.
        main.onBackPressed();
        Telas.esperar(() -> atual(main) instanceof VendasAnaliticoFragment && carregado(main));
        main.onBackPressed();
        Telas.esperar(() -> atual(main) instanceof VendasSinteticoFragment && carregado(main));

        // The cancelled-orders card opens the order list filtered to that one order, #1007.
        main.findViewById(R.id.VendasSinteticoFrag_TotalDePedidosCancelados).performClick();
        Telas.esperar(() -> atual(main) instanceof VendasAnaliticoFragment && carregado(main)
                && lista(main, R.id.VendasAnaliticoFrag_rvItens).getChildCount() > 0);
        assertEquals(1, lista(main, R.id.VendasAnaliticoFrag_rvItens).getAdapter().getItemCount());
        linha = lista(main, R.id.VendasAnaliticoFrag_rvItens).getChildAt(0);
        assertEquals("#1007", texto(linha, R.id.VendasAnaliticoItem_tvNroPedido));
        // The cancelled row uses the cancelled-status colour.
        assertEquals(cor(main, R.color.pedidoStatusCancelado), cor(linha.findViewById(R.id.VendasAnaliticoItem_viewStatusColor)));
        Telas.salvar(main, "vendas_lista_cancelados");

        // Selecting the Vendas tab again goes back to the summary.
        main.findViewById(R.id.navigation_vendas).performClick();
        // Tapping the navigation tab again shows the summary with today's R$ 291.91.
        Telas.esperar(() -> atual(main) instanceof VendasSinteticoFragment && carregado(main));
        assertEquals("R$ 291.91", texto(main, R.id.VendasSinteticoFrag_tvTotalVendas));
    }

    /**
     * Checks that each period tab reloads the query and sets the toolbar subtitle.
     */
    @Test
    public void abasDoPeriodoTrocamAConsultaEOSubtitulo() throws Exception {
        MainActivity main = Telas.entrar();
        VendasSinteticoFragment resumo = (VendasSinteticoFragment) atual(main);
        TabLayout abas = main.findViewById(R.id.VendasSinteticoFrag_tabLayout);
        LocalDate hoje = new LocalDate();
        // Expected subtitles are built with the same ConsultaUtils.getPeriodoStr the screen uses.
        String dia = ConsultaUtils.getPeriodoStr(hoje.toDate(), hoje.toDate());
        String ontem = ConsultaUtils.getPeriodoStr(hoje.minusDays(1).toDate(), hoje.minusDays(1).toDate());
        // Year span: from 1 January up to the day before the next 1 January, that is 31 December
        // of the current year.
        String ano = ConsultaUtils.getPeriodoStr(hoje.withDayOfYear(1).toDate(), hoje.plusYears(1).withDayOfYear(1).minusDays(1).toDate());
        // Today is the starting period.
        assertEquals(dia, texto(main, R.id.ToolbarTitle_tvSubtitulo));

        // A period set on the filter screen (here yesterday) adds the PERSONALIZADO tab, selected.
        ConsultaVendasSintetico filtro = (ConsultaVendasSintetico) resumo.getConsulta().deepClone();
        // A single day, yesterday, set directly through setConsulta.
        filtro.setDataIni(hoje.minusDays(1).toDate());
        filtro.setDataFim(hoje.minusDays(1).toDate());
        resumo.setConsulta(filtro);
        // A fifth tab appears for the custom period.
        Telas.esperar(() -> carregado(main) && abas.getTabCount() == 5);
        // The new tab, at index 4, is selected.
        assertEquals(4, abas.getSelectedTabPosition());
        assertEquals(ontem, texto(main, R.id.ToolbarTitle_tvSubtitulo));
        // Yesterday's total.
        assertEquals("R$ 277.59", texto(main, R.id.VendasSinteticoFrag_tvTotalVendas));
        Telas.salvar(main, "vendas_resumo_personalizado");

        // Tab 3 is the current year.
        abas.getTabAt(3).select();
        Telas.esperar(() -> carregado(main) && texto(main, R.id.ToolbarTitle_tvSubtitulo).equals(ano));
        Telas.salvar(main, "vendas_resumo_ano");

        // Tab 0 brings back today and its R$ 291.91.
        abas.getTabAt(0).select();
        Telas.esperar(() -> carregado(main) && texto(main, R.id.ToolbarTitle_tvSubtitulo).equals(dia));
        assertEquals("R$ 291.91", texto(main, R.id.VendasSinteticoFrag_tvTotalVendas));

        // Reselecting tab 4 restores yesterday's custom period.
        abas.getTabAt(4).select();
        Telas.esperar(() -> carregado(main) && texto(main, R.id.ToolbarTitle_tvSubtitulo).equals(ontem));
        assertEquals("R$ 277.59", texto(main, R.id.VendasSinteticoFrag_tvTotalVendas));
    }

    /**
     * Choosing a company filters the totals; back returns to all companies before leaving the
     * screen.
     */
    @Test
    public void empresaEscolhidaFiltraOsTotais() throws Exception {
        MainActivity main = Telas.entrar();
        Spinner empresas = main.findViewById(R.id.VendasSinteticoFrag_spEmpresa);
        // Waits until the company spinner has its four entries.
        Telas.esperar(() -> empresas.getAdapter() != null && empresas.getAdapter().getCount() == 4);
        // Loja Centro, today: 3 orders, none cancelled.
        empresas.setSelection(posicao(empresas, "Loja Centro"));
        // Waits for the count to change to 3, which shows that the company's totals have loaded.
        Telas.esperar(() -> carregado(main) && texto(main, R.id.VendasSinteticoFrag_tvQuantidadeVendas).equals("3"));
        assertEquals("R$ 166.62", texto(main, R.id.VendasSinteticoFrag_tvTotalVendas));
        assertEquals("Faturado R$ 39.04", texto(main, R.id.VendasSinteticoFrag_tvTotalFaturamento));
        assertEquals("0 pedidos cancelados", texto(main, R.id.VendasSinteticoFrag_tvCanceladosQuantidade));
        // The company list is hidden while one company is chosen.
        assertEquals(View.GONE, main.findViewById(R.id.VendasSinteticoFrag_lyEmpresas).getVisibility());
        Telas.salvar(main, "vendas_resumo_empresa");

        // Back leaves the company for the overall totals before it leaves the screen.
        main.onBackPressed();
        // Back shows all seven orders again, with the company list visible.
        Telas.esperar(() -> carregado(main) && texto(main, R.id.VendasSinteticoFrag_tvQuantidadeVendas).equals("7"));
        assertEquals("R$ 291.91", texto(main, R.id.VendasSinteticoFrag_tvTotalVendas));
        assertEquals(View.VISIBLE, main.findViewById(R.id.VendasSinteticoFrag_lyEmpresas).getVisibility());
    }

    /**
     * The fragment currently in fragment_container, or null if there is none.
     */
    public static Fragment atual(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * True while MainActivity reports no progress indicator.
     */
    public static boolean carregado(MainActivity main) {
        return !main.isProgressVisible();
    }

    /**
     * Looks the view up from the window's decor view.
     */
    public static String texto(MainActivity main, int id) {
        return texto(main.getWindow().getDecorView(), id);
    }

    /**
     * Returns an empty string when the view is absent, so callers can poll it inside Telas.esperar
     * and test it with isEmpty or equals.
     */
    public static String texto(View raiz, int id) {
        TextView tv = raiz.findViewById(id);
        return tv == null ? "" : tv.getText().toString();
    }

    /**
     * Returns null when the list is not in the layout; callers check for it.
     */
    public static RecyclerView lista(MainActivity main, int id) {
        return main.findViewById(id);
    }

    /**
     * The colour of a resource, resolved against the activity.
     */
    public static int cor(MainActivity main, int corId) {
        return ContextCompat.getColor(main, corId);
    }

    /**
     * A GradientDrawable background gives the default colour of its colour state list; any other
     * background is cast to ColorDrawable, so other drawable types throw ClassCastException.
     */
    public static int cor(View v) {
        if (v.getBackground() instanceof GradientDrawable)
            return ((GradientDrawable) v.getBackground()).getColor().getDefaultColor();
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    /**
     * Linear search by company description; throws AssertionError with the name when no entry
     * matches.
     */
    public static int posicao(Spinner spinner, String empresa) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++)
            if (((EmpresaFiltroLayoutBuilder.Empresa) spinner.getAdapter().getItem(i)).getDescricao().equals(empresa))
                return i;
        throw new AssertionError(empresa);
    }

    /**
     * Walks up the parents to the nearest NestedScrollView, then scrolls it down by its child's
     * full height, which reaches the end.
     */
    public static void rolarAteOFim(View v) {
        ViewParent p = v.getParent();
        while (!(p instanceof NestedScrollView))
            p = p.getParent();
        NestedScrollView sv = (NestedScrollView) p;
        sv.scrollTo(0, sv.getChildAt(0).getHeight());
    }
}
