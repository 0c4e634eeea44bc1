/*
 * Groups filter items under a description and passes them through a Parcel via ParcelableUtils.
 * Items keep the order they were added, and key lookup returns the first match.
 */
package br.com.renlavio.ceo.filtro.model;

import android.os.Parcel;
import android.os.Parcelable;

import br.com.renlavio.ceo.geral.ParcelableUtils;

import java.util.ArrayList;
import java.util.Objects;

public class FiltroGrupo implements Parcelable {

    /**
     * Reads the description, then the items, mirroring writeToParcel; the list read from the
     * Parcel replaces the empty one made by the field initializer.
     */
    protected FiltroGrupo(Parcel in) {
        this();
        mDescricao = in.readString();
        mItems = ParcelableUtils.readParcelableList(in, FiltroItem.CREATOR);
    }

    public static final Creator<FiltroGrupo> CREATOR = new Creator<FiltroGrupo>() {
        @Override
        public FiltroGrupo createFromParcel(Parcel in) {
            return new FiltroGrupo(in);
        }

        @Override
        public FiltroGrupo[] newArray(int size) {
            return new FiltroGrupo[size];
        }
    };

    private String mDescricao = "";
    private ArrayList<FiltroItem> mItems = new ArrayList<>();

    public FiltroGrupo() {
    }

    public FiltroGrupo(final String value) {
        this();
        this.mDescricao = value;
    }

    /**
     * Compares with Objects.equals, so a null key matches an item whose key is null; returns null
     * when no item matches.
     */
    public FiltroItem getFiltroByKey(final String value) {
        for (FiltroItem item : this.mItems) {
            if (Objects.equals(item.getKey(), value))
                return item;
        }
        return null;
    }

    public String getDescricao() {
        return mDescricao;
    }

    public FiltroGrupo setDescricao(String value) {
        this.mDescricao = value;
        return this;
    }

    /**
     * Shallow copy: changing the returned list does not change this group, but edits to the items
     * themselves do.
     */
    public ArrayList<FiltroItem> getItems() {
        return new ArrayList<>(this.mItems);
    }

    public FiltroGrupo addItem(final FiltroItem item) {
        this.mItems.add(item);
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDescricao);
        ParcelableUtils.writeParcelableList(dest, mItems);
    }
}
