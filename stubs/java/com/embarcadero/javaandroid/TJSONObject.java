// Small replacement for the Embarcadero DataSnap JSON library (com.embarcadero.javaandroid), on
// org.json, written for this project from its callers (melbeTec PedidoBaixa, Pagamento,
// PedidoVendaPagamentoFrag, PDVPedidoVendaPagamentoView; br.com.syrotix PagamentoInteractor):
// only the classes and members they use, plus JSON text in and out for the replicator.
package com.embarcadero.javaandroid;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object: keys in the order they were added, each key once (adding a key again replaces
 * its value in place). toString() gives its JSON text.
 */
public class TJSONObject extends TJSONValue {

    private final LinkedHashMap<String, TJSONPair> mPairs = new LinkedHashMap<>();

    public TJSONObject() {
    }

    /** The object written in pJson (JSON text of an object). */
    public TJSONObject(String pJson) throws JSONException {
        this(new JSONObject(pJson));
    }

    TJSONObject(JSONObject pJson) {
        Iterator<String> keys = pJson.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            mPairs.put(key, new TJSONPair(fromOrgJson(pJson.opt(key))));
        }
    }

    /** The pair of key pName, or null when the object has no such key. */
    public TJSONPair get(String pName) {
        return mPairs.get(pName);
    }

    public boolean has(String pName) {
        return mPairs.containsKey(pName);
    }

    public void addPairs(String pName, int pValue) {
        addPairs(pName, new TJSONNumber(pValue));
    }

    public void addPairs(String pName, float pValue) {
        addPairs(pName, new TJSONNumber(pValue));
    }

    /** A null pValue is stored as JSON null. */
    public void addPairs(String pName, String pValue) {
        addPairs(pName, pValue == null ? new TJSONNull() : new TJSONString(pValue));
    }

    /** A null pValue is stored as JSON null. */
    public void addPairs(String pName, TJSONValue pValue) {
        mPairs.put(pName, new TJSONPair(pValue == null ? new TJSONNull() : pValue));
    }

    /** The number at pName as an int; null when the key is missing or does not hold a number. */
    public Integer getInt(String pName) {
        TJSONPair pair = mPairs.get(pName);
        return pair != null && pair.value instanceof TJSONNumber ? ((TJSONNumber) pair.value).getValue().intValue() : null;
    }

    /** The value at pName as text (a number as its digits); null when the key is missing or JSON null. */
    public String getString(String pName) {
        TJSONPair pair = mPairs.get(pName);
        return pair == null || pair.value instanceof TJSONNull ? null : pair.value.toString();
    }

    /** The array at pName; null when the key is missing or does not hold an array. */
    public TJSONArray getJSONArray(String pName) {
        TJSONPair pair = mPairs.get(pName);
        return pair != null && pair.value instanceof TJSONArray ? (TJSONArray) pair.value : null;
    }

    @Override
    public JSONValueType getJsonValueType() {
        return JSONValueType.JSONObject;
    }

    @Override
    Object toOrgJson() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, TJSONPair> pair : mPairs.entrySet()) {
                json.put(pair.getKey(), pair.getValue().value.toOrgJson());
            }
        } catch (JSONException e) {
            // org.json refuses only NaN and infinite numbers
            throw new IllegalStateException(e);
        }
        return json;
    }

    @Override
    public String toString() {
        return toOrgJson().toString();
    }
}
