/*
 * Checks ConsultaUtils helpers on plain values, with no server involved. It covers reading a row's
 * date text and its integer enum ordinals (out of range and absent keys included), building a
 * BETWEEN filter for a period with or without doubled quotes, the comparative week period, and
 * copying a summary query's filters into a list query.
 */
package br.com.renlavio.ceo.lib;

import br.com.renlavio.ceo.lib.geral.ConsultaUtils;
import br.com.renlavio.ceo.lib.model.PeriodoData;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.dados.vendas.ConsultaVendasAnalitico;
import br.com.renlavio.ceo.lib.model.consulta.dados.vendas.ConsultaVendasSintetico;
import br.com.renlavio.ceo.lib.tipo.TiposComum.PeriodoConsulta;
import br.com.syrotix.lib.tipo.TiposComum.PedidoStatus;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;
import org.junit.Test;

import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Reading rows (dates, enum ordinals), the period filters and the copy of a query's filters. */
public class ConsultaUtilsTest {

    @Test
    public void leDatasEEnunsDosRegistros() {
        ConsultaResult.Registro reg = new ConsultaResult.Registro();
        reg.put("dia", "2026-03-04");
        reg.put("status", 3);
        reg.put("fora", 9);
        // GregorianCalendar months start at zero, so month 2 is March, matching "2026-03-04".
        assertEquals(new GregorianCalendar(2026, 2, 4).getTime(), ConsultaUtils.parseDate(reg, "dia"));
        // The integer is read as an ordinal, and ordinal 3 gives CANCELADO.
        assertEquals(PedidoStatus.CANCELADO, ConsultaUtils.getEnum(reg, "status", PedidoStatus.class));
        // An ordinal past the last constant gives null rather than an exception.
        assertNull(ConsultaUtils.getEnum(reg, "fora", PedidoStatus.class));
        // A key missing from the row gives the default passed in.
        assertEquals(PedidoStatus.ABERTO, ConsultaUtils.getEnum(reg, "ausente", PedidoStatus.class, PedidoStatus.ABERTO));
    }

    @Test
    public void filtroDePeriodoDentroDeExecuteStatementDobraAspas() {
        PeriodoData p = new PeriodoData(new GregorianCalendar(2026, 0, 1).getTime(), new GregorianCalendar(2026, 0, 31).getTime());
        // Dates come out month-day-year, so 31 January is '01-31-2026'.
        assertEquals("D BETWEEN '01-01-2026' AND '01-31-2026'", ConsultaUtils.getFiltroPeriodo("D", p));
        // With true, each single quote is doubled, so the filter can sit inside a quoted SQL
        // string.
        assertEquals("D BETWEEN ''01-01-2026'' AND ''01-31-2026''", ConsultaUtils.getFiltroPeriodo("D", p, true));
    }

    @Test
    public void semanaComparativaCobreOnzeSemanasDeDomingoASabado() {
        PeriodoData p = ConsultaUtils.getDataFromPeriodoConsulta(PeriodoConsulta.SEMANA, true);
        LocalDate ini = new LocalDate(p.getDataIni()), fim = new LocalDate(p.getDataFim());
        assertEquals(DateTimeConstants.SUNDAY, ini.getDayOfWeek());
        assertEquals(DateTimeConstants.SATURDAY, fim.getDayOfWeek());
        // The span depends on today's date, but it always runs from a Sunday to a Saturday: 11
        // weeks are 77 days, which is 76 days between the first and the last.
        assertEquals(76, org.joda.time.Days.daysBetween(ini, fim).getDays());
    }

    @Test
    public void cloneLevaOsFiltrosDoResumoParaALista() throws Exception {
        ConsultaVendasSintetico sintetico = new ConsultaVendasSintetico();
        sintetico.setEmpresaId(2);
        sintetico.setClienteId(105);
        ConsultaVendasAnalitico analitico = ConsultaUtils.cloneConsulta(sintetico, ConsultaVendasAnalitico.class);
        // Changing the source after the copy leaves the copy's value at 2.
        sintetico.setEmpresaId(3);
        assertEquals(2, analitico.getEmpresaId());
        assertEquals(105, analitico.getClienteId());
        assertEquals(sintetico.getPedidoStatus(), analitico.getPedidoStatus());
    }
}
