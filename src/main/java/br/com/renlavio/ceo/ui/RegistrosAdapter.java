/*
 * RecyclerView adapter that lays out each record as a row of weighted TextView columns, one per
 * field definition, preceded by a single header row showing column titles. A Builder gathers the
 * records and FieldDef builders; the adapter builds the definitions once, then spreads the
 * unclaimed width among columns with no weight. Adapter position 0 is the header and position p
 * shows record p - 1, both for view types and for binding. Record cells show the raw value, or a
 * String.format result when the column has a format.
 */
package br.com.renlavio.ceo.ui;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult.Registro;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult.Registros;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IllegalFormatConversionException;
import java.util.List;
import java.util.Map;

public class RegistrosAdapter extends RecyclerView.Adapter<RegistrosAdapter.ViewHolder> {

    private final Registros mRegistros;
    private final List<FieldDef> mFieldDefs;

    private RegistrosAdapter(Builder pBuilder) {
        List<FieldDef> fieldDefs = new ArrayList<>();
        for (FieldDef.Builder fieldDefBuilder : pBuilder.mFieldDefs) {
            fieldDefs.add(fieldDefBuilder.build());
        }
        mRegistros = pBuilder.mRegistros;
        mFieldDefs = Collections.unmodifiableList(fieldDefs);
        // Runs after the definitions are built and changes weights in place on the shared FieldDef
        // instances that every view holder reads.
        setupFieldDefs();
    }

    /**
     * Columns left at weight 0 share what the explicit weights leave of 1.0; e.g. weights 0.4, 0,
     * 0, 0 leave 0.6, so each gets 0.2, the last taking 0.6 minus 0.4 to absorb float rounding. If
     * the explicit weights reach 1 or more, those columns get zero or negative weight.
     */
    private void setupFieldDefs() {
        List<FieldDef> unweightedFieldDefs = new ArrayList<>();
        float totalWeight = 0.0f;

        for (FieldDef fieldDef : mFieldDefs) {
            totalWeight += fieldDef.mWeight;
            if (fieldDef.mWeight == 0.0f) {
                unweightedFieldDefs.add(fieldDef);
            }
        }

        int count = unweightedFieldDefs.size();
        if (count != 0) {
            float remainerWeight = 1.0f - totalWeight;
            float fieldWeight = remainerWeight / count;
            float totalFieldWeight = 0.0f;
            for (int i = 0; i < unweightedFieldDefs.size(); i++) {
                FieldDef fieldDef = unweightedFieldDefs.get(i);
                if (i < unweightedFieldDefs.size() - 1) {
                    fieldDef.mWeight = fieldWeight;
                    totalFieldWeight += fieldWeight;
                } else {
                    // ajusta a última coluna para preencher o weight total.
                    fieldDef.mWeight = remainerWeight - totalFieldWeight;
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The type's ordinal travels as the int view type and fromIndex turns it back in
        // onCreateViewHolder.
        return ViewHolderType.fromItemPosition(position).ordinal();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return ViewHolderFactory.getViewHolder(mRegistros, mFieldDefs, parent, ViewHolderType.fromIndex(viewType));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.onBind(position);
    }

    /**
     * Null or empty records give zero rows, so the header row is not shown either.
     */
    @Override
    public int getItemCount() {
        // O header é adicionado dinamicamente aqui.
        return mRegistros == null || mRegistros.size() == 0 ? 0 : mRegistros.size() + 1;
    }

    private enum ViewHolderType {
        HEADER, RECORD;

        private static ViewHolderType fromIndex(int index) {
            return ViewHolderType.values()[index];
        }

        private static ViewHolderType fromItemPosition(int pItemPosition) {
            return (pItemPosition == 0 ? HEADER : RECORD);
        }
    }

    private static class ViewHolderFactory {

        public static ViewHolder getViewHolder(Registros pRegistros, List<FieldDef> pFieldDefs,
                                               ViewGroup viewGroup, ViewHolderType pType) {
            // The row container must be a LinearLayout, since createColumns casts it and adds the
            // columns to it.
            View parent = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.layout_registro_item, viewGroup, false);
            switch (pType) {
                case HEADER:
                    return new HeaderViewHolder(parent, pRegistros, pFieldDefs);
                case RECORD:
                    return new RecordViewHolder(parent, pRegistros, pFieldDefs);
            }
            // Reached only for a type not handled above; both current types return.
            throw new RuntimeException("ViewHolder não implementado.");
        }
    }

    public abstract static class ViewHolder extends RecyclerView.ViewHolder {
        public final Registros mRegistros;
        public final Map<FieldDef, TextView> mColumns;

        private ViewHolder(View itemView, Registros pRegistros, List<FieldDef> pFieldDefs) {
            super(itemView);
            mRegistros = pRegistros;
            // createColumns calls the abstract getColumnLayoutId before the subclass constructor
            // body has run, so implementations must not depend on subclass fields; both here
            // return constants.
            mColumns = createColumns(pFieldDefs);
        }

        private Map<FieldDef, TextView> createColumns(List<FieldDef> pFieldDefs) {
            // Keyed by FieldDef identity, as FieldDef does not override equals or hashCode; views
            // are added to the row in definition order.
            Map<FieldDef, TextView> columns = new HashMap<>();

            LinearLayout parent = (LinearLayout) itemView;

            for (FieldDef fieldDef : pFieldDefs) {
                TextView view = (TextView) LayoutInflater.from(parent.getContext())
                        .inflate(getColumnLayoutId(), parent, false);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
                // Inflating with the parent and false yields LinearLayout.LayoutParams, which the
                // cast relies on; the weight is the value setupFieldDefs settled.
                lp.weight = fieldDef.mWeight;
                parent.addView(view);
                columns.put(fieldDef, view);
            }

            return columns;
        }

        private void onBind(int position) {
            // Map iteration order differs from column order, which does not matter because each
            // view is bound with its own definition.
            Object[] objects = mColumns.keySet().toArray();
            for (int i = 0, count = objects.length; i < count; i++) {
                Object object = objects[i];
                FieldDef fieldDef = (FieldDef) object;
                TextView view = mColumns.get(fieldDef);
                // The header row gets a null record; row p gets record p - 1.
                onBindColumn(fieldDef, view, position == 0 ? null : mRegistros.get(position - 1));
            }
        }

        public abstract void onBindColumn(FieldDef pFieldDef, TextView pView, Registro pRegistro);

        public abstract int getColumnLayoutId();
    }

    private static class HeaderViewHolder extends ViewHolder {

        private HeaderViewHolder(View itemView, Registros pRegistros, List<FieldDef> pFieldDefs) {
            super(itemView, pRegistros, pFieldDefs);
        }

        @Override
        public void onBindColumn(FieldDef pFieldDef, TextView pView, Registro pRegistro) {
            pView.setText(pFieldDef.mTitle);
            pView.setGravity(pFieldDef.mGravity);
        }

        @Override
        public int getColumnLayoutId() {
            return R.layout.layout_registro_header;
        }
    }

    private static class RecordViewHolder extends ViewHolder {

        private RecordViewHolder(View itemView, Registros pRegistros, List<FieldDef> pFieldDefs) {
            super(itemView, pRegistros, pFieldDefs);
        }

        @Override
        public void onBindColumn(FieldDef pFieldDef, TextView pView, Registro pRegistro) {
            Object value = pRegistro.get(pFieldDef.mName);
            String format = pFieldDef.mFormat;
            // Without a format the value goes through String.valueOf, so a missing field shows as
            // the text null.
            pView.setText(TextUtils.isEmpty(format) ? String.valueOf(value) : formatt(format, value));
            pView.setGravity(pFieldDef.mGravity);
        }

        private static String formatt(String pFormat, Object pValue) {
            try {
                return String.format(pFormat, pValue);
            } catch (IllegalFormatConversionException e) {
                // Retries with the value parsed as float when the format does not fit its type,
                // e.g. %.2f with the String "12.5" is retried with the float 12.5; a non-numeric
                // value makes Float.parseFloat throw NumberFormatException.
                return String.format(pFormat, Float.parseFloat(pValue.toString()));
            }
        }

        @Override
        public int getColumnLayoutId() {
            return R.layout.layout_registro_record;
        }
    }

    public static class FieldDef {
        private final String mName;
        private final String mTitle;
        private final String mFormat;
        /**
         * Not final because setupFieldDefs fills in columns built with weight 0.
         */
        private float mWeight;
        private int mGravity;

        private FieldDef(Builder pBuilder) {
            mName = pBuilder.mName;
            mTitle = pBuilder.mTitle;
            mFormat = pBuilder.mFormat;
            mWeight = pBuilder.mWeight;
            mGravity = pBuilder.mGravity;
        }

        public static class Builder {
            private String mName;
            private String mTitle;
            private String mFormat;
            /**
             * 0 means the column takes an equal share of the leftover weight.
             */
            private float mWeight = 0.0f;
            /**
             * Cells are centred unless a gravity is set.
             */
            private int mGravity = Gravity.CENTER;

            public Builder setName(String pName) {
                mName = pName;
                return this;
            }

            public Builder setTitle(String pTitle) {
                mTitle = pTitle;
                return this;
            }

            public Builder setFormat(String pFormat) {
                mFormat = pFormat;
                return this;
            }

            public Builder setWeight(float pWeight) {
                mWeight = pWeight;
                return this;
            }

            public Builder setGravity(int pGravity) {
                mGravity = pGravity;
                return this;
            }

            public FieldDef build() {
                return new FieldDef(this);
            }
        }
    }

    public static class Builder {
        private Registros mRegistros;
        private List<FieldDef.Builder> mFieldDefs = new ArrayList<>();

        public Builder setRegistros(Registros pRegistros) {
            mRegistros = pRegistros;
            return this;
        }

        public Builder addFieldDef(FieldDef.Builder pFieldDef) {
            mFieldDefs.add(pFieldDef);
            return this;
        }

        /**
         * Each FieldDef builder is built inside the adapter constructor, so later changes to those
         * builders do not affect this adapter.
         */
        public RegistrosAdapter build() {
            return new RegistrosAdapter(this);
        }
    }
}
