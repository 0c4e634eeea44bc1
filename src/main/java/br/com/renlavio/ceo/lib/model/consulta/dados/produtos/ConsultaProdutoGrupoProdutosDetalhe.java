/*
 * Builds four SQL statements for the detail view of one product. They cover its descriptive data
 * (unit, brand, size, color, specification, subgroup and group), its prices, its barcodes, and its
 * stock balance per company. Every statement is restricted to the inherited product id through the
 * same PR.ID condition from FirebirdUtil. getSQL returns them in RegistroProduto order, which
 * getRegistrosFromDados relies on when it reads results by ordinal.
 */
package br.com.renlavio.ceo.lib.model.consulta.dados.produtos;

import br.com.renlavio.ceo.lib.basedados.firebird.FirebirdUtil;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;

public class ConsultaProdutoGrupoProdutosDetalhe extends ConsultaProdutoGrupoBase {

    public enum RegistroProduto {
        PRODUTO("SELECT     PR.ID,     PR.REFERENCIA,     PR.DESCRICAO,     PR.CUSTO,     pu.SIGLA,     (PM.DESCRICAO)MARCA,    (PT.TAMANHO)  TAMANHO,    (PC.DESCRICAO)COR,     (PE.DESCRICAO)ESPECIFICACAO,     (PS.DESCRICAO)SUBGRUPO,     (PG.DESCRICAO)GRUPO FROM PRODUTO PR LEFT JOIN PRODUTO_UNIDADE PU ON (PU.ID = PR.FK_PRODUTO_UNIDADE) LEFT JOIN PRODUTO_MARCA   PM ON (PM.ID = PR.FK_PRODUTO_MARCA)" + "LEFT JOIN PRODUTO_TAMANHO         PT ON (PT.ID = PR.FK_PRODUTO_TAMANHO)" + "LEFT JOIN PRODUTO_ESPECIFICACAO   PE ON (PE.ID = PR.FK_PRODUTO_ESPECIFICACAO)" + "LEFT JOIN PRODUTO_COR             PC ON (PC.ID = PR.FK_PRODUTO_COR)" + "LEFT JOIN PRODUTO_SUBGRUPO        PS ON (PS.ID = PR.FK_PRODUTO_SUBGRUPO)" + "LEFT JOIN PRODUTO_GRUPO           PG ON (PG.ID = PS.FK_PRODUTO_GRUPO)" + "WHERE :FILTRO"),
        /**
         * Only price tables with STATUS 0 are joined, so prices from other tables are left out.
         */
        PRODUTOPRECO("select     TB.DESCRICAO,     PP.VALOR from PRODUTO_PRECO PP inner join PRODUTO PR ON  (PR.ID = PP.FK_PRODUTO) inner join TABELA_PRECO TB on (TB.ID = PP.FK_TABELA_PRECO AND TB.STATUS = 0) WHERE :FILTRO"),

        PRODUTOCODIGOBARRA("SELECT     PC.CODIGO_BARRA FROM PRODUTO_CODIGO_BARRA PC inner join PRODUTO PR ON  (PR.ID = PC.FK_PRODUTO) WHERE :FILTRO"),
        /**
         * Product and company are cross-joined, giving one row per company with CHK_EMPRESA 'S'
         * and STATUS 1. Each row carries the balance that SP_GET_PRODUTO_SALDO returns for that
         * company and product.
         */
        PRODUTOESTOQUE("SELECT     (select saldo from SP_GET_PRODUTO_SALDO(Emp.id, pr.id))SALDO,     emp.RAZAO_SOCIAL from produto pr, CADASTRO EMP WHERE (Emp.CHK_EMPRESA = 'S' and Emp.STATUS = 1)  AND :FILTRO");

        private final String mSQL;

        RegistroProduto(final String sql) {
            this.mSQL = sql;
        }

        public String getSQL() {
            return this.mSQL;
        }

    }

    private static final String PARAM_FILTRO = ":FILTRO";

    public ConsultaProdutoGrupoProdutosDetalhe() {

    }

    public ConsultaProdutoGrupoProdutosDetalhe(final int produtoId) {
        // Calls the no-argument constructor, then sets the product id that every query filters on.
        this();

        setProdutoId(produtoId);
    }

    @Override
    public String[] getSQL() {
        // Index positions must follow RegistroProduto ordinals for getRegistrosFromDados to return
        // the right result.
        final String[] sql = new String[4];
        sql[0] = getSQLProduto();
        sql[1] = getSQLProdutoPreco();
        sql[2] = getSQLProdutoCodigoBarra();
        sql[3] = getSQLProdutoEstoque();
        return sql;
    }

    private String getSQLProduto() {
        final String sql = RegistroProduto.PRODUTO.getSQL()
                .replaceAll(PARAM_FILTRO, this.getFiltro());

        return sql;
    }

    private String getSQLProdutoPreco() {
        final String sql = RegistroProduto.PRODUTOPRECO.getSQL()
                .replaceAll(PARAM_FILTRO, this.getFiltro());

        return sql;
    }

    private String getSQLProdutoCodigoBarra() {
        final String sql = RegistroProduto.PRODUTOCODIGOBARRA.getSQL()
                .replaceAll(PARAM_FILTRO, this.getFiltro());

        return sql;
    }

    private String getSQLProdutoEstoque() {
        final String sql = RegistroProduto.PRODUTOESTOQUE.getSQL()
                .replaceAll(PARAM_FILTRO, this.getFiltro());

        return sql;
    }

    private String getFiltro() {
        // Builds an equality condition on PR.ID for the current product id. Each of the four
        // queries aliases the product table as PR; the alias is unquoted, so its case does not
        // matter.
        return FirebirdUtil.SetFiltroInteger("PR.ID", "", getProdutoId(), FirebirdUtil.FiltroIntegerTipo.IGUAL);
    }

    public static ConsultaResult.Registros getRegistrosFromDados(final ConsultaResult.Dados dados, final RegistroProduto registroProduto) {
        return dados.getRegistros(registroProduto.ordinal());
    }

}
