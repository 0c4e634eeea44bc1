package br.com.syrotix.model.produto;

import bindroid.trackable.TrackableField;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Totais de um pedido de PDV, fora do pedido: o total dos produtos, o desconto e o acrescimo (valor
 * e percentual sobre o total dos produtos; alterar um recalcula o outro) e o total do pedido, que e
 * o total dos produtos mais o acrescimo e menos o desconto. O total do pedido e a propriedade
 * TotalPedido de uma tela ligada (UiBinder), que acompanha cada alteracao.
 */
public class PDVPedidoTotais {

    private float mTotalProduto;
    private float mTotalDesconto;
    private float mTotalAcrescimo;
    private final TrackableField<Float> mTotalPedido = new TrackableField<>(0f);

    private static float arredondar(float pValor) {
        return new BigDecimal(Float.toString(pValor)).setScale(2, RoundingMode.HALF_UP).floatValue();
    }

    private void calcular() {
        mTotalPedido.set(arredondar(mTotalProduto + mTotalAcrescimo - mTotalDesconto));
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
        return mTotalProduto == 0 ? 0 : mTotalDesconto * 100 / mTotalProduto;
    }

    public void setTotalDescontoPercentual(float pPercentual) {
        setTotalDesconto(arredondar(mTotalProduto * pPercentual / 100));
    }

    public float getTotalAcrescimoPercentual() {
        return mTotalProduto == 0 ? 0 : mTotalAcrescimo * 100 / mTotalProduto;
    }

    public void setTotalAcrescimoPercentual(float pPercentual) {
        setTotalAcrescimo(arredondar(mTotalProduto * pPercentual / 100));
    }
}
