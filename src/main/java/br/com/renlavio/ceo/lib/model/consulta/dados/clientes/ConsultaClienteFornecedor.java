/*
 * Narrows the cadastro search by the chk_cliente and chk_fornecedor flags. Both flag conditions
 * get the extra true argument and are wrapped in their own parentheses. The result is then joined
 * to the parenthesized base filter, so the two groups never mix.
 */
package br.com.renlavio.ceo.lib.model.consulta.dados.clientes;

import br.com.renlavio.ceo.lib.basedados.firebird.FirebirdUtil;

public class ConsultaClienteFornecedor extends ConsultaCadastroBase {
  public ConsultaClienteFornecedor() {
  }

  @Override
  public String getFiltro() {
    String sFiltro = "";

    sFiltro = FirebirdUtil.SetFiltroString("chk_cliente", sFiltro, "S", FirebirdUtil.FiltroStringTipo.IGUAL, true);
    sFiltro = FirebirdUtil.SetFiltroString("chk_fornecedor", sFiltro, "S", FirebirdUtil.FiltroStringTipo.IGUAL, true);

    sFiltro = FirebirdUtil.SetFiltro("(" + sFiltro + ")", "");

    return FirebirdUtil.SetFiltro("(" + super.getFiltro() + ")", sFiltro);
  }
}
