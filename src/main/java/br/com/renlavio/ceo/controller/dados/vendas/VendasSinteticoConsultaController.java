/*
 * Builds its own ConsultaVendasSintetico with default filters when constructed and takes its
 * filters from VendasFiltroBuilder. On each load it stores two groupings of the result, by EMPRESA
 * and by DATA, in a single DadosVenda holder.
 */
package br.com.renlavio.ceo.controller.dados.vendas;

import br.com.renlavio.ceo.controller.dados.BaseConsultaController;
import br.com.renlavio.ceo.filtro.builder.BaseFiltroBuilder;
import br.com.renlavio.ceo.filtro.builder.VendasFiltroBuilder;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.dados.vendas.ConsultaVendasSintetico;

public class VendasSinteticoConsultaController extends BaseConsultaController<ConsultaVendasSintetico> {

    private final DadosVenda mDadosVenda;

    public VendasSinteticoConsultaController() {
        super();

        // The holder is final and created once, so a reference obtained from getDadosVenda stays
        // valid and shows the records of the latest load.
        mDadosVenda = new DadosVenda();

        ConsultaVendasSintetico consultaVendasSintetico = new ConsultaVendasSintetico();
        // Default filters are set on the query before it is handed to the base through
        // setConsulta.
        consultaVendasSintetico.setFiltrosPadrao();

        setConsulta(consultaVendasSintetico);
    }

    public DadosVenda getDadosVenda() {
        return mDadosVenda;
    }

    @Override
    public Class<? extends BaseFiltroBuilder> getFiltroBuilder() {
        return VendasFiltroBuilder.class;
    }

    @Override
    public void onLoadConsulta(ConsultaResult result) {
        // The EMPRESA grouping becomes the general records and the DATA grouping the detail
        // records. The outer class writes the holder's private fields directly, which Java allows
        // for an inner class.
        mDadosVenda.mRegistrosGeral = ConsultaVendasSintetico.
                getRegistrosFromDados(result.getDados(),
                        ConsultaVendasSintetico.TipoAgrupamentoVendas.EMPRESA
                );

        mDadosVenda.mRegistrosDetalhe = ConsultaVendasSintetico.
                getRegistrosFromDados(result.getDados(),
                        ConsultaVendasSintetico.TipoAgrupamentoVendas.DATA
                );
    }

    public class DadosVenda {
        private ConsultaResult.Registros mRegistrosGeral;
        private ConsultaResult.Registros mRegistrosDetalhe;

        public ConsultaResult.Registros getRegistrosGeral() {
            return mRegistrosGeral;
        }

        public ConsultaResult.Registros getRegistrosDetalhe() {
            return mRegistrosDetalhe;
        }
    }
}
