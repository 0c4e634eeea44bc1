/*
 * Shows a full-screen dialog for opening a cash register: it displays the company, user and
 * terminal read from the given Caixa, takes a starting change amount, and reports the result
 * through a Listener. The static show method builds a new dialog unless one is already showing for
 * the same activity, and the constructor does all the wiring and then displays the dialog itself.
 * The amount lives in a tracked field bound both ways to the entry box, so the OK handler reads
 * that field rather than the text.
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
import bindroid.converters.ToStringConverter;
import bindroid.trackable.TrackableField;
import bindroid.ui.EditTextTextPropertyFloat;
import bindroid.ui.UiBinder;

import br.com.syrotix.genericmodel.R;

import futura.android.application.br.ExceptionRes;
import futura.android.mensage.br.MensagemView;
import futura.android.util.br.FuncoesUteis;

import melbeTec.model.geral.Caixa;
import melbeTec.model.geral.Parametros;

public class CaixaAberturaDialog
{
	public static String SHARED_NRO_CAIXA = "nro_caixa_shared";

	/**
	 * Last dialog created through show; it is used only to avoid stacking a second dialog over one
	 * still showing in the same activity.
	 */
	private static CaixaAberturaDialog sInstance = null;

	private final Activity mActivity;
	private final Dialog mDialog;

	private final Caixa mCaixa;

	private final CaixaAberturaDialog.Listener mListener;

	//********************************************************************************************
	// Listener
	//********************************************************************************************
	public interface Listener
	{
		/**
		 * Called after the dialog is dismissed, with an amount that passed the non-negative check.
		 */
		void onAbrirCaixa(float trocoInicial);
		/**
		 * Called by the cancel button and by a system cancel such as the back key.
		 */
		void onCancel();
	}

	//********************************************************************************************
	// Construtores
	//********************************************************************************************
	public static void show(Activity activity, Caixa caixa, CaixaAberturaDialog.Listener listener)
	{
		// A new dialog is built when none exists, the last one is no longer showing, or it belongs
		// to another activity; in that last case the earlier dialog is only dropped from
		// sInstance, not dismissed here.
		if ((sInstance != null) && sInstance.mDialog != null && sInstance.mDialog.isShowing())
			if ((activity != null) && activity == sInstance.mDialog.getOwnerActivity())
				return;
		sInstance = new CaixaAberturaDialog(activity, caixa, listener);
	}

	/**
	 * Building the object displays the dialog at once; the caixa must already hold the values
	 * bound below, and the activity's services are used immediately.
	 */
	public CaixaAberturaDialog(Activity activity, final Caixa caixa, CaixaAberturaDialog.Listener listener)
	{
		mActivity = activity;
		mListener = listener;
		mCaixa = caixa;


		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View decorView = inflater.inflate(R.layout.dialog_caixa_abertura,null);


		mDialog = new Dialog(activity, R.style.FullscreenDialogFragmentTheme_VerticalSlide);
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
				try
				{
					// Clearing focus first ends editing in the focused field before the amount is
					// read.
					if (mDialog.getCurrentFocus() != null)  mDialog.getCurrentFocus().clearFocus();
					// A negative amount throws, the catch below shows its message, and the dialog
					// stays open for correction.
					if (getTrocoInicial() < 0) throw new ExceptionRes(R.string.troco_inicial_menor_zero);
					mDialog.dismiss();
					if (mListener != null) mListener.onAbrirCaixa(getTrocoInicial());
				}
				catch (Exception e)
				{
					// Every failure in the OK path ends here as an error message, and the listener
					// is not called.
					MensagemView.show(activity, FuncoesUteis.getExceptionMessage(e), MensagemView.MensageTipo.ERRO);
				}
			}
		};

		//****************************************************************************************
		// Casting
		//****************************************************************************************
		final EditText edTrocoInicial    = (EditText) decorView.findViewById(R.id.DialogCaixaAbertura_edTrocoInicial);
		AppCompatButton confirmarButton = decorView.findViewById(R.id.dialog_caixa_abertura_confirmar_button);
		AppCompatButton cancelarButton  = (AppCompatButton) decorView.findViewById(R.id.dialog_caixa_abertura_cancelar_button);

		//****************************************************************************************
		// Eventos
		//****************************************************************************************
		confirmarButton.setOnClickListener(onClickOk);
		cancelarButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// dismiss does not fire the cancel listener set further down, so onCancel is
				// called here directly and the listener hears it once.
				mDialog.dismiss();
				if (mListener != null) mListener.onCancel();
			}
		});

		edTrocoInicial.setImeOptions(EditorInfo.IME_ACTION_DONE);
		edTrocoInicial.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's done action runs the same path as the OK button; returning false
				// leaves the event unconsumed.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					onClickOk.onClick(null);
				}
				return false;
			}
		});

		//****************************************************************************************
		// Binders
		//****************************************************************************************
		UiBinder.bind(decorView, R.id.DialogCaixaAbertura_tvEmpresa, "Text", caixa, "EmpresaFantasia", BindingMode.ONE_WAY);
		UiBinder.bind(decorView, R.id.DialogCaixaAbertura_tvUsuario, "Text", caixa, "UsuarioAberturaNome", BindingMode.ONE_WAY);
		UiBinder.bind(decorView, R.id.DialogCaixaAbertura_tvCodTerminal, "Text", caixa, "CodTerminal", BindingMode.ONE_WAY, new ToStringConverter());
		// Binds the entry box to this object's TrocoInicial property in both directions, formatted
		// with the configured number of decimal places.
		UiBinder.bind(new EditTextTextPropertyFloat(edTrocoInicial,Parametros.getInstace().getCasasDecimais()), this, "TrocoInicial", BindingMode.TWO_WAY);

		//****************************************************************************************
		// Exibe o dialog
		//****************************************************************************************
		mDialog.setCanceledOnTouchOutside(false);
		// Runs for system cancels such as the back key; touches outside the dialog do not cancel
		// it.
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
					// Each time the dialog appears the amount restarts at zero, and the whole text
					// is then selected so typing replaces it instead of appending.
					setTrocoInicial(0f);
					edTrocoInicial.setSelection(0, edTrocoInicial.getText().length());
					edTrocoInicial.requestFocus();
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
			window.setWindowAnimations(R.style.FullscreenDialogFragmentAnimation_VerticalSlide);
			// Removes the default dimming behind the dialog.
			window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
		mDialog.show();
	}

	//********************************************************************************************
	// TrocoInicial
	//********************************************************************************************
	private final TrackableField<Float> TrocoInicial = new TrackableField<Float>();

	/**
	 * Backing property read by the binding under the name TrocoInicial and by the OK handler.
	 */
	public Float getTrocoInicial()
	{
		return TrocoInicial.get();
	}

	public void setTrocoInicial(Float trocoInicial)
	{
		TrocoInicial.set(trocoInicial);
	}
}
