/*
 * Decides whether an order's payment needs a gift card, and checks one before the payment goes on.
 * execute sums the payment rows that use gift-card payment types. For that sum it asks the user
 * for a card code through ValePresenteConsulta.pedirCodigo. It then runs a UTILIZACAO query for
 * that code and total, and answers through OnValePresentePagamento.
 */
package melbeTec.valepresente;

import android.app.Activity;

import br.com.syrotix.genericmodel.R;

import futura.android.basedados.br.BaseDados;

import melbeTec.model.pedido.Pagamento;
import melbeTec.replicador.core.ReplicadorSincronoRunnable;
import melbeTec.utils.GenericUtils;

/**
 * Pagamento com vale-presente (instancia unica): quando o pagamento tem valor em formas de
 * pagamento de vale-presente, pede o codigo do vale e confere no servidor que ele cobre esse valor
 * (vendido, sem uso e no prazo). Sem vale no pagamento, termina com null.
 */
public class ValePresentePagamento {

    public interface OnValePresentePagamento {
        void onSucesso(ValePresentePagamentoParcelable pValePresentePagamento);

        void onError(String pErro);
    }

    /**
     * Created lazily by getInstance. The class holds no other fields, so callers share nothing
     * through it.
     */
    private static ValePresentePagamento mInstance;

    public static synchronized ValePresentePagamento getInstance() {
        if (mInstance == null)
            mInstance = new ValePresentePagamento();
        return mInstance;
    }

    public void execute(final Activity pActivity, final Pagamento pPagamento, final OnValePresentePagamento pListener) {
        float valor = 0;
        for (Pagamento.PagamentoItem item : pPagamento.getPagamentoItens()) {
            // A row counts only when its value is positive and its type's tipo_pagamento lookup
            // for vale_presente gives "S". For example, 50.00 by gift card plus 30.00 in cash
            // gives a total of 50.00.
            if (item.getValor() > 0 && "S".equals(BaseDados.getInstance().getLoockup(String.valueOf(item.getTipoPagamento().getId()), "tipo_pagamento", "_id", "vale_presente", "")))
                valor += item.getValor();
        }
        // With no gift-card value there is nothing to check, so the listener gets success with
        // null and no code is asked for.
        if (valor <= 0) {
            pListener.onSucesso(null);
            return;
        }

        final float total = valor;
        ValePresenteConsulta.pedirCodigo(pActivity, pActivity.getString(R.string.vale_presente_pagamento, GenericUtils.formatarValor(total)), new ValePresenteConsulta.OnCodigo() {
            @Override
            public void onCodigo(String pCodigo) {
                final ValePresenteConsulta consulta = new ValePresenteConsulta(pCodigo, ValePresenteConsulta.Uso.UTILIZACAO, total);
                consulta.setOnFinalizada(new ReplicadorSincronoRunnable.ReplicacaoFinalizada() {
                    @Override
                    public void OnSucesso() {
                        // The code stored comes from the server's answer (the vale's CODIGO), not
                        // from the typed text.
                        pListener.onSucesso(new ValePresentePagamentoParcelable(consulta.getVale().optString("CODIGO"), pPagamento.getPedido().getId()));
                    }

                    @Override
                    public void OnErro(String pMensagem) {
                        pListener.onError(pMensagem);
                    }
                });
                consulta.execute(pActivity);
            }

            @Override
            public void onCancel() {
                // Closing the code prompt is reported as an error, so the caller treats it like a
                // failed check.
                pListener.onError(pActivity.getString(R.string.operacao_cancelada_usuario));
            }
        });
    }
}
