/*
 * Runs a synthetic checkout query that gets its default filters in the constructor. On each load
 * it splits the result into two groupings, TIPO_PAGAMENTO and CHECKOUT_EMPRESA, and stores both in
 * one DadosCaixa holder. The holder is created once and reused, so a reference obtained from
 * getDadosCaixa sees the new groups after every load. ContasFiltroBuilder's sibling
 * CheckoutFiltroBuilder supplies the filter builder class.
 */
package br.com.renlavio.ceo.controller.dados.checkout;

import br.com.renlavio.ceo.controller.dados.BaseConsultaController;
import br.com.renlavio.ceo.filtro.builder.BaseFiltroBuilder;
import br.com.renlavio.ceo.filtro.builder.CheckoutFiltroBuilder;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult.Registros;
import br.com.renlavio.ceo.lib.model.consulta.dados.checkout.ConsultaCheckoutSintetico;

public class CheckoutSinteticoConsultaController extends BaseConsultaController<ConsultaCheckoutSintetico> {

	private final DadosCaixa mDadosCaixa = new DadosCaixa();

	public CheckoutSinteticoConsultaController() {
		// The query is built and given its default filters in the constructor, so it is set on the
		// controller before any other method can be called.
		final ConsultaCheckoutSintetico consulta = new ConsultaCheckoutSintetico();
		consulta.setFiltrosPadrao();
		setConsulta(consulta);
	}

	public DadosCaixa getDadosCaixa() {
		return mDadosCaixa;
	}

	@Override
	public Class<? extends BaseFiltroBuilder> getFiltroBuilder() {
		return CheckoutFiltroBuilder.class;
	}

	@Override
	public void onLoadConsulta(ConsultaResult consultaResult) {
		mDadosCaixa.mRegistroTipoPagamento = ConsultaCheckoutSintetico.getRegistrosFromDados(consultaResult.getDados(), ConsultaCheckoutSintetico.TipoAgrupamentoCheckout.TIPO_PAGAMENTO);
		mDadosCaixa.mRegistroCheckoutEmpresa = ConsultaCheckoutSintetico.getRegistrosFromDados(consultaResult.getDados(), ConsultaCheckoutSintetico.TipoAgrupamentoCheckout.CHECKOUT_EMPRESA);
	}

	/**
	 * This is a non-static inner class so onLoadConsulta can assign its private fields directly.
	 * Both fields stay null until the first load.
	 */
	public class DadosCaixa {

		private Registros mRegistroTipoPagamento;
		private Registros mRegistroCheckoutEmpresa;

		public Registros getRegistroTipoPagamento() {
			return mRegistroTipoPagamento;
		}

		public Registros getRegistroCheckoutEmpresa() {
			return mRegistroCheckoutEmpresa;
		}
	}
}
