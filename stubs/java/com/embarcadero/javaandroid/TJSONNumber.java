// Small replacement for the Embarcadero DataSnap JSON library (com.embarcadero.javaandroid), on
// org.json, written for this project from its callers (melbeTec PedidoBaixa, Pagamento,
// PedidoVendaPagamentoFrag, PDVPedidoVendaPagamentoView; br.com.syrotix PagamentoInteractor):
// only the classes and members they use, plus JSON text in and out for the replicator.
package com.embarcadero.javaandroid;

/** A JSON number. */
public class TJSONNumber extends TJSONValue {

    private final Number mValue;

    TJSONNumber(Number pValue) {
        mValue = pValue;
    }

    public Number getValue() {
        return mValue;
    }

    @Override
    public JSONValueType getJsonValueType() {
        return JSONValueType.JSONNumber;
    }

    @Override
    Object toOrgJson() {
        return mValue;
    }

    @Override
    public String toString() {
        return mValue.toString();
    }
}
