/*
 * Base for database queries. It runs filter hooks at construction and builds its text through
 * getSQL. It counts filters that differ from a fresh default instance, and it copies itself either
 * shallowly or through a serialization round trip. Subclasses override the no-op hooks to define
 * their own filter state.
 */
package br.com.renlavio.ceo.lib.model.consulta;

import br.com.renlavio.ceo.lib.model.consulta.interfaces.IConsultaPeriodoPersonalizado;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public abstract class ConsultaBase implements Serializable, Cloneable {

    public ConsultaBase() {

        // These overridable hooks run before subclass field initializers, so any subclass field
        // with an explicit initializer is reassigned after them.
        onCreate();
        limparFiltros();
        setFiltrosPadrao();
    }

    public void onCreate() { }

    public void limparFiltros() { }

    /**
     * By default the default filters are just the cleared state, because this calls limparFiltros.
     */
    public void setFiltrosPadrao() { limparFiltros(); };

    public void validarFiltros() throws Exception { }
    
    // Compares this query's filters against a freshly created instance holding the default filters
    public int getFiltrosAlteradosCount() {

        try {
            // This needs a public no-argument constructor, and any reflection or hook failure is
            // rethrown unchecked. The new instance's constructor has already applied the defaults
            // once.
            ConsultaBase vDefaultConsulta = getClass().newInstance();
            vDefaultConsulta.setFiltrosPadrao();

            return onGetFiltrosAlteradosCount(vDefaultConsulta);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The base contributes zero, and subclasses add their own differences to super's result.
     */
    public int onGetFiltrosAlteradosCount(final ConsultaBase defaultConsulta) {

        return 0;
    }

    @Override
    public String toString() {

        String vPeriodo = "";
        if (this instanceof IConsultaPeriodoPersonalizado) {

            IConsultaPeriodoPersonalizado vConsultaPeriodoPersonalizado = ((IConsultaPeriodoPersonalizado) this);
            if (vConsultaPeriodoPersonalizado.getPeriodoConsulta() != null) {

                vPeriodo = " (" + vConsultaPeriodoPersonalizado.getPeriodoConsulta().toString() + ")";
            }
        }
        // For example, a period-aware query with a period yields "ClassName (period text)", and
        // without a period only the simple class name.
        return getClass().getSimpleName() + vPeriodo;
    }

    @Override
    public ConsultaBase clone() {

        try {

            // The copy is shallow, so Date and other object fields are shared with the original.
            return (ConsultaBase) super.clone();
        } catch (CloneNotSupportedException e) {

            return null;
        }
    }

    public abstract String[] getSQL();

    /**
     * Every reachable field must be Serializable, otherwise the IOException path returns null
     * instead of a copy.
     */
    public ConsultaBase deepClone() {

        try {

            ByteArrayOutputStream vBytesOut = new ByteArrayOutputStream();
            ObjectOutputStream vOutputStream = new ObjectOutputStream(vBytesOut);

            vOutputStream.writeObject(this);

            ByteArrayInputStream vBytesIn = new ByteArrayInputStream(vBytesOut.toByteArray());
            ObjectInputStream vObjectinputStram = new ObjectInputStream(vBytesIn);

            return (ConsultaBase) vObjectinputStram.readObject();
        } catch (IOException | ClassNotFoundException e) {

            return null;
        }
    }
}
