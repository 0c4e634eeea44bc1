package melbeTec.valepresente;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

import br.com.syrotix.genericmodel.R;

import com.embarcadero.javaandroid.TJSONArray;

import futura.android.replicador.br.base.ReplicadorBaseCmd;

import melbeTec.replicador.core.ReplicadorSincronoRunnable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Consulta de um vale-presente no servidor pelo codigo, para vende-lo (AQUISICAO) ou para pagar
 * com ele (UTILIZACAO) o valor informado; o servidor recusa o vale que nao serve para o uso. Tambem
 * pede ao usuario o codigo do vale.
 */
class ValePresenteConsulta extends ReplicadorSincronoRunnable {

    /**
     * The constant's name is sent as "uso", so renaming one changes what the server receives.
     */
    enum Uso {
        AQUISICAO,
        UTILIZACAO
    }

    interface OnCodigo {
        void onCodigo(String pCodigo);

        void onCancel();
    }

    private final String mCodigo;
    private final Uso mUso;
    private final float mValor;
    /**
     * Set only by executar, so it stays null until the query has run.
     */
    private JSONObject mVale;

    ValePresenteConsulta(String pCodigo, Uso pUso, float pValor) {
        mCodigo = pCodigo;
        mUso = pUso;
        mValor = pValor;
    }

    /** O vale encontrado (ID, CODIGO, VALOR, DATA_VALIDADE em yyyy-MM-dd), depois do fim da consulta. */
    JSONObject getVale() {
        return mVale;
    }

    @Override
    protected TJSONArray executar() throws Exception {
        // Request body: codigo as typed and trimmed, uso as the enum name, and valor as given.
        JSONObject pedido = new JSONObject().put("codigo", mCodigo).put("uso", mUso.name()).put("valor", mValor);
        mVale = ReplicadorBaseCmd.executar("valepresente/consulta", pedido);
        // The vale is wrapped in a one-element array to fit the executar contract. Callers read it
        // through getVale.
        return new TJSONArray(new JSONArray().put(mVale));
    }

    /** Pede o codigo do vale-presente, com a mensagem. */
    static void pedirCodigo(Activity pActivity, String pMensagem, final OnCodigo pOnCodigo) {
        final EditText campo = new EditText(pActivity);
        // The caps flag only makes the keyboard start in upper case. Lower-case text can still be
        // entered.
        campo.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        campo.setHint(R.string.vale_presente_codigo);
        // The dialog can't be cancelled, so every exit goes through onCodigo or onCancel. An empty
        // field still reaches onCodigo as an empty code.
        new AlertDialog.Builder(pActivity)
                .setTitle(R.string.vale_presente_titulo)
                .setMessage(pMensagem)
                .setView(campo)
                .setCancelable(false)
                .setPositiveButton(R.string.Ok, (pDialog, pWhich) -> pOnCodigo.onCodigo(campo.getText().toString().trim()))
                .setNegativeButton(R.string.Cancelar, (pDialog, pWhich) -> pOnCodigo.onCancel())
                .show();
    }
}
