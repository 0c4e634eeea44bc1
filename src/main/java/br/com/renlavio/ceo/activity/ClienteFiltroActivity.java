/*
 * Customer picker built on BaseCadastroFiltroActivity: titled "Cliente", it searches with
 * ConsultaCliente and returns each row's "id" and "fantasia" fields as the chosen id and
 * description.
 */
package br.com.renlavio.ceo.activity;

import br.com.renlavio.ceo.lib.model.consulta.ConsultaBase;
import br.com.renlavio.ceo.lib.model.consulta.dados.clientes.ConsultaCliente;
import br.com.renlavio.ceo.lib.model.consulta.interfaces.IConsultaQueryText;

public class ClienteFiltroActivity extends BaseCadastroFiltroActivity {

    @Override
    public String getTitulo() {
        return "Cliente";
    }

    @Override
    public <T extends ConsultaBase & IConsultaQueryText> Class<T> getConsultaClass() {
        return (Class<T>) ConsultaCliente.class;
    }

    @Override
    public CadastroFields getCadastroFields() {
        return new CadastroFields("id", "fantasia");
    }
}
