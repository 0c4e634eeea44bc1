/*
 * Loads the analytic product-group query into one DadosProdutoGrupo holder with two record lists.
 * One list is selected by TipoSQL.PRODUTO and the other by TipoSQL.GRUPO, and both are read from
 * the same result data. The filter-builder class is ProdutosFiltroBuilder. The holder is final, so
 * callers can keep the reference from getDadosProdutoGrupo and still read the lists refreshed by
 * each load.
 */
package br.com.renlavio.ceo.controller.dados.produtos;

import br.com.renlavio.ceo.controller.dados.BaseConsultaController;
import br.com.renlavio.ceo.filtro.builder.BaseFiltroBuilder;
import br.com.renlavio.ceo.filtro.builder.ProdutosFiltroBuilder;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.dados.produtos.ConsultaProdutoGrupoInfoProdutosAnalitico;

public class ProdutoGrupoAnaliticoConsultaController extends BaseConsultaController<ConsultaProdutoGrupoInfoProdutosAnalitico> {

    private final DadosProdutoGrupo mDadosProdutoGrupo = new DadosProdutoGrupo();

    public DadosProdutoGrupo getDadosProdutoGrupo() {
        return mDadosProdutoGrupo;
    }

    @Override
    public Class<? extends BaseFiltroBuilder> getFiltroBuilder() {
        return ProdutosFiltroBuilder.class;
    }

    @Override
    public void onLoadConsulta(ConsultaResult result) {
        // Both lists come from one Dados object, so they reflect the same query run. Before the
        // first load, both getters return null.
        mDadosProdutoGrupo.mRegistrosGeral =
                ConsultaProdutoGrupoInfoProdutosAnalitico.getRegistrosFromDados(result.getDados(),
                        ConsultaProdutoGrupoInfoProdutosAnalitico.TipoSQL.PRODUTO);
        mDadosProdutoGrupo.mRegistrosGeralGrupo =
                ConsultaProdutoGrupoInfoProdutosAnalitico.getRegistrosFromDados(result.getDados(),
                        ConsultaProdutoGrupoInfoProdutosAnalitico.TipoSQL.GRUPO);
    }

    /**
     * Holds the PRODUTO list as the general list and the GRUPO list as the group list. Its fields
     * are assigned only by the outer onLoadConsulta.
     */
    public class DadosProdutoGrupo {
        private ConsultaResult.Registros mRegistrosGeral;
        private ConsultaResult.Registros mRegistrosGeralGrupo;

        public ConsultaResult.Registros getRegistrosGeral() {
            return mRegistrosGeral;
        }

        public ConsultaResult.Registros getRegistrosGeralGrupo() {
            return mRegistrosGeralGrupo;
        }
    }
}
