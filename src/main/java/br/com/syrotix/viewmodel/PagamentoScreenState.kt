package br.com.syrotix.viewmodel

/** O que a tela de pagamento mostra: a tela principal ou a escolha de mais uma forma de pagamento. */
enum class PagamentoScreenState {
    /**
     * This is the initial state, and the one addPagamento returns to after a payment is added.
     */
    PRINCIPAL,
    ADICIONANDO_OUTRO
}
