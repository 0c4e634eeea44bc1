package melbeTec.bd.pedido;

import android.database.Cursor;

import br.com.syrotix.genericmodel.R;

import futura.android.basedados.br.BaseDados;
import futura.android.basedados.br.sistema.BaseCadastro;
import futura.android.util.br.FuncoesUteis;

import melbeTec.model.pedido.Pedido;
import melbeTec.model.pedido.PedidoItem;

/**
 * Data access for orders and their items through the shared BaseDados instance; one lazily created
 * instance, not guarded for concurrent first calls.
 */
public class PedidoDB
{
	static protected PedidoDB instance;
	static public PedidoDB getInstance() {
		if (instance == null) instance = new PedidoDB();
		return instance;
	}

	protected PedidoDB()
	{
	}

	//********************************************************************************************
	// SELECT
	//********************************************************************************************
	public void getPedido(Integer pedidoID, Pedido pedido) throws Exception
	{
		// Items are cleared before loading, so a failed or missing header never leaves items of a
		// previously loaded order.
		pedido.LimpaItens();
		// Items are read only when the header loads; otherwise the order stays without items and
		// no exception is raised here.
		if (pedido.LoadDB(pedidoID))
		{
			// Ordering by sequencia keeps items in their saved order.
			Cursor item = BaseDados.getInstance().select("select * from pedido_item where fk_pedido = ? order by sequencia", new String[]{String.valueOf(pedidoID)});
			try
			{
				// The LOADING state is set before items are added and always reset to BROWSING in
				// finally, even if an item fails to load.
				pedido.setState(BaseCadastro.BaseCadastroState.LOADING);
				if (item != null)
				{
					if (item.moveToFirst()) do
					{
						PedidoItem itemPedido = new PedidoItem();
						itemPedido.LoadDB(item);
						pedido.AddItem(itemPedido);
					}
					while (item.moveToNext());
				}
			}
			finally
			{
				pedido.setState(BaseCadastro.BaseCadastroState.BROWSING);
				if (item != null) item.close();
			}
		}
	}

	//********************************************************************************************
	// DELETE
	//********************************************************************************************
	/**
	 * Deleta um pedido e remove os registros da tabela 'change' do pedido e dos seus itens
	 * @param id Código do pedido
	 * @throws Exception
	 */
	public void Delete(Integer id) throws Exception
	{
		BaseDados basedados = BaseDados.getInstance();
		// The order row is deleted first; only if that does not return the error code are the
		// change records removed.
		Integer nRetorno = basedados.delete("pedido", "_id = ?", new String[]{String.valueOf(id)});
		if (nRetorno == basedados.getCodigoErro())
			throw new Exception(FuncoesUteis.formatDoisPontos(R.string.erro_deletar_pedido, basedados.getUltimoErro().Menssage));
		// Change records of the order itself are matched by its own key, while those of its items
		// are matched by the master key, so item rows need not be listed.
		basedados.delete("change", "table_name = ? and pk_value = ?", new String[]{"pedido", String.valueOf(id)});
		basedados.delete("change", "table_name = ? and pk_master_value = ?", new String[]{"pedido_item", String.valueOf(id)});
	}

	/**
	 * Deleta o pedido usando o valor de replicação informado, restaurando o valor
	 * anterior ao final.
	 * @param id
	 * @param dadosReplicados Valor de replicação usado durante a exclusão
	 * @throws Exception
	 */
	public void Delete(Integer id, Boolean dadosReplicados) throws Exception
	{
		BaseDados basedados = BaseDados.getInstance();
		// The current replication flag is kept so it is restored in finally whether Delete
		// succeeds or throws.
		Boolean replicacao = basedados.getReplicacao();
		try
		{
			basedados.setReplicacao(dadosReplicados);
			Delete(id);
		}
		finally
		{
			basedados.setReplicacao(replicacao);
		}
	}

	//********************************************************************************************
	// INSERT AND UPDATE
	//********************************************************************************************
	/**
	 * Salva o pedido e seus itens numa transação, removendo os itens deletados já gravados.
	 * Se algo falhar, desfaz a transação.
	 * @param pedido
	 * @throws Exception
	 */
	public void Save(Pedido pedido) throws Exception
	{
		BaseDados basedados = BaseDados.getInstance();

		try
		{
			basedados.StartTransaction();

			// The item count is stored on the header before it is saved, so it counts only items
			// still in the list, not deleted ones.
			pedido.setControleItens(pedido.getPedidoItens().size());
			pedido.Save();

			for (PedidoItem item : pedido.getPedidoItens())
			{
				// Each item gets the header id after pedido.Save(), so a newly inserted order
				// passes its generated id to its items.
				item.setFk_pedidoInteger(pedido.getId());
				item.Save();
			}

			for (PedidoItem item : pedido.getPedidoItensDeletados())
			{
				// An id of 0 marks an item never written to the database, so there is nothing to
				// delete.
				if (item.getId() != 0)	item.Delete();
			}

			basedados.CommitTransaction();
		}
		catch (Exception e)
		{
			// Any failure rolls back header, items and deletions together, and the original
			// exception is thrown again.
			basedados.RollbackTransaction();
			throw e;
		}
	}
}
