/*
 * Settles an order (pedido) by running a chain of steps: validation, sending local changes to the
 * server, reloading the order from the server, taking payment, showing any generated account and
 * showing a server warning. The public entry points check the configuration first. They then
 * choose the step order from the order id and whether it has pending changes, and link one
 * PedidoTask per step so each step starts the next only when it finishes, often from a dialog or
 * replication callback. All steps share one PedidoLookup, which is reloaded in place whenever the
 * server assigns a new id. They also share one ControleReplicacaoBaixarPedido that collects
 * payment data and whose JSON output later steps read. A run ends in Listener.onSucesso or reports
 * the failure through Listener.onErro without starting later steps, except in the PDV flow, where
 * send or refresh failures are logged and the chain skips ahead to payment.
 */
package melbeTec.geral;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.util.Log;

import br.com.syrotix.genericmodel.R;
import br.com.syrotix.lib.tipo.TiposCadastro;
import br.com.syrotix.lib.tipo.TiposComum;

import com.embarcadero.javaandroid.TJSONArray;
import com.embarcadero.javaandroid.TJSONObject;
import com.embarcadero.javaandroid.TJSONPair;
import com.embarcadero.javaandroid.TJSONString;
import com.embarcadero.javaandroid.TJSONValue;

import futura.android.application.br.ExceptionRes;
import futura.android.basedados.br.BaseDados;
import futura.android.geral.Tipos;
import futura.android.mensage.br.MensagemView;
import futura.android.replicador.br.base.ReplicadorBaseCmd;
import futura.android.replicador.br.controle.ReplicadorLogEnvio;
import futura.android.util.br.Formatadores;

import melbeTec.controleacesso.ControleAcesso;
import melbeTec.controleacesso.ModuloAcesso;
import melbeTec.dialog.CobrancaTipoDialog;
import melbeTec.dialog.ContaCorrenteDialog;
import melbeTec.dialog.ContaDialog;
import melbeTec.model.geral.Parametros;
import melbeTec.model.geral.ParametrosTipos;
import melbeTec.model.pedido.Pagamento;
import melbeTec.model.pedido.PedidoLookup;
import melbeTec.parcelable.PagamentoParcelable;
import melbeTec.replicador.controle.ControleReplicacaoBaixarPedido;
import melbeTec.replicador.controle.ControleReplicacaoEnvioRegistro;
import melbeTec.replicador.controle.ControleReplicacaoPedido;
import melbeTec.replicador.core.ReplicadorSincronoRunnable;
import melbeTec.valepresente.ValePresenteItemParcelable;
import melbeTec.valepresente.ValePresentePagamentoParcelable;
import melbeTec.view.PDVPedidoVendaPagamentoView;
import melbeTec.view.PedidoVendaPagamentoView;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Holds no per-run state; everything for one run lives in the PedidoTask chain built by
 * executePedidoTasks.
 */
public class PedidoBaixa {

    /**
     * onSucesso receives the id that executeBaixa stamped on the baixa command, which may be a
     * server-assigned id. afterValidarPedido and afterAtualizarPedido are called after the next
     * step has already started, and exceptions they throw are only logged.
     * onGetTiposPagamentoNaoSuportados is read each time a payment view opens.
     */
    public interface Listener{

        void onSucesso(int pedidoId);
        void onErro(Exception ex);
        void afterValidarPedido();
        void afterAtualizarPedido();
        ArrayList<TiposComum.TipoPgto> onGetTiposPagamentoNaoSuportados();

    }

    /**
     * The order of the varargs passed to executePedidoTasks is the execution order. ENVIAR and
     * ATUALIZAR are the sync steps that the PDV error path may skip.
     */
    private enum PedidoTaskTipo{
        VALIDAR,
        ENVIAR,
        ATUALIZAR,
        BAIXAR,
        EXIBIR_CONTAS,
        EXIBIR_AVISO
    }

    /**
     * Throws before any step runs if validarConfig rejects the user, device setting, permission or
     * cash setup. For a positive id only the id is set on a fresh PedidoLookup, and ATUALIZAR
     * reloads the full record before VALIDAR, so validation sees refreshed data. A zero or
     * negative id is loaded locally first so that VALIDAR can run before anything is sent.
     */
    public static void execute(Activity pActivity, int pPedidoId, ModuloAcesso pModuloAcesso, Listener pListener) throws Exception{

        validarConfig(pModuloAcesso);

        if(pPedidoId > 0){

            PedidoLookup mPedido = new PedidoLookup();
            mPedido.setId(pPedidoId);

            // Pending local changes (see isPedidoPendente) are sent before the refresh; with none
            // pending, the chain starts with the refresh.
            if(isPedidoPendente(mPedido)){
                executePedidoTasks(pActivity,mPedido,false,pListener,PedidoTaskTipo.ENVIAR,PedidoTaskTipo.ATUALIZAR,PedidoTaskTipo.VALIDAR,PedidoTaskTipo.BAIXAR,PedidoTaskTipo.EXIBIR_CONTAS,PedidoTaskTipo.EXIBIR_AVISO);
            }else{
                executePedidoTasks(pActivity,mPedido,false,pListener,PedidoTaskTipo.ATUALIZAR,PedidoTaskTipo.VALIDAR,PedidoTaskTipo.BAIXAR,PedidoTaskTipo.EXIBIR_CONTAS,PedidoTaskTipo.EXIBIR_AVISO);
            }

        }else{
            // VALIDAR runs on the locally loaded record before ENVIAR, so a failed validation ends
            // the run before anything is sent.
            executePedidoTasks(pActivity,PedidoLookup.loadPedido(pPedidoId),false,pListener,PedidoTaskTipo.VALIDAR,PedidoTaskTipo.ENVIAR,PedidoTaskTipo.ATUALIZAR,PedidoTaskTipo.BAIXAR,PedidoTaskTipo.EXIBIR_CONTAS,PedidoTaskTipo.EXIBIR_AVISO);
        }


    }

    /**
     * Uses the same step orders as execute, but each step runs through runPDV, BAIXAR opens the
     * PDV payment view, and send or refresh failures do not abort the run. The order is always
     * loaded up front because enviarPedidoAntesPagamentoPDV needs its company.
     */
    public static void executePDV(Activity pActivity, int pPedidoId, ModuloAcesso pModuloAcesso, Listener pListener) throws Exception{

        validarConfig(pModuloAcesso);
        PedidoLookup mPedido = PedidoLookup.loadPedido(pPedidoId);

        // When the company's regime does not call for it, no sync step runs before payment.
        // confirmarBaixaPDV still sends pending changes before the baixa itself.
        if(!enviarPedidoAntesPagamentoPDV(mPedido)){
            executePedidoTasks(pActivity,mPedido,true,pListener,PedidoTaskTipo.VALIDAR,PedidoTaskTipo.BAIXAR,PedidoTaskTipo.EXIBIR_CONTAS,PedidoTaskTipo.EXIBIR_AVISO);
            return;
        }

        if(pPedidoId > 0){

            if(isPedidoPendente(mPedido)){
                executePedidoTasks(pActivity,mPedido,true,pListener,PedidoTaskTipo.ENVIAR,PedidoTaskTipo.ATUALIZAR,PedidoTaskTipo.VALIDAR,PedidoTaskTipo.BAIXAR,PedidoTaskTipo.EXIBIR_CONTAS,PedidoTaskTipo.EXIBIR_AVISO);
            }else{
                executePedidoTasks(pActivity,mPedido,true,pListener,PedidoTaskTipo.ATUALIZAR,PedidoTaskTipo.VALIDAR,PedidoTaskTipo.BAIXAR,PedidoTaskTipo.EXIBIR_CONTAS,PedidoTaskTipo.EXIBIR_AVISO);
            }

        }else{
            executePedidoTasks(pActivity,mPedido,true,pListener,PedidoTaskTipo.VALIDAR,PedidoTaskTipo.ENVIAR,PedidoTaskTipo.ATUALIZAR,PedidoTaskTipo.BAIXAR,PedidoTaskTipo.EXIBIR_CONTAS,PedidoTaskTipo.EXIBIR_AVISO);
        }


    }

    /**
     * Returns true only when the company's regime_apuracao_icms, stored as an ordinal of
     * CadastroRegimeTributacao, is LUCRO_PRESUMIDO or LUCRO_REAL. A null or zero company, a blank
     * regime, or a value that fails to parse or lies outside the enum all give false; the last two
     * are also logged.
     */
    private static boolean enviarPedidoAntesPagamentoPDV(PedidoLookup pPedido) throws Exception{

        Integer mEmpresaID = pPedido.getEmpresa();

        if(mEmpresaID == null || mEmpresaID == 0)
            return false;

        BaseDados mBD = BaseDados.getInstance();
        String mRegime = mBD.getLoockup(String.valueOf(mEmpresaID),"cadastro","_id","regime_apuracao_icms","");

        if(mRegime == null || mRegime.trim().equals(""))
            return false;

        try{
            // The text is used as an index: for example, "2" selects values()[2]. Non-numeric text
            // throws NumberFormatException and an index past the enum size throws
            // ArrayIndexOutOfBoundsException; both are caught below.
            TiposCadastro.CadastroRegimeTributacao mRegimeTributacao = TiposCadastro.CadastroRegimeTributacao.values()[Integer.parseInt(mRegime)];
            return mRegimeTributacao == TiposCadastro.CadastroRegimeTributacao.LUCRO_PRESUMIDO
                    || mRegimeTributacao == TiposCadastro.CadastroRegimeTributacao.LUCRO_REAL;
        }catch (Exception ex){
            Log.e("PedidoBaixa", "Regime de apuracao de ICMS invalido para empresa do pedido", ex);
            return false;
        }

    }

    /**
     * Counts an order as pending when any of these holds: it has a negative id, one of its items
     * has a negative _id, or the change table holds an entry for the order row (pk_value) or for
     * its items (pk_master_value). The checks run in that order and the first hit returns true.
     */
    private static boolean isPedidoPendente(PedidoLookup pPedido) throws Exception{

        if(pPedido.getId() < 0)
            return true;

        BaseDados mBD = BaseDados.getInstance();
        // Each lookup passes the order id as the key value plus an extra filter; any non-null,
        // non-empty result counts as a hit. This first lookup finds items of the order with a
        // negative _id.
        String mID = mBD.getLoockup(String.valueOf(pPedido.getId()),"pedido_item","fk_pedido","_id","_id < 0");

        if(mID != null && !mID.equals(""))
            return true;


        // Next, a change-table entry for the order row itself, keyed by pk_value.
        mID = mBD.getLoockup(String.valueOf(pPedido.getId()),"change","pk_value","_id","table_name = 'pedido'");

        if(mID != null && !mID.equals(""))
            return true;


        // Finally, change entries for the order's items, keyed by the master key pk_master_value.
        mID = mBD.getLoockup(String.valueOf(pPedido.getId()),"change","pk_master_value","_id","table_name = 'pedido_item'");

        return mID != null && !mID.equals("");
    }

    /**
     * Narrower than isPedidoPendente: true for a non-positive id, or when the change table still
     * holds an insert ('I') entry for the order row; pending updates or item changes alone give
     * false. An id of 0 counts as unsent here, whereas isPedidoPendente queries the tables for it.
     */
    private static boolean isPedidoAindaNaoEnviado(PedidoLookup pPedido) throws Exception{

        if(pPedido.getId() <= 0)
            return true;

        BaseDados mBD = BaseDados.getInstance();
        String mID = mBD.getLoockup(String.valueOf(pPedido.getId()),"change","pk_value","_id","table_name = 'pedido' and type_operation = 'I'");

        return mID != null && !mID.equals("");
    }

    /**
     * Builds one PedidoTask per type, in the given order, all sharing the same order object and
     * baixa command. It links each task to its successor and starts the first; the last task has
     * no successor, so its completion calls Listener.onSucesso. get(0) needs at least one type,
     * and each caller passes four or more.
     */
    private static void executePedidoTasks(Activity pActivity, PedidoLookup pPedido, boolean pIsPDV, Listener pListener, PedidoTaskTipo... pTipos){

        ArrayList<PedidoTask> mTasks = new ArrayList<>();

        // Seeded once with the user, settlement type and cash register number. Later steps add
        // payment data and read its JSON output, so this single instance has to be shared by every
        // task.
        ControleReplicacaoBaixarPedido mControleReplicacaoBaixarPedido = new ControleReplicacaoBaixarPedido();
        mControleReplicacaoBaixarPedido.setUsuarioID(ControleAcesso.getInstance().getUser_current().getId());
        mControleReplicacaoBaixarPedido.setPedidoBaixaTipo(Parametros.getInstace().getTipoPedidoBaixa());
        mControleReplicacaoBaixarPedido.setNroCaixa(Parametros.getInstace().getPedidoBaixaNroCaixa());

        for(int ix = 0; ix < pTipos.length; ix++)
            mTasks.add(new PedidoTask(pActivity,mControleReplicacaoBaixarPedido,pPedido,pTipos[ix],pListener));

        // Task ix points to ix+1. For example, [VALIDAR, BAIXAR, EXIBIR_CONTAS, EXIBIR_AVISO]
        // gives VALIDAR→BAIXAR→EXIBIR_CONTAS→EXIBIR_AVISO→none.
        for(int ix = 0; ix < mTasks.size(); ix++){
            if(ix < mTasks.size() - 1)
                mTasks.get(ix).setProximaTask(mTasks.get(ix + 1));
        }

        // The PDV flag is fixed here; each task passes it on when it starts the next one.
        if(pIsPDV)
            mTasks.get(0).runPDV();
        else
            mTasks.get(0).run();

    }

    /**
     * Throws ExceptionRes for the first failed rule, before any task is built. The rules are: the
     * current user has an id; settlement is enabled on the device; the user has permission for the
     * module; PDV has a non-zero cash register number; and PDV_CONTROLE_CAIXA is single-company,
     * has a default company and has a cash session id other than 0.
     */
    private static void validarConfig(ModuloAcesso pModuloAcesso) throws Exception{

        Parametros mParametros = Parametros.getInstace();

        if(ControleAcesso.getInstance().getUser_current().getId() == null || ControleAcesso.getInstance().getUser_current().getId() == 0)
            throw new ExceptionRes(R.string.usuario_padrao_nao_configurado);

        if(!mParametros.getPedidoBaixaUtiliza())
            throw new ExceptionRes(R.string.baixa_pedido_dispositivo_nao_configurado);

        if(!ControleAcesso.getInstance().permicao(pModuloAcesso))
            throw new ExceptionRes(R.string.acesso_negado_baixa_pedido);

        if(mParametros.getTipoPedidoBaixa() == Tipos.PedidoBaixaTipo.PDV && mParametros.getPedidoBaixaNroCaixa() == 0)
            throw new ExceptionRes(R.string.baixa_pedido_nro_caixa_configuracoes);

        if(mParametros.getTipoPedidoBaixa() == Tipos.PedidoBaixaTipo.PDV_CONTROLE_CAIXA){

            if(mParametros.getMultiEmpresa())
                throw new ExceptionRes(R.string.baixa_pedido_controle_caixa_multi_empresa);

            if(mParametros.getEmpresaInteger() == null)
                throw new ExceptionRes(R.string.baixa_pedido_controle_caixa_empresa_padrao);

            // Only 0 is rejected here. A negative id is handled at payment time by sending the
            // cash opening first (see baixarNovoPDV and baixarPDV).
            if(ControleCaixa.getConfig().getCaixaId() == 0)
                throw new ExceptionRes(R.string.baixa_pedido_sem_caixa_aberto);

        }

    }

    /**
     * One step of the chain. It runs its step once and then hands over to mProximaTask through
     * runProximaTask, usually from an asynchronous callback, so the method that starts a step
     * normally returns before the step ends.
     */
    private static class PedidoTask{

        /**
         * Delay before retrying a send when the replicator reports it is busy.
         */
        private static final long TEMPO_ESPERA_REPLICADOR_OCUPADO_MS = 3000;
        /**
         * Retries allowed after the first send. The send is tried at most four times (counter 0 to
         * 3), with three waits of 3 s, about 9 s in total.
         */
        private static final int MAX_TENTATIVAS_REPLICADOR_OCUPADO = 3;

        /**
         * Receives the send log from sincronizarPedidoAntesBaixaPDV, or null when nothing was sent
         * or the send could not start.
         */
        private interface PedidoSincronizadoListener{
            void onFinalizar(ArrayList<ReplicadorLogEnvio> pResultado);
        }

        private PedidoTask mProximaTask;
        private final Activity mActivity;
        private final ControleReplicacaoBaixarPedido mBaixarPedido;
        private final PedidoLookup mPedido;
        private final PedidoTaskTipo mTipo;
        private final Listener mListener;
        /**
         * Send log saved by sincronizarPedidoAntesFatura on this BAIXAR task. confirmarBaixaPDV
         * falls back to it when its own sync returns null, so id remapping can still use the
         * earlier send.
         */
        private ArrayList<ReplicadorLogEnvio> mResultadoEnvioPedidoAntesFatura;

        public PedidoTask(Activity pActivity, ControleReplicacaoBaixarPedido pBaixarPedido, PedidoLookup pPedido, PedidoTaskTipo pTipo, Listener pListener){
            this.mActivity = pActivity;
            this.mBaixarPedido = pBaixarPedido;
            this.mPedido = pPedido;
            this.mTipo = pTipo;
            this.mListener = pListener;
        }

        /**
         * BAIXAR uses baixarNovoPDV here, and send or refresh failures reported from callbacks go
         * through the PDV-tolerant setErro. Exceptions thrown synchronously, such as validation
         * failures, go straight to Listener.onErro.
         */
        public void runPDV(){

            try{

                switch (mTipo){

                    case VALIDAR -> validar(true);
                    case ENVIAR -> enviar(true);
                    case ATUALIZAR -> atualizar(true);
                    case BAIXAR -> baixarNovoPDV();
                    case EXIBIR_CONTAS -> exibirContas(true);
                    case EXIBIR_AVISO -> exibirAvisos(true);

                }

            }catch (Exception ex){
                setErro(ex);
            }

        }

        /**
         * Any exception thrown synchronously by the step is reported to Listener.onErro, and no
         * later step runs.
         */
        private void run(){

            try{

                switch (mTipo){

                    case VALIDAR -> validar(false);
                    case ENVIAR -> enviar(false);
                    case ATUALIZAR -> atualizar(false);
                    case BAIXAR -> baixar();
                    case EXIBIR_CONTAS -> exibirContas(false);
                    case EXIBIR_AVISO -> exibirAvisos(false);

                }

            }catch (Exception ex){
                setErro(ex);
            }

        }

        /**
         * Reads the AVISO entry of the baixa response. Only a string value is shown, as a warning
         * whose OK button continues the chain; a missing or non-string value continues at once.
         */
        private void exibirAvisos(boolean pIsPDV){

            TJSONObject mJson = mBaixarPedido.getJSONOut();

            if(!mJson.has("AVISO")){
                runProximaTask(pIsPDV);
                return;
            }

            TJSONValue mAvisoValue = mJson.get("AVISO").value;

            if(mAvisoValue instanceof TJSONString){

                MensagemView.show(mActivity, mAvisoValue.toString(), MensagemView.MensageTipo.AVISO, new MensagemView.OnMensageClickOK() {
                    @Override
                    public void OnClickOK() {
                        runProximaTask(pIsPDV);
                    }
                });

            }else{
                runProximaTask(pIsPDV);
            }

        }

        /**
         * Checks, in order: the order is ABERTO; its total is not zero; a payment term is set when
         * settling through FUTURA_SERVER; and, when client approval is enabled, the client's
         * status_aprovacao ordinal is APROVADO. The first failure throws, and the dispatcher
         * reports it.
         */
        private void validar(boolean pIsPDV) throws Exception{

            if(mPedido.getStatus() != TiposComum.PedidoStatus.ABERTO)
                throw new ExceptionRes(R.string.baixa_pedido_status_aberto);

            // Only an exact zero is rejected.
            if(mPedido.getTotalPedido().floatValue() == 0)
                throw new ExceptionRes(R.string.baixa_pedido_total_zerado);

            if(mPedido.getFaturaPrazo() == 0 && Parametros.getInstace().getTipoPedidoBaixa() == Tipos.PedidoBaixaTipo.FUTURA_SERVER)
                throw new ExceptionRes(R.string.baixa_pedido_forma_pagamento);

            BaseDados mBD = BaseDados.getInstance();
            String mStatus = mBD.getLoockup(mPedido.getCadastro().toString(),"cadastro","_id","status_aprovacao","");

            // Because of &&, the status text is parsed only when approval is enabled; an empty or
            // non-numeric status then throws NumberFormatException, which is reported as an error.
            if(Parametros.getInstace().getAprovacaoClientes() == ParametrosTipos.AprovacaoClientesTipo.SIM && TiposCadastro.CadastroStatusAprovacao.values()[Integer.parseInt(mStatus)] != TiposCadastro.CadastroStatusAprovacao.APROVADO)
                throw new ExceptionRes(R.string.baixa_pedido_cliente_nao_aprovado);

            // The next step starts before afterValidarPedido runs, so the listener is told after
            // that step has begun, possibly after it has opened a dialog or started a send.
            runProximaTask(pIsPDV);

            afterValidarPedido();

        }

        /**
         * First attempt, with the busy-retry counter at 0.
         */
        private void enviar(boolean pIsPDV){
            enviar(pIsPDV, 0);
        }

        /**
         * Sends the order's pending records. On success the log must be non-empty; the order is
         * then reloaded under the id logged for table pedido, which may differ from the local id,
         * and the chain continues. A busy-replicator error is retried; other errors go to the
         * PDV-aware setErro.
         */
        private void enviar(boolean pIsPDV, int pTentativasReplicadorOcupado){

            // If the activity is closing, the step ends quietly: neither the next step nor any
            // listener callback runs.
            if(mActivity.isFinishing())
                return;

            ControleReplicacaoEnvioRegistro enviar = new ControleReplicacaoEnvioRegistro();
            enviar.BuscaPedidos(mPedido.getId());
            // Asks for busy-replicator conditions to be reported, which OnErro below recognises by
            // message text.
            enviar.setNotificarErroReplicadorOcupado(true);
            enviar.setOnFinalizada(new ReplicadorSincronoRunnable.ReplicacaoFinalizada() {

                @Override
                public void OnSucesso() {

                    try {

                        // An empty log gives no new order id to read, so it is treated as an
                        // error.
                        if(enviar.getResultado().size() <= 0)
                            throw new ExceptionRes(R.string.recalculo_atualizacao_pedido);

                        mPedido.LoadDB(getPedidoId());
                        runProximaTask(pIsPDV);

                    } catch (Exception ex) {
                        setErro(ex,pIsPDV);
                    }

                }

                @Override
                public void OnErro(String pMensage) {
                    if(reagendarEnvioAoReplicadorOcupado(pMensage, pIsPDV, pTentativasReplicadorOcupado))
                        return;

                    setErro(pMensage,pIsPDV);
                }

                // Returns getIDNew of the first log entry for table pedido (case-insensitive
                // match) and throws erro_carregar_id_pedido if there is none.
                private int getPedidoId() throws Exception{

                    for(int ix = 0; ix < enviar.getResultado().size(); ix++){

                        ReplicadorLogEnvio mLog = enviar.getResultado().get(ix);

                        if(mLog.getTableName().equalsIgnoreCase("pedido")){
                            return mLog.getIDNew();
                        }

                    }

                    throw new ExceptionRes(R.string.erro_carregar_id_pedido);

                }

            });

            enviar.execute(mActivity);

        }

        /**
         * Recognises a busy replicator by finding the localized replicador_ocupado text in the
         * message. A null or different message returns false, and the caller reports it normally.
         */
        private boolean reagendarEnvioAoReplicadorOcupado(String pMensage, boolean pIsPDV, int pTentativasReplicadorOcupado){
            if(pMensage == null || !pMensage.contains(mActivity.getString(R.string.replicador_ocupado)))
                return false;

            reagendarEnvioAoReplicadorOcupado(pIsPDV, pTentativasReplicadorOcupado);
            return true;
        }

        /**
         * Retries on the UI thread through the decor view's postDelayed, with the counter
         * increased. For example, a busy error at counter 0 logs "(1/3)" and calls enviar(pIsPDV,
         * 1) after 3 s; a busy error at counter 3 reports replicador_ocupado through setErro
         * instead.
         */
        private void reagendarEnvioAoReplicadorOcupado(boolean pIsPDV, int pTentativasReplicadorOcupado){

            if(mActivity.isFinishing())
                return;

            if(pTentativasReplicadorOcupado >= MAX_TENTATIVAS_REPLICADOR_OCUPADO){
                setErro(new ExceptionRes(R.string.replicador_ocupado),pIsPDV);
                return;
            }

            Log.d("PedidoBaixa", "Replicador ocupado. Nova tentativa de envio do pedido em "
                    + (TEMPO_ESPERA_REPLICADOR_OCUPADO_MS / 1000) + " segundos ("
                    + (pTentativasReplicadorOcupado + 1) + "/" + MAX_TENTATIVAS_REPLICADOR_OCUPADO + ").");

            mActivity.getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    enviar(pIsPDV, pTentativasReplicadorOcupado + 1);
                }
            }, TEMPO_ESPERA_REPLICADOR_OCUPADO_MS);
        }

        /**
         * Fetches the order from the server by its current id. The id the fetch returns must be
         * non-null and non-zero; the shared order is reloaded from the local database under that
         * id, and the next step starts before afterAtualizarPedido is called.
         */
        private void atualizar(boolean pIsPDV){

            ControleReplicacaoPedido receber = new ControleReplicacaoPedido();
            receber.setPedidoID(mPedido.getId());
            receber.setOnFinalizada(new ReplicadorSincronoRunnable.ReplicacaoFinalizada() {

                @Override
                public void OnSucesso() {

                    try {

                        if(receber.getPedidoID() == null || receber.getPedidoID() == 0)
                            throw new ExceptionRes(R.string.ErroAbrirPedido);

                        mPedido.LoadDB(receber.getPedidoID());
                        runProximaTask(pIsPDV);
                        afterAtualizarPedido();

                    } catch (Exception ex) {
                        setErro(ex,pIsPDV);
                    }

                }

                @Override
                public void OnErro(String pMensage) {
                    setErro(pMensage,pIsPDV);
                }

            });

            receber.execute(mActivity);

        }

        /**
         * Opens the PDV payment view for the shared order. On confirmation, it copies the payment
         * choices to the baixa command, ensures a cash session for the cash-control types, and
         * hands over to confirmarBaixaPDV. Unlike baixarPDV, the cash and gift-card lists are
         * built only after that sync, so they use the order's final id.
         */
        private void baixarNovoPDV() throws Exception{

            PDVPedidoVendaPagamentoView.execute(mActivity, mPedido.getId(), mPedido, mListener.onGetTiposPagamentoNaoSuportados(), new PDVPedidoVendaPagamentoView.PagamentoPDVListener() {
                @Override
                public void onSetPagamento(PagamentoParcelable pPagamentoParcelable, ArrayList<ValePresenteItemParcelable> pLista, ValePresentePagamentoParcelable pParcelableExtra) {
                    try{

                        mBaixarPedido.setGerarConta(pPagamentoParcelable.isGerarConta());
                        mBaixarPedido.setCobrancaTipo(pPagamentoParcelable.getCobrancaTipo());
                        mBaixarPedido.setContaCorrenteID(pPagamentoParcelable.getContaCorrenteID());
                        mBaixarPedido.setContaCadastroID(pPagamentoParcelable.getContaCadastroID());
                        mBaixarPedido.setFaturaPrazoID(pPagamentoParcelable.getFaturaPrazoID());
                        mBaixarPedido.setTrocaDevolucaoPedidoID(pPagamentoParcelable.getTrocaDevolucaoPedidoID());
                        mBaixarPedido.setValorConta(pPagamentoParcelable.getValorConta());

                        // Cash-control types need caixa and terminal ids on the command. A
                        // negative caixa id first calls ControleCaixa.executeEnvioCaixaAbertura,
                        // and the ids are read again after it succeeds.
                        if(Parametros.getInstace().getTipoPedidoBaixa() == Tipos.PedidoBaixaTipo.PDV_CONTROLE_CAIXA || Parametros.getInstace().getTipoPedidoBaixa() == Tipos.PedidoBaixaTipo.PDV_CONTROLE_CAIXA_MULTIDIAS){

                            if(ControleCaixa.getConfig().getCaixaId() < 0){
                                ControleCaixa.executeEnvioCaixaAbertura(mActivity, new ControleCaixa.Listener() {
                                    @Override
                                    public void onSucesso() {
                                        mBaixarPedido.setCaixaID(ControleCaixa.getConfig().getCaixaId());
                                        mBaixarPedido.setTerminalID(ControleCaixa.getConfig().getTerminalId());
                                        confirmarBaixaPDV(pPagamentoParcelable, pLista, pParcelableExtra);
                                    }
                                    @Override
                                    public void onErro(Exception pException) {
                                        setErro(pException);
                                    }
                                });

                                // Confirmation continues from onSucesso above, so this path must
                                // not fall through to the call below.
                                return;

                            }else{

                                mBaixarPedido.setCaixaID(ControleCaixa.getConfig().getCaixaId());
                                mBaixarPedido.setTerminalID(ControleCaixa.getConfig().getTerminalId());
                            }

                        }

                        confirmarBaixaPDV(pPagamentoParcelable, pLista,pParcelableExtra);


                    }catch(Exception ex){
                        setErro(ex);
                    }
                }

                // Called by the payment view before invoicing; the answer goes to the view's
                // listener, not to the task chain.
                @Override
                public void onSincronizarPedidoAntesFatura(Pagamento pPagamento, PDVPedidoVendaPagamentoView.PedidoFaturaSincronizadoListener pListener) {
                    sincronizarPedidoAntesFatura(pPagamento, pListener);
                }

            });

        }

        /**
         * Saves the order id before syncing, because the sync may reload mPedido under a new
         * server id. After the sync it remaps the caixa_item rows, gift-card item ids and account
         * client id, then builds the record lists and runs the baixa. For example, order -5 sent
         * as 120 moves caixa_item rows from fk_pedido -5 to 120, and getRegistrosCaixaItem then
         * selects them by 120.
         */
        private void confirmarBaixaPDV(PagamentoParcelable pPagamentoParcelable, ArrayList<ValePresenteItemParcelable> pValePresenteItens, ValePresentePagamentoParcelable pValePresentePagamento){
            int pedidoIdOriginal = mPedido.getId();
            sincronizarPedidoAntesBaixaPDV(new PedidoSincronizadoListener() {
                @Override
                public void onFinalizar(ArrayList<ReplicadorLogEnvio> pResultado) {
                    try{
                        // A null result means this sync sent nothing, so the log saved by
                        // sincronizarPedidoAntesFatura, if any, is used instead.
                        ArrayList<ReplicadorLogEnvio> mResultado = pResultado == null ? mResultadoEnvioPedidoAntesFatura : pResultado;
                        atualizarCaixaItemPedido(pedidoIdOriginal, mPedido.getId());
                        atualizarPedidoItensValePresente(pValePresenteItens, mResultado);
                        atualizarContaCadastroBaixa(mResultado);

                        if(pValePresentePagamento != null)
                            pValePresentePagamento.setPedidoId(mPedido.getId());

                        // Must run after atualizarCaixaItemPedido, because its select uses
                        // mPedido's current id.
                        mBaixarPedido.setCaixaItens(getRegistrosCaixaItem(pPagamentoParcelable));
                        mBaixarPedido.setValePresenteItens(getRegistrosValePresenteItem(pValePresenteItens));
                        mBaixarPedido.setValePresentePagamento(getRegistrosValePresentePagamento(pValePresentePagamento));
                        executeBaixa(true);
                    }catch (Exception ex){
                        setErro(ex);
                    }
                }
            });
        }

        /**
         * Makes sure the order exists on the server before invoicing. If the insert was already
         * sent and nothing is pending, it only reloads the payment's order when that order's id
         * differs. Otherwise it sends the pending records; for an order whose row was never
         * inserted, an inserted-order id is required, or the view receives an error.
         */
        private void sincronizarPedidoAntesFatura(Pagamento pPagamento, PDVPedidoVendaPagamentoView.PedidoFaturaSincronizadoListener pListener){

            try{

                // Captured before the send so that OnSucesso below knows which id lookup to apply.
                boolean pedidoAindaNaoEnviado = isPedidoAindaNaoEnviado(mPedido);

                if(!pedidoAindaNaoEnviado && !isPedidoPendente(mPedido)){
                    if(pPagamento.getPedido().getId() != mPedido.getId())
                        pPagamento.getPedido().LoadDB(mPedido.getId());

                    pListener.onSucesso();
                    return;
                }

                ControleReplicacaoEnvioRegistro enviar = new ControleReplicacaoEnvioRegistro();
                enviar.BuscaPedidos(mPedido.getId());

                // Nothing to send: for an order never inserted on the server this is an error,
                // since no new id can be obtained; otherwise success is reported with the ids
                // unchanged.
                if(enviar.getRegistros().isEmpty()){
                    if(pedidoAindaNaoEnviado)
                        pListener.onErro(new ExceptionRes(R.string.erro_carregar_id_pedido));
                    else
                        pListener.onSucesso();
                    return;
                }

                enviar.setOnFinalizada(new ReplicadorSincronoRunnable.ReplicacaoFinalizada() {

                    @Override
                    public void OnSucesso() {

                        try {

                            ArrayList<ReplicadorLogEnvio> mResultado = enviar.getResultado();
                            // For a never-inserted order, only an 'I' entry for pedido is
                            // accepted. Otherwise any pedido entry is used, and with none the ids
                            // stay as they are.
                            Integer mPedidoId = pedidoAindaNaoEnviado ? getPedidoIdEnvioInserido(mResultado) : getPedidoIdEnvio(mResultado);

                            if(pedidoAindaNaoEnviado && (mPedidoId == null || mPedidoId <= 0))
                                throw new ExceptionRes(R.string.erro_carregar_id_pedido);

                            if(mPedidoId != null && mPedidoId > 0){
                                mPedido.LoadDB(mPedidoId);
                                pPagamento.getPedido().LoadDB(mPedidoId);
                            }

                            // Kept for confirmarBaixaPDV, whose own sync may find nothing left to
                            // send.
                            mResultadoEnvioPedidoAntesFatura = mResultado;
                            pListener.onSucesso();

                        } catch (Exception ex) {
                            pListener.onErro(ex);
                        }

                    }

                    @Override
                    public void OnErro(String pMensage) {
                        pListener.onErro(new Exception(pMensage));
                    }

                });

                enviar.execute(mActivity);

            }catch (Exception ex){
                pListener.onErro(ex);
            }

        }

        /**
         * Sends pending order data just before the PDV baixa without blocking it: every path shown
         * ends in onFinalizar. It passes the send log when a send ran, and null when nothing was
         * pending or the send failed to start; errors are only logged.
         */
        private void sincronizarPedidoAntesBaixaPDV(PedidoSincronizadoListener pListener){

            try{

                if(!isPedidoPendente(mPedido)){
                    pListener.onFinalizar(null);
                    return;
                }

                ControleReplicacaoEnvioRegistro enviar = new ControleReplicacaoEnvioRegistro();
                enviar.BuscaPedidos(mPedido.getId());
                enviar.setOnFinalizada(new ReplicadorSincronoRunnable.ReplicacaoFinalizada() {

                    @Override
                    public void OnSucesso() {

                        try {

                            ArrayList<ReplicadorLogEnvio> mResultado = enviar.getResultado();
                            // Any operation is accepted here, unlike getPedidoIdEnvioInserido;
                            // with no pedido entry, mPedido keeps its id.
                            Integer mPedidoId = getPedidoIdEnvio(mResultado);

                            if(mPedidoId != null)
                                mPedido.LoadDB(mPedidoId);

                            pListener.onFinalizar(mResultado);

                        } catch (Exception ex) {
                            Log.e("PedidoBaixa", "Erro ao enviar pedido antes da baixa PDV. Continuando confirmacao.", ex);
                            pListener.onFinalizar(enviar.getResultado());
                        }

                    }

                    @Override
                    public void OnErro(String pMensage) {
                        Log.e("PedidoBaixa", "Erro ao enviar pedido antes da baixa PDV. Continuando confirmacao: " + pMensage);
                        pListener.onFinalizar(enviar.getResultado());
                    }

                });

                enviar.execute(mActivity);

            }catch (Exception ex){
                Log.e("PedidoBaixa", "Erro ao iniciar envio do pedido antes da baixa PDV. Continuando confirmacao.", ex);
                pListener.onFinalizar(null);
            }

        }

        /**
         * Returns getIDNew of the first log entry for table pedido, or null for a null list or
         * when there is no such entry.
         */
        private Integer getPedidoIdEnvio(ArrayList<ReplicadorLogEnvio> pLogs){

            if(pLogs == null)
                return null;

            for(int ix = 0; ix < pLogs.size(); ix++){

                ReplicadorLogEnvio mLog = pLogs.get(ix);

                if(mLog.getTableName().equalsIgnoreCase("pedido")){
                    return mLog.getIDNew();
                }

            }

            return null;
        }

        /**
         * Same as getPedidoIdEnvio, but only entries with operation 'I' match, so a log holding
         * only updates returns null.
         */
        private Integer getPedidoIdEnvioInserido(ArrayList<ReplicadorLogEnvio> pLogs){

            if(pLogs == null)
                return null;

            for(int ix = 0; ix < pLogs.size(); ix++){

                ReplicadorLogEnvio mLog = pLogs.get(ix);

                if(mLog.getTableName().equalsIgnoreCase("pedido") && mLog.getOperacao() == 'I')
                    return mLog.getIDNew();

            }

            return null;
        }

        /**
         * Repoints local caixa_item rows from the old order id to the new one, with replication
         * switched off for this update. The previous replication setting is restored in finally,
         * even when the update fails. Equal ids write nothing, and an update result equal to
         * getCodigoErro becomes an ExceptionRes.
         */
        private void atualizarCaixaItemPedido(int pPedidoIdOriginal, int pPedidoIdNovo) throws Exception{

            if(pPedidoIdOriginal == pPedidoIdNovo)
                return;

            BaseDados mBD = BaseDados.getInstance();
            Boolean mReplicacao = mBD.getReplicacao();

            try{

                mBD.setReplicacao(false);
                ContentValues mValues = new ContentValues();
                mValues.put("fk_pedido", pPedidoIdNovo);

                if(mBD.update("caixa_item",mValues,"fk_pedido = ?",new String[]{String.valueOf(pPedidoIdOriginal)}) == mBD.getCodigoErro())
                    throw new ExceptionRes(R.string.erro_update_id);

            }finally {
                mBD.setReplicacao(mReplicacao);
            }

        }

        /**
         * For each pedido_item entry in the send log, replaces a gift-card item's pedidoItemId
         * that equals the entry's old id with the new id; for example, -3 becomes 57. Null inputs
         * leave the items untouched, and items without a pedido item id are skipped.
         */
        private void atualizarPedidoItensValePresente(ArrayList<ValePresenteItemParcelable> pValePresenteItens, ArrayList<ReplicadorLogEnvio> pResultado){

            if(pValePresenteItens == null || pResultado == null)
                return;

            for(int ix = 0; ix < pResultado.size(); ix++){

                ReplicadorLogEnvio mLog = pResultado.get(ix);

                if(!mLog.getTableName().equalsIgnoreCase("pedido_item"))
                    continue;

                for(int ixVale = 0; ixVale < pValePresenteItens.size(); ixVale++){

                    ValePresenteItemParcelable mValePresenteItem = pValePresenteItens.get(ixVale);

                    if(mValePresenteItem.getPedidoItemId() != null && mValePresenteItem.getPedidoItemId().equals(mLog.getIDOld()))
                        mValePresenteItem.setPedidoItemId(mLog.getIDNew());

                }

            }

        }

        /**
         * If the account's client (cadastro) was sent in the same log, switches contaCadastroID to
         * its new id; otherwise the id stays.
         */
        private void atualizarContaCadastroBaixa(ArrayList<ReplicadorLogEnvio> pResultado){

            Integer mClienteAtualizado = getIdAtualizado(pResultado, "cadastro", mBaixarPedido.getContaCadastroID());

            if(mClienteAtualizado != null)
                mBaixarPedido.setContaCadastroID(mClienteAtualizado);

        }

        /**
         * Returns getIDNew of the first entry whose table matches case-insensitively and whose old
         * id equals pIdAntigo. Returns null for a null log, a null id or no match.
         */
        private Integer getIdAtualizado(ArrayList<ReplicadorLogEnvio> pResultado, String pTableName, Integer pIdAntigo){

            if(pResultado == null || pIdAntigo == null)
                return null;

            for(int ix = 0; ix < pResultado.size(); ix++){

                ReplicadorLogEnvio mLog = pResultado.get(ix);

                if(mLog.getTableName().equalsIgnoreCase(pTableName) && pIdAntigo.equals(mLog.getIDOld()))
                    return mLog.getIDNew();

            }

            return null;
        }

        /**
         * Chooses the payment path for run() from the configured settlement type. Types without a
         * path throw tipo_baixa_nao_implementado.
         */
        private void baixar() throws Exception{

            switch (Parametros.getInstace().getTipoPedidoBaixa()){

                case FUTURA_SERVER -> baixarFuturaServer();
                case PDV, PDV_CONTROLE_CAIXA, PDV_CONTROLE_CAIXA_MULTIDIAS -> baixarPDV();
                default -> throw new ExceptionRes(R.string.tipo_baixa_nao_implementado);

            }

        }

        /**
         * Asks for a charge type, then for a bank account of the order's company suited to that
         * charge type. It then settles with an account generated for the order's client using the
         * order's payment term. Nothing proceeds until both dialogs answer; errors from the
         * account dialog go to the listener.
         */
        private void baixarFuturaServer(){

            CobrancaTipoDialog.show(mActivity, new CobrancaTipoDialog.Listener() {
                @Override
                public void onGetCobrancaTipo(TiposComum.CobrancaTipo pCobrancaTipo) {

                    try{

                        mBaixarPedido.setCobrancaTipo(pCobrancaTipo);

                        ContaCorrenteDialog.show(mActivity, mPedido.getEmpresa(), mBaixarPedido.getCobrancaTipo(), new ContaCorrenteDialog.Listener() {
                            @Override
                            public void onGetContaCorrente(int pContaCorrenteID) {

                                mBaixarPedido.setGerarConta(true);
                                mBaixarPedido.setContaCorrenteID(pContaCorrenteID);
                                mBaixarPedido.setContaCadastroID(mPedido.getCadastro());
                                mBaixarPedido.setFaturaPrazoPedido(true);

                                executeBaixa(false);

                            }

                            @Override
                            public void onErro(Exception pException) {
                                setErro(pException);
                            }
                        });

                    }catch (Exception ex){
                        setErro(ex);
                    }

                }
            });

        }

        /**
         * Payment view used by run() for the PDV types. After payment is entered, it builds the
         * cash and gift-card records from the order's current id and copies the payment choices to
         * the command. It then ensures a cash session for the cash-control types and runs the
         * baixa, with no sync step before it.
         */
        private void baixarPDV(){

            PedidoVendaPagamentoView.execute(mActivity, mPedido.getId(),  mListener.onGetTiposPagamentoNaoSuportados(),  new PedidoVendaPagamentoView.PagamentoListener() {
                @Override
                public void onSetPagamento(PagamentoParcelable pPagamentoParcelable, ArrayList<ValePresenteItemParcelable> pLista, ValePresentePagamentoParcelable pParcelableExtra) {
                    try{

                        mBaixarPedido.setCaixaItens(getRegistrosCaixaItem(pPagamentoParcelable));
                        mBaixarPedido.setValePresenteItens(getRegistrosValePresenteItem(pLista));
                        mBaixarPedido.setValePresentePagamento(getRegistrosValePresentePagamento(pParcelableExtra));

                        mBaixarPedido.setGerarConta(pPagamentoParcelable.isGerarConta());
                        mBaixarPedido.setCobrancaTipo(pPagamentoParcelable.getCobrancaTipo());
                        mBaixarPedido.setContaCorrenteID(pPagamentoParcelable.getContaCorrenteID());
                        mBaixarPedido.setContaCadastroID(pPagamentoParcelable.getContaCadastroID());
                        mBaixarPedido.setFaturaPrazoID(pPagamentoParcelable.getFaturaPrazoID());
                        mBaixarPedido.setTrocaDevolucaoPedidoID(pPagamentoParcelable.getTrocaDevolucaoPedidoID());
                        mBaixarPedido.setValorConta(pPagamentoParcelable.getValorConta());

                        if(Parametros.getInstace().getTipoPedidoBaixa() == Tipos.PedidoBaixaTipo.PDV_CONTROLE_CAIXA || Parametros.getInstace().getTipoPedidoBaixa() == Tipos.PedidoBaixaTipo.PDV_CONTROLE_CAIXA_MULTIDIAS){

                            if(ControleCaixa.getConfig().getCaixaId() < 0){
                                ControleCaixa.executeEnvioCaixaAbertura(mActivity, new ControleCaixa.Listener() {
                                    @Override
                                    public void onSucesso() {
                                        mBaixarPedido.setCaixaID(ControleCaixa.getConfig().getCaixaId());
                                        mBaixarPedido.setTerminalID(ControleCaixa.getConfig().getTerminalId());
                                        executeBaixa(false);
                                    }
                                    @Override
                                    public void onErro(Exception pException) {
                                        setErro(pException);
                                    }
                                });

                                // executeBaixa is called from onSucesso above once the cash
                                // opening has been sent.
                                return;

                            }else{

                                mBaixarPedido.setCaixaID(ControleCaixa.getConfig().getCaixaId());
                                mBaixarPedido.setTerminalID(ControleCaixa.getConfig().getTerminalId());
                            }

                        }

                        executeBaixa(false);

                    }catch (Exception ex){
                        setErro(ex);
                    }
                }
            });

        }

        /**
         * Stamps the order's current id on the shared command, so it reflects any reload by
         * earlier steps, then runs the command. Success continues the chain. A command error goes
         * straight to Listener.onErro; BAIXAR is not a sync step, so the PDV tolerance would not
         * apply anyway.
         */
        private void executeBaixa(boolean pIsPDV){

            mBaixarPedido.setPedidoID(mPedido.getId());
            mBaixarPedido.setOnFinalizada(new ReplicadorSincronoRunnable.ReplicacaoFinalizada() {

                @Override
                public void OnSucesso() {

                    try {
                        runProximaTask(pIsPDV);
                    } catch (Exception ex) {
                        setErro(ex);
                    }

                }

                @Override
                public void OnErro(String pMensage) {

                    setErro(pMensage);

                }

            });

            mBaixarPedido.execute(mActivity);

        }

        /**
         * Builds a one-element array for the gift card used as payment, with its code upper-cased
         * and the order id as fk_ped_it_utilizacao. Returns null when no gift card was used.
         */
        private TJSONArray getRegistrosValePresentePagamento(ValePresentePagamentoParcelable pValePresentePagamento) {

            if(pValePresentePagamento == null)
                return null;

            TJSONArray mLista = new TJSONArray();

            TJSONObject mJson = new TJSONObject();
            mJson.addPairs("codigo", pValePresentePagamento.getCodigo().toUpperCase());
            mJson.addPairs("fk_ped_it_utilizacao", pValePresentePagamento.getPedidoId().intValue());
            mLista.add(mJson);

            return mLista;

        }

        /**
         * Serialises every caixa_item row of the current order through
         * ReplicadorBaseCmd.CursorToJSonObject, then merges the TEF data. No rows, or a row that
         * cannot be serialised, throws pagamento_nao_informado_pedido, so payment entry must have
         * written the rows first.
         */
        private TJSONArray getRegistrosCaixaItem(PagamentoParcelable pPagamento) throws Exception {

            TJSONArray mListaCaixaItem = new TJSONArray();

            BaseDados mBD = BaseDados.getInstance();
            Cursor mCursor = mBD.select("select _id from caixa_item where fk_pedido = ?", new String[]{ String.valueOf(mPedido.getId()) });

            if(mCursor == null || !mCursor.moveToFirst())
                throw new ExceptionRes(R.string.pagamento_nao_informado_pedido);

            // A do-while loop, because moveToFirst above has already positioned the cursor on the
            // first row.
            do{

                TJSONObject mJsonObject = ReplicadorBaseCmd.CursorToJSonObject("caixa_item","_id",String.valueOf(mCursor.getInt(mCursor.getColumnIndex("_id"))));

                if(mJsonObject == null)
                    throw new ExceptionRes(R.string.pagamento_nao_informado_pedido);

                mListaCaixaItem.add(mJsonObject);

            }while(mCursor.moveToNext());

            addDadosTefCaixaItem(mListaCaixaItem, pPagamento);

            return mListaCaixaItem;

        }

        // Copia os dados do TEF para os itens de caixa correspondentes (por fk_caixa_item)
        private void addDadosTefCaixaItem(TJSONArray pListaCaixaItem, PagamentoParcelable pPagamento) throws Exception {

            // Nothing to merge when the payment or its TEF JSON is null or blank.
            if(pPagamento == null || pPagamento.getCaixaItemDadosTefJson() == null || pPagamento.getCaixaItemDadosTefJson().trim().equals(""))
                return;

            TJSONArray mListaDadosTef = new TJSONArray(new JSONArray(pPagamento.getCaixaItemDadosTefJson()));

            for(int ix = 0; ix < mListaDadosTef.size(); ix++) {

                TJSONObject mCaixaItemDadoTef = mListaDadosTef.getAsJsonObject(ix);
                // Entries whose fk_caixa_item matches no row in the list are skipped.
                TJSONObject mCaixaItem = getCaixaItemJson(pListaCaixaItem, mCaixaItemDadoTef.getInt("fk_caixa_item"));

                if(mCaixaItem == null)
                    continue;

                copyJsonPair(mCaixaItem, mCaixaItemDadoTef, "nro_documento");
                copyJsonPair(mCaixaItem, mCaixaItemDadoTef, "codigo_autorizacao");
                copyJsonPair(mCaixaItem, mCaixaItemDadoTef, "nsu");
                copyJsonPair(mCaixaItem, mCaixaItemDadoTef, "bandeira");
                copyJsonPair(mCaixaItem, mCaixaItemDadoTef, "tipo_cartao");
                copyJsonPair(mCaixaItem, mCaixaItemDadoTef, "fk_credenciadora");

            }

        }

        /**
         * Linear search on each serialised object's id pair; a null id or no match returns null.
         */
        private TJSONObject getCaixaItemJson(TJSONArray pListaCaixaItem, Integer pCaixaItemId){

            if(pCaixaItemId == null)
                return null;

            for(int ix = 0; ix < pListaCaixaItem.size(); ix++){

                TJSONObject mCaixaItem = pListaCaixaItem.getAsJsonObject(ix);
                Integer mId = mCaixaItem.getInt("id");

                if(mId != null && mId.intValue() == pCaixaItemId.intValue())
                    return mCaixaItem;

            }

            return null;
        }

        /**
         * Copies one pair by name; if the source lacks it, the destination is left unchanged.
         */
        private void copyJsonPair(TJSONObject pDestino, TJSONObject pOrigem, String pNomePropriedade){

            TJSONPair mPair = pOrigem.get(pNomePropriedade);

            if(mPair != null)
                pDestino.addPairs(pNomePropriedade, mPair.value);

        }

        /**
         * Builds one JSON object per gift card sold in the order, holding the upper-cased code,
         * the value, the formatted expiry date and the pedido item that bought it. In the PDV path
         * that item id has already been remapped by confirmarBaixaPDV.
         */
        private TJSONArray getRegistrosValePresenteItem(ArrayList<ValePresenteItemParcelable> pLista) throws Exception {

            TJSONArray mListaValePresenteItem = new TJSONArray();

            for(ValePresenteItemParcelable mItem : pLista){

                TJSONObject mJsonObject = new TJSONObject();
                mJsonObject.addPairs("fk_vale_presente", mItem.getValePresenteId());
                mJsonObject.addPairs("codigo", mItem.getCodigo().toUpperCase());
                mJsonObject.addPairs("valor", mItem.getValor());
                mJsonObject.addPairs("data_validade", Formatadores.getInstance().formataData(mItem.getDataValidade()));
                mJsonObject.addPairs("fk_ped_it_aquisicao", mItem.getPedidoItemId().intValue());

                mListaValePresenteItem.add(mJsonObject);

            }

            return mListaValePresenteItem;

        }

        /**
         * Shows the account generated by the baixa only when the response has non-empty CONTA and
         * CONTA_PARCELA arrays; closing the dialog continues the chain. Otherwise the chain
         * continues at once.
         */
        private void exibirContas(boolean pIsPDV) throws Exception{

            TJSONObject mJson = mBaixarPedido.getJSONOut();

            TJSONPair mPropConta = mJson.get("CONTA");
            TJSONPair mPropContaParcela = mJson.get("CONTA_PARCELA");

            if(mPropConta == null || ((TJSONArray)mPropConta.value).size() <= 0 || mPropContaParcela == null || ((TJSONArray)mPropContaParcela.value).size() <= 0){

                runProximaTask(pIsPDV);
                return;

            }

            // The dialog receives the first CONTA object and the whole parcel array.
            ContaDialog.show(mActivity,(TJSONObject)((TJSONArray)mJson.get("CONTA").value).get(0),((TJSONArray)mJson.get("CONTA_PARCELA").value),new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface pDialog) {
                    runProximaTask(pIsPDV);
                }
            });

        }

        /**
         * Isolates the listener hook: a throw is only logged, since the next step has already
         * started.
         */
        private void afterAtualizarPedido(){
            try{
                mListener.afterAtualizarPedido();
            }catch (Exception ex){
                Log.e("PedidoBaixa", "afterAtualizarPedido", ex);
            }
        }

        /**
         * Same isolation as afterAtualizarPedido: a throw is only logged and does not affect the
         * running chain.
         */
        private void afterValidarPedido(){
            try{
                mListener.afterValidarPedido();
            }catch (Exception ex){
                Log.e("PedidoBaixa", "afterValidarPedido", ex);
            }
        }

        private void setErro(String pErro){
            setErro(new Exception(pErro));
        }

        private void setErro(String pErro, boolean pIsPDV){
            setErro(new Exception(pErro), pIsPDV);
        }

        // No PDV, falha ao enviar/atualizar o pedido nao impede abrir o pagamento
        private void setErro(Exception pErro, boolean pIsPDV){
            if(pIsPDV && isSincronizacaoPrePagamento()){
                Log.e("PedidoBaixa", "Erro na sincronizacao do pedido antes do pagamento PDV. Abrindo pagamento mesmo assim.", pErro);
                carregarPedidoLocalParaPagamento();
                runProximaTaskIgnorandoSincronizacaoPDV();
                return;
            }

            setErro(pErro);
        }

        /**
         * Ends the run: no later step is started after onErro.
         */
        private void setErro(Exception pErro){
            mListener.onErro(pErro);
        }

        /**
         * ENVIAR and ATUALIZAR are the steps the PDV error path may skip.
         */
        private boolean isSincronizacaoPrePagamento(){
            return mTipo == PedidoTaskTipo.ENVIAR || mTipo == PedidoTaskTipo.ATUALIZAR;
        }

        /**
         * Reloads the order under its current id so payment works from local data; a failure is
         * only logged.
         */
        private void carregarPedidoLocalParaPagamento(){
            try{
                mPedido.LoadDB(mPedido.getId());
            }catch (Exception ex){
                Log.e("PedidoBaixa", "Erro ao recarregar pedido local para pagamento PDV", ex);
            }
        }

        /**
         * Skips the sync steps that follow, runs the first other step in PDV mode, and reports
         * success if none remain.
         */
        private void runProximaTaskIgnorandoSincronizacaoPDV(){

            PedidoTask mProxima = getProximaTask();

            while(mProxima != null && mProxima.isSincronizacaoPrePagamento())
                mProxima = mProxima.getProximaTask();

            if(mProxima != null){
                mProxima.runPDV();
                return;
            }

            mListener.onSucesso(mBaixarPedido.getPedidoID());

        }

        /**
         * Starts the successor in the same mode, or ends the run with Listener.onSucesso carrying
         * the id that executeBaixa stamped on the command.
         */
        private void runProximaTask(boolean pIsPDV){

            if(getProximaTask() != null){

                if(pIsPDV)
                    getProximaTask().runPDV();
                else
                    getProximaTask().run();

            }else{
                mListener.onSucesso(mBaixarPedido.getPedidoID());
            }

        }

        public PedidoTask getProximaTask() {
            return mProximaTask;
        }

        /**
         * Set once by executePedidoTasks; the last task keeps null, which makes runProximaTask end
         * the run.
         */
        public void setProximaTask(PedidoTask pPedidoTask) {
            this.mProximaTask = pPedidoTask;
        }

    }

}
