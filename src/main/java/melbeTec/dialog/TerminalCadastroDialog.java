/*
 * Shows a full-screen dialog where the user types a terminal code into a new Terminal record,
 * checks it, and hands the code back through a Listener. The constructor prepares the record with
 * the company from the global parameters, builds and wires the view, and displays it; show keeps a
 * second dialog from opening over one still showing for the same activity. The code box is bound
 * both ways to the record's CodTerminal property, so validation and the result read that record,
 * not the text. Confirming runs selecionarCodTerminal, which keeps the dialog open when validation
 * fails.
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
import bindroid.ui.EditTextTextPropertyInteger;
import bindroid.ui.UiBinder;

import br.com.syrotix.genericmodel.R;

import futura.android.mensage.br.MensagemView;
import futura.android.util.br.FuncoesUteis;

import melbeTec.model.geral.Parametros;
import melbeTec.model.geral.Terminal;

public class TerminalCadastroDialog
{
	/**
	 * Last dialog created through show, kept only for the check that prevents a duplicate dialog
	 * in the same activity.
	 */
	private static TerminalCadastroDialog sInstance = null;

	private final Activity mActivity;
	private final Dialog mDialog;

	/**
	 * Record created for this dialog; it holds the typed code and is the object validated on
	 * confirm.
	 */
	private final Terminal mTerminal;

	private final TerminalCadastroDialog.Listener mListener;

	//********************************************************************************************
	// Listener
	//********************************************************************************************
	public interface Listener
	{
		/**
		 * Receives the validated code while the dialog is still showing, since dismiss follows the
		 * call.
		 */
		void onGetCodTerminal(int codTerminal);
		void onCancel();
	}

	//********************************************************************************************
	// Construtores
	//********************************************************************************************
	public static void show(Activity activity, TerminalCadastroDialog.Listener listener)
	{
		// Same rule as the cash dialog: reuse only when the last dialog is showing and owned by
		// this activity; otherwise a new one is built and the old one is not dismissed here.
		if ((sInstance != null) && sInstance.mDialog != null && sInstance.mDialog.isShowing())
			if ((activity != null) && activity == sInstance.mDialog.getOwnerActivity())
				return;
		sInstance = new TerminalCadastroDialog(activity, listener);
	}

	/**
	 * Creating the object displays the dialog; the activity is needed at once for the record setup
	 * and the inflater.
	 */
	public TerminalCadastroDialog(final Activity activity, TerminalCadastroDialog.Listener listener)
	{
		mActivity = activity;
		mListener = listener;
		mTerminal = new Terminal();
		// The record starts with the company from the global parameters, and terminalDisponivel
		// runs on it with the activity before any view exists.
		mTerminal.setFk_empresaInteger(Parametros.getInstace().getEmpresaInteger());
		mTerminal.terminalDisponivel(activity);

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View decorView = inflater.inflate(R.layout.dialog_terminal_cadastro,null);


		mDialog = new Dialog(activity, R.style.FullscreenDialogFragmentTheme_HorizontalSlide);
		mDialog.setOwnerActivity(activity);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(decorView);

		//****************************************************************************************
		// On Click Ok
		//****************************************************************************************
		final View.OnClickListener onClickOk = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Ends editing in the focused field before the record is validated.
				if (mDialog.getCurrentFocus() != null)  mDialog.getCurrentFocus().clearFocus();
				selecionarCodTerminal();
			}
		};

		//****************************************************************************************
		// Casting
		//****************************************************************************************
		final EditText edCodTerminal = decorView.findViewById(R.id.DialogTerminalCadastro_edCodTerminal);
		AppCompatButton confirmarButton = decorView.findViewById(R.id.dialog_terminal_cadastro_confirmar_button);
		AppCompatButton cancelarButton  = (AppCompatButton) decorView.findViewById(R.id.dialog_terminal_cadastro_cancelar_button);

		//****************************************************************************************
		// Eventos
		//****************************************************************************************
		confirmarButton.setOnClickListener(onClickOk);
		cancelarButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// dismiss does not fire the cancel listener, so onCancel is called here directly
				// and reaches the listener once.
				mDialog.dismiss();
				if (mListener != null) mListener.onCancel();
			}
		});

		edCodTerminal.setImeOptions(EditorInfo.IME_ACTION_DONE);
		edCodTerminal.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Pressing done runs the same path as the OK button; returning false leaves the
				// event unconsumed.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					onClickOk.onClick(null);
				}
				return false;
			}
		});

		//****************************************************************************************
		// Binders
		//****************************************************************************************
		UiBinder.bind(new EditTextTextPropertyInteger(edCodTerminal), mTerminal, "CodTerminal", BindingMode.TWO_WAY);

		//****************************************************************************************
		// Exibe o dialog
		//****************************************************************************************
		mDialog.setCanceledOnTouchOutside(false);
		// Covers system cancels such as the back key; outside touches are disabled above.
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				if (mListener != null) mListener.onCancel();
			}
		});
		mDialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialogInterface)
			{
				{
					// Unlike the cash dialog, the code is not reset on show; the existing text is
					// only selected so typing replaces it.
					edCodTerminal.setSelection(0, edCodTerminal.getText().length());
				}

				Window w = mDialog.getWindow();
				if (w != null)
				{
					w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
					// Keeps the soft keyboard open and resizes the window to fit above it.
					w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
							WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				}
			}
		});

		Window window = mDialog.getWindow();
		if (window != null)
		{
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			window.setWindowAnimations(R.style.FullscreenDialogFragmentAnimation_HorizontalSlide);
		}
		mDialog.show();
	}

	//********************************************************************************************
	// Eventos
	//********************************************************************************************
	private void selecionarCodTerminal()
	{
		try
		{
			// Validar throws when the record fails its checks, so neither the listener nor dismiss
			// runs and the dialog stays open.
			mTerminal.Validar();
			if (mListener != null) mListener.onGetCodTerminal(mTerminal.getCodTerminal());
			mDialog.dismiss();
		}
		catch (Exception e)
		{
			// Shows the failure text as an error message over the same activity.
			MensagemView.show(mActivity, FuncoesUteis.getExceptionMessage(e), MensagemView.MensageTipo.ERRO);
		}
	}
}
