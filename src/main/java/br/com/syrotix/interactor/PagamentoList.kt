package br.com.syrotix.interactor

/** Os pagamentos lancados na tela de pagamento, na ordem em que foram lancados. */
class PagamentoList(pagamentos: Collection<PagamentoEntity> = emptyList()) : ArrayList<PagamentoEntity>(pagamentos)
