/*
 * Base for checkout screens that hands all filter work to a FiltroFragmentHandler, which gets this
 * fragment as both its fragment and its listener. Menu items go to the handler first, and the
 * options menu is built by the handler only when the subclass asks for filters. The built menu is
 * kept for getMenu, and load results are passed to the handler.
 */
package br.com.renlavio.ceo.fragment.checkout;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import br.com.renlavio.ceo.filtro.controller.FiltroFragmentHandler;
import br.com.renlavio.ceo.fragment.BaseConsultaFragment;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaBase;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;

public abstract class CheckoutBaseFragment extends BaseConsultaFragment implements FiltroFragmentHandler.Listener {

    private final FiltroFragmentHandler mFiltroHandler;
    /**
     * Stays null when the filter menu was not created.
     */
    private Menu mMenu;

    protected CheckoutBaseFragment() {
        mFiltroHandler = new FiltroFragmentHandler(this, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // If the handler does not consume the item, BaseFragment's handling applies, which passes
        // it up to the parent when there is one.
        if (mFiltroHandler.onOptionsItemSelected(item))
            return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Menu getMenu() {
        return mMenu;
    }

    public void abrirFiltros() {
        mFiltroHandler.abrirFiltros();
    }

    public void updateFiltros() {
        mFiltroHandler.updateFiltros();
    }

    public int getFiltrosAlteradosCount() {
        return mFiltroHandler.getFiltrosAlteradosCount();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Does not call super, so BaseConsultaFragment's onMenuCreated notification does not
        // happen for these screens.
        if (shouldCreateFiltrosMenu()) {
            mFiltroHandler.onCreateOptionsMenu(menu, inflater);
            mMenu = menu;
        }
    }

    public void updateFiltrosMenuItem() {
        mFiltroHandler.updateFiltrosMenuItem();
    }

    public void updateChildrenConsulta(ConsultaBase consulta) {
        mFiltroHandler.updateChildrenConsulta(consulta);
    }

    @Override
    public void onLoadConsulta(ConsultaResult consultaResult) {
        // Load results reach the filter handler from here.
        mFiltroHandler.onLoadConsulta(consultaResult);
    }
}
