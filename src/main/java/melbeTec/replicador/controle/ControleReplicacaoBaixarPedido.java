/*
 * Settles an order that was already sent, first on the server and then locally. The setters fill
 * the request state. executar runs on the replicator thread and packs that state into one JSON
 * request to pedido/baixar. It keeps the answer in mJSONOut, and only then opens a local
 * transaction that marks the order and clears the sent cash entries from the change log. The
 * answer goes to onSuccess as a one-element array, and any exception, from the server or the
 * database, goes to onError.
 */
package melbeTec.replicador.controle;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import br.com.syrotix.lib.tipo.TiposComum;

import com.embarcadero.javaandroid.TJSONArray;
import com.embarcadero.javaandroid.TJSONObject;

import futura.android.basedados.br.BaseDados;
import futura.android.geral.Tipos;
import futura.android.replicador.br.base.ReplicadorBaseCmd;

import melbeTec.replicador.core.ReplicadorSincronoRunnable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Baixa de um pedido no servidor: o pedido (ja enviado) com os lancamentos de caixa do pagamento,
 * os vales-presentes vendidos e o usado no pagamento, e a conta a receber a gerar (tipo de
 * cobranca, conta corrente, cliente, prazo e valor). O servidor responde (getJSONOut) com a conta e
 * as parcelas geradas (CONTA, CONTA_PARCELA) e um aviso ao operador (AVISO). Baixado, o pedido
 * local fica BAIXADO e os lancamentos enviados saem do log de alteracoes.
 */
public class ControleReplicacaoBaixarPedido extends ReplicadorSincronoRunnable {

    /**
     * The Integer fields may stay null, and put with a null value leaves that key out of the
     * request. The int, float and boolean fields are always sent, as 0 or false when never set.
     */
    private Integer mUsuarioID;
    /**
     * Sent by ordinal, as mCobrancaTipo is, so the server reads the position of the constant;
     * reordering either enum changes what is sent.
     */
    private Tipos.PedidoBaixaTipo mPedidoBaixaTipo;
    private int mNroCaixa;
    private boolean mGerarConta;
    private TiposComum.CobrancaTipo mCobrancaTipo;
    private int mContaCorrenteID;
    private Integer mContaCadastroID;
    private int mFaturaPrazoID;
    private boolean mFaturaPrazoPedido;
    private int mTrocaDevolucaoPedidoID;
    private float mValorConta;
    private int mCaixaID;
    private int mTerminalID;
    private Integer mPedidoID;
    private TJSONArray mCaixaItens;
    private TJSONArray mValePresenteItens;
    private TJSONArray mValePresentePagamento;
    /**
     * Starts empty, and each run replaces it rather than filling it.
     */
    private TJSONObject mJSONOut = new TJSONObject();

    public void setUsuarioID(Integer pUsuarioID) {
        mUsuarioID = pUsuarioID;
    }

    public void setPedidoBaixaTipo(Tipos.PedidoBaixaTipo pPedidoBaixaTipo) {
        mPedidoBaixaTipo = pPedidoBaixaTipo;
    }

    public void setNroCaixa(int pNroCaixa) {
        mNroCaixa = pNroCaixa;
    }

    public void setGerarConta(boolean pGerarConta) {
        mGerarConta = pGerarConta;
    }

    public TiposComum.CobrancaTipo getCobrancaTipo() {
        return mCobrancaTipo;
    }

    public void setCobrancaTipo(TiposComum.CobrancaTipo pCobrancaTipo) {
        mCobrancaTipo = pCobrancaTipo;
    }

    public void setContaCorrenteID(int pContaCorrenteID) {
        mContaCorrenteID = pContaCorrenteID;
    }

    public Integer getContaCadastroID() {
        return mContaCadastroID;
    }

    public void setContaCadastroID(Integer pContaCadastroID) {
        mContaCadastroID = pContaCadastroID;
    }

    public void setFaturaPrazoID(int pFaturaPrazoID) {
        mFaturaPrazoID = pFaturaPrazoID;
    }

    /** Com true, a conta usa o prazo do proprio pedido (e nao o de setFaturaPrazoID). */
    public void setFaturaPrazoPedido(boolean pFaturaPrazoPedido) {
        mFaturaPrazoPedido = pFaturaPrazoPedido;
    }

    public void setTrocaDevolucaoPedidoID(int pTrocaDevolucaoPedidoID) {
        mTrocaDevolucaoPedidoID = pTrocaDevolucaoPedidoID;
    }

    public void setValorConta(float pValorConta) {
        mValorConta = pValorConta;
    }

    public void setCaixaID(int pCaixaID) {
        mCaixaID = pCaixaID;
    }

    public void setTerminalID(int pTerminalID) {
        mTerminalID = pTerminalID;
    }

    public Integer getPedidoID() {
        return mPedidoID;
    }

    public void setPedidoID(Integer pPedidoID) {
        mPedidoID = pPedidoID;
    }

    public void setCaixaItens(TJSONArray pCaixaItens) {
        mCaixaItens = pCaixaItens;
    }

    public void setValePresenteItens(TJSONArray pValePresenteItens) {
        mValePresenteItens = pValePresenteItens;
    }

    public void setValePresentePagamento(TJSONArray pValePresentePagamento) {
        mValePresentePagamento = pValePresentePagamento;
    }

    /** A resposta do servidor (AVISO, CONTA, CONTA_PARCELA), depois do fim; vazia antes. */
    public TJSONObject getJSONOut() {
        return mJSONOut;
    }

    @Override
    protected TJSONArray executar() throws Exception {
        // Each TJSONArray goes through lista, so an unset list is sent as an empty array instead
        // of being left out. mValorConta widens to double on the way in.
        JSONObject pedido = new JSONObject()
                .put("pedido_id", mPedidoID)
                .put("usuario_id", mUsuarioID)
                .put("pedido_baixa_tipo", mPedidoBaixaTipo == null ? null : mPedidoBaixaTipo.ordinal())
                .put("nro_caixa", mNroCaixa)
                .put("caixa_id", mCaixaID)
                .put("terminal_id", mTerminalID)
                .put("gerar_conta", mGerarConta)
                .put("cobranca_tipo", mCobrancaTipo == null ? null : mCobrancaTipo.ordinal())
                .put("conta_corrente_id", mContaCorrenteID)
                .put("conta_cadastro_id", mContaCadastroID)
                .put("fatura_prazo_id", mFaturaPrazoID)
                .put("fatura_prazo_pedido", mFaturaPrazoPedido)
                .put("troca_devolucao_pedido_id", mTrocaDevolucaoPedidoID)
                .put("valor_conta", mValorConta)
                .put("caixa_itens", lista(mCaixaItens))
                .put("vale_presente_itens", lista(mValePresenteItens))
                .put("vale_presente_pagamento", lista(mValePresentePagamento));
        JSONObject resposta = ReplicadorBaseCmd.executar("pedido/baixar", pedido);
        // The server answer is copied as text into the TJSONObject that getJSONOut exposes.
        mJSONOut = new TJSONObject(resposta.toString());

        BaseDados baseDados = BaseDados.getInstance();
        SQLiteDatabase db = baseDados.getDatabase();
        // Reached only after the server has answered, so if pedido/baixar throws, the local order
        // and the change log stay as they were.
        baseDados.StartTransaction();
        try {
            ContentValues status = new ContentValues();
            status.put("status", TiposComum.PedidoStatus.BAIXADO.ordinal());
            // The order is found by its local _id, which is the same mPedidoID that was sent as
            // pedido_id.
            db.update("pedido", status, "_id = ?", new String[]{String.valueOf(mPedidoID)});
            // The cash entries are converted again from mCaixaItens. Each one must carry an
            // integer id; otherwise getInt throws and the whole transaction is rolled back.
            JSONArray caixaItens = lista(mCaixaItens);
            for (int i = 0; i < caixaItens.length(); i++)
                db.delete("change", "table_name = 'caixa_item' and pk_value = ?", new String[]{String.valueOf(caixaItens.getJSONObject(i).getInt("id"))});
            baseDados.CommitTransaction();
        } catch (Exception e) {
            // Rolling back also undoes the status change, and rethrowing sends the error on to
            // onError through run.
            baseDados.RollbackTransaction();
            throw e;
        }
        return new TJSONArray(new JSONArray().put(resposta));
    }

    /**
     * Converts from TJSONArray to org.json through the JSON text; null becomes an empty array.
     */
    private static JSONArray lista(TJSONArray pLista) throws Exception {
        return pLista == null ? new JSONArray() : new JSONArray(pLista.toString());
    }
}
