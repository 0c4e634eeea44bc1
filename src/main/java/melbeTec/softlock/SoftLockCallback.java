package melbeTec.softlock;

/**
 * Resultado da validacao de inadimplencia do SoftLockInteractor.
 */
public interface SoftLockCallback {

    /**
     * Cliente em dia: o sistema pode ser usado.
     */
    void onValid();

    /**
     * Cliente inadimplente: o sistema fica bloqueado ate o pagamento na URL informada.
     */
    void onBlocked(String paymentUrl);

    /**
     * A validacao nao pode ser feita (sem id, sem credenciais, servico fora do ar).
     */
    void onUnavailable(String message);
}
