/*
 * Hosts a two-tab report screen, with products and groups, that reads its rows from one shared
 * query controller and opens a detail screen when a row is picked. Once the activity is created,
 * the pager and tabs are wired first. The controller then gets its query and callback, and only
 * then is the query loaded. When loading completes, the callback refreshes the filter menu, every
 * tab in mFragments and the title. The tabs do not fetch data themselves: they call back through
 * the two listener interfaces, which read the controller's loaded data. A picked product or
 * subgroup becomes a detail fragment whose "consulta" argument carries the selected id.
 */
package br.com.renlavio.ceo.fragment.produtos;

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
import br.com.renlavio.ceo.controller.dados.produtos.ProdutoGrupoAnaliticoConsultaController;
import br.com.renlavio.ceo.filtro.model.Filtro;
import br.com.renlavio.ceo.fragment.BaseDataFragment;
import br.com.renlavio.ceo.lib.geral.ConsultaUtils;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.dados.produtos.ConsultaProdutoGrupoInfoProdutosAnalitico;
import br.com.renlavio.ceo.lib.model.consulta.dados.produtos.ConsultaProdutoGrupoProdutosDetalhe;
import br.com.renlavio.ceo.lib.model.consulta.dados.produtos.ConsultaProdutoGrupoSubgruposDetalhe;

import com.google.android.material.tabs.TabLayout;

public class ProdutoGrupoAnaliticoFragment extends ProdutoGrupoBaseFragment implements ProdutoGrupoAnaliticoProdutosFragment.ProdutoGrupoAnaliticoProdutosFragmentListener, ProdutoGrupoAnaliticoGruposFragment.ProdutoGrupoAnaliticoGruposFragmentListener {

    /**
     * Holds the query and the loaded data for this host instance; both tabs read through it via
     * onGetRegistros and onGetRegistrosGrupo.
     */
    private final ProdutoGrupoAnaliticoConsultaController mConsultaController = new ProdutoGrupoAnaliticoConsultaController();
    /**
     * The tab fragments are created once, with the host, and handed to the pager; instances the
     * pager restores replace them. Tab order follows this array: index 0 is products and index 1 is groups.
     */
    private final BaseDataFragment[] mFragments = {new ProdutoGrupoAnaliticoProdutosFragment(), new ProdutoGrupoAnaliticoGruposFragment()};

    public ProdutoGrupoAnaliticoFragment()
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_produtos_analitico, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();

        // Runs after initViews and before loadConsulta, so the callback is already registered when
        // the load begins.
        initController();

        loadConsulta();
    }

    @Override
    public ProdutoGrupoAnaliticoConsultaController getConsultaController()
    {
        return mConsultaController;
    }

    @Override
    public ConsultaResult.Registros onGetRegistros() {
        return getRegistros();
    }

    /**
     * Only the id goes into the argument Bundle; quantity and percentage are passed by setters on
     * the new instance.
     */
    @Override
    public void onSelectProduto(int id, int quantidade, String percentual)
    {
        ProdutoGrupoDetalheProdutoFragment fragment = new ProdutoGrupoDetalheProdutoFragment();
        fragment.setParent(this);
        fragment.setArguments(buildFragArgs(id));
        fragment.setQuantidade(quantidade);
        fragment.setPercentual(percentual);
        setFragment(fragment);
    }

    private Bundle buildFragArgs(int id)
    {
        Bundle args = new Bundle();

        // The detail screen receives a product detail query built from the id alone, stored under
        // the "consulta" key.
        args.putSerializable("consulta", new ConsultaProdutoGrupoProdutosDetalhe(id));

        return args;
    }

    private ConsultaResult.Registros getRegistros()
    {
        // The products tab shows the general record set of the controller's loaded data.
        return mConsultaController.getDadosProdutoGrupo().getRegistrosGeral();
    }

    private void initViews()
    {
        // Without a view there is no pager to wire, so no tabs are created.
        if (getView() == null)
            return;

        TabLayout tabLayout = getView().findViewById(R.id.ProdutoGrupoAnaliticoFrag_tabLayout);
        ViewPager viewPager = getView().findViewById(R.id.ProdutoGrupoAnaliticoFrag_viewPager);

        // Linking the TabLayout first lets it follow the adapter set on the next line and build
        // one tab per page title. The child fragment manager makes the tab fragments belong to
        // this fragment.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setAdapter(new SectionsPagerAdapter(getChildFragmentManager()));
    }

    private void initController()
    {
        // The query comes from the arguments only when the controller has none yet, so a query it
        // already holds, such as one with filters applied, is kept.
        if (mConsultaController.getConsulta() == null)
        {
            // The arguments must hold this analytic query type, or the cast throws.
            mConsultaController.setConsulta((ConsultaProdutoGrupoInfoProdutosAnalitico)getConsulta());
        }

        mConsultaController.setCallback(new BaseConsultaController.ConsultaControllerCallback(){
            @Override
            public void onLoadStarted() {
                setProgressVisible(true);
            }

            @Override
            public void onLoadCompleted() {
                // Refreshes the filter menu, then the tabs and title from the new data, and hides
                // progress last.
                updateFiltrosMenuItem();
                notifyDataSetChanged();
                setProgressVisible(false);
            }

            @Override
            public void onError(Exception ex) {
                setProgressVisible(false);
                // The error toast needs an attached activity; when detached, only the progress is
                // hidden.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAbrirFiltro(Filtro filtro)
            {
                // Filter requests are forwarded only when a host listener is present, and are
                // otherwise dropped.
                if (getListener() != null)
                    getListener().onAbrirFiltros(ProdutoGrupoAnaliticoFragment.this, filtro);
            }

            @Override
            public void onUpdateFiltro(Filtro filtro)
            {
                if (getListener() != null)
                    getListener().onUpdateFiltros(ProdutoGrupoAnaliticoFragment.this, filtro);
            }
        });
    }

    private void loadConsulta()
    {
        // getConsulta returns the controller's own query once it has one, so filters applied
        // since are kept; the fragment arguments serve only before that.
        loadConsulta(getConsulta());
    }

    @Override
    public void onSelectSubgrupo(int id) throws Exception {

        ProdutoGrupoDetalheSubgrupoFragment fragment = new ProdutoGrupoDetalheSubgrupoFragment();
        fragment.setParent(this);
        fragment.setArguments(buildFragArgsSubgrupo(id));
        setFragment(fragment);

    }

    private Bundle buildFragArgsSubgrupo(int id) throws Exception
    {
        Bundle args = new Bundle();

        // The subgroup query copies company, client, order status, origin, situation and date
        // range from the current query, so the drill-down keeps the same filters. Order status
        // needs the analytic query type, hence the cast.
        args.putSerializable("consulta", new ConsultaProdutoGrupoSubgruposDetalhe(id, mConsultaController.getConsulta().getEmpresaId() , mConsultaController.getConsulta().getClienteId() , ( (ConsultaProdutoGrupoInfoProdutosAnalitico) mConsultaController.getConsulta()).getPedidoStatus() , mConsultaController.getConsulta().getPedidoOrigem() ,mConsultaController.getConsulta().getSituacaoId(), mConsultaController.getConsulta().getDataIni(), mConsultaController.getConsulta().getDataFim()));

        return args;
    }

    @Override
    public ConsultaResult.Registros onGetRegistrosGrupo() {
        return getRegistrosGrupo();
    }

    private ConsultaResult.Registros getRegistrosGrupo()
    {
        // The groups tab shows the grouped record set of the same loaded data.
        return mConsultaController.getDadosProdutoGrupo().getRegistrosGeralGrupo();
    }

    private void notifyDataSetChanged()
    {
        updateFragments();
        updateTitle();
    }

    private void updateFragments()
    {
        // Reaches whichever instances the pager last attached, because instantiateItem writes them
        // back into mFragments.
        for (BaseDataFragment fragment : mFragments)
            fragment.notifyDataSetChanged();
    }

    @Override
    public String getTitle()
    {
        return "Relatório de Produtos";

    }

    @Override
    public String getSubTitle()
    {

        return getPeriodo();

    }

    private String getPeriodo()
    {
        ConsultaProdutoGrupoInfoProdutosAnalitico consulta = (ConsultaProdutoGrupoInfoProdutosAnalitico)getConsulta();

        // Without a query the subtitle is empty rather than a period.
        if (consulta == null)
            return "";

        return ConsultaUtils.getPeriodoStr(consulta.getDataIni(), consulta.getDataFim());
    }

    @Override
    public boolean shouldCreateFiltrosMenu()
    {
        return true;
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base adapter first looks for a fragment already added under this position's tag,
            // such as one restored by the fragment manager, and calls getItem only when none
            // exists.
            BaseDataFragment fragment = (BaseDataFragment) super.instantiateItem(container, position);
            mFragments[position] = fragment;
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {

            return mFragments[position];

        }

        @Override
        public int getCount() {

            // Two pages, one per entry in mFragments.
            return mFragments.length;

        }

        @Override
        public CharSequence getPageTitle(int position) {

            return mFragments[position].getTitle();

        }
    }

}
