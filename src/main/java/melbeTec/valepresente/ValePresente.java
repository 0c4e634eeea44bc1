/*
 * Walks through the gift-card items of a local order one at a time. For each one it asks the
 * operator for the card's code and checks it on the server before moving on. execute reads the
 * items, then lerVale chains dialog, server query and callback until every item has a card or one
 * step fails. All chain state travels in parameters, so the shared instance holds nothing between
 * calls.
 */
package melbeTec.valepresente;

import android.app.Activity;
import android.database.Cursor;

import br.com.syrotix.genericmodel.R;

import futura.android.basedados.br.BaseDados;
import futura.android.util.br.FuncoesUteis;

import melbeTec.replicador.core.ReplicadorSincronoRunnable;
import melbeTec.utils.GenericUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Venda de vales-presentes num pedido (instancia unica): para cada item do pedido cujo produto e
 * um vale-presente, pede o codigo do vale entregue ao cliente e confere no servidor que ele esta
 * livre para venda; o vale leva o valor do item. O pedido sem vales termina com a lista vazia.
 */
public class ValePresente {

    public interface OnValePresente {
        void onSucesso(ArrayList<ValePresenteItemParcelable> pValePresenteItens);

        void onError(String pErro);
    }

    private static ValePresente mInstance;

    public static synchronized ValePresente getInstance() {
        if (mInstance == null)
            mInstance = new ValePresente();
        return mInstance;
    }

    public void execute(Activity pActivity, int pPedidoId, OnValePresente pListener) {
        ArrayList<Integer> itens = new ArrayList<>();
        ArrayList<Float> valores = new ArrayList<>();
        BaseDados baseDados = BaseDados.getInstance();
        Cursor cursor = baseDados.select("select pi._id, pi.valor_total from pedido_item pi inner join produto p on p._id = pi.fk_produto"
                + " where pi.fk_pedido = ? and p.vale_presente = 'S' order by pi.sequencia", new String[]{String.valueOf(pPedidoId)});
        // A failed query ends the call with the database's last error, and no dialog is opened.
        if (cursor == null) {
            pListener.onError(baseDados.getUltimoErro().Menssage);
            return;
        }
        try {
            while (cursor.moveToNext()) {
                itens.add(cursor.getInt(0));
                valores.add(cursor.getFloat(1));
            }
        } finally {
            cursor.close();
        }
        // Starts with an empty list, so an order with no gift-card items reaches onSucesso at once
        // with that empty list.
        lerVale(pActivity, itens, valores, new ArrayList<>(), pListener);
    }

    /** O vale do proximo item (o de indice pLidos.size()); sem mais itens, o fim. */
    private void lerVale(final Activity pActivity, final ArrayList<Integer> pItens, final ArrayList<Float> pValores,
                         final ArrayList<ValePresenteItemParcelable> pLidos, final OnValePresente pListener) {
        // Each accepted card adds one entry, so the list size is both the count read so far and
        // the index of the next item.
        if (pLidos.size() == pItens.size()) {
            pListener.onSucesso(pLidos);
            return;
        }
        final int indice = pLidos.size();
        final float valor = pValores.get(indice);
        ValePresenteConsulta.pedirCodigo(pActivity, pActivity.getString(R.string.vale_presente_venda, GenericUtils.formatarValor(valor)), new ValePresenteConsulta.OnCodigo() {
            @Override
            public void onCodigo(String pCodigo) {
                final ValePresenteConsulta consulta = new ValePresenteConsulta(pCodigo, ValePresenteConsulta.Uso.AQUISICAO, valor);
                consulta.setOnFinalizada(new ReplicadorSincronoRunnable.ReplicacaoFinalizada() {
                    @Override
                    public void OnSucesso() {
                        try {
                            // The same card entered for two items ends the whole sale in error,
                            // and the cards read so far are not passed on.
                            for (ValePresenteItemParcelable lido : pLidos) {
                                if (lido.getValePresenteId() == consulta.getVale().getInt("ID")) {
                                    pListener.onError(pActivity.getString(R.string.vale_presente_repetido));
                                    return;
                                }
                            }
                            // The card is linked to the item at the same index. A DATA_VALIDADE
                            // that is not in yyyy-MM-dd makes parse throw, and the catch turns
                            // that into onError.
                            pLidos.add(new ValePresenteItemParcelable(consulta.getVale().getInt("ID"), consulta.getVale().getString("CODIGO"), valor,
                                    new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(consulta.getVale().getString("DATA_VALIDADE")), pItens.get(indice)));
                            // This recursion happens from a main-thread callback after the dialog
                            // and the query, so the stack does not grow with the number of items.
                            lerVale(pActivity, pItens, pValores, pLidos, pListener);
                        } catch (Exception ex) {
                            pListener.onError(FuncoesUteis.getExceptionMessage(ex));
                        }
                    }

                    @Override
                    public void OnErro(String pMensagem) {
                        pListener.onError(pMensagem);
                    }
                });
                // Queued on the replicator; the default onSuccess forwards to the OnSucesso above.
                consulta.execute(pActivity);
            }

            @Override
            public void onCancel() {
                pListener.onError(pActivity.getString(R.string.operacao_cancelada_usuario));
            }
        });
    }
}
