/*
 * Builds a plain activity in code with four NumericInput views: currency, quantity, editable
 * percentage and CPF/CNPJ. Every input is wired to one NumericKeyboard, and the tests drive them
 * by clicking keyboard buttons and idling the main looper. Each test reads the input's value
 * TextView and its getters. The assertions pin down each type's formatting: fixed decimals filling
 * from the right, free percentage typing that is reformatted when focus leaves, and a document
 * mask that changes with the digit count. They also cover maximum lengths, comma rules, delete and
 * clear on an empty input, and confirm moving focus on.
 */
package br.com.syrotix.widget;

import android.app.Application;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.Telas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Numeric entry through NumericInput's own keyboard, on a plain screen made here that holds one
 * input of each type family (attributes as an XML layout gives them) and the NumericKeyboard.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class, qualifiers = "w360dp-h640dp-xhdpi")
public class NumericInputTest {

    /** The screen: label and NumericInput per line, the keyboard below, each input starting at zero. */
    public static class Tela extends AppCompatActivity {
        /**
         * Kept as fields so the tests can reach each input and the keyboard directly through
         * mTela.
         */
        NumericInput mMoeda;
        NumericInput mQuantidade;
        NumericInput mPercentual;
        NumericInput mCpfCnpj;
        NumericKeyboard mTeclado;

        @Override
        protected void onCreate(Bundle pSavedInstanceState) {
            // The theme is set before super.onCreate and before any view is built, so the views
            // created below resolve their styled attributes from it.
            setTheme(R.style.AppTheme);
            super.onCreate(pSavedInstanceState);
            LinearLayout raiz = new LinearLayout(this);
            raiz.setOrientation(LinearLayout.VERTICAL);
            // The strings are the numericInputType and inputStyle attribute values. The large
            // currency input's text size is checked in moedaDigitadaPeloTecladoEApagada.
            mMoeda = linha(raiz, "Valor", "currency", "large");
            mQuantidade = linha(raiz, "Quantidade", "quantity", "medium");
            mPercentual = linha(raiz, "Desconto", "editable_percentage", "minimum");
            mCpfCnpj = linha(raiz, "CPF/CNPJ", "cpf_cnpj", "large");
            // CPF/CNPJ takes a string value and the others take doubles. These starting values
            // make the percentage show "% 0,00" and the document show its blank mask.
            mMoeda.setNumericValueDouble(0.0);
            mQuantidade.setNumericValueDouble(0.0);
            mPercentual.setNumericValueDouble(0.0);
            mCpfCnpj.setNumericValueString("");
            mTeclado = new NumericKeyboard(this);
            raiz.addView(mTeclado, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // All four inputs get the same keyboard, and the tests show its keys reach whichever
            // input has focus.
            for (NumericInput entrada : new NumericInput[] {mMoeda, mQuantidade, mPercentual, mCpfCnpj}) {
                entrada.setNumericKeyboard(mTeclado);
            }
            setContentView(raiz);
        }

        private NumericInput linha(LinearLayout pRaiz, String pRotulo, String pTipo, String pEstilo) {
            // Builds the attributes as a parsed XML layout would pass them, so NumericInput's
            // constructor reads type and style exactly as it does from a layout.
            AttributeSet attrs = Robolectric.buildAttributeSet()
                    .addAttribute(R.attr.numericInputType, pTipo)
                    .addAttribute(R.attr.inputStyle, pEstilo)
                    .build();
            LinearLayout linha = new LinearLayout(this);
            linha.setPadding(16, 8, 16, 8);
            TextView rotulo = new TextView(this);
            rotulo.setText(pRotulo);
            // The label takes the leftover width through weight 1, and the input keeps its own
            // content width.
            linha.addView(rotulo, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            NumericInput entrada = new NumericInput(this, attrs);
            entrada.setBackgroundColor(Color.WHITE);
            linha.addView(entrada, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            pRaiz.addView(linha, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return entrada;
        }
    }

    private Tela mTela;
    /**
     * Counts calls to the currency input's listener, one per change of value.
     */
    private int mMudancas;

    @Before
    public void setUp() {
        // a screen in front has the window focus, without which the window drops key presses
        mTela = Robolectric.buildActivity(Tela.class).setup().windowFocusChanged(true).get();
    }

    /** Taps a key of the screen's keyboard and lets the key events reach the focused input. */
    private void teclar(int pId) {
        mTela.findViewById(pId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the keys of the digits and commas in pTeclas, one by one. */
    private void digitar(String pTeclas) {
        // The digit keys are indexed by the character minus '0', so pTeclas may hold only digits
        // and commas; any other character falls outside 0 to 9 and throws.
        int[] digitos = {R.id.view_numeric_keyboard_0, R.id.view_numeric_keyboard_1, R.id.view_numeric_keyboard_2,
                R.id.view_numeric_keyboard_3, R.id.view_numeric_keyboard_4, R.id.view_numeric_keyboard_5,
                R.id.view_numeric_keyboard_6, R.id.view_numeric_keyboard_7, R.id.view_numeric_keyboard_8,
                R.id.view_numeric_keyboard_9};
        for (char c : pTeclas.toCharArray()) {
            teclar(c == ',' ? R.id.view_numeric_keyboard_virgula : digitos[c - '0']);
        }
    }

    private void focar(NumericInput pEntrada) {
        // Fails at once if the input cannot take focus, instead of letting later key taps go
        // elsewhere.
        assertTrue(pEntrada.requestFocus());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the input shows. */
    private static String mostrado(NumericInput pEntrada) {
        // The value TextView inside the input, whose text includes any prefix such as "R$" or "%".
        return ((TextView) pEntrada.findViewById(R.id.view_numeric_input_value_text_view)).getText().toString();
    }

    @Test
    public void moedaDigitadaPeloTecladoEApagada() throws Exception {
        NumericInput moeda = mTela.mMoeda;
        moeda.setListener(() -> mMudancas++);
        focar(moeda);
        // Currency fills from the right with two decimals: 0,01, then 0,12, then 1,25, then 12,50.
        // The listener runs once per key, giving 4.
        digitar("1250");
        assertEquals("R$  12,50", mostrado(moeda));
        assertEquals(12.5, moeda.getNumericValueDouble(), 0);
        assertEquals(4, mMudancas);

        // Delete drops the last digit and shifts the rest right, so 12,50 becomes 1,25, and the
        // listener count rises to 5.
        teclar(R.id.view_numeric_keyboard_apagar);
        assertEquals("R$  1,25", mostrado(moeda));
        assertEquals(1.25, moeda.getNumericValueDouble(), 0);
        assertEquals(5, mMudancas);

        // The other inputs are filled so the saved screen shows each type with a value. The 0 goes
        // to the still-focused currency input, taking 1,25 back to 12,50.
        mTela.mQuantidade.setNumericValueDouble(2.5);
        mTela.mPercentual.setNumericValueDouble(10.0);
        mTela.mCpfCnpj.setNumericValueString("12345678901");
        digitar("0");
        // a large input shows its value at text_size_5 (24sp), whatever the screen's density
        TextView valor = moeda.findViewById(R.id.view_numeric_input_value_text_view);
        assertEquals(mTela.getResources().getDimension(R.dimen.text_size_5), valor.getTextSize(), 0);
        Telas.salvar(mTela, "numeric-input");
    }

    @Test
    public void quantidadeTemTresCasas() {
        NumericInput quantidade = mTela.mQuantidade;
        focar(quantidade);
        digitar("1500");
        // Quantity keeps three decimals: 1,5,0,0 gives 1,500, and a delete gives 0,150.
        assertEquals("1,500", mostrado(quantidade));
        assertEquals(1.5, quantidade.getNumericValueDouble(), 0);
        teclar(R.id.view_numeric_keyboard_apagar);
        assertEquals("0,150", mostrado(quantidade));
        assertEquals(0.15, quantidade.getNumericValueDouble(), 0);
    }

    @Test
    public void percentualMostraODigitadoEFormataAoSair() {
        NumericInput percentual = mTela.mPercentual;
        // Unfocused, the percentage shows the prefix and two decimals.
        assertEquals("% 0,00", mostrado(percentual));
        focar(percentual);
        digitar("12,5");
        // While focused, it shows exactly what was typed, comma included and without prefix.
        assertEquals("12,5", mostrado(percentual));
        assertEquals(12.5, percentual.getNumericValueDouble(), 0);

        focar(mTela.mMoeda);
        // Focus moving to another input reformats the value to two decimals with the prefix.
        assertEquals("% 12,50", mostrado(percentual));

        // back on it, delete takes the last shown digit off
        focar(percentual);
        teclar(R.id.view_numeric_keyboard_apagar);
        assertEquals("12,5", mostrado(percentual));
        assertEquals(12.5, percentual.getNumericValueDouble(), 0);

        // and after leaving again, the first digit typed replaces the value
        focar(mTela.mMoeda);
        focar(percentual);
        digitar("7");
        assertEquals("7", mostrado(percentual));
        assertEquals(7.0, percentual.getNumericValueDouble(), 0);
    }

    @Test
    public void cpfCnpjTrocaDeMascaraPeloNumeroDeDigitos() {
        NumericInput documento = mTela.mCpfCnpj;
        // The CPF mask has 11 places filled from the right, so 1,2,3 shows as ___.___.__1-23.
        assertEquals("___.___.___-__", mostrado(documento));
        focar(documento);
        digitar("123");
        assertEquals("___.___.__1-23", mostrado(documento));
        digitar("45678901");
        assertEquals("123.456.789-01", mostrado(documento));
        digitar("2");
        // The twelfth digit switches to the 14-place CNPJ mask, still filled from the right.
        assertEquals("__.123.456/7890-12", mostrado(documento));
        digitar("34");
        assertEquals("12.345.678/9012-34", mostrado(documento));
        // The string value is the masked text, not the bare digits.
        assertEquals("12.345.678/9012-34", documento.getNumericValueString());

        // Three deletes bring 14 digits back to 11, and the mask returns to CPF.
        teclar(R.id.view_numeric_keyboard_apagar);
        teclar(R.id.view_numeric_keyboard_apagar);
        teclar(R.id.view_numeric_keyboard_apagar);
        assertEquals("123.456.789-01", mostrado(documento));
    }

    @Test
    public void digitosAlemDoMaximoSaoIgnorados() {
        NumericInput moeda = mTela.mMoeda;
        focar(moeda);
        digitar("1234567890");
        // Currency takes at most 9 digits, so the tenth (0) is ignored, and thousands are grouped
        // with dots.
        assertEquals("R$  1.234.567,89", mostrado(moeda));
        // a delete frees the place again
        teclar(R.id.view_numeric_keyboard_apagar);
        digitar("8");
        // After a delete the value is 123.456,78, and the new 8 fills the ninth place again.
        assertEquals("R$  1.234.567,88", mostrado(moeda));

        NumericInput documento = mTela.mCpfCnpj;
        focar(documento);
        digitar("123456789012345");
        // The CNPJ mask holds 14 digits, so the fifteenth is ignored.
        assertEquals("12.345.678/9012-34", mostrado(documento));

        NumericInput percentual = mTela.mPercentual;
        focar(percentual);
        digitar("1234567");
        // The percentage keeps 6 typed digits and ignores the seventh.
        assertEquals("123456", mostrado(percentual));
    }

    @Test
    public void virgulaSoNosTiposEditaveisEUmaVez() {
        NumericInput moeda = mTela.mMoeda;
        focar(moeda);
        digitar("12,3");
        // Currency ignores the comma, so 1,2,3 fills as if 123 were typed, giving 1,23.
        assertEquals("R$  1,23", mostrado(moeda));

        NumericInput percentual = mTela.mPercentual;
        focar(percentual);
        digitar(",");
        // A comma on an empty percentage shows a leading zero.
        assertEquals("0,", mostrado(percentual));
        digitar("5,5");
        // The second comma is ignored, so 5,5 after "0," gives 0,55.
        assertEquals("0,55", mostrado(percentual));
        assertEquals(0.55, percentual.getNumericValueDouble(), 0);
    }

    @Test
    public void apagarOuLimparNoVazioDeixaOZero() {
        NumericInput moeda = mTela.mMoeda;
        focar(moeda);
        teclar(R.id.view_numeric_keyboard_apagar);
        // Delete on an empty currency input leaves the formatted zero.
        assertEquals("R$  0,00", mostrado(moeda));
        digitar("75");
        // The clear key empties the whole value back to zero, not just the last digit.
        teclar(R.id.view_numeric_keyboard_limpar);
        assertEquals("R$  0,00", mostrado(moeda));

        NumericInput percentual = mTela.mPercentual;
        focar(percentual);
        digitar("5");
        teclar(R.id.view_numeric_keyboard_apagar);
        teclar(R.id.view_numeric_keyboard_apagar);
        // Emptying a focused percentage shows the formatted zero with prefix, not an empty text,
        // and its value is 0.
        assertEquals("% 0,00", mostrado(percentual));
        assertEquals(0.0, percentual.getNumericValueDouble(), 0);

        NumericInput documento = mTela.mCpfCnpj;
        focar(documento);
        teclar(R.id.view_numeric_keyboard_apagar);
        // Delete on an empty document leaves the blank mask unchanged.
        assertEquals("___.___.___-__", mostrado(documento));
    }

    @Test
    public void okPassaAoCampoSeguinte() {
        focar(mTela.mMoeda);
        digitar("5");
        // Confirm moves focus to the next input in layout order, so the following 2 goes to
        // quantity as 0,002 while currency keeps 0,05.
        teclar(R.id.view_numeric_keyboard_confirmar);
        assertTrue(mTela.mQuantidade.isFocused());
        digitar("2");
        assertEquals("R$  0,05", mostrado(mTela.mMoeda));
        assertEquals("0,002", mostrado(mTela.mQuantidade));
    }
}
