// Small replacement for the Embarcadero DataSnap JSON library (com.embarcadero.javaandroid), on
// org.json, written for this project from its callers (melbeTec PedidoBaixa, Pagamento,
// PedidoVendaPagamentoFrag, PDVPedidoVendaPagamentoView; br.com.syrotix PagamentoInteractor):
// only the classes and members they use, plus JSON text in and out for the replicator.
package com.embarcadero.javaandroid;

/** The kind of a TJSONValue. */
public enum JSONValueType {
    JSONObject,
    JSONArray,
    JSONString,
    JSONNumber,
    JSONTrue,
    JSONFalse,
    JSONNull
}
