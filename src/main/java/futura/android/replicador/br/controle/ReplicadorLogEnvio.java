package futura.android.replicador.br.controle;

/**
 * Um registro enviado ao servidor: a tabela, a operacao (I, U ou D) e o id antes e depois do
 * envio (diferentes nos registros novos, que recebem o id do servidor).
 */
public class ReplicadorLogEnvio {

    private final String mTableName;
    /**
     * These are boxed Integers. Compare them with equals, since == compares references outside
     * -128 to 127.
     */
    private final Integer mIDOld;
    private final Integer mIDNew;
    /**
     * This holds the first character of the server's "operacao".
     */
    private final char mOperacao;

    public ReplicadorLogEnvio(String pTableName, Integer pIDOld, Integer pIDNew, char pOperacao) {
        mTableName = pTableName;
        mIDOld = pIDOld;
        mIDNew = pIDNew;
        mOperacao = pOperacao;
    }

    public String getTableName() {
        return mTableName;
    }

    public Integer getIDOld() {
        return mIDOld;
    }

    public Integer getIDNew() {
        return mIDNew;
    }

    public char getOperacao() {
        return mOperacao;
    }
}
