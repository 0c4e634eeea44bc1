/*
 * Decides through a callback whether a client may go on, is blocked with a payment link, or cannot
 * be checked. validate first runs several local shortcuts: dev build, missing id, a result already
 * held in memory, missing credentials, and a check already done today that is stored in
 * DadosCliente. Only then does it query the remote endpoint from a coroutine that starts on the
 * main dispatcher and makes its network calls on IO. The login and the check share one bearer
 * token for the whole process and one protocol flag. An SSL failure switches all later URLs to
 * plain HTTP.
 */
package melbeTec.softlock

import android.text.TextUtils

import melbeTec.geral.DadosCliente

import java.security.cert.CertPathValidatorException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import javax.net.ssl.SSLHandshakeException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Camada de acesso a rede da funcionalidade SoftLock.
 */
object SoftLockInteractor {

    /**
     * Only the SSL fallback sets this to false, and this code never sets it back to true, so every
     * later request in the process uses the http base URL.
     */
    private var useHttps = true
    /**
     * Holds the cached "bearer <token>" value from getBearerToken. Empty means the next call logs
     * in again. Only the SSL fallback clears it.
     */
    private var bearerToken = ""
    private var isDevBuild = false
    /**
     * The last client id the server confirmed as not in arrears. It starts at 0, and a clienteId
     * of 0 is rejected before the comparison, so the initial value never matches.
     */
    private var validatedClienteId = 0

    /**
     * The dev flag wins over useHttps, so a dev build uses the dev host even when HTTPS is
     * enabled.
     */
    private val BASE_URL: String
        get() = when {
            isDevBuild -> "http://dev-api.example"
            useHttps -> "https://util-api.example"
            else -> "http://util-api.example"
        }

    private val PAYMENT_URL: String
        get() = BASE_URL + "/financeiro/pendencias?id="

    /**
     * Each access builds a new Retrofit instance, so a change of BASE_URL after the fallback takes
     * effect on the next request.
     */
    private val endpoint: SoftLockEndpoint
        get() = Retrofit.Builder()
            .baseUrl("$BASE_URL/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(SoftLockEndpoint::class.java)

    /**
     * Valida a inadimplencia do cliente de forma assincrona.
     */
    @JvmStatic
    fun validate(
        clienteId: Int,
        username: String?,
        password: String?,
        isDevBuild: Boolean,
        callback: SoftLockCallback
    ) {
        // The flag is stored before the early return so that BASE_URL and PAYMENT_URL match the
        // current build type.
        this.isDevBuild = isDevBuild

        // Em ambiente de desenvolvimento a validacao e liberada sem consultar inadimplencia.
        if (isDevBuild) {
            callback.onValid()
            return
        }

        if (clienteId == 0) {
            callback.onUnavailable("ID do cliente indisponivel para validar inadimplencia.")
            return
        }

        // Se ja validou uma vez nesta execucao, reutiliza o resultado em memoria.
        if (clienteId == validatedClienteId && !DadosCliente.isInadimplente) {
            callback.onValid()
            return
        }

        if (username.isNullOrBlank() || password.isNullOrBlank()) {
            callback.onUnavailable("Credenciais do softlock nao configuradas.")
            return
        }

        // This value is compared as a plain string with the stored date and saved after a
        // successful check. Both sides therefore need the same yyyy-MM-dd form.
        val todayStr = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

        // Se a validacao remota ja foi feita hoje e o cadastro local nao indica
        // inadimplencia, libera sem consultar a API novamente.
        if (!isDevBuild && !DadosCliente.isInadimplente &&
            DadosCliente.lastSoftLockVerificationDate == todayStr
        ) {
            validatedClienteId = clienteId
            callback.onValid()
            return
        }

        // The launched job is neither kept nor cancelled. Callbacks run on the main thread,
        // because only the blocks inside withContext move to IO.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    // The login only happens when no token is cached. A failed login throws, which
                    // sends control to the catch block and its SSL check.
                    val token = getBearerToken(username, password)
                    endpoint.verificarInadimplencia(clienteId, token).execute()
                }
                if (!response.isSuccessful) {
                    // Falha HTTP: se o cadastro local ja indica inadimplencia, bloqueia diretamente.
                    if (DadosCliente.isInadimplente) {
                        callback.onBlocked(PAYMENT_URL + clienteId)
                    } else {
                        callback.onUnavailable("Falha ao validar inadimplencia: HTTP ${response.code()}.")
                    }
                    return@launch
                }
                val body = response.body()
                if (body == null) {
                    if (DadosCliente.isInadimplente) {
                        callback.onBlocked(PAYMENT_URL + clienteId)
                    } else {
                        callback.onUnavailable("Falha ao validar inadimplencia: resposta vazia.")
                    }
                    return@launch
                }
                if (body.inadimplente) {
                    DadosCliente.isInadimplente = true
                    // A payment id of 0 in the body falls back to the client id. For example, body
                    // 0 with clienteId 57 gives a URL ending in "?id=57".
                    val paymentId = body.clienteIdPagamento.takeIf { it != 0 } ?: clienteId
                    if (paymentId == 0) {
                        callback.onBlocked("")
                        return@launch
                    }
                    callback.onBlocked(PAYMENT_URL + paymentId)
                } else {
                    // Only this branch records today's date, so only a successful "not in arrears"
                    // answer allows the same-day shortcut.
                    DadosCliente.isInadimplente = false
                    DadosCliente.lastSoftLockVerificationDate = todayStr
                    validatedClienteId = clienteId
                    callback.onValid()
                }
            } catch (e: Exception) {
                // A direct handshake failure counts as an SSL error, and so does any exception
                // whose cause is a certificate path failure.
                val isSslError = e is SSLHandshakeException
                    || e.cause is CertPathValidatorException
                if (isSslError && useHttps) {
                    // Fallback: HTTPS nao funcionou, tenta HTTP.
                    // O token em cache e descartado para ser obtido novamente via HTTP.
                    useHttps = false
                    // The token is cleared so that getBearerToken logs in again against the HTTP
                    // base URL.
                    bearerToken = ""
                    try {
                        val response = withContext(Dispatchers.IO) {
                            val token = getBearerToken(username, password)
                            endpoint.verificarInadimplencia(clienteId, token).execute()
                        }
                        // On this path a success does not update the date or validatedClienteId. A
                        // non-success response falls through to the shared handling below.
                        if (response.isSuccessful) {
                            val body = response.body()
                            if (body != null && body.inadimplente) {
                                DadosCliente.isInadimplente = true
                                callback.onBlocked(PAYMENT_URL + body.clienteIdPagamento)
                            } else {
                                callback.onValid()
                            }
                            return@launch
                        }
                    } catch (_: Exception) {
                        // Se o fallback tambem falhar, cai no tratamento abaixo.
                    }
                }
                // Any error that was not recovered blocks the client if the local record already
                // marks them as in arrears. Otherwise it reports the exception message.
                if (DadosCliente.isInadimplente) {
                    callback.onBlocked(PAYMENT_URL + clienteId)
                } else {
                    callback.onUnavailable("Falha ao validar inadimplencia: ${e.message ?: "erro desconhecido"}.")
                }
            }
        }
    }

    /**
     * Runs on the IO dispatcher. It returns the cached token if there is one, or logs in and
     * throws IllegalStateException on an HTTP failure or a blank token.
     */
    private fun getBearerToken(username: String, password: String): String {
        if (!TextUtils.isEmpty(bearerToken)) {
            return bearerToken
        }
        val response = endpoint.login(username, password).execute()
        if (!response.isSuccessful) {
            throw IllegalStateException("login HTTP ${response.code()}")
        }
        val accessToken = response.body()?.access_token
        if (accessToken.isNullOrBlank()) {
            throw IllegalStateException("token JWT vazio")
        }
        // The token is stored with the "bearer " prefix, so the value is passed unchanged to
        // verificarInadimplencia.
        bearerToken = "bearer $accessToken"
        return bearerToken
    }
}
