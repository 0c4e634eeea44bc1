/*
 * The constructor builds a full-screen dialog and turns each order object into one display line
 * through getDescricao, which reads fields with getTexto. List rows keep the same order as
 * pPedidos, so a tapped position indexes straight back into the array. Tapping a row or pressing
 * cancel dismisses the dialog before the listener is called. The back key and outside touches are
 * disabled, so one of these two paths always ends it.
 */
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatButton;

import br.com.syrotix.genericmodel.R;

import com.embarcadero.javaandroid.TJSONArray;
import com.embarcadero.javaandroid.TJSONObject;
import com.embarcadero.javaandroid.TJSONPair;
import com.embarcadero.javaandroid.TJSONValue;
import com.embarcadero.javaandroid.JSONValueType;

import futura.android.util.br.Formatadores;

import melbeTec.utils.GenericUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Full-screen dialog that lists the return orders an exchange credit can come from (as the server
 * sends them: ID, NRO_PEDIDO, DATA_EMISSAO, TOTAL_PEDIDO) and reports the one the user taps;
 * cancelling reports null.
 */
public class PedidosTrocaDevolucaoDialog
{
	private final Dialog mDialog;
	private final Listener mListener;

	//********************************************************************************************
	// Listener
	//********************************************************************************************
	public interface Listener
	{
		/**
		 * pedido is the tapped element of the array, or null when the user cancelled.
		 */
		void onGetPedido(TJSONObject pedido);
	}

	//********************************************************************************************
	// Construtores
	//********************************************************************************************
	public static void show(Activity pActivity, TJSONArray pPedidos, Listener pListener)
	{
		new PedidosTrocaDevolucaoDialog(pActivity, pPedidos, pListener);
	}

	/**
	 * pPedidos is final because the row click listener reads it later by position.
	 */
	private PedidosTrocaDevolucaoDialog(Activity pActivity, final TJSONArray pPedidos, Listener pListener)
	{
		mListener = pListener;

		LayoutInflater inflater = (LayoutInflater) pActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View decorView = inflater.inflate(R.layout.dialog_pedidos_troca_devolucao, null);

		mDialog = new Dialog(pActivity, R.style.FullscreenDialogFragmentTheme_HorizontalSlide);
		mDialog.setOwnerActivity(pActivity);
		// Requested before setContentView, which Android requires.
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(decorView);

		ListView lvPedidos = decorView.findViewById(R.id.DialogPedidosTrocaDevolucao_lvPedidos);
		AppCompatButton cancelarButton = decorView.findViewById(R.id.dialog_pedidos_troca_devolucao_cancelar_button);

		// One line per order in array order; that order is what keeps row positions aligned with
		// array indexes.
		ArrayList<String> linhas = new ArrayList<>();
		for (int i = 0; i < pPedidos.size(); i++)
			linhas.add(getDescricao(pActivity, pPedidos.getAsJsonObject(i)));

		// With this ArrayAdapter constructor the row layout's root must be a TextView, which shows
		// each line.
		lvPedidos.setAdapter(new ArrayAdapter<String>(pActivity, R.layout.dialog_pedidos_troca_devolucao_item, linhas));
		lvPedidos.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				mDialog.dismiss();
				// position is the row index, which equals the order's index in pPedidos.
				mListener.onGetPedido(pPedidos.getAsJsonObject(position));
			}
		});

		cancelarButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mDialog.dismiss();
				// null tells the listener no order was chosen.
				mListener.onGetPedido(null);
			}
		});

		// Without these, the back key or a tap outside would close the dialog without calling the
		// listener.
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);

		Window window = mDialog.getWindow();
		if (window != null)
		{
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			window.setWindowAnimations(R.style.FullscreenDialogFragmentAnimation_HorizontalSlide);
		}
		mDialog.show();

		// Called after show; from then on the window fills the screen.
		if (mDialog.getWindow() != null)
			mDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
	}

	/** "Pedido 9001 - 09/12/2026 - R$ 25,50"; the number is the order's id when it has none. */
	private static String getDescricao(Activity pActivity, TJSONObject pPedido)
	{
		// A missing or JSON-null NRO_PEDIDO falls back to the text of ID. Example: NRO_PEDIDO null
		// and ID 17 give the number 17.
		String numero = getTexto(pPedido, "NRO_PEDIDO");
		if (numero.isEmpty())
			numero = getTexto(pPedido, "ID");

		String data = getTexto(pPedido, "DATA_EMISSAO");
		try
		{
			// SimpleDateFormat parses from the start and ignores trailing text, so a date-time
			// such as "2026-12-09 10:30:00" is also accepted. Text that does not parse is left
			// unchanged by the catch below.
			if (!data.isEmpty())
				data = Formatadores.getInstance().formataData(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(data));
		}
		catch (Exception e)
		{
			// the server's text is shown as it came
		}

		// TOTAL_PEDIDO is parsed outside any try, so non-numeric text throws out of getDescricao
		// and the dialog is never shown.
		String total = getTexto(pPedido, "TOTAL_PEDIDO");
		if (!total.isEmpty())
			total = "R$ " + GenericUtils.formatarValor(Float.parseFloat(total));

		// Number, date and total fill the three placeholders of the line resource. Missing fields
		// become empty text.
		return pActivity.getString(R.string.pedido_troca_devolucao_linha, numero, data, total);
	}

	private static String getTexto(TJSONObject pPedido, String pNome)
	{
		// A field absent from the object gives an empty string.
		TJSONPair par = pPedido.get(pNome);
		if (par == null)
			return "";
		TJSONValue valor = par.value;
		// A JSON null is treated the same as a missing field.
		if (valor == null || valor.getJsonValueType() == JSONValueType.JSONNull)
			return "";
		// Any other value is shown as its JSON value's toString text.
		return valor.toString();
	}
}
