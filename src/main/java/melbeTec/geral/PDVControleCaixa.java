/*
 * Specializes the cash-register control flow for point-of-sale terminals. The static entry point
 * reports success at once unless order settlement is enabled and its type is one of the two PDV
 * cash-control kinds. Otherwise it locks screen orientation and runs the inherited flow. When a
 * terminal must be registered, it first queries for an active terminal that matches this device's
 * computer name. A usable record is saved as a Terminal and the flow continues, while no match
 * falls back to a dialog where the user types a terminal code, which is then looked up. Closing
 * the register leads to a new opening when the register was pending, or to final success.
 */
package melbeTec.geral;

import android.app.Activity;
import android.text.TextUtils;

import br.com.syrotix.genericmodel.R;

import futura.android.application.br.ExceptionRes;
import futura.android.geral.Tipos;

import melbeTec.dialog.TerminalCadastroDialog;
import melbeTec.model.geral.Parametros;
import melbeTec.model.geral.Terminal;
import melbeTec.replicador.consulta.TerminalConsultaServidor;
import melbeTec.replicador.core.ReplicadorSincronoRunnable;
import melbeTec.utils.GenericUtils;
import melbeTec.view.CaixaFechamentoActivity;
import melbeTec.view.PDVCaixaFechamentoActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class PDVControleCaixa extends ControleCaixa {

    /**
     * Status value sent as the filter when looking up the active terminal for this device's
     * computer name.
     */
    private static final int TERMINAL_STATUS_ATIVO = 0;

    protected PDVControleCaixa(Activity activity, Listener listener) throws Exception {
        super(activity, listener);

    }

    public static void execute(Activity activity, Listener listener){
        try {
            if(!Parametros.getInstace().getPedidoBaixaUtiliza()){
                onSucesso(activity, listener);
                return;
            }

            // Any settlement type other than the plain or multi-day PDV cash control skips the
            // flow and counts as success.
            if(Parametros.getInstace().getTipoPedidoBaixa() != Tipos.PedidoBaixaTipo.PDV_CONTROLE_CAIXA &&
                    Parametros.getInstace().getTipoPedidoBaixa() != Tipos.PedidoBaixaTipo.PDV_CONTROLE_CAIXA_MULTIDIAS){
                onSucesso(activity, listener);
                return;
            }

            GenericUtils.lockOrientationChange(activity);

            PDVControleCaixa rPDVControleCaixa = new PDVControleCaixa(activity, listener);
            rPDVControleCaixa.executeControleCaixa();

        }catch (Exception ex){
            // Failures in reading parameters or building the controller go to the static error
            // callback instead of propagating to the caller.
            onErro(activity, listener, ex);
        }
    }

    private void continuarFluxo() throws Exception {
        /*
        Ordem:
        -Se existir caixa pendente, exibe caixa pendente
        -Se nao existir caixa em aberto, valida a data e exibe caixa abertura
        -Se existir caixa em aberto, valida o usuario da abertura
        */

        if(existeCaixaPendente()){
            exibirCaixaPendente();
        }else if(!existeCaixaEmAberto()) {
            // The opening date is checked only when no register is open, right before the opening
            // screen is shown.
            validarDataAbertura();
            exibirCaixaAbertura();
        }else{
            validarUsuarioAbertura();
        }
    }

    @Override
    protected void consultarTerminal(final int pCodTerminal) {
        final TerminalConsultaServidor consulta = new TerminalConsultaServidor();
        consulta.setEmpresaId(mEmpresaId);
        consulta.setCodTerminal(pCodTerminal);
        consulta.setActivity(mActivity);
        consulta.setOnFinalizada(new ReplicadorSincronoRunnable.ReplicacaoFinalizada() {
            @Override
            public void OnSucesso() {
                try {
                    ArrayList<HashMap<String, String>> resultado = consulta.getResultado();

                    // A non-empty result means the typed terminal code already exists. An empty or
                    // null result sends that code on to registration.
                    if(resultado != null && resultado.size() != 0){
                        exibirTerminalExistente();
                    }else{
                        enviarCadastroTerminal(pCodTerminal);
                    }

                }catch (Exception ex){
                    onErro(ex);
                }
            }

            @Override
            public void OnErro(String mensagem) {
                onErro(new Exception(mensagem));
            }
        });
        consulta.consultar();
    }

    @Override
    protected void exibirTerminalCadastro() throws Exception {
        // Registration first tries an automatic match by computer name. The manual dialog appears
        // only when that lookup yields nothing usable.
        consultarTerminalAtivoEquipamento();
    }

    private void consultarTerminalAtivoEquipamento() {
        final TerminalConsultaServidor consulta = new TerminalConsultaServidor();
        consulta.setEmpresaId(mEmpresaId);
        consulta.setStatus(TERMINAL_STATUS_ATIVO);
        consulta.setNomeComputador(getNomeComputadorTerminal());
        consulta.setActivity(mActivity);
        consulta.setOnFinalizada(new ReplicadorSincronoRunnable.ReplicacaoFinalizada() {
            @Override
            public void OnSucesso() {
                try {
                    // True means a Terminal was saved and its id set, so the flow resumes. False
                    // means the lookup gave nothing usable, so the user enters the code by hand.
                    if(salvarTerminalAtivoServidor(consulta.getResultado())){
                        continuarFluxo();
                    }else{
                        exibirTerminalCadastroManual();
                    }
                }catch (Exception ex){
                    onErro(ex);
                }
            }

            @Override
            public void OnErro(String mensagem) {
                onErro(new Exception(mensagem));
            }
        });
        consulta.consultar();
    }

    private void exibirTerminalCadastroManual() throws Exception {
        TerminalCadastroDialog.show(mActivity, new TerminalCadastroDialog.Listener() {
            @Override
            public void onGetCodTerminal(int codTerminal) {
                consultarTerminal(codTerminal);
            }

            @Override
            public void onCancel() {
                // Cancelling reports an error and then restarts executeControleCaixa, so the whole
                // check runs again from the beginning.
                onErro(new ExceptionRes(R.string.operacao_cancelada_usuario));
                try {
                    executeControleCaixa();
                }catch (Exception rEx){
                    onErro(rEx);
                }
            }
        });
    }

    //true para salvou, false se nao deu pra salvar
    private boolean salvarTerminalAtivoServidor(ArrayList<HashMap<String, String>> registros) throws Exception {
        if(registros == null || registros.size() == 0){
            return false;
        }

        // Only the first returned row is used. Any further rows are ignored.
        HashMap<String, String> resultado = registros.get(0);

        final int rId = getIntegerResultado(resultado, "ID");
        final int rCodTerminal = getIntegerResultado(resultado, "COD_TERMINAL");

        // A zero here means the field was missing, empty, "NULL" or zero. For example,
        // {"ID":"5","COD_TERMINAL":"NULL"} gives a code of 0 and returns false.
        if(rId == 0 || rCodTerminal == 0){
            return false;
        }

        int rFkEmpresa = getIntegerResultado(resultado, "FK_EMPRESA");

        String rNomeComputador = getStringResultado(resultado, "NOME_COMPUTADOR");
        if(TextUtils.isEmpty(rNomeComputador)){
            rNomeComputador = getNomeComputadorTerminal();
        }

        Terminal rTerminal = new Terminal();
        rTerminal.Novo();
        rTerminal.setId(rId);
        // If the row has no company, the terminal is stored under the current company id
        // mEmpresaId.
        rTerminal.setFk_empresaInteger(rFkEmpresa == 0 ? mEmpresaId : rFkEmpresa);
        rTerminal.setCodTerminal(rCodTerminal);
        rTerminal.setNomeComputador(rNomeComputador);
        rTerminal.Save(false, false);

        // The terminal id is recorded only after Save returns, so a failed save throws before the
        // id is set.
        setTerminalId(rId);

        return true;
    }

    private int getIntegerResultado(HashMap<String, String> resultado, String chave){
        String rRes = getStringResultado(resultado, chave);
        if(TextUtils.isEmpty(rRes)){
            return 0;
        }else{
            // The text is already trimmed, so " 7 " parses to 7. Non-numeric text such as "12a"
            // throws NumberFormatException, which callers catch and route to onErro.
            return Integer.parseInt(rRes);
        }
    }

    private String getStringResultado(HashMap<String, String> resultado, String chave){
        if(resultado == null){
            return null;
        }

        String rRes = resultado.get(chave);
        // The literal text "NULL", in any letter case, is treated the same as an absent key.
        if(rRes == null || rRes.equalsIgnoreCase("NULL")){
            return null;
        }else{
            return rRes.trim();
        }
    }

    @Override
    protected void exibirCaixaFechamento() {
        PDVCaixaFechamentoActivity.execute(mActivity, new CaixaFechamentoActivity.Listener() {
            @Override
            public void onSucesso() {
                try{
                    // After a pending register is closed, a new register must be opened. A normal
                    // close ends the flow successfully.
                    if(mCaixaPendente){
                        exibirCaixaAbertura();
                    }else{
                        PDVControleCaixa.this.onSucesso();
                    }
                }catch (Exception ex){
                    onErro(ex);
                }
            }

            @Override
            public void onErro(Exception ex) {
                // The outer class is named explicitly because this listener's own onErro would
                // otherwise call itself.
                PDVControleCaixa.this.onErro(ex);
            }
        });
    }
}
