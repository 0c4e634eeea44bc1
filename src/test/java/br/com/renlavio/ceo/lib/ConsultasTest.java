/*
 * Runs under Robolectric and loads queries through ConsultaLoader as the app's screens do, after
 * logging in through ConsultaFieldCompat. One test checks what the login fills in and how pedido
 * fields are named. Another inserts a register with two orders and a return and checks the counts
 * of that register's detail, deleting the rows afterwards. The main test runs every lookup, every
 * summary for each filter value and period tab, the lists each summary opens, and the details. It
 * collects failures in mFalhas rather than stopping at the first, and finally adds one for each
 * statement that gave no rows in any period and one for each key no row ever carried.
 */
package br.com.renlavio.ceo.lib;

import br.com.renlavio.ceo.Telas;
import br.com.renlavio.ceo.filtro.builder.BaseFiltroBuilder;
import br.com.renlavio.ceo.filtro.builder.CheckoutFiltroBuilder;
import br.com.renlavio.ceo.filtro.builder.ContasFiltroBuilder;
import br.com.renlavio.ceo.filtro.builder.PontoFiltroBuilder;
import br.com.renlavio.ceo.filtro.builder.ProdutosFiltroBuilder;
import br.com.renlavio.ceo.filtro.builder.VendasFiltroBuilder;
import br.com.renlavio.ceo.filtro.model.FiltroGrupo;
import br.com.renlavio.ceo.filtro.model.FiltroItem;
import br.com.renlavio.ceo.filtro.model.options.PedidoSituacaoCadastroOptions;
import br.com.renlavio.ceo.lib.core.ConsultaFieldCompat;
import br.com.renlavio.ceo.lib.core.ConsultaLoader;
import br.com.renlavio.ceo.lib.geral.ConsultaUtils;
import br.com.renlavio.ceo.lib.model.FiltroCampo;
import br.com.renlavio.ceo.lib.model.Usuario;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaBase;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.dados.checkout.ConsultaCheckoutAnalitico;
import br.com.renlavio.ceo.lib.model.consulta.dados.checkout.ConsultaCheckoutBase.CaixaStatus;
import br.com.renlavio.ceo.lib.model.consulta.dados.checkout.ConsultaCheckoutDetalhe;
import br.com.renlavio.ceo.lib.model.consulta.dados.checkout.ConsultaCheckoutSintetico;
import br.com.renlavio.ceo.lib.model.consulta.dados.clientes.ConsultaCliente;
import br.com.renlavio.ceo.lib.model.consulta.dados.clientes.ConsultaClienteFornecedor;
import br.com.renlavio.ceo.lib.model.consulta.dados.contas.ConsultaContasAnalitico;
import br.com.renlavio.ceo.lib.model.consulta.dados.contas.ConsultaContasBase.ContaSituacao;
import br.com.renlavio.ceo.lib.model.consulta.dados.contas.ConsultaContasBase.PeriodoTipo;
import br.com.renlavio.ceo.lib.model.consulta.dados.contas.ConsultaContasDetalhe;
import br.com.renlavio.ceo.lib.model.consulta.dados.contas.ConsultaContasSintetico;
import br.com.renlavio.ceo.lib.model.consulta.dados.empresas.ConsultaEmpresas;
import br.com.renlavio.ceo.lib.model.consulta.dados.geral.ConsultaGenerica;
import br.com.renlavio.ceo.lib.model.consulta.dados.ponto.ConsultaPontoAnalitico;
import br.com.renlavio.ceo.lib.model.consulta.dados.ponto.ConsultaPontoDetalhe;
import br.com.renlavio.ceo.lib.model.consulta.dados.ponto.ConsultaPontoSintetico;
import br.com.renlavio.ceo.lib.model.consulta.dados.produtos.ConsultaProdutoGrupoInfoProdutosAnalitico;
import br.com.renlavio.ceo.lib.model.consulta.dados.produtos.ConsultaProdutoGrupoProdutosDetalhe;
import br.com.renlavio.ceo.lib.model.consulta.dados.produtos.ConsultaProdutoGrupoSintetico;
import br.com.renlavio.ceo.lib.model.consulta.dados.produtos.ConsultaProdutoGrupoSubgruposDetalhe;
import br.com.renlavio.ceo.lib.model.consulta.dados.vendas.ConsultaVendasAnalitico;
import br.com.renlavio.ceo.lib.model.consulta.dados.vendas.ConsultaVendasDetalhe;
import br.com.renlavio.ceo.lib.model.consulta.dados.vendas.ConsultaVendasSintetico;
import br.com.renlavio.ceo.lib.model.consulta.fieldcompat.Pedido;
import br.com.renlavio.ceo.lib.model.consulta.interfaces.IConsultaPeriodoPersonalizado;
import br.com.renlavio.ceo.lib.tipo.TiposComum.GrupoColaboradorTipo;
import br.com.renlavio.ceo.lib.tipo.TiposComum.PeriodoBase;
import br.com.renlavio.ceo.lib.tipo.TiposComum.ProdutoTipoGrafico;
import br.com.syrotix.lib.tipo.TiposComum.PedidoStatus;
import br.com.syrotix.lib.tipo.TiposPedido.PedidoOrigem;

import pdvhost.Pdv;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Every Consulta, for every period tab and every filter its filter screen offers, run through
 * ConsultaLoader against the web-service stand-in: each statement must answer, give rows in some
 * period, and carry in its rows the keys its screen reads (one string per statement).
 */
@RunWith(RobolectricTestRunner.class)
public class ConsultasTest {

    /** Sample values for each filter key the filter builders offer (data_ini/data_fim: the custom period). */
    private static final Map<String, Object[]> VALORES = new LinkedHashMap<>();

    static {
        // familia tries each value of a key in a separate run, and fails at once if a filter the
        // builder offers has no entry here.
        VALORES.put("empresa_id", new Object[] {1});
        VALORES.put("cliente_id", new Object[] {101});
        VALORES.put("cadastro_id", new Object[] {101});
        // The status filter is a mutable list holding one status, because the field takes a list.
        VALORES.put("status", new Object[] {new ArrayList<>(Arrays.asList(PedidoStatus.FATURADO))});
        VALORES.put("origem", new Object[] {PedidoOrigem.TABLET});
        VALORES.put("situacao_id", new Object[] {2});
        // Every constant of the enum is tried, one run per constant.
        VALORES.put("periodo_tipo", PeriodoTipo.values());
        VALORES.put("conta_situacao", ContaSituacao.values());
    }

    /**
     * Long arithmetic keeps 20 * DIA (1,728,000,000) and its subtraction from currentTimeMillis
     * free of int overflow.
     */
    private static final long DIA = 24L * 60 * 60 * 1000;
    /**
     * The custom period runs from 20 days ago to 2 days ago, fixed once when the class loads.
     */
    private static final Date INI = new Date(System.currentTimeMillis() - 20 * DIA);
    private static final Date FIM = new Date(System.currentTimeMillis() - 2 * DIA);

    /**
     * Each string holds one statement's expected keys, separated by spaces. The array length must
     * equal the number of results the consulta returns, which carregar checks.
     */
    private static final String[] VENDAS = {"empresa_id empresa_fantasia vendas_valor faturamento_valor "
            + "vendas_quantidade ticket_medio cancelados_valor cancelados_quantidade", "dia total_pedido"};
    private static final String VENDAS_ANALITICO = "id nro_pedido data total_pedido status empresa_id "
            + "empresa_fantasia cliente_fantasia vendedor_fantasia";
    private static final String[] PRODUTOS = {"empresa_id empresa_fantasia qtde_total total_pedido media",
            "grupo_descricao qtde_grupo"};
    private static final String[] PRODUTOS_ANALITICO = {"id idrefcb descricao quantidade percentual "
            + "valor_unitario_medio valor_total status empresa",
            "grupoid grupodescricao percentualgrupo id descricao quantidade percentual"};
    private static final String SUBGRUPO = "subgrupoid subgrupo id idrefcb descricao quantidade "
            + "valor_unitario_medio valor_total percentual status";
    private static final String[] CONTAS = {"empresa_id empresa_fantasia receber_valor receber_em_aberto "
            + "receber_vencido receber_liquidado pagar_valor pagar_em_aberto pagar_vencido pagar_liquidado",
            "dia valor_receber valor_pagar"};
    private static final String CONTAS_ANALITICO = "id origem documento total_parcela cadastro_fantasia "
            + "empresa_fantasia empresa_id status data";
    private static final String[] CHECKOUT = {"empresa_id empresa_fantasia total_empresas qtd_caixas "
            + "qtd_caixa_abertos qtd_caixa_fechados", "tipo valor"};
    private static final String CHECKOUT_ANALITICO = "id data_abertura total_caixa cod_terminal usuario_abertura "
            + "empresa_fantasia empresa_id abertura_data_hora fechamento_data_hora status";
    private static final String[] PONTO = {"empresa_id empresa_fantasia total_funcionarios total_trabalhando "
            + "total_descanso total_nao_chegaram total_folga total_afastamento total_ferias"};
    private static final String PONTO_ANALITICO = "id_func apuracao_id fantasia_func funcao departamento grupo "
            + "ordem bat1 bat2 bat3 bat4 just1 hora_extra_1 hora_falta";

    /**
     * The same user serves every load, and the login in each test fills it in first.
     */
    private final Usuario mUsuario = new Usuario(Telas.USUARIO, Telas.SENHA);
    private final List<String> mFalhas = new ArrayList<>();
    /** Per statement of each consulta (and filter): whether some period gave rows. */
    private final Map<String, Boolean> mComLinhas = new LinkedHashMap<>();
    /** Per statement of each Consulta class: the keys its screens read, and the keys its rows carried. */
    private final Map<String, Set<String>> mPedidas = new LinkedHashMap<>();
    /**
     * Filled in carregar together with each mPedidas entry, so the final check always finds a set
     * here for every class it checks.
     */
    private final Map<String, Set<String>> mVistas = new HashMap<>();

    /**
     * Receives a summary that has already been loaded, with its filter and period labels, and
     * loads the lists that summary opens.
     */
    private interface Listas<S> {
        void abrir(S sintetico, String filtro, String periodo) throws Exception;
    }

    @After
    public void tearDown() throws Exception {
        Telas.novoProcesso();
    }

    @Test
    public void loginLeOCiEOCampoDeMovimentacao() throws Exception {
        ConsultaFieldCompat compat = ConsultaFieldCompat.getInstance();
        // Logs the user in; the CI checked below is read from the user after this call.
        compat.execute(mUsuario);
        assertEquals("0012345ABCDEFGHIJKLM3456", mUsuario.getCI());
        // The user is attached to this thread before the get calls below, which resolve field
        // names for that user.
        compat.attachUsuarioWithThread(mUsuario);
        assertEquals("PED.DATA_MOVIMENTACAO", compat.get(Pedido.DATA_MOVIMENTACAO, "PED"));
        assertEquals(", IND_DATA_MOVIMENTACAO_PED", compat.get(Pedido.IND_DATA_MOVIMENTACAO));
    }

    /**
     * A register's sales in one hour count each order, also two of one client with the same value,
     * and a returned order's items count once, however many register items the return has.
     */
    @Test
    public void caixaContaCadaPedidoUmaVez() throws Exception {
        // Template for one register item. The placeholders are the item id, the order, the payment
        // type and entrada/saida. Each item is worth 10 and stamped at noon today (CURRENT_DATE
        // plus half a day).
        String venda = "INSERT INTO CAIXA_ITEM (ID, FK_CAIXA, FK_PEDIDO, FK_TIPO_PAGAMENTO, TIPO_PAGAMENTO, ENTRADA_SAIDA, VALOR, DATA_HORA)"
                + " VALUES (%d, 990001, %d, 1, %d, %d, 10, CAST(CURRENT_DATE AS TIMESTAMP) + 0.5)";
        try {
            // Two orders from client 101 with the same status, holding 2 and 3 units, each sold
            // for 10. Two more items of type 4 with entrada_saida 1, both on order 990001, make
            // the return.
            Pdv.servidor("INSERT INTO CAIXA (ID, FK_EMPRESA, FK_TERMINAL) VALUES (990001, 1, 1)",
                    "INSERT INTO PEDIDO (ID, FK_EMPRESA, FK_TIPO_PEDIDO, FK_CADASTRO, STATUS) VALUES (990001, 1, 1, 101, 2)",
                    "INSERT INTO PEDIDO (ID, FK_EMPRESA, FK_TIPO_PEDIDO, FK_CADASTRO, STATUS) VALUES (990002, 1, 1, 101, 2)",
                    "INSERT INTO PEDIDO_ITEM (ID, FK_PEDIDO, FK_PRODUTO, QUANTIDADE) VALUES (990001, 990001, 1, 2)",
                    "INSERT INTO PEDIDO_ITEM (ID, FK_PEDIDO, FK_PRODUTO, QUANTIDADE) VALUES (990002, 990002, 1, 3)",
                    String.format(venda, 990001, 990001, 0, 0), String.format(venda, 990002, 990002, 0, 0),
                    String.format(venda, 990003, 990001, 4, 1), String.format(venda, 990004, 990001, 4, 1));
            ConsultaResult.Dados dados = ConsultaLoader.getInstance().loadConsulta(new ConsultaCheckoutDetalhe(990001), mUsuario).getDados();
            // Result 3 holds the per-hour sales and result 5 the returned quantity, matching the
            // key lists given for register 6 in the main test.
            ConsultaResult.Registro vendas = dados.getRegistros(3).get(0);
            // Both sales are stamped at noon, so they fall in one hour row.
            assertEquals(1, dados.getRegistros(3).size());
            // Both sales count, 10 + 10 = 20, although they share a client and a value.
            assertEquals(20.0, ((Number) vendas.get("valor_pedidos")).doubleValue(), 0.001);
            // The items of both orders add up: 2 + 3 = 5.
            assertEquals(5.0, ((Number) vendas.get("qtd_produtos")).doubleValue(), 0.001);
            // The return has two register items on order 990001, yet its 2 units count once,
            // giving 2 and not 4.
            assertEquals(2.0, ((Number) dados.getRegistros(5).get(0).get("quantidade")).doubleValue(), 0.001);
        } finally {
            // Deletes children before their parents, so the shared database is as it was before
            // the test even when an assertion fails.
            Pdv.servidor("DELETE FROM CAIXA_ITEM WHERE FK_CAIXA = 990001", "DELETE FROM PEDIDO_ITEM WHERE FK_PEDIDO IN (990001, 990002)",
                    "DELETE FROM PEDIDO WHERE ID IN (990001, 990002)", "DELETE FROM CAIXA WHERE ID = 990001");
        }
    }

    @Test
    public void cadaConsultaRespondeAsChavesQueSuaTelaLe() throws Exception {
        // Logs in before any load, as the app does at login.
        ConsultaFieldCompat.getInstance().execute(mUsuario);

        // The filter screens' lookups and pickers
        carregar("empresas", "", new ConsultaEmpresas(), "id fantasia");
        PedidoSituacaoCadastroOptions situacao = new PedidoSituacaoCadastroOptions();
        // Builds the status picker's query from the options' field, table and condition, with the
        // field aliased as DESCRICAO.
        carregar("situações", "", new ConsultaGenerica(String.format("SELECT ID, (%s)DESCRICAO FROM %s WHERE %s",
                situacao.getField(), situacao.getTable(), situacao.getCondition())), "id descricao");
        carregar("cliente do filtro", "", new ConsultaGenerica("SELECT fantasia FROM CADASTRO WHERE ID = 101"), "fantasia");
        // Each search text (empty, a name, a dotted number, an id) is run against both client
        // lookups.
        for (String texto : new String[] {"", "souza", "123.456", "101"}) {
            ConsultaCliente cliente = new ConsultaCliente();
            cliente.setQueryText(texto);
            carregar("clientes '" + texto + "'", "", cliente, "id fantasia");
            ConsultaClienteFornecedor clienteFornecedor = new ConsultaClienteFornecedor();
            clienteFornecedor.setQueryText(texto);
            carregar("clientes/fornecedores '" + texto + "'", "", clienteFornecedor, "id fantasia");
        }

        // Summaries and the lists they open; a list narrowed by a tap needs rows only for some filter
        familia(ConsultaVendasSintetico.class, new VendasFiltroBuilder(), VENDAS, (s, filtro, periodo) -> {
            // The list is copied from the summary that was just loaded, so it carries the
            // summary's filters and period.
            ConsultaVendasAnalitico analitico = ConsultaUtils.cloneConsulta(s, ConsultaVendasAnalitico.class);
            carregar("vendas" + filtro, periodo, analitico, VENDAS_ANALITICO);
            // The filter label goes into the period argument, so every run shares the one label
            // "vendas canceladas". That label then needs rows under only one combination of filter
            // and period.
            analitico.setPedidoStatus(new ArrayList<>(Arrays.asList(PedidoStatus.CANCELADO)));
            carregar("vendas canceladas", periodo + filtro, analitico, VENDAS_ANALITICO);
        });
        familia(ConsultaProdutoGrupoSintetico.class, new ProdutosFiltroBuilder(), PRODUTOS, (s, filtro, periodo) -> {
            // Changes the summary that familia has already loaded and loads it again by subgroup,
            // with the same keys.
            s.setProdutoTipoGrafico(ProdutoTipoGrafico.POR_SUBGRUPO);
            carregar("produtos por subgrupo" + filtro, periodo, s, PRODUTOS);
            ConsultaProdutoGrupoInfoProdutosAnalitico a = ConsultaUtils.cloneConsulta(s, ConsultaProdutoGrupoInfoProdutosAnalitico.class);
            ConsultaResult.Dados dados = carregar("produtos e grupos" + filtro, periodo, a, PRODUTOS_ANALITICO);
            // dados is null when the load failed. Otherwise the id of the first row of the second
            // result opens the subgroup detail.
            if (dados != null && !dados.getRegistros(1).isEmpty()) {
                int subgrupo = (Integer) dados.getRegistros(1).getRegistro().get("id");
                // The detail takes each filter as a separate argument, all read from the list
                // consulta.
                carregar("subgrupo" + filtro, periodo, new ConsultaProdutoGrupoSubgruposDetalhe(subgrupo, a.getEmpresaId(),
                        a.getClienteId(), a.getPedidoStatus(), a.getPedidoOrigem(), a.getSituacaoId(), a.getDataIni(),
                        a.getDataFim()), SUBGRUPO);
            }
        });
        // One contas list per filter and period, labelled with the filter, so each filter needs
        // rows in some period.
        familia(ConsultaContasSintetico.class, new ContasFiltroBuilder(), CONTAS, (s, filtro, periodo) -> carregar(
                "contas" + filtro, periodo, ConsultaUtils.cloneConsulta(s, ConsultaContasAnalitico.class), CONTAS_ANALITICO));
        familia(ConsultaCheckoutSintetico.class, new CheckoutFiltroBuilder(), CHECKOUT, (s, filtro, periodo) -> {
            ConsultaCheckoutAnalitico analitico = ConsultaUtils.cloneConsulta(s, ConsultaCheckoutAnalitico.class);
            carregar("caixas" + filtro, periodo, analitico, CHECKOUT_ANALITICO);
            // Each CaixaStatus is set on the same list consulta, and the filter is folded into the
            // period label as for canceled sales.
            for (CaixaStatus status : CaixaStatus.values()) {
                analitico.setCaixaStatus(status);
                carregar("caixas " + status, periodo + filtro, analitico, CHECKOUT_ANALITICO);
            }
        });
        familia(ConsultaPontoSintetico.class, new PontoFiltroBuilder(), PONTO, (s, filtro, periodo) -> {
            ConsultaPontoAnalitico analitico = ConsultaUtils.cloneConsulta(s, ConsultaPontoAnalitico.class);
            carregar("colaboradores" + filtro, periodo, analitico, PONTO_ANALITICO);
            // Each collaborator group in turn, labelled the same way as the register statuses.
            for (GrupoColaboradorTipo grupo : GrupoColaboradorTipo.values()) {
                analitico.setGrupoColaborador(grupo);
                carregar("colaboradores " + grupo, periodo + filtro, analitico, PONTO_ANALITICO);
            }
        });

        // Details, opened from a row of a list, with ids from the sample data
        for (int pedido : new int[] {1, 8}) {
            // Orders 1 and 8. The three key strings mean the detail must return exactly three
            // results.
            carregar("pedido " + pedido, "", new ConsultaVendasDetalhe(pedido), "id nro_pedido status cliente_id "
                    + "cliente_fantasia empresa_id empresa_fantasia vendedor_id vendedor_fantasia vendedor_ext_id "
                    + "vendedor_ext_fantasia transportadora_id transportadora_fantasia tabela_id tabela_descricao "
                    + "tipo_pedido_id tipo_pedido_descricao fatura_id fatura_descricao usuario_id usuario_nome "
                    + "data_emissao data_previsao data_saida_entrada horario_venda seu_nro_pedido frete_por_conta "
                    + "finalidade_nfe contato observacao total_pedido total_produto total_acrescimo "
                    + "total_acrescimo_percentual total_desconto total_desconto_percentual total_seguro total_frete "
                    + "total_ipi total_subs_trib_valor total_fcp_st_valor",
                    "sequencia produto codigo_barra referencia quantidade valor_unitario total", "lkp_tipo_pagamento valor");
        }
        // Products 2 and 7, with four results each.
        for (int produto : new int[] {2, 7}) {
            carregar("produto " + produto, "", new ConsultaProdutoGrupoProdutosDetalhe(produto), "id referencia "
                    + "descricao sigla marca especificacao cor tamanho grupo subgrupo custo", "descricao valor",
                    "codigo_barra", "razao_social saldo");
        }
        carregar("conta 1", "", new ConsultaContasDetalhe(1), "origem documento data_emissao historico empresa_id "
                + "empresa_fantasia cadastro_id cadastro_fantasia fatura_id fatura_descricao status total_conta "
                + "total_nominal total_acrescimo total_desconto total_multa total_juros total_taxa_financeira "
                + "total_pago saldo", "documento status data_vencimento total_parcela valor_pago saldo");
        // Register 6 returns eight results. Indexes 3 and 5 are the per-hour sales and the
        // returned quantity checked in caixaContaCadaPedidoUmaVez.
        carregar("caixa 6", "", new ConsultaCheckoutDetalhe(6), "status empresa_id empresa_fantasia total_caixa "
                + "cod_terminal fk_abertura_usuario abertura_usuario abertura_data_hora fk_fechamento_usuario "
                + "fechamento_usuario fechamento_data_hora", "tipo_pagamento valor", "tipo_pagamento valor",
                "hora qtd_produtos qtd_clientes valor_pedidos", "valor", "quantidade", "historico valor entrada_saida",
                "descricao valor_total");
        carregar("apuração 1 de 401", "", new ConsultaPontoDetalhe(1, 401), "func_fantasia func_funcao "
                + "func_departamento apuracao_id apuracao_status data_ini data_fim total_horas_normais "
                + "total_horas_trabalhadas total_horas_faltas total_horas_hora_extra1 total_horas_hora_extra2 "
                + "total_horas_banco_horas total_horas_ajuste_banco_horas total_horas_abono",
                "dia bat1 bat2 bat3 bat4 just1 obs hora_extra_1 hora_falta");

        // A label and statement fails only if no period and no filter merged into it ever gave
        // rows.
        mComLinhas.forEach((consulta, linhas) -> {
            if (!linhas) {
                mFalhas.add(consulta + ": nenhuma linha em período algum");
            }
        });
        mPedidas.forEach((consulta, chaves) -> {
            // Whatever keys remain after removing the seen ones never appeared in any row of that
            // class and statement.
            chaves.removeAll(mVistas.get(consulta));
            if (!chaves.isEmpty()) {
                mFalhas.add(consulta + ": nenhuma linha com " + chaves);
            }
        });
        // The message gives the count and then every failure, one per line.
        assertTrue(mFalhas.size() + " falhas:\n" + String.join("\n", mFalhas), mFalhas.isEmpty());
    }

    /**
     * The summary consulta with no filter and then with each value of each filter its filter
     * screen offers, on every period tab and on a custom period; for each, the lists it opens.
     */
    private <S extends ConsultaBase & IConsultaPeriodoPersonalizado> void familia(Class<S> classe,
            BaseFiltroBuilder<? super S> builder, String[] chaves, Listas<S> listas) throws Exception {
        // A null entry means no filter; the other entries are key/value pairs, each run alone.
        List<Object[]> filtros = new ArrayList<>();
        filtros.add(null);
        // The builder is given a fresh instance. Keys starting with data_ are left to the period
        // loop, which sets the custom dates itself.
        for (FiltroGrupo grupo : builder.build(classe.newInstance()).getGrupos()) {
            for (FiltroItem item : grupo.getItems()) {
                if (!item.getKey().startsWith("data_")) {
                    // A missing sample value stops the test at once, instead of being collected in
                    // mFalhas.
                    assertNotNull("sem valor de exemplo para o filtro " + item.getKey(), VALORES.get(item.getKey()));
                    for (Object valor : VALORES.get(item.getKey())) {
                        filtros.add(new Object[] {item.getKey(), valor});
                    }
                }
            }
        }
        // The period tabs are the constants of the enum of the period a fresh instance starts
        // with, so that default must not be null.
        List<PeriodoBase> periodos = new ArrayList<>(Arrays.asList(
                classe.newInstance().getPeriodoConsulta().getClass().getEnumConstants()));
        // The null period stands for the custom period, with the dates INI and FIM.
        periodos.add(null);
        for (Object[] filtro : filtros) {
            for (PeriodoBase periodo : periodos) {
                // A new instance for each combination, so no filter or period carries over from
                // the previous run.
                S consulta = classe.newInstance();
                if (filtro != null) {
                    filtrar(consulta, (String) filtro[0], filtro[1]);
                }
                if (periodo == null) {
                    consulta.setDataIniPersonalizado(INI);
                    consulta.setDataFimPersonalizado(FIM);
                }
                consulta.setPeriodoConsulta(periodo);
                String nomeFiltro = filtro == null ? "" : " " + filtro[0] + "=" + filtro[1];
                String nomePeriodo = periodo == null ? "personalizado" : periodo.toString();
                // The label is the class name plus the filter, for example
                // "ConsultaVendasSintetico empresa_id=1", so each filter value needs rows in some
                // period on its own.
                carregar(classe.getSimpleName() + nomeFiltro, nomePeriodo, consulta, chaves);
                // The lists get the same summary object, and a callback may change it (the
                // products callback sets the chart type).
                listas.abrir(consulta, nomeFiltro, nomePeriodo);
            }
        }
    }

    /** Sets a filter as the filter screen does: the field whose FiltroCampo key is the item's key. */
    private static void filtrar(ConsultaBase consulta, String chave, Object valor) throws Exception {
        // Sets the first field, among those CeoLibUtils.getAllFields collects for the class, whose
        // FiltroCampo key matches, and then stops.
        for (Field campo : CeoLibUtils.getAllFields(new ArrayList<Field>(), consulta.getClass())) {
            FiltroCampo filtroCampo = campo.getAnnotation(FiltroCampo.class);
            if (filtroCampo != null && filtroCampo.key().equals(chave)) {
                // Filter fields need not be public, so reflection has to open them before setting.
                campo.setAccessible(true);
                campo.set(consulta, valor);
                return;
            }
        }
        // Reached only when no field carries the key, which stops the test at once.
        fail("sem campo para o filtro " + chave);
    }

    /**
     * Loads the consulta as its screen does, for the user of the login, and notes an error or a
     * wrong count of results. Each statement must give rows under some periodo for each rotulo,
     * and each key must come in some row of its Consulta class (a NULL column drops the key).
     */
    private ConsultaResult.Dados carregar(String rotulo, String periodo, ConsultaBase consulta, String... chaves) {
        ConsultaResult.Dados dados;
        try {
            // Any exception is kept as a failure, and the method returns null so the caller can
            // skip what depends on it.
            dados = ConsultaLoader.getInstance().loadConsulta(consulta, mUsuario).getDados();
        } catch (Exception e) {
            // String.valueOf turns a null message into "null"; the text is then cut to 400
            // characters.
            String erro = String.valueOf(e.getMessage());
            mFalhas.add(rotulo + " " + periodo + ": " + erro.substring(0, Math.min(400, erro.length())));
            return null;
        }
        // A wrong number of results records no rows or keys for this load.
        if (dados.size() != chaves.length) {
            mFalhas.add(rotulo + " " + periodo + ": " + dados.size() + " resultados para " + chaves.length);
            return null;
        }
        for (int i = 0; i < chaves.length; i++) {
            ConsultaResult.Registros linhas = dados.getRegistros(i);
            // logicalOr means that once some load gives rows the entry stays true. For example,
            // "contas [0]" empty in one period and filled in another ends true.
            mComLinhas.merge(rotulo + " [" + i + "]", !linhas.isEmpty(), Boolean::logicalOr);
            // Keys are pooled by class and statement, not by label, so rows from any load of the
            // same Consulta class, under any filter, count toward its keys.
            String classe = consulta.getClass().getSimpleName() + " [" + i + "]";
            // A TreeSet keeps the missing keys sorted in the failure message.
            mPedidas.computeIfAbsent(classe, k -> new TreeSet<>()).addAll(Arrays.asList(chaves[i].split(" ")));
            Set<String> vistas = mVistas.computeIfAbsent(classe, k -> new HashSet<>());
            // Only keys present in some row count, and a column that came back NULL leaves no key.
            linhas.forEach(linha -> vistas.addAll(linha.keySet()));
        }
        return dados;
    }
}
