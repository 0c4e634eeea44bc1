/*
 * Extends the date-range contract with a chosen period typed as PeriodoBase, so either period enum
 * in TiposComum fits, plus a second pair of custom start and end dates and a flag saying whether a
 * custom period applies.
 */
package br.com.renlavio.ceo.lib.model.consulta.interfaces;

import br.com.renlavio.ceo.lib.tipo.TiposComum;

import java.util.Date;

public interface IConsultaPeriodoPersonalizado extends IConsultaPeriodo {

    boolean hasPeriodoPersonalizado();

    TiposComum.PeriodoBase getPeriodoConsulta();

    void setPeriodoConsulta(TiposComum.PeriodoBase periodoConsulta);

    Date getDataIniPersonalizado();

    void setDataIniPersonalizado(Date dataIniPersonalizado);

    Date getDataFimPersonalizado();

    void setDataFimPersonalizado(Date dataFimPersonalizado);
}
