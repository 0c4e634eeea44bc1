/*
 * Covers how CatalogoWTF keeps the order being typed. Items typed, changed or removed on
 * PdvActivity are mirrored into a JSON draft in the app's files directory. The helpers read that
 * draft back, restart the screen as a new process and answer the AlertDialog offering the kept
 * order. The barcode session writes its own draft, which is checked to be gone after it is
 * accepted. The static helpers tell an existing draft from one that holds items, and clear it.
 */
package melbeTec.geral;

import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import br.com.renlavio.ceo.Telas;
import br.com.syrotix.barcodereader.parcelable.BarcodeReaderProdutoParcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import melbeTec.model.pedido.Pedido;
import melbeTec.model.pedido.PedidoItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pdvhost.Pdv;
import pdvhost.PdvActivity;
import pdvhost.PdvApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The order being typed is kept in catalogo_digitacao.json and offered back by a new process. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = PdvApplication.class, qualifiers = "w360dp-h640dp-xhdpi")
public class CatalogoWTFTest {

    @After
    public void fim() throws Exception {
        Pdv.novoProcesso();
    }

    /** Product and quantity of each item in the draft file, as sorted "produto x quantidade" lines. */
    private static String rascunho(String arquivo) {
        // A missing file gives "". So does any read or parse failure, through the catch below, so
        // a condition waiting on the file simply stays false instead of throwing.
        File f = new File(Telas.app().getFilesDir(), arquivo);
        if (!f.exists()) {
            return "";
        }
        try {
            // Reads mProduto as an int and mQuantidade as a float from each entry of the top-level
            // mItens array; the float prints as, for example, "2.0".
            JsonArray itens = JsonParser.parseString(new String(Files.readAllBytes(f.toPath()))).getAsJsonObject().getAsJsonArray("mItens");
            List<String> linhas = new ArrayList<>();
            for (JsonElement e : itens) {
                linhas.add(e.getAsJsonObject().get("mProduto").getAsInt() + " x " + e.getAsJsonObject().get("mQuantidade").getAsFloat() + "\n");
            }
            // Sorting makes the result independent of the order items are stored in the file.
            Collections.sort(linhas);
            return String.join("", linhas);
        } catch (Exception e) {
            return "";
        }
    }

    /** A new process of the program: the screen started again, answering the offer of the kept order. */
    private static PdvActivity reabrir(PdvActivity tela, boolean continuar) throws Exception {
        // The old screen is finished and a new process is started before the new activity's setup
        // shows the offer, which is then the latest dialog.
        tela.finish();
        Pdv.novoProcesso();
        PdvActivity nova = Robolectric.buildActivity(PdvActivity.class).setup().get();
        AlertDialog oferta = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(oferta.isShowing());
        // The positive button takes the kept order, and the negative one declines it.
        oferta.getButton(continuar ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets the work posted by the click finish before the caller reads the order.
        shadowOf(Looper.getMainLooper()).idle();
        return nova;
    }

    /**
     * Lists sequence, product and quantity in the order's own item order, unsorted, so the
     * numbering of restored items is checked too.
     */
    private static String itens(PdvActivity tela) {
        StringBuilder b = new StringBuilder();
        for (PedidoItem i : tela.getPedido().getPedidoItens()) {
            b.append(i.getSequencia()).append(' ').append(i.getProdutoInteger()).append(" x ").append(i.getQuantidade()).append('\n');
        }
        return b.toString();
    }

    @Test
    public void digitacaoVoltaNumNovoProcesso() throws Exception {
        PdvActivity tela = Robolectric.buildActivity(PdvActivity.class).setup().get();
        Pdv.digitar(tela, "1", "2");
        Pdv.digitar(tela, "2", "1");
        Pdv.digitar(tela, "3", "1");
        // After item 2 is changed to 5 and item 3 is deleted, the draft holds product 1 x 2 and
        // product 2 x 5.
        Pdv.alterar(tela, 2, "5");
        Pdv.excluir(tela, 3);
        Telas.esperar(() -> rascunho("catalogo_digitacao.json").equals("1 x 2.0\n2 x 5.0\n"));

        PdvActivity nova = reabrir(tela, true);
        assertEquals("1 1 x 2.0\n2 2 x 5.0\n", itens(nova));
        // The unit prices follow from 42,30 for CAFE x 2 with ACUCAR x 1 at 4,50, which makes CAFE
        // 18,90. So 2 × 18,90 + 5 × 4,50 = 60,30 confirms the restored quantities.
        assertTrue(Pdv.textos(nova), Pdv.textos(nova).contains("Total do pedido R$ 60,30"));
        Telas.salvar(nova, "pdv-digitacao-restaurada");
    }

    /** After the order is saved its items have ids: an item changed or removed then must not come back twice or at all. */
    @Test
    public void itensGravadosAlteradosEExcluidos() throws Exception {
        PdvActivity tela = Robolectric.buildActivity(PdvActivity.class).setup().get();
        Pdv.digitar(tela, "1", "2");
        Pdv.digitar(tela, "2", "1");
        Pdv.digitar(tela, "3", "1");
        // The order is saved first, so the change and deletion that follow apply to items that
        // already have ids.
        Pdv.clicar(tela, "Gravar");
        Pdv.alterar(tela, 1, "4");
        Pdv.excluir(tela, 3);

        Telas.esperar(() -> rascunho("catalogo_digitacao.json").equals("1 x 4.0\n2 x 1.0\n"));

        // Exactly two items come back, renumbered 1 and 2, with item 1's new quantity.
        assertEquals("1 1 x 4.0\n2 2 x 1.0\n", itens(reabrir(tela, true)));
    }

    /** The barcode reader's draft is offered back the same way, and then cleared. */
    @Test
    public void digitacaoPorCodigoDeBarras() throws Exception {
        PdvActivity tela = Robolectric.buildActivity(PdvActivity.class).setup().get();
        CatalogoWTF leitor = new CatalogoWTF(true);
        leitor.initBarcode(new Pedido());
        leitor.addBarcodeItem(new BarcodeReaderProdutoParcelable(1, 10, 4.5f, 2));
        leitor.addBarcodeItem(new BarcodeReaderProdutoParcelable(2, 11, 8f, 1));
        // The update replaces quantity 2 with 3 rather than adding to it, and the removal leaves
        // one item.
        leitor.updateBarcodeItem(new BarcodeReaderProdutoParcelable(1, 10, 4.5f, 3));
        leitor.removeBarcodeItem(new BarcodeReaderProdutoParcelable(2, 11, 8f, 1));
        leitor.finishSession();

        PdvActivity nova = reabrir(tela, true);
        // The restored order holds a single line of quantity 3.
        assertEquals("1 2 x 3.0\n", itens(nova));
        assertTrue(Pdv.textos(nova).contains("ACUCAR CRISTAL 1KG  3,00 x 4,50  = 13,50"));
        // Checked after the offer is accepted.
        assertFalse(new File(Telas.app().getFilesDir(), "catalogo_digitacao_barcode.json").exists());
    }

    @Test
    public void existeELimparPedidoEmDigitacao() throws Exception {
        PdvActivity tela = Robolectric.buildActivity(PdvActivity.class).setup().get();
        // Right after the screen starts, a draft exists even though it holds no items, which is
        // what the second check tells apart.
        Telas.esperar(CatalogoWTF::existePedidoEmDigitacao);
        assertFalse(CatalogoWTF.existePedidoComItensEmDigitacao());

        Pdv.digitar(tela, "1", "1");
        Telas.esperar(CatalogoWTF::existePedidoComItensEmDigitacao);

        // Clearing leaves neither any draft nor one with items.
        CatalogoWTF.limparPedidoEmDigitacao();
        assertFalse(CatalogoWTF.existePedidoEmDigitacao());
        assertFalse(CatalogoWTF.existePedidoComItensEmDigitacao());
    }
}
