/*
 * Fixes options to table PEDIDO_SITUACAO, field DESCRICAO and a STATUS condition built from
 * ATIVO's ordinal, so reordering that enum changes the condition.
 */
package br.com.renlavio.ceo.filtro.model.options;

import br.com.syrotix.lib.tipo.TiposComum;
import br.com.renlavio.ceo.filtro.model.FiltroCadastroOptions;

public class PedidoSituacaoCadastroOptions extends FiltroCadastroOptions {
    public PedidoSituacaoCadastroOptions() {
        super("PEDIDO_SITUACAO", "DESCRICAO", "STATUS = " + TiposComum.PedidoSituacaoStatus.ATIVO.ordinal());
    }
}
