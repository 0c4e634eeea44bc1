/*
 * Runs the payment screen for a PDV sale order and returns the confirmed payment to the activity
 * that opened it through a static listener. execute stores the listener, the calling activity and
 * the order in static fields, then starts this activity with the order id and the unsupported
 * payment types. onCreate adds the payment dialog fragment, restores or builds the Pagamento, and
 * asks the server for the consumer-client and credit-registration data. A confirmation runs as a
 * chain of callbacks: an optional order sync for FATURA, the gift-voucher payment step,
 * validation, the gift-voucher check, optional charge-account dialogs, optional exchange/return
 * order choice, then save, listener notification and finish. mConfirmacaoPagamentoEmAndamento
 * blocks a second confirmation and is cleared on the failure paths so the user can retry.
 */
package melbeTec.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import br.com.syrotix.genericmodel.R;
import br.com.syrotix.lib.tipo.TiposComum;
import br.com.syrotix.view.fragment.dialog.common.FullscreenDialogFragment;

import com.embarcadero.javaandroid.JSONValueType;
import com.embarcadero.javaandroid.TJSONArray;
import com.embarcadero.javaandroid.TJSONNumber;
import com.embarcadero.javaandroid.TJSONObject;
import com.embarcadero.javaandroid.TJSONValue;

import futura.android.consulta.dinamica.br.DinamicaConsultaView;
import futura.android.mensage.br.MensagemView;
import futura.android.util.br.FuncoesUteis;

import melbeTec.dialog.CobrancaTipoDialog;
import melbeTec.dialog.ContaCorrenteDialog;
import melbeTec.dialog.PedidosTrocaDevolucaoDialog;
import melbeTec.model.pedido.FaturaPrazo;
import melbeTec.model.pedido.Pagamento;
import melbeTec.model.pedido.PedidoLookup;
import melbeTec.parcelable.PagamentoParcelable;
import melbeTec.replicador.controle.ControleReplicacaoGetRegistrosSQL;
import melbeTec.replicador.core.ReplicadorSincronoRunnable;
import melbeTec.valepresente.ValePresente;
import melbeTec.valepresente.ValePresenteItemParcelable;
import melbeTec.valepresente.ValePresentePagamento;
import melbeTec.valepresente.ValePresentePagamentoParcelable;

import java.util.ArrayList;

public class PDVPedidoVendaPagamentoView extends BaseActivity {

    /**
     * Key under which onSaveObjects stores mPagamento and onCreate reads it back when the activity
     * is recreated.
     */
    private static final String OBJECT_PAGAMENTO = "object_pagamento";
    private static final String PEDIDO_ID_EXTRA_NAME = "pedido_id";
    private static final String TIPOS_NAO_SUPORTADOS_EXTRA_NAME = "tipos_nao_suportados";
    /**
     * Static so the instance started by execute can reach the listener given by the caller; it is
     * null until execute runs, and each call replaces it.
     */
    private static PagamentoPDVListener mPagamentoPDVListener;
    /**
     * Caller activity whose own intent holds the "executed" flag read and set in callSucessEvent.
     */
    private static Activity mActivity;
    private static final String PEDIDO_PAGAMENTO_EXTRA_PARCELABLE = "pedido_pagamento_extra_parcelable";
    /**
     * Extra stored on the caller's intent, not on this activity's intent, so it outlives this
     * screen.
     */
    private static final String PEDIDO_PAGAMENTO_EXTRA_EXECUTOU = "pedido_pagamento_extra_executou";
    private static final String PEDIDO_PAGAMENTO_INTENT_FILTER = "pedido_pagamento_intent_filter";
    private Pagamento mPagamento;
    /**
     * Set when salvarDados begins a confirmation and cleared by every error handler and by
     * gerarConta; while true, salvarDados returns at once.
     */
    private boolean mConfirmacaoPagamentoEmAndamento;
    /**
     * True while the caller's order sync for a FATURA payment is pending, so a second sync is not
     * started.
     */
    private boolean mSincronizandoPedidoFatura;

    /**
     * Order handed to the payment fragment in onCreate; it is only set through execute.
     */
    private static PedidoLookup mPedido;

    /**
     * Entry point for callers: static state must be set before startActivity, because onCreate and
     * callSucessEvent read it from the new instance.
     */
    public static void execute(final Activity pActivity, int pPedidoID, PedidoLookup pPedido, ArrayList<TiposComum.TipoPgto> pTiposNaoSuportados, PagamentoPDVListener pPagamentoPDVListener) {

        mPagamentoPDVListener = pPagamentoPDVListener;
        mActivity = pActivity;
        mPedido = pPedido;

        // Resets the flag to false so callSucessEvent notifies the listener for this run even if
        // an earlier run on the same caller set it to true.
        pActivity.getIntent().putExtra(PEDIDO_PAGAMENTO_EXTRA_EXECUTOU, false);

        Intent lIntent = new Intent(pActivity, PDVPedidoVendaPagamentoView.class);
        lIntent.putExtra(PEDIDO_ID_EXTRA_NAME, pPedidoID);
        lIntent.putExtra(TIPOS_NAO_SUPORTADOS_EXTRA_NAME, pTiposNaoSuportados);
        pActivity.startActivity(lIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_venda_pdv_pagamento_view);

        // Adds the fragment only on first creation; on recreation the fragment manager restores
        // the fragment it already holds, so adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            FullscreenDialogFragment lDialogFragment = PagamentoDialogFragment.Companion.newInstance(mPedido, this);
            lDialogFragment.setCancelable(false);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment, lDialogFragment, "TAG_FRAGMENT")
                    .commit();
        }

        try {

            // Takes the Pagamento saved by onSaveObjects when the activity is being rebuilt.
            if (hasSavedInstance()) {
                mPagamento = (Pagamento) popObject(OBJECT_PAGAMENTO);
            }

            // Builds a fresh Pagamento when nothing was restored; a missing order id extra falls
            // back to 0.
            if (mPagamento == null) {
                int lPedidoID = getIntent().getIntExtra(PEDIDO_ID_EXTRA_NAME, 0);
                ArrayList<TiposComum.TipoPgto> lTiposNaoSuportados = (ArrayList<TiposComum.TipoPgto>) getIntent().getSerializableExtra(TIPOS_NAO_SUPORTADOS_EXTRA_NAME);

                mPagamento = new Pagamento(lPedidoID, lTiposNaoSuportados);
            }

            // Any exception here, including a failing SQL build, shows the error and closes the
            // screen.
            consultarServidor();
        } catch (Exception ex) {
            exibirErroFinishActivity(ex);
        }
    }

    /**
     * Queries the server only on a fresh start; a restored Pagamento is kept as saved. The result
     * array comes back in the same order as the SQL list, which is why the readers index it by
     * SqlConsultaServidor ordinal.
     */
    private void consultarServidor() throws Exception {

        if (hasSavedInstance()) {
            return;
        }

        final ControleReplicacaoGetRegistrosSQL lControleReplicacao = new ControleReplicacaoGetRegistrosSQL();
        lControleReplicacao.setSQLs(getSQLConsultaServidor());
        lControleReplicacao.setOnFinalizada(new ReplicadorSincronoRunnable.ReplicacaoFinalizada() {
            @Override
            public void OnSucesso() {
                try {
                    // One entry per SQL sent; a failure while reading either entry closes the
                    // screen through exibirErroFinishActivity.
                    TJSONArray ltJSONArray = lControleReplicacao.getResult();

                    mPagamento.setClienteConsumidorID(getClienteConsumidorID(ltJSONArray));
                    mPagamento.setCadastroCrediario(getCadastroCrediario(ltJSONArray));
                } catch (Exception ex) {
                    exibirErroFinishActivity(ex);
                }
            }

            @Override
            public void OnErro(String error) {
                exibirErroFinishActivity(new Exception(error));
            }
        });
        lControleReplicacao.execute(this);
    }

    /**
     * Constant order sets both the order of the SQL list and the index each result is read from; a
     * new constant needs a case in the switch below or the default throws.
     */
    private enum SqlConsultaServidor {
        PARAMETROS,
        CONVENIO
    }

    private ArrayList<String> getSQLConsultaServidor() throws Exception {
        ArrayList<String> lSQLs = new ArrayList<>();
        // With the current constants this yields PARAMETROS at index 0 and CONVENIO at index 1.
        for (int i = 0; i < SqlConsultaServidor.values().length; i++) {
            lSQLs.add(getSQLConsultaServidor(SqlConsultaServidor.values()[i]));
        }
        return lSQLs;
    }

    static final String SQL_CONSULTA_PARAMETROS = "SELECT FK_CLIENTE FROM PARAMETROS";
    static final String SQL_CONSULTA_CONVENIO = "SELECT TRABALHO_DEMITIDO, EMPRESA_CONVENIADA, FK_EMPREGO FROM CADASTRO_CREDIARIO WHERE FK_CADASTRO = :FK_CADASTRO";

    private String getSQLConsultaServidor(SqlConsultaServidor pSqlConsultaServidor) throws Exception {
        switch (pSqlConsultaServidor) {
            case PARAMETROS:
                return SQL_CONSULTA_PARAMETROS;
            case CONVENIO:
                // Needs mPagamento already built, since the order's cadastro is spliced into the
                // text; for cadastro 57 the clause becomes "WHERE FK_CADASTRO = 57".
                return SQL_CONSULTA_CONVENIO.replaceAll(":FK_CADASTRO", String.valueOf(mPagamento.getPedido().getCadastro()));
            default:
                throw new Exception("Consulta não implementada.");
        }
    }

    /**
     * Reads the first row of the PARAMETROS result's "resultado" array and returns FK_CLIENTE as
     * an int, or 0 when that value is not a JSON number, for example null.
     */
    static int getClienteConsumidorID(TJSONArray pJSONArray) {
        TJSONObject ltJSONObject = pJSONArray.getAsJsonObject(SqlConsultaServidor.PARAMETROS.ordinal());
        TJSONArray ltParametros = ltJSONObject.getJSONArray("resultado");
        ltJSONObject = ltParametros.getAsJsonObject(0);

        TJSONValue ltJSONValue = ltJSONObject.get("FK_CLIENTE").value;
        if (ltJSONValue.getJsonValueType() == JSONValueType.JSONNumber) {
            TJSONNumber ltJSONNumber = (TJSONNumber) ltJSONValue;
            return ltJSONNumber.getValue().intValue();
        }

        return 0;
    }

    /**
     * Returns null when the CONVENIO query found no row; otherwise each column that is JSON null
     * leaves its field at the object's default.
     */
    static Pagamento.CadastroCrediario getCadastroCrediario(TJSONArray pJSONArray) {
        TJSONObject ltJSONObject = pJSONArray.getAsJsonObject(SqlConsultaServidor.CONVENIO.ordinal());
        TJSONArray ltConvenio = ltJSONObject.getJSONArray("resultado");

        if (ltConvenio.size() == 0) {
            return null;
        }

        Pagamento.CadastroCrediario lCadastroCrediario = new Pagamento.CadastroCrediario();

        ltJSONObject = ltConvenio.getAsJsonObject(0);

        TJSONValue ltJSONValue = ltJSONObject.get("TRABALHO_DEMITIDO").value;
        if (ltJSONValue.getJsonValueType() != JSONValueType.JSONNull) {
            String lTrabalhoDemitido = ltJSONObject.getString("TRABALHO_DEMITIDO");
            // Only "S", compared without case, counts as dismissed; any other text sets false.
            lCadastroCrediario.setDemitido(lTrabalhoDemitido.equalsIgnoreCase("S"));
        }

        ltJSONValue = ltJSONObject.get("EMPRESA_CONVENIADA").value;
        if (ltJSONValue.getJsonValueType() != JSONValueType.JSONNull) {
            String lEmpresaConveniada = ltJSONObject.getString("EMPRESA_CONVENIADA");
            // Same rule as above: "S" in any case means the company has an agreement.
            lCadastroCrediario.setConvenio(lEmpresaConveniada.equalsIgnoreCase("S"));
        }

        ltJSONValue = ltJSONObject.get("FK_EMPREGO").value;
        if (ltJSONValue.getJsonValueType() != JSONValueType.JSONNull) {
            int lEmpregoID = ltJSONObject.getInt("FK_EMPREGO");
            lCadastroCrediario.setEmpregoID(lEmpregoID);
        }

        return lCadastroCrediario;
    }

    @Override
    protected void onSaveObjects() {
        // Stores the current payment under the key onCreate reads back, before the base class
        // saves its own objects.
        putObject(OBJECT_PAGAMENTO, mPagamento);

        super.onSaveObjects();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu pMenu) {
        getMenuInflater().inflate(R.menu.menu_cadastro, pMenu);
        return super.onCreateOptionsMenu(pMenu);
    }

    /**
     * Called from the menu and with the fragment's edited Pagamento; the flag set here stays true
     * until a failure path or gerarConta clears it. FATURA payments sync the order first and
     * continue to executarSalvarDados only from the sync callback.
     */
    public void salvarDados(Pagamento pPagamento) {

        if (mConfirmacaoPagamentoEmAndamento) {
            return;
        }
        mConfirmacaoPagamentoEmAndamento = true;

        mPagamento = pPagamento;

        if (isPagamentoFatura()) {
            sincronizarPedidoAntesConfirmarFatura();
            return;
        }

        executarSalvarDados();
    }

    private boolean isPagamentoFatura() {
        // No item that generates an account means the payment is not treated as FATURA.
        Pagamento.PagamentoItem lPagamentoItem = mPagamento.getPagamentoItemGerarConta();
        return lPagamentoItem != null && lPagamentoItem.getTipoPagamento().getTipo() == TiposComum.TipoPgto.FATURA;
    }

    private void sincronizarPedidoAntesConfirmarFatura() {
        if (mSincronizandoPedidoFatura) {
            return;
        }

        // Without a listener the sync cannot run, so the in-progress flag is cleared to let the
        // user try again.
        if (mPagamentoPDVListener == null) {
            mConfirmacaoPagamentoEmAndamento = false;
            MensagemView.show(this, getString(R.string.erro_carregar_id_pedido), MensagemView.MensageTipo.ERRO);
            return;
        }

        mSincronizandoPedidoFatura = true;

        try {
            // The caller must answer with exactly one of the two callbacks; if neither arrives,
            // both flags stay set and later confirmations are ignored.
            mPagamentoPDVListener.onSincronizarPedidoAntesFatura(mPagamento, new PedidoFaturaSincronizadoListener() {
                @Override
                public void onSucesso() {
                    mSincronizandoPedidoFatura = false;
                    executarSalvarDados();
                }

                @Override
                public void onErro(Exception ex) {
                    mSincronizandoPedidoFatura = false;
                    mConfirmacaoPagamentoEmAndamento = false;
                    MensagemView.show(PDVPedidoVendaPagamentoView.this, FuncoesUteis.getExceptionMessage(ex), MensagemView.MensageTipo.ERRO);
                }
            });
        } catch (Exception ex) {
            // Covers a synchronous throw from the caller's sync method, clearing both flags as
            // onErro does.
            mSincronizandoPedidoFatura = false;
            mConfirmacaoPagamentoEmAndamento = false;
            MensagemView.show(this, FuncoesUteis.getExceptionMessage(ex), MensagemView.MensageTipo.ERRO);
        }
    }

    private void executarSalvarDados() {
        try {
            ValePresentePagamento lValePresentePagamento = ValePresentePagamento.getInstance();

            // First confirmation step; its onSucesso hands the voucher result to salvar, whose
            // validation and voucher-check exceptions are caught right below.
            lValePresentePagamento.execute(this, mPagamento, new ValePresentePagamento.OnValePresentePagamento() {
                @Override
                public void onSucesso(ValePresentePagamentoParcelable pValePresentePagamentoParcelable) {

                    try {
                        salvar(pValePresentePagamentoParcelable);
                    } catch (Exception ex) {
                        mConfirmacaoPagamentoEmAndamento = false;
                        MensagemView.show(PDVPedidoVendaPagamentoView.this, FuncoesUteis.getExceptionMessage(ex), MensagemView.MensageTipo.ERRO);
                    }

                }

                @Override
                public void onError(String pMsgErro) {
                    mConfirmacaoPagamentoEmAndamento = false;
                    // Voucher-step failures are shown as a warning, while the other failures in
                    // this class are shown as errors.
                    MensagemView.show(PDVPedidoVendaPagamentoView.this, pMsgErro, MensagemView.MensageTipo.AVISO);
                }
            });
        } catch (Exception ex) {
            mConfirmacaoPagamentoEmAndamento = false;
            MensagemView.show(this, FuncoesUteis.getExceptionMessage(ex), MensagemView.MensageTipo.ERRO);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem pItem) {
        if (pItem.getItemId() == R.id.menu_cadastro_salvar) {
            // The menu save confirms the Pagamento currently held, not one passed from the
            // fragment.
            salvarDados(mPagamento);
        }

        // Returns true for any item, so every menu selection is treated as handled here.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation first; only the positive choice calls the superclass handler,
        // which closes the screen without notifying the listener.
        FuncoesUteis.Confirmacao(R.string.Cancelar, R.string.cancelar_pagamento_confirmacao, this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PDVPedidoVendaPagamentoView.super.onBackPressed();
            }
        }, null);
    }

    private void salvar(final ValePresentePagamentoParcelable pValePresentePagamentoParcelable) throws Exception {
        // Validation runs before the voucher check; if it throws, the caller's catch clears the
        // flag and shows the message.
        mPagamento.validar();

        ValePresente.OnValePresente lOnValePresente = new ValePresente.OnValePresente() {
            @Override
            public void onSucesso(ArrayList<ValePresenteItemParcelable> pValePresenteItemParcelables) {

                // Same item that isPagamentoFatura inspects; when present, the account dialogs
                // fill lPagamentoParcelable before the exchange/return step runs.
                final Pagamento.PagamentoItem lPagamentoItem = mPagamento.getPagamentoItemGerarConta();
                final PagamentoParcelable lPagamentoParcelable = new PagamentoParcelable();

                // The intent only gathers the results as extras and is passed to callSucessEvent,
                // which unpacks them for the listener.
                final Intent lIntent = new Intent(PEDIDO_PAGAMENTO_INTENT_FILTER);
                lIntent.putParcelableArrayListExtra("vale_presente_item_parcelable", pValePresenteItemParcelables);
                lIntent.putExtra("vale_presente_pagamento_parcelable", pValePresentePagamentoParcelable);
                lIntent.putExtra(PEDIDO_PAGAMENTO_EXTRA_PARCELABLE, lPagamentoParcelable);

                if (lPagamentoItem != null) {
                    gerarConta(lPagamentoItem, lPagamentoParcelable, new GerarContaListener() {
                        @Override
                        public void onSucesso() {
                            try {
                                setTrocaDevolucao(lPagamentoParcelable, lIntent);
                            } catch (Exception ex) {
                                mConfirmacaoPagamentoEmAndamento = false;
                                MensagemView.show(PDVPedidoVendaPagamentoView.this, FuncoesUteis.getExceptionMessage(ex), MensagemView.MensageTipo.ERRO);
                            }
                        }
                    });
                } else {
                    try {
                        setTrocaDevolucao(lPagamentoParcelable, lIntent);
                    } catch (Exception ex) {
                        mConfirmacaoPagamentoEmAndamento = false;
                        MensagemView.show(PDVPedidoVendaPagamentoView.this, FuncoesUteis.getExceptionMessage(ex), MensagemView.MensageTipo.ERRO);
                    }
                }
            }

            @Override
            public void onError(String pErro) {
                mConfirmacaoPagamentoEmAndamento = false;
                MensagemView.show(PDVPedidoVendaPagamentoView.this, FuncoesUteis.formatDoisPontos(R.string.erro_verificar_vale_presente, pErro), MensagemView.MensageTipo.ERRO);
            }
        };

        ValePresente lValePresente = ValePresente.getInstance();
        // Checks the gift vouchers of this order id; the callbacks above continue or stop the
        // confirmation.
        lValePresente.execute(this, mPagamento.getPedido().getId(), lOnValePresente);
    }

    private void setTrocaDevolucao(final PagamentoParcelable pPagamentoParcelable, final Intent pIntent) throws Exception {
        // The choice dialog appears only when there is an exchange/return payment item and at
        // least one candidate order; otherwise the id already on the Pagamento is copied.
        if (mPagamento.getPagamentoItemTrocaDevolucao() != null && mPagamento.getPedidosTrocaDevolucao() != null && mPagamento.getPedidosTrocaDevolucao().size() > 0) {
            PedidosTrocaDevolucaoDialog.show(this, mPagamento.getPedidosTrocaDevolucao(), new PedidosTrocaDevolucaoDialog.Listener() {
                @Override
                public void onGetPedido(TJSONObject pJSONObject) {
                    try {
                        if (pJSONObject != null) {
                            // The chosen row's ID is read as a JSON number; with no row chosen,
                            // the parcelable keeps its id and the save still runs.
                            int lTrocaDevolucaoPedidoID = ((TJSONNumber) pJSONObject.get("ID").value).getValue().intValue();

                            pPagamentoParcelable.setTrocaDevolucaoPedidoID(lTrocaDevolucaoPedidoID);
                        }

                        executeSave(pIntent);
                    } catch (Exception ex) {
                        mConfirmacaoPagamentoEmAndamento = false;
                        MensagemView.show(PDVPedidoVendaPagamentoView.this, FuncoesUteis.getExceptionMessage(ex), MensagemView.MensageTipo.ERRO);
                    }
                }
            });
        } else {
            pPagamentoParcelable.setTrocaDevolucaoPedidoID(mPagamento.getTrocaDevolucaoPedidoID());
            executeSave(pIntent);
        }
    }

    private void executeSave(Intent pIntent) throws Exception {
        // Saving comes before notification and finish, so if save throws, the listener is not
        // called and the screen stays open with the flag cleared by the caller's catch.
        mPagamento.save();

        setCaixaItemDadosTef(pIntent);

        callSucessEvent(pIntent);

        finish();
    }

    private void setCaixaItemDadosTef(Intent pIntent) {
        if (pIntent == null) {
            return;
        }

        // Adds the TEF data held by the Pagamento to the payment parcelable and writes it back
        // under the same key so callSucessEvent reads the updated object.
        PagamentoParcelable lPagamentoParcelable = pIntent.getParcelableExtra(PEDIDO_PAGAMENTO_EXTRA_PARCELABLE);
        if (lPagamentoParcelable != null) {
            lPagamentoParcelable.setCaixaItemDadosTefJson(mPagamento.getCaixaItemDadosTefJson());
            pIntent.putExtra(PEDIDO_PAGAMENTO_EXTRA_PARCELABLE, lPagamentoParcelable);
        }
    }

    /**
     * Notifies the caller's listener at most once per execute call; a null intent or an
     * already-set flag skips notification.
     */
    public void callSucessEvent(Intent pIntent) {
        if (pIntent == null) {
            return;
        }

        // Flag on the caller's intent keeps the listener from being notified twice
        if (!mActivity.getIntent().getBooleanExtra(PEDIDO_PAGAMENTO_EXTRA_EXECUTOU, false)) {
            mActivity.getIntent().putExtra(PEDIDO_PAGAMENTO_EXTRA_EXECUTOU, true);

            if (mPagamentoPDVListener != null) {
                // The listener receives the payment parcelable, the voucher items and the voucher
                // payment read back from the extras set in salvar.
                mPagamentoPDVListener.onSetPagamento(
                        (PagamentoParcelable) pIntent.getParcelableExtra(PEDIDO_PAGAMENTO_EXTRA_PARCELABLE),
                        pIntent.getParcelableArrayListExtra("vale_presente_item_parcelable"),
                        (ValePresentePagamentoParcelable) pIntent.getParcelableExtra("vale_presente_pagamento_parcelable"));
            }
        }
    }

    /**
     * Implemented by the caller of execute: one method receives the confirmed payment, the other
     * syncs the order before a FATURA payment is confirmed.
     */
    public interface PagamentoPDVListener {
        void onSetPagamento(PagamentoParcelable pPagamentoParcelable, ArrayList<ValePresenteItemParcelable> pValePresenteItemParcelables, ValePresentePagamentoParcelable pValePresentePagamentoParcelable);

        void onSincronizarPedidoAntesFatura(Pagamento pPagamento, PedidoFaturaSincronizadoListener pPedidoFaturaSincronizadoListener);
    }

    /**
     * Reply the caller gives after the sync; onSucesso resumes the confirmation and onErro ends it
     * with a message.
     */
    public interface PedidoFaturaSincronizadoListener {
        void onSucesso();

        void onErro(Exception pException);
    }

    /**
     * Clears the in-progress flag before the dialogs, so a dialog chain that never reaches
     * pListener does not block later confirmations.
     */
    private void gerarConta(final Pagamento.PagamentoItem pPagamentoItem, final PagamentoParcelable pPagamentoParcelable, final GerarContaListener pListener) {

        mConfirmacaoPagamentoEmAndamento = false;

        exibirSelecaoTipoCobranca(this, mPagamento, pPagamentoItem, pPagamentoParcelable, pListener);
    }

    /** The charge type, account and term dialogs over pActivity; also used by PedidoVendaPagamentoView. */
    static void exibirSelecaoTipoCobranca(final Activity pActivity, final Pagamento pPagamento, final Pagamento.PagamentoItem pPagamentoItem, final PagamentoParcelable pPagamentoParcelable, final GerarContaListener pListener) {

        // Dialogs run in sequence: charge type, then a current account for the order's company and
        // that type, then the payment-term lookup; the parcelable is filled and pListener called
        // only when the term lookup returns.
        CobrancaTipoDialog.show(pActivity, new CobrancaTipoDialog.Listener() {
            @Override
            public void onGetCobrancaTipo(final TiposComum.CobrancaTipo pCobrancaTipo) {

                try {

                    ContaCorrenteDialog.show(pActivity, pPagamento.getPedido().getEmpresa(), pCobrancaTipo, new ContaCorrenteDialog.Listener() {
                        @Override
                        public void onGetContaCorrente(final int pContaCorrenteId) {
                            ConsultaView.FaturaPrazo(null, pActivity, new DinamicaConsultaView.DinamicaConsultaResult() {
                                @Override
                                public void OnResult(Object pResult, Integer resultId) {
                                    pPagamentoParcelable.setGerarConta(true);
                                    pPagamentoParcelable.setCobrancaTipo(pCobrancaTipo);
                                    pPagamentoParcelable.setContaCorrenteID(pContaCorrenteId);
                                    // Account holder id depends on the payment item type; see
                                    // getContaCadastroId.
                                    pPagamentoParcelable.setContaCadastroID(getContaCadastroId(pPagamento, pPagamentoItem.getTipoPagamento().getTipo()));
                                    // The term lookup result is cast to Integer and used as the
                                    // payment term id.
                                    pPagamentoParcelable.setFaturaPrazoID((Integer) pResult);
                                    pPagamentoParcelable.setValorConta(pPagamentoItem.getValor());

                                    pListener.onSucesso();
                                }
                            }, FaturaPrazo.FaturaPrazoTipoConta.RECEBER);
                        }

                        @Override
                        public void onErro(Exception pException) {
                            MensagemView.show(pActivity, FuncoesUteis.getExceptionMessage(pException), MensagemView.MensageTipo.ERRO);
                        }
                    });

                } catch (Exception ex) {
                    MensagemView.show(pActivity, FuncoesUteis.getExceptionMessage(ex), MensagemView.MensageTipo.ERRO);
                }
            }
        });
    }

    /**
     * For CONVENIO the account holder is the employer id from the credit registration loaded from
     * the server; for any other type it is the order's cadastro.
     */
    private static int getContaCadastroId(Pagamento pPagamento, TiposComum.TipoPgto pTipoPgto) {
        if (pTipoPgto == TiposComum.TipoPgto.CONVENIO) {
            return pPagamento.getCadastroCrediario().getEmpregoID();
        }
        return pPagamento.getPedido().getCadastro();
    }

    /**
     * Called once the account fields are filled, letting the caller continue its own confirmation
     * steps.
     */
    public interface GerarContaListener {

        void onSucesso();
    }
}
