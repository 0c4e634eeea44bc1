/*
 * Wraps a DatePickerDialog: show opens it and stores the caller's listener, and the chosen day is
 * passed back as a java.util.Date unless the back key was pressed first.
 */
package br.com.renlavio.ceo.ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import java.util.Date;

/**
 * Esta classe abre um DatePicker Dialog e avisa o resultado.
 */
@SuppressWarnings("deprecation")
public class DatePicker implements DatePickerDialog.OnDateSetListener, DialogInterface.OnKeyListener {
    private OnDateSetListener mOnDateSetListener;
    private boolean mCancel;

    public void show(Context pContext, int pYear, int pMonth, int pDay, OnDateSetListener pOnDateSetListener) {
        mOnDateSetListener = pOnDateSetListener;
        // Reset on each show, so a back press in an earlier dialog does not block this one.
        mCancel = false;
        DatePickerDialog dialog = new DatePickerDialog(pContext, this, pYear, pMonth, pDay);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(this);
        dialog.show();
    }

    @Override
    public void onDateSet(android.widget.DatePicker datePicker, int year, int month, int day) {
        if (mCancel != true && mOnDateSetListener != null) {
            // Date's deprecated constructor takes years since 1900 and a zero-based month, so the
            // year is offset by 1900 and the dialog's zero-based month passes through unchanged.
            mOnDateSetListener.onDateSet(new Date(year - 1900, month, day));
        }
    }

    @Override
    public boolean onKey(DialogInterface pDialogInterface, int pKeyCode, KeyEvent pKeyEvent) {
        if (pKeyCode == KeyEvent.KEYCODE_BACK) {
            mCancel = true;
        }
        // Returning false leaves the key unconsumed, so the dialog still handles back as usual.
        return false;
    }

    public interface OnDateSetListener {
        void onDateSet(Date pDate);
    }
}
