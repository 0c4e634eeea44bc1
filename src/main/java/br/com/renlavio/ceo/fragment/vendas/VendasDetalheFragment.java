/*
 * Shows one sales order in two tabs, general information and products, with data loaded by a
 * VendasDetalheConsultaController. Once the activity is created, it links the tab layout to a
 * pager, gives the controller the current consultation if it has none, registers callbacks, and
 * starts the load. When a load completes, each tab fragment is told to redraw and the title is
 * refreshed. The tabs then read the order, its items and its payments back through the listener
 * methods, which read from the controller. Filter requests raised by the controller go to the host
 * listener, while the filter menu is turned off.
 */
package br.com.renlavio.ceo.fragment.vendas;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.controller.dados.BaseConsultaController;
import br.com.renlavio.ceo.controller.dados.vendas.VendasDetalheConsultaController;
import br.com.renlavio.ceo.filtro.model.Filtro;
import br.com.renlavio.ceo.fragment.BaseDataFragment;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.dados.vendas.ConsultaVendasDetalhe;

import com.google.android.material.tabs.TabLayout;

public class VendasDetalheFragment extends VendasBaseFragment
        implements VendasDetalheInfoFragment.VendasDetalheInfoFragmentListener,
        VendasDetalheProdutosFragment.VendasDetalheProdutoFragmentListener {

    private final VendasDetalheConsultaController mConsultaController = new VendasDetalheConsultaController();
    /**
     * Tab fragments in page order: index 0 is the information tab and index 1 the products tab.
     * The pager adapter overwrites entries with the instances it actually attaches.
     */
    private final BaseDataFragment[] mFragments = new BaseDataFragment[]{
            new VendasDetalheInfoFragment(),
            new VendasDetalheProdutosFragment()
    };

    @SuppressWarnings("unused")
    public VendasDetalheFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_vendas_detalhe, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views come first, then callbacks, and only then the load, so the callbacks are in place
        // before the load starts.
        initViews();
        initController();
        loadConsulta();
    }

    @Override
    public BaseConsultaController getConsultaController() {
        return mConsultaController;
    }

    private void initViews() {
        // Without a view this returns quietly, and the pager is left without an adapter.
        if (getView() == null)
            return;

        TabLayout tabLayout = getView().findViewById(R.id.VendasDetalheFrag_tabLayout);
        ViewPager viewPager = getView().findViewById(R.id.VendasDetalheFrag_viewPager);
        tabLayout.setupWithViewPager(viewPager);

        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(sectionsPagerAdapter);
    }

    private void loadConsulta() {
        loadConsulta(getConsulta());
    }

    private void initController() {
        // A consultation already set on the controller is kept, so only the first call copies
        // getConsulta in. The cast throws ClassCastException if that consultation is not a
        // ConsultaVendasDetalhe.
        if (mConsultaController.getConsulta() == null) {
            mConsultaController.setConsulta((ConsultaVendasDetalhe) getConsulta());
        }
        mConsultaController.setCallback(new BaseConsultaController.ConsultaControllerCallback() {
            @Override
            public void onLoadStarted() {
                setProgressVisible(true);
            }

            @Override
            public void onLoadCompleted() {
                notifyDataSetChanged();
                setProgressVisible(false);
            }

            @Override
            public void onError(Exception e) {
                setProgressVisible(false);
                // getActivity is null once the fragment is detached, so in that case the error
                // only hides the progress indicator.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAbrirFiltro(Filtro filtro) {
                // With no listener attached, the filter request is dropped.
                if (getListener() != null) {
                    getListener().onAbrirFiltros(VendasDetalheFragment.this, filtro);
                }
            }

            @Override
            public void onUpdateFiltro(Filtro filtro) {
                if (getListener() != null) {
                    getListener().onUpdateFiltros(VendasDetalheFragment.this, filtro);
                }
            }
        });
    }


    private ConsultaResult.Registro getPedido() {
        return mConsultaController.getPedido();
    }

    private ConsultaResult.Registros getPedidoItem() {
        return mConsultaController.getPedidoItem();
    }

    private ConsultaResult.Registros getPgtosPDV() {
        return mConsultaController.getPgtosPDV();
    }

    private void notifyDataSetChanged() {
        updateFragments();
        updateTitle();
    }

    private void updateFragments() {
        for (BaseDataFragment fragment : mFragments) {
            fragment.notifyDataSetChanged();
        }
    }

    @Override
    public String getTitle() {
        // The title is empty until the order is loaded. After that, nro_pedido 1234 gives "Pedido
        // #1234", and a null value gives "Pedido #null".
        if (getPedido() == null)
            return "";
        Object nro_pedido = getPedido().get("nro_pedido");
        return String.format("Pedido #%s", nro_pedido);
    }

    @Override
    public String getSubTitle() {
        return "";
    }

    @Override
    public boolean shouldCreateFiltrosMenu() {
        // Returning false makes VendasBaseFragment skip all options menu creation for this screen.
        return false;
    }

    //region Listeners

    @Override
    public ConsultaResult.Registro onGetPedido() {
        return getPedido();
    }

    @Override
    public ConsultaResult.Registros onGetPedidoItem() {
        return getPedidoItem();
    }

    @Override
    public ConsultaResult.Registros onGetPgtosPDV() {
        return getPgtosPDV();
    }

    //endregion Listeners

    //region LocalClasses

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only for pages its FragmentManager does not already
            // hold.
            return mFragments[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a restore, the FragmentManager can return a fragment it already holds instead
            // of the new one in the array. Storing that instance keeps updateFragments and the
            // page titles pointed at the fragment actually on screen.
            Object fragment = super.instantiateItem(container, position);
            mFragments[position] = (BaseDataFragment) fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            return mFragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tab labels come from each tab fragment's own getTitle.
            return mFragments[position].getTitle();
        }
    }

    //endregion LocalClasses

}
