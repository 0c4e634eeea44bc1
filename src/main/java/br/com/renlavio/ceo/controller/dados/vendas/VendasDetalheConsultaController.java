/*
 * Splits a loaded sales-detail query result into three parts, each taken from the same result data
 * by TipoSQL: the order as a single record, its item records, and its point-of-sale payment
 * records. Each load overwrites all three fields, and they stay null until the first load.
 */
package br.com.renlavio.ceo.controller.dados.vendas;

import br.com.renlavio.ceo.controller.dados.BaseConsultaController;
import br.com.renlavio.ceo.filtro.builder.BaseFiltroBuilder;
import br.com.renlavio.ceo.lib.model.consulta.ConsultaResult;
import br.com.renlavio.ceo.lib.model.consulta.dados.vendas.ConsultaVendasDetalhe;

public class VendasDetalheConsultaController extends BaseConsultaController<ConsultaVendasDetalhe> {

    private ConsultaResult.Registro mPedido;
    private ConsultaResult.Registros mPedidoItem;
    private ConsultaResult.Registros mPagtsPDV;

    @Override
    public void onLoadConsulta(ConsultaResult result) {
        // For PEDIDO only the single Registro is kept, through getRegistro, while the item and
        // payment kinds keep the whole Registros returned for their TipoSQL.
        mPedido = ConsultaVendasDetalhe
                .getRegistrosFromDados(
                        result.getDados(),
                        ConsultaVendasDetalhe.TipoSQL.PEDIDO
                ).getRegistro();

        mPedidoItem = ConsultaVendasDetalhe
                .getRegistrosFromDados(
                        result.getDados(),
                        ConsultaVendasDetalhe.TipoSQL.PEDIDO_ITEM
                );

        mPagtsPDV = ConsultaVendasDetalhe
                .getRegistrosFromDados(
                        result.getDados(),
                        ConsultaVendasDetalhe.TipoSQL.PAGTOS_PDV
                );
    }

    public ConsultaResult.Registro getPedido() {
        return mPedido;
    }

    public ConsultaResult.Registros getPedidoItem() {
        return mPedidoItem;
    }

    public ConsultaResult.Registros getPgtosPDV() {
        return mPagtsPDV;
    }

    @Override
    public Class<? extends BaseFiltroBuilder> getFiltroBuilder() {
        // This query returns no filter builder class, unlike the synthetic sales controller.
        return null;
    }
}
