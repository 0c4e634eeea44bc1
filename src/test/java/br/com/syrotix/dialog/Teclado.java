package br.com.syrotix.dialog;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import br.com.renlavio.ceo.R;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewRootImpl;

import pdvhost.Pdv;
import pdvhost.PdvActivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers: a component dialog opened from the stand-in's screen, typed in through its own NumericKeyboard. */
final class Teclado {

    /**
     * Kept in digit order, so the index of each key is its digit.
     */
    private static final int[] DIGITOS = {R.id.view_numeric_keyboard_0, R.id.view_numeric_keyboard_1,
            R.id.view_numeric_keyboard_2, R.id.view_numeric_keyboard_3, R.id.view_numeric_keyboard_4,
            R.id.view_numeric_keyboard_5, R.id.view_numeric_keyboard_6, R.id.view_numeric_keyboard_7,
            R.id.view_numeric_keyboard_8, R.id.view_numeric_keyboard_9};

    private Teclado() {
    }

    /** Presses the screen's component button and returns the dialog it shows, in front (window focus). */
    static Dialog abrir(PdvActivity tela, String componente) {
        Pdv.clicar(tela, componente);
        // Assumes the click opened a new dialog, since the most recent one is taken.
        Dialog dialogo = ShadowDialog.getLatestDialog();
        assertTrue(componente, dialogo.isShowing());
        // the window in front has the focus, without which it drops the keyboard's key presses
        ShadowViewRootImpl raiz = Shadow.extract(dialogo.getWindow().getDecorView().getViewRootImpl());
        raiz.callWindowFocusChanged(true);
        // Runs the work posted by the focus change before any key is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        return dialogo;
    }

    /** Taps the input, as a finger would give it the focus. */
    static void focar(Dialog dialogo, int entrada) {
        // requestFocus returns false when the view cannot take focus, and this assert stops the
        // test there.
        assertTrue(dialogo.findViewById(entrada).requestFocus());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void teclar(Dialog dialogo, int tecla) {
        dialogo.findViewById(tecla).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the keys of the digits and commas in teclas, one by one. */
    static void digitar(Dialog dialogo, String teclas) {
        for (char c : teclas.toCharArray()) {
            // Only digits and commas are allowed. Any other character gives an index outside 0..9;
            // '.' gives -2 and throws.
            teclar(dialogo, c == ',' ? R.id.view_numeric_keyboard_virgula : DIGITOS[c - '0']);
        }
    }

    /** What the input shows. */
    static String mostrado(Dialog dialogo, int entrada) {
        // The shown text lives in the value view inside the input cell, not in the cell itself.
        return ((TextView) dialogo.findViewById(entrada).findViewById(R.id.view_numeric_input_value_text_view)).getText().toString();
    }

    /** Taps a button (or icon) of the dialog. */
    static void clicar(Dialog dialogo, int botao) {
        dialogo.findViewById(botao).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
