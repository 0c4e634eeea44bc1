package pdvhost;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.Telas;

import futura.android.basedados.br.BaseDados;

import melbeTec.controleacesso.ControleAcesso;
import melbeTec.geral.CatalogoWTF;
import melbeTec.geral.ControleCaixa;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers for the point-of-sale stand-in's screen: typing, buttons, a new process, pictures. */
public final class Pdv {

    private Pdv() {
    }

    /** Types the product code and quantity in the screen's fields and presses Incluir. */
    public static void digitar(PdvActivity tela, String produto, String quantidade) {
        // The first EditText in layout order is taken as the product code and the second as the
        // quantity.
        List<EditText> campos = views(tela.getWindow().getDecorView(), EditText.class);
        campos.get(0).setText(produto);
        campos.get(1).setText(quantidade);
        clicar(tela, "Incluir");
    }

    /** Selects the item with this sequence, types the quantity and presses Alterar qtde. */
    public static void alterar(PdvActivity tela, int sequencia, String quantidade) {
        selecionar(tela, sequencia);
        views(tela.getWindow().getDecorView(), EditText.class).get(1).setText(quantidade);
        clicar(tela, "Alterar qtde");
    }

    /** Selects the item with this sequence and presses Excluir. */
    public static void excluir(PdvActivity tela, int sequencia) {
        selecionar(tela, sequencia);
        clicar(tela, "Excluir");
    }

    /** Presses the screen's button with this text. */
    public static void clicar(PdvActivity tela, String texto) {
        for (Button b : views(tela.getWindow().getDecorView(), Button.class)) {
            if (b.getText().toString().equals(texto)) {
                b.performClick();
                // Click handlers may post work to the main looper. Idling runs that work, so
                // callers see its result.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("sem o botão " + texto);
    }

    /** The screen's item line that starts with this sequence, pressed to select it. */
    public static void selecionar(PdvActivity tela, int sequencia) {
        TextView linha = null;
        for (TextView t : views(tela.getWindow().getDecorView(), TextView.class)) {
            // The two spaces keep sequence 1 from matching "10  ". When several lines match, the
            // last one wins.
            if (t.getText().toString().startsWith(sequencia + "  ")) {
                linha = t;
            }
        }
        assertNotNull("sem o item " + sequencia, linha);
        linha.performClick();
    }

    /** Every text the screen shows, one per line. */
    public static String textos(PdvActivity tela) {
        StringBuilder b = new StringBuilder();
        for (TextView t : views(tela.getWindow().getDecorView(), TextView.class)) {
            // EditText is a TextView, so typed fields are skipped here, as are views that are not
            // shown.
            if (t.isShown() && !(t instanceof EditText)) {
                b.append(t.getText()).append('\n');
            }
        }
        return b.toString();
    }

    /**
     * What a new process of the program would find: the singletons cleared (the local database
     * closed, no user, no draft threads, no cash register configuration), with the files of the
     * app kept.
     */
    public static void novoProcesso() throws Exception {
        // The fields are found by name through reflection. If one is renamed, this throws
        // NoSuchFieldException. All of them are static, so the target is null.
        BaseDados.fechar();
        for (String nome : new String[] {"sWorkThread", "sWorkThreadBarcode"}) {
            Field f = CatalogoWTF.class.getDeclaredField(nome);
            f.setAccessible(true);
            f.set(null, null);
        }
        Field f = ControleAcesso.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
        f = ControleCaixa.class.getDeclaredField("mConfig");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Draws the screen with the given dialogs over it, in order, to target/telas/NOME.png: each
     * dialog's window where its gravity puts it, over the dimming it asks for.
     */
    public static void salvar(PdvActivity tela, String nome, Dialog... dialogos) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View raiz = tela.getWindow().getDecorView();
        // createBitmap throws when the decor view has not been laid out (width or height 0).
        Bitmap b = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        raiz.draw(c);
        for (Dialog d : dialogos) {
            WindowManager.LayoutParams lp = d.getWindow().getAttributes();
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                // dimAmount runs from 0 to 1 and becomes an alpha from 0 to 255. For example, 0.6
                // gives 153.
                c.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
            }
            View janela = d.getWindow().getDecorView();
            int vertical = lp.gravity & Gravity.VERTICAL_GRAVITY_MASK;
            // Only vertical gravity is followed, and every dialog is centred horizontally. For
            // example, at 1280 px high a 400 px dialog starts at y 440.
            int y = vertical == Gravity.TOP ? 0 : vertical == Gravity.BOTTOM ? b.getHeight() - janela.getHeight()
                    : (b.getHeight() - janela.getHeight()) / 2;
            c.save();
            c.translate((b.getWidth() - janela.getWidth()) / 2f, y);
            janela.draw(c);
            c.restore();
        }
        Telas.gravar(b, nome);
    }

    /** The screen's "Retorno:" line, once the main looper is idle. */
    public static String retorno(PdvActivity tela) {
        shadowOf(Looper.getMainLooper()).idle();
        for (TextView t : views(tela.getWindow().getDecorView(), TextView.class)) {
            if (t.getText().toString().startsWith("Retorno: "))
                return t.getText().toString();
        }
        throw new AssertionError("sem a linha de retorno");
    }

    /**
     * Opens this device's register through the Caixa button (a terminal of company 1 named
     * computador, put on the server first); its id.
     */
    public static int abrirCaixa(PdvActivity tela, String computador) throws Exception {
        // The new terminal's COD_TERMINAL is one above the highest that company 1 has.
        servidor("INSERT INTO TERMINAL (ID, COD_TERMINAL, FK_EMPRESA, NOME_COMPUTADOR, STATUS)"
                + " SELECT NEXT VALUE FOR GEN_TERMINAL_ID, MAX(COD_TERMINAL) + 1, 1, '" + computador + "', 0 FROM TERMINAL WHERE FK_EMPRESA = 1");
        clicar(tela, "Caixa");
        Dialog abertura = dialogCom(R.id.DialogCaixaAbertura_edTrocoInicial);
        ((EditText) abertura.findViewById(R.id.DialogCaixaAbertura_edTrocoInicial)).setText("50,00");
        abertura.findViewById(R.id.dialog_caixa_abertura_confirmar_button).performClick();
        // Waiting for the success line means ControleCaixa's config holds the opened register by
        // the next line.
        Telas.esperar(() -> retorno(tela).equals("Retorno: Caixa: onSucesso"));
        return ControleCaixa.getConfig().getCaixaId();
    }

    /** Types the two items (1 x product 1, 2 x product 2: 27,90) for the client and saves the order. */
    public static void pedidoGravado(PdvActivity tela, int cliente) {
        // 1 x 18,90 + 2 x 4,50 = 27,90.
        digitar(tela, "1", "1");
        digitar(tela, "2", "2");
        // The client is set on the screen's order directly; no field is typed for it.
        tela.getPedido().setCadastroInteger(cliente);
        clicar(tela, "Gravar");
        assertTrue(retorno(tela), retorno(tela).endsWith(" gravado"));
    }

    /** Sets a column of the device's parameters (the local parametros row). */
    public static void parametro(String campo, String valor) {
        ContentValues valores = new ContentValues();
        valores.put(campo, valor);
        // The parameters are the single local row with _id 1.
        BaseDados.getInstance().update("parametros", valores, "_id = 1", null);
    }

    /** The dialog showing the view, once it shows. */
    public static Dialog dialogCom(int viewId) {
        // The latest dialog may still be an earlier one, so this waits until it is showing and
        // holds the view.
        Telas.esperar(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** The text of the message (MensagemView) showing, once it shows. */
    public static String mensagem() {
        Telas.esperar(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /** Presses OK on the message showing. */
    public static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the item of the list dialog with this title (AlertDialog items). */
    public static void escolher(String titulo, String item) {
        Telas.esperar(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && titulo.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView lista = dialog.getListView();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            // Items are compared by their String.valueOf text.
            if (item.equals(String.valueOf(lista.getAdapter().getItem(i)))) {
                shadowOf(dialog).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("sem " + item + " em " + titulo);
    }

    /** Gives this device a new computer name, so that its terminal on the server is the test's own; the name. */
    public static String novoComputador() {
        // The name uses the first 8 characters of a random UUID, upper-cased.
        String computador = "PDV-TESTE-" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
        Settings.Global.putString(Telas.app().getContentResolver(), Settings.Global.DEVICE_NAME, computador);
        return computador;
    }

    /** Takes this computer's terminals off the server, with their registers and the registers' items. */
    public static void apagarTerminais(String computador) throws Exception {
        String terminais = "SELECT ID FROM TERMINAL WHERE NOME_COMPUTADOR = '" + computador + "'";
        // Each statement deletes rows before the rows they point to: register items, then
        // registers, then terminals.
        servidor("DELETE FROM CAIXA_ITEM WHERE FK_CAIXA IN (SELECT ID FROM CAIXA WHERE FK_TERMINAL IN (" + terminais + "))",
                "DELETE FROM CAIXA WHERE FK_TERMINAL IN (" + terminais + ")",
                "DELETE FROM TERMINAL WHERE NOME_COMPUTADOR = '" + computador + "'");
    }

    /** Takes an order off the server with its items, register items and account; gift cards it sold are unsold. */
    public static void apagarPedido(int pedido) throws Exception {
        // Gift cards are released, and installments removed, before the order items and accounts
        // they point to.
        servidor("UPDATE VALE_PRESENTE SET VALOR = NULL, DATA_VALIDADE = NULL, FK_PED_IT_AQUISICAO = NULL"
                        + " WHERE FK_PED_IT_AQUISICAO IN (SELECT ID FROM PEDIDO_ITEM WHERE FK_PEDIDO = " + pedido + ")",
                "DELETE FROM CONTA_PARCELA WHERE FK_CONTA IN (SELECT ID FROM CONTA WHERE FK_PEDIDO = " + pedido + ")",
                "DELETE FROM CONTA WHERE FK_PEDIDO = " + pedido,
                "DELETE FROM CAIXA_ITEM WHERE FK_PEDIDO = " + pedido,
                "DELETE FROM PEDIDO_ITEM WHERE FK_PEDIDO = " + pedido,
                "DELETE FROM PEDIDO WHERE ID = " + pedido);
    }

    /** Runs the SQL on the server's database through the web service stand-in; the last statement's rows. */
    public static JSONArray servidor(String... sqls) throws Exception {
        // All the statements go in one POST.
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.example/webservice/consulta").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("X-AUTH-TOKEN", Telas.USUARIO + ":" + Telas.SENHA);
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(new JSONObject().put("consulta", new JSONArray(sqls)).toString().getBytes(StandardCharsets.UTF_8));
        }
        // A status other than 200 fails the test before the body is read.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            JSONArray result = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("result");
            // The result holds one array per statement, and only the last one is returned.
            return result.getJSONArray(result.length() - 1);
        }
    }

    /**
     * The search is depth-first with the root first and children in order, so index 0 is the first
     * matching view in layout order.
     */
    public static <T extends View> List<T> views(View raiz, Class<T> classe) {
        List<T> lista = new ArrayList<>();
        if (classe.isInstance(raiz)) {
            lista.add(classe.cast(raiz));
        }
        if (raiz instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) raiz).getChildCount(); i++) {
                lista.addAll(views(((ViewGroup) raiz).getChildAt(i), classe));
            }
        }
        return lista;
    }
}
