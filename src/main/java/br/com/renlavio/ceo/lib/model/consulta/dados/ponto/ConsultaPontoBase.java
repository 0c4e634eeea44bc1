/*
 * Holds the filter values shared by the time-clock queries, with each field tagged by a
 * FiltroCampo key taken from the public constants. The period accessors required by
 * IConsultaPeriodo read and write a single date field, so start and end are always the same day.
 * onGetFiltrosAlteradosCount adds the company and group differences against another query to the
 * count from ConsultaBase.
 */
package br.com.renlavio.ceo.lib.model.consulta.dados.ponto;

import br.com.renlavio.ceo.lib.model.FiltroCampo;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaBase;
import br.com.renlavio.ceo.lib.model.consulta.interfaces.IConsultaPeriodo;
import br.com.renlavio.ceo.lib.tipo.TiposComum;

import java.util.Date;
import java.util.Objects;

public abstract class ConsultaPontoBase extends ConsultaBase implements IConsultaPeriodo {

    /**
     * Key strings attached to the fields below through FiltroCampo.
     */
    public static final String FILTRO_KEY_EMPRESA_ID = "empresa_id";
    public static final String FILTRO_KEY_DATA_INI = "data_ini";
    public static final String FILTRO_KEY_GRUPO_COLABORADOR = "grupo_colaborador";
    public static final String FILTRO_KEY_APURACAO_ID = "apuracao_id";
    public static final String FILTRO_KEY_FUNCIONARIO_ID = "funcionario_id";

    @FiltroCampo(key = FILTRO_KEY_EMPRESA_ID)
    private int mEmpresaId;

    @FiltroCampo(key = FILTRO_KEY_DATA_INI)
    private Date mDataIni;

    @FiltroCampo(key = FILTRO_KEY_GRUPO_COLABORADOR)
    private TiposComum.GrupoColaboradorTipo mGrupoColaborador;

    @FiltroCampo(key = FILTRO_KEY_APURACAO_ID)
    private int mApuracaoId;

    @FiltroCampo(key = FILTRO_KEY_FUNCIONARIO_ID)
    private int mFuncionarioId;

    @Override
    public void onCreate() {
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

    // A consulta cobre um único dia: a data final é a própria data inicial
    @Override
    public Date getDataFim() {
        return mDataIni;
    }

    @Override
    public void setDataFim(Date dataFim) {
        // Writes the start date, so whichever of setDataIni and setDataFim runs last decides the
        // day.
        mDataIni = dataFim;
    }


    public TiposComum.GrupoColaboradorTipo getGrupoColaborador() {
        return mGrupoColaborador;
    }

    public void setGrupoColaborador(TiposComum.GrupoColaboradorTipo grupoColaborador) {
        mGrupoColaborador = grupoColaborador;
    }

    public int getApuracaoId() {
        return mApuracaoId;
    }

    public void setApuracaoId(int apuracaoId) {
        mApuracaoId = apuracaoId;
    }

    public int getFuncionarioId() {
        return mFuncionarioId;
    }

    public void setFuncionarioId(int funcionarioId) {
        mFuncionarioId = funcionarioId;
    }

    @Override
    public int onGetFiltrosAlteradosCount(ConsultaBase consultaBase) {
        // The argument must be a ConsultaPontoBase; any other ConsultaBase makes this cast throw
        // ClassCastException.
        ConsultaPontoBase temp = (ConsultaPontoBase) consultaBase;
        int count = 0;

        // Objects.equals boxes the ints and compares them by value. Only company and group are
        // compared here; for example, companies 3 and 5 with the same group add 1 to the base
        // count.
        if (!Objects.equals(getEmpresaId(), temp.getEmpresaId())) count++;
        if (!Objects.equals(getGrupoColaborador(), temp.getGrupoColaborador())) count++;

        return super.onGetFiltrosAlteradosCount(consultaBase) + count;
    }

}
