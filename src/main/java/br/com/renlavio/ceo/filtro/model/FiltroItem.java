/*
 * Describes one filter entry: its key, label, formatted value, text for an empty value and lookup
 * options, plus which layout builder class shows it. The builder is kept as a class name string so
 * the item can be written to a Parcel and turned back into a Class later by
 * getFiltroLayoutBuilder.
 */
package br.com.renlavio.ceo.filtro.model;

import android.os.Parcel;
import android.os.Parcelable;

import br.com.renlavio.ceo.filtro.ui.FiltroLayoutBuilder;

public class FiltroItem implements Parcelable {

    /**
     * Reads must match writeToParcel: five strings in the same order, then the options object.
     */
    protected FiltroItem(Parcel in) {
        mKey = in.readString();
        mDescricao = in.readString();
        mFiltroLayoutBuilder = in.readString();
        mValorFormatado = in.readString();
        mEmptyValueText = in.readString();
        mCadastroOptions = in.readParcelable(FiltroCadastroOptions.class.getClassLoader());
    }

    public static final Creator<FiltroItem> CREATOR = new Creator<FiltroItem>() {
        @Override
        public FiltroItem createFromParcel(Parcel in) {
            return new FiltroItem(in);
        }

        @Override
        public FiltroItem[] newArray(int size) {
            return new FiltroItem[size];
        }
    };

    private String mKey;
    private String mDescricao;
    private String mFiltroLayoutBuilder;
    private String mValorFormatado;
    private String mEmptyValueText;
    private FiltroCadastroOptions mCadastroOptions;

    public FiltroItem() {
        mKey = "";
        mDescricao = "";
        mFiltroLayoutBuilder = "";
        mValorFormatado = "";
        mEmptyValueText = "Todos";
        mCadastroOptions = new FiltroCadastroOptions();
    }

    public FiltroItem(final String key, Class<? extends FiltroLayoutBuilder> clazz) {
        this(key, "", clazz);
    }

    /**
     * Stores only the class name; a null clazz throws NullPointerException here.
     */
    public FiltroItem(final String key, final String descricao, Class<? extends FiltroLayoutBuilder> clazz) {
        this();
        this.mKey = key;
        this.mDescricao = descricao;
        this.mFiltroLayoutBuilder = clazz.getName();
    }

    public String getDescricao() {
        return mDescricao;
    }

    public void setDescricao(String value) {
        this.mDescricao = value;
    }

    public String getKey() {
        return mKey;
    }

    public FiltroItem setKey(String value) {
        this.mKey = value;
        return this;
    }

    public String getValorFormatado() {
        return mValorFormatado;
    }

    public FiltroItem setValorFormatado(String value) {
        this.mValorFormatado = value;
        return this;
    }

    public String getEmptyValueText() {
        return mEmptyValueText;
    }

    public FiltroItem setEmptyValueText(String emptyValueText) {
        mEmptyValueText = emptyValueText;
        return this;
    }

    /**
     * Resolves the stored name with Class.forName, throwing ClassNotFoundException for an empty or
     * unknown name. The cast is unchecked, so a class that is not a FiltroLayoutBuilder raises no
     * error here, only where the result is used.
     */
    @SuppressWarnings("unchecked")
    public Class<? extends FiltroLayoutBuilder> getFiltroLayoutBuilder() throws ClassNotFoundException {
        return (Class<? extends FiltroLayoutBuilder>) Class.forName(mFiltroLayoutBuilder);
    }

    public FiltroItem setFiltroLayoutBuilder(Class<? extends FiltroLayoutBuilder> filtroLayoutBuilder) {
        mFiltroLayoutBuilder = filtroLayoutBuilder.getName();
        return this;
    }

    public FiltroCadastroOptions getCadastroOptions() {
        return mCadastroOptions;
    }

    public FiltroItem setCadastroOptions(FiltroCadastroOptions cadastroOptions) {
        mCadastroOptions = cadastroOptions;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mKey);
        dest.writeString(mDescricao);
        dest.writeString(mFiltroLayoutBuilder);
        dest.writeString(mValorFormatado);
        dest.writeString(mEmptyValueText);
        // The options are written along with their class name, and the Parcel constructor reads
        // them back using the class loader of FiltroCadastroOptions.
        dest.writeParcelable(mCadastroOptions, flags);
    }
}
