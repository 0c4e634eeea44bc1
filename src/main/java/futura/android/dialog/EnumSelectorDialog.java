package futura.android.dialog;

import android.content.Context;

import br.com.renlavio.ceo.ui.EnumSelector;

/**
 * Dialogo de escolha entre as constantes de um enum, em escolha unica ou multipla: o
 * EnumSelector do aplicativo, com o nome e os listeners que os filtros usam.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class EnumSelectorDialog extends EnumSelector {

    public EnumSelectorDialog(Context pContext, String pTitulo, String pTextoVazio, Class<? extends Enum<?>> pEnumClass) {
        // A null empty-list text becomes "". The raw Class cast lets the wildcard enum class go to
        // the superclass constructor.
        super(pContext, pTitulo, pTextoVazio != null ? pTextoVazio : "", (Class) pEnumClass);
    }

    // This adds no methods; it only makes the listener reachable under this class's name.
    public interface OnMultiChoiceSelectionListener extends EnumSelector.OnMultiChoiceSelectionListener {
    }

    public interface OnSingleChoiceSelectionListener extends EnumSelector.OnSingleChoiceSelectionListener {
    }
}
