package br.com.syrotix.model.produto;

import bindroid.trackable.TrackableField;

import melbeTec.utils.GenericUtils;

/**
 * Totais de um pedido de PDV (os do Pedido, e a copia que o dialogo de desconto edita): o total
 * dos produtos, o desconto e o acrescimo (valor e percentual sobre o total dos produtos; alterar um
 * recalcula o outro) e o total do pedido, que e o total dos produtos mais o acrescimo e menos o
 * desconto. O total do pedido e a propriedade
 * TotalPedido de uma tela ligada (UiBinder), que acompanha cada alteracao.
 */
public class PDVPedidoTotais {

    private float mTotalProduto;
    private float mTotalDesconto;
    private float mTotalAcrescimo;
    /**
     * This is trackable so a bound screen refreshes TotalPedido on every set. It starts at 0.
     */
    private final TrackableField<Float> mTotalPedido = new TrackableField<>(0f);

    private void calcular() {
        // For example, products 100, surcharge 5 and discount 10 give 95, rounded by
        // GenericUtils.arredondar.
        mTotalPedido.set(GenericUtils.arredondar(mTotalProduto + mTotalAcrescimo - mTotalDesconto));
    }

    public float getTotalProduto() {
        return mTotalProduto;
    }

    public void setTotalProduto(float pTotalProduto) {
        mTotalProduto = pTotalProduto;
        calcular();
    }

    public float getTotalPedido() {
        return mTotalPedido.get();
    }

    /** O total do pedido vem dos outros totais: um valor informado e recalculado. */
    public void setTotalPedido(float pTotalPedido) {
        calcular();
    }

    public float getTotalDesconto() {
        return mTotalDesconto;
    }

    public void setTotalDesconto(float pTotalDesconto) {
        mTotalDesconto = pTotalDesconto;
        calcular();
    }

    public float getTotalAcrescimo() {
        return mTotalAcrescimo;
    }

    public void setTotalAcrescimo(float pTotalAcrescimo) {
        mTotalAcrescimo = pTotalAcrescimo;
        calcular();
    }

    public float getTotalDescontoPercentual() {
        // Zero products give 0 instead of NaN or Infinity. For example, a discount of 15 on 200
        // gives 7.5.
        return mTotalProduto == 0 ? 0 : mTotalDesconto * 100 / mTotalProduto;
    }

    public void setTotalDescontoPercentual(float pPercentual) {
        // This stores the value, not the percentage: 10% of 200 sets the discount to 20. The
        // percentage is read back from that value, so rounding can make it differ slightly.
        setTotalDesconto(GenericUtils.arredondar(mTotalProduto * pPercentual / 100));
    }

    public float getTotalAcrescimoPercentual() {
        return mTotalProduto == 0 ? 0 : mTotalAcrescimo * 100 / mTotalProduto;
    }

    public void setTotalAcrescimoPercentual(float pPercentual) {
        // This works like the discount: 5% of 200 sets the surcharge to 10.
        setTotalAcrescimo(GenericUtils.arredondar(mTotalProduto * pPercentual / 100));
    }
}
