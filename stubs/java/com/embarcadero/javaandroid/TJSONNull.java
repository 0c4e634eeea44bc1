// Small replacement for the Embarcadero DataSnap JSON library (com.embarcadero.javaandroid), on
// org.json, written for this project from its callers (melbeTec PedidoBaixa, Pagamento,
// PedidoVendaPagamentoFrag, PDVPedidoVendaPagamentoView; br.com.syrotix PagamentoInteractor):
// only the classes and members they use, plus JSON text in and out for the replicator.
package com.embarcadero.javaandroid;

import org.json.JSONObject;

/** JSON null: a key whose value is null holds one of these (TJSONObject.get gives null only for a missing key). */
public class TJSONNull extends TJSONValue {

    TJSONNull() {
    }

    @Override
    public JSONValueType getJsonValueType() {
        return JSONValueType.JSONNull;
    }

    @Override
    Object toOrgJson() {
        return JSONObject.NULL;
    }

    @Override
    public String toString() {
        return "null";
    }
}
