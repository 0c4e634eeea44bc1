/*
 * Robolectric tests that press the Caixa button on PdvActivity and drive it through the terminal
 * registration and register-opening dialogs. Each test then checks the server's rows with servidor
 * queries, the local rows with BaseDados lookups and the ids held by ControleCaixa.getConfig().
 * setUp gives every test a new computer name and a new activity, and tearDown deletes that name's
 * terminals from the server. Before the click, terminalNoServidor and caixaAbertoNoServidor can
 * seed a terminal or an open register. Each seed sends the flow down a different branch:
 * registration, opening, or closing a pending register first.
 */
package melbeTec.geral;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.Telas;
import br.com.renlavio.ceo.lib.model.consulta.dados.checkout.ConsultaCheckoutAnalitico;
import br.com.renlavio.ceo.lib.model.consulta.dados.checkout.ConsultaCheckoutBase;

import futura.android.basedados.br.BaseDados;

import melbeTec.view.PDVCaixaFechamentoActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import pdvhost.Pdv;
import pdvhost.PdvActivity;
import pdvhost.PdvApplication;

import static pdvhost.Pdv.dialogCom;
import static pdvhost.Pdv.mensagem;
import static pdvhost.Pdv.retorno;
import static pdvhost.Pdv.servidor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opening a register and registering a terminal from the Caixa button of the point-of-sale
 * stand-in's screen, against the point-of-sale server's stand-in. Each test is a device of its own
 * (a new computer name), and takes its rows off the server at the end, so that the dashboard's
 * sample day stays as CheckoutTest expects it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = PdvApplication.class, qualifiers = "w360dp-h640dp-xhdpi")
public class PDVControleCaixaTest {

    /**
     * Text of the historico column of the opening change's local caixa_item row; the lookup in
     * abrirCaixaComTroco finds the row by it.
     */
    private static final String HISTORICO_TROCO = "TROCO INICIAL";

    /**
     * Every server query filters on this name, so rows of other tests and of the sample data are
     * never counted, and tearDown deletes by it.
     */
    private String mComputador;
    private PdvActivity mTela;

    @Before
    public void setUp() {
        mComputador = Pdv.novoComputador();
        // A new activity per test, so the retorno text and the dialogs of one test never carry
        // over to the next.
        mTela = Robolectric.buildActivity(PdvActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // JUnit 4 runs @After even when an assertion failed, so the terminals are deleted on
        // failing runs as well.
        Pdv.apagarTerminais(mComputador);
        Pdv.novoProcesso();
    }

    @Test
    public void cadastrarTerminal() throws Exception {
        // No terminal exists for this computer name yet, so the click shows the registration
        // dialog instead of the opening.
        Pdv.clicar(mTela, "Caixa");
        Dialog cadastro = dialogCom(R.id.DialogTerminalCadastro_edCodTerminal);
        EditText codigo = cadastro.findViewById(R.id.DialogTerminalCadastro_edCodTerminal);
        // the local suggestion (1, the device has no terminal) gives way to one free on the server
        Telas.esperar(() -> !codigo.getText().toString().equals("1"));
        String sugerido = codigo.getText().toString();
        // The suggested code must match no TERMINAL row of company 1; parseInt also fails the test
        // if the field holds anything but a number.
        assertEquals(0, servidor("SELECT ID FROM TERMINAL WHERE FK_EMPRESA = 1 AND COD_TERMINAL = " + Integer.parseInt(sugerido)).length());
        Telas.salvar(cadastro.getWindow().getDecorView(), "pdv_terminal_cadastro");

        // Confirming sends the terminal to the server; the opening dialog is found before the
        // registration dialog is checked, so by then it has been dismissed.
        cadastro.findViewById(R.id.dialog_terminal_cadastro_confirmar_button).performClick();
        Dialog abertura = dialogCom(R.id.DialogCaixaAbertura_edTrocoInicial);
        assertFalse(cadastro.isShowing());
        // Exactly one server row for this computer name, carrying the suggested code, company 1
        // and status 0.
        JSONArray terminal = servidor("SELECT ID, COD_TERMINAL, FK_EMPRESA, STATUS FROM TERMINAL WHERE NOME_COMPUTADOR = '" + mComputador + "'");
        assertEquals(1, terminal.length());
        // get(...).toString() compares as text, so the check holds whether the JSON value arrived
        // as a number or a string.
        assertEquals(sugerido, terminal.getJSONObject(0).get("cod_terminal").toString());
        assertEquals(1, terminal.getJSONObject(0).getInt("fk_empresa"));
        assertEquals(0, terminal.getJSONObject(0).getInt("status"));
        // the local terminal took the server's id, and the flow went on to the opening
        assertEquals(terminal.getJSONObject(0).getInt("id"), ControleCaixa.getConfig().getTerminalId());
        assertEquals(sugerido, texto(abertura, R.id.DialogCaixaAbertura_tvCodTerminal));

        // Cancelling the opening reports onErro to the listener, with the cancel message.
        abertura.findViewById(R.id.dialog_caixa_abertura_cancelar_button).performClick();
        assertEquals("Retorno: Caixa: onErro: Operação cancelada pelo usuário.", retorno(mTela));

        // the next run knows the terminal: straight to the opening
        Pdv.clicar(mTela, "Caixa");
        // Only a new opening dialog is accepted, not the one cancelled above, and the count check
        // after it shows no second terminal was registered.
        Dialog outra = dialogCom(R.id.DialogCaixaAbertura_edTrocoInicial);
        assertNotEquals(abertura, outra);
        assertEquals(1, servidor("SELECT ID FROM TERMINAL WHERE NOME_COMPUTADOR = '" + mComputador + "'").length());
    }

    @Test
    public void abrirCaixaComTroco() throws Exception {
        // Seeding the terminal makes the Caixa click skip registration and open the opening
        // dialog.
        int codigo = terminalNoServidor();
        Pdv.clicar(mTela, "Caixa");
        Dialog abertura = dialogCom(R.id.DialogCaixaAbertura_edTrocoInicial);
        // The header shows the company, the signed-in user and this terminal's code.
        assertEquals("LOJA CENTRO", texto(abertura, R.id.DialogCaixaAbertura_tvEmpresa));
        assertEquals("CAIXA 1", texto(abertura, R.id.DialogCaixaAbertura_tvUsuario));
        assertEquals(String.valueOf(codigo), texto(abertura, R.id.DialogCaixaAbertura_tvCodTerminal));
        ((EditText) abertura.findViewById(R.id.DialogCaixaAbertura_edTrocoInicial)).setText("50,00");
        Telas.salvar(abertura.getWindow().getDecorView(), "pdv_caixa_abertura");

        abertura.findViewById(R.id.dialog_caixa_abertura_confirmar_button).performClick();
        Telas.esperar(() -> retorno(mTela).equals("Retorno: Caixa: onSucesso"));
        // The LEFT JOIN keeps a register with no items as one row with a null valor, so one row
        // means one register with at most one item.
        JSONArray caixa = servidor("SELECT C.ID, C.FK_EMPRESA, C.FK_ABERTURA_USUARIO, C.FK_FECHAMENTO_USUARIO, I.VALOR, I.ENTRADA_SAIDA"
                + " FROM CAIXA C JOIN TERMINAL T ON T.ID = C.FK_TERMINAL LEFT JOIN CAIXA_ITEM I ON I.FK_CAIXA = C.ID"
                + " WHERE T.NOME_COMPUTADOR = '" + mComputador + "'");
        assertEquals(1, caixa.length());
        JSONObject linha = caixa.getJSONObject(0);
        assertEquals(1, linha.getInt("fk_empresa"));
        assertEquals(PdvApplication.USUARIO, linha.getInt("fk_abertura_usuario"));
        // A null closing user means the register is still open.
        assertTrue(linha.isNull("fk_fechamento_usuario"));
        assertEquals(50.0, linha.getDouble("valor"), 0.001);
        assertEquals(0, linha.getInt("entrada_saida"));
        // the local register and its opening change took the server's id, and nothing is left to send
        assertEquals(linha.getInt("id"), ControleCaixa.getConfig().getCaixaId());
        // Finds the local caixa_item whose historico is the opening text and reads its fk_caixa,
        // which must equal the server's register id.
        assertEquals(linha.getString("id"), BaseDados.getInstance().getLoockup(HISTORICO_TROCO, "caixa_item", "historico", "fk_caixa", ""));
        // No row of the local change table names the caixa table, so nothing of the register waits
        // to be sent.
        assertEquals("", BaseDados.getInstance().getLoockup("caixa", "change", "table_name", "_id", ""));

        // the dashboard's Checkout lists it as an open register of Loja Centro, opened by the same user
        ConsultaCheckoutAnalitico checkout = new ConsultaCheckoutAnalitico();
        // The dashboard query is filtered to company 1, today only and open registers, and its
        // first SQL statement is run directly on the server.
        checkout.setEmpresaId(1);
        checkout.setDataIni(new Date());
        checkout.setDataFim(new Date());
        checkout.setCaixaStatus(ConsultaCheckoutBase.CaixaStatus.ABERTO);
        JSONArray abertos = servidor(checkout.getSQL()[0]);
        boolean listado = false;
        // The sample day can hold other open registers, so the loop looks for this one by id, and
        // listado proves it was found.
        for (int i = 0; i < abertos.length(); i++) {
            JSONObject aberto = abertos.getJSONObject(i);
            if (aberto.getInt("id") == linha.getInt("id")) {
                listado = true;
                assertEquals("Loja Centro", aberto.getString("empresa_fantasia"));
                assertEquals("CAIXA 1", aberto.getString("usuario_abertura"));
                assertEquals(ConsultaCheckoutBase.CaixaStatus.ABERTO.ordinal(), aberto.getInt("status"));
                assertEquals(codigo, aberto.getInt("cod_terminal"));
            }
        }
        assertTrue(listado);

        // the next run finds it open and asks nothing
        mTela.mostrarRetorno("-");
        // If the latest dialog is still the same after the click, the second run showed no dialog.
        Dialog ultimo = ShadowDialog.getLatestDialog();
        Pdv.clicar(mTela, "Caixa");
        Telas.esperar(() -> retorno(mTela).equals("Retorno: Caixa: onSucesso"));
        assertEquals(ultimo, ShadowDialog.getLatestDialog());
    }

    @Test
    public void codigoDeOutroTerminal() throws Exception {
        Pdv.clicar(mTela, "Caixa");
        Dialog cadastro = dialogCom(R.id.DialogTerminalCadastro_edCodTerminal);
        EditText codigo = cadastro.findViewById(R.id.DialogTerminalCadastro_edCodTerminal);
        // The server's suggestion arrives later and replaces the local 1. Waiting for it first
        // keeps it from overwriting the 1 typed next.
        Telas.esperar(() -> !codigo.getText().toString().equals("1"));
        codigo.setText("1");   // Loja Centro's terminal 1 on the server
        cadastro.findViewById(R.id.dialog_terminal_cadastro_confirmar_button).performClick();

        // The refusal keeps the dialog open and writes the terminal neither to the server nor to
        // the local terminal table.
        assertEquals("Este código já pertence a outro terminal desta empresa.", mensagem());
        assertTrue(cadastro.isShowing());
        assertEquals(0, servidor("SELECT ID FROM TERMINAL WHERE NOME_COMPUTADOR = '" + mComputador + "'").length());
        assertEquals("", BaseDados.getInstance().getLoockup(mComputador, "terminal", "nome_computador", "_id", ""));
    }

    @Test
    public void cancelarCadastroDoTerminal() throws Exception {
        Pdv.clicar(mTela, "Caixa");
        Dialog cadastro = dialogCom(R.id.DialogTerminalCadastro_edCodTerminal);
        // The cancel is pressed only after the server's suggestion has arrived.
        Telas.esperar(() -> !texto(cadastro, R.id.DialogTerminalCadastro_edCodTerminal).equals("1"));
        cadastro.findViewById(R.id.dialog_terminal_cadastro_cancelar_button).performClick();

        // the listener hears of the cancel, and the flow starts over: the terminal is asked again
        assertEquals("Retorno: Caixa: onErro: Operação cancelada pelo usuário.", retorno(mTela));
        // Cancelling starts the flow over with a new registration dialog, whose suggestion again
        // comes from the server.
        Dialog novamente = dialogCom(R.id.DialogTerminalCadastro_edCodTerminal);
        assertNotEquals(cadastro, novamente);
        assertFalse(cadastro.isShowing());
        Telas.esperar(() -> !texto(novamente, R.id.DialogTerminalCadastro_edCodTerminal).equals("1"));
    }

    @Test
    public void trocoInicialNegativo() throws Exception {
        terminalNoServidor();
        Pdv.clicar(mTela, "Caixa");
        Dialog abertura = dialogCom(R.id.DialogCaixaAbertura_edTrocoInicial);
        ((EditText) abertura.findViewById(R.id.DialogCaixaAbertura_edTrocoInicial)).setText("-5");
        abertura.findViewById(R.id.dialog_caixa_abertura_confirmar_button).performClick();

        assertEquals("O troco inicial não pode ser menor que zero.", mensagem());
        assertTrue(abertura.isShowing());
        // A caixa id of 0 in the config and no server row mean no register was opened.
        assertEquals(0, ControleCaixa.getConfig().getCaixaId());
        assertEquals(0, servidor("SELECT C.ID FROM CAIXA C JOIN TERMINAL T ON T.ID = C.FK_TERMINAL WHERE T.NOME_COMPUTADOR = '" + mComputador + "'").length());
    }

    @Test
    public void caixaDeOutroDiaEFechadoAntesDaAbertura() throws Exception {
        // The register is seeded as opened one day before the current time by the signed-in user,
        // with matching local rows.
        int caixa = caixaAbertoNoServidor(terminalNoServidor(), PdvApplication.USUARIO, "DATEADD(-1 DAY TO CURRENT_TIMESTAMP)");
        Pdv.clicar(mTela, "Caixa");
        // The flow warns about the register from another day, and the positive button goes on to
        // the closing screen.
        assertTrue(mensagem().startsWith("O caixa aberto em "));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The closing screen shows who opened the register; Fechar closes it and finishes the
        // activity.
        PDVCaixaFechamentoActivity fechamento = fechamento();
        assertEquals("CAIXA 1", ((TextView) fechamento.findViewById(R.id.CaixaFechamento_tvUsuario)).getText().toString());
        Telas.salvar(fechamento, "pdv_caixa_fechamento");
        fechamento.findViewById(R.id.CaixaFechamento_btnFechar).performClick();
        Telas.esperar(fechamento::isFinishing);
        JSONObject fechado = servidor("SELECT FK_FECHAMENTO_USUARIO, FECHAMENTO_DATA_HORA FROM CAIXA WHERE ID = " + caixa).getJSONObject(0);
        // Closing records the signed-in user and a closing time on the server row.
        assertEquals(PdvApplication.USUARIO, fechado.getInt("fk_fechamento_usuario"));
        assertFalse(fechado.isNull("fechamento_data_hora"));

        // the pending register closed, today's opens
        Dialog abertura = dialogCom(R.id.DialogCaixaAbertura_edTrocoInicial);
        ((EditText) abertura.findViewById(R.id.DialogCaixaAbertura_edTrocoInicial)).setText("20");
        abertura.findViewById(R.id.dialog_caixa_abertura_confirmar_button).performClick();
        Telas.esperar(() -> retorno(mTela).equals("Retorno: Caixa: onSucesso"));
        // Only registers without a closing user count, so the one left must be today's, and its id
        // is the one held in the config.
        JSONArray abertos = servidor("SELECT C.ID FROM CAIXA C JOIN TERMINAL T ON T.ID = C.FK_TERMINAL"
                + " WHERE T.NOME_COMPUTADOR = '" + mComputador + "' AND C.FK_FECHAMENTO_USUARIO IS NULL");
        assertEquals(1, abertos.length());
        assertEquals(abertos.getJSONObject(0).getInt("id"), ControleCaixa.getConfig().getCaixaId());
    }

    @Test
    public void caixaDeOutroUsuario() throws Exception {
        // The register is seeded as opened now by user 2, not by the signed-in user.
        int caixa = caixaAbertoNoServidor(terminalNoServidor(), 2, "CURRENT_TIMESTAMP");
        Pdv.clicar(mTela, "Caixa");
        assertTrue(mensagem(), mensagem().startsWith("O caixa deste terminal foi aberto por CAIXA 2 em "));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // the closing screen shows the other user's register; leaving it closes nothing
        PDVCaixaFechamentoActivity fechamento = fechamento();
        assertEquals("CAIXA 2", ((TextView) fechamento.findViewById(R.id.CaixaFechamento_tvUsuario)).getText().toString());
        // Cancelling the closing screen reports onErro. The other user's register stays open on
        // the server, and its id is kept in the config from the local copy.
        fechamento.findViewById(R.id.CaixaFechamento_btnCancelar).performClick();
        assertEquals("Retorno: Caixa: onErro: Operação cancelada pelo usuário.", retorno(mTela));
        assertTrue(servidor("SELECT FK_FECHAMENTO_USUARIO FROM CAIXA WHERE ID = " + caixa).getJSONObject(0).isNull("fk_fechamento_usuario"));
        assertEquals(caixa, ControleCaixa.getConfig().getCaixaId());
    }

    // ----- helpers -----

    /** A terminal of company 1 with a free code, registered on the server for this device's name; its code. */
    private int terminalNoServidor() throws Exception {
        servidor("INSERT INTO TERMINAL (ID, COD_TERMINAL, FK_EMPRESA, NOME_COMPUTADOR, STATUS)"
                + " SELECT NEXT VALUE FOR GEN_TERMINAL_ID, MAX(COD_TERMINAL) + 1, 1, '" + mComputador + "', 0 FROM TERMINAL WHERE FK_EMPRESA = 1");
        return servidor("SELECT COD_TERMINAL FROM TERMINAL WHERE NOME_COMPUTADOR = '" + mComputador + "'").getJSONObject(0).getInt("cod_terminal");
    }

    /**
     * A register open on the server on this device's terminal, opened by the user at that time, and
     * the copy this device keeps of it (as the opening's send left it); its id.
     */
    private int caixaAbertoNoServidor(int pCodTerminal, int pUsuario, String pAbertura) throws Exception {
        String terminal = "SELECT ID FROM TERMINAL WHERE NOME_COMPUTADOR = '" + mComputador + "'";
        servidor("INSERT INTO CAIXA (ID, FK_EMPRESA, FK_TERMINAL, FK_ABERTURA_USUARIO, ABERTURA_DATA_HORA)"
                + " SELECT NEXT VALUE FOR GEN_CAIXA_ID, 1, ID, " + pUsuario + ", " + pAbertura + " FROM TERMINAL WHERE NOME_COMPUTADOR = '" + mComputador + "'");
        JSONObject caixa = servidor("SELECT C.ID, C.FK_TERMINAL, C.ABERTURA_DATA_HORA FROM CAIXA C WHERE C.FK_TERMINAL IN (" + terminal + ")").getJSONObject(0);
        BaseDados baseDados = BaseDados.getInstance();
        baseDados.setReplicacao(false);
        ContentValues terminalLocal = new ContentValues();
        terminalLocal.put("_id", caixa.getInt("fk_terminal"));
        terminalLocal.put("fk_empresa", 1);
        terminalLocal.put("cod_terminal", pCodTerminal);
        terminalLocal.put("nome_computador", mComputador);
        terminalLocal.put("status", 0);
        baseDados.insert("terminal", terminalLocal);
        ContentValues caixaLocal = new ContentValues();
        caixaLocal.put("_id", caixa.getInt("id"));
        caixaLocal.put("fk_empresa", 1);
        caixaLocal.put("fk_terminal", caixa.getInt("fk_terminal"));
        caixaLocal.put("fk_abertura_usuario", pUsuario);
        // The opening time is copied as the server returned it, so the local copy matches the
        // server row.
        caixaLocal.put("abertura_data_hora", caixa.getString("abertura_data_hora"));
        baseDados.insert("caixa", caixaLocal);
        baseDados.setReplicacao(true);
        return caixa.getInt("id");
    }

    /** The closing screen the flow starts, built. */
    private PDVCaixaFechamentoActivity fechamento() {
        Telas.esperar(() -> Telas.proxima(mTela) != null);
        Intent intent = shadowOf(mTela).getNextStartedActivity();
        assertEquals(PDVCaixaFechamentoActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PDVCaixaFechamentoActivity.class, intent).setup().get();
    }

    /**
     * Reads a TextView's text inside a dialog; the cast fails if the id belongs to another kind of
     * view.
     */
    private static String texto(Dialog pDialog, int pViewId) {
        return ((TextView) pDialog.findViewById(pViewId)).getText().toString();
    }

}
