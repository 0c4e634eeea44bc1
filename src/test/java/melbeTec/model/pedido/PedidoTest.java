/*
 * Tests Pedido and PedidoItem totals as discounts, surcharges, quantities and prices change, and
 * round-trips an order through PedidoDB. Items come from item(), which loads a product with a
 * quantity into a new PedidoItem. change() reads the local change table in _id order as one line
 * per row, "table operation [master key]", and the tests use it to check what Save logs and that
 * Delete clears it. fim calls Pdv.novoProcesso after each test.
 */
package melbeTec.model.pedido;

import futura.android.basedados.br.BaseDados;
import futura.android.basedados.br.sistema.BaseCadastro;

import melbeTec.bd.pedido.PedidoDB;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.database.Cursor;

import pdvhost.Pdv;
import pdvhost.PdvApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The order rules the point-of-sale jobs rest on: item and order totals, and PedidoDB's save, load and delete. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PdvApplication.class)
public class PedidoTest {

    @After
    public void fim() throws Exception {
        Pdv.novoProcesso();
    }

    private static PedidoItem item(int produto, float quantidade) throws Exception {
        PedidoItem item = new PedidoItem();
        item.Novo();
        // Only the product and quantity are given; the other arguments stay null or 0, in BROWSING
        // state.
        item.carregarProduto(produto, null, quantidade, 0, null, BaseCadastro.BaseCadastroState.BROWSING);
        return item;
    }

    /** Discount and surcharge keep value and percentage in step; a new quantity or price recalculates from the percentages. */
    @Test
    public void totalDoItem() throws Exception {
        PedidoItem item = item(4, 3);               // 3 x 8,00
        // 10 % of 3 x 8,00 = 24,00 gives 2,40 off, so the total is 21,60.
        item.setDescontoPercentual(10);
        assertEquals(2.40f, item.getDescontoValor(), 0.001);
        assertEquals(21.60f, item.getTotal(), 0.001);

        item.setQuantidade(5);                      // 40,00: the 10 % stays
        assertEquals(4.00f, item.getDescontoValor(), 0.001);
        item.setUnitValor(10);                      // 50,00
        // 5 x 10,00 = 50,00, and the kept 10 % gives 5,00.
        assertEquals(5.00f, item.getDescontoValor(), 0.001);

        item.setDescontoValor(2.5f);
        // Setting the value derives the percentage: 2,50 / 50,00 = 5 %.
        assertEquals(5f, item.getDescontoPercentual(), 0.001);
        item.setAcrescimoValor(1);
        item.setSeguroValor(0.5f);
        item.setFreteValor(2);
        // Surcharge, insurance and freight are added after the discount: 47,50 + 3,50 = 51,00.
        assertEquals(50 - 2.5f + 1 + 0.5f + 2, item.getTotal(), 0.001);
    }

    /** The order's totals follow its items; its own discount and surcharge are kept by value, their percentages of the products follow. */
    @Test
    public void totalDoPedido() throws Exception {
        Pedido pedido = new Pedido();
        pedido.Novo();
        PedidoItem cafe = item(1, 2);               // 37,80
        pedido.AddItem(cafe);
        pedido.AddItem(item(2, 1));                 // 4,50
        // Each added item gets the next sequence number, starting at 1.
        assertEquals(2, pedido.getPedidoItens().get(1).getSequencia());
        assertEquals(42.30f, pedido.getTotalPedido(), 0.001);

        pedido.setTotalDesconto(5);
        pedido.setTotalAcrescimoPercentual(10);
        // The 10 % applies to the 42,30 of products, giving 4,23.
        assertEquals(4.23f, pedido.getTotalAcrescimo(), 0.001);
        assertEquals(42.30f - 5 + 4.23f, pedido.getTotalPedido(), 0.001);

        cafe.setQuantidade(1);                      // an item's change reaches the order
        assertEquals(23.40f, pedido.getTotalProduto(), 0.001);
        assertEquals(23.40f - 5 + 4.23f, pedido.getTotalPedido(), 0.001);
        // The discount keeps its value of 5 and the surcharge its 4,23, while the discount
        // percentage is recalculated against the new 23,40 (18,90 + 4,50).
        assertEquals(5 * 100 / 23.40f, pedido.getTotalDescontoPercentual(), 0.001);

        pedido.RemoveItem(cafe);
        assertEquals(4.50f, pedido.getTotalProduto(), 0.001);

        PedidoItem semQuantidade = item(3, 0);      // with quantity validation on, an item without quantity stays out
        pedido.AddItem(semQuantidade);
        assertFalse(pedido.getPedidoItens().contains(semQuantidade));
    }

    /** An order saved through PedidoDB comes back with the same items; Delete removes it and its change rows. */
    @Test
    public void gravarCarregarExcluir() throws Exception {
        Pedido pedido = new Pedido();
        pedido.Novo();
        pedido.setEmpresaInteger(PdvApplication.EMPRESA);
        pedido.AddItem(item(1, 2));
        pedido.AddItem(item(3, 4));
        PedidoDB.getInstance().Save(pedido);
        int id = pedido.getId();
        // The order row has no master key; each item row carries the order's id.
        assertEquals("pedido I\npedido_item I " + id + "\npedido_item I " + id + "\n", change());

        Pedido lido = new Pedido();
        PedidoDB.getInstance().getPedido(id, lido);
        assertEquals(2, lido.getPedidoItens().size());
        // Index 1 is the second item added (product 3, 4 units), so the load keeps the order the
        // items were added in.
        assertEquals(3, (int) lido.getPedidoItens().get(1).getProdutoInteger());
        assertEquals(4f, lido.getPedidoItens().get(1).getQuantidade(), 0);
        assertEquals(pedido.getTotalPedido(), lido.getTotalPedido(), 0);

        lido.RemoveItem(lido.getPedidoItens().get(0));
        // Saving the order after removing an item must drop that item's row, as the reload shows.
        PedidoDB.getInstance().Save(lido);
        Pedido relido = new Pedido();
        PedidoDB.getInstance().getPedido(id, relido);
        assertEquals(1, relido.getPedidoItens().size());

        PedidoDB.getInstance().Delete(id);
        // Delete leaves the change table empty.
        assertEquals("", change());
        // LoadDB reports false when no order has this id.
        assertFalse(new Pedido().LoadDB(id));
    }

    private static String change() {
        StringBuilder b = new StringBuilder();
        // The try-with-resources closes the cursor; a row whose pk_master_value is null prints
        // without a key.
        try (Cursor c = BaseDados.getInstance().select("select table_name, type_operation, pk_master_value from change order by _id", null)) {
            while (c.moveToNext()) {
                b.append(c.getString(0)).append(' ').append(c.getString(1)).append(c.isNull(2) ? "" : " " + c.getInt(2)).append('\n');
            }
        }
        return b.toString();
    }
}
