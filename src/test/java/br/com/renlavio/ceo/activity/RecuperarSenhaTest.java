/*
 * Robolectric tests for password recovery, driven the way a user would. Each test opens the login
 * screen, clicks its "forgot password" link and takes the recovery activity that Telas.seguir
 * returns. Each submission resets toasts, types a document, presses the recover button and waits
 * for the progress view to disappear. The tests then check the latest toast, the response text and
 * the document field.
 */
package br.com.renlavio.ceo.activity;

import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.Telas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/** Password recovery from the login form's "esqueci a senha" link, against the stand-in's resetasenha. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RecuperarSenhaTest {

    @After
    public void tearDown() throws Exception {
        // Runs after every test, whether it passed or failed.
        Telas.novoProcesso();
    }

    private static RecuperarSenhaActivity abrir() {
        // setup() takes the login activity through create, start and resume, so its views exist
        // and accept clicks.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.LoginActivity_tvEsqueciSenha).performClick();
        return Telas.seguir(login, RecuperarSenhaActivity.class);
    }

    /** Sends the document and waits until the progress view is gone again. */
    private static void recuperar(RecuperarSenhaActivity tela, String documento) {
        // Clearing toasts first makes getTextOfLatestToast reflect only this submission. Without
        // it, the third call in documentoVazioInvalidoOuDesconhecido would still see the
        // "inválido" toast, and its null check would fail.
        ShadowToast.reset();
        ((EditText) tela.findViewById(R.id.RecuperarSenhaActivity_edCPF_CNPJ)).setText(documento);
        tela.findViewById(R.id.RecuperarSenhaActivity_btnRecuperar).performClick();
        // The assertions that follow rely on the request having finished, which this wait on the
        // progress view's GONE state provides.
        Telas.esperar(() -> tela.findViewById(R.id.RecuperarSenhaActivity_progress).getVisibility() == View.GONE);
    }

    private static String resposta(RecuperarSenhaActivity tela) {
        TextView tv = tela.findViewById(R.id.RecuperarSenhaActivity_tvResponse);
        // Returns null while the response text is not VISIBLE, so a test can assert that no answer
        // was shown at all.
        return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : null;
    }

    @Test
    public void cpfDeUmUsuarioMostraParaOndeForamAsInstrucoes() throws Exception {
        RecuperarSenhaActivity tela = abrir();
        // Holds the thread of each onTextChanged call on the document field, in call order.
        List<Thread> escreveram = new ArrayList<>();
        ((EditText) tela.findViewById(R.id.RecuperarSenhaActivity_edCPF_CNPJ)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the calling thread is recorded; the text itself is checked separately.
                escreveram.add(Thread.currentThread());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        recuperar(tela, "12345678909");
        Telas.salvar(tela, "recuperar_senha");
        // typed, masked and cleared, each on the screen's own thread
        assertEquals(Collections.nCopies(3, Looper.getMainLooper().getThread()), escreveram);
        // After the reset, a null toast means the successful path raised no toast message.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertEquals("As instruções para criar uma nova senha foram enviadas para de***@loja.example.", resposta(tela));
        // The field ends empty, which is the third change counted by the watcher.
        assertEquals("", ((EditText) tela.findViewById(R.id.RecuperarSenhaActivity_edCPF_CNPJ)).getText().toString());
    }

    @Test
    public void documentoVazioInvalidoOuDesconhecido() throws Exception {
        RecuperarSenhaActivity tela = abrir();

        recuperar(tela, "");
        assertEquals("Por favor, informe o CPF ou CNPJ.", ShadowToast.getTextOfLatestToast());

        // The same screen is reused for all three documents; recuperar resets toasts between them
        // so each check sees its own message.
        recuperar(tela, "12345678900");
        assertEquals("CPF / CNPJ inválido.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, resposta(tela));

        recuperar(tela, "11144477735");
        Telas.salvar(tela, "recuperar_senha_desconhecido");
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // The document typed as 11144477735 comes back formatted as 111.444.777-35 in the
        // response.
        assertEquals("Nenhum usuário encontrado com o CPF / CNPJ 111.444.777-35.", resposta(tela));
    }
}
