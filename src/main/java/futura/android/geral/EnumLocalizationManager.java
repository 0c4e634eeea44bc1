package futura.android.geral;

/**
 * Textos dos enums mostrados ao usuario.
 *
 * Os dialogos de escolha (EnumSelector) mostram o toString() de cada constante, que ja traz o
 * texto em portugues; o aplicativo nao tem recursos de texto por constante, entao nao ha nada a
 * carregar aqui.
 */
public class EnumLocalizationManager {

    /**
     * Chamado uma vez, depois de ApplicationContext.init, no onCreate da aplicacao.
     */
    public static void init() {
    }
}
