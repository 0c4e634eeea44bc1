/*
 * Saves an order that is being typed, both its header and its items, to a JSON file in the app's
 * files directory so it can be restored after the app stops, with a second, separate file for
 * barcode-reader entry. Edits reach the store as operations queued to one of two process-wide
 * background threads, which apply them to an in-memory copy and write the file whenever the queue
 * is empty. Each thread serves one CatalogoWTF owner at a time: init or initBarcode begins a
 * session, Pedido and PedidoItem change listeners enqueue header and item operations, and
 * finishSession drains the queue and saves. Restoring reads both files, keeps the newer valid one,
 * repairs item sequences and rebuilds the Pedido and its items from it.
 */
package melbeTec.geral;

import android.util.Log;

import br.com.syrotix.barcodereader.parcelable.BarcodeReaderProdutoParcelable;
import br.com.syrotix.genericmodel.R;
import br.com.syrotix.lib.tipo.TiposComum;
import br.com.syrotix.lib.tipo.TiposPedido;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import futura.android.application.br.ApplicationContext;
import futura.android.application.br.ExceptionRes;
import futura.android.basedados.br.sistema.BaseCadastro;
import futura.android.util.br.FuncoesUteis;

import melbeTec.bd.pedido.PedidoDB;
import melbeTec.model.pedido.Pedido;
import melbeTec.model.pedido.PedidoItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CatalogoWTF extends WorkThreadFile {
    /**
     * Both files live under the app's files directory (see getPath). save also uses each name with
     * the _tmp1 and _tmp2 suffixes for its temporary and backup copies.
     */
    private static final String FILE_NAME = "catalogo_digitacao.json";
    private static final String FILE_NAME_BARCODE = "catalogo_digitacao_barcode.json";

    /**
     * Pedido field names whose change notifications enqueue a full header PedidoOperation. A
     * change to a field not listed here reaches the file only when some listed field changes
     * later.
     */
    private static final String[] CAMPOS_PEDIDO = new String[]{"_id", "fk_empresa", "fk_cliente", "fk_tipo_pedido", "fk_transportadora", "fk_vendedor", "fk_vendedor_externo", "fk_usuario_ped", "fk_tabela_preco", "fk_fatura_prazo", "seu_nro_pedido", "contato", "observacao", "data_emissao", "data_previsao", "frete_por_conta", "finalidade_nfe"};
    /**
     * PedidoItem field names whose change notifications enqueue an UPDATE for that item. Automatic
     * calculations enqueue an UPDATE whatever field they touch (see addItem).
     */
    private static final String[] CAMPOS_ITEM = new String[]{"_id", "fk_produto", "fk_codigo_barra", "fk_tabela_preco", "sequencia", "quantidade"};

    /**
     * Created lazily by getThread and shared by every CatalogoWTF instance in the process. The
     * thread's owner decides which instance's operations are accepted, not these fields.
     */
    private static WorkThread sWorkThread = null;
    private static WorkThread sWorkThreadBarcode = null;
    /**
     * Chooses which of the two threads and files this instance writes to.
     */
    private final boolean mBarcode;
    /**
     * True while init restores from file. It keeps the addItem, removeItem and updateItem paths
     * from enqueuing operations for items being rebuilt, because load supplies those operations
     * itself.
     */
    private boolean mRestoring;
    /**
     * Set by load when a barcode snapshot existed. After a regular restore, init then resets the
     * barcode thread and deletes its files.
     */
    private boolean mClearBarcodeAfterInit;

    public CatalogoWTF() {
        this(false);
    }
    public CatalogoWTF(boolean barcode) {
        super();
        mBarcode = barcode;
        mRestoring = false;
        mClearBarcodeAfterInit = false;
    }

    /**
     * Runs inside beginSession while the thread's execution lock is held. Whatever it enqueues is
     * applied and saved before beginSession returns, and if it throws, the session is abandoned.
     */
    private interface SessionInitializer {
        void initialize() throws Exception;
    }

    private WorkThread getWorkThread() {
        return getThread(mBarcode);
    }

    @Override
    public void init(final Pedido pPedido, final boolean pLoadFromFile) throws Exception {
        final WorkThread workThread = getWorkThread();

        mRestoring = pLoadFromFile;
        mClearBarcodeAfterInit = false;
        try {
            workThread.beginSession(this, new SessionInitializer() {
                @Override
                public void initialize() throws Exception {
                    if (pLoadFromFile) {
                        final ArrayList<BaseOperation> list = load(pPedido);
                        workThread.addOperationList(list, CatalogoWTF.this);
                    }
                }
            });
        } finally {
            mRestoring = false;
        }

        // Attached only after the restore, so the setters called by load do not each enqueue a
        // header snapshot; load appends a single PedidoOperation instead.
        setFieldOnChange(pPedido);
        // A barcode snapshot existed and was weighed against the regular one in load. The order
        // now lives in the regular session, which beginSession has saved, so the barcode thread is
        // reset to keep it from being restored again. The barcode instance skips this, since it
        // would wipe its own session.
        if (!mBarcode && mClearBarcodeAfterInit) {
            getThread(true).limparPedidoEmDigitacao();
        }
    }

    /**
     * Starts a session seeded from an existing Pedido rather than from file. Every item gets an
     * ADD with its current values and the header gets a PedidoOperation, and all of them are
     * written before return. Checked exceptions from beginSession are wrapped in a
     * RuntimeException.
     */
    public void initBarcode(final Pedido pPedido) {
        try {
            getWorkThread().beginSession(this, new SessionInitializer() {
                @Override
                public void initialize() {
                    loadItens(pPedido.getPedidoItens());
                    updatePedido(pPedido);
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Resets this thread's memory and deletes its files but keeps the session running for this
     * instance, unlike limparPedidoEmDigitacao, which also stops it.
     */
    public void clearMemoryOnlyPublic() {
        final WorkThread workThread = getWorkThread();
        if (workThread != null) {
            workThread.clearMemoryOnlyInternal(this);
        }
    }

    /**
     * Writes out pending operations and releases the thread. A call from an instance that is not
     * the current owner does nothing.
     */
    public void finishSession() throws Exception {
        getWorkThread().finishSession(this);
    }

    /**
     * Queues one full-property ADD per item in list order. initBarcode calls it from its
     * initializer, where this instance already owns the session, so none of them are dropped.
     */
    private void loadItens(ArrayList<PedidoItem> pItens) {
        for (int i = 0; i < pItens.size(); i++) {
            getWorkThread().addOperation(createItemPropertyOperation(pItens.get(i), ItemOperationType.ADD), this);
        }
    }

    /**
     * Carries only the sequence, barcode id, value and quantity, so id and product stay 0. The
     * item therefore matches others by its sequence when that is positive, and on reload it counts
     * as valid only with a positive barcode id and quantity.
     */
    private Item parcelableToItem(BarcodeReaderProdutoParcelable pBarcode) {
        Item item = new Item();

        item.setSequencia(pBarcode.getSequencia());
        item.setCodBarra(pBarcode.getIdCodBarra());
        item.setValor(pBarcode.getValor());
        item.setQuantidade(pBarcode.getQuantidade());

        return item;
    }

    /**
     * Barcode edits go straight to the thread. ADD and UPDATE both replace any equal item in the
     * thread's list (see executeOperation).
     */
    public void addBarcodeItem(BarcodeReaderProdutoParcelable pBarcode) {
        getWorkThread().addOperation(new ItemOperation(ItemOperationType.ADD, parcelableToItem(pBarcode)), this);
    }

    public void removeBarcodeItem(BarcodeReaderProdutoParcelable pBarcode) {
        getWorkThread().addOperation(new ItemOperation(ItemOperationType.REMOVE, parcelableToItem(pBarcode)), this);
    }

    public void updateBarcodeItem(BarcodeReaderProdutoParcelable pBarcode) {
        getWorkThread().addOperation(new ItemOperation(ItemOperationType.UPDATE, parcelableToItem(pBarcode)), this);
    }

    /**
     * Reads both files, picks the newer valid snapshot and copies it into pPedido. It returns one
     * ADD per item that loaded plus a final PedidoOperation for init to queue. It throws
     * item_pedido_nao_encontrado when neither file holds a valid order or when no item could be
     * loaded.
     */
    public ArrayList<BaseOperation> load(Pedido pPedido) throws Exception {
        try {
            final ArrayList<BaseOperation> listOperation = new ArrayList<>();
            final MeuPedido meuPedido;
            final PedidoSnapshot fileSnapshot;
            final PedidoSnapshot barcodeSnapshot;
            try {
                fileSnapshot = getThread(false).loadValidSnapshot();
                barcodeSnapshot = getThread(true).loadValidSnapshot();
                // Either snapshot is null when its file is missing, unreadable or has no valid
                // items (see loadValidSnapshot).
                final PedidoSnapshot selectedSnapshot = selectSnapshot(fileSnapshot, barcodeSnapshot);
                if (selectedSnapshot == null) {
                    throw new ExceptionRes(R.string.item_pedido_nao_encontrado);
                }

                meuPedido = selectedSnapshot.getPedido();
                // Set even when the regular snapshot wins, so init discards the barcode file in
                // both cases.
                mClearBarcodeAfterInit = barcodeSnapshot != null;
                // Sorted by sequence so items are rebuilt in typing order. The thread's list moves
                // an item to its end on every ADD or UPDATE, so the file order alone is not the
                // sequence order.
                sortItensList(meuPedido);

                // Id 0 marks an order never stored in the database. Otherwise the stored order is
                // read first, and the file values copied below override its header.
                if (meuPedido.getId() == 0) {
                    //Novo
                    pPedido.Novo();
                } else {
                    //Localizar no banco de dados
                    PedidoDB.getInstance().getPedido(meuPedido.getId(), pPedido);
                }


                // The LOADING state is held for the whole copy and set back to BROWSING in
                // finally, even when loading fails.
                pPedido.setState(BaseCadastro.BaseCadastroState.LOADING);
                try {
                    pPedido.setEmpresaInteger(meuPedido.getEmpresa());
                    pPedido.setCadastroInteger(meuPedido.getCadastro());
                    pPedido.setTipoPedidoInteger(meuPedido.getTipoPedido());
                    pPedido.setTransportadoraInteger(meuPedido.getTransportadora());
                    pPedido.setVendedorInteger(meuPedido.getVendedor());
                    pPedido.setVendedorExternoInteger(meuPedido.getVendedorExterno());
                    pPedido.setSysUsuarioInteger(meuPedido.getUsuario());
                    pPedido.setTabelaPrecoInteger(meuPedido.getTabelaPreco());
                    pPedido.setFaturaPrazoInteger(meuPedido.getFaturaPrazo());
                    pPedido.setSeuNroPedido(meuPedido.getSeuNroPedido());
                    pPedido.setContato(meuPedido.getContato());
                    pPedido.setObservacao(meuPedido.getObservacao());
                    pPedido.setDataEmissao(meuPedido.getDataEmissao());
                    pPedido.setDataPrevisao(meuPedido.getDataPrevisao());
                    pPedido.setFretePorConta(meuPedido.getFrete());
                    pPedido.setFinalidadeNFE(meuPedido.getFinalidadeNfe());

                    pPedido.setStatus(meuPedido.getStatus());

                    // Quantity validation is switched off while items are rebuilt, so stored
                    // quantities are taken as they are. It is then set back to its earlier value,
                    // even on failure.
                    boolean bValidarQuantidade = pPedido.isValidarQuantidade();
                    pPedido.setValidarQuantidade(false);
                    try {
                        loadItens(pPedido, meuPedido, listOperation);
                    } finally {
                        pPedido.setValidarQuantidade(bValidarQuantidade);
                    }
                    // Runs the order's calculation once, after all items are in place.
                    pPedido.executeCalculo(false);
                } finally {
                    pPedido.setState(BaseCadastro.BaseCadastroState.BROWSING);
                }

                //O pedido entra por último na lista de operações
                PedidoOperation pedidoOperation = new PedidoOperation(meuPedido);
                listOperation.add(pedidoOperation);

                return listOperation;
            } catch(Exception e) {
                // Logged here, then passed on unchanged.
                Log.e("CatalogoWTF", "load", e);
                throw e;
            }
        } catch (Throwable e) {
            // rethrow lets any Throwable, an Error included, leave the method as it is, without
            // being wrapped.
            throw rethrow(e);
        }
    }

    /**
     * Prefers the snapshot whose file was modified later, and a tie goes to the regular file.
     * Example: regular at 1000 ms and barcode at 2000 ms picks the barcode snapshot, while both at
     * 1500 ms picks the regular one.
     */
    private static PedidoSnapshot selectSnapshot(final PedidoSnapshot pFileSnapshot, final PedidoSnapshot pBarcodeSnapshot) {
        if (pFileSnapshot == null) {
            return pBarcodeSnapshot;
        }
        if (pBarcodeSnapshot == null) {
            return pFileSnapshot;
        }
        return pBarcodeSnapshot.getLastModified() > pFileSnapshot.getLastModified() ? pBarcodeSnapshot : pFileSnapshot;
    }

    /**
     * Drops invalid items and gives each item whose sequence is not positive, or is already taken,
     * a new one above the highest valid sequence. Example: sequences 2, 0, 2, 5 become 2, 6, 7, 5,
     * because the maximum is 5, the 0 gets 6 and the second 2 gets 7.
     */
    private static void normalizeItens(MeuPedido pMeuPedido) {
        // The first pass takes the maximum over valid items only, and each new number goes above
        // it, so a new number never collides with a kept one.
        int maxSequencia = 0;
        for (int i = 0; i < pMeuPedido.mItens.size(); i++) {
            final Item item = pMeuPedido.mItens.get(i);
            if (!item.isValid()) {
                continue;
            }
            if (item.getSequencia() > maxSequencia) {
                maxSequencia = item.getSequencia();
            }
        }

        final ArrayList<Item> itensValidos = new ArrayList<>();
        for (int i = 0; i < pMeuPedido.mItens.size(); i++) {
            final Item item = pMeuPedido.mItens.get(i);
            if (!item.isValid()) {
                continue;
            }
            if (item.getSequencia() <= 0 || containsSequencia(itensValidos, item.getSequencia())) {
                maxSequencia++;
                item.setSequencia(maxSequencia);
            }
            itensValidos.add(item);
        }

        // Cleared and refilled in place because mItens is final.
        pMeuPedido.mItens.clear();
        pMeuPedido.mItens.addAll(itensValidos);
    }

    /**
     * Linear scan over the items kept so far. The first item with a given sequence keeps it, and
     * later ones are renumbered.
     */
    private static boolean containsSequencia(final ArrayList<Item> pItensValidos, final int pSequencia) {
        for (int i = 0; i < pItensValidos.size(); i++) {
            if (pItensValidos.get(i).getSequencia() == pSequencia) {
                return true;
            }
        }
        return false;
    }

    /**
     * Orders items by ascending sequence. normalizeItens has already made the sequences unique, so
     * ties do not occur here.
     */
    private static void sortItensList(MeuPedido pMeuPedido) {
        Collections.sort(pMeuPedido.mItens, new Comparator<Item>() {
            @Override
            public int compare(Item o1, Item o2) {
                if (o1.getSequencia() > o2.getSequencia()) {
                    return 1;
                } else if (o1.getSequencia() < o2.getSequencia()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
    }

    /**
     * Makes pPedido's items match the file. Items whose id the file lacks are removed, then each
     * file item is updated or added. An item that fails to load is logged and skipped instead of
     * aborting the restore, but if none load, the whole restore fails.
     */
    private static void loadItens(Pedido pPedido, MeuPedido pMeuPedido, ArrayList<BaseOperation> pListOperation) throws Exception {
        final ArrayList<PedidoItem> itensPedido = pPedido.getPedidoItens();
        final ArrayList<Item> itensFile = pMeuPedido.mItens;

        //Remove itens não usados
        for (int i1 = itensPedido.size() - 1; i1 >= 0; i1--) {
            // The loop runs from the end, so a removal that shrinks this list does not shift items
            // still to be visited. A Pedido item is kept only if some file item has the same id.
            final PedidoItem itemPedido = itensPedido.get(i1);

            boolean found = false;
            for (int i2 = 0; i2 < itensFile.size(); i2++) {
                Item itemFileJson = itensFile.get(i2);
                if (itemPedido.getId().intValue() == itemFileJson.getId()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                pPedido.RemoveItem(itemPedido);
            }
        }

        for (int i1 = 0; i1 < itensFile.size(); i1++) {
            final Item item = itensFile.get(i1);

            try {
                loadItem(pPedido, itensPedido, item);
                // An ADD is recorded only after loadItem succeeds, so the thread never receives an
                // item that did not make it onto the order.
                pListOperation.add(new ItemOperation(ItemOperationType.ADD, item));
            } catch(Exception e) {
                Log.e("CatalogoWTF",
                        "loadItem" +
                            ", sequencia=" + item.getSequencia() +
                            ", produto=" + item.getProduto() +
                            ", codigoBarra=" + item.getCodBarra(),
                        e);
            }
        }
        // At this point the list holds only item ADDs, because load appends the PedidoOperation
        // afterwards, so an empty list means no file item loaded.
        if(pListOperation.isEmpty()) {
            throw new ExceptionRes(R.string.item_pedido_nao_encontrado);
        }
    }

    /**
     * Updates the Pedido item that has the file item's id, or creates and adds a new one when that
     * id is 0. It throws when the id is not found on the order, when no product results, or when
     * the new item does not end up in the order's list.
     */
    private static void loadItem(
            Pedido pPedido,
            ArrayList<PedidoItem> pItensPedido,
            final Item pItem
    ) throws Exception {
        boolean novo;
        PedidoItem pedidoItem = null;

        if(pItem.getId() != 0) {
            novo = false;
            for (int i2 = 0; i2 < pItensPedido.size(); i2++) {
                if (pItensPedido.get(i2).getId().intValue() == pItem.getId()) {
                    pedidoItem = pItensPedido.get(i2);
                    break;
                }
            }
        } else {
            novo = true;
            pedidoItem = new PedidoItem();
            pedidoItem.Novo();
        }

        if(pedidoItem == null) {
            throw new ExceptionRes(R.string.item_pedido_nao_encontrado);
        }

        pedidoItem.setState(BaseCadastro.BaseCadastroState.LOADING);
        try {
            pedidoItem.setSequencia(pItem.getSequencia());
            pedidoItem.setTabelaPrecoInteger(pItem.getTabelaPreco());
            // A barcode id of 0 means none, so the item's current barcode is left alone.
            if (pItem.getCodBarra() > 0) {
                pedidoItem.setFk_codigo_barraInteger(pItem.getCodBarra());
            }
            // Reloaded only when the file names a product other than the current one. A
            // barcode-only item (product 0) loads nothing here, so it must already have a product
            // or the next check rejects it.
            if (pItem.getProduto() > 0 && (pedidoItem.getProdutoInteger() == null || pedidoItem.getProdutoInteger().intValue() != pItem.getProduto())) {
                pedidoItem.carregarProduto(pItem.getProduto(), null, null, pItem.getTabelaPreco(), null, BaseCadastro.BaseCadastroState.LOADING);
            }
            if (pedidoItem.getProdutoInteger() == null || pedidoItem.getProdutoInteger().intValue() == 0) {
                throw new ExceptionRes(R.string.item_pedido_nao_encontrado);
            }

            // Applied after any product load, so the file's values are the last ones written.
            pedidoItem.setUnitValor(pItem.getValor());
            pedidoItem.setQuantidade(pItem.getQuantidade());
            pedidoItem.setSeguroValor(pItem.getSeguro());
            pedidoItem.setFreteValor(pItem.getFrete());
            pedidoItem.setAcrescimoValor(pItem.getAcrescimoValor());
            pedidoItem.setDescontoValor(pItem.getDescontoValor());
            pedidoItem.setAcrescimoPercentual(pItem.getAcrescimoPercentual());
            pedidoItem.setDescontoPercentual(pItem.getDescontoPercentual());

            // Only new items are added, since existing ones were edited in place. The contains
            // check throws when the new item did not end up in the order's list.
            if (novo) {
                pPedido.AddItem(pedidoItem);
                if (!pPedido.getPedidoItens().contains(pedidoItem)) {
                    throw new ExceptionRes(R.string.item_pedido_nao_encontrado);
                }
            }
        } finally {
            // Set back to BROWSING even when a check above throws.
            pedidoItem.setState(BaseCadastro.BaseCadastroState.BROWSING);
        }
    }

    /**
     * Each listed header change enqueues a complete fresh snapshot of the header, not just the
     * field that changed.
     */
    private void setFieldOnChange(final Pedido pPedido) {
        pPedido.addFieldOnChangeListener(new BaseCadastro.FieldOnChangeListener() {
            @Override
            public void onChange(String fieldName, Object pValue) {
                if(FuncoesUteis.stringIn(fieldName, CAMPOS_PEDIDO)) {
                    updatePedido(pPedido);
                }
            }
        });
    }

    @Override
    public void addItem(final PedidoItem pPedidoItem) {

        BaseCadastro.FieldOnChangeListener fieldOnChangeListener = new BaseCadastro.FieldOnChangeListener() {
            @Override
            public void onChange(String fieldName, Object pValue) {
                if(FuncoesUteis.stringIn(fieldName, CAMPOS_ITEM)) {
                    updateItem(pPedidoItem);
                }
            }
        };
        PedidoItem.onCalculoAutomatico onCalculoAutomatico = new PedidoItem.onCalculoAutomatico() {
            @Override
            public void onCalculo(Object value) {
                updateItem(pPedidoItem);
            }
        };

        pPedidoItem.addFieldOnChangeListener(fieldOnChangeListener);
        pPedidoItem.addOnCalculoListener(onCalculoAutomatico);

        if(!mRestoring) {
            getWorkThread().addOperation(createItemPropertyOperation(pPedidoItem, ItemOperationType.ADD), this);
        }
    }

    /**
     * Only the sequence is sent (see createItemBaseOperation). Skipped during a restore, where
     * removals come from rebuilding the order to match the file.
     */
    @Override
    public void removeItem(final PedidoItem pPedidoItem) {
        if(!mRestoring) {
            getWorkThread().addOperation(createItemBaseOperation(pPedidoItem, ItemOperationType.REMOVE), this);
        }
    }

    /**
     * The check applies to UPDATE only. addItem still sends an ADD for an item whose sequence is
     * 0, and normalizeItens renumbers such an item on the next load.
     */
    private void updateItem(PedidoItem pPedidoItem) {
        if(mRestoring || pPedidoItem.getSequencia() == 0) {
            return;
        }

        getWorkThread().addOperation(createItemPropertyOperation(pPedidoItem, ItemOperationType.UPDATE), this);
    }

    /**
     * Builds a new header snapshot from every persisted field. Its item list stays empty because
     * the thread keeps items apart and merges them in at save time. Unset foreign keys become 0.
     */
    public void updatePedido(Pedido pPedido) {
        MeuPedido pedido = new MeuPedido();

        pedido.setId(pPedido.getId());
        pedido.setEmpresa(getInteger(pPedido.getEmpresaInteger()));
        pedido.setCadastro(getInteger(pPedido.getCadastroInteger()));
        pedido.setTipoPedido(getInteger(pPedido.getTipoPedidoInteger()));
        pedido.setTransportadora(getInteger(pPedido.getTransportadoraInteger()));
        pedido.setVendedor(getInteger(pPedido.getVendedorInteger()));
        pedido.setVendedorExterno(getInteger(pPedido.getVendedorExternoInteger()));
        pedido.setUsuario(getInteger(pPedido.getSysUsuarioInteger()));
        pedido.setTabelaPreco(getInteger(pPedido.getTabelaPrecoInteger()));
        pedido.setFaturaPrazo(getInteger(pPedido.getFaturaPrazoInteger()));
        pedido.setSeuNroPedido(pPedido.getSeuNroPedido());
        pedido.setContato(pPedido.getContato());
        pedido.setObservacao(pPedido.getObservacao());
        pedido.setDataEmissao(pPedido.getDataEmissao());
        pedido.setDataPrevisao(pPedido.getDataPrevisao());
        pedido.setFrete(pPedido.getFretePorConta());
        pedido.setFinalidadeNfe(pPedido.getFinalidadeNFE());

        pedido.setStatus(pPedido.getStatus());

        getWorkThread().addOperation(new PedidoOperation(pedido), this);
    }

    /**
     * Null maps to 0, which the rest of this code treats as absent: isValid and loadItem test for
     * values above 0.
     */
    private int getInteger(final Integer pInteger) {
        if (pInteger == null) {
            return 0;
        } else {
            return pInteger.intValue();
        }
    }

    /**
     * Carries only the sequence. That is enough for REMOVE: per Item.equals it matches the item
     * with that positive sequence, whether or not it has been saved with an id.
     */
    private ItemOperation createItemBaseOperation(final PedidoItem pPedidoItem, final ItemOperationType pItemOperationType) {
        final ItemOperation itemOperation = new ItemOperation(pItemOperationType, new Item());
        final Item item = itemOperation.getItem();
        item.setSequencia(pPedidoItem.getSequencia());
        return itemOperation;
    }

    /**
     * Adds every persisted property to the sequence-only base. The id is 0 for an item not yet
     * stored, which makes Item.equals match on sequence.
     */
    private ItemOperation createItemPropertyOperation(final PedidoItem pPedidoItem, final ItemOperationType pItemOperationType) {
        final ItemOperation itemOperation = createItemBaseOperation(pPedidoItem, pItemOperationType);
        final Item item = itemOperation.getItem();
        item.setId(getInteger(pPedidoItem.getId()));
        item.setProduto(getInteger(pPedidoItem.getProdutoInteger()));
        item.setCodBarra(getInteger(pPedidoItem.getFk_codigo_barraInteger()));
        item.setTabelaPreco(getInteger(pPedidoItem.getTabelaPrecoInteger()));
        item.setValor(pPedidoItem.getUnitValor());
        item.setQuantidade(pPedidoItem.getQuantidade());
        item.setAcrescimoValor(pPedidoItem.getAcrescimoValor());
        item.setDescontoValor(pPedidoItem.getDescontoValor());
        item.setAcrescimoPercentual(pPedidoItem.getAcrescimoPercentual());
        item.setDescontoPercentual(pPedidoItem.getDescontoPercentual());
        item.setSeguro(pPedidoItem.getSeguroValor());
        item.setFrete(pPedidoItem.getFreteValor());
        return itemOperation;
    }

    /**
     * Joins the files directory, a slash and the chosen name. The thread builds its temporary and
     * backup paths from this path.
     */
    private static synchronized String getPath(final boolean pBarcode) {
        return ApplicationContext.get().getFilesDir().getPath() +
            "/" +
            (pBarcode ? FILE_NAME_BARCODE : FILE_NAME);
    }

    /**
     * True if either file exists, even one that holds no valid items.
     * existePedidoComItensEmDigitacao, by contrast, parses both files.
     */
    public static synchronized boolean existePedidoEmDigitacao() {
        return getThread(false).existePedidoEmDigitacao() || getThread(true).existePedidoEmDigitacao();
    }

    /**
     * Parses and normalizes each file, so it costs a full read. It returns false for files that
     * are unreadable or hold no valid item.
     */
    public static synchronized boolean existePedidoComItensEmDigitacao() {
        return getThread(false).existePedidoComItensEmDigitacao() || getThread(true).existePedidoComItensEmDigitacao();
    }

    /**
     * Stops both sessions, drops queued operations and deletes both files with their temporary
     * copies. Later operations are dropped until a new session begins.
     */
    public static synchronized void limparPedidoEmDigitacao() {
        Log.d("CatalogoWTF", "limparPedidoEmDigitacao");

        WorkThread workThread = getThread(false);
        workThread.limparPedidoEmDigitacao();

        workThread = getThread(true);
        workThread.limparPedidoEmDigitacao();
    }

    /**
     * Same reset, applied to the barcode thread only.
     */
    public static synchronized void limparPedidoEmDigitacaoBarcode() {
        WorkThread workThread = getThread(true);
        workThread.limparPedidoEmDigitacao();
    }

    /**
     * Creating a WorkThread starts it, and the class-level lock means at most one thread exists
     * per flag in the process.
     */
    private static synchronized WorkThread getThread(boolean pBarcode) {
        WorkThread workThread;

        if(!pBarcode) {
            workThread = sWorkThread;
            if(workThread == null) {
                workThread = new WorkThread(pBarcode);
                sWorkThread = workThread;
            }
        } else {
            workThread = sWorkThreadBarcode;
            if(workThread == null) {
                workThread = new WorkThread(pBarcode);
                sWorkThreadBarcode = workThread;
            }
        }

        return workThread;
    }

    /**
     * Throws pThrowable as it is. The cast to T is unchecked and erased, so the compiler sees no
     * checked exception, and the RuntimeException return type exists only so callers can write
     * throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable pThrowable) throws T{
        throw (T) pThrowable;
    }

    /**
     * executeOperation handles it even when the session is inactive: it stops later item and
     * header operations from being applied and blocks saving.
     */
    private static class StopOperation extends BaseOperation {}

    /**
     * Resets the thread's state. beginSession executes one directly, starting the session with an
     * empty order that is active and has nothing yet to save.
     */
    private static class ClearOperation extends BaseOperation {}

    /**
     * Replaces the thread's whole header copy. Its item list does not matter, because save
     * overwrites it with the thread's own items.
     */
    private static class PedidoOperation extends BaseOperation {
        private final MeuPedido mPedido;

        private PedidoOperation(MeuPedido pPedido) {
            mPedido = pPedido;
        }

        public MeuPedido getPedido() {
            return mPedido;
        }
    }

    /**
     * A parsed and normalized file holding at least one valid item, paired with the file's
     * last-modified time in milliseconds for selectSnapshot to compare.
     */
    private static class PedidoSnapshot {
        private final MeuPedido mPedido;
        private final long mLastModified;

        private PedidoSnapshot(MeuPedido pPedido, long pLastModified) {
            mPedido = pPedido;
            mLastModified = pLastModified;
        }

        public MeuPedido getPedido() {
            return mPedido;
        }

        public long getLastModified() {
            return mLastModified;
        }
    }

    /**
     * One item change. ADD and UPDATE are applied the same way, by replace-or-append.
     */
    private static class ItemOperation extends BaseOperation {
        private final ItemOperationType mItemOperationType;
        private final Item mItem;

        protected ItemOperation(final ItemOperationType pItemOperationType, final Item pItem) {
            mItemOperationType = pItemOperationType;
            mItem = pItem;
        }

        public ItemOperationType getItemOperationType() {
            return mItemOperationType;
        }

        public Item getItem() {
            return mItem;
        }
    }

    /**
     * The JSON document itself. Gson writes these fields under their Java names, so renaming a
     * field changes the file format, and older files' values for that field would no longer load
     * into it.
     */
    private static class MeuPedido extends Base {
        private int mEmpresa;
        private int mCadastro;
        private int mTipoPedido;
        private int mTransportadora;
        private int mVendedor;
        private int mVendedorExterno;
        private int mUsuario;
        private int mTabelaPreco;
        private int mFaturaPrazo;
        private String mSeuNroPedido;
        private String mContato;
        private String mObservacao;
        private Date mDataEmissao;
        private Date mDataPrevisao;
        private TiposPedido.PedidoFretePorConta mFrete;
        private TiposPedido.PedidoFinalidadeNfe mFinalidadeNfe;
        private TiposComum.PedidoStatus mStatus;

        public MeuPedido() {
            super();
        }

        /**
         * Overwritten from the thread's item list on every save, so the items inside a
         * PedidoOperation are not what gets written.
         */
        private final ArrayList<Item> mItens = new ArrayList<>();

        public int getTipoPedido() {
            return mTipoPedido;
        }

        public void setTipoPedido(int pTipoPedido) {
            mTipoPedido = pTipoPedido;
        }

        public TiposComum.PedidoStatus getStatus() {
            return mStatus;
        }

        public void setStatus(TiposComum.PedidoStatus pStatus) {
            mStatus = pStatus;
        }

        public int getEmpresa() {
            return mEmpresa;
        }

        public void setEmpresa(int pEmpresa) {
            mEmpresa = pEmpresa;
        }

        public int getCadastro() {
            return mCadastro;
        }

        public void setCadastro(int pCadastro) {
            mCadastro = pCadastro;
        }

        public int getTransportadora() {
            return mTransportadora;
        }

        public void setTransportadora(int pTransportadora) {
            mTransportadora = pTransportadora;
        }

        public int getVendedor() {
            return mVendedor;
        }

        public void setVendedor(int pVendedor) {
            mVendedor = pVendedor;
        }

        public int getVendedorExterno() {
            return mVendedorExterno;
        }

        public void setVendedorExterno(int pVendedorExterno) {
            mVendedorExterno = pVendedorExterno;
        }

        public int getUsuario() {
            return mUsuario;
        }

        public void setUsuario(int pUsuario) {
            mUsuario = pUsuario;
        }

        public int getTabelaPreco() {
            return mTabelaPreco;
        }

        public void setTabelaPreco(int pTabelaPreco) {
            mTabelaPreco = pTabelaPreco;
        }

        public int getFaturaPrazo() {
            return mFaturaPrazo;
        }

        public void setFaturaPrazo(int pFaturaPrazo) {
            mFaturaPrazo = pFaturaPrazo;
        }

        public String getSeuNroPedido() {
            return mSeuNroPedido;
        }

        public void setSeuNroPedido(String pSeuNroPedido) {
            mSeuNroPedido = pSeuNroPedido;
        }

        public String getContato() {
            return mContato;
        }

        public void setContato(String pContato) {
            mContato = pContato;
        }

        public String getObservacao() {
            return mObservacao;
        }

        public void setObservacao(String pObservacao) {
            mObservacao = pObservacao;
        }

        public Date getDataEmissao() {
            return mDataEmissao;
        }

        public void setDataEmissao(Date pDataEmissao) {
            mDataEmissao = pDataEmissao;
        }

        public Date getDataPrevisao() {
            return mDataPrevisao;
        }

        public void setDataPrevisao(Date pDataPrevisao) {
            mDataPrevisao = pDataPrevisao;
        }

        public TiposPedido.PedidoFretePorConta getFrete() {
            return mFrete;
        }

        public void setFrete(TiposPedido.PedidoFretePorConta pFrete) {
            mFrete = pFrete;
        }

        public TiposPedido.PedidoFinalidadeNfe getFinalidadeNfe() {
            return mFinalidadeNfe;
        }

        public void setFinalidadeNfe(TiposPedido.PedidoFinalidadeNfe pFinalidadeNfe) {
            mFinalidadeNfe = pFinalidadeNfe;
        }

        public Item getItem(int pIndex) {
            return mItens.get(pIndex);
        }

        /**
         * True when at least one item has a positive quantity and a product or barcode. The null
         * test guards against a null list read from JSON.
         */
        public boolean hasItens() {
            if (mItens == null) {
                return false;
            }
            for(int i = 0; i < mItens.size(); i++) {
                final Item item = mItens.get(i);
                if(item.isValid()) {
                    return true;
                }
            }
            return false;
        }
    }

    private enum ItemOperationType {
        ADD,
        REMOVE,
        UPDATE
    }

    /**
     * One item as stored in the file and in the thread's list. Its equals decides which stored
     * item an operation replaces or removes.
     */
    private static class Item extends Base {
        private int mProduto;
        private int mCodBarra;
        private int mTabelaPreco;
        private int mSequencia;
        private float mValor;
        private float mQuantidade;
        private float mAcrescimoValor;
        private float mDescontoValor;
        private float mAcrescimoPercentual;
        private float mDescontoPercentual;
        private float mSeguro;
        private float mFrete;

        private Item() {
            super();
        }

        public int getProduto() {
            return mProduto;
        }

        public void setProduto(int pProduto) {
            mProduto = pProduto;
        }

        public int getCodBarra() {
            return mCodBarra;
        }

        public void setCodBarra(int pCodBarra) {
            mCodBarra = pCodBarra;
        }

        public int getTabelaPreco() {
            return mTabelaPreco;
        }

        public void setTabelaPreco(int pTabelaPreco) {
            mTabelaPreco = pTabelaPreco;
        }

        public int getSequencia() {
            return mSequencia;
        }

        public void setSequencia(int pSequencia) {
            mSequencia = pSequencia;
        }

        public float getValor() {
            return mValor;
        }

        public void setValor(float pValor) {
            mValor = pValor;
        }

        public float getQuantidade() {
            return mQuantidade;
        }

        public void setQuantidade(float pQuantidade) {
            mQuantidade = pQuantidade;
        }

        public float getAcrescimoValor() {
            return mAcrescimoValor;
        }

        public void setAcrescimoValor(float pAcrescimoValor) {
            mAcrescimoValor = pAcrescimoValor;
        }

        public float getDescontoValor() {
            return mDescontoValor;
        }

        public void setDescontoValor(float pDescontoValor) {
            mDescontoValor = pDescontoValor;
        }

        public float getAcrescimoPercentual() {
            return mAcrescimoPercentual;
        }

        public void setAcrescimoPercentual(float pAcrescimoPercentual) {
            mAcrescimoPercentual = pAcrescimoPercentual;
        }

        public float getDescontoPercentual() {
            return mDescontoPercentual;
        }

        public void setDescontoPercentual(float pDescontoPercentual) {
            mDescontoPercentual = pDescontoPercentual;
        }

        public float getSeguro() {
            return mSeguro;
        }

        public void setSeguro(float pSeguro) {
            mSeguro = pSeguro;
        }

        public float getFrete() {
            return mFrete;
        }

        public void setFrete(float pFrete) {
            mFrete = pFrete;
        }

        /**
         * An item needs a positive quantity and a product or barcode. hasItens ignores invalid
         * items, and normalizeItens drops them on load.
         */
        public boolean isValid() {
            return mQuantidade > 0 && (mProduto > 0 || mCodBarra > 0);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Item)) return false;

            Item item = (Item) o;

            // Identity rules: persisted items (id != 0) match by id; new items match by sequence
            // when both have one, otherwise by product plus barcode. A persisted item equals a new
            // one (or a sequence-only REMOVE) with the same positive sequence, since saving gives
            // the item its id and keeps its sequence. hashCode below takes the sequence first, so
            // equal items hash alike.
            if (getId() == 0 && item.getId() == 0) {
                if (mSequencia <= 0 && item.mSequencia <= 0) {
                    return item.mProduto == mProduto && item.mCodBarra == mCodBarra;
                } else if (mSequencia > 0 && item.mSequencia > 0) {
                    return item.mSequencia == mSequencia;
                } else {
                    return false;
                }
            } else if (getId() != 0 && item.getId() != 0) {
                return item.getId() == getId();
            }

            return mSequencia > 0 && item.mSequencia == mSequencia;
        }

        /**
         * Uses the sequence when it is positive, else the id, else a mix of product and barcode.
         * Example: product 10 with barcode 3 and no sequence or id hashes to 31 × 10 + 3 = 313.
         */
        @Override
        public int hashCode() {
            int result = 0;
            if (mSequencia > 0) {
                result = mSequencia;
            } else if(getId() != 0) {
                result = getId();
            } else {
                result = 31 * mProduto + mCodBarra;
            }
            return result;
        }
    }

    private static abstract class BaseOperation {}

    /**
     * Runs forever and owns one file. It applies queued operations to mMeuPedido and mItemList and
     * writes the file once the queue empties. mExecutionSync orders queue processing against the
     * session calls made from other threads, and mFileSync orders the reads, writes and deletions
     * of the file.
     */
    private static class WorkThread extends Thread implements Runnable {
        private final Object mFileSync = new Object();
        private final Object mExecutionSync = new Object();
        private final boolean mBarcode;
        private final String mPath;
        /**
         * Header copy, replaced by each PedidoOperation. save refills its items from mItemList.
         */
        private MeuPedido mMeuPedido;
        private final List<BaseOperation> mOperationList;
        /**
         * Working item list, touched only under mExecutionSync. Its order follows the last ADD or
         * UPDATE of each item, not the sequence.
         */
        private final ArrayList<Item> mItemList;
        /**
         * The CatalogoWTF whose operations are accepted, or null when no session is open. Access
         * goes through the synchronized setOwner and getOwner.
         */
        private CatalogoWTF mOwner;
        /**
         * False before the first session and after a stop. While it is false, item and header
         * operations are discarded and nothing is saved.
         */
        private boolean mExecute;
        /**
         * True when nothing has changed since the last save. executeOperation clears it after
         * applying a change, and save sets it again.
         */
        private boolean mSaveLocked;

        /**
         * Starts the thread at once. Because mExecute starts false, the thread discards operations
         * until a session begins.
         */
        private WorkThread(boolean barcode) {
            super();
            mBarcode = barcode;
            mSaveLocked = true;
            mPath = getPath(mBarcode);
            mMeuPedido = new MeuPedido();
            mOperationList = Collections.synchronizedList(new ArrayList<BaseOperation>());
            mItemList = new ArrayList<>();

            start();
        }

        private synchronized void setOwner(final CatalogoWTF pOwner) {
            mOwner = pOwner;
        }

        /**
         * The reset runs under mExecutionSync, so a save already in progress finishes before the
         * files are deleted and nothing stale is written afterwards.
         */
        public void clearMemoryOnlyInternal(final CatalogoWTF pOwner) {
            synchronized (mExecutionSync) {
                mOperationList.clear();
                mMeuPedido = new MeuPedido();
                mItemList.clear();
                mExecute = true;
                mSaveLocked = true;
                setOwner(pOwner);
                deletePersistedFiles();
            }
        }

        /**
         * Saves what the previous session left, then hands the thread to pOwner and starts from an
         * empty, active order. The initializer's operations are applied and written before return.
         * On failure the session is stopped and ownership released, but the files are kept.
         */
        private void beginSession(final CatalogoWTF pOwner, final SessionInitializer pInitializer) throws Exception {
            synchronized (mExecutionSync) {
                drainOperations();
                save();

                // The owner is set before the initializer runs, so the initializer's addOperation
                // calls pass the owner check.
                setOwner(pOwner);
                mOperationList.clear();
                // Executed directly rather than queued, so the reset happens before any of the
                // initializer's operations.
                executeOperation(new ClearOperation());

                try {
                    if (pInitializer != null) {
                        pInitializer.initialize();
                    }
                    drainOperations();
                    save();
                } catch (Exception e) {
                    mOperationList.clear();
                    mExecute = false;
                    mSaveLocked = true;
                    setOwner(null);
                    throw e;
                }
            }
        }

        private void finishSession(final CatalogoWTF pOwner) throws Exception {
            synchronized (mExecutionSync) {
                if (pOwner != getOwner()) {
                    return;
                }

                drainOperations();
                save();
                setOwner(null);
            }
        }

        private synchronized CatalogoWTF getOwner() {
            return mOwner;
        }

        /**
         * Locks the list while iterating, as Collections.synchronizedList requires for iterator
         * use. It takes and removes the oldest operation, or returns null when the list is empty.
         */
        private BaseOperation getNextOperation() {
            synchronized (mOperationList) {
                final Iterator<BaseOperation> iterator = mOperationList.iterator();
                if (iterator.hasNext()) {
                    final BaseOperation operation = iterator.next();
                    iterator.remove();
                    return operation;
                }
                return null;
            }
        }

        /**
         * Operations from an instance that is not the owner are dropped silently, for example from
         * listeners left on an order of an earlier session. A null pOwner skips the check.
         */
        private void addOperation(final BaseOperation pOperation, final CatalogoWTF pOwner) {
            synchronized (mExecutionSync) {
                if (pOwner != null && pOwner != getOwner()) {
                    return;
                }
                Log.d("CatalogoWTF", "addOperation, " + pOperation.getClass().getSimpleName());
                mOperationList.add(pOperation);
            }
        }

        /**
         * Unlike addOperation, a null pOwner does not skip the check here; it passes only when no
         * session is owned.
         */
        private void addOperationList(final List<BaseOperation> pOperationList, final CatalogoWTF pOwner) {
            synchronized (mExecutionSync) {
                if (pOperationList == null || pOwner != getOwner()) {
                    return;
                }
                mOperationList.addAll(pOperationList);
            }
        }

        /**
         * Held under mFileSync so reads and writes of this path do not overlap. Try-with-resources
         * closes the reader and the file.
         */
        private MeuPedido loadPedidoFromFile() throws Exception {
            synchronized (mFileSync) {
                try (JsonReader reader = new JsonReader(new FileReader(mPath))) {
                    final Gson gson = new Gson();
                    return gson.fromJson(reader, MeuPedido.class);
                }
            }
        }

        /**
         * Returns null for a missing, unparsable or item-less file, and logs parse errors rather
         * than throwing them. Items are normalized before the second hasItens test, and the
         * snapshot time is the file's last-modified time.
         */
        private PedidoSnapshot loadValidSnapshot() {
            synchronized (mFileSync) {
                final File file = new File(mPath);
                if (!file.exists()) {
                    return null;
                }

                try {
                    final MeuPedido pedido = loadPedidoFromFile();
                    if (pedido != null && pedido.hasItens()) {
                        normalizeItens(pedido);
                        if (pedido.hasItens()) {
                            return new PedidoSnapshot(pedido, file.lastModified());
                        }
                    }
                } catch (Exception e) {
                    Log.e("CatalogoWTF", "loadValidSnapshot, barcode=" + mBarcode, e);
                }
                return null;
            }
        }

        /**
         * Never exits. Each pass handles at most one operation, and any failure, whether a failed
         * save or an interrupt during sleep, is logged before the next pass.
         */
        @Override
        public void run() {
            while(true) {
                try {
                    onThreadExecute();
                    sleep(1);
                } catch (Exception e) {
                    Log.e("CatalogoWTF", "erro", e);
                }
            }
        }

        /**
         * Saving only when the queue is empty batches a burst of edits into one write, and save
         * does nothing unless something changed.
         */
        private void onThreadExecute() throws Exception {
            synchronized (mExecutionSync) {
                final BaseOperation operation = getNextOperation();
                if(operation == null) {
                    save();
                } else {
                    executeOperation(operation);
                }
            }
        }

        /**
         * Does the same drain and save as finishSession but keeps the owner.
         */
        private void flush() throws Exception {
            synchronized (mExecutionSync) {
                drainOperations();
                save();
            }
        }

        /**
         * Callers hold mExecutionSync, so addOperation calls from other threads wait until the
         * drain is over.
         */
        private void drainOperations() throws Exception {
            while (true) {
                final BaseOperation operation = getNextOperation();
                if (operation == null) {
                    return;
                }
                executeOperation(operation);
            }
        }

        /**
         * Clear and Stop act even in an inactive session. Every other operation is ignored while
         * mExecute is false, and each one that is applied marks the state as unsaved.
         */
        private void executeOperation(final BaseOperation pOperation) throws Exception {
            if(pOperation instanceof ClearOperation) {
                mMeuPedido = new MeuPedido();
                mItemList.clear();
                mExecute = true;
                mSaveLocked = true;
                return;
            }
            if(pOperation instanceof StopOperation) {
                mExecute = false;
                mSaveLocked = true;
                return;
            }
            if(!mExecute) {
                Log.d("CatalogoWTF", "Pulando operação");
                return;
            }

            if(pOperation instanceof ItemOperation) {
                final ItemOperation itemOperation = (ItemOperation) pOperation;
                final Item item = itemOperation.getItem();
                switch (itemOperation.getItemOperationType()) {
                    // UPDATE and ADD share replace-or-append, so an UPDATE for an item not yet in
                    // the list adds it.
                    case UPDATE:
                    case ADD: {
                        addFileItem(item);
                    } break;
                    case REMOVE: {
                        removeFileItem(item);
                    } break;
                }
            } else if(pOperation instanceof PedidoOperation) {
                mMeuPedido = ((PedidoOperation)pOperation).getPedido();
            }

            mSaveLocked = false;
        }

        /**
         * Writes only when there is an unsaved change and the session is active. The JSON goes to
         * a temporary file that is synced to disk, the old file is renamed to a backup, and then
         * the temporary file takes the real name. The backup is deleted only after that succeeds.
         */
        private void save() throws Exception {
            if(!mSaveLocked && mExecute) {
                // Set before writing so the same change is not saved twice. The finally below
                // unlocks it on any failure, so the next idle pass tries again.
                mSaveLocked = true;
                boolean successful = false;
                try {
                    // Items are kept in mItemList because each PedidoOperation replaces
                    // mMeuPedido; they are merged back here just before serializing.
                    mMeuPedido.mItens.clear();
                    mMeuPedido.mItens.addAll(mItemList);

                    final Gson gson = new Gson();
                    final String json = gson.toJson(mMeuPedido);

                    synchronized (mFileSync) {
                        Log.d("CatalogoWTF", "saveFileStart");
                        final String tempPath = mPath + "_tmp1";
                        final String backupPath = mPath + "_tmp2";
                        final File targetFile = new File(mPath);
                        final File tempFile = new File(tempPath);
                        final File backupFile = new File(backupPath);
                        // Leftovers from an earlier failed save are removed first.
                        deleteFile(tempPath);
                        deleteFile(backupPath);

                        try (FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
                             OutputStreamWriter streamWriter = new OutputStreamWriter(fileOutputStream)) {
                            streamWriter.write(json);
                            streamWriter.flush();
                            // Forces the bytes to storage before the rename makes them the current
                            // file.
                            fileOutputStream.getFD().sync();
                        }

                        final boolean hadTarget = targetFile.exists();
                        // If the old file cannot be moved aside, nothing is replaced and the old
                        // file stays current.
                        if (hadTarget && !renameFile(targetFile, backupFile)) {
                            throw new IOException("Não foi possível criar o backup do catálogo em digitação");
                        }
                        if (!renameFile(tempFile, targetFile)) {
                            // Moves the previous file back under its name when the new one could
                            // not take it.
                            if (hadTarget) {
                                renameFile(backupFile, targetFile);
                            }
                            throw new IOException("Não foi possível substituir o catálogo em digitação");
                        }

                        deleteFile(backupPath);
                        successful = true;
                        Log.d("CatalogoWTF", "saveFileFinish");
                    }
                } finally {
                    if (!successful) {
                        mSaveLocked = false;
                    }
                }
            }
        }

        /**
         * File.delete returns false for a missing file and that result is ignored, so calling this
         * for an absent path does nothing.
         */
        private void deleteFile(String pPath) {
            new File(pPath).delete();
        }

        /**
         * Removes the main file and its temporary and backup copies.
         */
        private void deletePersistedFiles() {
            synchronized (mFileSync) {
                deleteFile(mPath);
                deleteFile(mPath + "_tmp1");
                deleteFile(mPath + "_tmp2");
            }
        }

        private boolean renameFile(final File pSource, final File pTarget) {
            return pSource.renameTo(pTarget);
        }

        private void addFileItem(final Item pItem) {
            // Relies on Item.equals: the same nonzero id, or the same positive sequence when at
            // most one of the two has an id, or for id 0 and no sequence the same product and
            // barcode. An item with a sequence never matches an id-less one without a sequence.
            if(mItemList.contains(pItem)) {
                mItemList.remove(pItem);
            }
            mItemList.add(pItem);
        }

        /**
         * ArrayList.remove drops the first equal item. For a sequence-only REMOVE, that is the
         * item with the same positive sequence.
         */
        private void removeFileItem(final Item pItem) {
            mItemList.remove(pItem);
        }

        /**
         * Only checks that the file exists; the file may hold no valid items.
         */
        public boolean existePedidoEmDigitacao() {
            synchronized (mFileSync) {
                File file = new File(mPath);
                return file.exists();
            }
        }

        public boolean existePedidoComItensEmDigitacao() {
            return loadValidSnapshot() != null;
        }

        /**
         * Unlike clearMemoryOnlyInternal, this ends the session. With mExecute false and no owner,
         * further operations are dropped or skipped until beginSession runs.
         */
        public void limparPedidoEmDigitacao() {
            synchronized (mExecutionSync) {
                mOperationList.clear();
                mMeuPedido = new MeuPedido();
                mItemList.clear();
                mExecute = false;
                mSaveLocked = true;
                setOwner(null);
                deletePersistedFiles();
            }
        }
    }

    /**
     * Shared id for orders and items. An id of 0 means not yet stored in the database: load then
     * calls Novo on the order, and loadItem creates a new item.
     */
    private static abstract class Base {
        private int mId;
        /**
         * Marked transient, so Gson leaves it out of the file. toJSON returns it when it is set
         * and otherwise serializes the object afresh.
         */
        private transient String mJSON;

        private Base() {
            mJSON = null;
        }

        public int getId() {
            return mId;
        }

        public void setId(int pId) {
            mId = pId;
        }

        public String toJSON() {
            return mJSON == null ? new Gson().toJson(this) : mJSON;
        }
    }

}
