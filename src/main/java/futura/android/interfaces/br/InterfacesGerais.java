package futura.android.interfaces.br;

/**
 * Tipos gerais compartilhados entre a biblioteca e as aplicacoes.
 */
public class InterfacesGerais {

    /**
     * Classe de replicacao usada pela aplicacao (BaseApplication.getReplicadorClasseTipo());
     * as aplicacoes sem replicacao devolvem null.
     */
    public enum ReplicadorClasseTipo {
    }
}
