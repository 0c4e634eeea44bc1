/*
 * Provides pairs of helpers that write booleans, dates, enums and lists to an Android Parcel and
 * read them back. A Parcel stores no field names, so each read must happen in the same order and
 * with the same type as its matching write. Single enums go through the FuturaLibUtils ordinal
 * helpers, while enum lists store raw ordinals with -1 for null.
 */
package br.com.renlavio.ceo.geral;

import android.os.Parcel;
import android.os.Parcelable;

import br.com.syrotix.lib.FuturaLibUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ParcelableUtils {

    public static boolean readBooleanFromParcel(Parcel parcel) {
        return parcel.readByte() != 0;
    }

    public static void writeBooleanToParcel(Parcel dest, boolean value) {
        dest.writeByte((byte) (value ? 1 : 0));
    }

    /**
     * 0 marks null, so a Date at exactly 0 milliseconds also reads back as null.
     */
    public static Date readDateFromParcel(Parcel parcel) {
        long valor = parcel.readLong();
        return valor != 0 ? new Date(valor) : null;
    }

    public static void writeDateToParcel(Parcel parcel, Date value) {
        parcel.writeLong(value != null ? value.getTime() : 0);
    }

    public static <T extends Enum<T>> T readEnumFromParcel(Parcel parcel, Class<T> enumClass) {
        int ordinal = parcel.readInt();
        return FuturaLibUtils.getEnumFromOrdinal(enumClass, ordinal);
    }

    public static void writeEnumToParcel(Parcel parcel, Enum value) {
        int valor = FuturaLibUtils.getOrdinalFromEnum(value);
        parcel.writeInt(valor);
    }

    /**
     * Pairs with writeParcelableList; readTypedList fills the new list using the creator.
     */
    public static <T> ArrayList<T> readParcelableList(Parcel parcel, Parcelable.Creator<T> creator) {
        ArrayList<T> arrayList = new ArrayList<>();
        parcel.readTypedList(arrayList, creator);
        return arrayList;
    }

    public static <T extends Parcelable> void writeParcelableList(Parcel parcel, List<T> list) {
        parcel.writeTypedList(list);
    }

    /**
     * Writes one int per element: the ordinal, or -1 for null. Ordinals follow declaration order,
     * so reordering the enum constants changes what an older parcel reads back as.
     */
    public static <T extends Enum> void writeEnumListToParcel(Parcel parcel, List<T> list) {
        int[] valores = new int[list.size()];
        for (int i=0;i<valores.length;i++) {
            T item = list.get(i);
            valores[i] = item != null ? item.ordinal() : -1;
        }
        parcel.writeIntArray(valores);
    }

    /**
     * A null array read from the parcel gives an empty list, and each -1 becomes a null element.
     */
    public static <T extends Enum> ArrayList<T> readEnumListFromParcel(Parcel parcel, Class<T> enumClass) {
        T[] enums = enumClass.getEnumConstants();
        ArrayList<T> lista = new ArrayList<>();
        int[] values = parcel.createIntArray();
        if (values != null) {
            for (int value : values) {
                if (value != -1) lista.add(enums[value]);
                else lista.add(null);
            }
        }
        return lista;
    }

}
