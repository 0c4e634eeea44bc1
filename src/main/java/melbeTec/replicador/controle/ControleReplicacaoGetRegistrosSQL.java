package melbeTec.replicador.controle;

import com.embarcadero.javaandroid.TJSONArray;
import com.embarcadero.javaandroid.TJSONObject;

import futura.android.replicador.br.base.ReplicadorBaseCmd;

import melbeTec.replicador.core.ReplicadorSincronoRunnable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Consultas (SELECT) no banco do servidor. O resultado tem um objeto por consulta, na ordem em que
 * foram dadas, cada um com as linhas em "resultado" (colunas pelo nome, em maiusculas, com o tipo
 * do valor: numero, texto ou null).
 */
public class ControleReplicacaoGetRegistrosSQL extends ReplicadorSincronoRunnable {

    private ArrayList<String> mSQLs = new ArrayList<>();
    private TJSONArray mResult;

    /**
     * The list is kept as given. Changes made to it before the operation runs alter the SQLs that
     * are sent.
     */
    public void setSQLs(ArrayList<String> pSQLs) {
        mSQLs = pSQLs;
    }

    /** O resultado das consultas (depois do fim). */
    public TJSONArray getResult() {
        return mResult;
    }

    /** A mensagem do erro que a consulta devolveu. */
    public String getErro(TJSONObject pErro) {
        // Reads the object given to onError, which has the form {"erro": message}.
        return pErro.getString("erro");
    }

    @Override
    protected TJSONArray executar() throws Exception {
        // All SELECTs go in one request. "resultado" has one entry per SQL, in the same order as
        // mSQLs.
        JSONObject resposta = ReplicadorBaseCmd.executar("consulta/sql", new JSONObject().put("sqls", new JSONArray(mSQLs)));
        mResult = new TJSONArray(resposta.getJSONArray("resultado"));
        return mResult;
    }
}
