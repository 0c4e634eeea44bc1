package melbeTec.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatButton;

import br.com.syrotix.genericmodel.R;

import futura.android.mensage.br.MensagemView;

import melbeTec.model.pedido.Pagamento.PagamentoItem;

/**
 * Full-screen dialog that asks the TEF data of a card payment: document number, authorization
 * code and NSU (the document number and the NSU are numbers). All three must be given to confirm.
 * The Java callers pass a PagamentoItem and get the texts back (Listener); the Kotlin caller
 * passes the current values and gets the numbers back (DadosTefListener).
 */
public class CartaoNsuDialog
{
	/**
	 * Used only to show the error message in confirmar.
	 */
	private final Activity mActivity;
	private final Dialog mDialog;
	/**
	 * The single way out. Every close of the dialog calls exactly one of its two methods.
	 */
	private final Retorno mRetorno;

	private final EditText mEdNroDocumento;
	private final EditText mEdCodigoAutorizacao;
	private final EditText mEdNsu;

	//********************************************************************************************
	// Listeners
	//********************************************************************************************
	public interface Listener
	{
		/**
		 * The three texts are trimmed and never empty.
		 */
		void onConfirmar(PagamentoItem pItem, String pNroDocumento, String pCodigoAutorizacao, String pNsu);
		void onCancel(PagamentoItem pItem);
	}

	public interface DadosTefListener
	{
		/**
		 * Both numbers are parsed from the typed text. The authorization code stays text.
		 */
		void onInformarDados(int pNroDocumento, String pCodigoAutorizacao, int pNsu);
		void onNaoInformarDados();
	}

	/** What both shapes have in common: the three fields as typed, or nothing. */
	private interface Retorno
	{
		void onConfirmar(String pNroDocumento, String pCodigoAutorizacao, String pNsu);
		void onCancel();
	}

	//********************************************************************************************
	// Construtores
	//********************************************************************************************
	/**
	 * Starts with the item's TEF data. When the dialog cannot be shown (the activity is closing),
	 * onCancel is called at once.
	 */
	public static void show(Activity pActivity, final PagamentoItem pItem, final Listener pListener)
	{
		// pItem must not be null, because its TEF data is read before anything else.
		boolean exibiu = show(pActivity, pItem.getNroDocumento(), pItem.getCodigoAutorizacao(), pItem.getNsu(), new Retorno()
		{
			@Override
			public void onConfirmar(String pNroDocumento, String pCodigoAutorizacao, String pNsu)
			{
				pListener.onConfirmar(pItem, pNroDocumento, pCodigoAutorizacao, pNsu);
			}

			@Override
			public void onCancel()
			{
				pListener.onCancel(pItem);
			}
		});

		// This way a Listener caller gets an answer even when no dialog appears.
		if (!exibiu)
			pListener.onCancel(pItem);
	}

	/**
	 * Starts with the given values. Returns false, and calls no listener method, when the dialog
	 * cannot be shown (the activity is closing).
	 */
	public static boolean show(Activity pActivity, String pNroDocumento, String pCodigoAutorizacao, String pNsu, final DadosTefListener pListener)
	{
		return show(pActivity, pNroDocumento, pCodigoAutorizacao, pNsu, new Retorno()
		{
			@Override
			public void onConfirmar(String pNroDocumento, String pCodigoAutorizacao, String pNsu)
			{
				// The texts are already known to be non-empty. Integer.parseInt still throws for
				// text that is not a whole number in int range, such as 12345678901, and that
				// exception escapes from the button click.
				pListener.onInformarDados(Integer.parseInt(pNroDocumento), pCodigoAutorizacao, Integer.parseInt(pNsu));
			}

			@Override
			public void onCancel()
			{
				pListener.onNaoInformarDados();
			}
		});
	}

	private static boolean show(Activity pActivity, String pNroDocumento, String pCodigoAutorizacao, String pNsu, Retorno pRetorno)
	{
		// A dialog cannot be attached to a finishing or destroyed activity, so nothing is shown
		// and the caller decides what happens next.
		if (pActivity == null || pActivity.isFinishing() || pActivity.isDestroyed())
			return false;

		new CartaoNsuDialog(pActivity, pNroDocumento, pCodigoAutorizacao, pNsu, pRetorno);
		return true;
	}

	private CartaoNsuDialog(Activity pActivity, String pNroDocumento, String pCodigoAutorizacao, String pNsu, Retorno pRetorno)
	{
		mActivity = pActivity;
		mRetorno = pRetorno;

		LayoutInflater inflater = (LayoutInflater) pActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View decorView = inflater.inflate(R.layout.dialog_cartao_nsu, null);

		mDialog = new Dialog(pActivity, R.style.FullscreenDialogFragmentTheme_HorizontalSlide);
		mDialog.setOwnerActivity(pActivity);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(decorView);

		mEdNroDocumento = (EditText) decorView.findViewById(R.id.DialogCartaoNsu_edNroDocumento);
		mEdCodigoAutorizacao = (EditText) decorView.findViewById(R.id.DialogCartaoNsu_edCodigoAutorizacao);
		mEdNsu = (EditText) decorView.findViewById(R.id.DialogCartaoNsu_edNsu);
		AppCompatButton confirmarButton = decorView.findViewById(R.id.dialog_cartao_nsu_confirmar_button);
		AppCompatButton cancelarButton = decorView.findViewById(R.id.dialog_cartao_nsu_cancelar_button);

		// A null value starts as an empty field. Surrounding spaces are removed.
		mEdNroDocumento.setText(pNroDocumento == null ? "" : pNroDocumento.trim());
		mEdCodigoAutorizacao.setText(pCodigoAutorizacao == null ? "" : pCodigoAutorizacao.trim());
		mEdNsu.setText(pNsu == null ? "" : pNsu.trim());

		confirmarButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				confirmar();
			}
		});

		cancelarButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mDialog.dismiss();
				mRetorno.onCancel();
			}
		});

		// Back and outside touches are ignored, so only the two buttons close the dialog.
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);

		Window window = mDialog.getWindow();
		if (window != null)
		{
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			window.setWindowAnimations(R.style.FullscreenDialogFragmentAnimation_HorizontalSlide);
			// The window resizes so the buttons stay above the keyboard.
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
		mDialog.show();

		// The full-screen size is set after show(), once the window is attached.
		if (mDialog.getWindow() != null)
			mDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
	}

	//********************************************************************************************
	// Eventos
	//********************************************************************************************
	/** With a field left blank the message shows and the dialog stays open. */
	private void confirmar()
	{
		String nroDocumento = mEdNroDocumento.getText().toString().trim();
		String codigoAutorizacao = mEdCodigoAutorizacao.getText().toString().trim();
		String nsu = mEdNsu.getText().toString().trim();

		// The checks run on the trimmed text, so a field holding only spaces counts as blank.
		if (nroDocumento.isEmpty() || codigoAutorizacao.isEmpty() || nsu.isEmpty())
		{
			MensagemView.show(mActivity, mActivity.getString(R.string.cartao_nsu_dados_pendentes), MensagemView.MensageTipo.ERRO);
			return;
		}

		mDialog.dismiss();
		mRetorno.onConfirmar(nroDocumento, codigoAutorizacao, nsu);
	}
}
