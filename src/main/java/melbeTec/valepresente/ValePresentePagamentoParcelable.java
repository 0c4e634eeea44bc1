/*
 * Carries the outcome of a gift-card payment check through a Parcel. CREATOR rebuilds it through
 * the protected constructor, which reads the code and then the order id, in the order
 * writeToParcel writes them.
 */
package melbeTec.valepresente;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * O vale-presente com que o pedido foi pago: o codigo do vale e o pedido que o utilizou.
 */
public class ValePresentePagamentoParcelable implements Parcelable {

    private final String mCodigo;
    /**
     * Not final, so setPedidoId can replace it after construction. It may be null, which
     * writeValue and readValue carry.
     */
    private Integer mPedidoId;

    public ValePresentePagamentoParcelable(String pCodigo, Integer pPedidoId) {
        mCodigo = pCodigo;
        mPedidoId = pPedidoId;
    }

    protected ValePresentePagamentoParcelable(Parcel pIn) {
        mCodigo = pIn.readString();
        mPedidoId = (Integer) pIn.readValue(Integer.class.getClassLoader());
    }

    public static final Creator<ValePresentePagamentoParcelable> CREATOR = new Creator<ValePresentePagamentoParcelable>() {
        @Override
        public ValePresentePagamentoParcelable createFromParcel(Parcel pIn) {
            return new ValePresentePagamentoParcelable(pIn);
        }

        @Override
        public ValePresentePagamentoParcelable[] newArray(int pSize) {
            return new ValePresentePagamentoParcelable[pSize];
        }
    };

    @Override
    public void writeToParcel(Parcel pDest, int pFlags) {
        pDest.writeString(mCodigo);
        pDest.writeValue(mPedidoId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCodigo() {
        return mCodigo;
    }

    public Integer getPedidoId() {
        return mPedidoId;
    }

    /**
     * Takes a primitive int, so this setter can never put the id back to null.
     */
    public void setPedidoId(int pPedidoId) {
        mPedidoId = pPedidoId;
    }
}
