package br.com.syrotix.interactor

/** Os dados do TEF de um pagamento em cartao informados pelo operador. */
class DadosTef(val nroDocumento: Int, val codigoAutorizacao: String, val nsu: Int)
