/*
 * Keeps the record list from the analytic Ponto query result so a view can read it after loading.
 * The field stays null until onLoadConsulta runs, and each later load replaces it.
 */
package br.com.renlavio.ceo.controller.dados.ponto;

import br.com.renlavio.ceo.controller.dados.BaseConsultaController;
import br.com.renlavio.ceo.filtro.builder.BaseFiltroBuilder;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.dados.ponto.ConsultaPontoAnalitico;

public class PontoAnaliticoConsultaController extends BaseConsultaController<ConsultaPontoAnalitico> {

    private ConsultaResult.Registros mRegistros;

    @Override
    public void onLoadConsulta(ConsultaResult result) {
        mRegistros = result.getDados().getRegistros();
    }

    public ConsultaResult.Registros getRegistros() {
        return mRegistros;
    }

    @Override
    public Class<? extends BaseFiltroBuilder> getFiltroBuilder() {
        // No filter-builder class is supplied for this screen.
        return null;
    }
}
