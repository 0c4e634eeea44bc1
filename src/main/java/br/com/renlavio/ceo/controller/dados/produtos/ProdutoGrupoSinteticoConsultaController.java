/*
 * Controller for the product-group summary query. The constructor builds a
 * ConsultaProdutoGrupoSintetico, applies its default filters and registers it with setConsulta
 * before any load. Each load fills one final DadosProdutoGrupo holder with two lists from the same
 * result: the EMPRESA grouping as the general list and the PRODUTOGRUPO grouping as the detail
 * list.
 */
package br.com.renlavio.ceo.controller.dados.produtos;

import br.com.renlavio.ceo.controller.dados.BaseConsultaController;
import br.com.renlavio.ceo.filtro.builder.BaseFiltroBuilder;
import br.com.renlavio.ceo.filtro.builder.ProdutosFiltroBuilder;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.dados.produtos.ConsultaProdutoGrupoSintetico;

public class ProdutoGrupoSinteticoConsultaController extends BaseConsultaController<ConsultaProdutoGrupoSintetico> {

    private final DadosProdutoGrupo mDadosProdutoGrupo = new DadosProdutoGrupo();

    public ProdutoGrupoSinteticoConsultaController() {
        ConsultaProdutoGrupoSintetico consulta = new ConsultaProdutoGrupoSintetico();
        // Default filters are applied before setConsulta, so the query is registered already
        // configured.
        consulta.setFiltrosPadrao();
        setConsulta(consulta);
    }

    public DadosProdutoGrupo getDadosProdutoGrupo() {
        return mDadosProdutoGrupo;
    }

    @Override
    public Class<? extends BaseFiltroBuilder> getFiltroBuilder() {
        return ProdutosFiltroBuilder.class;
    }

    @Override
    public void onLoadConsulta(ConsultaResult result) {
        // The EMPRESA grouping goes to mRegistrosGeral and the PRODUTOGRUPO grouping goes to
        // mRegistrosDetalhe. Both come from the same Dados, and both getters return null before
        // the first load.
        mDadosProdutoGrupo.mRegistrosGeral =
                ConsultaProdutoGrupoSintetico.getRegistrosFromDados(result.getDados(),
                        ConsultaProdutoGrupoSintetico.TipoAgrupamentoProdutoGrupo.EMPRESA);
        mDadosProdutoGrupo.mRegistrosDetalhe =
                ConsultaProdutoGrupoSintetico.getRegistrosFromDados(result.getDados(),
                        ConsultaProdutoGrupoSintetico.TipoAgrupamentoProdutoGrupo.PRODUTOGRUPO);
    }

    /**
     * This is a different class from the analytic controller's DadosProdutoGrupo of the same name.
     * This one holds a general list and a detail list.
     */
    public class DadosProdutoGrupo {
        private ConsultaResult.Registros mRegistrosDetalhe;
        private ConsultaResult.Registros mRegistrosGeral;

        public ConsultaResult.Registros getRegistrosGeral() {
            return mRegistrosGeral;
        }

        public ConsultaResult.Registros getRegistrosDetalhe() {
            return mRegistrosDetalhe;
        }
    }
}
