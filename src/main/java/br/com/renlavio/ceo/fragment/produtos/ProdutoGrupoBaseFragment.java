/*
 * Base for product-group consulta fragments that hands every filter-related call to a single
 * FiltroFragmentHandler built with this fragment in both constructor arguments. Subclasses decide
 * through shouldCreateFiltrosMenu whether the filter menu is built; the handler gets the first
 * chance at menu selections, and mMenu stays null until the filter menu has been created.
 */
package br.com.renlavio.ceo.fragment.produtos;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import br.com.renlavio.ceo.filtro.controller.FiltroFragmentHandler;
import br.com.renlavio.ceo.fragment.BaseConsultaFragment;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaBase;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;

public abstract class ProdutoGrupoBaseFragment extends BaseConsultaFragment
        implements FiltroFragmentHandler.Listener {

    private final FiltroFragmentHandler mFiltroHandler = new FiltroFragmentHandler(this, this);
    private Menu mMenu;

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // A selection consumed by the filter handler stops here; only unhandled items reach the
        // superclass.
        if (mFiltroHandler.onOptionsItemSelected(item)) return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Menu getMenu() {
        return mMenu;
    }

    @Override
    public void abrirFiltros() {
        mFiltroHandler.abrirFiltros();
    }

    @Override
    public void updateFiltros() {
        mFiltroHandler.updateFiltros();
    }

    @Override
    public int getFiltrosAlteradosCount() {
        return mFiltroHandler.getFiltrosAlteradosCount();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // The menu is stored only when the filter menu is created, so getMenu returns null for
        // fragments that skip it.
        if (shouldCreateFiltrosMenu()) {
            mFiltroHandler.onCreateOptionsMenu(menu, inflater);
            mMenu = menu;
        }
    }

    @Override
    public void updateFiltrosMenuItem() {
        mFiltroHandler.updateFiltrosMenuItem();
    }

    @Override
    public void updateChildrenConsulta(final ConsultaBase pConsulta) {
        mFiltroHandler.updateChildrenConsulta(pConsulta);
    }

    @Override
    public void onLoadConsulta(final ConsultaResult pConsultaResult) {
        mFiltroHandler.onLoadConsulta(pConsultaResult);
    }

}
