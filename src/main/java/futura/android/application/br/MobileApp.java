package futura.android.application.br;

/**
 * Acesso a aplicacao em execucao (a BaseApplication) para as classes que nao recebem um Context.
 */
public class MobileApp {

    public static BaseApplication getInstance() {
        // Null before init; a ClassCastException if the stored context is not a BaseApplication.
        return (BaseApplication) ApplicationContext.get();
    }
}
