/*
 * Starts a local HTTP server on a port the system picks, records each request's X-AUTH-TOKEN
 * header and body, and answers with a status and body each test can change. setUp then points the
 * shared ConsultaLoader singleton at that server. The tests check the token and JSON body the
 * loader sends, how it turns a row into a Registro, that its cache answers a repeat load until
 * reset, and the message it throws for each kind of failed answer. The loader outlives each test,
 * so setUp and tearDown both reset it, and tearDown turns the cache off again.
 */
package br.com.renlavio.ceo.lib;

import br.com.renlavio.ceo.lib.core.ConsultaLoader;
import br.com.renlavio.ceo.lib.model.Usuario;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.dados.empresas.ConsultaEmpresas;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

/** The request ConsultaLoader sends, how it reads the answer and its errors, and its cache. */
public class ConsultaLoaderTest {

    private HttpServer mServidor;
    /**
     * One entry per request: the token and the body joined by a single space, so split(" ", 2)
     * gets both back as long as the token holds no space.
     */
    private final List<String> mPedidos = new ArrayList<>();
    private int mStatus = 200;
    /**
     * Default answer: one statement result holding one row, whose "vazio" value is JSON null.
     */
    private String mResposta = "{\"result\":[[{\"id\":1,\"fantasia\":\"Loja\",\"vazio\":null}]]}";
    private final ConsultaLoader mLoader = ConsultaLoader.getInstance();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; it is read back from getAddress when the
        // loader's server is set.
        mServidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServidor.createContext("/ws/consulta", ex -> {
            mPedidos.add(ex.getRequestHeaders().getFirst("X-AUTH-TOKEN") + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] b = mResposta.getBytes(StandardCharsets.UTF_8);
            // The length passed is the UTF-8 byte count, which differs from the character count
            // once the body holds accented text.
            ex.sendResponseHeaders(mStatus, b.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(b);
            }
        });
        mServidor.start();
        // The server base ends in /ws and the method is "consulta", which lines up with the
        // context path registered above.
        mLoader.setServer("http://127.0.0.1:" + mServidor.getAddress().getPort() + "/ws");
        mLoader.setMethod("consulta");
        mLoader.reset();
    }

    @After
    public void tearDown() {
        mServidor.stop(0);
        mLoader.setCacheEnabled(false);
        mLoader.reset();
    }

    @Test
    public void enviaOsSqlComOTokenELeOsRegistros() throws Exception {
        ConsultaEmpresas consulta = new ConsultaEmpresas();
        ConsultaResult.Registro reg = mLoader.loadConsulta(consulta, "DEMO", "1234").getDados().getRegistros().getRegistro();

        String[] pedido = mPedidos.get(0).split(" ", 2);
        // User and password are joined by a colon: "DEMO" and "1234" give "DEMO:1234".
        assertEquals("DEMO:1234", pedido[0]);
        assertEquals(consulta.getSQL()[0], new JSONObject(pedido[1]).getJSONArray("consulta").getString(0));
        assertEquals(1, reg.get("id"));
        assertEquals("Loja", reg.get("fantasia"));
        // A column whose JSON value is null leaves no key in the Registro.
        assertFalse(reg.containsKey("vazio"));
    }

    @Test
    public void cacheRespondeSemNovoPedidoAteOReset() throws Exception {
        mLoader.setCacheEnabled(true);
        Usuario usuario = new Usuario("DEMO", "1234");
        mLoader.loadConsulta(new ConsultaEmpresas(), usuario);
        // A new, separate ConsultaEmpresas still finds the cached result, so the cache lookup does
        // not depend on the instance.
        assertEquals(1, mLoader.prepareQueryBuilder(new ConsultaEmpresas(), usuario).getCachedResult().getDados().getRegistros().size());
        mLoader.loadConsulta(new ConsultaEmpresas(), usuario);
        assertEquals(1, mPedidos.size());

        mLoader.reset();
        mLoader.loadConsulta(new ConsultaEmpresas(), usuario);
        assertEquals(2, mPedidos.size());
    }

    @Test
    public void erros() {
        mStatus = 403;
        // A 403 gives a fixed message with no status prefix; the other failures below start with
        // the status and a colon.
        assertErro("Usuário ou senha incorreto.");
        mStatus = 500;
        mResposta = "Column unknown X";
        assertErro("500: Column unknown X");
        mStatus = 200;
        mResposta = "<html>";
        // A 200 whose body is not JSON still fails, and the message ends with the body it got.
        assertErro("200: JSON inválido. <html>");
    }

    private void assertErro(String mensagem) {
        try {
            mLoader.loadConsulta(new ConsultaEmpresas(), "DEMO", "x");
            // fail() throws an AssertionError, which is not an Exception, so it passes the catch
            // below and fails the test.
            fail();
        } catch (Exception e) {
            assertEquals(mensagem, e.getMessage());
        }
    }
}
