/*
 * Builds the filters for account queries as a new Filtro bound to the given query, with three
 * groups in order: Empresas, Datas and Outros filtros. Datas adds a period-type item before the
 * start and end dates, and the last group holds a client or supplier item and an account situation
 * item.
 */
package br.com.renlavio.ceo.filtro.builder;

import br.com.renlavio.ceo.filtro.model.Filtro;
import br.com.renlavio.ceo.filtro.model.FiltroGrupo;
import br.com.renlavio.ceo.filtro.model.FiltroItem;
import br.com.renlavio.ceo.filtro.ui.ClienteFornecedorFiltroLayoutBuilder;
import br.com.renlavio.ceo.filtro.ui.EmpresaFiltroLayoutBuilder;
import br.com.renlavio.ceo.filtro.ui.GenericFiltroLayoutBuilder;
import br.com.renlavio.ceo.lib.model.consulta.dados.contas.ConsultaContasBase;

public class ContasFiltroBuilder extends BaseFiltroBuilder<ConsultaContasBase> {
    @Override
    public Filtro build(ConsultaContasBase consultaBase) {

        // The client/supplier item gets an empty string as its empty-value text, while the
        // situation item gets "Todas". Only the company item is built without a label text.
        return new Filtro()
                .setConsulta(consultaBase)
                .addGrupo(new FiltroGrupo("Empresas")
                        .addItem(new FiltroItem("empresa_id", EmpresaFiltroLayoutBuilder.class))
                )
                .addGrupo(new FiltroGrupo("Datas")
                        .addItem(new FiltroItem("periodo_tipo", "Período", GenericFiltroLayoutBuilder.class))
                        .addItem(new FiltroItem("data_ini", "Data inicial", GenericFiltroLayoutBuilder.class))
                        .addItem(new FiltroItem("data_fim", "Data final", GenericFiltroLayoutBuilder.class))
                )
                .addGrupo(new FiltroGrupo("Outros filtros")
                        .addItem(new FiltroItem("cadastro_id", "Cliente / Fornecedor", ClienteFornecedorFiltroLayoutBuilder.class)
                                .setEmptyValueText("")
                        )
                        .addItem(new FiltroItem("conta_situacao", "Situação", GenericFiltroLayoutBuilder.class)
                                .setEmptyValueText("Todas")
                        )
                );
    }
}
