/*
 * Keeps the record set from the latest query result so callers can read it through getRegistros,
 * which returns null until onLoadConsulta has run.
 */
package br.com.renlavio.ceo.controller.dados.checkout;

import br.com.renlavio.ceo.controller.dados.BaseConsultaController;
import br.com.renlavio.ceo.filtro.builder.BaseFiltroBuilder;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult.Registros;
import br.com.renlavio.ceo.lib.model.consulta.dados.checkout.ConsultaCheckoutAnalitico;

public class CheckoutAnaliticoConsultaController extends BaseConsultaController<ConsultaCheckoutAnalitico> {

	private Registros mRegistros;

	@Override
	public Class<? extends BaseFiltroBuilder> getFiltroBuilder() {
		return null;
	}

	@Override
	public void onLoadConsulta(ConsultaResult consultaResult) {
		// Each load replaces the previous records with the full record set of the result, with no
		// grouping applied.
		mRegistros = consultaResult.getDados().getRegistros();
	}

	public Registros getRegistros() {
		return mRegistros;
	}
}
