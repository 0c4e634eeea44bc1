/*
 * Robolectric tests of the change-password screen. Each test logs in (or sets the session user
 * directly), opens AlterarSenhaActivity from MainActivity's navigation drawer or builds it by
 * itself, fills the current, new and confirmation fields, then checks the toast, whether the
 * screen finishes, the password kept by ControleAcesso and the password the server's user table
 * holds. That last value is read back with a raw HTTP query through postar. The server's passwords
 * outlive each test and each run, so the success test changes the password back itself and
 * tearDown tries to restore it from either changed value.
 */
package br.com.renlavio.ceo.activity;

import android.view.View;
import android.widget.EditText;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.Telas;
import br.com.renlavio.ceo.controller.ControleAcesso;
import br.com.renlavio.ceo.lib.model.Usuario;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Change password from MainActivity's drawer, against the stand-in's redefinirsenha. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AlterarSenhaTest {

    private static final String GERENTE = "GERENTE";
    private static final String SENHA_GERENTE = "ABC123";
    private static final String SENHA_NOVA = "NOVA987";
    /**
     * Has non-ASCII letters, so it checks that such a password is stored exactly as typed.
     */
    private static final String SENHA_ACENTUADA = "CORAÇÃO9";

    @After
    public void tearDown() throws Exception {
        // Both requests below run whatever the test did. postar does not throw on an error status
        // and only returns the reply text, so the request whose token no longer matches cannot
        // fail the teardown.
        Telas.novoProcesso();
        // a run that failed half-way still leaves GERENTE with his own password
        postar("redefinirsenha", GERENTE + ":" + SENHA_NOVA,
                "{\"senha_atual\":\"" + SENHA_NOVA + "\",\"senha_nova\":\"" + SENHA_GERENTE + "\"}");
        // Covers senhaAcentuadaChegaInteira, which leaves the accented password stored and never
        // changes it back itself.
        postar("redefinirsenha", GERENTE + ":" + SENHA_ACENTUADA,
                "{\"senha_atual\":\"" + SENHA_ACENTUADA + "\",\"senha_nova\":\"" + SENHA_GERENTE + "\"}");
    }

    /** POSTs to the stand-in (api.example) and returns the reply's text, whatever its status. */
    private static String postar(String metodo, String token, String corpo) throws Exception {
        // The method name becomes the last path segment, and the token is sent as user:password in
        // the X-AUTH-TOKEN header.
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.example/webservice/" + metodo).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("X-AUTH-TOKEN", token);
        // Must be set before getOutputStream, which otherwise refuses to open a body stream.
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(corpo.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws for statuses of 400 and up, so their body is read from the error
        // stream and callers still get the reply as text.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        // getErrorStream can be null when the reply has no body, which gives an empty string here.
        return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The password the stand-in's users table holds for the user. */
    private static String senhaNaTabela(String usuario, String senha) throws Exception {
        // Authenticates with the password the caller expects to be current; the user name goes
        // inside a quoted SQL literal, and callers compare the whole JSON reply text, e.g. one row
        // whose senha is that password.
        return postar("consulta", usuario + ":" + senha,
                "{\"consulta\":[\"SELECT SENHA FROM WS_USUARIO WHERE NOME = '" + usuario + "'\"]}");
    }

    /** Types the three fields, taps "alterar" and waits until the progress view is gone. */
    private static void alterar(AlterarSenhaActivity tela, String atual, String nova, String confirmacao) {
        // Clears earlier toasts, so a tap that shows none leaves getTextOfLatestToast null instead
        // of returning the previous message.
        ShadowToast.reset();
        ((EditText) tela.findViewById(R.id.AlterarSenhaActivity_edSenhaAtual)).setText(atual);
        ((EditText) tela.findViewById(R.id.AlterarSenhaActivity_edSenhaNova)).setText(nova);
        ((EditText) tela.findViewById(R.id.AlterarSenhaActivity_edSenhaConfirmacao)).setText(confirmacao);
        tela.findViewById(R.id.AlterarSenhaActivity_btnAlterar).performClick();
        // The progress view going back to GONE is taken as the end of the request.
        Telas.esperar(() -> tela.findViewById(R.id.AlterarSenhaActivity_progress).getVisibility() == View.GONE);
    }

    private static AlterarSenhaActivity abrirPeloMenu(MainActivity main) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Runs the drawer item's action as if it were tapped, without opening the drawer.
        nav.getMenu().performIdentifierAction(R.id.navigation_alterar_senha, 0);
        return Telas.seguir(main, AlterarSenhaActivity.class);
    }

    @Test
    public void gerenteTrocaASenhaEEntraDeNovoComANova() throws Exception {
        MainActivity main = Telas.entrar(GERENTE, SENHA_GERENTE);

        AlterarSenhaActivity tela = abrirPeloMenu(main);
        alterar(tela, SENHA_GERENTE, SENHA_NOVA, SENHA_NOVA);
        Telas.salvar(tela, "alterar_senha");
        assertEquals("Senha alterada com SUCESSO.", ShadowToast.getTextOfLatestToast());
        // Waits for the screen to finish before the session user is read.
        Telas.esperar(tela::isFinishing);
        Usuario usuario = ControleAcesso.getInstance().getUsuario();
        // Name and password are joined into one string, so a failure shows both values.
        assertEquals(GERENTE + ":" + SENHA_NOVA, usuario.getNome() + ":" + usuario.getSenha());
        // Reads the table using the new password as credentials.
        assertEquals("{\"result\":[[{\"senha\":\"" + SENHA_NOVA + "\"}]]}", senhaNaTabela(GERENTE, SENHA_NOVA));

        // and back, through the same screen, so the next run starts from ABC123
        tela = abrirPeloMenu(main);
        // The new password is now the current one; changing it back to the original makes the next
        // run start from it, with tearDown only as a fallback.
        alterar(tela, SENHA_NOVA, SENHA_GERENTE, SENHA_GERENTE);
        assertEquals("Senha alterada com SUCESSO.", ShadowToast.getTextOfLatestToast());
        Telas.esperar(tela::isFinishing);
        assertEquals(SENHA_GERENTE, ControleAcesso.getInstance().getUsuario().getSenha());
        assertEquals("{\"result\":[[{\"senha\":\"" + SENHA_GERENTE + "\"}]]}", senhaNaTabela(GERENTE, SENHA_GERENTE));
    }

    /** A password with accented letters reaches the server whole. */
    @Test
    public void senhaAcentuadaChegaInteira() throws Exception {
        MainActivity main = Telas.entrar(GERENTE, SENHA_GERENTE);

        AlterarSenhaActivity tela = abrirPeloMenu(main);
        alterar(tela, SENHA_GERENTE, SENHA_ACENTUADA, SENHA_ACENTUADA);
        assertEquals("Senha alterada com SUCESSO.", ShadowToast.getTextOfLatestToast());
        Telas.esperar(tela::isFinishing);
        // This test leaves the accented password stored; tearDown's second request restores the
        // original.
        assertEquals("{\"result\":[[{\"senha\":\"" + SENHA_ACENTUADA + "\"}]]}", senhaNaTabela(GERENTE, SENHA_ACENTUADA));
    }

    @Test
    public void confirmacaoDiferenteOuSenhaAtualErradaNaoTrocam() throws Exception {
        // Sets the session user directly and builds the screen without MainActivity or its drawer.
        ControleAcesso.getInstance().setUsuario(new Usuario(Telas.USUARIO, Telas.SENHA));
        AlterarSenhaActivity tela = Robolectric.buildActivity(AlterarSenhaActivity.class).setup().get();

        // First case: the new password and its confirmation differ.
        alterar(tela, Telas.SENHA, "NOVA1", "NOVA2");
        assertEquals("Nova senha diferente da confirmação.", ShadowToast.getTextOfLatestToast());

        // Second case: the new values match but the current password is wrong.
        alterar(tela, "ERRADA", "NOVA1", "NOVA1");
        Telas.salvar(tela, "alterar_senha_atual_errada");
        assertEquals("Senha atual incorreta.", ShadowToast.getTextOfLatestToast());
        // A failure keeps the screen open, unlike a success.
        assertFalse(tela.isFinishing());
        // The stored password is unchanged after both failures.
        assertEquals("{\"result\":[[{\"senha\":\"" + Telas.SENHA + "\"}]]}", senhaNaTabela(Telas.USUARIO, Telas.SENHA));
    }
}
