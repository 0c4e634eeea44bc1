/*
 * Checks the rules Pagamento.validar applies to orders built by pagamento(), which saves a
 * two-unit order of product 1 through PedidoDB and wraps its id in a Pagamento whose consumer
 * client is CLIENTE_CONSUMIDOR. Each test finds items by payment type through item(), sets their
 * values, and then either expects validar to pass or uses recusa() to expect the exception
 * carrying a given string resource. fim calls Pdv.novoProcesso after each test so that no
 * singleton state reaches the next one.
 */
package melbeTec.model.pedido;

import br.com.renlavio.ceo.Telas;
import br.com.syrotix.genericmodel.R;
import br.com.syrotix.lib.tipo.TiposComum;

import futura.android.basedados.br.sistema.BaseCadastro;

import melbeTec.bd.pedido.PedidoDB;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pdvhost.Pdv;
import pdvhost.PdvApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** Pagamento's checks before an order is settled: the amount paid, one account-making type, FATURA for the consumer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PdvApplication.class)
public class PagamentoTest {

    @After
    public void fim() throws Exception {
        Pdv.novoProcesso();
    }

    /** An order of the client, saved locally (2 x 18,90 = 37,80), and its payment with one zero item per active type. */
    private static Pagamento pagamento(int cliente) throws Exception {
        Pedido pedido = new Pedido();
        pedido.Novo();
        pedido.setEmpresaInteger(PdvApplication.EMPRESA);
        pedido.setCadastroInteger(cliente);
        PedidoItem item = new PedidoItem();
        item.Novo();
        item.carregarProduto(1, null, 2f, 0, null, BaseCadastro.BaseCadastroState.BROWSING);
        pedido.AddItem(item);
        PedidoDB.getInstance().Save(pedido);
        // Save runs before getId, so the Pagamento is built from the saved order's id.
        Pagamento pagamento = new Pagamento(pedido.getId(), null);
        // When the order's client is CLIENTE_CONSUMIDOR it matches this id and counts as the
        // consumer; client 2 does not.
        pagamento.setClienteConsumidorID(PdvApplication.CLIENTE_CONSUMIDOR);
        return pagamento;
    }

    private static Pagamento.PagamentoItem item(Pagamento pagamento, TiposComum.TipoPgto tipo) {
        for (Pagamento.PagamentoItem i : pagamento.getPagamentoItens()) {
            if (i.getTipoPagamento().getTipo() == tipo) {
                return i;
            }
        }
        throw new AssertionError("sem " + tipo);
    }

    private static void recusa(Pagamento pagamento, int mensagem) {
        try {
            pagamento.validar();
            // fail throws AssertionError, which catch (Exception) does not catch, so a payment
            // that validates still fails the test.
            fail("validou");
        } catch (Exception e) {
            // The message must equal the resource's text exactly, resolved through the running
            // application.
            assertEquals(Telas.app().getString(mensagem), e.getMessage());
        }
    }

    @Test
    public void valorPagoMenorQueOTotal() throws Exception {
        Pagamento pagamento = pagamento(PdvApplication.CLIENTE_CONSUMIDOR);
        assertEquals(TiposComum.TipoPgto.values().length, pagamento.getPagamentoItemCount());
        // 37,79 is one cent short of the 37,80 total.
        item(pagamento, TiposComum.TipoPgto.DINHEIRO).setValor(37.79f);
        recusa(pagamento, R.string.valor_pago_informado_invalido);

        item(pagamento, TiposComum.TipoPgto.DINHEIRO).setValor(50f);
        // Change is the amount paid minus the total: 50,00 - 37,80 = 12,20.
        assertEquals(12.20f, pagamento.getTroco(), 0.001);
        pagamento.validar();
    }

    @Test
    public void duasFormasQueGeramConta() throws Exception {
        Pagamento pagamento = pagamento(2);
        item(pagamento, TiposComum.TipoPgto.FATURA).setValor(20f);
        // 20,00 + 17,80 covers the 37,80 and client 2 is no consumer, so using two account-making
        // types is the only reason left for refusal.
        item(pagamento, TiposComum.TipoPgto.VENDAFUNC).setValor(17.80f);
        recusa(pagamento, R.string.indicar_maximo_uma_forma_pagamento_conta_receber);
    }

    @Test
    public void faturaSoParaClienteCadastrado() throws Exception {
        Pagamento consumidor = pagamento(PdvApplication.CLIENTE_CONSUMIDOR);
        item(consumidor, TiposComum.TipoPgto.FATURA).setValor(37.80f);
        recusa(consumidor, R.string.erro_tipo_pagamento_fatura_consumidor);

        Pagamento cliente = pagamento(2);
        item(cliente, TiposComum.TipoPgto.FATURA).setValor(37.80f);
        // The same FATURA payment that the consumer was refused passes for a registered client.
        cliente.validar();
    }
}
