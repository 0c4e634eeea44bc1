/*
 * Stores the SUBGRUPO record list from a product-group subgroup detail result and exposes it
 * through getProdutos. The field is null until onLoadConsulta runs and is replaced on each load.
 */
package br.com.renlavio.ceo.controller.dados.produtos;

import br.com.renlavio.ceo.controller.dados.BaseConsultaController;
import br.com.renlavio.ceo.filtro.builder.BaseFiltroBuilder;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.dados.produtos.ConsultaProdutoGrupoSubgruposDetalhe;

public class ProdutoGrupoDetalheSubgrupoConsultaController extends BaseConsultaController<ConsultaProdutoGrupoSubgruposDetalhe> {


    private ConsultaResult.Registros mProdutos;

    @Override
    public void onLoadConsulta(ConsultaResult result) {
        mProdutos = getRegistros(result.getDados(), ConsultaProdutoGrupoSubgruposDetalhe.RegistroSubgrupo.SUBGRUPO);
    }

    /**
     * Same wrapper pattern as the product detail controller, but taking the RegistroSubgrupo enum.
     */
    private ConsultaResult.Registros getRegistros(ConsultaResult.Dados dados, ConsultaProdutoGrupoSubgruposDetalhe.RegistroSubgrupo subgrupo) {
        return ConsultaProdutoGrupoSubgruposDetalhe.getRegistrosFromDados(dados, subgrupo);
    }

    public ConsultaResult.Registros getProdutos() {
        return mProdutos;
    }

    @Override
    public Class<? extends BaseFiltroBuilder> getFiltroBuilder() {
        // This screen supplies no filter-builder class.
        return null;
    }
}
