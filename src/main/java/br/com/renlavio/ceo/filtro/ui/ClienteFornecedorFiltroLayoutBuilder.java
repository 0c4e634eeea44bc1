/*
 * Same lookup as ClienteFiltroLayoutBuilder, table CADASTRO and column FANTASIA, but records are
 * picked with ClienteFornecedorFiltroActivity, so only the picker screen differs.
 */
package br.com.renlavio.ceo.filtro.ui;

import android.app.Activity;

import br.com.renlavio.ceo.activity.BaseCadastroFiltroActivity;
import br.com.renlavio.ceo.activity.ClienteFornecedorFiltroActivity;
import br.com.renlavio.ceo.filtro.model.Filtro;
import br.com.renlavio.ceo.filtro.model.FiltroItem;

public class ClienteFornecedorFiltroLayoutBuilder extends BaseCadastroFiltroLayoutBuilder {

    @Override
    public CadastroLookup getCadastroLookup() {
        // The label lookup reads FANTASIA from CADASTRO by id, lowercased to fantasia in the
        // query.
        return new CadastroLookup("CADASTRO", "FANTASIA");
    }

    @Override
    public Class<? extends BaseCadastroFiltroActivity> getCadastroFiltroActivity() {
        return ClienteFornecedorFiltroActivity.class;
    }

    public ClienteFornecedorFiltroLayoutBuilder(Activity activity, Filtro filtro, FiltroItem item) {
        super(activity, filtro, item);
    }
}
