/*
 * Keeps a sales order in memory and maps it to the pedido table. getValores writes every field,
 * setValores reads them back, and limpar resets them to the defaults of a new order. AddItem
 * numbers and registers each item, and RemoveItem moves saved items to mItensDeletados. Both then
 * call executeCalculo, which sums the item totals into the shared PDVPedidoTotais. The discount
 * and surcharge setters write into that same totals object and rerun the sum. The field setters
 * report each change through onChange, using the column name that getValores uses.
 */
package melbeTec.model.pedido;

import android.content.ContentValues;
import android.database.Cursor;

import br.com.syrotix.lib.tipo.TiposComum;
import br.com.syrotix.lib.tipo.TiposPedido;
import br.com.syrotix.model.produto.PDVPedidoTotais;

import futura.android.basedados.br.sistema.BaseCadastro;

import melbeTec.geral.WorkThreadFile;
import melbeTec.model.geral.Caixa;
import melbeTec.utils.GenericUtils;

import java.util.ArrayList;
import java.util.Date;

/**
 * Pedido de venda (tabela pedido) com os seus itens. O total dos produtos e a soma dos totais dos
 * itens; o total do pedido e esse total mais o acrescimo e menos o desconto do pedido, que tem
 * valor e percentual sobre o total dos produtos (alterar um recalcula o outro). Quando uma
 * digitacao guardada (WorkThreadFile) esta ligada ao pedido, ela e avisada dos itens incluidos e
 * excluidos.
 */
public class Pedido extends BaseCadastro {

    /**
     * This live list is returned by getPedidoItens. A caller who adds or removes items on it
     * directly skips the sequencing, the listener hook, the WorkThreadFile notice and the
     * recalculation that AddItem and RemoveItem perform.
     */
    private final ArrayList<PedidoItem> mItens = new ArrayList<>();
    /**
     * Only removed items with a nonzero id land here. An unsaved item that leaves the order is
     * simply dropped.
     */
    private final ArrayList<PedidoItem> mItensDeletados = new ArrayList<>();
    /**
     * Optional. While it is null, AddItem and RemoveItem skip the draft notice.
     */
    private WorkThreadFile mWorkThreadFile;
    /**
     * When this is true (the default), AddItem refuses items whose quantity is zero or negative.
     */
    private boolean mValidarQuantidade = true;

    private Integer mEmpresa;
    private Integer mCadastro;
    private Integer mTipoPedido;
    private Integer mTransportadora;
    private Integer mVendedor;
    private Integer mVendedorExterno;
    private Integer mSysUsuario;
    private Integer mTabelaPreco;
    private Integer mFaturaPrazo;
    private String mSeuNroPedido;
    private String mContato;
    private String mObservacao;
    private Date mDataEmissao;
    private Date mDataPrevisao;
    private TiposPedido.PedidoFretePorConta mFretePorConta;
    private TiposPedido.PedidoFinalidadeNfe mFinalidadeNFE;
    private TiposComum.PedidoStatus mStatus;
    private int mControleItens;
    /**
     * The single holder for the product total, discount, surcharge and order total. Every total
     * getter and setter of this class goes through it, and getValores reads it for the four total
     * columns.
     */
    private final PDVPedidoTotais mTotais = new PDVPedidoTotais();

    /**
     * Uses the same defaults as limpar, so a new order starts with no items, status DIGITACAO and
     * the current moment as its emission date.
     */
    public Pedido() {
        limpar();
    }

    @Override
    protected String getTabela() {
        return "pedido";
    }

    @Override
    protected void getValores(ContentValues pValores) {
        pValores.put("fk_empresa", mEmpresa);
        pValores.put("fk_cliente", mCadastro);
        pValores.put("fk_tipo_pedido", mTipoPedido);
        pValores.put("fk_transportadora", mTransportadora);
        pValores.put("fk_vendedor", mVendedor);
        pValores.put("fk_vendedor_externo", mVendedorExterno);
        pValores.put("fk_usuario_ped", mSysUsuario);
        pValores.put("fk_tabela_preco", mTabelaPreco);
        pValores.put("fk_fatura_prazo", mFaturaPrazo);
        pValores.put("seu_nro_pedido", mSeuNroPedido);
        pValores.put("contato", mContato);
        pValores.put("observacao", mObservacao);
        pValores.put("data_emissao", Caixa.formatarDataHora(mDataEmissao));
        pValores.put("data_previsao", Caixa.formatarDataHora(mDataPrevisao));
        // Enums are stored by ordinal, and setValores maps them back with values()[n]. Reordering
        // or inserting constants in these enums changes the meaning of rows already stored, and an
        // ordinal past the end makes setValores throw ArrayIndexOutOfBoundsException.
        pValores.put("frete_por_conta", mFretePorConta == null ? null : mFretePorConta.ordinal());
        pValores.put("finalidade_nfe", mFinalidadeNFE == null ? null : mFinalidadeNFE.ordinal());
        pValores.put("status", mStatus == null ? null : mStatus.ordinal());
        pValores.put("controle_itens", mControleItens);
        pValores.put("total_produto", mTotais.getTotalProduto());
        pValores.put("total_desconto", mTotais.getTotalDesconto());
        pValores.put("total_acrescimo", mTotais.getTotalAcrescimo());
        pValores.put("total_pedido", mTotais.getTotalPedido());
    }

    @Override
    protected void setValores(Cursor pCursor) {
        mEmpresa = getInteger(pCursor, "fk_empresa");
        mCadastro = getInteger(pCursor, "fk_cliente");
        mTipoPedido = getInteger(pCursor, "fk_tipo_pedido");
        mTransportadora = getInteger(pCursor, "fk_transportadora");
        mVendedor = getInteger(pCursor, "fk_vendedor");
        mVendedorExterno = getInteger(pCursor, "fk_vendedor_externo");
        mSysUsuario = getInteger(pCursor, "fk_usuario_ped");
        mTabelaPreco = getInteger(pCursor, "fk_tabela_preco");
        mFaturaPrazo = getInteger(pCursor, "fk_fatura_prazo");
        mSeuNroPedido = getString(pCursor, "seu_nro_pedido");
        mContato = getString(pCursor, "contato");
        mObservacao = getString(pCursor, "observacao");
        mDataEmissao = Caixa.lerDataHora(getString(pCursor, "data_emissao"));
        mDataPrevisao = Caixa.lerDataHora(getString(pCursor, "data_previsao"));
        Integer frete = getInteger(pCursor, "frete_por_conta");
        mFretePorConta = frete == null ? null : TiposPedido.PedidoFretePorConta.values()[frete];
        Integer finalidade = getInteger(pCursor, "finalidade_nfe");
        mFinalidadeNFE = finalidade == null ? null : TiposPedido.PedidoFinalidadeNfe.values()[finalidade];
        Integer status = getInteger(pCursor, "status");
        mStatus = status == null ? null : TiposComum.PedidoStatus.values()[status];
        // controle_itens is read through getFloat and cast, so any fraction is dropped.
        mControleItens = (int) getFloat(pCursor, "controle_itens");
        // The totals are taken from the row as stored, and executeCalculo is not rerun. setValores
        // itself does not touch mItens.
        mTotais.setTotalProduto(getFloat(pCursor, "total_produto"));
        mTotais.setTotalDesconto(getFloat(pCursor, "total_desconto"));
        mTotais.setTotalAcrescimo(getFloat(pCursor, "total_acrescimo"));
    }

    @Override
    protected void limpar() {
        // Because mItensDeletados is cleared too, a reset also forgets any pending deletions.
        mItens.clear();
        mItensDeletados.clear();
        mEmpresa = null;
        mCadastro = null;
        mTipoPedido = null;
        mTransportadora = null;
        mVendedor = null;
        mVendedorExterno = null;
        mSysUsuario = null;
        mTabelaPreco = null;
        mFaturaPrazo = null;
        mSeuNroPedido = null;
        mContato = null;
        mObservacao = null;
        // A new order defaults to the current moment as its emission date, SEM_FRETE, NORMAL and
        // status DIGITACAO.
        mDataEmissao = new Date();
        mDataPrevisao = null;
        mFretePorConta = TiposPedido.PedidoFretePorConta.SEM_FRETE;
        mFinalidadeNFE = TiposPedido.PedidoFinalidadeNfe.NORMAL;
        mStatus = TiposComum.PedidoStatus.DIGITACAO;
        mControleItens = 0;
        // No order-total setter is called; getTotalPedido reads whatever PDVPedidoTotais reports.
        mTotais.setTotalProduto(0);
        mTotais.setTotalDesconto(0);
        mTotais.setTotalAcrescimo(0);
    }

    /** Liga a digitacao guardada do pedido, que passa a ser avisada dos itens incluidos e excluidos. */
    public void setWorkThreadFile(WorkThreadFile pWorkThreadFile) {
        mWorkThreadFile = pWorkThreadFile;
    }

    public ArrayList<PedidoItem> getPedidoItens() {
        return mItens;
    }

    /** Itens gravados que sairam do pedido e serao excluidos no Save. */
    public ArrayList<PedidoItem> getPedidoItensDeletados() {
        return mItensDeletados;
    }

    public boolean hasItens() {
        return !mItens.isEmpty();
    }

    /**
     * Both lists are emptied, so items already saved are not queued for deletion. The
     * recalculation then sums an empty list, giving a product total of 0.
     */
    public void LimpaItens() {
        mItens.clear();
        mItensDeletados.clear();
        executeCalculo(false);
    }

    /**
     * Inclui o item, com a proxima sequencia quando ele nao tem uma. Com a validacao de quantidade
     * ligada, um item sem quantidade nao entra.
     */
    public void AddItem(final PedidoItem pItem) {
        // A rejected item is dropped silently: it gets no sequence, no listener, no draft notice
        // and no recalculation.
        if (mValidarQuantidade && pItem.getQuantidade() <= 0)
            return;
        // Sequence 0 means the item has no number yet. It gets the highest number in the order
        // plus one, so with items 1 and 3 present it gets 4; gaps are not refilled.
        if (pItem.getSequencia() == 0) {
            int sequencia = 0;
            for (PedidoItem item : mItens)
                sequencia = Math.max(sequencia, item.getSequencia());
            // The item's state is switched to LOADING only around setSequencia and then restored,
            // so the item ends in the state it arrived with.
            BaseCadastroState state = pItem.getState();
            pItem.setState(BaseCadastroState.LOADING);
            pItem.setSequencia(sequencia + 1);
            pItem.setState(state);
        }
        mItens.add(pItem);
        // The listener stays on the item after RemoveItem, and the contains check stops a removed
        // item's later recalculations from touching this order. Adding the same item twice stacks
        // a second listener, which triggers a second recalculation each time.
        pItem.addOnCalculoListener(new PedidoItem.onCalculoAutomatico() {
            @Override
            public void onCalculo(Object value) {
                if (mItens.contains(pItem))
                    executeCalculo(false);
            }
        });
        if (mWorkThreadFile != null)
            mWorkThreadFile.addItem(pItem);
        executeCalculo(false);
    }

    public void RemoveItem(PedidoItem pItem) {
        // An item that is not in the order makes the method return with no effect.
        if (!mItens.remove(pItem))
            return;
        // A null or 0 id means the item was never saved, so there is nothing to delete.
        if (pItem.getId() != null && pItem.getId() != 0)
            mItensDeletados.add(pItem);
        if (mWorkThreadFile != null)
            mWorkThreadFile.removeItem(pItem);
        executeCalculo(false);
    }

    /**
     * Recalcula os totais pelos itens; com pItens, recalcula antes os valores de cada item pelos
     * seus percentuais. O desconto e o acrescimo do pedido guardam o valor, e o percentual segue.
     */
    public void executeCalculo(boolean pItens) {
        // Example: two items with totals 18 and 7 give a product total of 25. The discount and
        // surcharge are not touched here; they stay in mTotais as last set.
        float totalProduto = 0;
        for (PedidoItem item : mItens) {
            // Setting each quantity to itself makes PedidoItem rederive its percentage-based
            // surcharge, discount and total. Each item's listener may call executeCalculo(false)
            // during this loop, but the write after the loop wins.
            if (pItens)
                item.setQuantidade(item.getQuantidade());
            totalProduto += item.getTotal();
        }
        // Only the product total is written here.
        mTotais.setTotalProduto(GenericUtils.arredondar(totalProduto));
    }

    public boolean isValidarQuantidade() {
        return mValidarQuantidade;
    }

    public void setValidarQuantidade(boolean pValidarQuantidade) {
        mValidarQuantidade = pValidarQuantidade;
    }

    /**
     * Unlike the other field setters, this one does not report through onChange.
     */
    public void setControleItens(int pControleItens) {
        mControleItens = pControleItens;
    }

    public float getTotalProduto() {
        return mTotais.getTotalProduto();
    }

    public float getTotalPedido() {
        return mTotais.getTotalPedido();
    }

    public float getTotalDesconto() {
        return mTotais.getTotalDesconto();
    }

    /**
     * The recalculation runs before onChange, so listeners see totals already recomputed from the
     * items.
     */
    public void setTotalDesconto(float pTotalDesconto) {
        mTotais.setTotalDesconto(pTotalDesconto);
        executeCalculo(false);
        onChange("total_desconto", pTotalDesconto);
    }

    public float getTotalAcrescimo() {
        return mTotais.getTotalAcrescimo();
    }

    public void setTotalAcrescimo(float pTotalAcrescimo) {
        mTotais.setTotalAcrescimo(pTotalAcrescimo);
        executeCalculo(false);
        onChange("total_acrescimo", pTotalAcrescimo);
    }

    public float getTotalDescontoPercentual() {
        return mTotais.getTotalDescontoPercentual();
    }

    /**
     * PDVPedidoTotais turns the percentage into a value first. That value then goes through
     * setTotalDesconto, so the recalculation and the change notice happen once, reported under
     * total_desconto rather than under a percentage column.
     */
    public void setTotalDescontoPercentual(float pPercentual) {
        mTotais.setTotalDescontoPercentual(pPercentual);
        setTotalDesconto(mTotais.getTotalDesconto());
    }

    public float getTotalAcrescimoPercentual() {
        return mTotais.getTotalAcrescimoPercentual();
    }

    /**
     * Follows the same path as the discount percentage, and the change is reported as
     * total_acrescimo.
     */
    public void setTotalAcrescimoPercentual(float pPercentual) {
        mTotais.setTotalAcrescimoPercentual(pPercentual);
        setTotalAcrescimo(mTotais.getTotalAcrescimo());
    }

    public Integer getEmpresaInteger() {
        return mEmpresa;
    }

    /**
     * Each field setter assigns first and then calls onChange with the column name getValores
     * uses, so listeners already see the updated value.
     */
    public void setEmpresaInteger(Integer pEmpresa) {
        mEmpresa = pEmpresa;
        onChange("fk_empresa", pEmpresa);
    }

    public Integer getCadastroInteger() {
        return mCadastro;
    }

    public void setCadastroInteger(Integer pCadastro) {
        mCadastro = pCadastro;
        onChange("fk_cliente", pCadastro);
    }

    public Integer getTipoPedidoInteger() {
        return mTipoPedido;
    }

    public void setTipoPedidoInteger(Integer pTipoPedido) {
        mTipoPedido = pTipoPedido;
        onChange("fk_tipo_pedido", pTipoPedido);
    }

    public Integer getTransportadoraInteger() {
        return mTransportadora;
    }

    public void setTransportadoraInteger(Integer pTransportadora) {
        mTransportadora = pTransportadora;
        onChange("fk_transportadora", pTransportadora);
    }

    public Integer getVendedorInteger() {
        return mVendedor;
    }

    public void setVendedorInteger(Integer pVendedor) {
        mVendedor = pVendedor;
        onChange("fk_vendedor", pVendedor);
    }

    public Integer getVendedorExternoInteger() {
        return mVendedorExterno;
    }

    public void setVendedorExternoInteger(Integer pVendedorExterno) {
        mVendedorExterno = pVendedorExterno;
        onChange("fk_vendedor_externo", pVendedorExterno);
    }

    public Integer getSysUsuarioInteger() {
        return mSysUsuario;
    }

    public void setSysUsuarioInteger(Integer pSysUsuario) {
        mSysUsuario = pSysUsuario;
        onChange("fk_usuario_ped", pSysUsuario);
    }

    public Integer getTabelaPrecoInteger() {
        return mTabelaPreco;
    }

    public void setTabelaPrecoInteger(Integer pTabelaPreco) {
        mTabelaPreco = pTabelaPreco;
        onChange("fk_tabela_preco", pTabelaPreco);
    }

    public Integer getFaturaPrazoInteger() {
        return mFaturaPrazo;
    }

    public void setFaturaPrazoInteger(Integer pFaturaPrazo) {
        mFaturaPrazo = pFaturaPrazo;
        onChange("fk_fatura_prazo", pFaturaPrazo);
    }

    public String getSeuNroPedido() {
        return mSeuNroPedido;
    }

    public void setSeuNroPedido(String pSeuNroPedido) {
        mSeuNroPedido = pSeuNroPedido;
        onChange("seu_nro_pedido", pSeuNroPedido);
    }

    public String getContato() {
        return mContato;
    }

    public void setContato(String pContato) {
        mContato = pContato;
        onChange("contato", pContato);
    }

    public String getObservacao() {
        return mObservacao;
    }

    public void setObservacao(String pObservacao) {
        mObservacao = pObservacao;
        onChange("observacao", pObservacao);
    }

    public Date getDataEmissao() {
        return mDataEmissao;
    }

    /**
     * A null emission date is accepted here, although limpar always starts with one.
     */
    public void setDataEmissao(Date pDataEmissao) {
        mDataEmissao = pDataEmissao;
        onChange("data_emissao", pDataEmissao);
    }

    public Date getDataPrevisao() {
        return mDataPrevisao;
    }

    public void setDataPrevisao(Date pDataPrevisao) {
        mDataPrevisao = pDataPrevisao;
        onChange("data_previsao", pDataPrevisao);
    }

    public TiposPedido.PedidoFretePorConta getFretePorConta() {
        return mFretePorConta;
    }

    public void setFretePorConta(TiposPedido.PedidoFretePorConta pFretePorConta) {
        mFretePorConta = pFretePorConta;
        onChange("frete_por_conta", pFretePorConta);
    }

    public TiposPedido.PedidoFinalidadeNfe getFinalidadeNFE() {
        return mFinalidadeNFE;
    }

    public void setFinalidadeNFE(TiposPedido.PedidoFinalidadeNfe pFinalidadeNFE) {
        mFinalidadeNFE = pFinalidadeNFE;
        onChange("finalidade_nfe", pFinalidadeNFE);
    }

    public TiposComum.PedidoStatus getStatus() {
        return mStatus;
    }

    public void setStatus(TiposComum.PedidoStatus pStatus) {
        mStatus = pStatus;
        onChange("status", pStatus);
    }
}
