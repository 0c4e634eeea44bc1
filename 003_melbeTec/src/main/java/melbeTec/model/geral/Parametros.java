package melbeTec.model.geral;

/**
 * Parametros do sistema neste aparelho (instancia unica).
 */
public class Parametros {

    private static Parametros mInstance;

    private Dispositivo mDispositivo;

    public static synchronized Parametros getInstace() {
        if (mInstance == null)
            mInstance = new Parametros();
        return mInstance;
    }

    private Parametros() {
    }

    /**
     * Cadastro deste aparelho; criado vazio na primeira chamada.
     */
    public synchronized Dispositivo getInstanceDispositivo() {
        if (mDispositivo == null)
            mDispositivo = new Dispositivo();
        return mDispositivo;
    }
}
