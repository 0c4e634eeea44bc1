/*
 * Abstract search-and-pick screen for a registry, where each subclass supplies the title, the
 * query class and the field names used for id and description. Submitting text in the SearchView
 * asks BaseCadastroFiltroController to filter with that query class. The controller's completion
 * callback refreshes the RecyclerView, whose adapter reads its rows and count from the controller.
 * Tapping a row returns its id and description, plus the extras the screen was started with, and
 * then finishes.
 */
package br.com.renlavio.ceo.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.controller.BaseCadastroFiltroController;
import br.com.renlavio.ceo.geral.ConsultaViewUtils;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaBase;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.interfaces.IConsultaQueryText;

public abstract class BaseCadastroFiltroActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
    /**
     * Result extra keys: the chosen row's id as an Integer and its description as a String.
     */
    public static final String CADASTRO_ID_EXTRA = "cadastro_id";
    public static final String CADASTRO_DESCRICAO_EXTRA = "cadastro_descricao";
    private BaseCadastroFiltroController mController;

    /**
     * True only when the auto-rotate system setting is 1; 0 is used when the setting is absent.
     */
    private boolean isAutoRotationEnabled(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    private boolean isLandscapeOrientation(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        setContentView(R.layout.activity_base_cadastro_filtro);
        init();
    }

    private void init() {
        // The title is set both on the activity and on the layout's own title TextView.
        setTitle(getTitulo());
        final SearchView searchView = findViewById(R.id.BaseCadastroFiltroActivity_searchView);
        searchView.setOnQueryTextListener(this);
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping anywhere on the collapsed SearchView expands it for typing, not only
                // tapping its icon.
                searchView.setIconified(false);
            }
        });
        findViewById(R.id.BaseCadastroFiltroActivity_ivVoltar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.BaseCadastroFiltroActivity_tvTitulo)).setText(getTitulo());
        final ItemsAdapter itemsAdapter = new ItemsAdapter();
        RecyclerView recyclerView = findViewById(R.id.BaseCadastroFiltroActivity_rvItems);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(itemsAdapter);
        // The controller is built after the adapter so its completion callback can refresh that
        // adapter, which in turn reads rows and count from the controller. Errors appear as short
        // toasts.
        mController = new BaseCadastroFiltroController(new BaseCadastroFiltroController.Listener() {
            @Override
            public void onLoadStarted() {

            }

            @Override
            public void onLoadCompleted() {
                itemsAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Exception ex) {
                Toast.makeText(BaseCadastroFiltroActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void onBindCadastro(final ConsultaResult.Registro pRegistro, final ItemsViewHolder pHolder) {
        CadastroFields cadastroFields = getCadastroFields();
        // The id is formatted with "#%s", so id 42 shows as #42; the description is shown
        // unchanged.
        ConsultaViewUtils.createRegistroViewBinder(pRegistro, pHolder.itemView)
                .updateTextView(cadastroFields.getId(), R.id.BaseCadastroFiltroItem_tvId, new ConsultaViewUtils.FormatSettings("#%s", null))
                .updateTextView(cadastroFields.getDescricao(), R.id.BaseCadastroFiltroItem_tvDescricao);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Only a submitted query runs a search, using the subclass's query class. Returning false
        // lets the SearchView carry out its default submit handling.
        mController.filtrar(getConsultaClass(), query);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing alone runs no search.
        return false;
    }

    private void selecionarCadastro(Integer id, String descricao) {
        // Starts from a copy of the launching intent's extras so the caller gets them back with
        // the choice, then adds the id and description and finishes with RESULT_OK.
        Intent intent = new Intent().putExtras(getIntent());
        intent.putExtra(CADASTRO_ID_EXTRA, id);
        intent.putExtra(CADASTRO_DESCRICAO_EXTRA, descricao);
        setResult(RESULT_OK, intent);
        finish();
    }

    public abstract String getTitulo();

    /**
     * The returned class must be both a ConsultaBase and an IConsultaQueryText, which is the type
     * filtrar is called with.
     */
    public abstract <T extends ConsultaBase & IConsultaQueryText> Class<T> getConsultaClass();

    public abstract CadastroFields getCadastroFields();

    private int getItemLayout() {
        return R.layout.filtro_base_cadastro_item;
    }

    private class ItemsViewHolder extends RecyclerView.ViewHolder {

        public ItemsViewHolder(final View pView) {
            super(pView);
        }
    }

    private class ItemsAdapter extends RecyclerView.Adapter<ItemsViewHolder> {

        @Override
        public ItemsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemsViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(getItemLayout(), parent, false));
        }

        @Override
        public void onBindViewHolder(final ItemsViewHolder holder, int position) {
            final ConsultaResult.Registro registro = mController.getRegistro(position);
            BaseCadastroFiltroActivity.this.onBindCadastro(registro, holder);
            // The click listener is set again on every bind because views are recycled. The casts
            // require the id field to hold an Integer and the description field a String;
            // otherwise the tap throws ClassCastException.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CadastroFields cadastroFields = getCadastroFields();
                    selecionarCadastro((Integer) registro.get(cadastroFields.getId()), (String) registro.get(cadastroFields.getDescricao()));
                }
            });
        }

        @Override
        public int getItemCount() {
            return mController.getRegistrosCount();
        }
    }

    /**
     * Names of the ConsultaResult.Registro keys read for a row's id and its description.
     */
    public static class CadastroFields {
        private final String mId;
        private final String mDescricao;

        public CadastroFields(String pId, String pDescricao) {
            mId = pId;
            mDescricao = pDescricao;
        }

        public String getId() {
            return mId;
        }

        public String getDescricao() {
            return mDescricao;
        }
    }
}
