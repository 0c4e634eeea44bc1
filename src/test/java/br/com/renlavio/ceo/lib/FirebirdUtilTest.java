/*
 * Checks the text that FirebirdUtil's SetFiltro methods build. Each one takes the filter built so
 * far and returns it with one more parenthesised condition added, so the calls chain by passing
 * each result into the next.
 */
package br.com.renlavio.ceo.lib;

import br.com.renlavio.ceo.lib.basedados.firebird.FirebirdUtil;
import br.com.renlavio.ceo.lib.basedados.firebird.FirebirdUtil.FiltroIntegerTipo;
import br.com.renlavio.ceo.lib.basedados.firebird.FirebirdUtil.FiltroStringTipo;
import br.com.syrotix.lib.tipo.TiposComum.PedidoStatus;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;

/** The filter text every query's WHERE clause is built from. */
public class FirebirdUtilTest {

    @Test
    public void filtrosSeEncadeiamComAndOuOr() {
        // A blank previous filter, here a single space, gets no joining word, so the result is
        // just the condition.
        String f = FirebirdUtil.SetFiltroInteger("EMP.ID", " ", 2, FiltroIntegerTipo.IGUAL);
        assertEquals("(EMP.ID = 2)", f);
        // With the true flag the new condition is joined with "or". CONTENDO wraps the value in %
        // wildcards, and the apostrophe is doubled so it stays inside the SQL string literal.
        f = FirebirdUtil.SetFiltroString("CAD.FANTASIA", f, "D'AVILA", FiltroStringTipo.CONTENDO, true);
        assertEquals("(EMP.ID = 2) or (CAD.FANTASIA like '%D''AVILA%')", f);
        // Dates are written month-day-year, zero-padded and dash-separated, inside a between. This
        // call is joined with "and" and appended flat, without regrouping the earlier "or".
        f = FirebirdUtil.SetFiltroData("PED.DATA", f, new GregorianCalendar(2026, 0, 5).getTime(), new GregorianCalendar(2026, 1, 28).getTime());
        assertEquals("(EMP.ID = 2) or (CAD.FANTASIA like '%D''AVILA%') and (PED.DATA between '01-05-2026' and '02-28-2026')", f);
    }

    @Test
    public void filtroDeEnumUsaOrdinaisEIgnoraListaVazia() {
        ArrayList<PedidoStatus> status = new ArrayList<>(Arrays.asList(PedidoStatus.FATURADO, PedidoStatus.BAIXADO));
        // An empty previous filter also gets no joiner, and the two listed constants become the
        // numbers of the in list.
        assertEquals("(PED.STATUS in (2, 4))", FirebirdUtil.SetFiltroEnumIn("PED.STATUS", "", status));
        assertEquals("(A = 1) and (PED.STATUS not in (2, 4))", FirebirdUtil.SetFiltroEnumNotIn("PED.STATUS", "(A = 1)", status));
        // An empty list adds no condition, so the filter comes back unchanged.
        assertEquals("(A = 1)", FirebirdUtil.SetFiltroEnumIn("PED.STATUS", "(A = 1)", new ArrayList<PedidoStatus>()));
    }
}
