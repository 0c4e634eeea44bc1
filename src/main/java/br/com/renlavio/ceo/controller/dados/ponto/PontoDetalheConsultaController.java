/*
 * Pulls two slices out of a Ponto detail query result: the APURACAO section as a single record and
 * the APURACAO_DIA section as a record list. Both are selected through
 * ConsultaPontoDetalhe.getRegistrosFromDados. They are cached in fields when onLoadConsulta runs
 * and read back by the getters, which return null before the first load.
 */
package br.com.renlavio.ceo.controller.dados.ponto;

import br.com.renlavio.ceo.controller.dados.BaseConsultaController;
import br.com.renlavio.ceo.filtro.builder.BaseFiltroBuilder;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.dados.ponto.ConsultaPontoDetalhe;

public class PontoDetalheConsultaController extends BaseConsultaController<ConsultaPontoDetalhe> {

    private ConsultaResult.Registro mApuracao;
    private ConsultaResult.Registros mApuracaoDia;

    @Override
    public void onLoadConsulta(ConsultaResult result) {
        // The APURACAO section is reduced to one Registro via getRegistro(), while the day section
        // below is kept as a list.
        mApuracao = ConsultaPontoDetalhe.getRegistrosFromDados(result.getDados(),
                ConsultaPontoDetalhe.TipoSQL.APURACAO).getRegistro();
        mApuracaoDia = ConsultaPontoDetalhe.getRegistrosFromDados(result.getDados(),
                ConsultaPontoDetalhe.TipoSQL.APURACAO_DIA);
    }

    public ConsultaResult.Registro getApuracao() {
        return mApuracao;
    }

    public ConsultaResult.Registros getApuracaoDia() {
        return mApuracaoDia;
    }

    @Override
    public Class<? extends BaseFiltroBuilder> getFiltroBuilder() {
        return null;
    }
}
