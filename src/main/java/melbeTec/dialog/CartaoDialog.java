package melbeTec.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import br.com.syrotix.genericmodel.R;
import br.com.syrotix.lib.tipo.TiposComum;

import futura.android.application.br.ExceptionRes;
import futura.android.basedados.br.BaseDados;

import java.util.ArrayList;

/**
 * Full-screen dialog that lists the cards registered on the device (local table cartao) for one
 * company and one card type and reports the id of the card the user taps; cancelling reports 0.
 */
public class CartaoDialog
{
	/**
	 * Both parameters are bound as strings: the company id and the ordinal of CartaoTipo.
	 * Reordering that enum changes which stored rows match.
	 */
	private static final String SQL_CARTAO = "select _id, descricao from cartao where fk_empresa = ? and tipo_cartao = ? order by descricao";

	private final Dialog mDialog;
	private final Listener mListener;

	//********************************************************************************************
	// Listener
	//********************************************************************************************
	/**
	 * Each caller implements its own shape: the Kotlin one onSucess, the Java one onGetCartao and
	 * onErro. The dialog reports through onSucess and onErro; by default onSucess passes the id on
	 * to onGetCartao (null as 0), and onErro answers onSucess(0), so a caller that only knows
	 * onSucess still gets an answer.
	 */
	public interface Listener
	{
		default void onSucess(Integer id)
		{
			onGetCartao(id == null ? 0 : id);
		}

		default void onGetCartao(int cartaoId)
		{
		}

		default void onErro(Exception e)
		{
			onSucess(0);
		}
	}

	//********************************************************************************************
	// Construtores
	//********************************************************************************************
	/**
	 * Lists the cards of pEmpresa with type pCartaoTipo. With no such card the dialog is not shown
	 * and onErro reports cartao_nao_cadastrado.
	 */
	public static void show(Activity pActivity, Integer pEmpresa, TiposComum.CartaoTipo pCartaoTipo, Listener pListener) throws Exception
	{
		// Parallel lists: the entry at position i in descricoes is the card with the id at
		// position i in ids.
		ArrayList<Integer> ids = new ArrayList<>();
		ArrayList<String> descricoes = new ArrayList<>();

		try
		{
			carregarCartoes(pEmpresa, pCartaoTipo, ids, descricoes);
		}
		catch (Exception e)
		{
			// Any load failure, including finding no card, goes to onErro and no dialog is shown.
			// The default onErro turns it into onSucess(0).
			pListener.onErro(e);
			return;
		}

		new CartaoDialog(pActivity, pCartaoTipo, ids, descricoes, pListener);
	}

	private static void carregarCartoes(Integer pEmpresa, TiposComum.CartaoTipo pCartaoTipo, ArrayList<Integer> pIds, ArrayList<String> pDescricoes) throws Exception
	{
		// A null company is queried as 0.
		Cursor cursor = BaseDados.getInstance().select(SQL_CARTAO, new String[]{String.valueOf(pEmpresa == null ? 0 : pEmpresa), String.valueOf(pCartaoTipo.ordinal())});

		try
		{
			// A null cursor and an empty result are both reported as cartao_nao_cadastrado.
			if (cursor == null || !cursor.moveToFirst())
				throw new ExceptionRes(R.string.cartao_nao_cadastrado);

			do
			{
				pIds.add(cursor.getInt(cursor.getColumnIndex("_id")));
				pDescricoes.add(cursor.getString(cursor.getColumnIndex("descricao")));
			}
			while (cursor.moveToNext());
		}
		finally
		{
			// The cursor is closed on both the normal path and the exception path.
			if (cursor != null)
				cursor.close();
		}
	}

	private CartaoDialog(Activity pActivity, TiposComum.CartaoTipo pCartaoTipo, final ArrayList<Integer> pIds, ArrayList<String> pDescricoes, Listener pListener)
	{
		mListener = pListener;

		LayoutInflater inflater = (LayoutInflater) pActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View decorView = inflater.inflate(R.layout.dialog_cartao, null);

		mDialog = new Dialog(pActivity, R.style.FullscreenDialogFragmentTheme_HorizontalSlide);
		mDialog.setOwnerActivity(pActivity);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(decorView);

		TextView tvTitulo = decorView.findViewById(R.id.DialogCartao_tvTitulo);
		ListView lvCartoes = decorView.findViewById(R.id.DialogCartao_lvCartoes);
		AppCompatButton cancelarButton = decorView.findViewById(R.id.dialog_cartao_cancelar_button);

		tvTitulo.setText(pActivity.getString(R.string.cartao_selecione, pCartaoTipo.toString()));

		lvCartoes.setAdapter(new ArrayAdapter<String>(pActivity, R.layout.dialog_cartao_item, pDescricoes));
		lvCartoes.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				mDialog.dismiss();
				// The list position indexes pIds directly, because the adapter was built from
				// pDescricoes in the same order.
				mListener.onSucess(pIds.get(position));
			}
		});

		cancelarButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mDialog.dismiss();
				// Cancelling reports 0, the same id the default onErro reports, so the caller
				// cannot tell the two apart.
				mListener.onSucess(0);
			}
		});

		// The dialog cannot be cancelled, so only a tap on a card or the cancel button closes it,
		// and each reports exactly once.
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);

		Window window = mDialog.getWindow();
		if (window != null)
		{
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			window.setWindowAnimations(R.style.FullscreenDialogFragmentAnimation_HorizontalSlide);
		}
		mDialog.show();

		// The full-screen size is set after show(), once the window is attached.
		if (mDialog.getWindow() != null)
			mDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
	}
}
