/*
 * Holds a filter as a query object plus an ordered list of groups of filter items, and passes the
 * whole tree through an Android Parcel. Lookup by key walks the groups in the order they were
 * added and asks each one for a match.
 */
package br.com.renlavio.ceo.filtro.model;

import android.os.Parcel;
import android.os.Parcelable;

import br.com.renlavio.ceo.lib.model.consulta.ConsultaBase;

import java.util.ArrayList;

public class Filtro implements Parcelable {

    /**
     * Reads in the same order writeToParcel writes, query first and then groups; changing one side
     * without the other misreads the Parcel.
     */
    protected Filtro(Parcel in) {
        this();
        mConsulta = (ConsultaBase) in.readSerializable();
        in.readTypedList(mGrupos, FiltroGrupo.CREATOR);
    }

    public static final Creator<Filtro> CREATOR = new Creator<Filtro>() {
        @Override
        public Filtro createFromParcel(Parcel in) {
            return new Filtro(in);
        }

        @Override
        public Filtro[] newArray(int size) {
            return new Filtro[size];
        }
    };

    private ConsultaBase mConsulta;
    private ArrayList<FiltroGrupo> mGrupos = new ArrayList<>();

    public Filtro() {
    }

    public ConsultaBase getConsulta() {
        return mConsulta;
    }

    public Filtro setConsulta(ConsultaBase value) {
        this.mConsulta = value;
        return this;
    }

    /**
     * Returns the first matching item, searching groups in insertion order; returns null when no
     * group has the key.
     */
    public FiltroItem getFiltroByKey(String value) {
        for (FiltroGrupo grupo : this.mGrupos) {
            final FiltroItem item = grupo.getFiltroByKey(value);
            if (item != null)
                return item;
        }
        return null;
    }

    /**
     * Only the list is copied, so adding or removing groups on the result leaves this filter
     * unchanged, while the groups themselves are shared.
     */
    public ArrayList<FiltroGrupo> getGrupos() {
        return new ArrayList<>(this.mGrupos);
    }

    public Filtro addGrupo(final FiltroGrupo item) {
        this.mGrupos.add(item);
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(mConsulta);
        dest.writeTypedList(mGrupos);
    }
}
