/*
 * Robolectric tests that drive the report filters end to end. On a phone, the parent of the filter
 * badge opens FiltrosActivity for a result; on a tablet layout, the same filter rows sit inside
 * MainActivity, so the helpers accept any Activity. Rows are found by their label and set through
 * date pickers, choice dialogs, the company list and client lookup activities that search the
 * server. Robolectric does not run activities that are started for a result, so abrir builds them
 * from the recorded start and keeps the request in mPedidos, and devolver later hands the finished
 * activity's result back; both intents go through a Parcel. Each test applies filters, checks the
 * badge, pieces of the generated SQL and a total, then clears the filters and checks the defaults
 * return.
 */
package br.com.renlavio.ceo.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.Telas;
import br.com.renlavio.ceo.controller.ControleAcesso;
import br.com.renlavio.ceo.filtro.model.Filtro;
import br.com.renlavio.ceo.fragment.BaseConsultaFragment;
import br.com.renlavio.ceo.lib.core.ConsultaFieldCompat;
import br.com.renlavio.ceo.lib.geral.ConsultaUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The report's filters, on a phone (FiltrosActivity from the filter button) and on a tablet
 * (the panel inside MainActivity), with the client lookups searching the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FiltrosTest {

    /** The request each activity opened for a result came with, to hand its result back. */
    private final Map<Activity, Intent> mPedidos = new HashMap<>();

    @After
    public void tearDown() throws Exception {
        Telas.novoProcesso();
    }

    /** Logs DEMO in (tutorials already seen) and waits for the sales summary. */
    private static void esperarRelatorio(MainActivity main) {
        // All three must hold together: the progress view hidden, a fragment in the container, and
        // that fragment's view already created; the cast assumes the container holds a
        // BaseConsultaFragment.
        Telas.esperar(() -> main.findViewById(R.id.MainActivity_progress).getVisibility() == View.GONE
                && main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null
                && ((BaseConsultaFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getView() != null);
    }

    private static BaseConsultaFragment relatorio(MainActivity main) {
        // Looked up on every call, so callers get whatever fragment the container holds at that
        // moment.
        return (BaseConsultaFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The intent as the other activity gets it: through a Parcel, as between processes. */
    private static Intent porParcel(Intent intent) {
        Parcel p = Parcel.obtain();
        try {
            // Writing the intent out and reading it back makes every extra go through parcelling,
            // as it would in a real start.
            intent.writeToParcel(p, 0);
            // Reading must start where writing began, or createFromParcel reads past the written
            // data.
            p.setDataPosition(0);
            Intent copia = Intent.CREATOR.createFromParcel(p);
            // Extras are unparcelled when first read, and they need this loader to find the Filtro
            // classes inside them.
            copia.setExtrasClassLoader(Filtro.class.getClassLoader());
            return copia;
        } finally {
            // Runs even when reading fails, so the Parcel is always returned.
            p.recycle();
        }
    }

    /** Waits until origem opens an activity of the class for a result, and builds it. */
    private <T extends Activity> T abrir(Activity origem, Class<T> classe) {
        ShadowActivity shadow = shadowOf(origem);
        // Only the start at the head of the queue is checked, so a start of another class ahead of
        // it keeps the wait from ending.
        Telas.esperar(() -> shadow.peekNextStartedActivityForResult() != null
                && shadow.peekNextStartedActivityForResult().intent.getComponent().getClassName().equals(classe.getName()));
        // The start is taken off the queue only now, so the next abrir sees the following one.
        Intent pedido = shadow.getNextStartedActivityForResult().intent;
        // The activity gets the parcelled copy, while mPedidos keeps the original intent, which
        // receiveResult needs to match the request.
        T activity = Robolectric.buildActivity(classe, porParcel(pedido)).setup().get();
        mPedidos.put(activity, pedido);
        return activity;
    }

    /** Hands the finished activity's result back to the one that opened it. */
    private void devolver(Activity origem, Activity aberta) {
        // The opened activity must already have called finish after setting its result.
        assertTrue(aberta.isFinishing());
        ShadowActivity shadow = shadowOf(aberta);
        // remove fetches the request and forgets it, and the result intent is parcelled just as
        // the request was.
        shadowOf(origem).receiveResult(mPedidos.remove(aberta), shadow.getResultCode(), porParcel(shadow.getResultIntent()));
    }

    private static void esperarFiltros(Activity filtros) {
        // Rows appear only after loading, so the wait needs the progress hidden and at least one
        // row in the container.
        Telas.esperar(() -> filtros.findViewById(R.id.FiltrosActivity_progress).getVisibility() == View.GONE
                && ((ViewGroup) filtros.findViewById(R.id.FiltrosActivity_lyContainer)).getChildCount() > 0);
    }

    /** The filter row with the given label. */
    private static View linha(Activity filtros, String descricao) {
        ViewGroup container = filtros.findViewById(R.id.FiltrosActivity_lyContainer);
        // Rows without a label view are skipped, and the first row whose label matches exactly is
        // returned.
        for (int i = 0; i < container.getChildCount(); i++) {
            TextView tv = container.getChildAt(i).findViewById(R.id.GenericFiltroLayout_tvDescricao);
            if (tv != null && tv.getText().toString().equals(descricao)) {
                return container.getChildAt(i);
            }
        }
        throw new AssertionError("sem o filtro " + descricao);
    }

    private static String valor(Activity filtros, String descricao) {
        return ((TextView) linha(filtros, descricao).findViewById(R.id.GenericFiltroLayout_tvValor)).getText().toString();
    }

    private static void empresa(Activity filtros, String texto) {
        RecyclerView rv = filtros.findViewById(R.id.EmpresaFiltroLayout_rvEmpresas);
        // Only children currently laid out are searched, so a company scrolled out of the list is
        // not found.
        for (int i = 0; i < rv.getChildCount(); i++) {
            View item = rv.getChildAt(i);
            if (((TextView) item.findViewById(R.id.EmpresaFiltroLayoutItem_tvDescricao)).getText().toString().equals(texto)) {
                // The click goes to the item's content view, not to the item root.
                item.findViewById(R.id.EmpresaFiltroLayoutItem_lyContent).performClick();
                return;
            }
        }
        throw new AssertionError("sem a empresa " + texto);
    }

    private static void data(View linha, Calendar dia) {
        linha.performClick();
        // The row's click must open the DatePickerDialog at once, because the latest shown dialog
        // is taken to be it.
        DatePickerDialog dialogo = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months count from zero, as DatePickerDialog expects, so the values pass
        // straight through.
        dialogo.updateDate(dia.get(Calendar.YEAR), dia.get(Calendar.MONTH), dia.get(Calendar.DAY_OF_MONTH));
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Telas.esperar(() -> !dialogo.isShowing());
    }

    /** Opens the row's choice dialog and taps the given lines (then OK, if it has one). */
    private static void escolher(View linha, int... posicoes) {
        linha.performClick();
        // Waits until a dialog is actually showing before it is cast and used.
        Telas.esperar(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView lista = dialogo.getListView();
        for (int posicao : posicoes) {
            // The adapter builds a view for each position, so lines that are not on screen can be
            // tapped too; the position also serves as the item id.
            lista.performItemClick(lista.getAdapter().getView(posicao, null, lista), posicao, posicao);
        }
        // A dialog that closed on the item tap needs no confirming; one still showing is confirmed
        // with its positive button.
        if (dialogo.isShowing()) {
            dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        Telas.esperar(() -> !dialogo.isShowing());
    }

    /** Opens the row's lookup, searches the stand-in and picks the line with the name. */
    private void cadastro(Activity filtros, String descricao, Class<? extends BaseCadastroFiltroActivity> classe,
                          String busca, String nome) throws Exception {
        linha(filtros, descricao).performClick();
        // The row's click starts the lookup activity for a result; abrir waits for that start and
        // builds the activity.
        BaseCadastroFiltroActivity pesquisa = abrir(filtros, classe);
        ((SearchView) pesquisa.findViewById(R.id.BaseCadastroFiltroActivity_searchView)).setQuery(busca, true);
        RecyclerView rv = pesquisa.findViewById(R.id.BaseCadastroFiltroActivity_rvItems);
        // Results come from the server after the query is submitted, so the list is polled until
        // it has rows.
        Telas.esperar(() -> rv.getChildCount() > 0);
        Telas.salvar(pesquisa, "filtro_busca_" + busca);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View item = rv.getChildAt(i);
            if (((TextView) item.findViewById(R.id.BaseCadastroFiltroItem_tvDescricao)).getText().toString().equals(nome)) {
                // The tap makes the lookup finish with the chosen item, which devolver hands back
                // to the filters.
                item.performClick();
                devolver(filtros, pesquisa);
                return;
            }
        }
        // Also reached when the wanted name is not among the rows currently laid out.
        throw new AssertionError("a busca por " + busca + " não achou " + nome);
    }

    private static void assertConsulta(BaseConsultaFragment relatorio, String... trechos) {
        // the SQL is built for the logged-in user's database fields, as ConsultaLoader does
        ConsultaFieldCompat.getInstance().attachUsuarioWithThread(ControleAcesso.getInstance().getUsuario());
        String sql;
        try {
            // getSQL gives several parts; joining them with newlines lets each piece be searched
            // in one string.
            sql = String.join("\n", relatorio.getConsulta().getSQL());
        } finally {
            // Detached in finally, so a failure while building the SQL does not leave the user
            // attached to the thread.
            ConsultaFieldCompat.getInstance().detachUsuarioFromThread();
        }
        for (String trecho : trechos) {
            // Each piece must appear somewhere in the SQL, and a failure names the missing piece.
            assertTrue(trecho, sql.contains(trecho));
        }
    }

    @Test
    public void filtrosDoRelatorioDeVendasNoCelular() throws Exception {
        MainActivity main = Telas.entrar();
        TextView contador = main.findViewById(R.id.filtros_tvBadge);
        TextView total = main.findViewById(R.id.VendasSinteticoFrag_tvTotalVendas);
        // Kept to compare with the total once the filters are cleared.
        String totalDoDia = total.getText().toString();
        assertEquals(View.GONE, contador.getVisibility());

        ((View) contador.getParent()).performClick();
        // The badge's parent is the filter button on the phone layout.
        FiltrosActivity filtros = abrir(main, FiltrosActivity.class);
        esperarFiltros(filtros);
        empresa(filtros, "#1 Loja Centro");
        // Dates are relative to today, from ten days back to three days back, so the range does
        // not depend on when the tests run.
        Calendar ini = Calendar.getInstance();
        ini.add(Calendar.DAY_OF_MONTH, -10);
        Calendar fim = Calendar.getInstance();
        fim.add(Calendar.DAY_OF_MONTH, -3);
        data(linha(filtros, "Data inicial"), ini);
        data(linha(filtros, "Data final"), fim);
        cadastro(filtros, "Cliente", ClienteFiltroActivity.class, "bruno", "Bruno Lima");
        escolher(linha(filtros, "Status"), 4);          // Faturado and Baixado checked: Baixado off
        escolher(linha(filtros, "Origem"), 3);          // Todas, Retaguarda, PDV, Tablet
        escolher(linha(filtros, "Situação"), 2);        // Todas, Normal, Aguardando entrega
        Telas.salvar(filtros, "filtros_vendas");
        assertEquals("Bruno Lima", valor(filtros, "Cliente"));
        assertEquals("Faturado", valor(filtros, "Status"));
        assertEquals("Tablet", valor(filtros, "Origem"));
        assertEquals("Aguardando entrega", valor(filtros, "Situação"));

        // Filtrar finishes the activity, and devolver hands its result to MainActivity.
        filtros.findViewById(R.id.FiltrosActivity_btnFiltrar).performClick();
        devolver(main, filtros);
        esperarRelatorio(main);
        Telas.salvar(main, "vendas_filtradas");
        assertEquals("5", contador.getText().toString());
        assertEquals(View.VISIBLE, contador.getVisibility());
        // The dates are formatted with ConsultaUtils.dateToStr, so they match how the SQL writes
        // them.
        assertConsulta(relatorio(main), "EMP.ID = 1", "PED.FK_CADASTRO = 102", "PED.STATUS IN (2)", "PED.ORIGEM = 2",
                "PED.FK_PEDIDO_SITUACAO = 2", ConsultaUtils.dateToStr(ini.getTime()), ConsultaUtils.dateToStr(fim.getTime()));
        assertEquals("R$ 33.28", total.getText().toString());

        // limpar: back to the defaults
        ((View) contador.getParent()).performClick();
        filtros = abrir(main, FiltrosActivity.class);
        esperarFiltros(filtros);
        // Limpar only resets the rows, and Filtrar is still pressed to send them back to the
        // report.
        filtros.findViewById(R.id.FiltrosActivity_btnLimpar).performClick();
        assertEquals("", valor(filtros, "Cliente"));
        assertEquals("Todas", valor(filtros, "Origem"));
        filtros.findViewById(R.id.FiltrosActivity_btnFiltrar).performClick();
        devolver(main, filtros);
        esperarRelatorio(main);
        assertEquals(View.GONE, contador.getVisibility());
        // Zero changed filters, a hidden badge and the earlier total show that the report is back
        // at its defaults.
        assertEquals(0, relatorio(main).getConsulta().getFiltrosAlteradosCount());
        assertEquals(totalDoDia, total.getText().toString());
    }

    /**
     * A landscape tablet configuration, where the filter panel is part of MainActivity, so the
     * helpers get main as the filter screen.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void painelDeFiltrosDoTabletNoRelatorioDeContas() throws Exception {
        MainActivity main = Telas.entrar();
        esperarFiltros(main);                           // the panel, with the sales filters first
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_contas);
        // Switching tabs reloads the report and rebuilds the panel with the accounts filters, so
        // both waits run again.
        esperarRelatorio(main);
        esperarFiltros(main);
        TextView contador = main.findViewById(R.id.filtros_tvBadge);
        TextView pagar = main.findViewById(R.id.ContasSinteticoFrag_tvPagarTotal);
        String pagarDoDia = pagar.getText().toString();
        assertEquals(View.GONE, contador.getVisibility());

        // Sixty days back to today.
        Calendar ini = Calendar.getInstance();
        ini.add(Calendar.DAY_OF_MONTH, -60);
        escolher(linha(main, "Período"), 0);            // Data de emissão, vencimento, pagamento
        data(linha(main, "Data inicial"), ini);
        data(linha(main, "Data final"), Calendar.getInstance());
        // The lookup is started from main, so abrir and devolver use main as the origin.
        cadastro(main, "Cliente / Fornecedor", ClienteFornecedorFiltroActivity.class, "bebidas", "Bebidas Sul");
        escolher(linha(main, "Situação"), 2);           // Todas, Liquidadas, Abertas
        assertEquals("Bebidas Sul", valor(main, "Cliente / Fornecedor"));
        // On the tablet, Filtrar applies the filters in place, with no activity result involved.
        main.findViewById(R.id.FiltrosActivity_btnFiltrar).performClick();
        esperarRelatorio(main);
        esperarFiltros(main);
        Telas.salvar(main, "contas_filtradas_tablet");
        assertEquals("3", contador.getText().toString());
        assertEquals(View.VISIBLE, contador.getVisibility());
        // Only the start date is checked, as the opening of the between clause.
        assertConsulta(relatorio(main), "CT.FK_CADASTRO = 202", "CP.STATUS <> 1",
                "CT.DATA_EMISSAO between '" + ConsultaUtils.dateToStr(ini.getTime()) + "'");
        assertEquals("R$ 1,058.50", pagar.getText().toString());

        // the panel's clear icon resets and applies at once
        main.findViewById(R.id.FiltrosActivity_ivLimpar).performClick();
        esperarRelatorio(main);
        esperarFiltros(main);
        assertEquals(View.GONE, contador.getVisibility());
        assertEquals(0, relatorio(main).getConsulta().getFiltrosAlteradosCount());
        assertEquals("", valor(main, "Cliente / Fornecedor"));
        assertEquals(pagarDoDia, pagar.getText().toString());
    }
}
