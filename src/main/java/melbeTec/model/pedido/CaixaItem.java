/*
 * Maps one row of caixa_item to an object: setValores reads a cursor, getValores writes
 * ContentValues, and limpar resets every field, with the two enums kept as their ordinals and the
 * date in the text format of Caixa. getValores also creates the integration code the first time it
 * runs and keeps it in the field, so later saves of the same object, or of one loaded back, carry
 * the same code.
 */
package melbeTec.model.pedido;

import android.content.ContentValues;
import android.database.Cursor;

import br.com.syrotix.lib.tipo.TiposCaixa;
import br.com.syrotix.lib.tipo.TiposComum;

import futura.android.basedados.br.BaseDados;
import futura.android.basedados.br.sistema.BaseCadastro;

import melbeTec.model.geral.Caixa;

import java.util.Date;
import java.util.UUID;

/**
 * Lancamento do caixa (tabela caixa_item): um pagamento ou troco de um pedido, na forma de
 * pagamento e no caixa em que foi feito. O codigo de integracao identifica o lancamento junto ao
 * servidor e e gerado na primeira gravacao.
 */
public class CaixaItem extends BaseCadastro {

    private Integer mFk_caixa;
    private Integer mFk_pedido;
    /**
     * Id in tipo_pagamento, saved to the fk_tipo_pagamento column; the tipo_pagamento column holds
     * mCaixaItemTipo instead.
     */
    private Integer mTipoPagamento;
    private Integer mFk_cartao;
    private Integer mUsuario;
    private float mValor;
    private TiposCaixa.TipoMovimento mMovimentoTipo;
    private TiposComum.TipoCaixaItem mCaixaItemTipo;
    private String mHistorico;
    private Date mDataHora;
    private String mCodigo_Integracao;

    /** Id da forma de pagamento em dinheiro do cadastro local; 0 quando nao ha. */
    public static int getTipoPagamentoDinheiro() {
        // Finds the tipo_pagamento row whose tipo column is the DINHEIRO ordinal and returns its
        // _id; an empty lookup result becomes 0.
        String id = BaseDados.getInstance().getLoockup(String.valueOf(TiposComum.TipoPgto.DINHEIRO.ordinal()), "tipo_pagamento", "tipo", "_id", "");
        return id.isEmpty() ? 0 : Integer.parseInt(id);
    }

    @Override
    protected String getTabela() {
        return "caixa_item";
    }

    @Override
    protected void getValores(ContentValues pValores) {
        // Generated only while unset, so calling getValores, even without saving, fixes the code
        // for this object.
        if (mCodigo_Integracao == null)
            mCodigo_Integracao = UUID.randomUUID().toString();
        pValores.put("fk_caixa", mFk_caixa);
        pValores.put("fk_pedido", mFk_pedido);
        pValores.put("fk_tipo_pagamento", mTipoPagamento);
        pValores.put("fk_cartao", mFk_cartao);
        pValores.put("fk_usuario", mUsuario);
        pValores.put("valor", mValor);
        // Ordinals are stored, and a null enum stays a null column instead of failing on
        // ordinal().
        pValores.put("entrada_saida", mMovimentoTipo == null ? null : mMovimentoTipo.ordinal());
        pValores.put("tipo_pagamento", mCaixaItemTipo == null ? null : mCaixaItemTipo.ordinal());
        pValores.put("historico", mHistorico);
        pValores.put("data_hora", Caixa.formatarDataHora(mDataHora));
        pValores.put("codigo_integracao", mCodigo_Integracao);
    }

    @Override
    protected void setValores(Cursor pCursor) {
        mFk_caixa = getInteger(pCursor, "fk_caixa");
        mFk_pedido = getInteger(pCursor, "fk_pedido");
        mTipoPagamento = getInteger(pCursor, "fk_tipo_pagamento");
        mFk_cartao = getInteger(pCursor, "fk_cartao");
        mUsuario = getInteger(pCursor, "fk_usuario");
        mValor = getFloat(pCursor, "valor");
        Integer movimento = getInteger(pCursor, "entrada_saida");
        // A stored number outside the enum's range makes values()[...] throw, so the column must
        // hold a valid ordinal.
        mMovimentoTipo = movimento == null ? null : TiposCaixa.TipoMovimento.values()[movimento];
        Integer tipo = getInteger(pCursor, "tipo_pagamento");
        mCaixaItemTipo = tipo == null ? null : TiposComum.TipoCaixaItem.values()[tipo];
        mHistorico = getString(pCursor, "historico");
        mDataHora = Caixa.lerDataHora(getString(pCursor, "data_hora"));
        mCodigo_Integracao = getString(pCursor, "codigo_integracao");
    }

    @Override
    protected void limpar() {
        mFk_caixa = null;
        mFk_pedido = null;
        mTipoPagamento = null;
        mFk_cartao = null;
        mUsuario = null;
        // mValor is a primitive float, so its unset value is 0 rather than null.
        mValor = 0;
        mMovimentoTipo = null;
        mCaixaItemTipo = null;
        mHistorico = null;
        mDataHora = null;
        mCodigo_Integracao = null;
    }

    public void setValor(float pValor) {
        mValor = pValor;
    }

    public void setMovimentoTipo(TiposCaixa.TipoMovimento pMovimentoTipo) {
        mMovimentoTipo = pMovimentoTipo;
    }

    public void setTipoPagamentoInteger(Integer pTipoPagamento) {
        mTipoPagamento = pTipoPagamento;
    }

    public void setHistorico(String pHistorico) {
        mHistorico = pHistorico;
    }

    public void setFk_cartaoInteger(Integer pFk_cartao) {
        mFk_cartao = pFk_cartao;
    }

    /**
     * Takes an int, so this setter and the one for fk_pedido can never clear the foreign key; only
     * limpar and setValores set it to null.
     */
    public void setFk_caixaInteger(int pFk_caixa) {
        mFk_caixa = pFk_caixa;
    }

    public void setFk_pedidoInteger(int pFk_pedido) {
        mFk_pedido = pFk_pedido;
    }

    public void setUsuarioInteger(Integer pUsuario) {
        mUsuario = pUsuario;
    }

    public void setCaixaItemTipo(TiposComum.TipoCaixaItem pCaixaItemTipo) {
        mCaixaItemTipo = pCaixaItemTipo;
    }

    public void setDataHora(Date pDataHora) {
        mDataHora = pDataHora;
    }

    /**
     * Null until getValores runs or a saved row with a code is loaded.
     */
    public String getCodigo_Integracao() {
        return mCodigo_Integracao;
    }
}
