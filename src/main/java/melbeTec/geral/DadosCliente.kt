package melbeTec.geral

import android.content.SharedPreferences

import futura.android.application.br.ApplicationContext

/**
 * Situacao financeira do cliente guardada no aparelho, para valer tambem quando a API de cobranca
 * nao responde. Fica nas preferencias da aplicacao (ApplicationContext.getSharedPreferences());
 * antes de ApplicationContext.init os valores ficam so em memoria.
 */
object DadosCliente {

    private const val PREF_INADIMPLENTE = "dados_cliente_inadimplente"
    private const val PREF_ULTIMA_VERIFICACAO_SOFTLOCK = "dados_cliente_softlock_ultima_verificacao"

    /**
     * In-memory copies are the only store while the preferences are unavailable. Once the
     * preferences exist, the getters ignore these.
     */
    private var inadimplenteMemoria = false
    private var ultimaVerificacaoMemoria: String? = null

    /**
     * Cliente com pendencia financeira. Java: isInadimplente() / setInadimplente(boolean).
     */
    @JvmStatic
    var isInadimplente: Boolean
        get() = preferences()?.getBoolean(PREF_INADIMPLENTE, false) ?: inadimplenteMemoria
        set(value) {
            // Memory is written first so the value holds even with no preferences yet. A value set
            // before init is never copied into the preferences.
            inadimplenteMemoria = value
            preferences()?.edit()?.putBoolean(PREF_INADIMPLENTE, value)?.apply()
        }

    /**
     * Data ("yyyy-MM-dd") da ultima validacao do softlock em que o cliente estava em dia.
     */
    @JvmStatic
    var lastSoftLockVerificationDate: String?
        get() = preferences()?.getString(PREF_ULTIMA_VERIFICACAO_SOFTLOCK, null) ?: ultimaVerificacaoMemoria
        set(value) {
            // Same rule as isInadimplente. A null stored in the preferences falls back to the
            // memory copy.
            ultimaVerificacaoMemoria = value
            preferences()?.edit()?.putString(PREF_ULTIMA_VERIFICACAO_SOFTLOCK, value)?.apply()
        }

    private fun preferences(): SharedPreferences? = ApplicationContext.getSharedPreferences()
}
