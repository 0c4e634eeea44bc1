package br.com.renlavio.ceo.lib.model.consulta.dados.vendas;

import br.com.syrotix.lib.tipo.TiposComum;
import br.com.syrotix.lib.tipo.TiposPedido;
import br.com.renlavio.ceo.lib.model.FiltroCampo;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaBase;
import br.com.renlavio.ceo.lib.model.consulta.interfaces.IConsultaPeriodo;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

/**
 * Filters shared by the sales queries. The FiltroCampo keys are the ones VendasFiltroBuilder
 * names. Field names matter too: ConsultaUtils.cloneConsulta copies fields by name and type from
 * one sales query into another.
 */
public abstract class ConsultaVendasBase extends ConsultaBase implements IConsultaPeriodo {

    //filtro
    public static final String FILTRO_KEY_EMPRESA_ID = "empresa_id";
    public static final String FILTRO_KEY_CLIENTE_ID = "cliente_id";
    public static final String FILTRO_KEY_SITUACAO_ID = "situacao_id";
    public static final String FILTRO_KEY_ORIGEM = "origem";
    public static final String FILTRO_KEY_STATUS = "status";
    public static final String FILTRO_KEY_DATA_INI = "data_ini";
    public static final String FILTRO_KEY_DATA_FIM = "data_fim";

    /**
     * In the sales queries an id of 0 means no filter, and a null origin does the same.
     */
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
    /**
     * Status is the only field marked non-optional; the list it holds is created in onCreate, not
     * at declaration, because ConsultaBase's constructor calls limparFiltros before field
     * initializers run.
     */
    @FiltroCampo(key = FILTRO_KEY_STATUS, opcional = false)
    private ArrayList<TiposComum.PedidoStatus> mPedidoStatus;


    @Override
    public void onCreate() {
        // Every status method below dereferences this list, so onCreate must run before any of
        // them or they throw NullPointerException.
        mPedidoStatus = new ArrayList<>();
    }

    /**
     * mPedidoStatus stays null until onCreate runs.
     */
    public ConsultaVendasBase() {
    }

    public int getEmpresaId() {
        return mEmpresaId;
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

    @Override
    public Date getDataIni() {
        return mDataIni;
    }

    /**
     * A null start leaves the period open on that side in the sales queries; the same holds for a
     * null end.
     */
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

    /**
     * Duplicates are kept. In onGetFiltrosAlteradosCount, a list holding a status twice compares
     * unequal to one holding it once, even though the SQL IN matches the same orders.
     */
    public void addPedidoStatus(final TiposComum.PedidoStatus status) {
        mPedidoStatus.add(status);
    }

    /**
     * Copies the given elements into the owned list, so later changes to the caller's list do not
     * leak in; a null argument only clears the list.
     */
    public void setPedidoStatus(final ArrayList<TiposComum.PedidoStatus> status) {
        // getPedidoStatus returns a copy, so passing its result back here does not empty the list
        // being copied.
        mPedidoStatus.clear();
        if (status != null) {
            mPedidoStatus.addAll(status);
        }
    }

    /**
     * An empty list means every status in the sales queries.
     */
    public void clearPedidoStatus() {
        mPedidoStatus.clear();
    }

    /**
     * Returns a copy, so callers cannot change the filter through the returned list.
     */
    public ArrayList<TiposComum.PedidoStatus> getPedidoStatus() {
        return new ArrayList<>(mPedidoStatus);
    }

    /**
     * Counts filters that differ from the given query, one per field. Dates are not counted here.
     * The cast throws ClassCastException if the query is not of this family.
     */
    @Override
    public int onGetFiltrosAlteradosCount(final ConsultaBase consulta) {
        final ConsultaVendasBase consultaVendasBase = (ConsultaVendasBase) consulta;
        int count = 0;
        // The int ids are boxed, so Objects.equals compares their values.
        count += (!Objects.equals(getEmpresaId(), consultaVendasBase.getEmpresaId()) ? 1 : 0);
        count += (!Objects.equals(getClienteId(), consultaVendasBase.getClienteId()) ? 1 : 0);
        count += (!Objects.equals(getSituacaoId(), consultaVendasBase.getSituacaoId()) ? 1 : 0);
        count += (!Objects.equals(getPedidoOrigem(), consultaVendasBase.getPedidoOrigem()) ? 1 : 0);
        // Compares the status lists in order, so the same statuses added in a different order
        // count as a change.
        count += (!Objects.equals(getPedidoStatus(), consultaVendasBase.getPedidoStatus()) ? 1 : 0);
        // The parent's count is added on top, so the total also covers whatever ConsultaBase
        // compares.
        return super.onGetFiltrosAlteradosCount(consulta) + count;
    }

}
