/*
 * Loads one row of the pedido table into a read-only snapshot. loadPedido creates the object, sets
 * the id and fills it through LoadDB, which ends in setValores. getValores throws
 * UnsupportedOperationException, so any save path that asks for values fails instead of writing
 * this partial view.
 */
package melbeTec.model.pedido;

import android.content.ContentValues;
import android.database.Cursor;

import br.com.syrotix.lib.tipo.TiposComum;

import futura.android.basedados.br.sistema.BaseCadastro;

import melbeTec.utils.GenericUtils;

/**
 * Consulta (somente leitura) do cabecalho de um pedido do banco local: cliente, empresa, prazo,
 * situacao e totais, com os impostos (IPI, FCP-ST e ST).
 */
public class PedidoLookup extends BaseCadastro {

    private Integer mEmpresa;
    private Integer mCadastro;
    private Integer mFaturaPrazo;
    private TiposComum.PedidoStatus mStatus;
    /**
     * Boxed, but it starts at 0 and limpar resets it to 0.
     */
    private Float mTotalPedido = 0f;
    private float mTotalDesconto;
    private float mTotalAcrescimo;
    private float mIpiValor;
    private float mTotalFCPSTValor;
    private float mTotalStValor;

    /** O pedido gravado com o id (vazio, com o id, quando nao ha registro). */
    public static PedidoLookup loadPedido(int pId) {
        PedidoLookup pedido = new PedidoLookup();
        pedido.setId(pId);
        // The LoadDB result is ignored, so the caller gets the object either way.
        pedido.LoadDB(pId);
        return pedido;
    }

    public boolean LoadDB(int pId) {
        return super.LoadDB(pId);
    }

    @Override
    protected String getTabela() {
        return "pedido";
    }

    @Override
    protected void getValores(ContentValues pValores) {
        throw new UnsupportedOperationException("PedidoLookup é somente leitura");
    }

    @Override
    protected void setValores(Cursor pCursor) {
        mEmpresa = getInteger(pCursor, "fk_empresa");
        mCadastro = getInteger(pCursor, "fk_cliente");
        mFaturaPrazo = getInteger(pCursor, "fk_fatura_prazo");
        Integer status = getInteger(pCursor, "status");
        // Status is mapped back by ordinal, the same way Pedido writes it.
        mStatus = status == null ? null : TiposComum.PedidoStatus.values()[status];
        mTotalPedido = getFloat(pCursor, "total_pedido");
        mTotalDesconto = getFloat(pCursor, "total_desconto");
        mTotalAcrescimo = getFloat(pCursor, "total_acrescimo");
        // These tax totals are only read here; Pedido does not write these columns.
        mIpiValor = getFloat(pCursor, "total_ipi_valor");
        mTotalFCPSTValor = getFloat(pCursor, "total_fcp_st_valor");
        mTotalStValor = getFloat(pCursor, "total_st_valor");
    }

    @Override
    protected void limpar() {
        mEmpresa = null;
        mCadastro = null;
        mFaturaPrazo = null;
        mStatus = null;
        mTotalPedido = 0f;
        mTotalDesconto = 0;
        mTotalAcrescimo = 0;
        mIpiValor = 0;
        mTotalFCPSTValor = 0;
        mTotalStValor = 0;
    }

    public Integer getEmpresa() {
        return mEmpresa;
    }

    public Integer getCadastro() {
        return mCadastro;
    }

    /** Prazo de faturamento; 0 quando o pedido nao tem. */
    public int getFaturaPrazo() {
        return mFaturaPrazo == null ? 0 : mFaturaPrazo;
    }

    public TiposComum.PedidoStatus getStatus() {
        return mStatus;
    }

    public Float getTotalPedido() {
        return mTotalPedido;
    }

    public float getTotalDesconto() {
        return mTotalDesconto;
    }

    public float getTotalAcrescimo() {
        return mTotalAcrescimo;
    }

    public float getIpiValor() {
        return mIpiValor;
    }

    public float getTotalFCPSTValor() {
        return mTotalFCPSTValor;
    }

    public float getTotalStValor() {
        return mTotalStValor;
    }

    /** Soma dos impostos, como "R$ 1,23". */
    public String getImpostFormatado() {
        // Example: IPI 1.00, FCP-ST 0.20 and ST 0.03 add up to 1.23 before formatting. The "R$ "
        // prefix is added here, and the number format comes from GenericUtils.
        return "R$ " + GenericUtils.formatarValor(mIpiValor + mTotalFCPSTValor + mTotalStValor);
    }
}
