/*
 * Forwards a query screen's filter callbacks to one FiltroFragmentHandler, which is built with
 * this fragment passed as both arguments, so subclasses get the filter menu, filter opening,
 * changed-filter count and query refresh without writing them. The options menu goes to the
 * handler only when shouldCreateFiltrosMenu() is true, and only then is it kept for getMenu().
 */
package br.com.renlavio.ceo.fragment.ponto;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import br.com.renlavio.ceo.filtro.controller.FiltroFragmentHandler;
import br.com.renlavio.ceo.fragment.BaseConsultaFragment;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaBase;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;

public abstract class PontoBaseFragment extends BaseConsultaFragment implements FiltroFragmentHandler.Listener {

    /**
     * Created in the constructor and final, so the public field and every delegating method below
     * always reach the same handler.
     */
    public final FiltroFragmentHandler mFiltroHandler;
    private Menu mMenu;

    public PontoBaseFragment() {
        mFiltroHandler = new FiltroFragmentHandler(this, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The handler gets first pick of each menu item, and returning true here keeps the
        // superclass from handling the same item again.
        if (mFiltroHandler.onOptionsItemSelected(item))
            return true;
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
        if (shouldCreateFiltrosMenu()) {
            mFiltroHandler.onCreateOptionsMenu(menu, inflater);
            // The menu is stored only in this branch, so getMenu() returns null for subclasses
            // that opt out of the filter menu, as PontoDetalheFragment does.
            mMenu = menu;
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
    public void onLoadConsulta(ConsultaResult consultaResult) {
        mFiltroHandler.onLoadConsulta(consultaResult);
    }

}
