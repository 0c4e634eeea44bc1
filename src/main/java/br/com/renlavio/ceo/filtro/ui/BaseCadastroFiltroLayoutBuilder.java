/*
 * Base filter layout builder whose value is a numeric record id: subclasses name the table, the
 * label column and the activity used to pick a record. onLoadFiltro turns a stored id into its
 * label with a SELECT run through ConsultaLoader; onActivityResult stores the picked id and label.
 */
package br.com.renlavio.ceo.filtro.ui;

import android.app.Activity;
import android.content.Intent;

import br.com.renlavio.ceo.activity.BaseCadastroFiltroActivity;
import br.com.renlavio.ceo.filtro.model.Filtro;
import br.com.renlavio.ceo.filtro.model.FiltroItem;
import br.com.renlavio.ceo.lib.core.ConsultaLoader;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.dados.geral.ConsultaGenerica;

public abstract class BaseCadastroFiltroLayoutBuilder extends GenericFiltroLayoutBuilder {

    /**
     * Table to query and the column whose value becomes the item's formatted text.
     */
    public static class CadastroLookup {

        final String mTableName;
        final String mFieldResult;

        public CadastroLookup(String tableName, String fieldResult) {
            mTableName = tableName;
            mFieldResult = fieldResult;
        }
    }

    public abstract CadastroLookup getCadastroLookup();

    public abstract Class<? extends BaseCadastroFiltroActivity> getCadastroFiltroActivity();

    public BaseCadastroFiltroLayoutBuilder(Activity activity, Filtro filtro, FiltroItem item) {
        super(activity, filtro, item);
    }

    @Override
    public void onLoadFiltro() throws Exception {
        // Zero means nothing is selected, so no lookup runs and the formatted text stays as it
        // was.
        final int id = (int) getValor();
        if (id != 0) {
            final String descricao = getDescricaoCadastro(id);
            getFiltroItem().setValorFormatado(descricao);
        }
    }

    private String getDescricaoCadastro(int id) throws Exception {
        final CadastroLookup cadastroCfg = getCadastroLookup();
        // The lowercased name is used both in the SELECT and as the key read from the result row,
        // e.g. FANTASIA on CADASTRO with id 42 gives "SELECT fantasia FROM CADASTRO WHERE ID = 42"
        // and reads key "fantasia".
        final String fieldName = cadastroCfg.mFieldResult.toLowerCase();
        final String query = String.format("SELECT %s FROM %s WHERE ID = %s",
                fieldName,
                cadastroCfg.mTableName,
                id);
        final ConsultaGenerica consulta = new ConsultaGenerica(query);
        final ConsultaResult result = ConsultaLoader.getInstance().loadConsulta(consulta);
        return (String) result.getDados().getRegistros().getRegistro().get(fieldName);
    }

    @Override
    public void openValueSelection() {
        final Intent intent = new Intent(getActivity(), getCadastroFiltroActivity());
        startActivityForResult(intent);
    }

    @Override
    public void onActivityResult(Intent data) {
        // A missing id extra yields 0 and a missing description yields null; the label is set
        // before setValor stores the id.
        final int cadastroId = data.getIntExtra("cadastro_id", 0);
        final String descricao = data.getStringExtra("cadastro_descricao");
        getFiltroItem().setValorFormatado(descricao);
        setValor(cadastroId);
    }
}
