package melbeTec.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import br.com.syrotix.genericmodel.R;
import br.com.syrotix.lib.tipo.TiposComum;

import com.embarcadero.javaandroid.TJSONArray;
import com.embarcadero.javaandroid.TJSONNumber;
import com.embarcadero.javaandroid.TJSONObject;

import futura.android.mensage.br.MensagemView;
import futura.android.util.br.FuncoesUteis;

import melbeTec.dialog.PedidosTrocaDevolucaoDialog;
import melbeTec.fragment.PedidoVendaPagamentoFrag;
import melbeTec.model.pedido.Pagamento;
import melbeTec.parcelable.PagamentoParcelable;
import melbeTec.replicador.controle.ControleReplicacaoGetRegistrosSQL;
import melbeTec.replicador.core.ReplicadorSincronoRunnable;
import melbeTec.valepresente.ValePresente;
import melbeTec.valepresente.ValePresenteItemParcelable;
import melbeTec.valepresente.ValePresentePagamento;
import melbeTec.valepresente.ValePresentePagamentoParcelable;

import java.util.ArrayList;

/**
 * Payment screen of PedidoBaixa.execute for the PDV settlement types: hosts PedidoVendaPagamentoFrag
 * over one Pagamento of the order (one row per payment type), with the server's consumer client
 * and the client's convenio data for its checks. Confirmar validates the payment, takes the gift
 * cards, asks charge type, current account and term when a payment type makes an account, asks the
 * exchange order when the exchange credit came whole, saves the payment (caixa_item) and reports
 * it through PagamentoListener.onSetPagamento; leaving the screen reports nothing.
 */
public class PedidoVendaPagamentoView extends BaseActivity implements PedidoVendaPagamentoFrag.Listener {

    private static final String OBJECT_PAGAMENTO = "object_pagamento";
    private static final String PEDIDO_ID_EXTRA_NAME = "pedido_id";
    private static final String TIPOS_NAO_SUPORTADOS_EXTRA_NAME = "tipos_nao_suportados";

    /** The caller's listener, which cannot travel in the Intent: the one of the last execute. */
    private static PagamentoListener mPagamentoListener;

    private Pagamento mPagamento;
    /**
     * True from a tap on Confirmar until the payment is saved or a step fails, so a second tap
     * does nothing while the asynchronous steps run. It is false while the account dialogs wait
     * for an answer.
     */
    private boolean mConfirmacaoEmAndamento;

    public interface PagamentoListener {
        void onSetPagamento(PagamentoParcelable pPagamentoParcelable, ArrayList<ValePresenteItemParcelable> pValePresenteItemParcelables, ValePresentePagamentoParcelable pValePresentePagamentoParcelable);
    }

    public static void execute(Activity pActivity, int pPedidoID, ArrayList<TiposComum.TipoPgto> pTiposNaoSuportados, PagamentoListener pPagamentoListener) {
        // Replaces the listener of any earlier call; it is the only way the result gets back to
        // the caller.
        mPagamentoListener = pPagamentoListener;

        Intent lIntent = new Intent(pActivity, PedidoVendaPagamentoView.class);
        lIntent.putExtra(PEDIDO_ID_EXTRA_NAME, pPedidoID);
        // Travels as a Serializable extra and is cast back to the same list type in onCreate.
        lIntent.putExtra(TIPOS_NAO_SUPORTADOS_EXTRA_NAME, pTiposNaoSuportados);
        pActivity.startActivity(lIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_venda_pagamento_view);

        try {
            // A Pagamento kept over a recreation comes back with what was typed and the server's data.
            if (hasSavedInstance()) {
                // The object put by onSaveObjects. It is null when none was kept, which falls
                // through to a fresh Pagamento.
                mPagamento = (Pagamento) popObject(OBJECT_PAGAMENTO);
            }

            if (mPagamento == null) {
                ArrayList<TiposComum.TipoPgto> lTiposNaoSuportados = (ArrayList<TiposComum.TipoPgto>) getIntent().getSerializableExtra(TIPOS_NAO_SUPORTADOS_EXTRA_NAME);

                // A missing order id reads as 0.
                mPagamento = new Pagamento(getIntent().getIntExtra(PEDIDO_ID_EXTRA_NAME, 0), lTiposNaoSuportados);

                // Only a fresh Pagamento queries the server; a restored one already holds the
                // results.
                consultarServidor();
            }
        } catch (Exception ex) {
            exibirErroFinishActivity(ex);
            // Without a Pagamento the title and the fragment cannot be set up, so onCreate stops
            // here.
            return;
        }

        ((TextView) findViewById(R.id.PedidoVendaPagamentoView_tvTitulo)).setText(getString(R.string.pagamento_titulo, String.valueOf(mPagamento.getPedido().getId())));

        findViewById(R.id.PedidoVendaPagamentoView_btConfirmar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmar();
            }
        });

        // The fragment manager brings the fragment back after a recreation; it is added only once.
        if (getSupportFragmentManager().findFragmentById(R.id.PedidoVendaPagamentoView_fragment) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.PedidoVendaPagamentoView_fragment, new PedidoVendaPagamentoFrag())
                    .commit();
        }
    }

    @Override
    public Pagamento onGetPagamento() {
        return mPagamento;
    }

    @Override
    protected void onSaveObjects() {
        putObject(OBJECT_PAGAMENTO, mPagamento);

        super.onSaveObjects();
    }

    //********************************************************************************************
    // Server data for the checks of FATURA and CONVENIO
    //********************************************************************************************
    private void consultarServidor() {
        ArrayList<String> lSQLs = new ArrayList<>();
        // The same queries, in the same order, as the newer screen's; its readers take the result.
        lSQLs.add(PDVPedidoVendaPagamentoView.SQL_CONSULTA_PARAMETROS);
        // The order's client id replaces the :FK_CADASTRO parameter as plain digits.
        lSQLs.add(PDVPedidoVendaPagamentoView.SQL_CONSULTA_CONVENIO.replace(":FK_CADASTRO", String.valueOf(mPagamento.getPedido().getCadastro())));

        final ControleReplicacaoGetRegistrosSQL lControleReplicacao = new ControleReplicacaoGetRegistrosSQL();
        lControleReplicacao.setSQLs(lSQLs);
        lControleReplicacao.setOnFinalizada(new ReplicadorSincronoRunnable.ReplicacaoFinalizada() {
            @Override
            public void OnSucesso() {
                try {
                    // A reading failure, like an error from the server, closes the screen, since
                    // the checks need this data.
                    TJSONArray ltJSONArray = lControleReplicacao.getResult();

                    mPagamento.setClienteConsumidorID(PDVPedidoVendaPagamentoView.getClienteConsumidorID(ltJSONArray));
                    mPagamento.setCadastroCrediario(PDVPedidoVendaPagamentoView.getCadastroCrediario(ltJSONArray));
                } catch (Exception ex) {
                    exibirErroFinishActivity(ex);
                }
            }

            @Override
            public void OnErro(String pErro) {
                exibirErroFinishActivity(new Exception(pErro));
            }
        });
        lControleReplicacao.execute(this);
    }

    //********************************************************************************************
    // Confirmar
    //********************************************************************************************
    /** One confirmation at a time; every failure releases it and shows why. */
    private void confirmar() {
        if (mConfirmacaoEmAndamento) {
            return;
        }
        // Set before the first asynchronous step, so taps while it runs return at once.
        mConfirmacaoEmAndamento = true;

        try {
            ValePresentePagamento.getInstance().execute(this, mPagamento, new ValePresentePagamento.OnValePresentePagamento() {
                @Override
                public void onSucesso(ValePresentePagamentoParcelable pValePresentePagamentoParcelable) {
                    try {
                        // A failed validation or gift card step releases the confirmation through
                        // exibirErro.
                        salvar(pValePresentePagamentoParcelable);
                    } catch (Exception ex) {
                        exibirErro(ex);
                    }
                }

                @Override
                public void onError(String pMsgErro) {
                    mConfirmacaoEmAndamento = false;
                    MensagemView.show(PedidoVendaPagamentoView.this, pMsgErro, MensagemView.MensageTipo.AVISO);
                }
            });
        } catch (Exception ex) {
            exibirErro(ex);
        }
    }

    /** Validates first; then the order's gift cards, the account and the exchange order. */
    private void salvar(final ValePresentePagamentoParcelable pValePresentePagamentoParcelable) throws Exception {
        // Throws on an invalid payment before any gift card is queried; the caller shows the
        // message.
        mPagamento.validar();

        ValePresente.getInstance().execute(this, mPagamento.getPedido().getId(), new ValePresente.OnValePresente() {
            @Override
            public void onSucesso(final ArrayList<ValePresenteItemParcelable> pValePresenteItemParcelables) {
                // One parcel is filled along the way. It is handed to the account dialogs, then
                // given the exchange order in setTrocaDevolucao and the TEF data in executeSave.
                final PagamentoParcelable lPagamentoParcelable = new PagamentoParcelable();
                final Runnable lSalvar = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            setTrocaDevolucao(lPagamentoParcelable, pValePresenteItemParcelables, pValePresentePagamentoParcelable);
                        } catch (Exception ex) {
                            exibirErro(ex);
                        }
                    }
                };

                Pagamento.PagamentoItem lPagamentoItem = mPagamento.getPagamentoItemGerarConta();

                // No payment type makes an account, so saving goes on without the dialogs.
                if (lPagamentoItem != null) {
                    gerarConta(lPagamentoItem, lPagamentoParcelable, lSalvar);
                } else {
                    lSalvar.run();
                }
            }

            @Override
            public void onError(String pErro) {
                mConfirmacaoEmAndamento = false;
                MensagemView.show(PedidoVendaPagamentoView.this, FuncoesUteis.formatDoisPontos(R.string.erro_verificar_vale_presente, pErro), MensagemView.MensageTipo.ERRO);
            }
        });
    }

    /**
     * The charge type, the current account of the order's company and the term of the account; then
     * pContinuar. The account is the client's, or for CONVENIO the employer's.
     */
    private void gerarConta(final Pagamento.PagamentoItem pPagamentoItem, final PagamentoParcelable pPagamentoParcelable, final Runnable pContinuar) {
        // Leaving one of these dialogs leaves the screen open for another confirmation.
        mConfirmacaoEmAndamento = false;
        PDVPedidoVendaPagamentoView.exibirSelecaoTipoCobranca(this, mPagamento, pPagamentoItem, pPagamentoParcelable, new PDVPedidoVendaPagamentoView.GerarContaListener() {
            @Override
            public void onSucesso() {
                // Taken again before the rest runs, so the save cannot start twice.
                mConfirmacaoEmAndamento = true;
                pContinuar.run();
            }
        });
    }

    /**
     * When the whole exchange credit was taken (its orders kept on the Pagamento), the order it
     * refers to is asked (none chosen: no order); otherwise it is the order chosen on the row.
     */
    private void setTrocaDevolucao(final PagamentoParcelable pPagamentoParcelable, final ArrayList<ValePresenteItemParcelable> pValePresenteItens, final ValePresentePagamentoParcelable pValePresentePagamento) throws Exception {
        // An empty or missing list of exchange orders also takes the row's order.
        if (mPagamento.getPagamentoItemTrocaDevolucao() != null && mPagamento.getPedidosTrocaDevolucao() != null && mPagamento.getPedidosTrocaDevolucao().size() > 0) {
            PedidosTrocaDevolucaoDialog.show(this, mPagamento.getPedidosTrocaDevolucao(), new PedidosTrocaDevolucaoDialog.Listener() {
                @Override
                public void onGetPedido(TJSONObject pPedido) {
                    try {
                        // Nothing chosen leaves the parcel without an exchange order and still
                        // saves.
                        if (pPedido != null) {
                            pPagamentoParcelable.setTrocaDevolucaoPedidoID(((TJSONNumber) pPedido.get("ID").value).getValue().intValue());
                        }

                        executeSave(pPagamentoParcelable, pValePresenteItens, pValePresentePagamento);
                    } catch (Exception ex) {
                        exibirErro(ex);
                    }
                }
            });
        } else {
            pPagamentoParcelable.setTrocaDevolucaoPedidoID(mPagamento.getTrocaDevolucaoPedidoID());
            executeSave(pPagamentoParcelable, pValePresenteItens, pValePresentePagamento);
        }
    }

    /** Saves the payment (its caixa_item rows and TEF data), reports it and closes the screen. */
    private void executeSave(PagamentoParcelable pPagamentoParcelable, ArrayList<ValePresenteItemParcelable> pValePresenteItens, ValePresentePagamentoParcelable pValePresentePagamento) throws Exception {
        // A failure here reports nothing and keeps the screen open for another try.
        mPagamento.save();

        // Read only once the save has gone through.
        pPagamentoParcelable.setCaixaItemDadosTefJson(mPagamento.getCaixaItemDadosTefJson());

        // With no listener the payment is still saved and the screen still closes.
        if (mPagamentoListener != null) {
            mPagamentoListener.onSetPagamento(pPagamentoParcelable, pValePresenteItens, pValePresentePagamento);
        }

        // Closes only after the listener has been called.
        finish();
    }

    private void exibirErro(Exception pException) {
        mConfirmacaoEmAndamento = false;
        MensagemView.show(this, FuncoesUteis.getExceptionMessage(pException), MensagemView.MensageTipo.ERRO);
    }
}
