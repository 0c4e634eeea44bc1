package futura.android.consulta.dinamica.br;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;

import futura.android.basedados.br.BaseDados;

import java.util.ArrayList;

/**
 * Consulta de registros do banco local para o usuario escolher um (instancia unica): uma lista com
 * a descricao de cada registro; o escolhido vai para o DinamicaConsultaResult. Ha no maximo uma
 * consulta aberta, que a activity fecha ao ser destruida (fechar).
 */
public class DinamicaConsultaView {

    public interface DinamicaConsultaResult {
        /** pResult: o id do registro escolhido; pResultId: a posicao dele na lista. */
        void OnResult(Object pResult, Integer pResultId);
    }

    private static DinamicaConsultaView mInstance;

    private AlertDialog mDialog;
    private Activity mActivity;

    public static synchronized DinamicaConsultaView getInstance() {
        if (mInstance == null)
            mInstance = new DinamicaConsultaView();
        return mInstance;
    }

    /**
     * Mostra os registros do comando (primeira coluna o id, segunda a descricao), com o de id
     * pSelecionado marcado (null: nenhum). O comando que falha sai como excecao.
     */
    public void consultar(Activity pActivity, String pTitulo, String pSql, String[] pArgs, Integer pSelecionado, final DinamicaConsultaResult pResult) throws Exception {
        final ArrayList<Integer> ids = new ArrayList<>();
        ArrayList<String> descricoes = new ArrayList<>();
        BaseDados baseDados = BaseDados.getInstance();
        Cursor cursor = baseDados.select(pSql, pArgs);
        if (cursor == null)
            throw new Exception(baseDados.getUltimoErro().Menssage);
        try {
            while (cursor.moveToNext()) {
                // The id and the description are added together, so a list position indexes both
                // lists. The first column must hold an integer id.
                ids.add(cursor.getInt(0));
                descricoes.add(cursor.getString(1));
            }
        } finally {
            cursor.close();
        }

        // This runs only after the command has been read, so a failing command leaves any open
        // consulta in place. Passing mActivity closes whichever consulta is open.
        fechar(mActivity);
        mActivity = pActivity;
        mDialog = new AlertDialog.Builder(pActivity)
                .setTitle(pTitulo)
                .setSingleChoiceItems(descricoes.toArray(new String[0]), pSelecionado == null ? -1 : ids.indexOf(pSelecionado), (pDialog, pPosicao) -> {
                    // The dialog is closed before the result is delivered. In the other order, a
                    // consulta opened by the callback would be closed right away.
                    fechar(pActivity);
                    pResult.OnResult(ids.get(pPosicao), pPosicao);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Fecha a consulta aberta na activity, se houver. */
    public void fechar(Activity pActivity) {
        if (mDialog != null && mActivity == pActivity) {
            mDialog.dismiss();
            mDialog = null;
            mActivity = null;
        }
    }
}
