package pdvhost;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import futura.android.basedados.br.BaseDados;

import melbeTec.controleacesso.ControleAcesso;
import melbeTec.geral.CatalogoWTF;
import melbeTec.geral.ControleCaixa;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers for the point-of-sale stand-in's screen: typing, buttons, a new process, pictures. */
public final class Pdv {

    private Pdv() {
    }

    /** Types the product code and quantity in the screen's fields and presses Incluir. */
    public static void digitar(PdvActivity tela, String produto, String quantidade) {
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
        Bitmap b = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        raiz.draw(c);
        for (Dialog d : dialogos) {
            WindowManager.LayoutParams lp = d.getWindow().getAttributes();
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                c.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
            }
            View janela = d.getWindow().getDecorView();
            int vertical = lp.gravity & Gravity.VERTICAL_GRAVITY_MASK;
            int y = vertical == Gravity.TOP ? 0 : vertical == Gravity.BOTTOM ? b.getHeight() - janela.getHeight()
                    : (b.getHeight() - janela.getHeight()) / 2;
            c.save();
            c.translate((b.getWidth() - janela.getWidth()) / 2f, y);
            janela.draw(c);
            c.restore();
        }
        File dir = new File("target/telas");
        dir.mkdirs();
        try (FileOutputStream o = new FileOutputStream(new File(dir, nome + ".png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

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
