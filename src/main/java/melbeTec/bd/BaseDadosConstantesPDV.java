/*
 * Declares the local point-of-sale database to its base class by overriding five lookups: the file
 * name, the schema version, the creation scripts, and, per table, a master column and the child
 * tables that point at it. Each answer is fixed: either a constant or a switch on the table name.
 * The master-column and reference answers describe the same foreign keys seen from each side. For
 * example, pedido lists caixa_item as a child, and caixa_item names fk_pedido as its master.
 */
package melbeTec.bd;

import futura.android.basedados.br.createdb.BaseDadosConstantes;

/**
 * Banco local do PDV: as tabelas e colunas que os componentes de ponto de venda leem e gravam.
 * O programa de PDV entrega esta classe a biblioteca (BaseApplication.getBaseDadosConstante) e
 * grava nela os cadastros que baixa do servidor.
 */
public class BaseDadosConstantesPDV extends BaseDadosConstantes {

    /**
     * Each script creates one table, in array order. Only change uses autoincrement. Every other
     * table takes its _id as given, so rows copied from the server keep their ids. The change
     * columns (table_name, pk_value, pk_master_value, type_operation) record a row by table, key
     * and master key.
     */
    private static final String[] SCRIPTS = new String[]{
            "create table change (_id integer primary key autoincrement, table_name text, pk_value integer, pk_master_value integer, type_operation text)",
            "create table parametros (_id integer primary key, fk_empresa integer, casas_decimais integer, pedido_baixa_utiliza text, tipo_pedido_baixa integer, pedido_baixa_nro_caixa integer, multi_empresa text, aprovacao_clientes integer)",
            "create table empresa (_id integer primary key, fantasia text)",
            "create table sys_usuario (_id integer primary key, nome text, login text, permissoes text)",
            "create table cadastro (_id integer primary key, nome text, chk_funcionario text, regime_apuracao_icms integer, status_aprovacao integer)",
            "create table produto (_id integer primary key, descricao text, valor_venda real, estoque real, trava_valor_qtde text, vale_presente text)",
            "create table codigo_barra (_id integer primary key, fk_produto integer, codigo text)",
            "create table tipo_pagamento (_id integer primary key, descricao text, tipo integer, venda_utiliza text, venda_cadastra text, status integer, vale_presente text)",
            "create table cartao (_id integer primary key, descricao text, tipo_cartao integer, bandeira integer, fk_credenciadora integer, fk_empresa integer)",
            "create table pedido (_id integer primary key, fk_empresa integer, fk_cliente integer, fk_tipo_pedido integer, fk_transportadora integer, fk_vendedor integer, fk_vendedor_externo integer, fk_usuario_ped integer, fk_tabela_preco integer, fk_fatura_prazo integer, seu_nro_pedido text, contato text, observacao text, data_emissao text, data_previsao text, frete_por_conta integer, finalidade_nfe integer, status integer, controle_itens integer, total_produto real, total_desconto real, total_acrescimo real, total_pedido real, total_ipi_valor real, total_fcp_st_valor real, total_st_valor real)",
            "create table pedido_item (_id integer primary key, fk_pedido integer, fk_produto integer, fk_codigo_barra integer, fk_tabela_preco integer, sequencia integer, quantidade real, valor_unitario real, acrescimo_valor real, desconto_valor real, acrescimo_percentual real, desconto_percentual real, seguro_valor real, frete_valor real, valor_total real)",
            "create table caixa_item (_id integer primary key, fk_caixa integer, fk_pedido integer, fk_tipo_pagamento integer, fk_cartao integer, fk_usuario integer, valor real, entrada_saida integer, tipo_pagamento integer, historico text, data_hora text, codigo_integracao text)",
            "create table terminal (_id integer primary key, fk_empresa integer, cod_terminal integer, nome_computador text, status integer)",
            "create table caixa (_id integer primary key, fk_empresa integer, fk_terminal integer, fk_abertura_usuario integer, fk_fechamento_usuario integer, abertura_data_hora text, fechamento_data_hora text)",
            "create table fatura_prazo (_id integer primary key, descricao text, tipo_conta integer)",
            "create table conta_corrente (_id integer primary key, descricao text, fk_empresa integer, cobranca_tipo integer)"
    };

    @Override
    public String getNome() {
        return "pdv.db";
    }

    @Override
    public int getVersao() {
        return 1;
    }

    @Override
    public String[] getScripts() {
        return SCRIPTS;
    }

    @Override
    public String getCampoMestre(String pTabela) {
        // Only pedido_item and caixa_item have a master, and both use fk_pedido. Every other name,
        // unknown ones included, gets null. For example, "caixa_item" gives "fk_pedido", while
        // "caixa" gives null even though caixa_item also holds fk_caixa.
        return "pedido_item".equals(pTabela) || "caixa_item".equals(pTabela) ? "fk_pedido" : null;
    }

    @Override
    public String[][] getReferencias(String pTabela) {
        // A switch on a String throws NullPointerException when pTabela is null. Each pair is
        // {child table, column in that child holding this table's _id}. For example, "pedido"
        // gives two pairs: pedido_item.fk_pedido and caixa_item.fk_pedido.
        switch (pTabela) {
            case "terminal":
                return new String[][]{{"caixa", "fk_terminal"}};
            case "caixa":
                return new String[][]{{"caixa_item", "fk_caixa"}};
            case "pedido":
                return new String[][]{{"pedido_item", "fk_pedido"}, {"caixa_item", "fk_pedido"}};
            default:
                // Tables with no children get an empty array rather than null, so callers can loop
                // over the result without checking it first.
                return new String[0][];
        }
    }
}
