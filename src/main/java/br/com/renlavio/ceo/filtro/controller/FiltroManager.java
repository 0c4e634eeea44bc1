/*
 * Builds the filter screen for a Filtro: for each item in each group it creates that item's layout
 * builder by reflection inside a task, then, on the thread that created the manager, fills the
 * container with a header, item views with dividers, and a footer per group. All builders share
 * the Filtro and its query, so clearing resets the query and asks every builder to refresh its
 * value, while saving validates the query before handing the Filtro to the listener. A builder
 * that launches another screen gets its key tagged into the Intent so the result is routed back to
 * it.
 */
package br.com.renlavio.ceo.filtro.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.controller.FuturaCeoAsyncTask;
import br.com.renlavio.ceo.filtro.model.Filtro;
import br.com.renlavio.ceo.filtro.model.FiltroGrupo;
import br.com.renlavio.ceo.filtro.model.FiltroItem;
import br.com.renlavio.ceo.filtro.ui.FiltroLayoutBuilder;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class FiltroManager {
  public interface Listener {
    Activity onGetActivity();
    ViewGroup onGetContainer();
    LayoutInflater onGetLayoutInflater();
    void onStartActivityForResult(Intent intent);
    void onSave(Filtro filtro);
    void onLoadStarted();
    void onLoadFinished();
    void onError(Exception e);
  }

  /**
   * Intent extra naming the builder whose screen was launched; read back in onActivityResult.
   */
  private static final String FILTRO_KEY_EXTRA_NAME = "filtro_key_extra_name";

  /**
   * Filled inside the loading task and read by the layout, clearing and result methods; until
   * loading finishes it may hold only some of the builders.
   */
  private final HashMap<FiltroItem, FiltroLayoutBuilder> mFiltros;
  private final Filtro mFiltro;
  private final Listener mListener;
  private final Handler mHandler;

  public FiltroManager(Filtro filtro, Listener listener) {
    mFiltro = filtro;
    mListener = listener;
    // The Handler binds to the constructing thread's looper, so the manager must be created on a
    // thread that has one; onPostExecute posts back to it.
    mHandler = new Handler();
    mFiltros = new HashMap<>();
    // Loading starts from the constructor and calls onLoadStarted at once, so the listener must be
    // ready to answer before the constructor returns.
    loadFiltros();
  }

  public FiltroManager(Filtro filtro, Listener listener, boolean clonarConsulta) {
    mFiltro = filtro;
    // With clonarConsulta the Filtro takes the deepClone result as its query before any builder is
    // created, so all builders work on that object.
    if(clonarConsulta) {
      mFiltro.setConsulta(mFiltro.getConsulta().deepClone());
    }
    mListener = listener;
    mHandler = new Handler();
    mFiltros = new HashMap<>();
    loadFiltros();
  }

  /**
   * If validarFiltros throws, onSave is not called, so the listener only receives a query that
   * passed validation.
   */
  public void salvar() throws Exception {
    mFiltro.getConsulta().validarFiltros();
    mListener.onSave(mFiltro);
  }

  public void limpar() {
    mFiltro.getConsulta().setFiltrosPadrao();
    // Iterates a snapshot of the keys and looks each builder up by its item, so every builder
    // refreshes from the reset query.
    for(Object key : mFiltros.keySet().toArray()) {
      FiltroLayoutBuilder flb = mFiltros.get(key);
      flb.onUpdateValor();
    }
  }

  private void loadFiltros() {
    mListener.onLoadStarted();
    // Builders are created and loaded in doInBackground, and views are built only after
    // onPostExecute, so onLoadStarted and onLoadFinished bracket the whole load.
    FuturaCeoAsyncTask.execute(new FuturaCeoAsyncTask.Listener() {
      @Override
      public Object doInBackground() throws Exception {
        Activity ctx = mListener.onGetActivity();
        for (final FiltroGrupo filtroGrupo : mFiltro.getGrupos()) {
          for (final FiltroItem filtroItem : filtroGrupo.getItems()) {
            // Each item's builder class needs a public constructor taking (Activity, Filtro,
            // FiltroItem); otherwise getConstructor throws NoSuchMethodException.
            Constructor construtor = filtroItem
              .getFiltroLayoutBuilder()
              .getConstructor(Activity.class, Filtro.class, FiltroItem.class);
            final FiltroLayoutBuilder layoutBuilder = (FiltroLayoutBuilder) construtor.newInstance(ctx, mFiltro, filtroItem);
            // The listener captures this particular builder, so any Intent it launches is tagged
            // with its own key.
            layoutBuilder.setListener(new FiltroLayoutBuilder.Listener() {
              @Override
              public void onStartActivityForResult(Intent intent) {
                FiltroManager.this.startActivityForResult(intent, layoutBuilder);
              }
            });
            layoutBuilder.onLoadFiltro();
            mFiltros.put(filtroItem, layoutBuilder);
          }
        }
        return null;
      }

      @Override
      public void onPostExecute(Object result) {
        // Posting through mHandler runs onLoadFinished and the view building on the manager's
        // creating thread.
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            mListener.onLoadFinished();
            buildLayout();
          }
        });
      }

      @Override
      public void onError(Exception e) {
        mListener.onError(e);
      }
    });
  }

  /**
   * The key attached here is how onActivityResult later finds the builder to notify.
   */
  private void startActivityForResult(Intent intent, FiltroLayoutBuilder layoutBuilder) {
    intent.putExtra(FILTRO_KEY_EXTRA_NAME, layoutBuilder.getFiltroKey());
    mListener.onStartActivityForResult(intent);
  }

  /**
   * Every builder whose key equals the returned key receives the data, so builders sharing a key
   * all get the same result.
   */
  public void onActivityResult(Intent data) {
    String filtroKey = data.getStringExtra(FILTRO_KEY_EXTRA_NAME);
    for(Object key : mFiltros.keySet().toArray()) {
      FiltroLayoutBuilder flb = mFiltros.get(key);
      if(flb.getFiltroKey().equals(filtroKey)) {
        flb.onActivityResult(data);
      }
    }
  }

  private void buildLayout() {
    LayoutInflater inflater = mListener.onGetLayoutInflater();
    ViewGroup container = mListener.onGetContainer();

    // Clearing first makes a rebuild replace the previous views instead of appending to them.
    container.removeAllViews();
    for (FiltroGrupo grupo : mFiltro.getGrupos()) {
      buildGrupoTopLayout(inflater, container, grupo);
      for(FiltroItem item : grupo.getItems()) {
        buildItemLayout(inflater, container, item);
      }
      buildGrupoBottomLayout(inflater, container, grupo);
    }
  }

  private void buildGrupoTopLayout(LayoutInflater inflater, ViewGroup container, FiltroGrupo filtroGrupo) {
    // Inflated with a null parent and added afterwards through addView, so layout params from the
    // XML root are not applied.
    View grupo = inflater.inflate(R.layout.filtro_layout_grupo_top_item, null);
    TextView tvDescricao = grupo.findViewById(R.id.GrupoFiltroLayoutItem_tvDescricao);
    tvDescricao.setText(filtroGrupo.getDescricao());
    container.addView(grupo);
  }

  private void buildGrupoBottomLayout(LayoutInflater inflater, ViewGroup container, FiltroGrupo filtroGrupo) {
    container.addView(inflater.inflate(R.layout.filtro_layout_grupo_bottom_item, null));
  }

  /**
   * Expects loadFiltros to have stored a builder for every item, which holds once buildLayout runs
   * after onPostExecute.
   */
  private void buildItemLayout(LayoutInflater inflater, ViewGroup container, FiltroItem item) {
    FiltroLayoutBuilder fuilder = mFiltros.get(item);
    container.addView(fuilder.onCreateView(inflater, container));
    container.addView(inflater.inflate(R.layout.filtro_layout_divider_item, null));
  }
}
