/*
 * Holds the filter state shared by the product and group queries: company, customer, order
 * situation, origin, status list, period dates, product, subgroup and chart type. Subclasses read
 * this state through getters when they build their SQL. The order-status list is created in
 * onCreate, not in the constructor, so the status methods need onCreate to have run first.
 * getPedidoStatus hands out a copy, while the setters write into the one list this object owns.
 * onGetFiltrosAlteradosCount compares this state with another query and adds the result to the
 * changed-filter count from ConsultaBase.
 */
package br.com.renlavio.ceo.lib.model.consulta.dados.produtos;

import br.com.syrotix.lib.tipo.TiposComum;
import br.com.syrotix.lib.tipo.TiposPedido;
import br.com.renlavio.ceo.lib.model.FiltroCampo;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaBase;
import br.com.renlavio.ceo.lib.model.consulta.interfaces.IConsultaPeriodo;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

public abstract class ConsultaProdutoGrupoBase extends ConsultaBase implements IConsultaPeriodo {

    //filtro
    public static final String FILTRO_KEY_PRODUTO_ID = "produto_id";
    public static final String FILTRO_KEY_SUBGRUPO_ID = "subgrupo_id";
    public static final String FILTRO_KEY_EMPRESA_ID = "empresa_id";
    public static final String FILTRO_KEY_CLIENTE_ID = "cliente_id";
    public static final String FILTRO_KEY_SITUACAO_ID = "situacao_id";
    public static final String FILTRO_KEY_ORIGEM = "origem";
    public static final String FILTRO_KEY_STATUS = "status";
    public static final String FILTRO_KEY_DATA_INI = "data_ini";
    public static final String FILTRO_KEY_DATA_FIM = "data_fim";
    public static final String FILTRO_KEY_TIPO_GRAFICO = "tipo_grafico";

    /**
     * Each field is tagged with the filter key constant declared above it; the status list is the
     * only field marked opcional = false.
     */
    @FiltroCampo(key = FILTRO_KEY_PRODUTO_ID)
    private int mProdutoId;
    @FiltroCampo(key = FILTRO_KEY_SUBGRUPO_ID)
    private int mSubGrupoId;
    @FiltroCampo(key = FILTRO_KEY_EMPRESA_ID)
    private int mEmpresaId;
    @FiltroCampo(key = FILTRO_KEY_CLIENTE_ID)
    private int mClienteId;
    @FiltroCampo(key = FILTRO_KEY_SITUACAO_ID)
    private int mSituacaoId;
    @FiltroCampo(key = FILTRO_KEY_ORIGEM)
    private TiposPedido.PedidoOrigem mPedidoOrigem;
    @FiltroCampo(key = FILTRO_KEY_DATA_INI)
    private Date mDataIni;
    @FiltroCampo(key = FILTRO_KEY_DATA_FIM)
    private Date mDataFim;
    @FiltroCampo(key = FILTRO_KEY_STATUS, opcional = false)
    private ArrayList<TiposComum.PedidoStatus> mPedidoStatus;
    @FiltroCampo(key = FILTRO_KEY_TIPO_GRAFICO)
    private br.com.renlavio.ceo.lib.tipo.TiposComum.ProdutoTipoGrafico mTipoGrafico;


    @Override
    public void onCreate() {
        // The list is allocated here rather than in the declaration or the constructor. Until
        // onCreate runs, addPedidoStatus, setPedidoStatus, clearPedidoStatus and getPedidoStatus
        // would hit a null list.
        mPedidoStatus = new ArrayList<>();
    }

    public int getProdutoId() {
        return mProdutoId;
    }

    public void setProdutoId(final int produtoId) {
        this.mProdutoId = produtoId;
    }

    public void setPedidoId(final int produtoId) {
        this.mProdutoId = produtoId;
    }

    public ConsultaProdutoGrupoBase() {
    }

    public int getEmpresaId() {
        return mEmpresaId;
    }

    public int getSubGrupoId() {
        return mSubGrupoId;
    }

    public void setSubGrupoId(final int subgrupoId) {
        this.mSubGrupoId = subgrupoId;
    }

    public void setEmpresaId(final int empresaId) {
        this.mEmpresaId = empresaId;
    }

    public int getClienteId() {
        return mClienteId;
    }

    public void setClienteId(final int clienteId) {
        this.mClienteId = clienteId;
    }

    public int getSituacaoId() {
        return mSituacaoId;
    }

    public void setSituacaoId(final int situacaoId) {
        this.mSituacaoId = situacaoId;
    }

    public br.com.renlavio.ceo.lib.tipo.TiposComum.ProdutoTipoGrafico getProdutoTipoGrafico() {
        return mTipoGrafico;
    }

    public void setProdutoTipoGrafico(final br.com.renlavio.ceo.lib.tipo.TiposComum.ProdutoTipoGrafico tipoGrafico) {
        this.mTipoGrafico = tipoGrafico;
    }

    @Override
    public Date getDataIni() {
        return mDataIni;
    }

    @Override
    public void setDataIni(final Date dataIni) {
        this.mDataIni = dataIni;
    }

    @Override
    public Date getDataFim() {
        return mDataFim;
    }

    @Override
    public void setDataFim(final Date dataFim) {
        this.mDataFim = dataFim;
    }

    public TiposPedido.PedidoOrigem getPedidoOrigem() {
        return mPedidoOrigem;
    }

    public void setPedidoOrigem(final TiposPedido.PedidoOrigem pedidoOrigem) {
        this.mPedidoOrigem = pedidoOrigem;
    }

    public void addPedidoStatus(final TiposComum.PedidoStatus status) {
        mPedidoStatus.add(status);
    }

    /**
     * Clears and refills the owned list instead of keeping the argument, so later changes to the
     * caller's list do not reach the filter. A null argument throws from addAll after the list has
     * already been cleared.
     */
    public void setPedidoStatus(final ArrayList<TiposComum.PedidoStatus> status) {
        mPedidoStatus.clear();
        mPedidoStatus.addAll(status);
    }

    public void clearPedidoStatus() {
        mPedidoStatus.clear();
    }

    /**
     * Returns a new list on each call, so callers can change the result without touching the
     * filter.
     */
    public ArrayList<TiposComum.PedidoStatus> getPedidoStatus() {
        return new ArrayList<>(mPedidoStatus);
    }

    @Override
    public int onGetFiltrosAlteradosCount(final ConsultaBase consulta) {
        final ConsultaProdutoGrupoBase consultaProdutoGrupoBase = (ConsultaProdutoGrupoBase) consulta;
        int count = 0;
        count += (!Objects.equals(getEmpresaId(), consultaProdutoGrupoBase.getEmpresaId()) ? 1 : 0);
        count += (!Objects.equals(getClienteId(), consultaProdutoGrupoBase.getClienteId()) ? 1 : 0);
        count += (!Objects.equals(getSituacaoId(), consultaProdutoGrupoBase.getSituacaoId()) ? 1 : 0);
        count += (!Objects.equals(getPedidoOrigem(), consultaProdutoGrupoBase.getPedidoOrigem()) ? 1 : 0);
        count += (!Objects.equals(getPedidoStatus(), consultaProdutoGrupoBase.getPedidoStatus()) ? 1 : 0);
        return super.onGetFiltrosAlteradosCount(consulta) + count;
    }

    /**
     * Display labels for product status; toString returns the label, so ATIVO prints as Ativo.
     */
    public enum ProdutoStatus {
        ATIVO("Ativo"),
        INATIVO("Inativo");

        private final String mValue;

        ProdutoStatus(final String value) {
            this.mValue = value;
        }

        @Override
        public String toString() {
            return this.mValue;
        }
    }

}
