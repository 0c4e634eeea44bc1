/*
 * Contract for objects exposing a single readable and writable query text string.
 */
package br.com.renlavio.ceo.lib.model.consulta.interfaces;

public interface IConsultaQueryText {

    String getQueryText();

    void setQueryText(String pQueryText);
}
