// Small replacement for the Embarcadero DataSnap JSON library (com.embarcadero.javaandroid), on
// org.json, written for this project from its callers (melbeTec PedidoBaixa, Pagamento,
// PedidoVendaPagamentoFrag, PDVPedidoVendaPagamentoView; br.com.syrotix PagamentoInteractor):
// only the classes and members they use, plus JSON text in and out for the replicator.
package com.embarcadero.javaandroid;

/** JSON true or false. */
public class TJSONBoolean extends TJSONValue {

    private final boolean mValue;

    TJSONBoolean(boolean pValue) {
        mValue = pValue;
    }

    @Override
    public JSONValueType getJsonValueType() {
        return mValue ? JSONValueType.JSONTrue : JSONValueType.JSONFalse;
    }

    @Override
    Object toOrgJson() {
        return mValue;
    }

    @Override
    public String toString() {
        return String.valueOf(mValue);
    }
}
