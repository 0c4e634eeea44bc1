/*
 * Builds the filters for checkout queries: a new Filtro bound to the given query, with an Empresas
 * group holding one company item and a Datas group holding start and end date items, in that
 * order.
 */
package br.com.renlavio.ceo.filtro.builder;

import br.com.renlavio.ceo.filtro.model.Filtro;
import br.com.renlavio.ceo.filtro.model.FiltroGrupo;
import br.com.renlavio.ceo.filtro.model.FiltroItem;
import br.com.renlavio.ceo.filtro.ui.EmpresaFiltroLayoutBuilder;
import br.com.renlavio.ceo.filtro.ui.GenericFiltroLayoutBuilder;
import br.com.renlavio.ceo.lib.model.consulta.dados.checkout.ConsultaCheckoutBase;

public class CheckoutFiltroBuilder extends BaseFiltroBuilder<ConsultaCheckoutBase> {
    @Override
    public Filtro build(ConsultaCheckoutBase consultaBase) {

        // The company item uses the FiltroItem constructor without a label text, unlike the two
        // date items.
        return new Filtro()
                .setConsulta(consultaBase)
                .addGrupo(new FiltroGrupo("Empresas")
                        .addItem(new FiltroItem("empresa_id", EmpresaFiltroLayoutBuilder.class))
                )
                .addGrupo(new FiltroGrupo("Datas")
                        .addItem(new FiltroItem("data_ini", "Data inicial", GenericFiltroLayoutBuilder.class))
                        .addItem(new FiltroItem("data_fim", "Data final", GenericFiltroLayoutBuilder.class))
                )
                ;
    }
}
