package futura.android.basedados.br;

import java.util.List;

/**
 * Montagem dos filtros (clausula where) das consultas ao banco local: cada chamada junta uma
 * condicao ao filtro anterior com AND.
 */
public class BaseDadosUtil {

    public enum FiltroStringTipo {
        IGUAL
    }

    public enum FiltroIntegerTipo {
        IGUAL
    }

    /**
     * pTipo is not read; every call builds an equality. Quotes are doubled, so d'agua becomes
     * 'd''agua'.
     */
    public static String SetFiltroString(String pCampo, String pFiltro, String pValor, FiltroStringTipo pTipo) {
        return juntar(pFiltro, pCampo + " = '" + pValor.replace("'", "''") + "'");
    }

    public static String SetFiltroInteger(String pCampo, String pFiltro, int pValor, FiltroIntegerTipo pTipo) {
        return juntar(pFiltro, pCampo + " = " + pValor);
    }

    /** Campo fora dos ordinais da lista; a lista vazia ou nula nao filtra. */
    public static String SetFiltroEnumNotIn(String pCampo, String pFiltro, List<? extends Enum<?>> pLista) {
        // Values are compared by ordinal, so reordering the enum changes what is excluded. With
        // enum A, B, C, D and list [B, D] the condition is campo not in (1, 3).
        if (pLista == null || pLista.isEmpty())
            return pFiltro;
        StringBuilder valores = new StringBuilder();
        for (Enum<?> valor : pLista)
            valores.append(valores.length() == 0 ? "" : ", ").append(valor.ordinal());
        return juntar(pFiltro, pCampo + " not in (" + valores + ")");
    }

    private static String juntar(String pFiltro, String pCondicao) {
        // A null or blank filter is replaced rather than joined, so no leading "and" appears.
        return pFiltro == null || pFiltro.trim().isEmpty() ? pCondicao : pFiltro + " and " + pCondicao;
    }
}
