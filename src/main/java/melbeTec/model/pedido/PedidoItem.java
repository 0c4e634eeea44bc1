/*
 * Keeps one order line and maps it to pedido_item. Each setter of quantity, unit price, surcharge,
 * discount, insurance or freight recalculates mTotal through calcularTotal. calcularTotal then
 * notifies the registered onCalculoAutomatico listeners, unless the item is in LOADING state.
 * Quantity and unit price rederive the money values from any nonzero percentage, while the value
 * setters rederive the percentage from the gross amount. carregarProduto and
 * setFk_codigo_barraInteger read the produto and codigo_barra tables through BaseDados to fill in
 * the product, its description and its sale price.
 */
package melbeTec.model.pedido;

import android.content.ContentValues;
import android.database.Cursor;

import futura.android.basedados.br.BaseDados;
import futura.android.basedados.br.sistema.BaseCadastro;

import melbeTec.utils.GenericUtils;

import java.util.ArrayList;

/**
 * Item de um pedido (tabela pedido_item). O total do item e quantidade x valor unitario, mais
 * acrescimo, seguro e frete, menos desconto. Acrescimo e desconto tem valor e percentual sobre
 * quantidade x valor unitario: alterar um recalcula o outro, e uma nova quantidade ou valor
 * unitario recalcula os valores pelos percentuais.
 */
public class PedidoItem extends BaseCadastro {

    /** Avisado depois de cada calculo automatico dos valores do item. */
    public interface onCalculoAutomatico {
        /**
         * value is the new item total, passed as a boxed Float.
         */
        void onCalculo(Object value);
    }

    /**
     * This list is never cleared, not even by limpar, so every listener added stays for the item's
     * lifetime.
     */
    private final ArrayList<onCalculoAutomatico> mOnCalculoListeners = new ArrayList<>();

    private Integer mFk_pedido;
    private Integer mProduto;
    private Integer mFk_codigo_barra;
    private Integer mTabelaPreco;
    /**
     * Filled only through setProduto from the produto table; it is not written to pedido_item.
     */
    private String mProdutoDescricao;
    private int mSequencia;
    private float mQuantidade;
    private float mUnitValor;
    private float mAcrescimoValor;
    private float mDescontoValor;
    private float mAcrescimoPercentual;
    private float mDescontoPercentual;
    private float mSeguroValor;
    private float mFreteValor;
    private float mTotal;

    @Override
    protected String getTabela() {
        return "pedido_item";
    }

    @Override
    protected void getValores(ContentValues pValores) {
        pValores.put("fk_pedido", mFk_pedido);
        pValores.put("fk_produto", mProduto);
        pValores.put("fk_codigo_barra", mFk_codigo_barra);
        pValores.put("fk_tabela_preco", mTabelaPreco);
        pValores.put("sequencia", mSequencia);
        pValores.put("quantidade", mQuantidade);
        pValores.put("valor_unitario", mUnitValor);
        pValores.put("acrescimo_valor", mAcrescimoValor);
        pValores.put("desconto_valor", mDescontoValor);
        pValores.put("acrescimo_percentual", mAcrescimoPercentual);
        pValores.put("desconto_percentual", mDescontoPercentual);
        pValores.put("seguro_valor", mSeguroValor);
        pValores.put("frete_valor", mFreteValor);
        pValores.put("valor_total", mTotal);
    }

    @Override
    protected void setValores(Cursor pCursor) {
        mFk_pedido = getInteger(pCursor, "fk_pedido");
        mFk_codigo_barra = getInteger(pCursor, "fk_codigo_barra");
        mTabelaPreco = getInteger(pCursor, "fk_tabela_preco");
        // Values are read straight into the fields. Nothing is recalculated and no listener is
        // called, so the stored valor_total is kept as it is.
        mSequencia = (int) getFloat(pCursor, "sequencia");
        mQuantidade = getFloat(pCursor, "quantidade");
        mUnitValor = getFloat(pCursor, "valor_unitario");
        mAcrescimoValor = getFloat(pCursor, "acrescimo_valor");
        mDescontoValor = getFloat(pCursor, "desconto_valor");
        mAcrescimoPercentual = getFloat(pCursor, "acrescimo_percentual");
        mDescontoPercentual = getFloat(pCursor, "desconto_percentual");
        mSeguroValor = getFloat(pCursor, "seguro_valor");
        mFreteValor = getFloat(pCursor, "frete_valor");
        mTotal = getFloat(pCursor, "valor_total");
        // The product is set last, through setProduto, so the description is looked up again from
        // produto.
        setProduto(getInteger(pCursor, "fk_produto"));
    }

    @Override
    protected void limpar() {
        mFk_pedido = null;
        mProduto = null;
        mFk_codigo_barra = null;
        mTabelaPreco = null;
        mProdutoDescricao = null;
        mSequencia = 0;
        mQuantidade = 0;
        mUnitValor = 0;
        mAcrescimoValor = 0;
        mDescontoValor = 0;
        mAcrescimoPercentual = 0;
        mDescontoPercentual = 0;
        mSeguroValor = 0;
        mFreteValor = 0;
        mTotal = 0;
    }

    /**
     * Poe o produto no item, com a descricao e o preco de venda do cadastro; pQuantidade, quando
     * informada, vira a quantidade do item. Em LOADING nada e avisado nem recalculado alem do total.
     */
    public void carregarProduto(int pProduto, Integer pCodigoBarra, Float pQuantidade, int pTabelaPreco, Float pValor, BaseCadastroState pState) throws Exception {
        // The caller's state applies for the whole load. The previous state is restored in
        // finally, even when the product is missing.
        BaseCadastroState state = getState();
        setState(pState);
        try {
            Cursor cursor = BaseDados.getInstance().select("select valor_venda from produto where _id = ?", new String[]{String.valueOf(pProduto)});
            float valorVenda;
            try {
                // A missing product throws before any field is changed, so the item's values stay
                // as they were.
                if (cursor == null || !cursor.moveToFirst())
                    throw new Exception("Produto " + pProduto + " não encontrado");
                valorVenda = cursor.getFloat(0);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            // setProduto only stores the product and looks up its description; the onChange that
            // follows is what reports the new product.
            setProduto(pProduto);
            onChange("fk_produto", pProduto);
            setTabelaPrecoInteger(pTabelaPreco);
            // The sale price becomes the unit price and, with nonzero percentages, rederives the
            // surcharge and discount. Example: quantity 2, price 10 and a 10% discount give a
            // discount of 2 and a total of 18.
            setUnitValor(valorVenda);
            // A null quantity keeps the current one.
            if (pQuantidade != null)
                setQuantidade(pQuantidade);
        } finally {
            setState(state);
        }
    }

    private void setProduto(Integer pProduto) {
        mProduto = pProduto;
        // A null product clears the description instead of running a query.
        mProdutoDescricao = pProduto == null ? null
                : BaseDados.getInstance().getLoockup(String.valueOf(pProduto), "produto", "_id", "descricao", "");
    }

    public void addOnCalculoListener(onCalculoAutomatico pListener) {
        mOnCalculoListeners.add(pListener);
    }

    private float getBruto() {
        return mQuantidade * mUnitValor;
    }

    /** Recalcula acrescimo e desconto pelos percentuais (quando ha percentual) e o total. */
    private void calcularPelosPercentuais() {
        if (mAcrescimoPercentual != 0)
            mAcrescimoValor = GenericUtils.arredondar(getBruto() * mAcrescimoPercentual / 100);
        if (mDescontoPercentual != 0)
            mDescontoValor = GenericUtils.arredondar(getBruto() * mDescontoPercentual / 100);
        calcularTotal();
    }

    private void calcularTotal() {
        mTotal = GenericUtils.arredondar(getBruto() + mAcrescimoValor + mSeguroValor + mFreteValor - mDescontoValor);
        // In LOADING the total is still stored; only the notice is skipped.
        if (getState() == BaseCadastroState.LOADING)
            return;
        // A copy is iterated so that a listener can add listeners without breaking the loop.
        for (onCalculoAutomatico listener : new ArrayList<>(mOnCalculoListeners))
            listener.onCalculo(mTotal);
    }

    private float getPercentual(float pValor) {
        // A zero gross (no quantity or no price) gives 0% instead of dividing by zero. Example: a
        // gross of 20 and a value of 3 give 15%.
        return getBruto() == 0 ? 0 : pValor * 100 / getBruto();
    }

    public void setFk_pedidoInteger(Integer pFk_pedido) {
        mFk_pedido = pFk_pedido;
    }

    public Integer getProdutoInteger() {
        return mProduto;
    }

    public String getProdutoDescricao() {
        return mProdutoDescricao;
    }

    public Integer getFk_codigo_barraInteger() {
        return mFk_codigo_barra;
    }

    /** O codigo de barras traz o produto dele, quando e outro que o do item. */
    public void setFk_codigo_barraInteger(Integer pFk_codigo_barra) {
        mFk_codigo_barra = pFk_codigo_barra;
        if (pFk_codigo_barra != null) {
            String produto = BaseDados.getInstance().getLoockup(String.valueOf(pFk_codigo_barra), "codigo_barra", "_id", "fk_produto", "");
            // An empty lookup result leaves the product as it is. Only a different product is
            // applied, and the unit price and total are not reloaded.
            if (!produto.isEmpty() && !Integer.valueOf(produto).equals(mProduto))
                setProduto(Integer.valueOf(produto));
        }
        onChange("fk_codigo_barra", pFk_codigo_barra);
    }

    public Integer getTabelaPrecoInteger() {
        return mTabelaPreco;
    }

    public void setTabelaPrecoInteger(Integer pTabelaPreco) {
        mTabelaPreco = pTabelaPreco;
        onChange("fk_tabela_preco", pTabelaPreco);
    }

    public int getSequencia() {
        return mSequencia;
    }

    public void setSequencia(int pSequencia) {
        mSequencia = pSequencia;
        onChange("sequencia", pSequencia);
    }

    public float getQuantidade() {
        return mQuantidade;
    }

    /**
     * Percentages win over stored values here. Example: a 10% discount with quantity 3 at price 10
     * becomes 3.00 after this call.
     */
    public void setQuantidade(float pQuantidade) {
        mQuantidade = pQuantidade;
        calcularPelosPercentuais();
        onChange("quantidade", pQuantidade);
    }

    public float getUnitValor() {
        return mUnitValor;
    }

    public void setUnitValor(float pUnitValor) {
        mUnitValor = pUnitValor;
        calcularPelosPercentuais();
        onChange("valor_unitario", pUnitValor);
    }

    public float getAcrescimoValor() {
        return mAcrescimoValor;
    }

    public void setAcrescimoValor(float pAcrescimoValor) {
        // Example: with a gross of 50, a value of 5 stores 10%. With a gross of 0 the percentage
        // becomes 0, so a later quantity change keeps this value instead of scaling it.
        mAcrescimoValor = pAcrescimoValor;
        mAcrescimoPercentual = getPercentual(pAcrescimoValor);
        calcularTotal();
        onChange("acrescimo_valor", pAcrescimoValor);
    }

    public float getDescontoValor() {
        return mDescontoValor;
    }

    public void setDescontoValor(float pDescontoValor) {
        mDescontoValor = pDescontoValor;
        mDescontoPercentual = getPercentual(pDescontoValor);
        calcularTotal();
        onChange("desconto_valor", pDescontoValor);
    }

    public float getAcrescimoPercentual() {
        return mAcrescimoPercentual;
    }

    /**
     * Setting the percentage to 0 also zeroes the value. A quantity change, by contrast, leaves a
     * value with 0% untouched.
     */
    public void setAcrescimoPercentual(float pAcrescimoPercentual) {
        mAcrescimoPercentual = pAcrescimoPercentual;
        mAcrescimoValor = GenericUtils.arredondar(getBruto() * pAcrescimoPercentual / 100);
        calcularTotal();
        onChange("acrescimo_percentual", pAcrescimoPercentual);
    }

    public float getDescontoPercentual() {
        return mDescontoPercentual;
    }

    public void setDescontoPercentual(float pDescontoPercentual) {
        mDescontoPercentual = pDescontoPercentual;
        mDescontoValor = GenericUtils.arredondar(getBruto() * pDescontoPercentual / 100);
        calcularTotal();
        onChange("desconto_percentual", pDescontoPercentual);
    }

    public float getSeguroValor() {
        return mSeguroValor;
    }

    /**
     * Insurance and freight have no percentage and are added to the total as given.
     */
    public void setSeguroValor(float pSeguroValor) {
        mSeguroValor = pSeguroValor;
        calcularTotal();
        onChange("seguro_valor", pSeguroValor);
    }

    public float getFreteValor() {
        return mFreteValor;
    }

    public void setFreteValor(float pFreteValor) {
        mFreteValor = pFreteValor;
        calcularTotal();
        onChange("frete_valor", pFreteValor);
    }

    /** Total do item. */
    public float getTotal() {
        return mTotal;
    }
}
