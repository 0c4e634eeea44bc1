/*
 * Lists analytic sales records in a RecyclerView grouped by date, with a pinned header showing the
 * current date, its order count and its total. initViews builds the adapter and an
 * ItemHeaderManager (field names data and total_pedido) once, and the controller is then bound and
 * loaded. When a load completes, notifyDataSetChanged refreshes the adapter's records, the title
 * and the filter menu item. The adapter resets the headers, toggles the empty-data view and
 * redraws. Tapping a row opens VendasDetalheFragment with a ConsultaVendasDetalhe built from the
 * row's id, and the subtitle shows the consulta's date period.
 */
package br.com.renlavio.ceo.fragment.vendas;

import android.annotation.SuppressLint;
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

import br.com.syrotix.lib.tipo.TiposComum;
import br.com.renlavio.ceo.R;
import br.com.renlavio.ceo.controller.dados.BaseConsultaController;
import br.com.renlavio.ceo.controller.dados.vendas.VendasAnaliticoConsultaController;
import br.com.renlavio.ceo.filtro.model.Filtro;
import br.com.renlavio.ceo.geral.ConsultaViewUtils;
import br.com.renlavio.ceo.geral.ViewUtils;
import br.com.renlavio.ceo.lib.geral.ConsultaUtils;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.dados.vendas.ConsultaVendasAnalitico;
import br.com.renlavio.ceo.lib.model.consulta.dados.vendas.ConsultaVendasDetalhe;
import br.com.renlavio.ceo.ui.ItemHeaderManager;

public class VendasAnaliticoFragment extends VendasBaseFragment
{
	/**
	 * Created once per fragment, so a consulta already set on it is kept across later calls to
	 * initController.
	 */
	private final VendasAnaliticoConsultaController mConsultaController = new VendasAnaliticoConsultaController();

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_vendas_analitico, container, false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// initViews runs before the load so that the adapter exists when onLoadCompleted calls
		// updateRegistros.
		initViews();
		initController();
		loadConsulta();
	}

	@Override
	public BaseConsultaController getConsultaController()
	{
		return mConsultaController;
	}

	/*
	 * Inicializa os elementos da tela
	 */
	private void initViews()
	{
		// Without a view, no adapter is created, and updateRegistros later finds none and does
		// nothing.
		if (getView() == null) return;

		/*
		Cria o lista de vendas por data
		*/
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

		// The listener callbacks look up the pinned header view on each call and skip the work
		// when the fragment's view is gone.
		final ItemHeaderManager itemHeaderManager = new ItemHeaderManager("data", "total_pedido", layoutManager, new ItemHeaderManager.ItemHeaderListener()
		{
			@Override
			public void onUpdateItemHeader(ItemHeaderManager.ItemHeader pItemHeader)
			{
				if (getView() != null)
					postUpdateHeaderLayout(pItemHeader, getView().findViewById(R.id.VendasAnaliticoFrag_lyHeader));
			}

			@Override
			public void onEmptyData()
			{
				if (getView() != null)
					getView().findViewById(R.id.VendasAnaliticoFrag_lyHeader).setVisibility(View.GONE);
			}
		});

		// The adapter is attached before any data loads. getItemCount returns zero for a null
		// record list until then.
		RecyclerView recyclerView = getView().findViewById(R.id.VendasAnaliticoFrag_rvItens);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(new RegistrosAdapter(itemHeaderManager));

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
				// Every scroll event recomputes the pinned header from the current records.
				itemHeaderManager.updateItemHeader(getRegistros());
				super.onScrolled(recyclerView, dx, dy);
			}
		});
	}

	/**
	 * Inicializa as configurações do controller
	 */
	private void initController()
	{
		// The cast requires the fragment's consulta to be a ConsultaVendasAnalitico.
		if (mConsultaController.getConsulta() == null)
			mConsultaController.setConsulta((ConsultaVendasAnalitico)getConsulta());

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
				// Records, title and menu are refreshed before the progress indicator is hidden.
				notifyDataSetChanged();
				setProgressVisible(false);
			}

			@Override
			public void onError(Exception pException)
			{
				setProgressVisible(false);
				// Errors can arrive after detachment, when no Activity is available for the Toast.
				if (getActivity() != null)
					Toast.makeText(getActivity(), pException.getMessage(), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onAbrirFiltro(Filtro pFiltro)
			{
				// Filter events are forwarded with this fragment as the source, and are ignored
				// without a listener.
				if (getListener() != null)
					getListener().onAbrirFiltros(VendasAnaliticoFragment.this, pFiltro);
			}

			@Override
			public void onUpdateFiltro(Filtro pFiltro)
			{
				if (getListener() != null)
					getListener().onUpdateFiltros(VendasAnaliticoFragment.this, pFiltro);
			}
		});
	}

	/**
	 * Carrega a consulta de vendas analíticas
	 */
	private void loadConsulta()
	{
		// Passes the fragment's consulta to the inherited loadConsulta overload.
		loadConsulta(getConsulta());
	}


	/*
	 * Notificações do controller
	 */

	private void notifyDataSetChanged()
	{
		// Refreshes the list first, then the inherited title and the filter menu item.
		updateRegistros();
		updateTitle();
		updateFiltrosMenuItem();
	}

	private void updateRegistros()
	{
		if (getView() != null)
		{
			RecyclerView recyclerView = getView().findViewById(R.id.VendasAnaliticoFrag_rvItens);
			RegistrosAdapter adapter = (RegistrosAdapter)recyclerView.getAdapter();

			// The adapter is null when initViews returned early for lack of a view.
			if (adapter != null)
				adapter.updateRegistros();
		}
	}

	/*
	PROVIDERS
	 */
	@Override
	public String getSubTitle()
	{
		// The subtitle is the consulta's date range as produced by ConsultaUtils.getPeriodoStr.
		return getPeriodo();
	}

	/**
	 * Retorna o período a ser utilizado na consulta
	 *
	 * @return Retorna o período a ser utilizado na consulta
	 */
	private String getPeriodo()
	{
		// Casts without checking, so the consulta must be a ConsultaVendasAnalitico.
		ConsultaVendasAnalitico c = (ConsultaVendasAnalitico)getConsulta();
		return ConsultaUtils.getPeriodoStr(c.getDataIni(), c.getDataFim());
	}

	/*
	PRIVATES
	 */

	/**
	 * Retorna a lista de registros de vendas analíticas
	 *
	 * @return Retorna a lista de registros de vendas analíticas
	 */
	private ConsultaResult.Registros getRegistros()
	{
		return mConsultaController.getRegistros();
	}

	/**
	 * Atualiza o layout do cabeçalho
	 */
	private void postUpdateHeaderLayout(final ItemHeaderManager.ItemHeader pItemHeader, final View pHeader)
	{
		new Handler().post(new Runnable()
		{
			@Override
			public void run()
			{
				// Runs later on the Handler's looper, after the scroll callback that posted it.
				updateHeaderLayout(pItemHeader, pHeader);
			}
		});
	}

	/**
	 * Atualiza o layout do cabeçalho
	 */
	private void updateHeaderLayout(ItemHeaderManager.ItemHeader pItemHeader, View pHeader)
	{
		/*
		Atualiza a data do cabeçalho
		*/
		((TextView)pHeader.findViewById(R.id.VendasAnaliticoItemHeader_tvData)).setText(ConsultaViewUtils.formatDate(pItemHeader.getRegistro(), "data"));

		/*
		Atualiza a quantidade de pedidos
		*/
		((TextView)pHeader.findViewById(R.id.VendasAnaliticoItemHeader_tvQtdPedidos)).setText(pItemHeader.getCount() + " pedidos");

		/*
		Atualiza o total de pedidos
		*/
		((TextView)pHeader.findViewById(R.id.VendasAnaliticoItemHeader_tvTotalPedidos)).setText("R$ " + ConsultaViewUtils.formatFloat(pItemHeader.getTotal()));

		// Shown after its texts are set, because onEmptyData may have hidden it. A header with
		// count 3 reads "3 pedidos".
		pHeader.setVisibility(View.VISIBLE);
	}

	/**
	 * Atualiza o texto com conteudo vazio, na listagem
	 */
	private void setEmptyDataView(Boolean pVisible)
	{
		// Does nothing once the view is destroyed.
		if (getView() != null)
		{
			if (pVisible)
				getView().findViewById(R.id.analitivo_empty_data).setVisibility(View.VISIBLE);
			else
				getView().findViewById(R.id.analitivo_empty_data).setVisibility(View.GONE);
		}

	}

	/**
	 * Monta  argumentos para passar para o fragmento de detalhe de vendas
	 *
	 * @param pRegistro - Registro usado para construção do argumento
	 *
	 * @return Retorna Bundle
	 */
	private Bundle buildFragArgs(ConsultaResult.Registro pRegistro)
	{
		// Stored under the key "consulta". The cast requires the row's id to be held as an
		// Integer.
		Bundle args = new Bundle();
		args.putSerializable("consulta", new ConsultaVendasDetalhe((Integer)pRegistro.get("id")));
		return args;
	}

	@Override
	public boolean shouldCreateFiltrosMenu()
	{
		// Unlike the subgroup detail screen, this screen builds the filter menu.
		return true;
	}

	/*
	CLASSES
	 */

	/**
	 * Classe de ViewHolder para os registros de vendas analíticas
	 */
	private static class RegistrosViewHolder extends RecyclerView.ViewHolder
	{
		private RegistrosViewHolder(View itemView)
		{
			super(itemView);
		}
	}

	/**
	 * Classe de adapter para os registros de vendas analíticas
	 */
	private class RegistrosAdapter extends RecyclerView.Adapter<RegistrosViewHolder>
	{
		/**
		 * Shared with the scroll listener in initViews, so both work on the same header state.
		 */
		private final ItemHeaderManager mItemHeaderManager;

		private RegistrosAdapter(final ItemHeaderManager pItemHeaderManager)
		{
			mItemHeaderManager = pItemHeaderManager;
		}

		@NonNull
		@Override
		public RegistrosViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
		{
			// Depends on getActivity, so rows can only be created while the fragment is attached.
			LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View itemView = inflater.inflate(R.layout.vendas_analitico_item, parent, false);

			RegistrosViewHolder viewHolder = new RegistrosViewHolder(itemView);

			return viewHolder;
		}

		@SuppressWarnings("JavaDoc")
		@SuppressLint("SetTextI18n")
		@Override
		public void onBindViewHolder(@NonNull RegistrosViewHolder holder, int position)
		{
			final ConsultaResult.Registro registro = getRegistros().get(position);
			View itemView = holder.itemView;

			/*
			Carrega o cabeçalho, caso esteja disponível para o item
			*/
			ItemHeaderManager.ItemHeader itemHeader = mItemHeaderManager.getItemHeader(getRegistros(), registro);
			View headerLayout = itemView.findViewById(R.id.VendasAnaliticoItem_lyHeader);

			// The inline header appears only on the row that is the header's own registro
			// (reference equality). Other rows of the same date hide it.
			if (itemHeader != null && itemHeader.getRegistro() == registro)
			{
				updateHeaderLayout(itemHeader, headerLayout);
				headerLayout.setVisibility(View.VISIBLE);
			}
			else
				headerLayout.setVisibility(View.GONE);

			/*
			Informações do item
			*/

			ConsultaViewUtils.createRegistroViewBinder(registro, itemView)
							 .updateTextView("nro_pedido", R.id.VendasAnaliticoItem_tvNroPedido, new ConsultaViewUtils.FormatSettings("#%s", null))
							 .updateTextView("total_pedido", R.id.VendasAnaliticoItem_tvTotal, new ConsultaViewUtils.FormatSettings("R$ %s", ConsultaViewUtils.Format.FLOAT))
							 .updateTextView("cliente_fantasia", R.id.VendasAnaliticoItem_tvClienteFantasia)
							 .updateTextView("empresa_fantasia", R.id.VendasAnaliticoItem_tvEmpresaFantasia)
							 .updateTextView("empresa_id", R.id.VendasAnaliticoItem_tvEmpresaId, new ConsultaViewUtils.FormatSettings("#%s", null))
							 .updateTextView("vendedor_fantasia", R.id.VendasAnaliticoItem_tvVendedorFantasia)
							 .updateTextViewWithEnum("status", R.id.VendasAnaliticoItem_tvStatus, TiposComum.PedidoStatus.class);

			/*
			Evento de click no item, para abrir o detalhe do pedido
			*/
			itemView.findViewById(R.id.VendasAnaliticoItem_lyContent).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// registro is captured at bind time, so each click opens the order that was
					// bound to that row. The detail fragment gets this fragment as its parent and
					// is shown through the inherited setFragment.
					VendasDetalheFragment fragment = new VendasDetalheFragment();
					fragment.setParent(VendasAnaliticoFragment.this);
					fragment.setArguments(buildFragArgs(registro));
					setFragment(fragment);
				}
			});

			setStatusColor(itemView.findViewById(R.id.VendasAnaliticoItem_viewStatusColor), registro);
		}

		/**
		 * Atualiza a coloração do view de status
		 * @param pViewStatus - View de status do pedido
		 * @param pRegistro - Registro do pedido
		 */
		private void setStatusColor(View pViewStatus, ConsultaResult.Registro pRegistro)
		{
			// ABERTO is passed to getEnum as the default status.
			TiposComum.PedidoStatus status = ConsultaUtils.getEnum(pRegistro, "status", TiposComum.PedidoStatus.class, TiposComum.PedidoStatus.ABERTO);

			int color;
			switch (status)
			{
				case DIGITACAO:
					color = R.color.pedidoStatusDigitacao;
					break;
				case ABERTO:
					color = R.color.pedidoStatusAberto;
					break;
				case FATURADO:
					color = R.color.pedidoStatusFaturado;
					break;
				case CANCELADO:
					color = R.color.pedidoStatusCancelado;
					break;
				case BAIXADO:
					color = R.color.pedidoStatusBaixado;
					break;
				// Any status not listed above uses the ABERTO colour.
				default:
					color = R.color.pedidoStatusAberto;
					break;
			}

			ViewUtils.setViewBackgroundColor(pViewStatus, color);
		}

		/*
		PROVIDERS
		 */
		@Override
		public int getItemCount()
		{
			// A null record list is reported as zero rows.
			return getRegistros() != null ? getRegistros().size() : 0;
		}

		/*
		PUBLICS
		 */
		/**
		 * Atualiza a lista de registros
		 */
		public void updateRegistros()
		{
			// Clears old headers before recomputing them from the newly loaded records.
			mItemHeaderManager.clearItems();
			mItemHeaderManager.updateItemHeader(getRegistros());

			// Shows the empty-data view only when there are no rows.
			setEmptyDataView(getItemCount() == 0);
			// Inside this inner class the unqualified call resolves to the adapter's own
			// notifyDataSetChanged, not the fragment's private method.
			notifyDataSetChanged();
		}
	}
}
