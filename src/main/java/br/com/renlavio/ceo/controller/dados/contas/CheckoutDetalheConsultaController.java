/*
 * Loads the detail of one checkout. From a single query result it takes a header record and
 * several record groups by RegistroTipo, then precomputes totals so the getters only return stored
 * values. mSuprimentos and mSangrias come from one shared SUPRIMENTOS_SANGRIAS group, split by
 * each record's entrada_saida field. Every field is overwritten on each onLoadConsulta call and is
 * unset before the first one.
 */
package br.com.renlavio.ceo.controller.dados.contas;

import br.com.syrotix.lib.tipo.TiposCaixa;
import br.com.renlavio.ceo.controller.dados.BaseConsultaController;
import br.com.renlavio.ceo.filtro.builder.BaseFiltroBuilder;
import br.com.renlavio.ceo.lib.geral.ConsultaUtils;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult.Dados;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult.Registro;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult.Registros;
import br.com.renlavio.ceo.lib.model.consulta.dados.checkout.ConsultaCheckoutDetalhe;
import br.com.renlavio.ceo.lib.model.consulta.dados.checkout.ConsultaCheckoutDetalhe.RegistroTipo;

public class CheckoutDetalheConsultaController extends BaseConsultaController<ConsultaCheckoutDetalhe> {

	private Registros mValoresDigitados;
	private float mTotalDigitado;
	private Registros mValoresCalculados;
	private float mTotalCalculado;
	private Registros mVendas;
	private float mTotalVendasClientes;
	private float mTotalVendasPedidos;
	private Registro mCabecalho;
	private Registros mSuprimentos;
	private Registros mSangrias;
	private Registros mCancelamentos;
	private float mTotalDevolucoesPedidos;
	private float mTotalDevolucoesItens;
	private float mTotalCancelamentos;
	private float mTotalDiferenca;

	@Override
	public Class<? extends BaseFiltroBuilder> getFiltroBuilder() {
		return null;
	}

	@Override
	public void onLoadConsulta(ConsultaResult consultaResult) {

		final Dados dadosConsulta = consultaResult.getDados();
		mCabecalho = getRegistro(dadosConsulta, RegistroTipo.CABECALHO);
		mValoresDigitados = getRegistros(dadosConsulta, RegistroTipo.VALORES_DIGITADOS);
		mValoresCalculados = getRegistros(dadosConsulta, RegistroTipo.VALORES_CALCULADOS);
		mVendas = getRegistros(dadosConsulta, RegistroTipo.VENDAS);
		// The same group is read twice, once per movement type. A record whose entrada_saida value
		// is neither ENTRADA nor SAIDA ends up in neither list.
		mSuprimentos = getMovimentacoes(dadosConsulta, RegistroTipo.SUPRIMENTOS_SANGRIAS, TiposCaixa.TipoMovimento.ENTRADA);
		mSangrias = getMovimentacoes(dadosConsulta, RegistroTipo.SUPRIMENTOS_SANGRIAS, TiposCaixa.TipoMovimento.SAIDA);
		mCancelamentos = getRegistros(dadosConsulta, RegistroTipo.CANCELAMENTOS);

		// Each total is read from the named column of a group stored above, so these lines must
		// follow the group assignments.
		mTotalDigitado = ConsultaUtils.getTotal(mValoresDigitados, "valor");
		mTotalCalculado = ConsultaUtils.getTotal(mValoresCalculados, "valor");
		mTotalVendasClientes = ConsultaUtils.getTotal(mVendas, "qtd_clientes");
		mTotalVendasPedidos = ConsultaUtils.getTotal(mVendas, "valor_pedidos");

		// These two values read one column from the single record of their own group rather than
		// totalling a whole group.
		mTotalDevolucoesPedidos = ConsultaUtils.parseFloat(getRegistro(dadosConsulta, RegistroTipo.DEVOLUCOES_VALOR), "valor");
		mTotalDevolucoesItens = ConsultaUtils.parseFloat(getRegistro(dadosConsulta, RegistroTipo.DEVOLUCOES_QUANTIDADE), "quantidade");
		mTotalCancelamentos = ConsultaUtils.getTotal(mCancelamentos, "valor_total");

		// The difference is positive when the typed amount exceeds the calculated one. For
		// example, 105.50 typed and 100.00 calculated gives 5.50, and 98.00 typed gives -2.00.
		mTotalDiferenca = mTotalDigitado - mTotalCalculado;
	}

	/**
	 * Takes the single record of a group through Registros.getRegistro. It is used for groups that
	 * are read as one row, such as CABECALHO.
	 */
	private Registro getRegistro(Dados consultaResult, RegistroTipo registroTipo) {
		return getRegistros(consultaResult, registroTipo).getRegistro();
	}

	private Registros getRegistros(Dados consultaResult, RegistroTipo registroTipo) {
		return ConsultaCheckoutDetalhe.getRegistrosFromDados(consultaResult, registroTipo);
	}

	/**
	 * Builds a new Registros with only the records of the group whose entrada_saida field, read as
	 * a TipoMovimento, equals tipoMovimento. The comparison with == is exact for enum constants.
	 * An empty group, or one with no match, yields an empty list rather than null.
	 */
	private Registros getMovimentacoes(Dados consultaResult, RegistroTipo registroTipo, TiposCaixa.TipoMovimento tipoMovimento) {

		final Registros registros = new Registros();

		for (Registro registro : getRegistros(consultaResult, registroTipo)) {
			if (ConsultaUtils.getEnum(registro, "entrada_saida", TiposCaixa.TipoMovimento.class) == tipoMovimento) {
				registros.add(registro);
			}
		}

		return registros;
	}

	public Registro getCabecalho() {
		return mCabecalho;
	}

	public Registros getValoresDigitados() {
		return mValoresDigitados;
	}

	public Registros getValoresCalculados() {
		return mValoresCalculados;
	}

	public Registros getVendas() {
		return mVendas;
	}

	public Registros getSuprimentos() {
		return mSuprimentos;
	}

	public Registros getSangrias() {
		return mSangrias;
	}

	public Registros getCancelamentos() {
		return mCancelamentos;
	}

	public float getTotalDevolucoesPedidos() {
		return mTotalDevolucoesPedidos;
	}

	public float getTotalDevolucoesItens() {
		return mTotalDevolucoesItens;
	}

	public float getTotalDiferenca() {
		return mTotalDiferenca;
	}

	public float getTotalDigitado() {
		return mTotalDigitado;
	}

	public float getTotalCalculado() {
		return mTotalCalculado;
	}

	public float getTotalVendasPedidos() {
		return mTotalVendasPedidos;
	}

	public float getTotalCancelamentos() {
		return mTotalCancelamentos;
	}

	public float getTotalVendasClientes() {
		return mTotalVendasClientes;
	}
}
