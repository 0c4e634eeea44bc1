/*
 * Holds a start and end Date in final fields, storing the references exactly as passed, so either
 * may be null.
 */
package br.com.renlavio.ceo.lib.model;

import java.util.Date;

public class PeriodoData {

    private final Date mDataIni;
    private final Date mDataFim;

    public PeriodoData(final Date dataIni, final Date dataFim) {

        mDataIni = dataIni;
        mDataFim = dataFim;
    }

    public Date getDataIni() { return mDataIni; }

    public Date getDataFim() { return mDataFim; }

}
