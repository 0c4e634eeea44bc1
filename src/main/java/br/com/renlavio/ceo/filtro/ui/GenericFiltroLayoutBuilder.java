/*
 * Default filter row that shows the item's description and current value and, when tapped, opens a
 * picker chosen by the bound field's declared type. Date fields get a date picker, lists of enums
 * get a multi-choice enum dialog, and enum fields get a single-choice dialog. Each picker stores
 * its choice through setValor, which calls onUpdateValor to redraw the value text. Tapping a field
 * of any other type does nothing, and no data needs loading.
 */
package br.com.renlavio.ceo.filtro.ui;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import br.com.syrotix.lib.FuturaLibUtils;
import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.filtro.model.Filtro;
import br.com.renlavio.ceo.filtro.model.FiltroItem;
import br.com.renlavio.ceo.ui.DatePicker;

import futura.android.dialog.EnumSelectorDialog;

import java.lang.reflect.ParameterizedType;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class GenericFiltroLayoutBuilder extends FiltroLayoutBuilder {

	public GenericFiltroLayoutBuilder(Activity activity, Filtro filtro, FiltroItem filtroItem) {
		super(activity, filtro, filtroItem);
	}
	
	@Override
	public void onLoadFiltro() throws Exception {
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.filtro_layout_generic;
	}
	
	@Override
	public void onViewCreated(View view) {
		TextView tvDescricao = view.findViewById(R.id.GenericFiltroLayout_tvDescricao);
		tvDescricao.setText(getDescricao());
		
		// The click listener is on the whole row, not just the value text.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openValueSelection();
			}
		});
	}
	
	public void openValueSelection() {
		// The declared field type decides the picker, so a null current value still opens the
		// right dialog.
		Class<?> type = getFiltroField().getType();

		if (FuturaLibUtils.isAssignableFrom(type, Date.class)) {
			openDateSelection();
		}
		else if (FuturaLibUtils.isAssignableFrom(type, List.class)) {
			openListSelection();
		}
		else if (FuturaLibUtils.isAssignableFrom(type, Enum.class)) {
			openEnumSelection();
		}
	}
	
	private void openDateSelection() {
		Date date = (Date)getValor();

		Calendar calendar = Calendar.getInstance();
		// With no current date, the picker starts at today.
		calendar.setTime(date == null ? new Date() : date);

		new DatePicker().show(
				getActivity(),
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH),
				new DatePicker.OnDateSetListener() {
				@Override
				public void onDateSet(Date date) {
					setValor(date);
				}
			});
	}
	
	private void openListSelection() {
		// The element class comes from the generic declaration, for example Status from a
		// List<Status> field. A list whose element type is not an enum opens nothing.
		ParameterizedType listType = (ParameterizedType)getFiltroField().getGenericType();
		Class<?> clazz = (Class<?>)listType.getActualTypeArguments()[0];
		
		if (FuturaLibUtils.isAssignableFrom(clazz, Enum.class)) {
			openEnumListSelection(clazz);
		}
	}
	
	@SuppressWarnings("unchecked")
	private <T extends Enum<T>> void openEnumListSelection(Class<?> clazz) {
		EnumSelectorDialog edialog = new EnumSelectorDialog(
				getActivity(),
				getFiltroItem().getDescricao(),
				getFiltroItem().getEmptyValueText(),
				(Class<T>)clazz);
		
		edialog.setOpcional(isOpcional());
		// The current list is passed as the starting selection; cancelling leaves the value
		// unchanged.
		edialog.openMultiChoiceSelection(
				(List<T>)getValor(),
				new EnumSelectorDialog.OnMultiChoiceSelectionListener() {
					@Override
					public void onItemsSelected(List<? extends Enum> items) {
						setValor(items);
					}

					@Override
					public void onCancel() {
						// nada a fazer
					}
				});
	}

	@SuppressWarnings("unchecked")
	private void openEnumSelection() {
		EnumSelectorDialog edialog = new EnumSelectorDialog(
				getActivity(),
				getFiltroItem().getDescricao(),
				getFiltroItem().getEmptyValueText(),
				(Class<? extends Enum<?>>)getFiltroField().getType());

		edialog.setOpcional(isOpcional());
		// The current enum is passed as the starting selection; cancelling leaves the value
		// unchanged.
		edialog.openSingleChoiceSelection(
				(Enum<?>)getValor(),
				new EnumSelectorDialog.OnSingleChoiceSelectionListener() {

					@Override
					public void onItemSelected(Enum item) {
						setValor(item);
					}

					@Override
					public void onCancel() {
						// nada a fazer
					}
				});
	}
	
	public String getDescricao() {
		return getFiltroItem().getDescricao();
	}
	
	@Override
	public void onUpdateValor() {
		TextView tvValor = getView().findViewById(R.id.GenericFiltroLayout_tvValor);
		
		if (isValorVazio()) {
			tvValor.setText(getFiltroItem().getEmptyValueText());
			return;
		}
		
		Object value = getValorFormatado();
		tvValor.setText(value == null ? "" : value.toString());
	}
}
