/*
 * Client-or-supplier picker built on BaseCadastroFiltroActivity: titled "Cliente / Fornecedor", it
 * searches with ConsultaClienteFornecedor and returns each row's "id" and "fantasia" fields as the
 * chosen id and description.
 */
package br.com.renlavio.ceo.activity;

import br.com.renlavio.ceo.lib.model.consulta.ConsultaBase;
import br.com.renlavio.ceo.lib.model.consulta.dados.clientes.ConsultaClienteFornecedor;
import br.com.renlavio.ceo.lib.model.consulta.interfaces.IConsultaQueryText;

public class ClienteFornecedorFiltroActivity extends BaseCadastroFiltroActivity {

    @Override
    public String getTitulo() {
        return "Cliente / Fornecedor";
    }

    @Override
    public <T extends ConsultaBase & IConsultaQueryText> Class<T> getConsultaClass() {
        return (Class<T>) ConsultaClienteFornecedor.class;
    }

    @Override
    public CadastroFields getCadastroFields() {
        return new CadastroFields("id", "fantasia");
    }
}
