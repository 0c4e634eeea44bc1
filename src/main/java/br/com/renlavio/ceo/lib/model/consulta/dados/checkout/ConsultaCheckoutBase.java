/*
 * Shared filter state for checkout queries: a register id, open or closed status, a company id and
 * a date range. Each field is tagged with a FiltroCampo key. It supplies the IConsultaPeriodo date
 * accessors and counts how many filters differ from the defaults.
 */
package br.com.renlavio.ceo.lib.model.consulta.dados.checkout;

import br.com.renlavio.ceo.lib.model.FiltroCampo;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaBase;
import br.com.renlavio.ceo.lib.model.consulta.interfaces.IConsultaPeriodo;

import java.util.Date;
import java.util.Objects;

public abstract class ConsultaCheckoutBase extends ConsultaBase implements IConsultaPeriodo {

    /**
     * These keys are the names given to the annotated fields below.
     */
    public static final String FILTRO_KEY_CAIXA_ID = "caixa_id";
    public static final String FILTRO_KEY_CAIXA_STATUS = "caixa_status";
    public static final String FILTRO_KEY_EMPRESA_ID = "empresa_id";
    public static final String FILTRO_KEY_DATA_INI = "data_ini";
    public static final String FILTRO_KEY_DATA_FIM = "data_fim";

    @FiltroCampo(key = FILTRO_KEY_CAIXA_ID)
    private int mCaixaId;
    @FiltroCampo(key = FILTRO_KEY_CAIXA_STATUS)
    private CaixaStatus mCaixaStatus;
    @FiltroCampo(key = FILTRO_KEY_EMPRESA_ID)
    private int mEmpresaId;
    @FiltroCampo(key = FILTRO_KEY_DATA_INI)
    private Date mDataIni;
    @FiltroCampo(key = FILTRO_KEY_DATA_FIM)
    private Date mDataFim;

    public int getCaixaId() {
        return mCaixaId;
    }

    public void setCaixaId(int caixaId) {
        mCaixaId = caixaId;
    }

    public int getEmpresaId() {
        return mEmpresaId;
    }

    public void setEmpresaId(int empresaId) {
        mEmpresaId = empresaId;
    }

    @Override
    public Date getDataIni() {
        return mDataIni;
    }

    @Override
    public void setDataIni(Date dataIni) {
        mDataIni = dataIni;
    }

    @Override
    public Date getDataFim() {
        return mDataFim;
    }

    @Override
    public void setDataFim(Date dataFim) {
        this.mDataFim = dataFim;
    }

    public CaixaStatus getCaixaStatus() {
        return mCaixaStatus;
    }

    public void setCaixaStatus(final CaixaStatus status) {
        mCaixaStatus = status;
    }

    /**
     * Only the company id and status are compared, so changing the dates or the register id never
     * raises the count.
     */
    @Override
    public int onGetFiltrosAlteradosCount(final ConsultaBase defaultConsulta) {

        // The cast relies on the default instance being created from the same class, as
        // getFiltrosAlteradosCount does.
        ConsultaCheckoutBase vDefaultConsultaAnalitico = ((ConsultaCheckoutBase) defaultConsulta);
        int vFiltrosAlteradosCount = 0;

        // With the hooks not overridden here, the defaults are 0 and null. For example, company 5
        // with status FECHADO counts 2, and company 0 with status null counts 0.
        vFiltrosAlteradosCount += (!Objects.equals(getEmpresaId(), vDefaultConsultaAnalitico.getEmpresaId()) ? 1 : 0) +
                                  (!Objects.equals(getCaixaStatus(), vDefaultConsultaAnalitico.getCaixaStatus()) ? 1 : 0);

        return super.onGetFiltrosAlteradosCount(defaultConsulta) + vFiltrosAlteradosCount;
    }

    /**
     * toString gives the display label. The ordinals (ABERTO 0, FECHADO 1) are written into
     * checkout SQL, so the declaration order matters.
     */
    public enum CaixaStatus {

        ABERTO("Aberto"),
        FECHADO("Fechado");

        private final String mValue;

        CaixaStatus(final String value) {

            this.mValue = value;
        }

        @Override
        public String toString() {

            return mValue;
        }
    }
}
