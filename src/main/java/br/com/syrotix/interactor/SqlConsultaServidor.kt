package br.com.syrotix.interactor

/** As consultas que o pagamento faz no servidor, na ordem em que vao e voltam. */
enum class SqlConsultaServidor {
    /**
     * The order is the sequence of round trips to the server, so a new query goes where it runs.
     */
    PARAMETROS,
    CONVENIO
}
