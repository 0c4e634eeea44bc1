package br.com.syrotix.interactor

import br.com.syrotix.tipo.TipoMovimento
import melbeTec.model.geral.TipoPagamento

/**
 * Um pagamento lancado na tela de pagamento: a forma de pagamento, o valor, se entra ou sai do
 * caixa e, nos cartoes, o cartao e os dados do TEF. Cada lancamento e um so (igualdade por
 * identidade), mesmo com os mesmos valores de outro.
 */
class PagamentoEntity(
    val tipoPagamento: TipoPagamento,
    val movimento: TipoMovimento = TipoMovimento.ENTRADA,
    var valor: Double = 0.0
) {
    /**
     * cartaoId 0 means no registered card; carregarDadosCartao then leaves bandeira, tipoCartao
     * and credenciadoraId null.
     */
    var cartaoId: Int = 0
    var bandeira: Int? = null
    var tipoCartao: Int? = null
    var credenciadoraId: Int? = null
    var nroDocumento: String? = null
    var codigoAutorizacao: String? = null
    var nsu: String? = null

    /**
     * The TEF numbers are stored as text, so a 0 becomes "0", not null.
     */
    fun setDadosTef(nroDocumento: Int, codigoAutorizacao: String, nsu: Int) {
        this.nroDocumento = nroDocumento.toString()
        this.codigoAutorizacao = codigoAutorizacao
        this.nsu = nsu.toString()
    }

    /**
     * Resets every card and TEF field; tipoPagamento, movimento and valor are kept.
     */
    fun limparDadosCartao() {
        cartaoId = 0
        bandeira = null
        tipoCartao = null
        credenciadoraId = null
        nroDocumento = null
        codigoAutorizacao = null
        nsu = null
    }
}
