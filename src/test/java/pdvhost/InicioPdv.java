package pdvhost;

import br.com.renlavio.ceo.Inicio;
import br.com.renlavio.ceo.Telas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start of the point-of-sale program's stand-in (README): its Application and screen under
 * Robolectric. Types two items through the screen's own fields and saves the order, then prints the
 * screen's texts and writes target/inicio-pdv.png. Run with: mvn -o test -Dtest=InicioPdv
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = PdvApplication.class, qualifiers = "w360dp-h640dp-xhdpi")
public class InicioPdv {

    @Test
    public void iniciar() throws Exception {
        // setup() runs the activity through create, start and resume, so its fields and buttons
        // exist in the decor view.
        PdvActivity tela = Robolectric.buildActivity(PdvActivity.class).setup().get();
        // The screen gets product 1 with quantity 2, then product 3 with quantity 1.
        Pdv.digitar(tela, "1", "2");
        Pdv.digitar(tela, "3", "1");
        Pdv.clicar(tela, "Gravar");

        System.out.println("Tela: " + tela.getClass().getName());
        Inicio.imprimirTextos(tela.getWindow().getDecorView());
        Telas.salvar(tela, "../inicio-pdv");
        // This clears the singletons here rather than in an @After, so it is skipped when a step
        // above throws.
        Pdv.novoProcesso();
    }
}
