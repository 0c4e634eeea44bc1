/*
 * Splits a product detail query result into four pieces keyed by the RegistroProduto enum. The
 * PRODUTO section is reduced to one header record, while the PRODUTOPRECO, PRODUTOCODIGOBARRA and
 * PRODUTOESTOQUE sections are kept as record lists. onLoadConsulta fetches Dados once and passes
 * it to two private helpers, both of which go through
 * ConsultaProdutoGrupoProdutosDetalhe.getRegistrosFromDados. Every getter returns null until the
 * first load.
 */
package br.com.renlavio.ceo.controller.dados.produtos;

import br.com.renlavio.ceo.controller.dados.BaseConsultaController;
import br.com.renlavio.ceo.filtro.builder.BaseFiltroBuilder;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.dados.produtos.ConsultaProdutoGrupoProdutosDetalhe;

public class ProdutoGrupoDetalheProdutoConsultaController extends BaseConsultaController<ConsultaProdutoGrupoProdutosDetalhe> {

    private ConsultaResult.Registro mCabecalho;
    private ConsultaResult.Registros mProdutoPreco;
    private ConsultaResult.Registros mProdutoCodigoBarra;
    private ConsultaResult.Registros mProdutoEstoque;

    @Override
    public void onLoadConsulta(ConsultaResult result) {
        // Read once and reused for all four section lookups.
        ConsultaResult.Dados dados = result.getDados();
        mCabecalho = getRegistro(dados, ConsultaProdutoGrupoProdutosDetalhe.RegistroProduto.PRODUTO);
        mProdutoPreco = getRegistros(dados, ConsultaProdutoGrupoProdutosDetalhe.RegistroProduto.PRODUTOPRECO);
        mProdutoCodigoBarra = getRegistros(dados, ConsultaProdutoGrupoProdutosDetalhe.RegistroProduto.PRODUTOCODIGOBARRA);
        mProdutoEstoque = getRegistros(dados, ConsultaProdutoGrupoProdutosDetalhe.RegistroProduto.PRODUTOESTOQUE);
    }

    /**
     * Builds on getRegistros and keeps only the single Registro of that section. It is used for
     * the header, which the controller exposes as one record.
     */
    private ConsultaResult.Registro getRegistro(ConsultaResult.Dados dados, ConsultaProdutoGrupoProdutosDetalhe.RegistroProduto produto) {
        return getRegistros(dados, produto).getRegistro();
    }

    /**
     * Thin wrapper so each lookup in onLoadConsulta names only the section it wants.
     */
    private ConsultaResult.Registros getRegistros(ConsultaResult.Dados dados, ConsultaProdutoGrupoProdutosDetalhe.RegistroProduto produto) {
        return ConsultaProdutoGrupoProdutosDetalhe.getRegistrosFromDados(dados, produto);
    }

    public ConsultaResult.Registro getCabecalho() {
        return mCabecalho;
    }

    public ConsultaResult.Registros getProdutoPreco() {
        return mProdutoPreco;
    }

    public ConsultaResult.Registros getProdutoCodigoBarra() {
        return mProdutoCodigoBarra;
    }

    public ConsultaResult.Registros getProdutoEstoque() {
        return mProdutoEstoque;
    }

    @Override
    public Class<? extends BaseFiltroBuilder> getFiltroBuilder() {
        // This detail screen supplies no filter-builder class.
        return null;
    }
}
