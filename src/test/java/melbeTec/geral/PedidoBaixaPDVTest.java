/*
 * Robolectric tests of settling an order from PdvActivity's Pagar button. Most tests open a
 * register with abrirCaixa, save an order with pedidoGravado, press Pagar and build
 * PDVPedidoVendaPagamentoView from the intent it starts. They then enter payments through the
 * detail dialog fragment, press Finalizar, and check the listener text, the server rows (PEDIDO,
 * CAIXA_ITEM, CONTA, VALE_PRESENTE) and the local rows. Other tests change the user, a setting or
 * the permissions, or skip the register, and expect Pagar to refuse before any screen opens.
 * sucesso and tearDown collect the server order ids so tearDown can delete them, then the
 * terminals.
 */
package melbeTec.geral;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.Telas;
import br.com.renlavio.ceo.lib.core.ConsultaFieldCompat;
import br.com.renlavio.ceo.lib.model.Usuario;
import br.com.renlavio.ceo.lib.model.consulta.dados.vendas.ConsultaVendasAnalitico;

import futura.android.basedados.br.BaseDados;

import melbeTec.controleacesso.ControleAcesso;
import melbeTec.model.pedido.PedidoLookup;
import melbeTec.replicador.core.ReplicadorSincronoRunnable;
import melbeTec.view.PDVPedidoVendaPagamentoView;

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

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;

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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settling an order from the point-of-sale stand-in's Pagar button (PedidoBaixa.executePDV)
 * on the new payment screen (PDVPedidoVendaPagamentoView with PagamentoDialogFragment), against the
 * point-of-sale server's stand-in. Each test is a device of its own (a new computer name) with its
 * register opened through the Caixa button, and takes its rows off the server at the end, so that
 * the dashboard's sample day stays as VendasTest, ContasTest and CheckoutTest expect it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = PdvApplication.class, qualifiers = "w360dp-h640dp-xhdpi")
public class PedidoBaixaPDVTest {

    private String mComputador;
    private PdvActivity mTela;
    /**
     * Server ids of orders to delete in tearDown, added by sucesso, by faturaGeraConta and by
     * tearDown's scan of the local table.
     */
    private final ArrayList<Integer> mPedidos = new ArrayList<>();

    @Before
    public void setUp() {
        mComputador = Pdv.novoComputador();
        mTela = Robolectric.buildActivity(PdvActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // every order this device sent to the server (a local order takes the server's id when sent)
        Cursor enviados = BaseDados.getInstance().select("select _id from pedido where _id > 0", null);
        // The contains check keeps ids already added by sucesso from being added a second time.
        while (enviados.moveToNext()) {
            if (!mPedidos.contains(enviados.getInt(0)))
                mPedidos.add(enviados.getInt(0));
        }
        enviados.close();
        for (int pedido : mPedidos) {
            Pdv.apagarPedido(pedido);
        }
        Pdv.apagarTerminais(mComputador);
        Pdv.novoProcesso();
    }

    /**
     * An order of two items (18,90 + 2 x 4,50 = 27,90) paid with 20,00 in cash and a credit card
     * for the rest; Finalizar settles it on the server, with its payments in the open register.
     */
    @Test
    public void dinheiroECartao() throws Exception {
        // The opened register's id, checked below as the fk_caixa of both payments.
        int caixa = abrirCaixa(mTela, mComputador);
        pedidoGravado(mTela, PdvApplication.CLIENTE_CONSUMIDOR);
        PDVPedidoVendaPagamentoView pagamento = pagar();

        // Compared as exact strings, so the currency format, including the double space after R$,
        // must match.
        assertEquals("R$  27,90", texto(pagamento, R.id.dialog_pagamento_total_currency_text_view));
        assertEquals("R$  0,00", texto(pagamento, R.id.dialog_pagamento_total_descontos_currency_text_view));
        assertEquals("R$  0,00", texto(pagamento, R.id.dialog_pagamento_acrescimo_currency_text_view));
        assertEquals("R$  0,00", texto(pagamento, R.id.dialog_pagamento_impostos_currency_text_view));
        assertEquals("R$  27,90", texto(pagamento, R.id.dialog_pagamento_restante_currency_text_view));
        assertEquals("R$  0,00", texto(pagamento, R.id.dialog_pagamento_summary_troco_currency_text_view));
        Telas.salvar(pagamento, "pdv_pagamento");

        // The cash dialog suggests the 27,90 still to pay; typing 20,00 leaves 27,90 - 20,00 =
        // 7,90.
        lancar(pagamento, "DINHEIRO", "27,90", "20,00");
        esperarTexto(pagamento, R.id.dialog_pagamento_restante_currency_text_view, "R$  7,90");
        assertEquals("R$  20,00", texto(pagamento, R.id.dialog_pagamento_pago_currency_text_view));

        // The card keeps the suggested 7,90, then asks for the card in a list and the document,
        // authorization and NSU in a further dialog.
        lancar(pagamento, "CARTÃO DE CRÉDITO", "7,90", null);
        Dialog cartoes = dialogCom(R.id.DialogCartao_lvCartoes);
        ListView lista = cartoes.findViewById(R.id.DialogCartao_lvCartoes);
        assertEquals("VISA CREDITO", lista.getAdapter().getItem(0));
        // Picks the first card in the list, whose text was checked just above.
        shadowOf(lista).performItemClick(0);
        Dialog tef = dialogCom(R.id.DialogCartaoNsu_edNsu);
        ((EditText) tef.findViewById(R.id.DialogCartaoNsu_edNroDocumento)).setText("4711");
        ((EditText) tef.findViewById(R.id.DialogCartaoNsu_edCodigoAutorizacao)).setText("A1B2C3");
        ((EditText) tef.findViewById(R.id.DialogCartaoNsu_edNsu)).setText("98765");
        tef.findViewById(R.id.dialog_cartao_nsu_confirmar_button).performClick();
        esperarTexto(pagamento, R.id.dialog_pagamento_restante_currency_text_view, "R$  0,00");
        assertEquals("R$  27,90", texto(pagamento, R.id.dialog_pagamento_pago_currency_text_view));
        assertEquals(2, ((RecyclerView) pagamento.findViewById(R.id.dialog_pagamentos_selecionados_recycler_view)).getAdapter().getItemCount());
        Telas.salvar(pagamento, "pdv_pagamento_lancado");

        // Finalizar settles the order; sucesso returns the server's order id, and the payment
        // screen finishes.
        pagamento.findViewById(R.id.dialog_pagamento_finalizar_button).performClick();
        int pedido = sucesso();
        assertTrue(pagamento.isFinishing());

        // CURRENT_DATE is selected alongside, so the movement date is compared with the server's
        // own date and not the device's.
        JSONObject servidor = servidor("SELECT STATUS, ORIGEM, TOTAL_PEDIDO, FK_CADASTRO, FK_EMPRESA, DATA_MOVIMENTACAO, CURRENT_DATE AS HOJE,"
                + " (SELECT COUNT(*) FROM PEDIDO_ITEM WHERE FK_PEDIDO = PEDIDO.ID) AS ITENS FROM PEDIDO WHERE ID = " + pedido).getJSONObject(0);
        assertEquals(4, servidor.getInt("status"));   // BAIXADO
        assertEquals(1, servidor.getInt("origem"));   // PDV
        assertEquals(27.90, servidor.getDouble("total_pedido"), 0.001);
        assertEquals(PdvApplication.CLIENTE_CONSUMIDOR, servidor.getInt("fk_cadastro"));
        assertEquals(2, servidor.getInt("itens"));
        assertEquals(servidor.getString("hoje"), servidor.getString("data_movimentacao"));
        // Sorting by VALOR DESC puts the 20,00 cash payment first and the 7,90 card payment
        // second.
        JSONArray itens = servidor("SELECT FK_CAIXA, FK_TIPO_PAGAMENTO, TIPO_PAGAMENTO, ENTRADA_SAIDA, VALOR, FK_CARTAO, NRO_DOCUMENTO,"
                + " CODIGO_AUTORIZACAO, NSU, BANDEIRA FROM CAIXA_ITEM WHERE FK_PEDIDO = " + pedido + " ORDER BY VALOR DESC");
        assertEquals(2, itens.length());
        JSONObject dinheiro = itens.getJSONObject(0);
        assertEquals(caixa, dinheiro.getInt("fk_caixa"));
        assertEquals(20.0, dinheiro.getDouble("valor"), 0.001);
        assertEquals(0, dinheiro.getInt("entrada_saida"));
        assertEquals(0, dinheiro.getInt("tipo_pagamento"));   // VENDA
        // Only the card payment carries TEF data, so the cash row's NSU is null.
        assertTrue(dinheiro.isNull("nsu"));
        JSONObject cartao = itens.getJSONObject(1);
        assertEquals(caixa, cartao.getInt("fk_caixa"));
        assertEquals(7.90, cartao.getDouble("valor"), 0.001);
        assertEquals(1, cartao.getInt("fk_cartao"));
        assertEquals("4711", cartao.getString("nro_documento"));
        assertEquals("A1B2C3", cartao.getString("codigo_autorizacao"));
        assertEquals("98765", cartao.getString("nsu"));
        assertEquals(1, cartao.getInt("bandeira"));
        // nothing of the order is left to send; the local order is settled under the server's id
        assertEquals("", BaseDados.getInstance().getLoockup("pedido", "change", "table_name", "_id", ""));
        assertEquals("", BaseDados.getInstance().getLoockup("caixa_item", "change", "table_name", "_id", ""));
        // The local order, now under the server's id, holds status 4 as well.
        assertEquals("4", BaseDados.getInstance().getLoockup(String.valueOf(pedido), "pedido", "_id", "status", ""));

        // the dashboard's Vendas lists it among today's sales of Loja Centro
        ConsultaVendasAnalitico vendas = new ConsultaVendasAnalitico();
        // The dashboard's Vendas query is limited to the sample company and today, and its SQL is
        // built by sqlDoPainel.
        vendas.setFiltrosPadrao();
        vendas.setEmpresaId(PdvApplication.EMPRESA);
        vendas.setDataIni(new Date());
        vendas.setDataFim(new Date());
        JSONArray hoje = servidor(sqlDoPainel(vendas));
        JSONObject venda = null;
        // Other sales of the sample day share the result, so the order is picked out by id.
        for (int i = 0; i < hoje.length(); i++) {
            if (hoje.getJSONObject(i).getInt("id") == pedido)
                venda = hoje.getJSONObject(i);
        }
        assertTrue("o pedido " + pedido + " não está nas vendas de hoje", venda != null);
        assertEquals(27.90, venda.getDouble("total_pedido"), 0.001);
        assertEquals("Consumidor Final", venda.getString("cliente_fantasia"));
        assertEquals("Loja Centro", venda.getString("empresa_fantasia"));
    }

    /**
     * Change comes out of the cash paid: 5,00 in cash with 30,00 on a debit card is refused; cleared,
     * 50,00 in cash shows 22,10 of change and settles with the change as an exit of the register.
     */
    @Test
    public void trocoSoDoDinheiro() throws Exception {
        abrirCaixa(mTela, mComputador);
        pedidoGravado(mTela, PdvApplication.CLIENTE_CONSUMIDOR);
        PDVPedidoVendaPagamentoView pagamento = pagar();
        // 27,90 - 5,00 leaves 22,90 to pay.
        lancar(pagamento, "DINHEIRO", "27,90", "5,00");
        esperarTexto(pagamento, R.id.dialog_pagamento_restante_currency_text_view, "R$  22,90");
        // A debit card of 30,00 against the 22,90 left overpays by 5,00 + 30,00 - 27,90 = 7,10,
        // which shows as change.
        lancar(pagamento, "CARTÃO DE DÉBITO", "22,90", "30,00");
        Dialog cartoes = dialogCom(R.id.DialogCartao_lvCartoes);
        shadowOf((ListView) cartoes.findViewById(R.id.DialogCartao_lvCartoes)).performItemClick(0);
        Dialog tef = dialogCom(R.id.DialogCartaoNsu_edNsu);
        ((EditText) tef.findViewById(R.id.DialogCartaoNsu_edNroDocumento)).setText("1");
        ((EditText) tef.findViewById(R.id.DialogCartaoNsu_edCodigoAutorizacao)).setText("X");
        ((EditText) tef.findViewById(R.id.DialogCartaoNsu_edNsu)).setText("2");
        tef.findViewById(R.id.dialog_cartao_nsu_confirmar_button).performClick();
        esperarTexto(pagamento, R.id.dialog_pagamento_summary_troco_currency_text_view, "R$  7,10");

        pagamento.findViewById(R.id.dialog_pagamento_finalizar_button).performClick();
        // Refused because the 7,10 change is more than the 5,00 paid in cash. ok() dismisses the
        // message and the screen stays open.
        assertEquals("O valor do troco deve ser inferior ao total pago em dinheiro.", mensagem());
        ok();
        assertFalse(pagamento.isFinishing());

        // Clear all removes both payments, brings the amount left back to 27,90 and hides the list
        // of payments.
        pagamento.findViewById(R.id.dialog_pagamento_clear_all_header_text).performClick();
        esperarTexto(pagamento, R.id.dialog_pagamento_restante_currency_text_view, "R$  27,90");
        Telas.esperar(() -> pagamento.findViewById(R.id.dialog_pagamentos_selecionados_recycler_view).getVisibility() == View.GONE);
        lancar(pagamento, "DINHEIRO", "27,90", "50,00");
        // Change is 50,00 - 27,90 = 22,10, and nothing is left to pay.
        esperarTexto(pagamento, R.id.dialog_pagamento_summary_troco_currency_text_view, "R$  22,10");
        assertEquals("R$  0,00", texto(pagamento, R.id.dialog_pagamento_restante_currency_text_view));
        Telas.salvar(pagamento, "pdv_pagamento_troco");

        pagamento.findViewById(R.id.dialog_pagamento_finalizar_button).performClick();
        int pedido = sucesso();
        // Sorting by ENTRADA_SAIDA puts the 50,00 entry (0) before the 22,10 change (1), and both
        // share one payment type.
        JSONArray itens = servidor("SELECT ENTRADA_SAIDA, VALOR, FK_TIPO_PAGAMENTO FROM CAIXA_ITEM WHERE FK_PEDIDO = " + pedido + " ORDER BY ENTRADA_SAIDA");
        assertEquals(2, itens.length());
        assertEquals(0, itens.getJSONObject(0).getInt("entrada_saida"));
        assertEquals(50.0, itens.getJSONObject(0).getDouble("valor"), 0.001);
        assertEquals(1, itens.getJSONObject(1).getInt("entrada_saida"));
        assertEquals(22.10, itens.getJSONObject(1).getDouble("valor"), 0.001);
        assertEquals(itens.getJSONObject(0).getInt("fk_tipo_pagamento"), itens.getJSONObject(1).getInt("fk_tipo_pagamento"));
    }

    /** Finalizar with 17,90 still to pay is refused; nothing is settled. */
    @Test
    public void finalizarFaltandoPagar() throws Exception {
        abrirCaixa(mTela, mComputador);
        pedidoGravado(mTela, PdvApplication.CLIENTE_CONSUMIDOR);
        PDVPedidoVendaPagamentoView pagamento = pagar();
        lancar(pagamento, "DINHEIRO", "27,90", "10,00");
        // 27,90 - 10,00 = 17,90 is left, and the add-payment button shows while an amount remains.
        esperarTexto(pagamento, R.id.dialog_pagamento_restante_currency_text_view, "R$  17,90");
        Telas.esperar(() -> pagamento.findViewById(R.id.dialog_pagamento_add_pgto_button).getVisibility() == View.VISIBLE);

        pagamento.findViewById(R.id.dialog_pagamento_finalizar_button).performClick();
        assertEquals("O valor pago deve ser igual ou superior ao valor total do pedido.", mensagem());
        ok();
        assertFalse(pagamento.isFinishing());
        // The listener text is still the "-" set by pagar, and no local caixa_item exists for the
        // order's local id.
        assertEquals("Retorno: -", retorno(mTela));
        assertEquals("", BaseDados.getInstance().getLoockup(String.valueOf(mTela.getPedido().getId()), "caixa_item", "fk_pedido", "_id", ""));
    }

    /** FATURA for the consumer client (the server's PARAMETROS.FK_CLIENTE) is refused. */
    @Test
    public void faturaDoConsumidor() throws Exception {
        abrirCaixa(mTela, mComputador);
        pedidoGravado(mTela, PdvApplication.CLIENTE_CONSUMIDOR);
        PDVPedidoVendaPagamentoView pagamento = pagar();
        // FATURA suggests the full 27,90, which is kept, leaving nothing to pay before Finalizar.
        lancar(pagamento, "FATURA", "27,90", null);
        esperarTexto(pagamento, R.id.dialog_pagamento_restante_currency_text_view, "R$  0,00");

        pagamento.findViewById(R.id.dialog_pagamento_finalizar_button).performClick();
        assertEquals("A forma de pagamento fatura não pode ser usada para o cliente consumidor.", mensagem());
        ok();
        assertFalse(pagamento.isFinishing());
        // The refusal leaves the screen open and the listener uncalled.
        assertEquals("Retorno: -", retorno(mTela));
    }

    /** Two payments that each make an account (FATURA twice, through "add another") are refused. */
    @Test
    public void duasFormasQueGeramConta() throws Exception {
        abrirCaixa(mTela, mComputador);
        // A registered client is used, so the refusal below comes from the two account-making
        // payments and not from the consumer-client check.
        pedidoGravado(mTela, PdvApplication.CLIENTE_CADASTRADO);
        PDVPedidoVendaPagamentoView pagamento = pagar();
        lancar(pagamento, "FATURA", "27,90", "10,00");
        esperarTexto(pagamento, R.id.dialog_pagamento_restante_currency_text_view, "R$  17,90");
        // With 17,90 still open, add-payment shows a top bar with a second grid of types, used by
        // lancarPor below.
        pagamento.findViewById(R.id.dialog_pagamento_add_pgto_button).performClick();
        // Runs the UI work posted to the main looper, so the top bar's visibility is current
        // before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, pagamento.findViewById(R.id.dialog_pagamento_constraintlayout_top_bar).getVisibility());
        lancarPor(pagamento, R.id.dialog_pagamento_adding_tipos_recycler_view, "FATURA", "17,90", null);
        esperarTexto(pagamento, R.id.dialog_pagamento_restante_currency_text_view, "R$  0,00");
        // Paying the rest hides the top bar again.
        assertEquals(View.GONE, pagamento.findViewById(R.id.dialog_pagamento_constraintlayout_top_bar).getVisibility());

        pagamento.findViewById(R.id.dialog_pagamento_finalizar_button).performClick();
        assertEquals("Indique no máximo uma forma de pagamento que gera conta a receber.", mensagem());
        ok();
        assertFalse(pagamento.isFinishing());
        assertEquals("Retorno: -", retorno(mTela));
    }

    /**
     * FATURA for a registered client: charge type, current account and term chosen, the settlement
     * makes an account with three instalments on the server, shown by ContaDialog, and the server's
     * warning of the client's past-due instalments.
     */
    @Test
    public void faturaGeraConta() throws Exception {
        abrirCaixa(mTela, mComputador);
        pedidoGravado(mTela, PdvApplication.CLIENTE_CADASTRADO);
        PDVPedidoVendaPagamentoView pagamento = pagar();
        lancar(pagamento, "FATURA", "27,90", null);
        esperarTexto(pagamento, R.id.dialog_pagamento_restante_currency_text_view, "R$  0,00");

        pagamento.findViewById(R.id.dialog_pagamento_finalizar_button).performClick();
        // Finalizar asks for the charge type, the current account and the term, in that order.
        escolher("Tipo de cobrança", "Em carteira");
        escolher("Conta corrente", "CARTEIRA LOJA CENTRO");
        escolher("Prazo de pagamento", "PARCELADO 30/60/90");

        // Waits for the account dialog by its title, since the settlement reaches it only after
        // the server has answered.
        Telas.esperar(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && "Conta a receber gerada".equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString()));
        AlertDialog conta = (AlertDialog) ShadowDialog.getLatestDialog();
        String texto = shadowOf(conta).getMessage().toString();
        // Takes the order's id from the local caixa_item with payment type id 5, and records it at
        // once so tearDown deletes the order even if an assertion below fails.
        int pedido = Integer.parseInt(BaseDados.getInstance().getLoockup("5", "caixa_item", "fk_tipo_pagamento", "fk_pedido", ""));
        mPedidos.add(pedido);
        JSONObject servidor = servidor("SELECT NRO_PEDIDO FROM PEDIDO WHERE ID = " + pedido).getJSONObject(0);
        String numero = servidor.get("nro_pedido").toString();
        // 27,90 split in three is 9,30 per instalment, due 30, 60 and 90 days from today and
        // numbered order/1 to order/3.
        assertTrue(texto, texto.startsWith("Documento: " + numero + "\nCliente: Diego Rocha\nPrazo: Parcelado 30/60/90\nTotal: R$ 27,90"));
        assertTrue(texto, texto.contains(numero + "/1   " + dia(30) + "   R$ 9,30\n" + numero + "/2   " + dia(60) + "   R$ 9,30\n" + numero + "/3   " + dia(90) + "   R$ 9,30"));
        Telas.salvar(conta.getWindow().getDecorView(), "pdv_pagamento_conta");
        conta.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        String aviso = mensagem();
        // The overdue warning must match this pattern: a count, then an amount with thousand dots
        // and two decimals.
        assertTrue(aviso, aviso.matches("Diego Rocha tem \\d+ parcela\\(s\\) vencida\\(s\\), R\\$ [\\d.]*\\d,\\d\\d em aberto\\."));
        ok();
        // The listener hears of success only after the warning is dismissed, with the same order
        // id.
        assertEquals(pedido, sucesso());

        // DATA_VENCIMENTO - CURRENT_DATE gives days to due. Rows come sorted by due date, so row i
        // is due in 30 * (i + 1) days and numbered i + 1.
        JSONArray contas = servidor("SELECT C.FK_CADASTRO, C.FK_FATURA_PRAZO, C.TOTAL_NOMINAL, C.COBRANCA_TIPO, C.FK_CONTA_CORRENTE,"
                + " P.DOCUMENTO, P.VALOR_PARCELA, P.DATA_VENCIMENTO - CURRENT_DATE AS DIAS FROM CONTA C JOIN CONTA_PARCELA P ON P.FK_CONTA = C.ID"
                + " WHERE C.FK_PEDIDO = " + pedido + " ORDER BY P.DATA_VENCIMENTO");
        assertEquals(3, contas.length());
        for (int i = 0; i < 3; i++) {
            JSONObject parcela = contas.getJSONObject(i);
            assertEquals(PdvApplication.CLIENTE_CADASTRADO, parcela.getInt("fk_cadastro"));
            assertEquals(3, parcela.getInt("fk_fatura_prazo"));
            assertEquals(27.90, parcela.getDouble("total_nominal"), 0.001);
            assertEquals(0, parcela.getInt("cobranca_tipo"));   // EM_CARTEIRA
            assertEquals(1, parcela.getInt("fk_conta_corrente"));
            assertEquals(numero + "/" + (i + 1), parcela.getString("documento"));
            assertEquals(9.30, parcela.getDouble("valor_parcela"), 0.001);
            assertEquals(30 * (i + 1), parcela.getInt("dias"));
        }
        assertEquals(4, servidor("SELECT STATUS FROM PEDIDO WHERE ID = " + pedido).getJSONObject(0).getInt("status"));
    }

    /** An order already settled opens read-only: its payments, and nothing to add, clear or finalize. */
    @Test
    public void pedidoBaixadoSoConsulta() throws Exception {
        abrirCaixa(mTela, mComputador);
        pedidoGravado(mTela, PdvApplication.CLIENTE_CONSUMIDOR);
        PDVPedidoVendaPagamentoView pagamento = pagar();
        // 30,00 paid for 27,90 leaves 2,10 of change, and the order is then settled.
        lancar(pagamento, "DINHEIRO", "27,90", "30,00");
        esperarTexto(pagamento, R.id.dialog_pagamento_summary_troco_currency_text_view, "R$  2,10");
        pagamento.findViewById(R.id.dialog_pagamento_finalizar_button).performClick();
        int pedido = sucesso();

        // Reopens the payment screen on the settled order, loaded locally through PedidoLookup,
        // with an empty list and null.
        PDVPedidoVendaPagamentoView.execute(mTela, pedido, PedidoLookup.loadPedido(pedido), new ArrayList<>(), null);
        PDVPedidoVendaPagamentoView consulta = tela();
        RecyclerView lancados = consulta.findViewById(R.id.dialog_pagamentos_selecionados_recycler_view);
        // Waits until the settled cash payment's row is bound in the list.
        Telas.esperar(() -> linha(lancados, "DINHEIRO") != null);
        assertEquals(1, lancados.getAdapter().getItemCount());
        assertEquals("R$  30,00", texto(consulta, R.id.dialog_pagamento_pago_currency_text_view));
        assertEquals("R$  2,10", texto(consulta, R.id.dialog_pagamento_summary_troco_currency_text_view));
        // Every control that could add, clear or finalize a payment is gone.
        for (int id : new int[] {R.id.dialog_pagamento_tipos_recycler_view, R.id.dialog_pagamento_metodos_title, R.id.dialog_pagamento_finalizar_button,
                R.id.dialog_pagamento_clear_all_header_text, R.id.dialog_pagamento_add_pgto_button}) {
            assertEquals(View.GONE, consulta.findViewById(id).getVisibility());
        }
        // The payment's row hides its delete icon too.
        assertEquals(View.GONE, linha(lancados, "DINHEIRO").findViewById(R.id.PagamentoLancadoItem_ivExcluir).getVisibility());
        Telas.salvar(consulta, "pdv_pagamento_consulta");
    }

    /** Back on the payment screen asks first: "Não" keeps it, "Sim" closes it with nothing settled. */
    @Test
    public void voltarPerguntaAntes() throws Exception {
        abrirCaixa(mTela, mComputador);
        pedidoGravado(mTela, PdvApplication.CLIENTE_CONSUMIDOR);
        PDVPedidoVendaPagamentoView pagamento = pagar();

        // Back only asks first; the screen keeps running until an answer is given.
        pagamento.onBackPressed();
        assertEquals("Cancelar o pagamento do pedido?", mensagem());
        assertFalse(pagamento.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Lets the negative button's dismissal run before checking that the screen is still open.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pagamento.isFinishing());

        pagamento.onBackPressed();
        assertEquals("Cancelar o pagamento do pedido?", mensagem());
        // The positive answer finishes the screen, and the listener remains at "-", so nothing was
        // settled.
        ok();
        assertTrue(pagamento.isFinishing());
        assertEquals("Retorno: -", retorno(mTela));
    }

    /**
     * A gift card sold in the order (product 1 is one here): Finalizar asks the card's code, the
     * server refuses a card already sold and takes a free one, which the settlement gives the
     * item's value, a year's validity and the order item.
     */
    @Test
    public void valePresenteVendido() throws Exception {
        PDVPedidoVendaPagamentoView pagamento = finalizarComValesPresentes("1");
        // The prompt names the gift-card item's value, 18,90. GIFT-1001 is refused as already
        // sold, so Finalizar is pressed again for a new prompt.
        assertEquals("Informe o código do vale-presente vendido de R$ 18,90.", codigoValePresente("GIFT-1001"));
        assertEquals("Erro ao verificar o vale-presente: O vale-presente GIFT-1001 já foi vendido.", mensagem());
        ok();
        pagamento.findViewById(R.id.dialog_pagamento_finalizar_button).performClick();
        // Typed in lower case, while the server query below looks for 'GIFT-0002'.
        codigoValePresente("gift-0002");
        int pedido = sucesso();

        JSONObject vale = servidor("SELECT V.VALOR, V.DATA_VALIDADE - CURRENT_DATE AS DIAS, I.FK_PEDIDO, I.FK_PRODUTO FROM VALE_PRESENTE V"
                + " JOIN PEDIDO_ITEM I ON I.ID = V.FK_PED_IT_AQUISICAO WHERE V.CODIGO = 'GIFT-0002'").getJSONObject(0);
        assertEquals(18.90, vale.getDouble("valor"), 0.001);
        // At least 365 days between the card's validity date and today.
        assertTrue(vale.getInt("dias") >= 365);
        assertEquals(pedido, vale.getInt("fk_pedido"));
        assertEquals(1, vale.getInt("fk_produto"));
    }

    /** The same gift card given for both gift-card items of an order is refused, and another one taken. */
    @Test
    public void valePresenteRepetidoNoPedido() throws Exception {
        // With products 1 and 2 both gift cards, the prompts come in item order, 18,90 then 9,00,
        // and the second prompt gets the code already used.
        PDVPedidoVendaPagamentoView pagamento = finalizarComValesPresentes("1, 2");
        codigoValePresente("GIFT-0002");
        assertEquals("Informe o código do vale-presente vendido de R$ 9,00.", codigoValePresente("GIFT-0002"));
        assertEquals("Erro ao verificar o vale-presente: Vale-presente já informado para outro item do pedido.", mensagem());
        ok();
        pagamento.findViewById(R.id.dialog_pagamento_finalizar_button).performClick();
        // After the refusal, Finalizar asks for both codes again, and the second item now gets a
        // different card.
        codigoValePresente("GIFT-0002");
        codigoValePresente("GIFT-0003");
        int pedido = sucesso();
        assertEquals(2, servidor("SELECT V.CODIGO FROM VALE_PRESENTE V JOIN PEDIDO_ITEM I ON I.ID = V.FK_PED_IT_AQUISICAO"
                + " WHERE I.FK_PEDIDO = " + pedido).length());
    }

    /** The checks before the payment screen, each told to the listener: no user signed in. */
    @Test
    public void semUsuario() throws Exception {
        pedidoGravado(mTela, PdvApplication.CLIENTE_CONSUMIDOR);
        // The user is switched before Pagar, so the check runs against this login.
        ControleAcesso.getInstance().login(99);
        recusado("Nenhum usuário entrou no sistema.");
    }

    /** Settlement off on this device. */
    @Test
    public void baixaDesligadaNoAparelho() throws Exception {
        pedidoGravado(mTela, PdvApplication.CLIENTE_CONSUMIDOR);
        // Turns the local setting off before Pagar.
        parametro("pedido_baixa_utiliza", "N");
        recusado("A baixa de pedidos não está ligada neste aparelho.");
    }

    /** A user without the permission. */
    @Test
    public void usuarioSemPermissao() throws Exception {
        pedidoGravado(mTela, PdvApplication.CLIENTE_CONSUMIDOR);
        ContentValues semPermissao = new ContentValues();
        semPermissao.put("permissoes", "");
        // Empties the sample user's local permissions, then logs in again after the update.
        BaseDados.getInstance().update("sys_usuario", semPermissao, "_id = ?", new String[] {String.valueOf(PdvApplication.USUARIO)});
        ControleAcesso.getInstance().login(PdvApplication.USUARIO);
        recusado("O usuário não tem permissão para a baixa de pedidos.");
    }

    /** No register open on this device. */
    @Test
    public void semCaixaAberto() throws Exception {
        pedidoGravado(mTela, PdvApplication.CLIENTE_CONSUMIDOR);
        // No abrirCaixa call here, so this device has no open register.
        recusado("Nenhum caixa aberto neste terminal. Abra o caixa antes da baixa do pedido.");
    }

    // ----- helpers -----

    /** The dashboard query's SQL for the sample user, with the columns the dashboard finds on the server. */
    private static String sqlDoPainel(ConsultaVendasAnalitico pConsulta) throws Exception {
        // Signs in the sample user for ConsultaFieldCompat on this thread while the SQL is built.
        // The finally block clears it even when getSQL throws.
        Usuario usuario = new Usuario(Telas.USUARIO, Telas.SENHA);
        ConsultaFieldCompat.getInstance().execute(usuario);
        ConsultaFieldCompat.getInstance().attachUsuarioWithThread(usuario);
        try {
            return pConsulta.getSQL()[0];
        } finally {
            ConsultaFieldCompat.getInstance().clear();
        }
    }

    /** Presses Pagar and builds the payment screen it opens, once its totals show. */
    private PDVPedidoVendaPagamentoView pagar() {
        // Resets the listener text, so later checks for "-" or for a new "Pagar: on" only see this
        // press.
        mTela.mostrarRetorno("-");
        Pdv.clicar(mTela, "Pagar");
        return tela();
    }

    private PDVPedidoVendaPagamentoView tela() {
        // Waits for the started activity, checks that it is the payment screen and builds it from
        // that intent. It is returned only once the totals show, the types grid has its adapter
        // and the replicator is idle.
        Telas.esperar(() -> Telas.proxima(mTela) != null);
        Intent intent = shadowOf(mTela).getNextStartedActivity();
        assertEquals(PDVPedidoVendaPagamentoView.class.getName(), intent.getComponent().getClassName());
        PDVPedidoVendaPagamentoView pagamento = Robolectric.buildActivity(PDVPedidoVendaPagamentoView.class, intent).setup().get();
        // the screen's look-ups on the server (the consumer client, the client's agreement) answered
        Telas.esperar(() -> texto(pagamento, R.id.dialog_pagamento_total_currency_text_view).startsWith("R$")
                && ((RecyclerView) pagamento.findViewById(R.id.dialog_pagamento_tipos_recycler_view)).getAdapter() != null
                && !ReplicadorSincronoRunnable.isOcupado());
        return pagamento;
    }

    /**
     * Taps the payment type on the screen's grid; its value shows pValorSugerido (what is left to
     * pay); types pValor (null: keeps it) and confirms.
     */
    private static void lancar(PDVPedidoVendaPagamentoView pPagamento, String pTipo, String pValorSugerido, String pValor) {
        lancarPor(pPagamento, R.id.dialog_pagamento_tipos_recycler_view, pTipo, pValorSugerido, pValor);
    }

    /** As lancar, from the given grid of payment types. */
    private static void lancarPor(PDVPedidoVendaPagamentoView pPagamento, int pGrade, String pTipo, String pValorSugerido, String pValor) {
        tocar(pPagamento, pGrade, pTipo);
        // The detail dialog fragment is found by tag and must be added and showing before its
        // value field is read.
        Telas.esperar(() -> detalhe(pPagamento) != null && detalhe(pPagamento).getDialog() != null && detalhe(pPagamento).getDialog().isShowing());
        Dialog dialog = detalhe(pPagamento).getDialog();
        EditText valor = dialog.findViewById(R.id.dialog_pagamento_detalhe_valor);
        // The suggested value is asserted before any typing, so a wrong amount left to pay fails
        // here.
        assertEquals(pValorSugerido, valor.getText().toString());
        if (pValor != null)
            valor.setText(pValor);
        dialog.findViewById(R.id.dialog_pagamento_detalhe_confirmar_button).performClick();
        // Runs the posted UI work, so the screen's totals update after the confirm.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DialogFragment detalhe(PDVPedidoVendaPagamentoView pPagamento) {
        Fragment f = pPagamento.getSupportFragmentManager().findFragmentByTag("PagamentoDetailDialogFragment");
        // Null until a DialogFragment with that tag is added, which lets the wait above poll on
        // it.
        return f instanceof DialogFragment && f.isAdded() ? (DialogFragment) f : null;
    }

    /** Taps the line of the list that shows the text. */
    private static void tocar(PDVPedidoVendaPagamentoView pPagamento, int pLista, String pTexto) {
        RecyclerView lista = pPagamento.findViewById(pLista);
        Telas.esperar(() -> linha(lista, pTexto) != null);
        linha(lista, pTexto).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Scans only the rows currently laid out and returns the first row holding a TextView whose
     * text starts with pTexto; null if none does.
     */
    private static View linha(RecyclerView pLista, String pTexto) {
        for (int i = 0; i < pLista.getChildCount(); i++) {
            for (TextView t : Pdv.views(pLista.getChildAt(i), TextView.class)) {
                if (t.getText().toString().startsWith(pTexto))
                    return pLista.getChildAt(i);
            }
        }
        return null;
    }

    /** Pagar ends at once in onErro with the message, and no payment screen opens. */
    private void recusado(String pMensagem) {
        mTela.mostrarRetorno("-");
        Pdv.clicar(mTela, "Pagar");
        // The listener must already hold the refusal right after the click, and no activity may
        // have been started.
        assertEquals("Retorno: Pagar: onErro: " + pMensagem, retorno(mTela));
        assertEquals(null, Telas.proxima(mTela));
    }

    /** The products made gift cards, the register opened, the order paid in cash and Finalizar pressed. */
    private PDVPedidoVendaPagamentoView finalizarComValesPresentes(String pProdutos) throws Exception {
        // Marks the listed local products as gift cards through a raw IN list, so pProdutos must
        // be comma-separated ids such as "1, 2".
        ContentValues valePresente = new ContentValues();
        valePresente.put("vale_presente", "S");
        BaseDados.getInstance().update("produto", valePresente, "_id IN (" + pProdutos + ")", null);
        abrirCaixa(mTela, mComputador);
        pedidoGravado(mTela, PdvApplication.CLIENTE_CONSUMIDOR);
        PDVPedidoVendaPagamentoView pagamento = pagar();
        // Cash for exactly the 27,90 suggested, so nothing is left and no change is due.
        lancar(pagamento, "DINHEIRO", "27,90", null);
        esperarTexto(pagamento, R.id.dialog_pagamento_restante_currency_text_view, "R$  0,00");
        pagamento.findViewById(R.id.dialog_pagamento_finalizar_button).performClick();
        return pagamento;
    }

    /** Types the code in the gift-card dialog and confirms; the dialog's message. */
    private static String codigoValePresente(String pCodigo) {
        // Waits for an AlertDialog titled "Vale-presente" and reads its message before typing. The
        // code goes into the dialog's first EditText, and ok() confirms it.
        Telas.esperar(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && "Vale-presente".equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String mensagem = shadowOf(dialog).getMessage().toString();
        Pdv.views(dialog.getWindow().getDecorView(), EditText.class).get(0).setText(pCodigo);
        ok();
        return mensagem;
    }

    /** Today plus the days, as dd/MM/yyyy. */
    private static String dia(int pDias) {
        return LocalDate.now().plusDays(pDias).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }

    /** Waits for the stand-in's listener to hear of the success; the order's server id. */
    private int sucesso() {
        // Waits for any "Pagar: on" result so an onErro ends the wait too, then asserts success
        // and parses the id after the fixed prefix.
        Telas.esperar(() -> retorno(mTela).startsWith("Retorno: Pagar: on"));
        assertTrue(retorno(mTela), retorno(mTela).startsWith("Retorno: Pagar: onSucesso: pedido "));
        int pedido = Integer.parseInt(retorno(mTela).substring("Retorno: Pagar: onSucesso: pedido ".length()));
        mPedidos.add(pedido);
        return pedido;
    }

    private static void esperarTexto(PDVPedidoVendaPagamentoView pPagamento, int pId, String pTexto) {
        // Waits until the view's text equals pTexto exactly, including the currency spacing.
        Telas.esperar(() -> texto(pPagamento, pId).equals(pTexto));
    }

    private static String texto(PDVPedidoVendaPagamentoView pPagamento, int pId) {
        return ((TextView) pPagamento.findViewById(pId)).getText().toString();
    }

}
