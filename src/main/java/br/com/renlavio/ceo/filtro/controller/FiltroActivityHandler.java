/*
 * Launches the filter screen with a Filtro and, when it returns, hands the resulting query to the
 * fragment that opened it. The listener does the actual activity start, and abrirFiltro must run
 * before onActivityResult because that call stores the target fragment.
 */
package br.com.renlavio.ceo.filtro.controller;

import android.content.Context;
import android.content.Intent;

import br.com.renlavio.ceo.activity.FiltrosActivity;
import br.com.renlavio.ceo.filtro.model.Filtro;
import br.com.renlavio.ceo.fragment.BaseConsultaFragment;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaBase;

public class FiltroActivityHandler {
  private final Listener mListener;

  private BaseConsultaFragment mFragment;

  public interface Listener {
    void onStartActivityForResult(Intent intent);
  }

  public FiltroActivityHandler(Listener listener) {
    mListener = listener;
  }

  public void abrirFiltro(Context context, BaseConsultaFragment fragment, Filtro filtro) {
    Intent intent = new Intent(context, FiltrosActivity.class);
    intent.putExtra("filtro_parcelable", filtro);
    mListener.onStartActivityForResult(intent);
    // Only the latest fragment is kept, so a second call replaces the target of the next result.
    mFragment = fragment;
  }

  public void onActivityResult(Intent data) {
    mFragment.setConsulta((ConsultaBase) data.getSerializableExtra("consulta_result"));
  }
}
