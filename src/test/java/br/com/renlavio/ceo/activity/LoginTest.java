/*
 * Robolectric tests of the login screen cover a typed user and password, empty fields, a wrong
 * password, a blocked client and the list of saved accounts. Each test builds LoginActivity
 * through its whole lifecycle and acts on its views. It then either follows the started
 * MainActivity with Telas.seguir or checks with Telas.proxima that nothing was started. The
 * helpers at the end read the accounts kept by LoginSaved and the rows of the account list, and
 * esperarVendas waits for the sales summary that every successful login here ends on.
 */
package br.com.renlavio.ceo.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.Telas;
import br.com.renlavio.ceo.controller.ControleAcesso;
import br.com.renlavio.ceo.geral.LoginSaved;

import melbeTec.geral.DadosCliente;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LoginTest {

    @After
    public void tearDown() throws Exception {
        Telas.novoProcesso();
    }

    @Test
    public void loginAbreOResumoDeVendasEGuardaAConta() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.LoginActivity_edUsuario)).setText(Telas.USUARIO);
        ((EditText) login.findViewById(R.id.LoginActivity_edSenha)).setText(Telas.SENHA);
        Telas.salvar(login, "login");
        // The click sends the login, and the assertions below only hold once the sales summary has
        // loaded, so the test waits for that before checking anything.
        login.findViewById(R.id.LoginActivity_btnLogin).performClick();

        MainActivity main = Telas.seguir(login, MainActivity.class);
        esperarVendas(main);
        Telas.salvar(main, "main");
        // The login screen finishes itself after starting MainActivity.
        assertTrue(login.isFinishing());
        // The typed account is now the only one saved, and its getCI value is 24 characters long.
        assertEquals(Arrays.asList(Telas.USUARIO), logins(LoginSaved.pop()));
        assertEquals(24, LoginSaved.pop().get(0).getCI().length());
    }

    @Test
    public void senhaErradaMostraMensagem() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.LoginActivity_edUsuario)).setText(Telas.USUARIO);
        ((EditText) login.findViewById(R.id.LoginActivity_edSenha)).setText("errada");
        login.findViewById(R.id.LoginActivity_btnLogin).performClick();
        // The answer comes some time after the click, so the test waits for the toast instead of
        // reading it right away.
        Telas.esperar(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Usuário ou senha incorreto.", ShadowToast.getTextOfLatestToast());
        // No next screen was started, the progress view is hidden again and the failed attempt
        // saved no account.
        assertNull(Telas.proxima(login));
        assertEquals(View.GONE, login.findViewById(R.id.LoginActivity_progress).getVisibility());
        assertTrue(LoginSaved.pop().isEmpty());
    }

    @Test
    public void camposVaziosMostramAMensagemDoFormulario() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With both fields empty the user is checked first, so only the user message shows; once
        // the user is filled in the password message follows, and neither click leaves the login
        // screen.
        login.findViewById(R.id.LoginActivity_btnLogin).performClick();
        assertEquals("Informe o usuário.", ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.LoginActivity_edUsuario)).setText(Telas.USUARIO);
        login.findViewById(R.id.LoginActivity_btnLogin).performClick();
        assertEquals("Informe a senha.", ShadowToast.getTextOfLatestToast());
        assertNull(Telas.proxima(login));
    }

    @Test
    public void clienteInadimplenteAvisaESeguePeloLogin() {
        // The flag is set before the activity is built because the warning comes out of setup
        // itself, without any click; the form still shows and the activity does not finish.
        DadosCliente.setInadimplente(true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("Cliente inadimplente. O acesso está bloqueado.", ShadowToast.getTextOfLatestToast());
        assertNull(Telas.proxima(login));
        assertFalse(login.isFinishing());
        assertEquals(View.VISIBLE, login.findViewById(R.id.LoginActivity_cvDados).getVisibility());
    }

    @Test
    public void contasSalvasListaEsqueceOutraContaEEntra() throws Exception {
        // Two accounts saved in this order give rows in that order followed by the fixed "Usar
        // outra conta" row, so position 2 is that extra row.
        LoginSaved.addLogin(Telas.USUARIO, Telas.SENHA, "");
        LoginSaved.addLogin("GERENTE", "ABC123", "");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Telas.salvar(login, "contas");
        assertEquals(Arrays.asList(Telas.USUARIO, "GERENTE", "Usar outra conta"), linhas(login));

        // Choosing another account swaps the account list for the login form, and Back swaps them
        // back instead of leaving the screen.
        linha(login, 2).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.LoginActivity_cvDados).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.LoginActivity_cvDadosAccounts).getVisibility());
        login.onBackPressed();
        assertEquals(View.VISIBLE, login.findViewById(R.id.LoginActivity_cvDadosAccounts).getVisibility());

        // Deleting GERENTE at position 1 asks for confirmation first; after the positive button
        // both the row and the stored account are gone.
        linha(login, 1).findViewById(R.id.Accounts_Deletar).performClick();
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Deseja realmente esquecer desta conta?", shadowOf(dialogo).getMessage().toString());
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList(Telas.USUARIO, "Usar outra conta"), linhas(login));
        assertEquals(Arrays.asList(Telas.USUARIO), logins(LoginSaved.pop()));

        // Row 0 logs in with the stored password, with nothing typed, and ControleAcesso then
        // holds that user.
        linha(login, 0).performClick();
        MainActivity main = Telas.seguir(login, MainActivity.class);
        esperarVendas(main);
        Telas.salvar(main, "main_conta");
        assertEquals(Telas.USUARIO, ControleAcesso.getInstance().getUsuario().getNome());
    }

    /** Waits until the Vendas summary shows the server's total and its companies. */
    static void esperarVendas(MainActivity main) {
        // Re-checked until the total has a nonzero whole part with two decimals and the company
        // list has exactly three rows; "R$ 291.91" passes while "R$ 0.00" or an empty text does
        // not, and the null check covers the summary not being added yet.
        Telas.esperar(() -> {
            TextView total = main.findViewById(R.id.VendasSinteticoFrag_tvTotalVendas);
            RecyclerView empresas = main.findViewById(R.id.VendasSinteticoFrag_rvItens);
            return total != null && total.getText().toString().matches("R\\$ [1-9][0-9]*\\.[0-9]{2}")
                    && empresas.getAdapter() != null && empresas.getAdapter().getItemCount() == 3;
        });
    }

    /**
     * Keeps only the login names, in list order, so saved accounts can be compared with a plain
     * list.
     */
    static List<String> logins(List<LoginSaved.LoginInfo> contas) {
        List<String> nomes = new ArrayList<>();
        for (LoginSaved.LoginInfo conta : contas) {
            nomes.add(conta.getLogin());
        }
        return nomes;
    }

    /** The texts of the account list's rows. */
    static List<String> linhas(LoginActivity login) {
        // Reads the laid-out child views, not the adapter's items, so only rows currently on
        // screen are returned.
        Telas.esperar(() -> true);
        RecyclerView lista = login.findViewById(R.id.LoginActivity_rvAccounts);
        List<String> textos = new ArrayList<>();
        for (int i = 0; i < lista.getChildCount(); i++) {
            textos.add(((TextView) lista.getChildAt(i).findViewById(R.id.Accounts_Login)).getText().toString());
        }
        return textos;
    }

    private static View linha(LoginActivity login, int posicao) {
        RecyclerView lista = login.findViewById(R.id.LoginActivity_rvAccounts);
        // A row's view holder exists only once the list has laid it out, so the lookup is retried
        // through Telas.esperar before itemView is taken.
        Telas.esperar(() -> lista.findViewHolderForAdapterPosition(posicao) != null);
        return lista.findViewHolderForAdapterPosition(posicao).itemView;
    }
}
