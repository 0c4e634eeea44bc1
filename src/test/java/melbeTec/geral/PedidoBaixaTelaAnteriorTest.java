package melbeTec.geral;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.Telas;
import br.com.syrotix.lib.tipo.TiposComum;

import futura.android.basedados.br.BaseDados;
import futura.android.geral.Tipos;

import melbeTec.bd.pedido.PedidoDB;
import melbeTec.controleacesso.ModuloAcesso;
import melbeTec.model.pedido.Pedido;
import melbeTec.model.pedido.PedidoItem;
import melbeTec.replicador.core.ReplicadorSincronoRunnable;
import melbeTec.view.PedidoVendaPagamentoView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import pdvhost.Pdv;
import pdvhost.PdvActivity;
import pdvhost.PdvApplication;

import static pdvhost.Pdv.abrirCaixa;
import static pdvhost.Pdv.dialogCom;
import static pdvhost.Pdv.escolher;
import static pdvhost.Pdv.mensagem;
import static pdvhost.Pdv.ok;
import static pdvhost.Pdv.parametro;
import static pdvhost.Pdv.pedidoGravado;
import static pdvhost.Pdv.retorno;
import static pdvhost.Pdv.servidor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settling an order, also with FUTURA_SERVER, from the point-of-sale stand-in's "Pagar (tela
 * anterior)" button (PedidoBaixa.execute) on the older payment screen (PedidoVendaPagamentoView with
 * PedidoVendaPagamentoFrag), against the point-of-sale server's stand-in; then the screen's rules
 * (change only from cash, an order already paid, duplicating a type, the card steps, the exchange
 * credit taken whole or by order) and PedidoBaixa's sending of the order before it is settled. Each
 * test is a device of its own (a new computer name) and takes its rows off the server at the end.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = PdvApplication.class, qualifiers = "w360dp-h640dp-xhdpi")
public class PedidoBaixaTelaAnteriorTest {

    private static final String BOTAO = "Pagar (tela anterior)";
    /**
     * The host shows the listener's result behind this prefix; sucesso() and tela() wait for it.
     */
    private static final String RETORNO = "Retorno: " + BOTAO + ": ";

    private String mComputador;
    private PdvActivity mTela;
    private final ArrayList<Integer> mPedidos = new ArrayList<>();
    private final ArrayList<Integer> mDevolucoes = new ArrayList<>();

    @Before
    public void setUp() {
        // A new computer name per test keeps each test's terminal and register rows apart on the
        // shared server.
        mComputador = Pdv.novoComputador();
        mTela = Robolectric.buildActivity(PdvActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // Settled and sent orders are removed through Pdv.apagarPedido, returns below with a plain
        // DELETE.
        for (int pedido : mPedidos) {
            Pdv.apagarPedido(pedido);
        }
        for (int devolucao : mDevolucoes) {
            servidor("DELETE FROM PEDIDO WHERE ID = " + devolucao);
        }
        // trocaDevolucaoSimples sets this to 1 on the shared server. trocaDevolucaoCompleta never
        // sets it and expects 0, so it must be reset after every test.
        servidor("UPDATE PARAMETROS SET TROCA_PDV_TIPO = 0");
        Pdv.apagarTerminais(mComputador);
        Pdv.novoProcesso();
    }

    /**
     * An order of 27,90 (18,90 + 2 x 4,50); the screen shows one row per active payment type and
     * the order's totals; 20,00 in cash, the rest on a credit card chosen with its TEF data;
     * Confirmar settles it on the server with both payments in the open register.
     */
    @Test
    public void dinheiroECartao() throws Exception {
        int caixa = abrirCaixa(mTela, mComputador);
        pedidoGravado(mTela, PdvApplication.CLIENTE_CONSUMIDOR);
        PedidoVendaPagamentoView pagamento = pagar();
        Telas.salvar(pagamento, "pdv_pagamento_anterior");

        assertEquals(List.of("DINHEIRO", "CARTÃO DE CRÉDITO", "CARTÃO DE DÉBITO", "CONVÊNIO", "FATURA", "VENDA A FUNCIONÁRIO", "TROCA/DEVOLUÇÃO"), tipos(pagamento));
        for (String tipo : tipos(pagamento))
            assertEquals("R$ 0,00", valor(pagamento, tipo, 0));
        assertEquals("R$ 27,90", texto(pagamento, R.id.PagamentoFrag_tvTotalPedido));
        assertEquals("R$ 0,00", texto(pagamento, R.id.PagamentoFrag_tvTotalPago));
        assertEquals("R$ 27,90", texto(pagamento, R.id.PagamentoFrag_tvRestante));
        assertEquals("R$ 0,00", texto(pagamento, R.id.PagamentoFrag_tvTroco));

        Dialog valor = tocar(pagamento, "DINHEIRO");
        assertEquals("DINHEIRO", texto(valor, R.id.DialogPagamentoItem_tvDescricao));
        assertEquals("Falta pagar: R$ 27,90", texto(valor, R.id.DialogPagamentoItem_tvRestante));
        Telas.salvar(valor.getWindow().getDecorView(), "pdv_pagamento_anterior_valor");
        informar(valor, "27,90", "20,00");
        assertEquals("R$ 20,00", valor(pagamento, "DINHEIRO", 0));
        assertEquals("R$ 20,00", texto(pagamento, R.id.PagamentoFrag_tvTotalPago));
        assertEquals("R$ 7,90", texto(pagamento, R.id.PagamentoFrag_tvRestante));

        informar(tocar(pagamento, "CARTÃO DE CRÉDITO"), "7,90", null);
        Dialog cartoes = dialogCom(R.id.DialogCartao_lvCartoes);
        ListView lista = cartoes.findViewById(R.id.DialogCartao_lvCartoes);
        assertEquals("Cartão de Crédito", texto(cartoes, R.id.DialogCartao_tvTitulo));
        // The server has a single credit card registered, and it is the one chosen below.
        assertEquals(1, lista.getAdapter().getCount());
        assertEquals("VISA CREDITO", lista.getAdapter().getItem(0));
        Telas.salvar(cartoes.getWindow().getDecorView(), "pdv_pagamento_anterior_cartao");
        shadowOf(lista).performItemClick(0);
        Dialog tef = dialogCom(R.id.DialogCartaoNsu_edNsu);
        ((EditText) tef.findViewById(R.id.DialogCartaoNsu_edNroDocumento)).setText("4711");
        ((EditText) tef.findViewById(R.id.DialogCartaoNsu_edCodigoAutorizacao)).setText("A1B2C3");
        ((EditText) tef.findViewById(R.id.DialogCartaoNsu_edNsu)).setText("98765");
        Telas.salvar(tef.getWindow().getDecorView(), "pdv_pagamento_anterior_tef");
        tef.findViewById(R.id.dialog_cartao_nsu_confirmar_button).performClick();
        // The TEF confirmation fills the card row through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("R$ 7,90", valor(pagamento, "CARTÃO DE CRÉDITO", 0));
        assertEquals("R$ 0,00", texto(pagamento, R.id.PagamentoFrag_tvRestante));
        Telas.salvar(pagamento, "pdv_pagamento_anterior_lancado");

        pagamento.findViewById(R.id.PedidoVendaPagamentoView_btConfirmar).performClick();
        int pedido = sucesso();
        assertTrue(pagamento.isFinishing());

        JSONObject servidor = servidor("SELECT STATUS, TOTAL_PEDIDO, DATA_MOVIMENTACAO, CURRENT_DATE AS HOJE FROM PEDIDO WHERE ID = " + pedido).getJSONObject(0);
        // Status 4 is BAIXADO; ABERTO is 1, as in pedidoLocalRecebeIdDoServidor.
        assertEquals(4, servidor.getInt("status"));   // BAIXADO
        assertEquals(27.90, servidor.getDouble("total_pedido"), 0.001);
        assertEquals(servidor.getString("hoje"), servidor.getString("data_movimentacao"));
        JSONArray itens = servidor("SELECT FK_CAIXA, ENTRADA_SAIDA, VALOR, FK_CARTAO, NRO_DOCUMENTO, CODIGO_AUTORIZACAO, NSU, BANDEIRA, TIPO_CARTAO"
                + " FROM CAIXA_ITEM WHERE FK_PEDIDO = " + pedido + " ORDER BY VALOR DESC");
        assertEquals(2, itens.length());
        assertEquals(caixa, itens.getJSONObject(0).getInt("fk_caixa"));
        // Sorted by value descending, so the 20,00 cash payment comes first, with no card, and the
        // 7,90 card payment second.
        assertEquals(20.0, itens.getJSONObject(0).getDouble("valor"), 0.001);
        assertTrue(itens.getJSONObject(0).isNull("fk_cartao"));
        JSONObject cartao = itens.getJSONObject(1);
        assertEquals(caixa, cartao.getInt("fk_caixa"));
        assertEquals(7.90, cartao.getDouble("valor"), 0.001);
        assertEquals(1, cartao.getInt("fk_cartao"));
        // each TEF field in its own column: the document number is not the authorization code
        assertEquals("4711", cartao.getString("nro_documento"));
        assertEquals("A1B2C3", cartao.getString("codigo_autorizacao"));
        assertEquals("98765", cartao.getString("nsu"));
        assertEquals(1, cartao.getInt("bandeira"));
        assertEquals(TiposComum.CartaoTipo.CREDITO.ordinal(), cartao.getInt("tipo_cartao"));
        // The local copy of the order also holds status 4 after the settlement.
        assertEquals("4", BaseDados.getInstance().getLoockup(String.valueOf(pedido), "pedido", "_id", "status", ""));
    }

    /**
     * With FUTURA_SERVER: no payment screen; the charge type and the current account are chosen,
     * the server settles the order (no register, no payments) and makes its account from the order's
     * term, which ContaDialog shows.
     */
    @Test
    public void futuraServer() throws Exception {
        parametro("tipo_pedido_baixa", String.valueOf(Tipos.PedidoBaixaTipo.FUTURA_SERVER.ordinal()));
        Pdv.digitar(mTela, "1", "1");
        Pdv.digitar(mTela, "2", "2");
        mTela.getPedido().setCadastroInteger(PdvApplication.CLIENTE_CADASTRADO);
        // 27,90 over three instalments gives 9,30 each, as checked below.
        mTela.getPedido().setFaturaPrazoInteger(3);   // PARCELADO 30/60/90
        Pdv.clicar(mTela, "Gravar");
        // Cleared so the wait in sucesso() sees only this settlement's result.
        mTela.mostrarRetorno("-");

        Pdv.clicar(mTela, BOTAO);
        escolher("Tipo de cobrança", "Bancária");
        // No payment screen is started between choosing the charge type and the account.
        assertNull(Telas.proxima(mTela));
        escolher("Conta corrente", "BANCO DO BRASIL");

        // Other dialogs can show before it, so the wait is on this dialog's title.
        Telas.esperar(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && "Conta a receber gerada".equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
        AlertDialog conta = (AlertDialog) ShadowDialog.getLatestDialog();
        String texto = shadowOf(conta).getMessage().toString();
        // the order, sent before its settlement, is here under the server's id
        String id = BaseDados.getInstance().getLoockup(String.valueOf(PdvApplication.CLIENTE_CADASTRADO), "pedido", "fk_cliente", "_id", "");
        JSONObject pedido = servidor("SELECT P.ID, P.NRO_PEDIDO, P.STATUS, C.FANTASIA FROM PEDIDO P JOIN CADASTRO C ON C.ID = P.FK_CADASTRO"
                + " WHERE P.ID = " + id).getJSONObject(0);
        // Registered right away, so tearDown removes the order even if a later assertion fails.
        mPedidos.add(pedido.getInt("id"));
        String numero = pedido.get("nro_pedido").toString();
        assertTrue(texto, texto.startsWith("Documento: " + numero + "\nCliente: " + pedido.getString("fantasia") + "\nPrazo: Parcelado 30/60/90\nTotal: R$ 27,90"));
        Telas.salvar(conta.getWindow().getDecorView(), "pdv_futura_server_conta");
        conta.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // the server's warning: the client has instalments past due
        String aviso = mensagem();
        assertTrue(aviso, aviso.startsWith(pedido.getString("fantasia") + " tem ") && aviso.contains(" parcela(s) vencida(s), R$ "));
        // While the server's warning shows, the success has not been reported yet. It comes only
        // after the warning is confirmed.
        assertEquals("Retorno: -", retorno(mTela));
        ok();
        assertEquals(pedido.getInt("id"), sucesso());

        assertEquals(4, servidor("SELECT STATUS FROM PEDIDO WHERE ID = " + pedido.getInt("id")).getJSONObject(0).getInt("status"));
        // FUTURA_SERVER settles with no register payment; the value goes to the account's
        // instalments.
        assertEquals(0, servidor("SELECT ID FROM CAIXA_ITEM WHERE FK_PEDIDO = " + pedido.getInt("id")).length());
        JSONArray parcelas = servidor("SELECT C.FK_CADASTRO, C.FK_FATURA_PRAZO, C.COBRANCA_TIPO, C.FK_CONTA_CORRENTE, P.VALOR_PARCELA"
                + " FROM CONTA C JOIN CONTA_PARCELA P ON P.FK_CONTA = C.ID WHERE C.FK_PEDIDO = " + pedido.getInt("id") + " ORDER BY P.DATA_VENCIMENTO");
        assertEquals(3, parcelas.length());
        for (int i = 0; i < 3; i++) {
            assertEquals(PdvApplication.CLIENTE_CADASTRADO, parcelas.getJSONObject(i).getInt("fk_cadastro"));
            assertEquals(3, parcelas.getJSONObject(i).getInt("fk_fatura_prazo"));
            assertEquals(TiposComum.CobrancaTipo.BANCARIA.ordinal(), parcelas.getJSONObject(i).getInt("cobranca_tipo"));
            assertEquals(2, parcelas.getJSONObject(i).getInt("fk_conta_corrente"));
            // 27,90 / 3 = 9,30.
            assertEquals(9.30, parcelas.getJSONObject(i).getDouble("valor_parcela"), 0.001);
        }
    }

    /**
     * Only cash gives change: 10,00 on the debit card when 7,90 is left is refused where it is typed,
     * and the card's row is back to zero with no card asked; 30,00 in cash leaves 2,10 of change.
     */
    @Test
    public void tipoSemTroco() throws Exception {
        abrirCaixa(mTela, mComputador);
        pedidoGravado(mTela, PdvApplication.CLIENTE_CONSUMIDOR);
        PedidoVendaPagamentoView pagamento = pagar();
        informar(tocar(pagamento, "DINHEIRO"), "27,90", "20,00");

        informar(tocar(pagamento, "CARTÃO DE DÉBITO"), "7,90", "10,00");
        assertEquals("Esta forma de pagamento não dá troco: o valor passa do total do pedido.", mensagem());
        Telas.salvar(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "pdv_pagamento_anterior_sem_troco");
        // The latest dialog is the refusal, not the card chooser: an amount refused by a type that
        // gives no change never reaches the card steps.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.DialogCartao_lvCartoes));
        ok();
        assertEquals("R$ 0,00", valor(pagamento, "CARTÃO DE DÉBITO", 0));
        assertEquals("R$ 7,90", texto(pagamento, R.id.PagamentoFrag_tvRestante));

        informar(tocar(pagamento, "DINHEIRO"), "20,00", "30,00");
        // 20,00 + 30,00 was not typed; cash now stands at 30,00 alone, and 30,00 − 27,90 = 2,10 of
        // change.
        assertEquals("R$ 2,10", texto(pagamento, R.id.PagamentoFrag_tvTroco));
        assertEquals("R$ 0,00", texto(pagamento, R.id.PagamentoFrag_tvRestante));
        // The value dialog closed on confirming, and no card dialog was left open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Once the order is paid, a type with no value is not opened and no type is duplicated: the
     * message shows on the tap and on the long press. A type with a value still opens.
     */
    @Test
    public void pedidoJaPago() throws Exception {
        abrirCaixa(mTela, mComputador);
        pedidoGravado(mTela, PdvApplication.CLIENTE_CONSUMIDOR);
        PedidoVendaPagamentoView pagamento = pagar();
        informar(tocar(pagamento, "DINHEIRO"), "27,90", null);

        linha(pagamento, "CARTÃO DE DÉBITO", 0).performClick();
        assertEquals("O valor total do pedido já foi pago.", mensagem());
        ok();

        // Once the order is paid, a long press is refused even on a type with a value.
        linha(pagamento, "DINHEIRO", 0).performLongClick();
        assertEquals("O valor total do pedido já foi pago.", mensagem());
        ok();
        // The refused long press added no row.
        assertEquals(7, tipos(pagamento).size());

        // A type with a value still opens after payment; here cash is raised past the total, 30,00
        // − 27,90 = 2,10.
        informar(tocar(pagamento, "DINHEIRO"), "27,90", "30,00");
        assertEquals("R$ 2,10", texto(pagamento, R.id.PagamentoFrag_tvTroco));
    }

    /**
     * A long press on a type with a value adds another row of it, whose value is asked: cancelled,
     * the row goes; confirmed, both rows are paid and settle as two payments. A long press on a type
     * with no value adds nothing.
     */
    @Test
    public void duplicarForma() throws Exception {
        abrirCaixa(mTela, mComputador);
        pedidoGravado(mTela, PdvApplication.CLIENTE_CONSUMIDOR);
        PedidoVendaPagamentoView pagamento = pagar();

        // The long press reports unhandled when the type has no value to duplicate.
        assertFalse(linha(pagamento, "DINHEIRO", 0).performLongClick());
        assertEquals(7, tipos(pagamento).size());
        informar(tocar(pagamento, "DINHEIRO"), "27,90", "10,00");

        assertTrue(linha(pagamento, "DINHEIRO", 0).performLongClick());
        Dialog duplicado = dialogCom(R.id.DialogPagamentoItem_edValor);
        // The new row is added before its value is confirmed, and cancelling removes it.
        assertEquals(8, tipos(pagamento).size());
        duplicado.findViewById(R.id.dialog_pagamento_item_cancelar_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, tipos(pagamento).size());
        assertEquals("R$ 10,00", valor(pagamento, "DINHEIRO", 0));

        assertTrue(linha(pagamento, "DINHEIRO", 0).performLongClick());
        // Suggested 17,90 = 27,90 − 10,00 already in cash.
        informar(dialogCom(R.id.DialogPagamentoItem_edValor), "17,90", null);
        // The duplicate row sits right after the row it came from.
        assertEquals(List.of("DINHEIRO", "DINHEIRO"), tipos(pagamento).subList(0, 2));
        assertEquals("R$ 10,00", valor(pagamento, "DINHEIRO", 0));
        assertEquals("R$ 17,90", valor(pagamento, "DINHEIRO", 1));
        assertEquals("R$ 0,00", texto(pagamento, R.id.PagamentoFrag_tvRestante));
        Telas.salvar(pagamento, "pdv_pagamento_anterior_duplicado");

        pagamento.findViewById(R.id.PedidoVendaPagamentoView_btConfirmar).performClick();
        int pedido = sucesso();
        JSONArray itens = servidor("SELECT VALOR FROM CAIXA_ITEM WHERE FK_PEDIDO = " + pedido + " ORDER BY VALOR");
        assertEquals(2, itens.length());
        assertEquals(10.0, itens.getJSONObject(0).getDouble("valor"), 0.001);
        assertEquals(17.90, itens.getJSONObject(1).getDouble("valor"), 0.001);
    }

    /**
     * The card steps given up leave no value behind: the card chooser cancelled shows "Cartão
     * inválido." and the row back to zero; a card chosen and its TEF data cancelled, the same row
     * back to zero. The TEF data must be complete to confirm.
     */
    @Test
    public void cartaoInvalido() throws Exception {
        abrirCaixa(mTela, mComputador);
        pedidoGravado(mTela, PdvApplication.CLIENTE_CONSUMIDOR);
        PedidoVendaPagamentoView pagamento = pagar();
        informar(tocar(pagamento, "DINHEIRO"), "27,90", "20,00");

        informar(tocar(pagamento, "CARTÃO DE CRÉDITO"), "7,90", null);
        dialogCom(R.id.DialogCartao_lvCartoes).findViewById(R.id.dialog_cartao_cancelar_button).performClick();
        assertEquals("Cartão inválido.", mensagem());
        ok();
        assertEquals("R$ 0,00", valor(pagamento, "CARTÃO DE CRÉDITO", 0));
        assertEquals("R$ 7,90", texto(pagamento, R.id.PagamentoFrag_tvRestante));

        informar(tocar(pagamento, "CARTÃO DE CRÉDITO"), "7,90", null);
        shadowOf((ListView) dialogCom(R.id.DialogCartao_lvCartoes).findViewById(R.id.DialogCartao_lvCartoes)).performItemClick(0);
        Dialog tef = dialogCom(R.id.DialogCartaoNsu_edNsu);
        ((EditText) tef.findViewById(R.id.DialogCartaoNsu_edNroDocumento)).setText("4711");
        tef.findViewById(R.id.dialog_cartao_nsu_confirmar_button).performClick();
        assertEquals("Informe o número do documento, o código de autorização e o NSU.", mensagem());
        ok();
        assertTrue(tef.isShowing());
        tef.findViewById(R.id.dialog_cartao_nsu_cancelar_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("R$ 0,00", valor(pagamento, "CARTÃO DE CRÉDITO", 0));
        assertEquals("R$ 7,90", texto(pagamento, R.id.PagamentoFrag_tvRestante));
    }

    /**
     * The exchange credit taken whole (the server's COMPLETA): two unused returns of the client
     * (10,00 and 25,00) give 35,00, capped at the 27,90 to pay; Confirmar asks which return the
     * exchange is of, and the settled order records it.
     */
    @Test
    public void trocaDevolucaoCompleta() throws Exception {
        int dez = devolucao(PdvApplication.CLIENTE_CADASTRADO, "10.00");
        int vinteECinco = devolucao(PdvApplication.CLIENTE_CADASTRADO, "25.00");
        abrirCaixa(mTela, mComputador);
        pedidoGravado(mTela, PdvApplication.CLIENTE_CADASTRADO);
        PedidoVendaPagamentoView pagamento = pagar();

        linha(pagamento, "TROCA/DEVOLUÇÃO", 0).performClick();
        // The credit comes from the server asynchronously. 10,00 + 25,00 = 35,00 is capped at the
        // 27,90 to pay.
        Telas.esperar(() -> valor(pagamento, "TROCA/DEVOLUÇÃO", 0).equals("R$ 27,90"));
        assertEquals("R$ 0,00", texto(pagamento, R.id.PagamentoFrag_tvRestante));
        assertEquals("R$ 0,00", texto(pagamento, R.id.PagamentoFrag_tvTroco));

        pagamento.findViewById(R.id.PedidoVendaPagamentoView_btConfirmar).performClick();
        Dialog pedidos = dialogCom(R.id.DialogPedidosTrocaDevolucao_lvPedidos);
        ListView lista = pedidos.findViewById(R.id.DialogPedidosTrocaDevolucao_lvPedidos);
        assertEquals(2, lista.getAdapter().getCount());
        // The second return listed is the 25,00 one, made after the 10,00.
        assertTrue(String.valueOf(lista.getAdapter().getItem(1)), String.valueOf(lista.getAdapter().getItem(1)).endsWith(" - R$ 25,00"));
        Telas.salvar(pedidos.getWindow().getDecorView(), "pdv_pagamento_anterior_troca");
        shadowOf(lista).performItemClick(1);
        int pedido = sucesso();

        JSONObject servidor = servidor("SELECT STATUS, FK_PEDIDO_TROCA_DEVOLUCAO FROM PEDIDO WHERE ID = " + pedido).getJSONObject(0);
        assertEquals(4, servidor.getInt("status"));
        assertEquals(vinteECinco, servidor.getInt("fk_pedido_troca_devolucao"));
        JSONArray itens = servidor("SELECT I.VALOR, T.TIPO FROM CAIXA_ITEM I JOIN TIPO_PAGAMENTO T ON T.ID = I.FK_TIPO_PAGAMENTO WHERE I.FK_PEDIDO = " + pedido);
        assertEquals(1, itens.length());
        assertEquals(27.90, itens.getJSONObject(0).getDouble("valor"), 0.001);
        assertEquals(TiposComum.TipoPgto.TROCADEVOLUCAO.ordinal(), itens.getJSONObject(0).getInt("tipo"));
        // The two returns are distinct rows, so the recorded return really tells them apart.
        assertTrue(dez != vinteECinco);
    }

    /**
     * The exchange credit by order (the server's SIMPLES): with no return the server's refusal shows;
     * with two, the returns are listed on the tap and the one chosen (10,00) pays that much; the rest
     * in cash; Confirmar asks nothing more and the settled order records that return.
     */
    @Test
    public void trocaDevolucaoSimples() throws Exception {
        servidor("UPDATE PARAMETROS SET TROCA_PDV_TIPO = 1");
        abrirCaixa(mTela, mComputador);
        pedidoGravado(mTela, PdvApplication.CLIENTE_CADASTRADO);
        PedidoVendaPagamentoView pagamento = pagar();

        linha(pagamento, "TROCA/DEVOLUÇÃO", 0).performClick();
        // No return exists yet for the client, so the server refuses.
        assertEquals("O cliente do pedido não tem crédito de troca/devolução.", mensagem());
        ok();

        // The returns are made while the screen is open; the next tap reads them from the server.
        int dez = devolucao(PdvApplication.CLIENTE_CADASTRADO, "10.00");
        devolucao(PdvApplication.CLIENTE_CADASTRADO, "25.00");
        linha(pagamento, "TROCA/DEVOLUÇÃO", 0).performClick();
        ListView lista = dialogCom(R.id.DialogPedidosTrocaDevolucao_lvPedidos).findViewById(R.id.DialogPedidosTrocaDevolucao_lvPedidos);
        assertEquals(2, lista.getAdapter().getCount());
        assertTrue(String.valueOf(lista.getAdapter().getItem(0)), String.valueOf(lista.getAdapter().getItem(0)).endsWith(" - R$ 10,00"));
        shadowOf(lista).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("R$ 10,00", valor(pagamento, "TROCA/DEVOLUÇÃO", 0));
        assertEquals("R$ 17,90", texto(pagamento, R.id.PagamentoFrag_tvRestante));
        informar(tocar(pagamento, "DINHEIRO"), "17,90", null);

        Dialog antes = ShadowDialog.getLatestDialog();
        pagamento.findViewById(R.id.PedidoVendaPagamentoView_btConfirmar).performClick();
        int pedido = sucesso();
        // Confirmar opened no dialog: in SIMPLES mode the return was already chosen on the tap.
        assertEquals(antes, ShadowDialog.getLatestDialog());
        assertEquals(dez, servidor("SELECT FK_PEDIDO_TROCA_DEVOLUCAO FROM PEDIDO WHERE ID = " + pedido).getJSONObject(0).getInt("fk_pedido_troca_devolucao"));
        // One payment for the 10,00 exchange credit and one for the 17,90 in cash.
        assertEquals(2, servidor("SELECT ID FROM CAIXA_ITEM WHERE FK_PEDIDO = " + pedido).length());
    }

    /**
     * An order typed only here (a negative id) is sent and read back before its payment: the
     * payment screen is of the order under the server's id, on the server with its items, and
     * nothing of it is left to send.
     */
    @Test
    public void pedidoLocalRecebeIdDoServidor() throws Exception {
        abrirCaixa(mTela, mComputador);
        pedidoGravado(mTela, PdvApplication.CLIENTE_CONSUMIDOR);
        int local = mTela.getPedido().getId();
        // An order saved only locally has an id of zero or below until it is sent.
        assertTrue(local <= 0);
        PedidoVendaPagamentoView pagamento = pagar();

        int pedido = pagamento.onGetPagamento().getPedido().getId();
        mPedidos.add(pedido);
        assertTrue(pedido > 0);
        assertEquals("Pagamento do pedido " + pedido, texto(pagamento, R.id.PedidoVendaPagamentoView_tvTitulo));
        JSONObject servidor = servidor("SELECT STATUS, TOTAL_PEDIDO, (SELECT COUNT(*) FROM PEDIDO_ITEM WHERE FK_PEDIDO = PEDIDO.ID) AS ITENS"
                + " FROM PEDIDO WHERE ID = " + pedido).getJSONObject(0);
        assertEquals(1, servidor.getInt("status"));   // ABERTO
        assertEquals(27.90, servidor.getDouble("total_pedido"), 0.001);
        assertEquals(2, servidor.getInt("itens"));
        // The local row under the old id is gone.
        assertEquals("", BaseDados.getInstance().getLoockup(String.valueOf(local), "pedido", "_id", "_id", ""));
        // No changes of the order or its items are left waiting to be sent.
        assertEquals("", BaseDados.getInstance().getLoockup("pedido", "change", "table_name", "_id", ""));
        assertEquals("", BaseDados.getInstance().getLoockup("pedido_item", "change", "table_name", "_id", ""));
    }

    /**
     * An order already on the server with local edits still to send (a quantity changed here) is
     * sent before it is read back: the payment screen and the settlement are of the edited order
     * (18,90 + 3 x 4,50 = 32,40), not of the server's older copy.
     */
    @Test
    public void pedidoPendenteEnviadoAntes() throws Exception {
        abrirCaixa(mTela, mComputador);
        pedidoGravado(mTela, PdvApplication.CLIENTE_CONSUMIDOR);
        PedidoVendaPagamentoView primeira = pagar();
        int id = primeira.onGetPagamento().getPedido().getId();
        mPedidos.add(id);
        // The first screen is only used to get the order onto the server under its id.
        primeira.finish();

        Pedido pedido = new Pedido();
        PedidoDB.getInstance().getPedido(id, pedido);
        for (PedidoItem item : pedido.getPedidoItens()) {
            // Only the item of quantity 2 changes, to 3: 18,90 + 3 × 4,50 = 32,40, with 1 + 3 = 4
            // units in all.
            if (item.getQuantidade() == 2)
                item.setQuantidade(3);
        }
        PedidoDB.getInstance().Save(pedido);
        // The item change is pending under the order's server id, so it must be sent before the
        // order is read back.
        assertEquals(String.valueOf(id), BaseDados.getInstance().getLoockup("pedido_item", "change", "table_name", "pk_master_value", ""));

        // Cleared so tela() waits for the payment screen, not for an earlier result.
        mTela.mostrarRetorno("-");
        // An array, so the anonymous listener can store a result the test then reads.
        final String[] resultado = new String[1];
        PedidoBaixa.execute(mTela, id, ModuloAcesso.BAIXA_PEDIDO, new PedidoBaixa.Listener() {
            @Override
            public void onSucesso(int pPedidoId) {
                resultado[0] = "onSucesso: pedido " + pPedidoId;
            }

            @Override
            public void onErro(Exception pException) {
                resultado[0] = "onErro: " + pException.getMessage();
            }

            @Override
            public void afterValidarPedido() {
            }

            @Override
            public void afterAtualizarPedido() {
            }

            // No payment type is excluded, so the screen shows every active type.
            @Override
            public ArrayList<TiposComum.TipoPgto> onGetTiposPagamentoNaoSuportados() {
                return new ArrayList<>();
            }
        });
        PedidoVendaPagamentoView pagamento = tela();
        assertEquals("R$ 32,40", texto(pagamento, R.id.PagamentoFrag_tvTotalPedido));
        assertEquals(32.40, servidor("SELECT TOTAL_PEDIDO FROM PEDIDO WHERE ID = " + id).getJSONObject(0).getDouble("total_pedido"), 0.001);

        informar(tocar(pagamento, "DINHEIRO"), "32,40", null);
        pagamento.findViewById(R.id.PedidoVendaPagamentoView_btConfirmar).performClick();
        // This listener does not write the host's return text, so the wait is on its own result.
        Telas.esperar(() -> resultado[0] != null);
        assertEquals("onSucesso: pedido " + id, resultado[0]);
        JSONObject servidor = servidor("SELECT STATUS, TOTAL_PEDIDO, (SELECT SUM(QUANTIDADE) FROM PEDIDO_ITEM WHERE FK_PEDIDO = PEDIDO.ID) AS QUANTIDADE"
                + " FROM PEDIDO WHERE ID = " + id).getJSONObject(0);
        assertEquals(4, servidor.getInt("status"));
        assertEquals(32.40, servidor.getDouble("total_pedido"), 0.001);
        assertEquals(4.0, servidor.getDouble("quantidade"), 0.001);
    }

    // ----- helpers -----

    /** A return of the client on the server (an invoiced purchase-type order, FINALIDADE_NFE DEVOLUCAO) worth the value; its id. */
    private int devolucao(int pCliente, String pValor) throws Exception {
        servidor("INSERT INTO PEDIDO (ID, FK_EMPRESA, FK_TIPO_PEDIDO, FK_CADASTRO, STATUS, ORIGEM, FINALIDADE_NFE, DATA_EMISSAO, TOTAL_PRODUTO, TOTAL_PEDIDO)"
                + " VALUES (NEXT VALUE FOR GEN_PEDIDO_ID, 1, 2, " + pCliente + ", 2, 0, 3, CURRENT_DATE - " + (10 - mDevolucoes.size()) + ", " + pValor + ", " + pValor + ")");
        // The id comes from GEN_PEDIDO_ID inside the INSERT, so it is read back as the highest
        // return id of the client. This relies on the generator handing out increasing ids.
        int id = servidor("SELECT MAX(ID) AS ID FROM PEDIDO WHERE FINALIDADE_NFE = 3 AND FK_CADASTRO = " + pCliente).getJSONObject(0).getInt("id");
        // The document number follows from the id; id 57 gets 1057.
        servidor("UPDATE PEDIDO SET NRO_PEDIDO = 1000 + ID WHERE ID = " + id);
        // Returns are removed in tearDown with a plain DELETE, not through Pdv.apagarPedido like
        // the settled orders.
        mDevolucoes.add(id);
        return id;
    }

    /** Presses "Pagar (tela anterior)" and builds the payment screen it opens. */
    private PedidoVendaPagamentoView pagar() {
        // The return text is cleared first, so the waits in tela() and sucesso() only react to
        // this press, not to an earlier result.
        mTela.mostrarRetorno("-");
        Pdv.clicar(mTela, BOTAO);
        return tela();
    }

    /** The payment screen started, built, once its rows show and its look-ups on the server answered. */
    private PedidoVendaPagamentoView tela() {
        // Stops waiting on whichever comes first: the payment screen started, or the listener
        // reporting an error. A refusal then fails at once, with the reported text as the message,
        // instead of waiting out the timeout.
        Telas.esperar(() -> Telas.proxima(mTela) != null || retorno(mTela).startsWith(RETORNO));
        Intent intent = shadowOf(mTela).getNextStartedActivity();
        assertTrue(retorno(mTela), intent != null);
        assertEquals(PedidoVendaPagamentoView.class.getName(), intent.getComponent().getClassName());
        PedidoVendaPagamentoView pagamento = Robolectric.buildActivity(PedidoVendaPagamentoView.class, intent).setup().get();
        // The rows are bound and the server look-ups answer asynchronously. Reading the screen
        // before the replicator is idle would see empty or stale values.
        Telas.esperar(() -> ((RecyclerView) pagamento.findViewById(R.id.PagamentoFrag_rvItens)).getChildCount() > 0
                && !ReplicadorSincronoRunnable.isOcupado());
        return pagamento;
    }

    /** The payment types of the screen's rows, in order. */
    private static List<String> tipos(PedidoVendaPagamentoView pPagamento) {
        RecyclerView lista = pPagamento.findViewById(R.id.PagamentoFrag_rvItens);
        ArrayList<String> tipos = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getItemCount(); i++)
            tipos.add(((TextView) linha(lista, i).findViewById(R.id.PagamentoItem_tvDescricao)).getText().toString());
        return tipos;
    }

    /** The pIndice-th row of the payment type. */
    private static View linha(PedidoVendaPagamentoView pPagamento, String pTipo, int pIndice) {
        RecyclerView lista = pPagamento.findViewById(R.id.PagamentoFrag_rvItens);
        int n = 0;
        for (int i = 0; i < lista.getAdapter().getItemCount(); i++) {
            View linha = linha(lista, i);
            // n counts only the rows of this type, so index 1 is the second DINHEIRO row after a
            // duplication.
            if (((TextView) linha.findViewById(R.id.PagamentoItem_tvDescricao)).getText().toString().equals(pTipo) && n++ == pIndice)
                return linha;
        }
        throw new AssertionError("sem a linha " + pIndice + " de " + pTipo);
    }

    /** The row at the position, scrolled into the list's view and laid out. */
    private static View linha(RecyclerView pLista, int pPosicao) {
        // Runs pending main-thread work first, so the adapter holds the latest rows and values.
        shadowOf(Looper.getMainLooper()).idle();
        pLista.scrollToPosition(pPosicao);
        // A RecyclerView only has view holders for laid-out positions. Without this measure and
        // layout after the scroll, a row below the screen, such as TROCA/DEVOLUÇÃO, has no holder
        // and the lookup returns null.
        pLista.measure(View.MeasureSpec.makeMeasureSpec(pLista.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(pLista.getHeight(), View.MeasureSpec.EXACTLY));
        pLista.layout(pLista.getLeft(), pLista.getTop(), pLista.getRight(), pLista.getBottom());
        RecyclerView.ViewHolder holder = pLista.findViewHolderForAdapterPosition(pPosicao);
        assertTrue("sem a linha " + pPosicao, holder != null);
        return holder.itemView;
    }

    private static String valor(PedidoVendaPagamentoView pPagamento, String pTipo, int pIndice) {
        return ((TextView) linha(pPagamento, pTipo, pIndice).findViewById(R.id.PagamentoItem_tvValor)).getText().toString();
    }

    /** Taps the payment type's row; the value dialog it opens. */
    private static Dialog tocar(PedidoVendaPagamentoView pPagamento, String pTipo) {
        linha(pPagamento, pTipo, 0).performClick();
        return dialogCom(R.id.DialogPagamentoItem_edValor);
    }

    /** In the value dialog showing pSugerido, types pValor (null: keeps it) and confirms. */
    private static void informar(Dialog pDialog, String pSugerido, String pValor) {
        EditText valor = pDialog.findViewById(R.id.DialogPagamentoItem_edValor);
        // The dialog is prefilled: with the amount still to pay when the row is zero, and with the
        // row's own value when it has one. Checking it first catches a wrong suggestion. For
        // example, 7,90 is suggested after 20,00 in cash, and 20,00 when cash is tapped again.
        assertEquals(pSugerido, valor.getText().toString());
        if (pValor != null)
            valor.setText(pValor);
        pDialog.findViewById(R.id.dialog_pagamento_item_confirmar_button).performClick();
        // Lets the confirm handler update the row and the totals before they are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the stand-in's listener to hear of the success; the order's server id. */
    private int sucesso() {
        Telas.esperar(() -> retorno(mTela).startsWith(RETORNO));
        assertTrue(retorno(mTela), retorno(mTela).startsWith(RETORNO + "onSucesso: pedido "));
        // Takes the id after the fixed prefix; "Retorno: Pagar (tela anterior): onSucesso: pedido
        // 123" gives 123.
        int pedido = Integer.parseInt(retorno(mTela).substring((RETORNO + "onSucesso: pedido ").length()));
        // Some tests register the id before settling, so it is added only once and deleted once.
        if (!mPedidos.contains(pedido))
            mPedidos.add(pedido);
        return pedido;
    }

    private static String texto(PedidoVendaPagamentoView pPagamento, int pId) {
        // Totals are refreshed on the main looper, so it is idled before reading. The Dialog
        // overload reads without idling.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) pPagamento.findViewById(pId)).getText().toString();
    }

    private static String texto(Dialog pDialog, int pId) {
        return ((TextView) pDialog.findViewById(pId)).getText().toString();
    }

}
