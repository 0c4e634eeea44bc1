/*
 * Shows the detail of one product subgroup as a list of products, with a header pinned above the
 * list showing the current subgroup and its quantity total. When the activity is created, the
 * content is hidden, the controller is given the fragment's consulta and a callback, and loading
 * starts. When loading completes, the callback shows the content and builds the RecyclerView, its
 * adapter and an ItemHeaderManager that is built with the field names subgrupoid and quantidade.
 * Each scroll makes the header manager recompute the header, and it reports back through a
 * listener that posts the header redraw to a Handler.
 */
package br.com.renlavio.ceo.fragment.produtos;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.controller.dados.BaseConsultaController;
import br.com.renlavio.ceo.controller.dados.produtos.ProdutoGrupoDetalheSubgrupoConsultaController;
import br.com.renlavio.ceo.filtro.model.Filtro;
import br.com.renlavio.ceo.geral.ConsultaViewUtils;
import br.com.renlavio.ceo.geral.ViewUtils;
import br.com.renlavio.ceo.lib.geral.ConsultaUtils;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.dados.produtos.ConsultaProdutoGrupoBase;
import br.com.renlavio.ceo.lib.model.consulta.dados.produtos.ConsultaProdutoGrupoSubgruposDetalhe;
import br.com.renlavio.ceo.ui.ItemHeaderManager;

public class ProdutoGrupoDetalheSubgrupoFragment extends ProdutoGrupoBaseFragment
{
	/**
	 * Created once per fragment instance, so initController only assigns the consulta when this
	 * controller has none yet.
	 */
	private final ProdutoGrupoDetalheSubgrupoConsultaController mConsultaController = new ProdutoGrupoDetalheSubgrupoConsultaController();

	/**
	 * @see Fragment#onCreateView(LayoutInflater, ViewGroup, Bundle)
	 */
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_produtos_detalhe_subgrupo, container, false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The order matters: the content is hidden first, and the controller gets its consulta and
		// callback before the load starts, so completion reaches notifyDataSetChanged.
		initViews();
		initController();
		loadConsulta();
	}

	private void loadConsulta()
	{
		// Calls the inherited loadConsulta overload with the consulta returned by getConsulta.
		loadConsulta(getConsulta());
	}

	@Override
	public BaseConsultaController getConsultaController()
	{
		return mConsultaController;
	}

	@Override
	public String getTitle()
	{
		return "DETALHES DO SUBGRUPO";
	}

	@Override
	public String getSubTitle()
	{
		return "";
	}

	private void initViews()
	{
		// Stays hidden until the first completed load calls notifyDataSetChanged.
		setContentVisible(false);
	}

	private void initController()
	{
		// The cast requires getConsulta to hold a ConsultaProdutoGrupoSubgruposDetalhe, or Java
		// throws ClassCastException.
		if (mConsultaController.getConsulta() == null)
			mConsultaController.setConsulta((ConsultaProdutoGrupoSubgruposDetalhe)getConsulta());

		mConsultaController.setCallback(new BaseConsultaController.ConsultaControllerCallback()
		{
			@Override
			public void onLoadStarted()
			{
				setProgressVisible(true);
			}

			@Override
			public void onLoadCompleted()
			{
				// Rebuilds the list before hiding the progress indicator.
				notifyDataSetChanged();
				setProgressVisible(false);
			}

			@Override
			public void onError(Exception pException)
			{
				setProgressVisible(false);
				// The error may arrive after the fragment is detached, when no Activity is
				// available to show a Toast.
				if (getActivity() != null)
					Toast.makeText(getActivity(), pException.getMessage(), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onAbrirFiltro(Filtro pFiltro)
			{
				// Filter requests go to the listener with this fragment as the source, and are
				// dropped when no listener is set.
				if (getListener() != null)
					getListener().onAbrirFiltros(ProdutoGrupoDetalheSubgrupoFragment.this, pFiltro);
			}

			@Override
			public void onUpdateFiltro(Filtro pFiltro)
			{
				if (getListener() != null)
					getListener().onUpdateFiltros(ProdutoGrupoDetalheSubgrupoFragment.this, pFiltro);
			}
		});
	}

	private void updateHeaderLayout(ItemHeaderManager.ItemHeader pItemHeader, View pHeader)
	{
		// Fills the subgroup name from the header's registro. The total below is rounded to a
		// whole number, so 12.6 is shown as "13".
		ConsultaViewUtils.createRegistroViewBinder(pItemHeader.getRegistro(), pHeader)
						 .updateTextView("subgrupo", R.id.SubgrupoDetalheProdutoItemHeader_tvSubgrupo);

		((TextView)pHeader.findViewById(R.id.SubgrupoDetalheProdutoItemHeader_tvTotalQuantidade)).setText(String.valueOf(Math.round(pItemHeader.getTotal())));

		pHeader.setVisibility(View.VISIBLE);
	}

	private void notifyDataSetChanged()
	{
		// Stops when the view is destroyed, because setProdutos dereferences getView without
		// checking it.
		if (getView() == null)
			return;

		setContentVisible(true);

		setProdutos();
	}

	private void postUpdateHeaderLayout(final ItemHeaderManager.ItemHeader pItemHeader, final View pHeader)
	{
		// new Handler() binds to the calling thread's looper, and post defers the redraw until
		// after the current scroll callback returns.
		new Handler().post(new Runnable()
		{
			@Override
			public void run()
			{
				updateHeaderLayout(pItemHeader, pHeader);
			}
		});
	}

	private void setProdutos()
	{
		// Treats a null list the same as an empty one, and both hide the RecyclerView.
		final boolean hasProdutos = mConsultaController.getProdutos() != null && mConsultaController.getProdutos().size() > 0;

		RecyclerView recyclerView = getView().findViewById(R.id.ProdutoDetalheSubgrupoFrag_rvProdutoItens);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

		// Receives the same LayoutManager instance that is set on the RecyclerView below.
		final ItemHeaderManager itemHeaderManager = new ItemHeaderManager("subgrupoid", "quantidade", layoutManager, new ItemHeaderManager.ItemHeaderListener()
		{
			@Override
			public void onUpdateItemHeader(ItemHeaderManager.ItemHeader pItemHeader)
			{
				if (getView() != null)
					postUpdateHeaderLayout(pItemHeader, getView().findViewById(R.id.SubgrupoDetalheProdutoItem_lyHeader));
			}

			@Override
			public void onEmptyData()
			{
				// With no data, the pinned header is hidden instead of keeping a stale subgroup.
				if (getView() != null)
					getView().findViewById(R.id.SubgrupoDetalheProdutoItem_lyHeader).setVisibility(View.GONE);
			}
		});

		if (hasProdutos)
		{
			// Nested scrolling is turned off and focus is withheld. The adapter is only attached
			// when products exist.
			recyclerView.setNestedScrollingEnabled(false);
			recyclerView.setFocusable(false);

			recyclerView.setLayoutManager(layoutManager);
			recyclerView.setAdapter(new RegistrosProdutoAdapter(itemHeaderManager));

			recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
			{
				@Override
				public void onScrollStateChanged(RecyclerView recyclerView, int newState)
				{
					super.onScrollStateChanged(recyclerView, newState);
				}

				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy)
				{
					// Recomputes the header from the full product list on every scroll event.
					itemHeaderManager.updateItemHeader(mConsultaController.getProdutos());
					super.onScrolled(recyclerView, dx, dy);
				}
			});

			recyclerView.setVisibility(View.VISIBLE);
		}
		else
			recyclerView.setVisibility(View.GONE);
	}

	private void setContentVisible(boolean pVisible)
	{
		if (getView() != null)
			getView().findViewById(R.id.ProdutoDetalheSubgrupoFrag_lyContent).setVisibility(pVisible ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean shouldCreateFiltrosMenu()
	{
		return false;
	}

	/**
	 * Holds only itemView; onBindViewHolder looks its views up on each bind.
	 */
	private static class RegistrosProdutoViewHolder extends RecyclerView.ViewHolder
	{
		private RegistrosProdutoViewHolder(View itemView)
		{
			super(itemView);
		}
	}

	private class RegistrosProdutoAdapter extends RecyclerView.Adapter<RegistrosProdutoViewHolder>
	{
		private final ItemHeaderManager mItemHeaderManager;

		public RegistrosProdutoAdapter(final ItemHeaderManager pItemHeaderManager)
		{
			mItemHeaderManager = pItemHeaderManager;
		}

		@NonNull
		@Override
		public RegistrosProdutoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
		{
			// Uses getActivity, so it depends on the fragment being attached while items are
			// created.
			LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View itemView = inflater.inflate(R.layout.subgrupos_detalhe_produto_item, parent, false);

			RegistrosProdutoViewHolder viewHolder = new RegistrosProdutoViewHolder(itemView);

			return viewHolder;
		}

		@Override
		public void onBindViewHolder(@NonNull RegistrosProdutoViewHolder holder, int position)
		{
			final ConsultaResult.Registro registro = mConsultaController.getProdutos().get(position);
			View itemView = holder.itemView;

			// The inline header is shown only on the row that is the header's own registro,
			// compared by reference with ==, so every other row in the group hides it.
			ItemHeaderManager.ItemHeader itemHeader = mItemHeaderManager.getItemHeader(mConsultaController.getProdutos(), registro);
			View headerLayout = itemView.findViewById(R.id.SubgrupoDetalheProdutoItem_lyHeader);

			if (itemHeader != null && itemHeader.getRegistro() == registro)
			{
				updateHeaderLayout(itemHeader, headerLayout);
				headerLayout.setVisibility(View.VISIBLE);
			}
			else
				headerLayout.setVisibility(View.GONE);

			// Each FormatSettings string wraps the formatted value: "R$ %s" prefixes the currency,
			// and "%s%%" appends a literal percent sign.
			ConsultaViewUtils.createRegistroViewBinder(registro, itemView)
							 .updateTextView("idrefcb", R.id.SubgrupoDetalheProdutoItem_tvID)
							 .updateTextView("descricao", R.id.SubgrupoDetalheProdutoItem_tvDescricao)
							 .updateTextView("quantidade", R.id.SubgrupoDetalheProdutoItem_tvTotal)
							 .updateTextView("valor_unitario_medio", R.id.SubgrupoDetalheProdutoItem_tvVlUnitarioMedio, new ConsultaViewUtils.FormatSettings("R$ %s", ConsultaViewUtils.Format.FLOAT))
							 .updateTextView("valor_total", R.id.SubgrupoDetalheProdutoItem_tvVlTotal, new ConsultaViewUtils.FormatSettings("R$ %s", ConsultaViewUtils.Format.FLOAT))
							 .updateTextView("percentual", R.id.SubgrupoDetalheProdutoItem_tvPercentual, new ConsultaViewUtils.FormatSettings("%s%%", ConsultaViewUtils.Format.FLOAT));

			setStatusColor(itemView.findViewById(R.id.SubgrupoDetalheProdutoItem_viewStatusColor), registro);
		}

		private void setStatusColor(View pViewStatus, ConsultaResult.Registro pRegistro)
		{
			// ATIVO is passed to getEnum as the default value for the status field.
			ConsultaProdutoGrupoBase.ProdutoStatus status = ConsultaUtils.getEnum(pRegistro, "status", ConsultaProdutoGrupoBase.ProdutoStatus.class, ConsultaProdutoGrupoBase.ProdutoStatus.ATIVO);

			int color;
			switch (status)
			{
				case ATIVO:
					color = R.color.produtoStatusAtivo;
					break;
				case INATIVO:
					color = R.color.produtoStatusInativo;
					break;
				// Any status other than INATIVO uses the active colour.
				default:
					color = R.color.produtoStatusAtivo;
			}

			ViewUtils.setViewBackgroundColor(pViewStatus, color);
		}

		@Override
		public int getItemCount()
		{
			// A null product list counts as zero items.
			return mConsultaController.getProdutos() != null ? mConsultaController.getProdutos().size() : 0;
		}

		public void updateRegistros()
		{
			// Resets the header manager before recomputing, so no header from earlier data
			// remains.
			mItemHeaderManager.clearItems();
			mItemHeaderManager.updateItemHeader(mConsultaController.getProdutos());
		}
	}
}
