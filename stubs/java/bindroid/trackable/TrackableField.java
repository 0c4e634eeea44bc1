// Small replacement for the bindroid library, written for this project from its callers
// (melbeTec dialogs and fragments, br.com.syrotix dialogs): only the classes and members they use.
package bindroid.trackable;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A model value that UiBinder can follow. Every get() made while UiBinder reads a model property
 * (see {@link #track}) is recorded, so a binding is refreshed by set() on any field its getter
 * reads, directly or through other getters (for example getTotalPagoFormatado() reading
 * TotalPago.get()). set() tells the listeners only when the value changes.
 */
public class TrackableField<T> {

    private static final ThreadLocal<Set<TrackableField<?>>> sReads = new ThreadLocal<>();

    private final List<Runnable> mListeners = new CopyOnWriteArrayList<>();
    private T mValue;

    public TrackableField() {
    }

    public TrackableField(T pValue) {
        mValue = pValue;
    }

    public T get() {
        Set<TrackableField<?>> reads = sReads.get();
        if (reads != null) {
            reads.add(this);
        }
        return mValue;
    }

    public void set(T pValue) {
        if (Objects.equals(mValue, pValue)) {
            return;
        }
        mValue = pValue;
        for (Runnable listener : mListeners) {
            listener.run();
        }
    }

    /** Runs pRead and returns the fields whose get() it called (used by UiBinder). */
    public static Set<TrackableField<?>> track(Runnable pRead) {
        Set<TrackableField<?>> outer = sReads.get();
        Set<TrackableField<?>> reads = new HashSet<>();
        sReads.set(reads);
        try {
            pRead.run();
        } finally {
            sReads.set(outer);
        }
        return reads;
    }

    /** pListener runs after each change of the value (used by UiBinder). */
    public void addListener(Runnable pListener) {
        mListeners.add(pListener);
    }

    public void removeListener(Runnable pListener) {
        mListeners.remove(pListener);
    }
}
