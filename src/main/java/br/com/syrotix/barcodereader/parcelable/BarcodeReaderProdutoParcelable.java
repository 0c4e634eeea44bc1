/*
 * Holds one product read by the barcode reader for an order, as four final fields (item sequence,
 * mIdCodBarra, value, quantity), and carries it between Android components through a Parcel.
 * writeToParcel writes the fields in a fixed order, and CREATOR reads them back in that same order
 * into the constructor, so the two must change together.
 */
package br.com.syrotix.barcodereader.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Produto lido pelo leitor de codigo de barras para o pedido: sequencia do item, codigo de barras,
 * valor e quantidade.
 */
public class BarcodeReaderProdutoParcelable implements Parcelable {

    private final int mSequencia;
    private final int mIdCodBarra;
    private final float mValor;
    private final float mQuantidade;

    public BarcodeReaderProdutoParcelable(int pSequencia, int pIdCodBarra, float pValor, float pQuantidade) {
        mSequencia = pSequencia;
        mIdCodBarra = pIdCodBarra;
        mValor = pValor;
        mQuantidade = pQuantidade;
    }

    public int getSequencia() {
        return mSequencia;
    }

    public int getIdCodBarra() {
        return mIdCodBarra;
    }

    public float getValor() {
        return mValor;
    }

    public float getQuantidade() {
        return mQuantidade;
    }

    @Override
    public int describeContents() {
        // Only ints and floats are written, with no file descriptors, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel pDest, int pFlags) {
        // The write order int, int, float, float must match the reads in createFromParcel;
        // swapping any two would shift every value read back.
        pDest.writeInt(mSequencia);
        pDest.writeInt(mIdCodBarra);
        pDest.writeFloat(mValor);
        pDest.writeFloat(mQuantidade);
    }

    public static final Creator<BarcodeReaderProdutoParcelable> CREATOR = new Creator<BarcodeReaderProdutoParcelable>() {
        @Override
        public BarcodeReaderProdutoParcelable createFromParcel(Parcel pSource) {
            // Java evaluates arguments left to right, so the four reads fill sequence,
            // mIdCodBarra, value and quantity in the order they were written.
            return new BarcodeReaderProdutoParcelable(pSource.readInt(), pSource.readInt(), pSource.readFloat(), pSource.readFloat());
        }

        @Override
        public BarcodeReaderProdutoParcelable[] newArray(int pSize) {
            return new BarcodeReaderProdutoParcelable[pSize];
        }
    };
}
