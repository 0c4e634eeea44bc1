/*
 * Loads analytic account records into one slot per ContaOrigem value, so a caller can ask
 * DadosConta for the records of a given origin. The array is indexed by enum ordinal and sized
 * from values().length, so a new origin gets its own slot with no other change.
 */
package br.com.renlavio.ceo.controller.dados.contas;

import br.com.syrotix.lib.tipo.TiposComum.ContaOrigem;
import br.com.renlavio.ceo.controller.dados.BaseConsultaController;
import br.com.renlavio.ceo.filtro.builder.BaseFiltroBuilder;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult.Registros;
import br.com.renlavio.ceo.lib.model.consulta.dados.contas.ConsultaContasAnalitico;

public class ContasAnaliticoConsultaController extends BaseConsultaController<ConsultaContasAnalitico> {

	private final DadosConta mDadosConta = new DadosConta();

	public DadosConta getDadosConta() {
		return mDadosConta;
	}

	@Override
	public void onLoadConsulta(ConsultaResult consultaResult) {

		// Each load refreshes every origin and replaces all slots, so a slot is null only before
		// the first load.
		for (ContaOrigem origem : ContaOrigem.values()) {
			mDadosConta.mRegistros[origem.ordinal()] = ConsultaContasAnalitico.getRegistrosFromDados(consultaResult.getDados(), origem);
		}
	}

	@Override
	public Class<? extends BaseFiltroBuilder> getFiltroBuilder() {
		return null;
	}

	public class DadosConta {

		private final Registros[] mRegistros;

		public DadosConta() {
			mRegistros = new Registros[ContaOrigem.values().length];
		}

		public Registros getRegistros(ContaOrigem origem) {
			return mRegistros[origem.ordinal()];
		}
	}
}
