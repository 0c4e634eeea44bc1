/*
 * Builds one SELECT of ID and FANTASIA from CADASTRO, with its WHERE clause produced by getFiltro
 * at the moment getSQL is called. The search text lives in mQueryText; setQueryText stores it and
 * limparFiltros resets it to empty, so the filter always reflects the last stored text. Subclasses
 * override getFiltro to add their own conditions, and because getSQL calls it virtually, their
 * version is the one spliced into the query.
 */
package br.com.renlavio.ceo.lib.model.consulta.dados.clientes;

import br.com.syrotix.lib.tipo.TiposCadastro;
import br.com.renlavio.ceo.lib.basedados.firebird.FirebirdUtil;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaBase;
import br.com.renlavio.ceo.lib.model.consulta.interfaces.IConsultaQueryText;

import com.google.common.base.Strings;

public abstract class ConsultaCadastroBase extends ConsultaBase implements IConsultaQueryText {
	private final static String PARAM_FILTRO = ":FILTRO";
	private final static String SQL = "SELECT ID, " +
			"    FANTASIA " +
			"FROM CADASTRO " +
			"WHERE :FILTRO";

	// Atributos
	private String mQueryText = "";

	@Override
	public String[] getSQL() {
		// replaceAll treats the filter as a regex replacement string, so a '$' or backslash inside
		// it is interpreted rather than copied literally.
		return new String[] { SQL.replaceAll(PARAM_FILTRO, getFiltro()) };
	}

	public String getFiltro() {
		String sFiltro = "";

		// The active-status condition is always present, so an empty search text still yields a
		// complete WHERE clause.
		sFiltro = FirebirdUtil.SetFiltroInteger("status", "", TiposCadastro.CadastroStatus.ATIVO.ordinal(), FirebirdUtil.FiltroIntegerTipo.IGUAL);

		if (!Strings.isNullOrEmpty(mQueryText)) {
			// Busca por fantasia, razão social ou CNPJ/CPF (com ou sem pontuação)
			String sFiltroQueryText =
					FirebirdUtil.SetFiltroString("CNPJ_CPF",
							FirebirdUtil.SetFiltroString("replace(replace(replace(CNPJ_CPF,'.',''),'/',''),'-','')",
									FirebirdUtil.SetFiltroString("razao_social", FirebirdUtil.SetFiltroString("fantasia", "", mQueryText.toUpperCase(), FirebirdUtil.FiltroStringTipo.CONTENDO, true), mQueryText.toUpperCase(), FirebirdUtil.FiltroStringTipo.CONTENDO, true),
									mQueryText.toUpperCase(), FirebirdUtil.FiltroStringTipo.CONTENDO, true), mQueryText.toUpperCase(), FirebirdUtil.FiltroStringTipo.CONTENDO, true);

			// Mantém apenas dígitos; se o texto for só numérico, também busca pelo id
			String strNumber = mQueryText.replaceAll("[^0-9]", "");
			// Example: "12345" keeps 5 digits out of 5 characters, so the id is also searched;
			// "12.345" keeps 5 digits out of 6, so only the text columns apply.
			if (strNumber.length() > 0 && mQueryText.length() == strNumber.length()) {
				Number myNumb;
				try {
					myNumb = Integer.parseInt(strNumber);
				} catch(NumberFormatException e) {
					// A digit string beyond int range, such as "99999999999", fails to parse and
					// becomes 0, which the next check treats as no id search; "0" is skipped the
					// same way.
					myNumb = 0;
				}

				if (myNumb.intValue() != 0) {
					sFiltroQueryText = FirebirdUtil.SetFiltroInteger("id", sFiltroQueryText, myNumb.intValue(), FirebirdUtil.FiltroIntegerTipo.IGUAL, true);
				}
			}

			// The text conditions are grouped in parentheses before being joined to the status
			// condition, so they stay together as one condition.
			sFiltro = FirebirdUtil.SetFiltro("(" + sFiltroQueryText + ")", sFiltro);
		}

		return sFiltro;
	}

	@Override
	public void onCreate() {

	}

	@Override
	public void limparFiltros() {
		mQueryText = "";
	}

	@Override
	public String getQueryText() {
		return mQueryText;
	}

	@Override
	public void setQueryText(String queryText) {
		mQueryText = queryText;
	}
}
