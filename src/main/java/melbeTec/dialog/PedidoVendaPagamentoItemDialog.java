/*
 * The constructor does all the work. It inflates the layout into a full-screen dialog, fills the
 * payment-type and remaining-amount labels, and binds the value field two-way to the Valor
 * property (getValor/setValor), so the typed text lands in mValor. The confirm button and the
 * keyboard's Done action share one handler: it clears focus, dismisses the dialog and reports
 * mValor through onSetValor. Cancel dismisses and calls onCancel. The back key and touches outside
 * do not close it, so the dialog ends only through one of these two callbacks.
 */
package melbeTec.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import bindroid.BindingMode;
import bindroid.ui.EditTextTextPropertyFloat;
import bindroid.ui.UiBinder;

import br.com.syrotix.genericmodel.R;

import melbeTec.model.geral.Parametros;
import melbeTec.model.pedido.Pagamento;
import melbeTec.model.pedido.Pagamento.PagamentoItem;
import melbeTec.utils.GenericUtils;

/**
 * Full-screen dialog that asks the value paid with one payment item. It shows the payment type
 * and what is still to pay, and starts with the item's value or, when the item has none yet, with
 * that remaining amount. The value goes to Listener.onSetValor as typed; the caller checks it.
 */
public class PedidoVendaPagamentoItemDialog
{
	private final Dialog mDialog;
	private final PagamentoItem mItem;
	private final Listener mListener;

	/**
	 * Backing field of the bound Valor property. It is a primitive, so it never holds null.
	 */
	private float mValor;

	//********************************************************************************************
	// Listener
	//********************************************************************************************
	public interface Listener
	{
		/**
		 * valor is whatever the binding last wrote, with no range check, and it is 0 when setValor
		 * received null.
		 */
		void onSetValor(PagamentoItem item, Float valor);
		void onCancel(PagamentoItem item);
	}

	//********************************************************************************************
	// Construtores
	//********************************************************************************************
	public static void show(Activity pActivity, PagamentoItem pItem, Listener pListener, Pagamento pPagamento)
	{
		new PedidoVendaPagamentoItemDialog(pActivity, pItem, pListener, pPagamento);
	}

	/**
	 * Private, so instances come only from show. The dialog's listeners hold the references this
	 * object needs.
	 */
	private PedidoVendaPagamentoItemDialog(Activity pActivity, PagamentoItem pItem, Listener pListener, Pagamento pPagamento)
	{
		mItem = pItem;
		mListener = pListener;
		// An item value of exactly 0 counts as none. Example: item 0 with 30.00 still to pay
		// starts the field at 30.00, while item 12.5 starts it at 12.5.
		mValor = pItem.getValor() != 0 ? pItem.getValor() : pPagamento.getRestanteFloat();

		LayoutInflater inflater = (LayoutInflater) pActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent. The window is sized to the full screen later, in onShow.
		final View decorView = inflater.inflate(R.layout.dialog_pedido_venda_pagamento_item, null);

		mDialog = new Dialog(pActivity, R.style.FullscreenDialogFragmentTheme_VerticalSlide);
		mDialog.setOwnerActivity(pActivity);
		// Must come before setContentView: Android refuses window features requested after content
		// has been added.
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(decorView);

		//****************************************************************************************
		// Casting
		//****************************************************************************************
		TextView tvDescricao = decorView.findViewById(R.id.DialogPagamentoItem_tvDescricao);
		TextView tvRestante = decorView.findViewById(R.id.DialogPagamentoItem_tvRestante);
		final EditText edValor = decorView.findViewById(R.id.DialogPagamentoItem_edValor);
		AppCompatButton confirmarButton = decorView.findViewById(R.id.dialog_pagamento_item_confirmar_button);
		AppCompatButton cancelarButton = decorView.findViewById(R.id.dialog_pagamento_item_cancelar_button);

		tvDescricao.setText(pItem.getTipoPagamento().getDescricao());
		// The remaining amount is prefixed with "R$ " and formatted before it is placed into the
		// string resource.
		tvRestante.setText(pActivity.getString(R.string.pagamento_item_restante, "R$ " + GenericUtils.formatarValor(pPagamento.getRestanteFloat())));

		//****************************************************************************************
		// Eventos
		//****************************************************************************************
		final View.OnClickListener onClickOk = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clearing focus makes the binding write the typed text into Valor.
				if (mDialog.getCurrentFocus() != null) mDialog.getCurrentFocus().clearFocus();
				// The dialog is closed before the listener runs, so anything the listener opens is
				// not covered by this dialog.
				mDialog.dismiss();
				// Reads mValor after the focus change above has let the binding write the field's
				// text.
				mListener.onSetValor(mItem, getValor());
			}
		};

		confirmarButton.setOnClickListener(onClickOk);
		cancelarButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mDialog.dismiss();
				mListener.onCancel(mItem);
			}
		});

		// Makes the keyboard's action key a Done key, so it can confirm the value like the button
		// does.
		edValor.setImeOptions(EditorInfo.IME_ACTION_DONE);
		edValor.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// The shared handler ignores its View argument, so null is passed.
				if (actionId == EditorInfo.IME_ACTION_DONE)
					onClickOk.onClick(null);
				// Returning false leaves the editor's default Done handling in place as well.
				return false;
			}
		});

		//****************************************************************************************
		// Binders
		//****************************************************************************************
		UiBinder.bind(new EditTextTextPropertyFloat(edValor, Parametros.getInstace().getCasasDecimais()), this, "Valor", BindingMode.TWO_WAY);

		//****************************************************************************************
		// Exibe o dialog
		//****************************************************************************************
		mDialog.setCancelable(false);
		// Together with setCancelable(false), only the buttons or Done can close the dialog.
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialogInterface)
			{
				// The whole value is selected, so typing replaces it.
				edValor.setSelection(0, edValor.getText().length());
				// Focus goes to the field so the keyboard opens on it.
				edValor.requestFocus();

				Window w = mDialog.getWindow();
				if (w != null)
				{
					// Makes the shown window fill the screen, since the content view was inflated
					// without layout parameters from a parent.
					w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
					// The keyboard is always shown, and the window shrinks to fit above it instead
					// of being covered.
					w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
							WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				}
			}
		});

		Window window = mDialog.getWindow();
		if (window != null)
		{
			// A transparent window background lets the layout's own background and edges show.
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			window.setWindowAnimations(R.style.FullscreenDialogFragmentAnimation_VerticalSlide);
		}
		mDialog.show();
	}

	//********************************************************************************************
	// Propriedades
	//********************************************************************************************
	public Float getValor()
	{
		// Read by the binding and by the confirm handler.
		return mValor;
	}

	public void setValor(Float pValor)
	{
		// Maps null to 0, so getValor never returns null.
		mValor = pValor == null ? 0 : pValor;
	}
}
