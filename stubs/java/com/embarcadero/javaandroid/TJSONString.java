// Small replacement for the Embarcadero DataSnap JSON library (com.embarcadero.javaandroid), on
// org.json, written for this project from its callers (melbeTec PedidoBaixa, Pagamento,
// PedidoVendaPagamentoFrag, PDVPedidoVendaPagamentoView; br.com.syrotix PagamentoInteractor):
// only the classes and members they use, plus JSON text in and out for the replicator.
package com.embarcadero.javaandroid;

/** A JSON string; toString() gives the string itself, unquoted. */
public class TJSONString extends TJSONValue {

    private final String mValue;

    TJSONString(String pValue) {
        mValue = pValue;
    }

    @Override
    public JSONValueType getJsonValueType() {
        return JSONValueType.JSONString;
    }

    @Override
    Object toOrgJson() {
        return mValue;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
