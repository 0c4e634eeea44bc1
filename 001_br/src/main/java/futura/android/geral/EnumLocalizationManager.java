package futura.android.geral;

import android.content.Context;
import android.content.res.Resources;

import futura.android.application.br.ApplicationContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Textos traduzidos dos enums mostrados ao usuario.
 *
 * O texto de uma constante vem do recurso de string "<NomeDoEnum>_<CONSTANTE>" (por exemplo
 * "ContaOrigem_RECEBER") da aplicacao; sem esse recurso vale o toString() do enum.
 */
public class EnumLocalizationManager {

    private static Resources mResources;
    private static String mPackageName;
    private static final Map<Enum<?>, String> mDescricoes = new HashMap<>();

    /**
     * Chamado uma vez, depois de ApplicationContext.init, no onCreate da aplicacao.
     */
    public static void init() {
        Context context = ApplicationContext.get();
        synchronized (mDescricoes) {
            mDescricoes.clear();
            mResources = context != null ? context.getResources() : null;
            mPackageName = context != null ? context.getPackageName() : null;
        }
    }

    public static String getDescricao(Enum<?> pEnum) {
        if (pEnum == null)
            return "";

        synchronized (mDescricoes) {
            String descricao = mDescricoes.get(pEnum);
            if (descricao == null) {
                descricao = carregarDescricao(pEnum);
                mDescricoes.put(pEnum, descricao);
            }
            return descricao;
        }
    }

    private static String carregarDescricao(Enum<?> pEnum) {
        if (mResources != null) {
            // Constants with a body are subclasses; the declaring class holds the enum's name.
            String nome = pEnum.getDeclaringClass().getSimpleName() + "_" + pEnum.name();
            int id = mResources.getIdentifier(nome, "string", mPackageName);
            if (id != 0)
                return mResources.getString(id);
        }
        return pEnum.toString();
    }
}
