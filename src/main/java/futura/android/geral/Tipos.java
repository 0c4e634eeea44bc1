package futura.android.geral;

/**
 * Tipos comuns da biblioteca.
 */
public class Tipos {

    /**
     * Como o aparelho baixa (fecha) um pedido: pelo servidor da empresa, ou no PDV, sem ou com
     * controle de caixa (de um dia ou de varios dias).
     */
    public enum PedidoBaixaTipo {
        /**
         * The constants carry no data; renaming or reordering them changes name() or ordinal().
         */
        FUTURA_SERVER,
        PDV,
        PDV_CONTROLE_CAIXA,
        PDV_CONTROLE_CAIXA_MULTIDIAS
    }
}
