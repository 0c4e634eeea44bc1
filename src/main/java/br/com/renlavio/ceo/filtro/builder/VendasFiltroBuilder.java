/*
 * Builds the filters for ConsultaVendasBase queries and is the builder that
 * VendasSinteticoConsultaController returns. The new Filtro is bound to the given query and gets,
 * in order, an Empresas group with a company item, a Datas group with start and end dates, and an
 * Outros filtros group with client, status, origin and order-situation items.
 */
package br.com.renlavio.ceo.filtro.builder;

import br.com.renlavio.ceo.filtro.model.Filtro;
import br.com.renlavio.ceo.filtro.model.FiltroGrupo;
import br.com.renlavio.ceo.filtro.model.FiltroItem;
import br.com.renlavio.ceo.filtro.model.options.PedidoSituacaoCadastroOptions;
import br.com.renlavio.ceo.filtro.ui.ClienteFiltroLayoutBuilder;
import br.com.renlavio.ceo.filtro.ui.EmpresaFiltroLayoutBuilder;
import br.com.renlavio.ceo.filtro.ui.GenericFiltroLayoutBuilder;
import br.com.renlavio.ceo.filtro.ui.SimpleCadastroFiltroLayoutBuilder;
import br.com.renlavio.ceo.lib.model.consulta.dados.vendas.ConsultaVendasBase;

public class VendasFiltroBuilder extends BaseFiltroBuilder<ConsultaVendasBase> {
    @Override
    public Filtro build(ConsultaVendasBase consulta) {
        // The client item keeps an empty string as its empty-value text, while status, origem and
        // situacao_id use "Todas". situacao_id is the only item with cadastro options, a new
        // PedidoSituacaoCadastroOptions on each build call. ProdutosFiltroBuilder repeats this
        // same structure, so the two builds differ only in the query type they accept.
        return new Filtro()
                .setConsulta(consulta)

                .addGrupo(new FiltroGrupo("Empresas")
                        .addItem(new FiltroItem("empresa_id", EmpresaFiltroLayoutBuilder.class))
                )
                .addGrupo(new FiltroGrupo("Datas")
                        .addItem(new FiltroItem("data_ini", "Data inicial", GenericFiltroLayoutBuilder.class))
                        .addItem(new FiltroItem("data_fim", "Data final", GenericFiltroLayoutBuilder.class))
                )
                .addGrupo(new FiltroGrupo("Outros filtros")
                        .addItem(new FiltroItem("cliente_id", "Cliente", ClienteFiltroLayoutBuilder.class)
                                .setEmptyValueText("")
                        )
                        .addItem(new FiltroItem("status", "Status", GenericFiltroLayoutBuilder.class)
                                .setEmptyValueText("Todas")
                        )
                        .addItem(new FiltroItem("origem", "Origem", GenericFiltroLayoutBuilder.class)
                                .setEmptyValueText("Todas")
                        )
                        .addItem(new FiltroItem("situacao_id", "Situação", SimpleCadastroFiltroLayoutBuilder.class)
                                .setEmptyValueText("Todas")
                                .setCadastroOptions(new PedidoSituacaoCadastroOptions())
                        )
                );
    }
}
