/*
 * Computes and caches per-group summaries (first record, count, summed total field) for records
 * grouped by one field, and tells a listener when the group of the record at the top of a
 * LinearLayoutManager-driven list changes. Summaries stay cached by group value until clearItems
 * is called, so it has to be called whenever the data changes.
 */
package br.com.renlavio.ceo.ui;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;

import br.com.renlavio.ceo.lib.geral.ConsultaUtils;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult.Registro;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult.Registros;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Objects;

public class ItemHeaderManager {

    private final String mGroupField;
    private final String mTotalField;

    private final LinearLayoutManager mLinearLayoutManager;

    /**
     * Cache keyed by group value; entries are never refreshed, only cleared by clearItems.
     */
    private final HashMap<Object, ItemHeader> mItems = new HashMap<>();

    private final ItemHeaderListener mListener;

    /**
     * Last header reported, compared by identity, which works because the cache returns the same
     * instance for a group.
     */
    private ItemHeader mCurrentHeader;

    public ItemHeaderManager(String pGroupField, String pTotalField, LinearLayoutManager pLinearLayoutManager, @NonNull ItemHeaderListener pListener) {
        mGroupField = pGroupField;
        mTotalField = pTotalField;
        mLinearLayoutManager = pLinearLayoutManager;
        mListener = pListener;
    }

    public ItemHeader getItemHeader(Registros pRegistros, Registro pRegistro) {
        Object groupObject = pRegistro.get(mGroupField);
        if (groupObject == null) {
            return null;
        }
        ItemHeader itemHeader = mItems.get(groupObject);
        if (itemHeader != null) {
            return itemHeader;
        }

        int count = 0;
        BigDecimal total = new BigDecimal(0);

        itemHeader = new ItemHeader();
        // Scans from the start and stops at the first non-matching record after a match, so only
        // the first contiguous run of the group counts; with groups A, A, B, A the header for A
        // has count 2.
        for (int i = 0; i < pRegistros.size(); i++) {
            Registro item = pRegistros.get(i);
            if (Objects.equals(groupObject, item.get(mGroupField))) {
                if (itemHeader.mRegistro == null) {
                    itemHeader.mRegistro = item;
                }
                // Values are summed as BigDecimal and narrowed to float only when stored below.
                total = total.add(new BigDecimal(ConsultaUtils.parseFloat(item, mTotalField)));
                count++;
            } else if (itemHeader.mRegistro != null) {
                break;
            }
        }

        itemHeader.mTotal = total.floatValue();
        itemHeader.mCount = count;

        mItems.put(groupObject, itemHeader);

        return itemHeader;
    }

    public void updateItemHeader(Registros pRegistros) {
        if (pRegistros == null || pRegistros.isEmpty()) {
            mListener.onEmptyData();
            return;
        }
        int viewPosition = mLinearLayoutManager.findFirstCompletelyVisibleItemPosition();
        if (viewPosition >= 0) {
            viewPosition--; // usa a posição anterior à primeira totalmente visível, sem passar de zero
            if (viewPosition < 0) {
                viewPosition = 0;
            }
            // With an adapter that puts a header row at position 0, as RegistrosAdapter does,
            // adapter position p shows record p - 1, so this index picks the record in the first
            // completely visible row.
            Registro firstRegistro = pRegistros.get(viewPosition);
            if (firstRegistro != null) {
                ItemHeader itemHeader = getItemHeader(pRegistros, firstRegistro);
                // A record without a group value yields null, which clears the current header
                // without notifying, so the next grouped record is reported again.
                if (itemHeader != mCurrentHeader) {
                    mCurrentHeader = itemHeader;
                    if (itemHeader != null) {
                        mListener.onUpdateItemHeader(itemHeader);
                    }
                }
            }
        }
    }

    public void clearItems() {
        mItems.clear();
    }

    public static class ItemHeader {
        private Registro mRegistro;
        private int mCount;
        private float mTotal;

        public Registro getRegistro() {
            return mRegistro;
        }

        public int getCount() {
            return mCount;
        }

        public float getTotal() {
            return mTotal;
        }
    }

    public interface ItemHeaderListener {
        void onUpdateItemHeader(ItemHeader pItemHeader);

        void onEmptyData();
    }
}
