/*
 * Adds filter handling to a consultation fragment by passing the filter listener callbacks and the
 * options menu to a FiltroFragmentHandler, which is built with this fragment as both of its
 * arguments. Menu item selections go to the handler first and reach the superclass only when the
 * handler does not consume them. The options menu is built only when shouldCreateFiltrosMenu
 * returns true, and the menu kept for getMenu is stored in that same step.
 */
package br.com.renlavio.ceo.fragment.vendas;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import br.com.renlavio.ceo.filtro.controller.FiltroFragmentHandler;
import br.com.renlavio.ceo.fragment.BaseConsultaFragment;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaBase;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;

public abstract class VendasBaseFragment extends BaseConsultaFragment implements FiltroFragmentHandler.Listener {

    /**
     * Created at field initialisation, so the handler already exists when any lifecycle callback
     * reaches the delegating methods below.
     */
    public final FiltroFragmentHandler mFiltroHandler = new FiltroFragmentHandler(this, this);
    private Menu mMenu;

    @SuppressWarnings("unused")
    public VendasBaseFragment() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mFiltroHandler.onOptionsItemSelected(item)) {
            return true;
        }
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
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // When a subclass returns false, neither the handler nor the superclass adds items, and
        // mMenu is never assigned, so getMenu returns null.
        if (shouldCreateFiltrosMenu()) {
            mFiltroHandler.onCreateOptionsMenu(menu, inflater);
            mMenu = menu;
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public void updateFiltrosMenuItem() {
        mFiltroHandler.updateFiltrosMenuItem();
    }

    @Override
    public void updateChildrenConsulta(ConsultaBase consulta) {
        mFiltroHandler.updateChildrenConsulta(consulta);
    }

    @Override
    public void onLoadConsulta(ConsultaResult result) {
        mFiltroHandler.onLoadConsulta(result);
    }

}
