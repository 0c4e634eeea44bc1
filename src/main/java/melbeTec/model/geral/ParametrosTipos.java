package melbeTec.model.geral;

/**
 * Tipos dos parametros do sistema.
 */
public class ParametrosTipos {

    /** Se os clientes precisam estar aprovados para vender a eles. */
    public enum AprovacaoClientesTipo {
        /**
         * The order is the stored ordinal: NAO is 0, SIM is 1. Do not reorder.
         */
        NAO,
        SIM
    }
}
