/*
 * Runs a synthetic accounts query whose default filters are set in the constructor, with
 * ContasFiltroBuilder as its filter builder class. On each load it stores two groupings of the
 * result, CONTAS_EMPRESA and CONTAS_DATA, in one DadosConta holder that is created once and
 * reused. A caller holding the holder sees the newest groups after every load.
 */
package br.com.renlavio.ceo.controller.dados.contas;

import br.com.renlavio.ceo.controller.dados.BaseConsultaController;
import br.com.renlavio.ceo.filtro.builder.BaseFiltroBuilder;
import br.com.renlavio.ceo.filtro.builder.ContasFiltroBuilder;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult.Registros;
import br.com.renlavio.ceo.lib.model.consulta.dados.contas.ConsultaContasSintetico;

public class ContasSinteticoConsultaController extends BaseConsultaController<ConsultaContasSintetico> {

	private final DadosConta mDadosConta = new DadosConta();

	public ContasSinteticoConsultaController() {

		ConsultaContasSintetico consulta = new ConsultaContasSintetico();
		consulta.setFiltrosPadrao();

		setConsulta(consulta);
	}

	public DadosConta getDadosConta() {
		return mDadosConta;
	}

	@Override
	public Class<? extends BaseFiltroBuilder> getFiltroBuilder() {
		return ContasFiltroBuilder.class;
	}

	@Override
	public void onLoadConsulta(ConsultaResult consultaResult) {

		// mRegistrosGeral holds the CONTAS_EMPRESA grouping and mRegistrosDetalhe holds
		// CONTAS_DATA; keep this pairing when reading the getters.
		mDadosConta.mRegistrosGeral = ConsultaContasSintetico.getRegistrosFromDados(consultaResult.getDados(), ConsultaContasSintetico.TipoAgrupamentoContas.CONTAS_EMPRESA);
		mDadosConta.mRegistrosDetalhe = ConsultaContasSintetico.getRegistrosFromDados(consultaResult.getDados(), ConsultaContasSintetico.TipoAgrupamentoContas.CONTAS_DATA);
	}

	/**
	 * This is a non-static inner class so onLoadConsulta can write its private fields. Both
	 * getters return null until the first load.
	 */
	public class DadosConta {

		private Registros mRegistrosGeral;
		private Registros mRegistrosDetalhe;

		public Registros getRegistrosGeral() {
			return mRegistrosGeral;
		}

		public Registros getRegistrosDetalhe() {
			return mRegistrosDetalhe;
		}
	}
}
