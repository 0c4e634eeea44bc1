package futura.android.application.br;

/**
 * Excecao com a mensagem num recurso de texto; a mensagem e o texto do recurso no idioma do
 * aparelho.
 */
public class ExceptionRes extends Exception {

    public ExceptionRes(int pResId) {
        // Before ApplicationContext.init the message is just the resource id as a number.
        super(ApplicationContext.get() != null ? ApplicationContext.get().getString(pResId) : String.valueOf(pResId));
    }
}
