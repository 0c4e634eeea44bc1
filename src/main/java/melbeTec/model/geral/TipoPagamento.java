package melbeTec.model.geral;

import android.content.ContentValues;
import android.database.Cursor;

import br.com.syrotix.lib.tipo.TiposComum;

import futura.android.basedados.br.sistema.BaseCadastro;

/**
 * Forma de pagamento do cadastro local (dinheiro, cartoes, fatura...), com o tipo que decide
 * como o PDV a trata.
 */
public class TipoPagamento extends BaseCadastro {

    /**
     * Only the ordinal is used: Pagamento compares STATUS with ATIVO.ordinal(). Reordering these
     * constants changes which rows count as active.
     */
    public enum TipoPagamentoStatus {
        ATIVO,
        INATIVO
    }

    private String mDescricao;
    private Integer mTipo;
    /**
     * Starts as false, and limpar and setValores both assign a boolean, so getVendaCadastra never
     * returns null.
     */
    private Boolean mVendaCadastra = false;

    /** A forma de pagamento gravada com o id; null quando nao existe. */
    public static TipoPagamento loadTipoPagamento(int pId) {
        TipoPagamento tipoPagamento = new TipoPagamento();
        return tipoPagamento.LoadDB(pId) ? tipoPagamento : null;
    }

    @Override
    protected String getTabela() {
        return "tipo_pagamento";
    }

    @Override
    protected void getValores(ContentValues pValores) {
        pValores.put("descricao", mDescricao);
        pValores.put("tipo", mTipo);
        // Stored as the letters S and N. setValores reads anything other than S, including null,
        // as false.
        pValores.put("venda_cadastra", mVendaCadastra ? "S" : "N");
    }

    @Override
    protected void setValores(Cursor pCursor) {
        mDescricao = getString(pCursor, "descricao");
        mTipo = getInteger(pCursor, "tipo");
        mVendaCadastra = "S".equals(getString(pCursor, "venda_cadastra"));
    }

    @Override
    protected void limpar() {
        mDescricao = null;
        mTipo = null;
        mVendaCadastra = false;
    }

    public String getDescricao() {
        return mDescricao;
    }

    public Integer getTipoInteger() {
        return mTipo;
    }

    public TiposComum.TipoPgto getTipo() {
        // The stored tipo is used as an index into TipoPgto.values(), so the column must follow
        // the enum's declaration order. A value outside 0 to length - 1 throws
        // ArrayIndexOutOfBoundsException.
        return mTipo == null ? null : TiposComum.TipoPgto.values()[mTipo];
    }

    /** Se a venda com esta forma exige um cliente cadastrado. */
    public Boolean getVendaCadastra() {
        return mVendaCadastra;
    }
}
