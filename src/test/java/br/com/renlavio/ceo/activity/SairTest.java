/*
 * Logs in, waits for the sales summary, then picks Sair in the side menu. It checks that the app
 * returns to the login screen with the user cleared and the account still saved. A query builder
 * prepared before Sair and executed after it shows that a late request does not bring the user
 * back.
 */
package br.com.renlavio.ceo.activity;


import com.google.android.material.navigation.NavigationView;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.Telas;
import br.com.renlavio.ceo.controller.ControleAcesso;
import br.com.renlavio.ceo.geral.LoginSaved;
import br.com.renlavio.ceo.lib.core.ConsultaLoader;
import br.com.renlavio.ceo.lib.model.consulta.dados.geral.ConsultaGenerica;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SairTest {

    @After
    public void tearDown() throws Exception {
        Telas.novoProcesso();
    }

    @Test
    public void sairVoltaAoLoginEGuardaAsContas() throws Exception {
        MainActivity main = Telas.entrar(Telas.USUARIO, Telas.SENHA);
        LoginTest.esperarVendas(main);
        // a summary's request made with the user before Sair and sent after it
        ConsultaLoader.QueryBuilder antes = ConsultaLoader.getInstance().prepareQueryBuilder(
                new ConsultaGenerica("SELECT 1 AS UM FROM RDB$DATABASE"));

        NavigationView menu = main.findViewById(R.id.nav_view);
        menu.getMenu().performIdentifierAction(R.id.navigation_sair, 0);

        LoginActivity depois = Telas.seguir(main, LoginActivity.class);
        Telas.salvar(depois, "contas_sair");
        assertTrue(main.isFinishing());
        // The stale request runs before the checks below, so they also show that it restored
        // neither the user nor its cache.
        antes.executeQuery();
        assertNull(ControleAcesso.getInstance().getUsuario());
        assertFalse(ControleAcesso.getInstance().hasUsuarioEmCache());
        // The account list now shows the saved account plus the fixed row, and storage still holds
        // just that one account.
        assertEquals(Arrays.asList(Telas.USUARIO, "Usar outra conta"), LoginTest.linhas(depois));
        assertEquals(Arrays.asList(Telas.USUARIO), LoginTest.logins(LoginSaved.pop()));
    }
}
