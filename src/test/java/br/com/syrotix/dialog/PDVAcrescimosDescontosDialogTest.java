/*
 * Drives the order's discount and surcharge dialog under Robolectric. A two-item order is built
 * through Pdv, and the dialog is opened by clicking Desconto. One of its four numeric inputs is
 * focused and typed into through the dialog's keyboard. The dialog's live total is checked first,
 * then the screen's order totals after the dialog is confirmed or closed. Typing into either a
 * value or its percentage recomputes the other against the 42,30 products total.
 */
package br.com.syrotix.dialog;

import android.app.Dialog;
import android.widget.TextView;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.Telas;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import pdvhost.Pdv;
import pdvhost.PdvActivity;
import pdvhost.PdvApplication;

import static br.com.syrotix.dialog.Teclado.abrir;
import static br.com.syrotix.dialog.Teclado.clicar;
import static br.com.syrotix.dialog.Teclado.digitar;
import static br.com.syrotix.dialog.Teclado.focar;
import static br.com.syrotix.dialog.Teclado.mostrado;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The order's discount and surcharge dialog (PDVAcrescimosDescontosDialog) opened by Desconto on
 * the stand-in's screen, typed in through its own numeric keyboard.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = PdvApplication.class, qualifiers = "w360dp-h640dp-xhdpi")
public class PDVAcrescimosDescontosDialogTest {

    /**
     * Ids of the dialog's NumericInput views, set out in value and percentage pairs for discount
     * and surcharge.
     */
    private static final int DESCONTO = R.id.dialog_acrescimos_descontos_desconto_numeric_input;
    private static final int DESCONTO_PERCENTUAL = R.id.dialog_acrescimos_descontos_desconto_percentual_numeric_input;
    private static final int ACRESCIMO = R.id.dialog_acrescimos_descontos_acrescimo_numeric_input;
    private static final int ACRESCIMO_PERCENTUAL = R.id.dialog_acrescimos_descontos_acrescimo_percentual_numeric_input;

    @After
    public void fim() throws Exception {
        Pdv.novoProcesso();
    }

    /** The order of CAFE x 2 and ACUCAR x 1: products R$ 42,30. */
    private static PdvActivity pedido() {
        // Each Pdv.digitar adds one item, product then quantity, so the order holds product 1
        // twice and product 2 once.
        PdvActivity tela = Robolectric.buildActivity(PdvActivity.class).setup().get();
        Pdv.digitar(tela, "1", "2");
        Pdv.digitar(tela, "2", "1");
        // Every amount checked below is worked out from this 42,30 products total.
        assertTrue(Pdv.textos(tela).contains("Total do pedido R$ 42,30"));
        return tela;
    }

    private static String total(Dialog dialogo) {
        // The dialog's own total line, which changes as keys are tapped, before anything reaches
        // the order.
        return ((TextView) dialogo.findViewById(R.id.dialog_acrescimos_descontos_total)).getText().toString();
    }

    /**
     * Matches substrings of all the screen's texts joined together, and uses those texts as the
     * failure message so a mismatch shows what was on screen.
     */
    private static void totais(PdvActivity tela, String desconto, String acrescimo, String total) {
        String textos = Pdv.textos(tela);
        assertTrue(textos, textos.contains("Desconto R$ " + desconto));
        assertTrue(textos, textos.contains("Acréscimo R$ " + acrescimo));
        assertTrue(textos, textos.contains("Total do pedido R$ " + total));
    }

    /** A discount of 5,00, then of 10%, then a surcharge of 2,00 and of 10%: each confirmed changes the order. */
    @Test
    public void descontoEAcrescimoMudamOPedido() throws Exception {
        PdvActivity tela = pedido();

        Dialog dialogo = abrir(tela, "Desconto");
        // Before any change, the dialog shows the order's products total.
        assertEquals("42,30", total(dialogo));
        focar(dialogo, DESCONTO);
        digitar(dialogo, "500");
        // A currency input fills from the cents, so 5,0,0 gives 5,00. The percentage is 5,00 /
        // 42,30 = 11,82% and the total is 42,30 − 5,00 = 37,30.
        assertEquals("R$  5,00", mostrado(dialogo, DESCONTO));
        assertEquals("% 11,82", mostrado(dialogo, DESCONTO_PERCENTUAL));
        assertEquals("37,30", total(dialogo));
        Pdv.salvar(tela, "pdv-desconto-digitado", dialogo);
        clicar(dialogo, R.id.card_dialog_confirm_button);
        // Confirm closes the dialog and applies the values to the order on screen.
        assertFalse(dialogo.isShowing());
        totais(tela, "5,00", "0,00", "37,30");

        dialogo = abrir(tela, "Desconto");
        focar(dialogo, DESCONTO_PERCENTUAL);
        // 10% of 42,30 gives 4,23. It replaces the earlier 5,00 discount rather than adding to it,
        // so the total is 42,30 − 4,23 = 38,07.
        digitar(dialogo, "10");
        assertEquals("R$  4,23", mostrado(dialogo, DESCONTO));
        assertEquals("38,07", total(dialogo));
        clicar(dialogo, R.id.card_dialog_confirm_button);
        totais(tela, "4,23", "0,00", "38,07");

        dialogo = abrir(tela, "Desconto");
        focar(dialogo, ACRESCIMO);
        digitar(dialogo, "200");
        // 2,00 / 42,30 = 4,73%. The confirmed discount stays, so the total is 42,30 − 4,23 + 2,00
        // = 40,07.
        assertEquals("% 4,73", mostrado(dialogo, ACRESCIMO_PERCENTUAL));
        assertEquals("40,07", total(dialogo));
        clicar(dialogo, R.id.card_dialog_confirm_button);
        totais(tela, "4,23", "2,00", "40,07");

        dialogo = abrir(tela, "Desconto");
        focar(dialogo, ACRESCIMO_PERCENTUAL);
        digitar(dialogo, "10");
        // 10% of 42,30 gives a surcharge of 4,23, replacing the 2,00. It cancels the equal
        // discount, bringing the total back to 42,30.
        assertEquals("R$  4,23", mostrado(dialogo, ACRESCIMO));
        assertEquals("42,30", total(dialogo));
        clicar(dialogo, R.id.card_dialog_confirm_button);
        totais(tela, "4,23", "4,23", "42,30");
        Telas.salvar(tela, "pdv-desconto-confirmado");
    }

    /** What was typed and then closed (the Cancel button, or the close icon) leaves the order as it was. */
    @Test
    public void fecharDeixaOPedidoComoEstava() throws Exception {
        PdvActivity tela = pedido();

        Dialog dialogo = abrir(tela, "Desconto");
        focar(dialogo, DESCONTO);
        digitar(dialogo, "500");
        focar(dialogo, ACRESCIMO_PERCENTUAL);
        digitar(dialogo, "10");
        // Both typed values are live in the dialog: 42,30 − 5,00 + 4,23 = 41,53.
        assertEquals("41,53", total(dialogo));
        // The close button dismisses without applying anything.
        clicar(dialogo, R.id.card_dialog_close_compatbutton);
        assertFalse(dialogo.isShowing());
        totais(tela, "0,00", "0,00", "42,30");
        // The order object's own totals are checked as well as the screen text, so nothing was
        // written to the order behind the display.
        assertEquals(0f, tela.getPedido().getTotalDesconto(), 0);
        assertEquals(0f, tela.getPedido().getTotalAcrescimo(), 0);

        dialogo = abrir(tela, "Desconto");
        // A reopened dialog starts from the order's zero, not from the values that were discarded.
        assertEquals("R$  0,00", mostrado(dialogo, DESCONTO));
        focar(dialogo, DESCONTO_PERCENTUAL);
        digitar(dialogo, "50");
        // The close icon discards the typed 50% just as the close button does.
        clicar(dialogo, R.id.card_dialog_close_icon);
        assertFalse(dialogo.isShowing());
        totais(tela, "0,00", "0,00", "42,30");
    }
}
