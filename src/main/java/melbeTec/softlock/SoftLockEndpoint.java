package melbeTec.softlock;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * API de cobranca usada pelo SoftLockInteractor (relativa ao BASE_URL dele).
 */
public interface SoftLockEndpoint {

    /**
     * Autenticacao do usuario do softlock; devolve o token de acesso usado como
     * "bearer <access_token>" nas consultas.
     */
    @FormUrlEncoded
    @POST("auth/login")
    Call<LoginResponse> login(@Field("username") String username, @Field("password") String password);

    /**
     * Situacao financeira do cliente. authorization: "bearer <access_token>".
     */
    @GET("financeiro/inadimplencia/{clienteId}")
    Call<InadimplenciaResponse> verificarInadimplencia(@Path("clienteId") int clienteId, @Header("Authorization") String authorization);

    /**
     * Gson fills fields by name, so access_token must match the JSON key exactly.
     */
    class LoginResponse {
        public String access_token;
    }

    class InadimplenciaResponse {
        /**
         * Fields missing from the body keep their defaults: inadimplente false, clienteIdPagamento
         * 0.
         */
        public boolean inadimplente;

        /**
         * Id do cliente a usar na pagina de pagamento; 0 quando e o proprio cliente consultado.
         */
        public int clienteIdPagamento;
    }
}
