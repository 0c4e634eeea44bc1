/*
 * Turns a query of type T into a Filtro that describes its filters.
 */
package br.com.renlavio.ceo.filtro.builder;

import br.com.renlavio.ceo.filtro.model.Filtro;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaBase;

public abstract class BaseFiltroBuilder<T extends ConsultaBase> {
    public abstract Filtro build(T consultaBase);
}
