/*
 * Carries a table name, a field name and a condition string as one value that can be sent through
 * a Parcel. Setters return the same object so calls can be chained.
 */
package br.com.renlavio.ceo.filtro.model;

import android.os.Parcel;
import android.os.Parcelable;

public class FiltroCadastroOptions implements Parcelable {

    private String mTable;
    private String mField;
    private String mCondition;

    /**
     * Stores the values as given; the condition is kept as raw text, e.g. a subclass passes
     * "STATUS = " followed by a number.
     */
    public FiltroCadastroOptions(String table, String field, String condition) {
        mTable = table;
        mField = field;
        mCondition = condition;
    }

    /**
     * Reads table, field, then condition, the order writeToParcel writes them.
     */
    protected FiltroCadastroOptions(Parcel in) {
        mTable = in.readString();
        mField = in.readString();
        mCondition = in.readString();
    }

    public static final Creator<FiltroCadastroOptions> CREATOR = new Creator<FiltroCadastroOptions>() {
        @Override
        public FiltroCadastroOptions createFromParcel(Parcel in) {
            return new FiltroCadastroOptions(in);
        }

        @Override
        public FiltroCadastroOptions[] newArray(int size) {
            return new FiltroCadastroOptions[size];
        }
    };

    /**
     * Starts all three values as empty strings rather than null, so getters return non-null until
     * a setter stores something else.
     */
    public FiltroCadastroOptions() {
        this("", "", "");
    }

    public String getTable() {
        return mTable;
    }

    public FiltroCadastroOptions setTable(String value) {
        mTable = value;
        return this;
    }

    public String getField() {
        return mField;
    }

    public FiltroCadastroOptions setField(String value) {
        mField = value;
        return this;
    }

    public String getCondition() {
        return mCondition;
    }

    public FiltroCadastroOptions setCondition(String value) {
        mCondition = value;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTable);
        dest.writeString(mField);
        dest.writeString(mCondition);
    }
}
