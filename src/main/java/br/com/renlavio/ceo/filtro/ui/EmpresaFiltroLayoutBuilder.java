/*
 * Shows a single-choice RecyclerView of Empresa entries loaded by ConsultaEmpresas, headed by an
 * entry with id 0 labelled "Todas as empresas", and keeps the filter value as the chosen id.
 * onLoadFiltro must fill the list before onViewCreated or onUpdateValor use it. onUpdateValor maps
 * the stored id back to an entry and rebinds the rows. A tap on a row toggles its radio button,
 * whose listener calls updateEmpresaAtual to store the new id with setValor.
 */
package br.com.renlavio.ceo.filtro.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.filtro.model.Filtro;
import br.com.renlavio.ceo.filtro.model.FiltroItem;
import br.com.renlavio.ceo.lib.core.ConsultaLoader;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.dados.empresas.ConsultaEmpresas;

import java.util.ArrayList;

public class EmpresaFiltroLayoutBuilder extends FiltroLayoutBuilder {

    public static class Empresa {

        private final int mId;
        private final String mDescricao;

        public Empresa(int id, String descricao) {

            mId = id;
            mDescricao = descricao;
        }

        public int getId() {
            return mId;
        }

        public String getDescricao() {
            return mDescricao;
        }

        @Override
        @NonNull
        public String toString() {
            // Ids above zero get a prefix, e.g. id 5 with label "Centro" gives "#5 Centro"; the id
            // 0 entry shows only its label.
            if (getId() > 0) {
                return "#" + getId() + " " + getDescricao();
            } else {
                return getDescricao();
            }
        }
    }

    private Empresa mEmpresaAtual;
    private ArrayList<Empresa> mEmpresas;

    public EmpresaFiltroLayoutBuilder(Activity activity, Filtro filtro, FiltroItem item) {
        super(activity, filtro, item);
    }

    @Override
    public void onLoadFiltro() throws Exception {
        mEmpresas = loadEmpresas();
    }

    private ArrayList<Empresa> loadEmpresas() throws Exception {
        final ArrayList<Empresa> empresas = new ArrayList<>();
        // The id 0 entry goes first, so it sits at position 0 and matches a stored value of 0.
        empresas.add(new Empresa(0, "Todas as empresas"));

        final ConsultaEmpresas consulta = new ConsultaEmpresas();
        final ConsultaResult result = ConsultaLoader.getInstance().loadConsulta(consulta);

        // The casts expect each row's "id" to hold an Integer and "fantasia" a String; other types
        // throw ClassCastException.
        for (ConsultaResult.Registro empresaItem : result.getDados().getRegistros()) {
            empresas.add(
                    new Empresa(
                            (int) empresaItem.get("id"),
                            (String) empresaItem.get("fantasia")));
        }

        return empresas;
    }

    @Override
    public void onViewCreated(View view) {

        RecyclerView rvEmpresas = getView().findViewById(R.id.EmpresaFiltroLayout_rvEmpresas);
        // Turning off nested scrolling and focus lets an enclosing scroll view scroll the rows and
        // keeps the list from taking focus.
        rvEmpresas.setNestedScrollingEnabled(false);
        rvEmpresas.setFocusable(false);
        rvEmpresas.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvEmpresas.setAdapter(new EmpresasAdapter());
    }

    @Override
    public void onUpdateValor() {
        // If no entry has this id, mEmpresaAtual keeps its previous value; the whole list is then
        // rebound so the radio buttons match it.
        final int empresaId = (int) getValor();
        for (Empresa empresaItem : mEmpresas) {
            if (empresaItem.getId() == empresaId) {
                mEmpresaAtual = empresaItem;
                break;
            }
        }

        RecyclerView rvEmpresas = getView().findViewById(R.id.EmpresaFiltroLayout_rvEmpresas);
        rvEmpresas.getAdapter().notifyDataSetChanged();
    }

    /**
     * The only place in this class where a selection reaches the filter value.
     */
    private void updateEmpresaAtual(Empresa item) {
        mEmpresaAtual = item;
        setValor(mEmpresaAtual.getId());
    }

    @Override
    public int getLayoutId() {
        return R.layout.filtro_layout_empresa;
    }

    private class EmpresasViewHolder extends RecyclerView.ViewHolder {

        EmpresasViewHolder(final View itemView) {
            super(itemView);
        }
    }

    private class EmpresasAdapter extends RecyclerView.Adapter<EmpresasViewHolder> {

        @Override
        public @NonNull
        EmpresasViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new EmpresasViewHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.filtro_layout_empresa_item, parent, false)
            );
        }

        @Override
        public void onBindViewHolder(@NonNull EmpresasViewHolder holder, int position) {

            final Empresa item = mEmpresas.get(position);

            final View itemView = holder.itemView;
            final View lyContent = itemView.findViewById(R.id.EmpresaFiltroLayoutItem_lyContent);
            final TextView tvDescricao = itemView.findViewById(R.id.EmpresaFiltroLayoutItem_tvDescricao);
            final RadioButton rbSelection = itemView.findViewById(R.id.EmpresaFiltroLayoutItem_radioButton);
            final View lyDivider = itemView.findViewById(R.id.EmpresaFiltroLayoutItem_lyDivider);

            final int empresaId = item.getId();

            // Entry 0 gets no prefix and the others get "#id ", e.g. id 7 shows "#7 " followed by
            // its label.
            final String chipText = "";
            tvDescricao.setText(
                    (empresaId == 0 ? chipText : "#" + empresaId + " ")
                            + item.getDescricao());

            // The radio button ignores direct taps, so a selection starts from the row click
            // handler.
            rbSelection.setClickable(false);
            // Clearing the listener before setChecked stops a recycled view from running the
            // previous binding's listener while its state is reset.
            rbSelection.setOnCheckedChangeListener(null);
            rbSelection.setChecked(mEmpresaAtual == item);
            // Runs when the row handler toggles the button: remembers the old selection's
            // position, stores the new one, then rebinds the old row so its button is cleared.
            rbSelection.setOnCheckedChangeListener((buttonView, isChecked) -> {

                final int posicaoAtual = mEmpresas.indexOf(mEmpresaAtual);

                updateEmpresaAtual(item);

                notifyItemChanged(posicaoAtual);
                lyContent.callOnClick();
            });

            // The divider is hidden under the last row only.
            lyDivider.setVisibility(position == getItemCount() - 1 ? View.GONE : View.VISIBLE);
            lyContent.setOnClickListener(v -> {
                // Clicking the current selection does nothing; with no selection yet, any row
                // click selects it.
                if (!item.equals(mEmpresaAtual)) {
                    rbSelection.setChecked(!rbSelection.isChecked());
                }
            });
        }

        @Override
        public int getItemCount() {
            return mEmpresas.size();
        }
    }
}
