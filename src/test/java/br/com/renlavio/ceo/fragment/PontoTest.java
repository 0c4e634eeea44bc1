/*
 * Drives the Ponto report in Robolectric: the summary counts for today, yesterday and a custom
 * period, the employee list grouped by state, and one employee's apuração detail. contagens joins
 * the total with the six per-state counts into one string, so each screen is checked with a single
 * assertion. The Relatorios helpers wait on loads. Custom periods are applied through filtrar on a
 * clone of the fragment's query. After every test, tearDown calls Telas.novoProcesso.
 */
package br.com.renlavio.ceo.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.Telas;
import br.com.renlavio.ceo.activity.MainActivity;
import br.com.renlavio.ceo.fragment.ponto.PontoSinteticoFragment;
import br.com.renlavio.ceo.lib.model.consulta.dados.ponto.ConsultaPontoSintetico;

import com.google.android.material.tabs.TabLayout;

import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static br.com.renlavio.ceo.fragment.Relatorios.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Ponto: summary per day, employees by group, an apuração's detail. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PontoTest {

    /**
     * Order of the per-state counts as they appear in the joined string: working, resting, not
     * arrived, day off, away, holidays.
     */
    private static final int[] CONTAGENS = {R.id.PontoSinteticoFrag_tvQuantidadeTrabalhando,
            R.id.PontoSinteticoFrag_tvQuantidadeDescanso, R.id.PontoSinteticoFrag_tvQuantidadeNaoChegaram,
            R.id.PontoSinteticoFrag_tvQuantidadeFolga, R.id.PontoSinteticoFrag_tvQuantidadeAfastamento,
            R.id.PontoSinteticoFrag_tvQuantidadeFerias};

    /**
     * JUnit runs this after every test, whether it passed or failed.
     */
    @After
    public void tearDown() throws Exception {
        Telas.novoProcesso();
    }

    /**
     * Reads the texts without waiting, so callers first wait on the total with texto; the result
     * is the total followed by the six counts, separated by single spaces.
     */
    private static String contagens(MainActivity main) {
        StringBuilder s = new StringBuilder(((TextView) main.findViewById(R.id.PontoSinteticoFrag_tvTotalColaboradores)).getText());
        for (int id : CONTAGENS) {
            s.append(' ').append(((TextView) main.findViewById(id)).getText());
        }
        return s.toString();
    }

    @Test
    public void resumoListaEDetalhe() throws Exception {
        MainActivity main = Telas.entrar();
        clicar(main, main.findViewById(R.id.navigation_ponto));

        // today: total, working, resting, not arrived, day off, away, holidays
        texto(main, R.id.PontoSinteticoFrag_tvTotalColaboradores);
        // The six counts add up to the total: 3+2+1+1+1+1 = 9.
        assertEquals("9 3 2 1 1 1 1", contagens(main));
        // Three company rows.
        assertEquals(3, lista(main, R.id.PontoSinteticoFrag_rvItens).getAdapter().getItemCount());
        Telas.salvar(main, "ponto_resumo");

        // The total card opens the analytic list of all nine employees.
        clicar(main, main.findViewById(R.id.PontoSinteticoFrag_cvTotal));
        RecyclerView rv = lista(main, R.id.PontoAnaliticoFrag_rvItens);
        assertEquals(9, rv.getAdapter().getItemCount());
        // Row 0 also carries the header of the first group, working, with its three employees.
        View fernanda = linha(rv, 0);
        assertEquals("Trabalhando", texto(fernanda, R.id.PontoAnaliticoItemHeader_tvGrupo));
        assertEquals("3 colaboradores", texto(fernanda, R.id.PontoAnaliticoItemHeader_tvQtdColaboradores));
        assertEquals("Fernanda Alves", texto(fernanda, R.id.PontoAnaliticoItem_tvNomeFuncionario));
        Telas.salvar(main, "ponto_lista");
        // Scrolls to the last of the nine rows, position 8, for the end-of-list capture.
        linha(rv, 8);
        Telas.salvar(main, "ponto_lista_fim");

        // The row view kept from position 0 is tapped to open Fernanda's apuração.
        clicar(main, fernanda.findViewById(R.id.PontoAnaliticoItem_lyContent));
        assertEquals("Fernanda Alves", texto(main, R.id.PontoDetalheFrag_tvNomeFuncionario));
        assertEquals("Aberta", texto(main, R.id.PontoDetalheFrag_tvApuracaoStatus));
        // one row per day of the current apuração up to today
        RecyclerView dias = lista(main, R.id.PontoDetalheFrag_rvItens);
        // One row per day from the 1st up to today, so on the 15th of a month the list has 15
        // rows.
        assertEquals(new LocalDate().getDayOfMonth(), dias.getAdapter().getItemCount());
        // the sample's only overtime is HORA_EXTRA_1's 45 minutes, with no HORA_EXTRA_2
        for (int i = 0; i < dias.getAdapter().getItemCount(); i++) {
            TextView extra = linha(dias, i).findViewById(R.id.PontoDetalheItem_tvTotalHoraExtra);
            // A hidden overtime label counts as empty.
            String horas = extra.getVisibility() == View.VISIBLE ? extra.getText().toString() : "";
            // Every day shows either no overtime or exactly +00:45.
            assertTrue(horas, horas.isEmpty() || horas.equals("Horas extras: +00:45"));
        }
        Telas.salvar(main, "ponto_detalhe");
        // rolarAte adds up the tops up to the enclosing NestedScrollView and scrolls it to the
        // list's top.
        rolarAte(dias);
        Telas.salvar(main, "ponto_detalhe_dias");
    }

    /**
     * Covers the 'yesterday' tab, a custom start date, and a date with no employees at all.
     */
    @Test
    public void ontemPersonalizadoESemColaboradores() throws Exception {
        MainActivity main = Telas.entrar();
        clicar(main, main.findViewById(R.id.navigation_ponto));
        texto(main, R.id.PontoSinteticoFrag_tvTotalColaboradores);

        ((TabLayout) main.findViewById(R.id.PontoSinteticoFrag_tabLayout)).getTabAt(1).select();
        // A tab change is not a clicar, so the wait for the reload is done here.
        ocioso(main);
        // Yesterday's split still sums to the total: 1+4+1+1+1+1 = 9.
        assertEquals("9 1 4 1 1 1 1", contagens(main));
        Telas.salvar(main, "ponto_ontem");

        // the first day of the previous apuração: Distribuidora Norte has no rows, the others do
        PontoSinteticoFragment resumo = fragmento(main);
        ConsultaPontoSintetico consulta = (ConsultaPontoSintetico) resumo.getConsulta().deepClone();
        // Only the start date changes, to the 1st of last month; the end date is kept from the
        // current query.
        consulta.setDataIni(new LocalDate().minusMonths(1).withDayOfMonth(1).toDate());
        filtrar(main, resumo, consulta);
        TabLayout abas = main.findViewById(R.id.PontoSinteticoFrag_tabLayout);
        // A period set through the filter selects the PERSONALIZADO tab.
        assertEquals("PERSONALIZADO", abas.getTabAt(abas.getSelectedTabPosition()).getText().toString());
        // Only the total, 7, is fixed; the pattern accepts any six counts.
        assertTrue(contagens(main), contagens(main).matches("7( \\d+){6}"));
        Telas.salvar(main, "ponto_personalizado");

        // a day before any apuração: no employees
        consulta = (ConsultaPontoSintetico) resumo.getConsulta().deepClone();
        // Three months back lies before any apuração.
        consulta.setDataIni(new LocalDate().minusMonths(3).toDate());
        filtrar(main, resumo, consulta);
        // With no employees the empty-data view is shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.sintetico_empty_data).getVisibility());
        Telas.salvar(main, "ponto_sem_colaboradores");
    }
}
