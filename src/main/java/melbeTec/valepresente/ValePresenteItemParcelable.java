/*
 * Carries one sold gift card through an Android Parcel. The public constructor builds it from
 * known values. CREATOR rebuilds it through the protected constructor, which reads the fields in
 * the order writeToParcel writes them. Only the order item id can change after construction,
 * through setPedidoItemId.
 */
package melbeTec.valepresente;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Um vale-presente vendido no pedido: o vale do servidor (id e codigo), o valor, a validade e o
 * item do pedido que o vendeu.
 */
public class ValePresenteItemParcelable implements Parcelable {

    private final int mValePresenteId;
    private final String mCodigo;
    private final float mValor;
    private final Date mDataValidade;
    /**
     * Not final and nullable, so the card can exist before its order item is known;
     * setPedidoItemId attaches the item later.
     */
    private Integer mPedidoItemId;

    public ValePresenteItemParcelable(int pValePresenteId, String pCodigo, float pValor, Date pDataValidade, Integer pPedidoItemId) {
        mValePresenteId = pValePresenteId;
        mCodigo = pCodigo;
        mValor = pValor;
        mDataValidade = pDataValidade;
        mPedidoItemId = pPedidoItemId;
    }

    /**
     * The reads must follow writeToParcel's order exactly: id, code, value, expiry in
     * milliseconds, then order item id. Changing one side needs the same change on the other.
     */
    protected ValePresenteItemParcelable(Parcel pIn) {
        mValePresenteId = pIn.readInt();
        mCodigo = pIn.readString();
        mValor = pIn.readFloat();
        mDataValidade = new Date(pIn.readLong());
        mPedidoItemId = (Integer) pIn.readValue(Integer.class.getClassLoader());
    }

    public static final Creator<ValePresenteItemParcelable> CREATOR = new Creator<ValePresenteItemParcelable>() {
        @Override
        public ValePresenteItemParcelable createFromParcel(Parcel pIn) {
            return new ValePresenteItemParcelable(pIn);
        }

        @Override
        public ValePresenteItemParcelable[] newArray(int pSize) {
            return new ValePresenteItemParcelable[pSize];
        }
    };

    @Override
    public void writeToParcel(Parcel pDest, int pFlags) {
        pDest.writeInt(mValePresenteId);
        pDest.writeString(mCodigo);
        pDest.writeFloat(mValor);
        // The expiry travels as getTime() milliseconds, so the date must be non-null here.
        // writeValue lets the Integer id be null.
        pDest.writeLong(mDataValidade.getTime());
        pDest.writeValue(mPedidoItemId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getValePresenteId() {
        return mValePresenteId;
    }

    public String getCodigo() {
        return mCodigo;
    }

    public float getValor() {
        return mValor;
    }

    public Date getDataValidade() {
        return mDataValidade;
    }

    public Integer getPedidoItemId() {
        return mPedidoItemId;
    }

    public void setPedidoItemId(Integer pPedidoItemId) {
        mPedidoItemId = pPedidoItemId;
    }
}
