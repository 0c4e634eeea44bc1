// Small replacement for the Embarcadero DataSnap JSON library (com.embarcadero.javaandroid), on
// org.json, written for this project from its callers (melbeTec PedidoBaixa, Pagamento,
// PedidoVendaPagamentoFrag, PDVPedidoVendaPagamentoView; br.com.syrotix PagamentoInteractor):
// only the classes and members they use, plus JSON text in and out for the replicator.
package com.embarcadero.javaandroid;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A JSON value: TJSONObject, TJSONArray, TJSONString, TJSONNumber, TJSONBoolean or TJSONNull.
 * toString() of an object or array is its JSON text; of a string, the string itself; of a number,
 * its digits.
 */
public abstract class TJSONValue {

    public abstract JSONValueType getJsonValueType();

    /** The value as org.json holds it (JSONObject, JSONArray, String, Number, Boolean, JSONObject.NULL). */
    abstract Object toOrgJson();

    /** The TJSONValue for a value read by org.json. */
    static TJSONValue fromOrgJson(Object pValue) {
        if (pValue instanceof JSONObject) return new TJSONObject((JSONObject) pValue);
        if (pValue instanceof JSONArray) return new TJSONArray((JSONArray) pValue);
        if (pValue instanceof String) return new TJSONString((String) pValue);
        if (pValue instanceof Number) return new TJSONNumber((Number) pValue);
        if (pValue instanceof Boolean) return new TJSONBoolean((Boolean) pValue);
        return new TJSONNull();
    }
}
