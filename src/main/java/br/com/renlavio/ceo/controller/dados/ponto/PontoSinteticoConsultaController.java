/*
 * Controller for the Ponto summary query. The constructor creates a ConsultaPontoSintetico with
 * its default filters and registers it through setConsulta. Each load stores the EMPRESA-grouped
 * record list in a DadosPonto holder. The holder is final and created once, so a reference
 * obtained from getDadosPonto sees the newer list after later loads.
 */
package br.com.renlavio.ceo.controller.dados.ponto;

import br.com.renlavio.ceo.controller.dados.BaseConsultaController;
import br.com.renlavio.ceo.filtro.builder.BaseFiltroBuilder;
import br.com.renlavio.ceo.filtro.builder.PontoFiltroBuilder;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.dados.ponto.ConsultaPontoSintetico;

public class PontoSinteticoConsultaController extends BaseConsultaController<ConsultaPontoSintetico> {

    private final DadosPonto mDadosPonto = new DadosPonto();

    public PontoSinteticoConsultaController() {
        ConsultaPontoSintetico consulta = new ConsultaPontoSintetico();
        consulta.setFiltrosPadrao();
        setConsulta(consulta);
    }

    public DadosPonto getDadosPonto() {
        return mDadosPonto;
    }

    @Override
    public Class<? extends BaseFiltroBuilder> getFiltroBuilder() {
        // Unlike the analytic and detail Ponto controllers, this one names PontoFiltroBuilder as
        // its filter-builder class.
        return PontoFiltroBuilder.class;
    }

    @Override
    public void onLoadConsulta(ConsultaResult result) {
        mDadosPonto.mRegistrosGeral = ConsultaPontoSintetico.getRegistrosFromDados(result.getDados(),
                                                    ConsultaPontoSintetico.TipoAgrupamentoPonto.EMPRESA);
    }

    /**
     * Inner holder class whose private field is written directly by the outer onLoadConsulta,
     * which Java permits for nested classes.
     */
    public class DadosPonto {
        private ConsultaResult.Registros mRegistrosGeral;

        public ConsultaResult.Registros getRegistrosGeral() {
            return mRegistrosGeral;
        }
    }
}
