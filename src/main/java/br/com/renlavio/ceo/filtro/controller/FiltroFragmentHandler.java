/*
 * Handles the filter menu item and filter changes for a query fragment, deferring to its parent
 * fragment whenever that parent also implements Listener, so the upper fragment supplies the
 * controller, opens the filter screen and reports the changed-filter count. The menu badge shows
 * that count and is refreshed when the menu is created and after each loaded query. Filter changes
 * travel the other way through updateChildrenConsulta, which passes the delta to the child
 * fragment and continues down while children implement Listener.
 */
package br.com.renlavio.ceo.filtro.controller;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.controller.dados.BaseConsultaController;
import br.com.renlavio.ceo.fragment.BaseConsultaFragment;
import br.com.renlavio.ceo.fragment.BaseFragment;
import br.com.renlavio.ceo.lib.geral.ConsultaUtils;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaBase;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;

public class FiltroFragmentHandler {
  /**
   * Callbacks a fragment exposes so that a child's handler can route filter actions up to it.
   */
  public interface Listener {
    BaseConsultaController getConsultaController();
    Menu getMenu();
    void abrirFiltros();
    void updateFiltrosMenuItem();
    void updateChildrenConsulta(ConsultaBase consultaDelta);
    void onLoadConsulta(ConsultaResult result);
    void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater);
    boolean onOptionsItemSelected(MenuItem item);
    void updateFiltros();
    int getFiltrosAlteradosCount();
  }

  private final BaseConsultaFragment mConsultaFragment;
  private final Listener mListener;

  public FiltroFragmentHandler(BaseConsultaFragment fragment, Listener listener) {
    mConsultaFragment = fragment;
    mListener = listener;
  }

  /**
   * Only the direct parent is checked; whatever it returns is used without further checks.
   */
  public BaseConsultaController getConsultaController() {
    if(mConsultaFragment.getParent() instanceof Listener) {
      return ((Listener)mConsultaFragment.getParent()).getConsultaController();
    } else {
      return mConsultaFragment.getConsultaController();
    }
  }

  public void onCreateOptionsMenu(final Menu menu, MenuInflater menuInflater) {
    menuInflater.inflate(R.menu.menu_filtro, menu);
    final MenuItem menuItem = menu.findItem(R.id.menu_filtro);

    // Clicks on the action view are forwarded to onOptionsItemSelected so they open the filters
    // the same way as selecting the item.
    menuItem.getActionView().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onOptionsItemSelected(menuItem);
      }
    });

    // The badge is set immediately from the current count.
    updateFiltrosMenuItem(menu);
  }

  /**
   * Returns true only for the filter item, letting every other item fall through to the caller's
   * own handling.
   */
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_filtro:
        abrirFiltros();
        return true;
    }
    return false;
  }

  public void abrirFiltros() {
    if(mConsultaFragment.getParent() instanceof Listener) {
      ((Listener)mConsultaFragment.getParent()).abrirFiltros();
    } else {
      getConsultaController().abrirFiltros();
    }
  }

  /**
   * Same routing as abrirFiltros: the parent's count when it implements Listener, otherwise the
   * count held by this fragment's controller query.
   */
  public int getFiltrosAlteradosCount() {
    if(mConsultaFragment.getParent() instanceof Listener) {
      return ((Listener)mConsultaFragment.getParent()).getFiltrosAlteradosCount();
    } else {
      return getConsultaController().getConsulta().getFiltrosAlteradosCount();
    }
  }

  public void updateFiltrosMenuItem() {
    updateFiltrosMenuItem(mListener.getMenu());
  }

  /**
   * With no menu there is no badge to update; the next onCreateOptionsMenu sets it.
   */
  private void updateFiltrosMenuItem(Menu menu) {
    if(menu == null) {
      return;
    }

    int count = getFiltrosAlteradosCount();
    MenuItem menuItem = menu.findItem(R.id.menu_filtro);
    TextView tvBadgeFiltros = menuItem.getActionView().findViewById(R.id.filtros_tvBadge);
    tvBadgeFiltros.setText(String.valueOf(count));
    // For example, a count of 2 shows "2", while a count of 0 hides the badge entirely.
    tvBadgeFiltros.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
  }

  /**
   * Only the direct child receives the delta, converted by cloneConsulta to the query type of the
   * child's own controller before being handed over.
   */
  public void updateChildrenConsulta(ConsultaBase consultaDelta) {
    try {
      BaseFragment fragment = mConsultaFragment.getChild();
      if(fragment instanceof BaseConsultaFragment) {
        BaseConsultaFragment consultaFragment = (BaseConsultaFragment)fragment;
        ConsultaBase cloned = ConsultaUtils.cloneConsulta(consultaDelta, consultaFragment.getConsultaController().getConsultaType());
        // A child attached to an activity loads the query right away; a detached one only stores
        // it without loading.
        if(consultaFragment.getActivity() != null) {
          consultaFragment.loadConsulta(cloned);
        } else {
          consultaFragment.setConsulta(cloned);
        }

        // The original delta, not the converted one, is passed on, and the chain continues only
        // while each child also implements Listener.
        if(consultaFragment instanceof Listener) {
          ((Listener)consultaFragment).updateChildrenConsulta(consultaDelta);
        }
      }
    } catch (Exception e) {
      // Any failure, including from the conversion, is rethrown unchecked so callers need no
      // exception handling.
      throw new RuntimeException(e);
    }
  }

  public void onLoadConsulta(ConsultaResult result) {
    // The changed-filter count can differ after each load, so the badge is refreshed here.
    updateFiltrosMenuItem();
  }

  /**
   * Routed like abrirFiltros: the parent handles it when it implements Listener, otherwise the
   * controller.
   */
  public void updateFiltros() {
    if(mConsultaFragment.getParent() instanceof Listener) {
      ((Listener)mConsultaFragment.getParent()).updateFiltros();
    } else {
      getConsultaController().updateFiltros();
    }
  }
}
