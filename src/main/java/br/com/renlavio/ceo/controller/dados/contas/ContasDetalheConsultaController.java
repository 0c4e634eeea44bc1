/*
 * Loads one account's detail from a single query result: the CONTA group is read as a single
 * record and the CONTA_PARCELA group is kept whole.
 */
package br.com.renlavio.ceo.controller.dados.contas;

import br.com.renlavio.ceo.controller.dados.BaseConsultaController;
import br.com.renlavio.ceo.filtro.builder.BaseFiltroBuilder;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult.Registro;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult.Registros;
import br.com.renlavio.ceo.lib.model.consulta.dados.contas.ConsultaContasDetalhe;

public class ContasDetalheConsultaController extends BaseConsultaController<ConsultaContasDetalhe> {

	private Registro mConta;
	private Registros mContaParcela;

	@Override
	public Class<? extends BaseFiltroBuilder> getFiltroBuilder() {
		return null;
	}

	@Override
	public void onLoadConsulta(ConsultaResult consultaResult) {

		// Both fields are replaced on every load and are null before the first one. Both calls
		// read the same result's data with different TipoSQL keys.
		mConta = ConsultaContasDetalhe.getRegistrosFromDados(consultaResult.getDados(), ConsultaContasDetalhe.TipoSQL.CONTA).getRegistro();
		mContaParcela = ConsultaContasDetalhe.getRegistrosFromDados(consultaResult.getDados(), ConsultaContasDetalhe.TipoSQL.CONTA_PARCELA);
	}

	public Registro getConta() {
		return mConta;
	}

	public Registros getContaParcela() {
		return mContaParcela;
	}
}
