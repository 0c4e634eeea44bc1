/*
 * Shows AlertDialog pickers over all constants of one enum type, labelled by each constant's
 * toString. The multi-choice picker keeps a checked-state array updated as the user taps and, on
 * Ok, turns it back into a list of constants, refusing an empty pick unless the selector is
 * optional. The single-choice picker reports at the first tap; in optional mode it adds a leading
 * row with the configured text that maps to null. Both dialogs close only through their buttons or
 * a pick.
 */
package br.com.renlavio.ceo.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import br.com.renlavio.ceo.R;

import java.util.ArrayList;
import java.util.List;

public class EnumSelector<T extends Enum<T>> {

    private final Context mContext;

    private final String mTitulo;
    private final String mTodosText;
    private final Class<T> mEnumType;

    /**
     * When true, the multi-choice picker accepts an empty selection and the single-choice picker
     * gains the leading null row; false by default.
     */
    private boolean mOpcional;

    public EnumSelector(Context pContext, String pTitulo, Class<T> pEnumType) {
        // Uses an empty string as the text of the optional leading row.
        this(pContext, pTitulo, "", pEnumType);
    }

    public EnumSelector(Context pContext, String pTitulo, String pTodosText, Class<T> pEnumType) {
        mContext = pContext;
        mTitulo = pTitulo;
        mTodosText = pTodosText;
        mEnumType = pEnumType;
    }

    public void openMultiChoiceSelection(final List<? extends Enum> pCheckedEnums, final OnMultiChoiceSelectionListener pListener) {
        final Enum[] enumConstants = mEnumType.getEnumConstants();
        CharSequence[] items = new CharSequence[enumConstants.length];
        final boolean[] selectedItems = new boolean[enumConstants.length];
        for (int i = 0; i < enumConstants.length; i++) {
            items[i] = enumConstants[i].toString();
            // pCheckedEnums must not be null; each constant it contains starts checked.
            selectedItems[i] = pCheckedEnums.contains(enumConstants[i]);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMultiChoiceItems(items, selectedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Keeps the array in step with the dialog, since the Ok handler reads this array
                // rather than the list view.
                selectedItems[which] = isChecked;
            }
        });
        // A null listener here, with the real handler attached in onShow, because a builder-set
        // button always dismisses the dialog; a handler set on the Button itself can keep the
        // dialog open when the check fails.
        builder.setPositiveButton(R.string.Ok, null);
        builder.setNegativeButton(R.string.Cancelar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pListener.onCancel();
            }
        });

        // Back presses and outside taps do not close the dialog, so it ends only through Ok or
        // Cancelar.
        builder.setCancelable(false);
        builder.setTitle(mTitulo);

        Dialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {

                Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            List<? extends Enum> selected = listFromSelectedItems(selectedItems);
                            if (!isOpcional() && selected.isEmpty()) {
                                // The catch below shows this message as a Toast and the dialog
                                // stays open.
                                throw new Exception("Selecione pelo menos uma opção.");
                            }
                            pListener.onItemsSelected(selected);
                            // Dismissed only after the listener returns; an exception it throws is
                            // also shown as a Toast and leaves the dialog open.
                            dialog.dismiss();
                        } catch (Exception e) {
                            Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    public void openSingleChoiceSelection(@Nullable final Enum pCheckedEnum, final OnSingleChoiceSelectionListener pListener) {
        final int todosOffset = isOpcional() ? 1 : 0;

        final Enum[] enumConstants = mEnumType.getEnumConstants();
        CharSequence[] items = new CharSequence[enumConstants.length + todosOffset];
        if (isOpcional()) {
            items[0] = mTodosText;
        }
        for (int i = todosOffset; i < enumConstants.length + todosOffset; i++) {
            items[i] = enumConstants[i - todosOffset].toString();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // A null pCheckedEnum preselects row 0: the null row when optional, otherwise the first
        // constant.
        int selectedPos = (pCheckedEnum == null ? 0 : pCheckedEnum.ordinal() + todosOffset);
        builder.setSingleChoiceItems(items, selectedPos, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int position = which - todosOffset;
                // Maps the row back to a constant; e.g. with the offset at 1, row 0 gives -1 and
                // so null, and row 3 gives the constant with ordinal 2.
                Enum selected = (position == -1 ? null : enumConstants[position]);

                pListener.onItemSelected(selected);

                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.Cancelar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pListener.onCancel();
            }
        });
        builder.setCancelable(false);
        builder.setTitle(mTitulo);
        builder.show();
    }


    /**
     * Rebuilds the selection in declaration order; the flag indexes line up with getEnumConstants
     * because both come from the same enum.
     */
    private List<? extends Enum> listFromSelectedItems(boolean[] pSelectedItems) {
        final Enum[] enumConstants = mEnumType.getEnumConstants();
        ArrayList<Enum> selected = new ArrayList<>();
        for (int i = 0; i < enumConstants.length; i++) {
            if (pSelectedItems[i]) {
                selected.add(enumConstants[i]);
            }
        }
        return selected;
    }

    public boolean isOpcional() {
        return mOpcional;
    }

    public void setOpcional(boolean pOpcional) {
        this.mOpcional = pOpcional;
    }

    public interface OnMultiChoiceSelectionListener {

        void onItemsSelected(List<? extends Enum> pItems);

        void onCancel();
    }

    public interface OnSingleChoiceSelectionListener {

        void onItemSelected(Enum pItem);

        void onCancel();
    }
}
