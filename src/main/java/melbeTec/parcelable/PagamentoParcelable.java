/*
 * Carries one payment's data between Android components: four integer ids, an amount, a flag for
 * generating an account, a billing type and a JSON text of TEF data. writeToParcel flattens the
 * fields in a fixed order, and the private Parcel constructor, reached through CREATOR, reads them
 * back in that same order. Because of this, the two lists must always change together. Outside of
 * parceling, the object is a plain holder filled through its setters.
 */
package melbeTec.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import br.com.syrotix.lib.tipo.TiposComum;

public class PagamentoParcelable implements Parcelable {

    /**
     * All ids start at 0 when no setter has been called, and nothing in this class checks or
     * limits their values.
     */
    private int mContaCorrenteID = 0, mContaCadastroID = 0, mFaturaPrazoID = 0, mTrocaDevolucaoPedidoID = 0;
    private float mValorConta = 0f;
    private boolean mGerarConta = false;
    private TiposComum.CobrancaTipo mCobrancaTipo = TiposComum.CobrancaTipo.EM_CARTEIRA;
    /**
     * Starts as an empty JSON array text, and the setter keeps the field non-null by putting the
     * same text back when it is given null.
     */
    private String mCaixaItemDadosTefJson = "[]";

    public PagamentoParcelable() {}

    private PagamentoParcelable(Parcel source) {
        this();
        this.mContaCorrenteID = source.readInt();
        this.mContaCadastroID = source.readInt();
        this.mFaturaPrazoID = source.readInt();
        this.mTrocaDevolucaoPedidoID = source.readInt();
        this.mValorConta = source.readFloat();
        // The boolean travels as a single byte, 1 for true and 0 for false, matching what
        // writeToParcel writes.
        this.mGerarConta = source.readByte() != 0;
        // The enum is rebuilt from its ordinal, so the order of constants in CobrancaTipo must
        // match on the writing and reading sides. An ordinal outside the array throws
        // ArrayIndexOutOfBoundsException.
        this.mCobrancaTipo = TiposComum.CobrancaTipo.values()[source.readInt()];
        this.mCaixaItemDadosTefJson = source.readString();
    }

    @Override
    public int describeContents() {
        // None of the fields is a file descriptor, so no special contents flag is reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mContaCorrenteID);
        dest.writeInt(this.mContaCadastroID);
        dest.writeInt(this.mFaturaPrazoID);
        dest.writeInt(this.mTrocaDevolucaoPedidoID);
        dest.writeFloat(this.mValorConta);
        dest.writeByte((byte) (this.mGerarConta ? 1 : 0));
        // Writes the constant's position in its enum rather than its name, and the constructor
        // looks it up again through values().
        dest.writeInt(mCobrancaTipo.ordinal());
        dest.writeString(this.mCaixaItemDadosTefJson);
    }

    /**
     * The Android framework looks up this static field by name to rebuild single instances and
     * arrays of this type from a Parcel.
     */
    public static final Parcelable.Creator<PagamentoParcelable> CREATOR = new Parcelable.Creator<PagamentoParcelable>() {
        @Override
        public PagamentoParcelable createFromParcel(Parcel source) {
            return new PagamentoParcelable(source);
        }

        @Override
        public PagamentoParcelable[] newArray(int size) {
            return new PagamentoParcelable[size];
        }
    };

    public int getContaCorrenteID() {
        return this.mContaCorrenteID;
    }

    public void setContaCorrenteID(int id) {
        this.mContaCorrenteID = id;
    }

    public int getContaCadastroID() {
        return this.mContaCadastroID;
    }

    public void setContaCadastroID(int id) {
        this.mContaCadastroID = id;
    }

    public int getFaturaPrazoID() {
        return this.mFaturaPrazoID;
    }

    public void setFaturaPrazoID(int id) {
        this.mFaturaPrazoID = id;
    }

    public int getTrocaDevolucaoPedidoID() {
        return this.mTrocaDevolucaoPedidoID;
    }

    public void setTrocaDevolucaoPedidoID(int trocaDevolucaoPedidoID) {
        this.mTrocaDevolucaoPedidoID = trocaDevolucaoPedidoID;
    }

    public float getValorConta() {
        return this.mValorConta;
    }

    public void setValorConta(float valor) {
        this.mValorConta = valor;
    }

    public boolean isGerarConta() {
        return this.mGerarConta;
    }

    public void setGerarConta(boolean gerarConta) {
        this.mGerarConta = gerarConta;
    }

    public TiposComum.CobrancaTipo getCobrancaTipo() {
        return mCobrancaTipo;
    }

    public void setCobrancaTipo(TiposComum.CobrancaTipo cobrancaTipo) {
        this.mCobrancaTipo = cobrancaTipo;
    }

    public String getCaixaItemDadosTefJson() {
        return this.mCaixaItemDadosTefJson;
    }

    public void setCaixaItemDadosTefJson(String caixaItemDadosTefJson) {
        this.mCaixaItemDadosTefJson = caixaItemDadosTefJson == null ? "[]" : caixaItemDadosTefJson;
    }

}
