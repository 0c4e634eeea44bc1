/*
 * Builds ready-made lists of query objects for a preset. Each class listed by the chosen
 * ConsultaPadraoTipo is instantiated by reflection and given its default filters. In the FULL
 * preset, classes that work with a custom period are expanded into one instance per constant of
 * their period enum, so every period gets its own query.
 */
package br.com.renlavio.ceo.lib.geral;

import br.com.syrotix.lib.FuturaLibUtils;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaBase;
import br.com.renlavio.ceo.lib.model.consulta.dados.checkout.ConsultaCheckoutSintetico;
import br.com.renlavio.ceo.lib.model.consulta.dados.contas.ConsultaContasSintetico;
import br.com.renlavio.ceo.lib.model.consulta.dados.empresas.ConsultaEmpresas;
import br.com.renlavio.ceo.lib.model.consulta.dados.ponto.ConsultaPontoSintetico;
import br.com.renlavio.ceo.lib.model.consulta.dados.produtos.ConsultaProdutoGrupoSintetico;
import br.com.renlavio.ceo.lib.model.consulta.dados.vendas.ConsultaVendasSintetico;
import br.com.renlavio.ceo.lib.model.consulta.interfaces.IConsultaPeriodoPersonalizado;
import br.com.renlavio.ceo.lib.tipo.TiposComum;

import java.util.ArrayList;

public class ConsultasPadrao {

    public static ArrayList<ConsultaBase> getConsultas(ConsultaPadraoTipo tipo) {
        try {
            ArrayList<ConsultaBase> consultas = new ArrayList<>();
            ConsultaBase c;
            for (Class<? extends ConsultaBase> clazz : tipo.getConsultas()) {
                // Expansion applies only to FULL; in INIT every class yields a single instance
                // even if it supports custom periods.
                if (tipo == ConsultaPadraoTipo.FULL && FuturaLibUtils.isAssignableFrom(clazz, IConsultaPeriodoPersonalizado.class)) {
                    // This instance only serves to read the enum type of its current period, so
                    // getPeriodoConsulta must return a non-null enum constant by default.
                    IConsultaPeriodoPersonalizado base = ((IConsultaPeriodoPersonalizado) clazz.newInstance());
                    TiposComum.PeriodoBase[] consultaPeriodoValues = (TiposComum.PeriodoBase[]) base.getPeriodoConsulta().getClass().getEnumConstants();
                    for (TiposComum.PeriodoBase consultaPeriodo : consultaPeriodoValues) {
                        c = clazz.newInstance();
                        // Default filters are applied before the period is set on each instance,
                        // so each one ends with its own period.
                        c.setFiltrosPadrao();
                        ((IConsultaPeriodoPersonalizado) c).setPeriodoConsulta(consultaPeriodo);
                        consultas.add(c);
                    }
                } else {
                    c = clazz.newInstance();
                    c.setFiltrosPadrao();
                    consultas.add(c);
                }
            }
            return consultas;
        } catch (Exception e) {
            // Reflection failures, such as a missing no-argument constructor, are rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }


    /**
     * Each preset lists query classes in the order their instances are added; INIT holds two
     * classes and FULL six.
     */
    public enum ConsultaPadraoTipo {
        INIT(ConsultaEmpresas.class, ConsultaVendasSintetico.class),
        FULL(ConsultaEmpresas.class, ConsultaVendasSintetico.class, ConsultaProdutoGrupoSintetico.class, ConsultaContasSintetico.class, ConsultaCheckoutSintetico.class,
                ConsultaPontoSintetico.class);

        private final Class<? extends ConsultaBase>[] mConsultas;

        ConsultaPadraoTipo(final Class<? extends ConsultaBase>... consultas) {
            mConsultas = consultas;
        }

        /**
         * Private, yet reachable from the enclosing class, which is its only caller.
         */
        private Class<? extends ConsultaBase>[] getConsultas() {
            return mConsultas;
        }
    }

}
