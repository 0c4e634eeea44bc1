/*
 * Contract for objects that carry a date range as settable start and end Date values.
 */
package br.com.renlavio.ceo.lib.model.consulta.interfaces;

import java.util.Date;

public interface IConsultaPeriodo {

    Date getDataIni();

    void setDataIni(Date dataIni);

    Date getDataFim();

    void setDataFim(Date dataFim);
}
