/*
 * Shows an analytic accounts query as a tabbed pager with one child page per
 * TiposComum.ContaOrigem value, all fed from a single ContasAnaliticoConsultaController.
 * onActivityCreated wires the tabs and pager, then binds the controller to the query and its
 * callbacks, then starts the load. When loading completes, the title, every child page and the
 * filter menu item are refreshed. Child pages pull their rows and the query back through the
 * ContasAnaliticoOrigemFragmentListener methods. Selecting an account swaps in a
 * ContasDetalheFragment built for that account id.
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
import br.com.renlavio.ceo.controller.dados.contas.ContasAnaliticoConsultaController;
import br.com.renlavio.ceo.filtro.model.Filtro;
import br.com.renlavio.ceo.lib.geral.ConsultaUtils;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.dados.contas.ConsultaContasAnalitico;
import br.com.renlavio.ceo.lib.model.consulta.dados.contas.ConsultaContasDetalhe;

import com.google.android.material.tabs.TabLayout;

import futura.android.util.br.BundleUtils;

import java.util.ArrayList;
import java.util.List;

public class ContasAnaliticoFragment extends ContasBaseFragment implements ContasAnaliticoOrigemFragment.ContasAnaliticoOrigemFragmentListener {

    /**
     * The controller lives as long as this fragment object; initController gives it the query only
     * when it has none, so a query already set survives view recreation.
     */
    private final ContasAnaliticoConsultaController mConsultaController = new ContasAnaliticoConsultaController();
    /**
     * One child page per TiposComum.ContaOrigem value, built with this fragment and replaced by
     * the instances the pager attaches; the pager adapter and updateFragments both index this same array.
     */
    private final ContasAnaliticoOrigemFragment[] mFragments;

    /**
     * Children are built in the constructor, so the array exists before any view and its length
     * fixes the pager's page count.
     */
    public ContasAnaliticoFragment(){
        mFragments = createFragments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.fragment_contas_analitico, container, false);
    }

    @Override
    public void onActivityCreated(Bundle pState){
        // Order matters: the pager is set up first, and the callback is registered before
        // loadConsulta so onLoadStarted and onLoadCompleted of this load reach this fragment.
        super.onActivityCreated(pState);
        initViews();
        initController();
        loadConsulta();
    }

    @Override
    public BaseConsultaController getConsultaController(){
        return mConsultaController;
    }

    //region ==== INIT ====
    private void initViews(){
        // With no view yet, the tabs and pager are left without an adapter and nothing else runs
        // here.
        if(getView() == null)
            return;

        final TabLayout tabLayout = getView().findViewById(R.id.ContasAnaliticoFrag_tabLayout);
        final ViewPager viewPager = getView().findViewById(R.id.ContasAnaliticoFrag_viewPager);

        // The tabs take their labels from the adapter's getPageTitle, which is the child's
        // getTitle.
        tabLayout.setupWithViewPager(viewPager);
        // The child fragment manager ties the pages to this fragment's lifecycle rather than the
        // activity's.
        viewPager.setAdapter(new SectionsPagerAdapter(getChildFragmentManager()));
    }

    private void initController(){
        if(mConsultaController.getConsulta() == null)
            mConsultaController.setConsulta((ConsultaContasAnalitico) getConsulta());

        mConsultaController.setCallback(new BaseConsultaController.ConsultaControllerCallback() {
            @Override
            public void onLoadStarted(){
                setProgressVisible(true);
            }

            @Override
            public void onLoadCompleted(){
                setProgressVisible(false);
                // Calls this fragment's own refresh of title, pages and filter menu item, not an
                // adapter method.
                notifyDataSetChanged();
            }

            @Override
            public void onError(Exception e){
                setProgressVisible(false);
                // The fragment may already be detached when an error arrives; the toast is then
                // skipped.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAbrirFiltro(Filtro pFiltro){
                // Filter requests are forwarded only while a listener is attached and are dropped
                // otherwise.
                if(getListener() != null)
                    getListener().onAbrirFiltros(ContasAnaliticoFragment.this, pFiltro);
            }

            @Override
            public void onUpdateFiltro(Filtro pFiltro){
                if(getListener() != null)
                    getListener().onUpdateFiltros(ContasAnaliticoFragment.this, pFiltro);
            }
        });
    }

    private ContasAnaliticoOrigemFragment[] createFragments(){
        final List<ContasAnaliticoOrigemFragment> fragments = new ArrayList<>();

        // Page position i maps to ContaOrigem.values()[i]; each page reads its origin back from
        // its arguments under BUNDLE_NAME_CONTA_ORIGEM.
        for(final TiposComum.ContaOrigem contaOrigem : TiposComum.ContaOrigem.values()){
            final Bundle bundle = new Bundle();
            final ContasAnaliticoOrigemFragment fragment = new ContasAnaliticoOrigemFragment();
            BundleUtils.putEnum(bundle, ContasAnaliticoOrigemFragment.BUNDLE_NAME_CONTA_ORIGEM, contaOrigem);
            fragment.setArguments(bundle);
            fragments.add(fragment);
        }

        return fragments.toArray(new ContasAnaliticoOrigemFragment[0]);
    }
    //endregion

    //region ==== CONTROLLER ====
    private void loadConsulta(){
        mConsultaController.loadConsulta();
    }
    //endregion

    //region ==== UI ====
    private void notifyDataSetChanged(){
        updateTitle();
        updateFragments();
        updateFiltrosMenuItem();
    }

    private void updateFragments(){
        // A page whose view does not exist yet returns early from its own notifyDataSetChanged and
        // refreshes itself later in its onActivityCreated.
        for(final ContasAnaliticoOrigemFragment fragment : mFragments)
            fragment.notifyDataSetChanged();
    }

    @Override
    public String getSubTitle(){
        return getPeriodo();
    }

    private String getPeriodo(){
        ConsultaContasAnalitico consulta = (ConsultaContasAnalitico) getConsulta();

        // With no query the subtitle is an empty string instead of a period.
        if(consulta == null)
            return "";
        else
            return ConsultaUtils.getPeriodoStr(consulta.getDataIni(), consulta.getDataFim());
    }

    private ConsultaResult.Registros getRegistros(final TiposComum.ContaOrigem pOrigem){
        // Rows for one origin from the controller's loaded data; each child calls this on every
        // bind, so it always sees the latest load.
        return mConsultaController.getDadosConta().getRegistros(pOrigem);
    }
    //endregion

    //region ==== LISTENERS ====
    @Override
    public ConsultaContasAnalitico onGetConsulta(){
        return (ConsultaContasAnalitico) getConsulta();
    }

    @Override
    public ConsultaResult.Registros onGetRegistros(TiposComum.ContaOrigem pOrigem){
        return getRegistros(pOrigem);
    }

    @Override
    public void onSelectConta(int pConta){
        // The detail screen gets this fragment as parent and a fresh ConsultaContasDetalhe for the
        // chosen account id.
        ContasDetalheFragment fragment = new ContasDetalheFragment();
        fragment.setParent(this);
        fragment.setArguments(buildFragArgs(pConta));

        setFragment(fragment);
    }

    private Bundle buildFragArgs(final int pConta){
        Bundle bundle = new Bundle();
        // Stored as Serializable under "consulta", the key the detail fragment's arguments carry.
        bundle.putSerializable("consulta", new ConsultaContasDetalhe(pConta));
        return bundle;
    }
    //endregion

    //region ==== COMMONS ====
    @Override
    public boolean shouldCreateFiltrosMenu(){
        // Always true, so ContasBaseFragment.onCreateOptionsMenu installs the filter menu for this
        // screen.
        return true;
    }
    //endregion

    //region ==== ADAPTER ====
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super may return a fragment the FragmentManager restored instead of calling getItem;
            // storing it back keeps updateFragments and getPageTitle working on the page actually
            // shown, not the one built in the constructor.
            final Object item = super.instantiateItem(container, position);
            mFragments[position] = (ContasAnaliticoOrigemFragment) item;
            return item;
        }

        @Override
        public int getCount() {
            return mFragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Each tab reads "A " followed by the page's origin.
            return mFragments[position].getTitle();
        }
    }
    //endregion
}
