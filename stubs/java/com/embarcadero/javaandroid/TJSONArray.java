// Small replacement for the Embarcadero DataSnap JSON library (com.embarcadero.javaandroid), on
// org.json, written for this project from its callers (melbeTec PedidoBaixa, Pagamento,
// PedidoVendaPagamentoFrag, PDVPedidoVendaPagamentoView; br.com.syrotix PagamentoInteractor):
// only the classes and members they use, plus JSON text in and out for the replicator.
package com.embarcadero.javaandroid;

import org.json.JSONArray;

import java.util.ArrayList;

/** A JSON array. toString() gives its JSON text. */
public class TJSONArray extends TJSONValue {

    private final ArrayList<TJSONValue> mValues = new ArrayList<>();

    public TJSONArray() {
    }

    public TJSONArray(JSONArray pJson) {
        for (int i = 0; i < pJson.length(); i++) {
            mValues.add(fromOrgJson(pJson.opt(i)));
        }
    }

    public void add(TJSONObject pValue) {
        mValues.add(pValue);
    }

    public long size() {
        return mValues.size();
    }

    public TJSONValue get(int pIndex) {
        return mValues.get(pIndex);
    }

    public TJSONObject getAsJsonObject(int pIndex) {
        return (TJSONObject) mValues.get(pIndex);
    }

    @Override
    public JSONValueType getJsonValueType() {
        return JSONValueType.JSONArray;
    }

    @Override
    Object toOrgJson() {
        JSONArray json = new JSONArray();
        for (TJSONValue value : mValues) {
            json.put(value.toOrgJson());
        }
        return json;
    }

    @Override
    public String toString() {
        return toOrgJson().toString();
    }
}
