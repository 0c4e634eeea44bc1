/*
 * Filter row for a lookup table. Before use, onLoadFiltro runs a query built from the item's
 * cadastro options and caches each row's id and description. Tapping opens a single-choice dialog
 * of those descriptions, with a leading empty-value entry when the field is optional. A choice
 * stores the row's id as the int value and its description as the formatted text, and id 0 stands
 * for no selection.
 */
package br.com.renlavio.ceo.filtro.ui;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.filtro.model.Filtro;
import br.com.renlavio.ceo.filtro.model.FiltroCadastroOptions;
import br.com.renlavio.ceo.filtro.model.FiltroItem;
import br.com.renlavio.ceo.lib.core.ConsultaLoader;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.dados.geral.ConsultaGenerica;

import java.util.ArrayList;

public class SimpleCadastroFiltroLayoutBuilder extends GenericFiltroLayoutBuilder {

	/**
	 * One cached row of the lookup table.
	 */
	private static class CadastroItem {
		
		private int mId;
		private String mDescricao;
		
		public CadastroItem(int id, String descricao) {
			mId = id;
			mDescricao = descricao;
		}
	}

	private final ArrayList<CadastroItem> mItems = new ArrayList<>();
	
	public SimpleCadastroFiltroLayoutBuilder(Activity activity, Filtro filtro, FiltroItem filtroItem) {
		super(activity, filtro, filtroItem);
	}
	
	@Override
	public void onLoadFiltro() throws Exception {
		loadCadastros();
	}
	
	private void loadCadastros() throws Exception {
		FiltroCadastroOptions cadastroOptions = getFiltroItem().getCadastroOptions();
		
		// For example, field "NOME", table "CLIENTES" and condition "ATIVO = 1" give "SELECT ID,
		// (NOME)DESCRICAO FROM CLIENTES WHERE ATIVO = 1". An empty condition leaves out the WHERE
		// clause.
		String sqlPattern = "SELECT ID, (%s)DESCRICAO FROM %s %s";
		String cndPattern = cadastroOptions.getCondition().isEmpty() ? "" : "WHERE "+cadastroOptions.getCondition();
		
		ConsultaGenerica consulta = new ConsultaGenerica(
				String.format(sqlPattern, cadastroOptions.getField(), cadastroOptions.getTable(), cndPattern));

		ConsultaResult dados = ConsultaLoader.getInstance().loadConsulta(consulta);

		for (ConsultaResult.Registro registro : dados.getDados().getRegistros()) {
			// Each row is read by the lower-case keys "id" and "descricao", which must hold an
			// Integer and a String.
			mItems.add(new CadastroItem((Integer)registro.get("id"), (String)registro.get("descricao")));
		}
	}
	
	@Override
	public void openValueSelection() {
		// The bound field's value is unboxed, so it must be a non-null Integer.
		int selecionado = (Integer)getValor();

		// The offset moves the loaded rows down by one for the empty entry. With three rows and an
		// optional field there are four entries, and row k sits at index k+1.
		int optionsOffset = isOpcional() ? 1 : 0;
		
		CharSequence[] items = new CharSequence[mItems.size() + optionsOffset];

		if (isOpcional()) {
			items[0] = getFiltroItem().getEmptyValueText();
		}
		
		for (int i = optionsOffset; i < mItems.size()+optionsOffset; i += 1) {
			items[i] = mItems.get(i-optionsOffset).mDescricao;
		}
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		dialogBuilder.setSingleChoiceItems(
				items,
				selecionado == 0 ? 0 : (mItems.indexOf(findCadastroById(selecionado))+optionsOffset),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Maps the tapped index back to a row. With the optional entry, which 0
						// gives position -1 and id 0, while which 2 gives row 1.
						final int position = which - optionsOffset;
						final int id = position == -1 ? 0 : mItems.get(position).mId;
						
						setValor(id);

						if (position >= 0) {
							// só atualiza se o valor selecionado não for o 'todos'
							setValorFormatado(mItems.get(position).mDescricao);
						}
						
						dialog.dismiss();
					}
				});
		dialogBuilder.setNegativeButton(R.string.Cancelar, null);
		// The dialog cannot be dismissed by back or an outside tap; only a choice or Cancelar
		// closes it.
		dialogBuilder.setCancelable(false);
		dialogBuilder.setTitle(getFiltroItem().getDescricao());
		dialogBuilder.show();
	}

	/**
	 * Linear search over the cached rows that throws when no row has the id.
	 */
	private CadastroItem findCadastroById(int id) {
		for (CadastroItem item : mItems) {
			if (item.mId == id) {
				return item;
			}
		}
		
		throw new RuntimeException("Id do cadastro não encontrado.");
	}
}
