/*
 * Shows one account's details as two tabs in a pager, loading the data through a consulta
 * controller and passing the results to the tab fragments. onActivityCreated wires the pager, sets
 * the controller callback and only then starts the load, so the callback is in place before any
 * result arrives. When a load completes, each child fragment is told to refresh. Each child then
 * pulls the account record and its installments back through the two listener interfaces this
 * class implements, which read straight from the controller.
 */
package br.com.renlavio.ceo.fragment.contas;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import br.com.syrotix.lib.tipo.TiposComum;
import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.controller.dados.BaseConsultaController;
import br.com.renlavio.ceo.controller.dados.contas.ContasDetalheConsultaController;
import br.com.renlavio.ceo.filtro.model.Filtro;
import br.com.renlavio.ceo.fragment.BaseDataFragment;
import br.com.renlavio.ceo.lib.geral.ConsultaUtils;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.dados.contas.ConsultaContasDetalhe;

import com.google.android.material.tabs.TabLayout;

public class ContasDetalheFragment extends ContasBaseFragment
        implements ContasDetalheInfoFragment.ContasDetalheInfoFragmentListener,
        ContasDetalheParcelasFragment.ContasDetalheProdutoFragmentListener {

    /**
     * Holds the loaded account and its installment list; every data getter here, and so every
     * child fragment, reads through it.
     */
    private final ContasDetalheConsultaController mConsultaController = new ContasDetalheConsultaController();

    /**
     * Both child fragments are created once with this fragment, and the pager swaps in any instance
     * it restores; their order here is the tab order, and every position the adapter asks for
     * indexes this array directly.
     */
    private final BaseDataFragment[] mFragments = {
            new ContasDetalheInfoFragment(),
            new ContasDetalheParcelasFragment(),
    };

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contas_detalhe, container, false);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        initController();
        loadConsulta();
    }

    public ContasDetalheConsultaController getConsultaController() {
        return mConsultaController;
    }

    /**
     * Returns without wiring anything if the layout view is not there yet; otherwise it links the
     * tab strip to the pager and gives the pager an adapter over mFragments.
     */
    private void initViews() {
        if(getView() == null)
            return;

        TabLayout tabLayout = getView().findViewById(R.id.ContasDetalheFrag_tabLayout);
        ViewPager viewPager = getView().findViewById(R.id.ContasDetalheFrag_viewPager);

        tabLayout.setupWithViewPager(viewPager);
        viewPager.setAdapter(new SectionsPagerAdapter(getChildFragmentManager()));
    }

    /**
     * The consulta is handed to the controller only when the controller has none, so one it
     * already holds is kept. The callback is replaced on every call and routes load progress,
     * results, errors and filter requests back to this fragment.
     */
    private void initController() {
        if(mConsultaController.getConsulta() == null)
            mConsultaController.setConsulta((ConsultaContasDetalhe) getConsulta());

        mConsultaController.setCallback(new BaseConsultaController.ConsultaControllerCallback() {
            public void onLoadStarted() {
                setProgressVisible(true);
            }

            public void onLoadCompleted() {
                notifyDataSetChanged();
                setProgressVisible(false);
            }

            public void onError(Exception exception) {
                setProgressVisible(false);
                // The toast needs an activity context, so the error message is shown only while
                // the fragment is attached.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_SHORT).show();
            }

            // Filter requests are forwarded only when a listener is set; otherwise they are
            // dropped.
            public void onAbrirFiltro(Filtro filtro) {
                if(getListener() != null)
                    getListener().onAbrirFiltros(ContasDetalheFragment.this, filtro);
            }

            public void onUpdateFiltro(Filtro filtro) {
                if(getListener() != null)
                    getListener().onUpdateFiltros(ContasDetalheFragment.this, filtro);
            }
        });
    }

    private void loadConsulta() {
        loadConsulta(getConsulta());
    }

    private ConsultaResult.Registro getConta() {
        return mConsultaController.getConta();
    }

    private ConsultaResult.Registros getContaParcela() {
        return mConsultaController.getContaParcela();
    }

    /**
     * Pushes the new data to both tabs, then refreshes the title, which getTitle builds from the
     * account record.
     */
    private void notifyDataSetChanged() {
        updateFragments();
        updateTitle();
    }

    private void updateFragments() {
        for (BaseDataFragment fragment : mFragments)
            fragment.notifyDataSetChanged();
    }

    /**
     * Empty until an account is loaded; afterwards it is "Conta a " followed by the lowercased
     * name of the record's "origem" enum value.
     */
    public String getTitle() {
        if(getConta() == null)
            return "";

        String info = "a " + ConsultaUtils.getEnum(getConta(),
                "origem", TiposComum.ContaOrigem.class).toString().toLowerCase();
        return String.format("Conta %s", info);
    }

    public String getSubTitle() {
        return "";
    }

    /**
     * Answers both child listener interfaces from the controller, so the children get whatever the
     * controller holds at the moment they ask.
     */
    public ConsultaResult.Registro onGetConta() {
        return getConta();
    }

    public ConsultaResult.Registros onGetContaParcela() {
        return getContaParcela();
    }

    public boolean shouldCreateFiltrosMenu() {
        return false;
    }

    /**
     * Pages map one-to-one onto mFragments, and each tab label comes from that child's own
     * getTitle.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments[position];
        }

        /**
         * After a state restore, the fragment manager returns the instance it recreated instead of
         * calling getItem. The array slot is overwritten so updateFragments notifies the fragment
         * actually on screen.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            BaseDataFragment fragment = (BaseDataFragment) super.instantiateItem(container, position);
            mFragments[position] = fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            return mFragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragments[position].getTitle();
        }
    }
}
