/*
 * Fills the account's general information tab from the record its listener supplies: customer,
 * company, status, document, issue date, notes and payment form. It refreshes once its activity is
 * created and again whenever the parent calls notifyDataSetChanged. The early-return guard lets
 * whichever call comes after both the view and the data exist do the filling.
 */
package br.com.renlavio.ceo.fragment.contas;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.fragment.BaseDataFragment;
import br.com.renlavio.ceo.geral.ConsultaViewUtils;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.dados.contas.ConsultaContasBase;

public class ContasDetalheInfoFragment extends BaseDataFragment {

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contas_detalhe_info, container, false);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        notifyDataSetChanged();
    }

    /**
     * Names the interface the listener is expected to implement; getListener casts to that same
     * type.
     */
    public Class getListenerInterface() {
        return ContasDetalheInfoFragmentListener.class;
    }

    public ContasDetalheInfoFragmentListener getListener() {
        return (ContasDetalheInfoFragmentListener) super.getListener();
    }

    public String getTitle() {
        return "INFORMA\u00c7\u00d5ES";
    }

    /**
     * Does nothing while the view is missing or no account has been loaded. Each binder call
     * writes one field, or a pair of fields with a two-slot pattern, into the view with the given
     * id.
     */
    @Override
    public void notifyDataSetChanged() {
        if(getView() == null || getPedido() == null)
            return;

        ConsultaViewUtils.createRegistroViewBinder(getPedido(), getView())
                .updateTextView(new String[]{"cadastro_id", "cadastro_fantasia"}, R.id.ContasDetalheInfoFrag_tvCadastro, new ConsultaViewUtils.FormatSettings("#%s %s"))
                .updateTextView(new String[]{"empresa_id", "empresa_fantasia"}, R.id.ContasDetalheInfoFrag_tvEmpresa, new ConsultaViewUtils.FormatSettings("#%s %s"))
                .updateTextViewWithEnum("status", R.id.ContasDetalheInfoFrag_tvStatus, ConsultaContasBase.ContaStatus.class)
                .updateRegistroItem(R.id.ContasDetalheInfoFrag_lyDocumento, "Documento", "documento")
                .updateRegistroItem(R.id.ContasDetalheInfoFrag_lyDataEmissao, "Data de emiss\u00e3o", "data_emissao", new ConsultaViewUtils.FormatSettings(ConsultaViewUtils.Format.DATE))
                .updateRegistroItem(R.id.ContasDetalheInfoFrag_lyHistorico, "Hist\u00f3rico", "historico", new ConsultaViewUtils.FormatSettings(true).setMultipleLines(true))
                .updateCadastro(R.id.ContasDetalheInfoFrag_lyFaturaPrazo, "Forma de pagamento", "fatura_id", "fatura_descricao");
    }

    /**
     * Reads the account record through onGetConta, or returns null when no listener is set.
     */
    private ConsultaResult.Registro getPedido() {
        return getListener() != null ? getListener().onGetConta() : null;
    }

    /**
     * Implemented by ContasDetalheFragment, which answers from its consulta controller.
     */
    public interface ContasDetalheInfoFragmentListener {
        ConsultaResult.Registro onGetConta();
    }
}
