package melbeTec.view;

import android.app.Activity;

import br.com.syrotix.genericmodel.R;

import futura.android.consulta.dinamica.br.DinamicaConsultaView;
import futura.android.mensage.br.MensagemView;
import futura.android.util.br.FuncoesUteis;

/**
 * Consultas de cadastros do banco local para o usuario escolher um registro (DinamicaConsultaView).
 */
public class ConsultaView {

    /**
     * Os prazos de faturamento das contas do tipo (a receber ou a pagar), com pSelecionado marcado
     * (null: nenhum); o id do prazo escolhido vai para pResult. Um erro na consulta e mostrado.
     */
    public static void FaturaPrazo(Integer pSelecionado, Activity pActivity, DinamicaConsultaView.DinamicaConsultaResult pResult, melbeTec.model.pedido.FaturaPrazo.FaturaPrazoTipoConta pTipoConta) {
        try {
            // tipo_conta is stored as the enum ordinal, so reordering FaturaPrazoTipoConta changes
            // which rows match.
            DinamicaConsultaView.getInstance().consultar(pActivity, pActivity.getString(R.string.fatura_prazo_consulta),
                    "select _id, descricao from fatura_prazo where tipo_conta = ? order by _id",
                    new String[]{String.valueOf(pTipoConta.ordinal())}, pSelecionado, pResult);
        } catch (Exception ex) {
            // The error is only shown, and pResult is not called.
            MensagemView.show(pActivity, FuncoesUteis.getExceptionMessage(ex), MensagemView.MensageTipo.ERRO);
        }
    }
}
