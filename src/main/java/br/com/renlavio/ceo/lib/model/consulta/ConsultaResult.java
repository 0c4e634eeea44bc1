/*
 * Wraps query output as a list of record sets. Each set is a list of rows, and each row maps a
 * column name to its value.
 */
package br.com.renlavio.ceo.lib.model.consulta;

import java.util.ArrayList;
import java.util.HashMap;

public class ConsultaResult {

    private final Dados mDados;

    public ConsultaResult(Dados dados) {

        mDados = dados;
    }

    public Dados getDados() { return mDados; }

    public static class Dados extends ArrayList<Registros> {

        public Dados() { }

        public Dados(final Dados dados) { super(dados); }

        /**
         * Returns the first set and throws IndexOutOfBoundsException when the list is empty.
         */
        public Registros getRegistros() { return this.get(0); }
        public Registros getRegistros(int index) { return this.get(index); }
    }

    public static class Registros extends ArrayList<Registro> {

        /**
         * Returns the first row and likewise throws when the set is empty.
         */
        public Registro getRegistro() { return get(0); }
    }

    public static class Registro extends HashMap<String, Object> { }

}
