package melbeTec.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;

import br.com.syrotix.genericmodel.R;
import br.com.syrotix.lib.tipo.TiposComum;

import futura.android.application.br.ExceptionRes;
import futura.android.basedados.br.BaseDados;

import java.util.ArrayList;

/**
 * Escolha da conta corrente (do banco local) da empresa em que a conta gerada pela venda sera
 * cobrada, entre as do tipo de cobranca. Sem nenhuma, o listener recebe o erro; fechar sem escolher
 * nao o avisa.
 */
public class ContaCorrenteDialog {

    public interface Listener {
        void onGetContaCorrente(int pContaCorrenteID);

        void onErro(Exception pException);
    }

    /** A consulta das contas que falha sai como excecao. */
    public static void show(Activity pActivity, Integer pEmpresa, TiposComum.CobrancaTipo pCobrancaTipo, final Listener pListener) throws Exception {
        final ArrayList<Integer> ids = new ArrayList<>();
        ArrayList<String> descricoes = new ArrayList<>();
        BaseDados baseDados = BaseDados.getInstance();
        // A null company goes through String.valueOf as the text null and matches no company. The
        // type is compared by its ordinal.
        Cursor cursor = baseDados.select("select _id, descricao from conta_corrente where fk_empresa = ? and cobranca_tipo = ? order by descricao",
                new String[]{String.valueOf(pEmpresa), String.valueOf(pCobrancaTipo.ordinal())});
        // A null cursor means the query failed. The last database error is thrown to the caller
        // rather than sent to onErro.
        if (cursor == null)
            throw new Exception(baseDados.getUltimoErro().Menssage);
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(0));
                descricoes.add(cursor.getString(1));
            }
        } finally {
            cursor.close();
        }

        // No account is reported through the listener, while a failed query is reported as an
        // exception. Callers must handle both.
        if (ids.isEmpty()) {
            pListener.onErro(new ExceptionRes(R.string.conta_corrente_nao_encontrada));
            return;
        }

        // The tapped position indexes ids, which was filled in the same order as descricoes.
        new AlertDialog.Builder(pActivity)
                .setTitle(R.string.conta_corrente_titulo)
                .setItems(descricoes.toArray(new String[0]), (pDialog, pPosicao) -> pListener.onGetContaCorrente(ids.get(pPosicao)))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
