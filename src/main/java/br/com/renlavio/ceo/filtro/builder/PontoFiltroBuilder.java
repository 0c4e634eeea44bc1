/*
 * Builds a new Filtro for ConsultaPontoBase queries with an Empresas group and a Datas group.
 * Unlike the other builders here, Datas holds only the data_ini item, labelled "Data", with no end
 * date.
 */
package br.com.renlavio.ceo.filtro.builder;

import br.com.renlavio.ceo.filtro.model.Filtro;
import br.com.renlavio.ceo.filtro.model.FiltroGrupo;
import br.com.renlavio.ceo.filtro.model.FiltroItem;
import br.com.renlavio.ceo.filtro.ui.EmpresaFiltroLayoutBuilder;
import br.com.renlavio.ceo.filtro.ui.GenericFiltroLayoutBuilder;
import br.com.renlavio.ceo.lib.model.consulta.dados.ponto.ConsultaPontoBase;

public class PontoFiltroBuilder extends BaseFiltroBuilder<ConsultaPontoBase> {
    @Override
    public Filtro build(ConsultaPontoBase consulta) {
        // The chain relies on setConsulta and addGrupo each returning a Filtro, so groups are
        // added in the order written.
        return new Filtro()
                .setConsulta(consulta)

                .addGrupo(new FiltroGrupo("Empresas")
                        .addItem(new FiltroItem("empresa_id", EmpresaFiltroLayoutBuilder.class))
                )
                .addGrupo(new FiltroGrupo("Datas")
                        .addItem(new FiltroItem("data_ini", "Data", GenericFiltroLayoutBuilder.class))
                )
                ;
    }
}
