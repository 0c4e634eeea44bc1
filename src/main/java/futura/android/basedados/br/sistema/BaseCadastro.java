package futura.android.basedados.br.sistema;

import android.content.ContentValues;
import android.database.Cursor;

import futura.android.basedados.br.BaseDados;

import java.util.ArrayList;

/**
 * Base dos cadastros gravados no banco local: cada um le e grava a sua tabela pelo _id, e avisa
 * quem escuta quando um campo muda. Em LOADING (valores sendo restaurados) os avisos e os
 * calculos automaticos ficam desligados.
 */
public abstract class BaseCadastro {

    public enum BaseCadastroState {
        LOADING,
        BROWSING
    }

    public interface FieldOnChangeListener {
        void onChange(String fieldName, Object value);
    }

    private final ArrayList<FieldOnChangeListener> mFieldOnChangeListeners = new ArrayList<>();
    private BaseCadastroState mState = BaseCadastroState.BROWSING;
    private Integer mId = 0;

    /** Tabela do cadastro no banco local. */
    protected abstract String getTabela();

    /** Valores dos campos, pelo nome das colunas (sem o _id). */
    protected abstract void getValores(ContentValues pValores);

    /** Le os campos do registro atual do cursor. */
    protected abstract void setValores(Cursor pCursor);

    /** Campos com os valores de um cadastro novo. */
    protected abstract void limpar();

    public Integer getId() {
        return mId;
    }

    public void setId(int pId) {
        mId = pId;
        onChange("_id", pId);
    }

    public BaseCadastroState getState() {
        return mState;
    }

    public void setState(BaseCadastroState pState) {
        mState = pState;
    }

    public void addFieldOnChangeListener(FieldOnChangeListener pListener) {
        mFieldOnChangeListeners.add(pListener);
    }

    public void removeFieldOnChangeListener(FieldOnChangeListener pListener) {
        mFieldOnChangeListeners.remove(pListener);
    }

    /** Avisa que o campo mudou, fora do LOADING. */
    protected void onChange(String pCampo, Object pValor) {
        if (mState == BaseCadastroState.LOADING)
            return;
        for (FieldOnChangeListener listener : new ArrayList<>(mFieldOnChangeListeners))
            listener.onChange(pCampo, pValor);
    }

    public void Novo() {
        BaseCadastroState state = mState;
        mState = BaseCadastroState.LOADING;
        try {
            mId = 0;
            limpar();
        } finally {
            mState = state;
        }
    }

    public boolean LoadDB(Integer pId) {
        Cursor cursor = BaseDados.getInstance().select("select * from " + getTabela() + " where _id = ?", new String[]{String.valueOf(pId)});
        if (cursor == null)
            return false;
        try {
            if (!cursor.moveToFirst())
                return false;
            LoadDB(cursor);
            return true;
        } finally {
            cursor.close();
        }
    }

    public void LoadDB(Cursor pCursor) {
        BaseCadastroState state = mState;
        mState = BaseCadastroState.LOADING;
        try {
            mId = pCursor.getInt(pCursor.getColumnIndexOrThrow("_id"));
            setValores(pCursor);
        } finally {
            mState = state;
        }
    }

    /** Grava o cadastro: insere quando o id e 0 (e avisa o id gravado), senao altera. */
    public void Save() throws Exception {
        BaseDados baseDados = BaseDados.getInstance();
        ContentValues valores = new ContentValues();
        getValores(valores);
        if (mId == null || mId == 0) {
            int id = baseDados.insert(getTabela(), valores);
            if (id == baseDados.getCodigoErro())
                throw new Exception(baseDados.getUltimoErro().Menssage);
            mId = id;
            onChange("_id", id);
        } else if (baseDados.update(getTabela(), valores, "_id = ?", new String[]{String.valueOf(mId)}) == baseDados.getCodigoErro()) {
            throw new Exception(baseDados.getUltimoErro().Menssage);
        }
    }

    public void Delete() throws Exception {
        BaseDados baseDados = BaseDados.getInstance();
        if (baseDados.delete(getTabela(), "_id = ?", new String[]{String.valueOf(mId)}) == baseDados.getCodigoErro())
            throw new Exception(baseDados.getUltimoErro().Menssage);
    }

    protected static Integer getInteger(Cursor pCursor, String pCampo) {
        int indice = pCursor.getColumnIndex(pCampo);
        return indice < 0 || pCursor.isNull(indice) ? null : pCursor.getInt(indice);
    }

    protected static float getFloat(Cursor pCursor, String pCampo) {
        int indice = pCursor.getColumnIndex(pCampo);
        return indice < 0 || pCursor.isNull(indice) ? 0 : pCursor.getFloat(indice);
    }

    protected static String getString(Cursor pCursor, String pCampo) {
        int indice = pCursor.getColumnIndex(pCampo);
        return indice < 0 || pCursor.isNull(indice) ? null : pCursor.getString(indice);
    }
}
