/*
 * Binds one filter item to one field of the filter's query object, found by reflection as the
 * field whose FiltroCampo annotation key equals the item's key. The constructor finds that field
 * once and throws if the key is empty or has no match. getValor and setValor read and write that
 * field directly on the query, and each write or formatted-text change calls onUpdateValor so
 * subclasses can redraw. onCreateView inflates the subclass layout, then runs onViewCreated and
 * onUpdateValor in that order. Activity launches go through a Listener that the host supplies.
 */
package br.com.renlavio.ceo.filtro.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.renlavio.ceo.filtro.model.Filtro;
import br.com.renlavio.ceo.filtro.model.FiltroItem;
import br.com.renlavio.ceo.lib.CeoLibUtils;
import br.com.renlavio.ceo.lib.model.FiltroCampo;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaBase;

import com.google.common.base.Strings;

import futura.android.util.br.Formatadores;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class FiltroLayoutBuilder {
	
	public interface Listener {
		void onStartActivityForResult(Intent intent);
	}
	
	private final Activity mActivity;

	private final Filtro mFiltro;
	private final FiltroItem mFiltroItem;
	private final ConsultaBase mConsulta;
	
	private final Field mFiltroField;
	
	private Listener mListener;
	
	private View mView;
	
	public FiltroLayoutBuilder(Activity activity, Filtro filtro, FiltroItem filtroItem) {
		super();
		mActivity = activity;
		mFiltro = filtro;
		mFiltroItem = filtroItem;
		// The query reference is taken once here, so every later read and write acts on this same
		// instance.
		mConsulta = filtro.getConsulta();
		// This must come after mFiltroItem and mConsulta are assigned, because the lookup reads
		// both.
		mFiltroField = findFiltroField();
	}
	
	public Context getActivity() {
		return mActivity;
	}
	
	public Filtro getFiltro() {
		return mFiltro;
	}

	public FiltroItem getFiltroItem() {
		return mFiltroItem;
	}

	public ConsultaBase getConsulta() {
		return mConsulta;
	}
	
	public Field getFiltroField() {
		return mFiltroField;
	}
	
	/**
	 * Checks the fields returned by CeoLibUtils.getAllFields for the query's runtime class and
	 * returns the first with a matching FiltroCampo key. For example, item key "situacao" binds to
	 * the field annotated with key "situacao".
	 */
	private Field findFiltroField() {
		String filtroKey = mFiltroItem.getKey();
		
		if (Strings.isNullOrEmpty(filtroKey)) {
			throw new RuntimeException("Chave do filtro não informada.");
		}
		
		for (Field field : CeoLibUtils.getAllFields(new ArrayList<Field>(), mConsulta.getClass())) {
			if (field.isAnnotationPresent(FiltroCampo.class)) {
				if (field.getAnnotation(FiltroCampo.class).key().equals(filtroKey)) {
					return field;
				}
			}
		}
		
		throw new RuntimeException(String.format("Chave do filtro não encontrada: %s", filtroKey));
	}
	
	public void setListener(Listener listener) {
		mListener = listener;
	}
	
	public Object getValor() {
		try {
			// setAccessible is called so private fields of the query can be read.
			mFiltroField.setAccessible(true);
			return mFiltroField.get(mConsulta);
		}
		catch (IllegalAccessException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	public void setValor(Object valor) {
		try {
			mFiltroField.setAccessible(true);
			mFiltroField.set(mConsulta, valor);
			// Setting the field alone would not refresh the row, so the subclass hook runs after
			// every write.
			onUpdateValor();
		}
		catch (IllegalAccessException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	public void setValorFormatado(String valorFormatado) {
		mFiltroItem.setValorFormatado(valorFormatado);
		onUpdateValor();
	}
	
	/**
	 * Empty means null, an empty list, Integer 0 or a blank string. For example, "  " and 0 count
	 * as empty, while a Date or an enum value is never empty.
	 */
	public boolean isValorVazio() {
		Object valor = getValor();
		
		if (valor == null) {
			return true;
		}
		
		if (List.class.isInstance(valor)) {
			return ((List<?>)valor).isEmpty();
		}

		if (Integer.class.isInstance(valor)) {
			return (Integer)valor == 0;
		}

		if (String.class.isInstance(valor)) {
			return ((String)valor).trim().isEmpty();
		}
		
		return false;
	}
	
	/**
	 * Stored formatted text wins over the raw value. Otherwise lists are joined, dates go through
	 * Formatadores, and anything else uses toString.
	 */
	public String getValorFormatado() {
		String valorFormatado = mFiltroItem.getValorFormatado();
		
		if (!valorFormatado.isEmpty()) {
			return valorFormatado;
		}
		
		Object valor = getValor();
		
		if (valor == null) {
			return null;
		}
		
		if (List.class.isInstance(valor)) {
			return getValorFormatadoList((List<?>)valor);
		}
		
		if (Date.class.isInstance(valor)) {
			return getValorFormatadoDate((Date)valor);
		}
		
		return valor.toString();
	}
	
	/**
	 * Joins elements with ", ", so [A, B, C] becomes "A, B, C" and an empty list becomes "".
	 */
	private String getValorFormatadoList(List<?> valor) {
		StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < valor.size(); i +=1) {
			if (i > 0) {
				sb.append(", ");
			}
			
			sb.append(valor.get(i).toString());
		}
		
		return sb.toString();
	}
	
	private String getValorFormatadoDate(Date valor) {
		return Formatadores.getInstance().formataData(valor);
	}
	
	public View getView() {
		return mView;
	}
	
	public void startActivityForResult(Intent intent) {
		mListener.onStartActivityForResult(intent);
	}
	
	/**
	 * The key and the optional flag are read from the annotation on the bound field, not from the
	 * filter item.
	 */
	public String getFiltroKey() {
		return getFiltroField().getAnnotation(FiltroCampo.class).key();
	}
	
	public boolean isOpcional() {
		return getFiltroField().getAnnotation(FiltroCampo.class).opcional();
	}
	
	public abstract int getLayoutId();

	/**
	 * The view is inflated without a parent, so the caller must attach the returned view. mView is
	 * set before both hooks so that onUpdateValor can find its widgets.
	 */
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent) {
		mView = layoutInflater.inflate(getLayoutId(), null);
		onViewCreated(mView);
		onUpdateValor();
		return mView;
	}

	/**
	 * The default does nothing; builders that launch activities through startActivityForResult
	 * override this to read the result.
	 */
	public void onActivityResult(Intent data) {
	}
	
	public abstract void onUpdateValor();
	public abstract void onViewCreated(View view);
	/**
	 * Subclasses load any data they need here and may throw.
	 */
	public abstract void onLoadFiltro() throws Exception;
}
