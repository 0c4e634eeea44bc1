/*
 * Turns a sales query into a Filtro packed in an Intent for the filter screen, and reads the
 * result query back out of the returned Intent. Subclasses supply the conversion and may override
 * onGetConsulta to adjust the returned query, which by default passes through unchanged.
 */
package br.com.renlavio.ceo.filtro.controller;

import android.content.Context;
import android.content.Intent;

import br.com.renlavio.ceo.activity.FiltrosActivity;
import br.com.renlavio.ceo.filtro.model.Filtro;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaBase;
import br.com.renlavio.ceo.lib.model.consulta.dados.vendas.ConsultaVendasSintetico;

public abstract class FiltroController {
  public abstract Filtro consultaToFiltro(ConsultaVendasSintetico consulta);

  private void updateConsultaFromFiltro(ConsultaVendasSintetico consulta, Filtro filtro) {
  }

  public Intent buildFiltrosIntentFromConsulta(ConsultaVendasSintetico consulta, Context ctx) {
    Intent intent = new Intent(ctx, FiltrosActivity.class);
    intent.putExtra("filtro_parcelable", consultaToFiltro(consulta));
    return intent;
  }

  public ConsultaBase getConsultaFromFiltrosIntent(Intent data) {
    // A missing result extra gives null, which onGetConsulta receives as is.
    return onGetConsulta((ConsultaBase)data.getParcelableExtra("consulta_result"));
  }

  public ConsultaBase onGetConsulta(ConsultaBase consulta) {
    return consulta;
  }
}
