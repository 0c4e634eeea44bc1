/*
 * Queries the server's terminal list on the replicator's background thread and turns the answer
 * into string maps. The caller sets the filters it wants and the activity, then calls consultar.
 * executar sends only the filters that were set, fills mResultado and hands the raw array to the
 * finish callback on the activity's main thread.
 */
package melbeTec.replicador.consulta;

import android.app.Activity;

import com.embarcadero.javaandroid.TJSONArray;

import futura.android.replicador.br.base.ReplicadorBaseCmd;

import melbeTec.replicador.core.ReplicadorSincronoRunnable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Consulta dos terminais cadastrados no servidor, pelos filtros informados (empresa, codigo,
 * status, nome do computador; os que nao forem informados nao filtram). Cada terminal vem como
 * texto nas chaves ID, COD_TERMINAL, FK_EMPRESA, NOME_COMPUTADOR e STATUS ("NULL" quando vazio).
 */
public class TerminalConsultaServidor extends ReplicadorSincronoRunnable {

    /**
     * Boxed so that a filter never set stays null, and putOpt then leaves its key out of the
     * request.
     */
    private Integer mEmpresaId;
    private Integer mCodTerminal;
    private Integer mStatus;
    private String mNomeComputador;
    private Activity mActivity;
    /**
     * Final and reused: getResultado returns this same list, which each run empties and refills.
     */
    private final ArrayList<HashMap<String, String>> mResultado = new ArrayList<>();

    public void setEmpresaId(int pEmpresaId) {
        mEmpresaId = pEmpresaId;
    }

    public void setCodTerminal(int pCodTerminal) {
        mCodTerminal = pCodTerminal;
    }

    public void setStatus(int pStatus) {
        mStatus = pStatus;
    }

    public void setNomeComputador(String pNomeComputador) {
        mNomeComputador = pNomeComputador;
    }

    public void setActivity(Activity pActivity) {
        mActivity = pActivity;
    }

    /**
     * setActivity must come before this, because the finish callback is posted through that
     * activity.
     */
    public void consultar() {
        execute(mActivity);
    }

    /** Os terminais encontrados (depois do fim da consulta). */
    public ArrayList<HashMap<String, String>> getResultado() {
        return mResultado;
    }

    @Override
    protected TJSONArray executar() throws Exception {
        JSONObject pedido = new JSONObject();
        pedido.putOpt("fk_empresa", mEmpresaId);
        pedido.putOpt("cod_terminal", mCodTerminal);
        pedido.putOpt("status", mStatus);
        pedido.putOpt("nome_computador", mNomeComputador);
        JSONArray terminais = ReplicadorBaseCmd.executar("terminal/consulta", pedido).getJSONArray("resultado");
        // Cleared only after the server has answered, so when the call throws the list keeps the
        // rows of the previous run.
        mResultado.clear();
        for (int i = 0; i < terminais.length(); i++) {
            JSONObject terminal = terminais.getJSONObject(i);
            HashMap<String, String> linha = new HashMap<>();
            for (Iterator<String> chaves = terminal.keys(); chaves.hasNext(); ) {
                String chave = chaves.next();
                linha.put(chave, terminal.getString(chave));
            }
            mResultado.add(linha);
        }
        return new TJSONArray(terminais);
    }
}
