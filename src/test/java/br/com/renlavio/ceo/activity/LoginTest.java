package br.com.renlavio.ceo.activity;

import android.widget.EditText;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.Telas;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LoginTest {

    @After
    public void tearDown() throws Exception {
        Telas.novoProcesso();
    }

    @Test
    public void loginAbreOResumoDeVendas() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.LoginActivity_edUsuario)).setText(Telas.USUARIO);
        ((EditText) login.findViewById(R.id.LoginActivity_edSenha)).setText(Telas.SENHA);
        Telas.salvar(login, "login");
        login.findViewById(R.id.LoginActivity_btnLogin).performClick();

        MainActivity main = Telas.seguir(login, MainActivity.class);
        Telas.esperar(() -> main.findViewById(R.id.VendasSinteticoFrag_tvTotalVendas) != null);
        Telas.salvar(main, "main");
    }

    @Test
    public void senhaErradaMostraMensagem() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.LoginActivity_edUsuario)).setText(Telas.USUARIO);
        ((EditText) login.findViewById(R.id.LoginActivity_edSenha)).setText("errada");
        login.findViewById(R.id.LoginActivity_btnLogin).performClick();
        Telas.esperar(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Usuário ou senha incorreto.", ShadowToast.getTextOfLatestToast());
    }
}
