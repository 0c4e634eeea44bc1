/*
 * Robolectric tests for the order-item dialog of PdvActivity. Each test builds the activity, adds
 * order lines with Pdv.digitar and opens the dialog with Teclado.abrir. It then focuses input
 * cells and types through the dialog's keyboard. The tests assert on the displayed cell text, on
 * the selected PedidoItem and on the screen's texts. Alerts raised by the dialog are read only
 * after the main looper is idled, and they are answered by button id.
 */
package br.com.syrotix.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.Telas;

import melbeTec.model.pedido.PedidoItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import pdvhost.Pdv;
import pdvhost.PdvActivity;
import pdvhost.PdvApplication;

import static br.com.syrotix.dialog.Teclado.abrir;
import static br.com.syrotix.dialog.Teclado.clicar;
import static br.com.syrotix.dialog.Teclado.digitar;
import static br.com.syrotix.dialog.Teclado.focar;
import static br.com.syrotix.dialog.Teclado.mostrado;
import static br.com.syrotix.dialog.Teclado.teclar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The order-item dialog (PDVPedidoItemDialog) opened by Item on the stand-in's screen,
 * typed in through its own numeric keyboard.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = PdvApplication.class, qualifiers = "w360dp-h640dp-xhdpi")
public class PDVPedidoItemDialogTest {

    /**
     * View ids of the four numeric input cells, passed to focar and mostrado.
     */
    private static final int QUANTIDADE = R.id.dialog_pedido_item_quantidade_numeric_input_cell;
    private static final int VALOR = R.id.dialog_pedido_item_valor_numeric_input_cell;
    private static final int DESCONTO = R.id.dialog_pedido_item_desconto_numeric_input_cell;
    private static final int DESCONTO_PERCENTUAL = R.id.dialog_pedido_item_percentual_desconto_numeric_input_cell;

    @After
    public void fim() throws Exception {
        // Runs after every test, whether it passed or failed.
        Pdv.novoProcesso();
    }

    private static PdvActivity tela() {
        return Robolectric.buildActivity(PdvActivity.class).setup().get();
    }

    /** The alert in front (a confirmation or a message), answered with the given button. */
    private static AlertDialog alerta() {
        // Idling runs pending main-looper work, so an alert posted by a click or a keystroke is
        // showing before getLatestAlertDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alerta = ShadowAlertDialog.getLatestAlertDialog();
        // Fails if the latest alert has already been dismissed, for example when the expected
        // alert was never raised.
        assertTrue(alerta.isShowing());
        return alerta;
    }

    private static void responder(AlertDialog alerta, int botao) {
        alerta.getButton(botao).performClick();
        // Idles again so the button's handler, and anything it posts, has run before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The unit price (a CURRENCY input) typed through the dialog's keyboard changes the item on each key. */
    @Test
    public void valorUnitarioDigitadoPeloTeclado() throws Exception {
        PdvActivity tela = tela();
        Pdv.digitar(tela, "1", "2");
        // The item is read before editing; the later checks on it show that the dialog changes
        // this same object on each key.
        PedidoItem item = tela.getSelecionado();
        Dialog dialogo = abrir(tela, "Item");
        assertEquals("R$  18,90", mostrado(dialogo, VALOR));

        focar(dialogo, VALOR);
        // Clearing sets the unit value to 0 before typing, so the digits that follow build the
        // price from zero.
        teclar(dialogo, R.id.view_numeric_keyboard_limpar);
        assertEquals(0f, item.getUnitValor(), 0);
        digitar(dialogo, "12");
        assertEquals("R$  0,12", mostrado(dialogo, VALOR));
        assertEquals(0.12f, item.getUnitValor(), 0);
        // Digits enter from the right as cents: "12" gives 0,12, and "50" shifts that to 1250
        // cents, or 12,50. A total of 25 means the item's quantity is 2.
        digitar(dialogo, "50");
        assertEquals("R$  12,50", mostrado(dialogo, VALOR));
        assertEquals(12.5f, item.getUnitValor(), 0);
        assertEquals(25f, item.getTotal(), 0);
        Pdv.salvar(tela, "pdv-item-valor-digitado", dialogo);

        // Erasing drops the last digit: 1250 cents becomes 125, or 1,25, and the total becomes 2 ×
        // 1,25 = 2,50.
        teclar(dialogo, R.id.view_numeric_keyboard_apagar);
        assertEquals("R$  1,25", mostrado(dialogo, VALOR));
        assertEquals(1.25f, item.getUnitValor(), 0);
        assertEquals(2.5f, item.getTotal(), 0);
    }

    /** Quantity 3 and a 10% discount change the item's discount and total, and the order's total after confirming. */
    @Test
    public void quantidadeEDescontoMudamItemEPedido() throws Exception {
        PdvActivity tela = tela();
        Pdv.digitar(tela, "2", "2");
        Pdv.digitar(tela, "1", "1");
        // The order total before the dialog: 18,90 from the 18,90 line plus 9,00 from the other
        // line.
        assertTrue(Pdv.textos(tela).contains("Total do pedido R$ 27,90"));

        Dialog dialogo = abrir(tela, "Item");
        // The dialog shows the selected line's description, so the edits below apply to CAFE
        // TORRADO 500G.
        assertEquals("CAFE TORRADO 500G", ((android.widget.TextView) dialogo.findViewById(R.id.dialog_pedido_item_descricao)).getText().toString());
        focar(dialogo, QUANTIDADE);
        digitar(dialogo, "3");
        focar(dialogo, DESCONTO_PERCENTUAL);
        digitar(dialogo, "10");
        assertEquals("3,000", mostrado(dialogo, QUANTIDADE));
        // 3 × 18,90 = 56,70, and 10% of that is the 5,67 discount shown in the discount cell.
        assertEquals("R$  5,67", mostrado(dialogo, DESCONTO));
        Pdv.salvar(tela, "pdv-item-quantidade-desconto", dialogo);

        clicar(dialogo, R.id.dialog_pedido_item_confirmar_button);
        assertFalse(dialogo.isShowing());
        String textos = Pdv.textos(tela);
        // Line total 56,70 − 5,67 = 51,03, and the order total 51,03 + 9,00 = 60,03. The
        // order-level Desconto stays 0,00 because the discount sits in the line.
        assertTrue(textos, textos.contains("CAFE TORRADO 500G  3,00 x 18,90  desc 5,67  = 51,03"));
        assertTrue(textos, textos.contains("Desconto R$ 0,00"));
        assertTrue(textos, textos.contains("Total do pedido R$ 60,03"));
        Telas.salvar(tela, "pdv-item-confirmado");
    }

    /**
     * Above the product's stock (the quantity of the whole order: two lines of PAO DE FORMA, stock 2)
     * ControleEstoqueVenda asks; "no" keeps the dialog open, "yes" closes it with the quantity.
     */
    @Test
    public void acimaDoEstoquePedeConfirmacao() throws Exception {
        PdvActivity tela = tela();
        Pdv.digitar(tela, "4", "1");
        Pdv.digitar(tela, "4", "1");
        Dialog dialogo = abrir(tela, "Item");
        focar(dialogo, QUANTIDADE);
        // The second line is set to 2 while the first still holds 1, so the order carries 3 of a
        // product with stock 2.
        digitar(dialogo, "2");

        clicar(dialogo, R.id.dialog_pedido_item_confirmar_button);
        AlertDialog pergunta = alerta();
        assertEquals("Estoque insuficiente de PAO DE FORMA: há 2,00 em estoque e o pedido leva 3,00. Vender assim mesmo?",
                shadowOf(pergunta).getMessage().toString());
        Pdv.salvar(tela, "pdv-item-estoque", dialogo, pergunta);
        // Answering "no" leaves the item dialog showing, so the quantity can still be changed.
        responder(pergunta, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(dialogo.isShowing());

        clicar(dialogo, R.id.dialog_pedido_item_confirmar_button);
        responder(alerta(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialogo.isShowing());
        // After "yes", the line shows quantity 2 at 8,00, which gives 16,00.
        assertTrue(Pdv.textos(tela).contains("2  PAO DE FORMA  2,00 x 8,00  = 16,00"));
    }

    /** A product locked in its register (RECARGA CELULAR 20) goes back to quantity 1 and its price, with a warning each. */
    @Test
    public void travaDeValorEQuantidade() throws Exception {
        PdvActivity tela = tela();
        Pdv.digitar(tela, "5", "1");
        PedidoItem item = tela.getSelecionado();
        Dialog dialogo = abrir(tela, "Item");

        focar(dialogo, QUANTIDADE);
        digitar(dialogo, "2");
        // The lock acts on the keystroke itself, not on confirm: the quantity goes straight back
        // to 1 and the warning is already showing.
        AlertDialog aviso = alerta();
        assertEquals("RECARGA CELULAR 20 tem quantidade travada: 1,00 por item", shadowOf(aviso).getMessage().toString());
        assertEquals(1f, item.getQuantidade(), 0);
        assertEquals("1,000", mostrado(dialogo, QUANTIDADE));
        Pdv.salvar(tela, "pdv-item-trava", dialogo, aviso);
        responder(aviso, DialogInterface.BUTTON_POSITIVE);

        focar(dialogo, VALOR);
        digitar(dialogo, "5");
        AlertDialog avisoValor = alerta();
        // The value warning is a separate alert from the quantity warning, not the same one shown
        // again.
        assertNotSame(aviso, avisoValor);
        assertEquals("RECARGA CELULAR 20 tem valor travado: R$ 20,00", shadowOf(avisoValor).getMessage().toString());
        assertEquals(20f, item.getUnitValor(), 0);
        assertEquals("R$  20,00", mostrado(dialogo, VALOR));
        responder(avisoValor, DialogInterface.BUTTON_POSITIVE);

        clicar(dialogo, R.id.dialog_pedido_item_confirmar_button);
        assertTrue(Pdv.textos(tela).contains("RECARGA CELULAR 20  1,00 x 20,00  = 20,00"));

        // opened again for the same item: one warning, from this dialog alone
        Dialog outro = abrir(tela, "Item");
        // The count is taken with the new dialog already open, so only dialogs raised by typing
        // "3" are added to it.
        int mostrados = ShadowDialog.getShownDialogs().size();
        focar(outro, QUANTIDADE);
        digitar(outro, "3");
        alerta();
        assertEquals(mostrados + 1, ShadowDialog.getShownDialogs().size());
    }

    /** Remove asks excluir_item_confirmacao; "no" keeps the item, "yes" takes it out of the order. */
    @Test
    public void excluirPedeConfirmacao() throws Exception {
        PdvActivity tela = tela();
        Pdv.digitar(tela, "1", "1");
        Pdv.digitar(tela, "3", "2");
        Dialog dialogo = abrir(tela, "Item");

        clicar(dialogo, R.id.dialog_pedido_item_remove_button);
        AlertDialog pergunta = alerta();
        // Title and message both come from string resources, so the test follows any change of
        // wording.
        assertEquals(tela.getString(R.string.excluir_item_confirmacao), shadowOf(pergunta).getMessage().toString());
        assertEquals(tela.getString(R.string.excluir_item), shadowOf(pergunta).getTitle().toString());
        responder(pergunta, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(dialogo.isShowing());
        // After "no", both order lines remain.
        assertEquals(2, tela.getPedido().getPedidoItens().size());

        clicar(dialogo, R.id.dialog_pedido_item_remove_button);
        responder(alerta(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialogo.isShowing());
        String textos = Pdv.textos(tela);
        assertFalse(textos, textos.contains("LEITE"));
        // Only the 18,90 line is left, so it alone makes up the order total.
        assertTrue(textos, textos.contains("Total do pedido R$ 18,90"));
    }
}
