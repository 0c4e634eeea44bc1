/*
 * Narrows the cadastro search to rows with chk_cliente = 'S', joining that condition to the whole
 * parenthesized base filter so the base's status and text conditions stay grouped.
 */
package br.com.renlavio.ceo.lib.model.consulta.dados.clientes;

import br.com.renlavio.ceo.lib.basedados.firebird.FirebirdUtil;

public class ConsultaCliente extends ConsultaCadastroBase {
  public ConsultaCliente() {
  }

  @Override
  public String getFiltro() {
    String sFiltro = "";

    sFiltro = FirebirdUtil.SetFiltroString("chk_cliente", sFiltro, "S", FirebirdUtil.FiltroStringTipo.IGUAL);
    return FirebirdUtil.SetFiltro("(" + super.getFiltro() + ")", sFiltro);
  }
}
