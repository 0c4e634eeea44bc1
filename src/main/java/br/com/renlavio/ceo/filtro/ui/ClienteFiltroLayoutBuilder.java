/*
 * Configures the record lookup filter to show the FANTASIA column of table CADASTRO and to pick a
 * record with ClienteFiltroActivity.
 */
package br.com.renlavio.ceo.filtro.ui;

import android.app.Activity;

import br.com.renlavio.ceo.activity.BaseCadastroFiltroActivity;
import br.com.renlavio.ceo.activity.ClienteFiltroActivity;
import br.com.renlavio.ceo.filtro.model.Filtro;
import br.com.renlavio.ceo.filtro.model.FiltroItem;

public class ClienteFiltroLayoutBuilder extends BaseCadastroFiltroLayoutBuilder {

    @Override
    public CadastroLookup getCadastroLookup() {
        // A new lookup object is built on each call, and the base class asks for it once per label
        // lookup.
        return new CadastroLookup("CADASTRO", "FANTASIA");
    }

    @Override
    public Class<? extends BaseCadastroFiltroActivity> getCadastroFiltroActivity() {
        return ClienteFiltroActivity.class;
    }

    public ClienteFiltroLayoutBuilder(Activity activity, Filtro filtro, FiltroItem item) {
        super(activity, filtro, item);
    }
}
