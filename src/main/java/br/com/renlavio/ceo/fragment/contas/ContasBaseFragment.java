/*
 * Shared base for account query screens that hands all filter work to one FiltroFragmentHandler
 * created with this fragment as both owner and listener. Menu clicks, opening and updating
 * filters, the altered-filter count, the filter menu item, child query updates and loaded results
 * pass straight to the handler. The filter menu is inflated only when the subclass's
 * shouldCreateFiltrosMenu returns true, and only then is the menu kept for getMenu.
 */
package br.com.renlavio.ceo.fragment.contas;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import br.com.renlavio.ceo.filtro.controller.FiltroFragmentHandler;
import br.com.renlavio.ceo.fragment.BaseConsultaFragment;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaBase;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;

public abstract class ContasBaseFragment extends BaseConsultaFragment implements FiltroFragmentHandler.Listener {

    private final FiltroFragmentHandler mFiltroHandler = new FiltroFragmentHandler(this, this);
    private Menu mMenu;

    @Override
    public boolean onOptionsItemSelected(MenuItem pItem){
        // The filter handler sees each menu click first; items it does not consume fall through to
        // the superclass.
        if(mFiltroHandler.onOptionsItemSelected(pItem))
            return true;
        else
            return super.onOptionsItemSelected(pItem);
    }

    @Override
    public Menu getMenu(){
        return mMenu;
    }

    @Override
    public void abrirFiltros(){
        mFiltroHandler.abrirFiltros();
    }

    @Override
    public void updateFiltros(){
        mFiltroHandler.updateFiltros();
    }

    @Override
    public int getFiltrosAlteradosCount(){
        return mFiltroHandler.getFiltrosAlteradosCount();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        if(shouldCreateFiltrosMenu()){
            mFiltroHandler.onCreateOptionsMenu(menu, inflater);
            // mMenu stays null until a filter menu is created, so getMenu returns null before that
            // or when the subclass returns false.
            mMenu = menu;
        }
    }

    @Override
    public void updateFiltrosMenuItem(){
        mFiltroHandler.updateFiltrosMenuItem();
    }

    @Override
    public void updateChildrenConsulta(ConsultaBase pConsulta){
        mFiltroHandler.updateChildrenConsulta(pConsulta);
    }

    @Override
    public void onLoadConsulta(ConsultaResult pDados){
        mFiltroHandler.onLoadConsulta(pDados);
    }
}
