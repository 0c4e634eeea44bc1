package futura.android.controle;

import java.util.HashMap;

/**
 * Controle dos dados mantidos por activity, informado pela aplicacao em
 * BaseApplication.getControleActivity(); as que nao guardam nada devolvem null. Cada classe de
 * activity tem o seu ActivityItem, onde guarda objetos por chave (putObject) que uma nova instancia
 * dela retira depois (popObject), como ao ser recriada no mesmo processo.
 */
public class ControleActivity {

    /** Os objetos guardados por uma classe de activity, pela chave. */
    public static class ActivityItem {

        private final HashMap<String, Object> mObjetos = new HashMap<>();

        public synchronized void putObject(String pChave, Object pObjeto) {
            mObjetos.put(pChave, pObjeto);
        }

        /** O objeto guardado com a chave, que deixa de estar guardado; null quando nao ha. */
        public synchronized Object popObject(String pChave) {
            // The object is removed as it is read, so it is handed over only once.
            return mObjetos.remove(pChave);
        }
    }

    /**
     * Items are kept by class, not by instance, so a recreated activity finds what the previous
     * instance stored. Items are never removed.
     */
    private final HashMap<Class<?>, ActivityItem> mItens = new HashMap<>();

    /** O item da classe de activity (criado vazio na primeira vez). */
    public synchronized ActivityItem getItem(Class<?> pClasse) {
        ActivityItem item = mItens.get(pClasse);
        if (item == null) {
            item = new ActivityItem();
            mItens.put(pClasse, item);
        }
        return item;
    }
}
