/*
 * Keeps the record set from the latest loaded analytic sales query result so callers can read it
 * through getRegistros. It returns no filter builder class.
 */
package br.com.renlavio.ceo.controller.dados.vendas;

import br.com.renlavio.ceo.controller.dados.BaseConsultaController;
import br.com.renlavio.ceo.filtro.builder.BaseFiltroBuilder;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.dados.vendas.ConsultaVendasAnalitico;

public class VendasAnaliticoConsultaController extends BaseConsultaController<ConsultaVendasAnalitico> {

    private ConsultaResult.Registros mRegistros;

    @Override
    public void onLoadConsulta(ConsultaResult result) {
        // Each load replaces the previous records. Before the first load the field is null.
        mRegistros = result.getDados().getRegistros();
    }

    public ConsultaResult.Registros getRegistros() {
        return mRegistros;
    }

    @Override
    public Class<? extends BaseFiltroBuilder> getFiltroBuilder() {
        return null;
    }
}
