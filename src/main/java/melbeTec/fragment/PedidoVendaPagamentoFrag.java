/*
 * Shows an order's payment lines in a list where the user can fill, duplicate or clear them, while
 * one-way bindings keep the total labels in step with the model. The host activity must implement
 * Listener and supply the Pagamento in onActivityCreated, and the adapter, the bindings and every
 * dialog callback then read and change that one shared object. A tap validates a line and opens
 * the value dialog, or runs a replication request first for TROCADEVOLUCAO lines. A long press
 * duplicates a line. After a value is set, card lines go on to card selection and then the NSU
 * dialog, and a cancel or failure there sets the line back to zero.
 */
package melbeTec.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bindroid.BindingMode;
import bindroid.ui.UiBinder;

import br.com.syrotix.genericmodel.R;
import br.com.syrotix.lib.tipo.TiposComum.CartaoTipo;
import br.com.syrotix.lib.tipo.TiposComum.TipoPgto;

import com.embarcadero.javaandroid.TJSONArray;
import com.embarcadero.javaandroid.TJSONNumber;
import com.embarcadero.javaandroid.TJSONObject;

import futura.android.application.br.ExceptionRes;
import futura.android.mensage.br.MensagemView;
import futura.android.mensage.br.MensagemView.MensageTipo;
import futura.android.util.br.FuncoesUteis;

import melbeTec.dialog.CartaoDialog;
import melbeTec.dialog.CartaoNsuDialog;
import melbeTec.dialog.PedidoVendaPagamentoItemDialog;
import melbeTec.dialog.PedidosTrocaDevolucaoDialog;
import melbeTec.model.pedido.Pagamento;
import melbeTec.model.pedido.Pagamento.PagamentoItem;
import melbeTec.replicador.controle.ControleReplicacaoGetTrocaDevolucao;
import melbeTec.replicador.core.ReplicadorSincronoRunnable;
import melbeTec.utils.GenericUtils;

public class PedidoVendaPagamentoFrag extends Fragment
{
    /**
     * Implemented by the host activity. Its result becomes mPagamento, and a null return leaves
     * the fragment with no adapter and no bindings.
     */
    public interface Listener
    {
        Pagamento onGetPagamento();
    }

    /**
     * Shared payment model behind the rows, labels and dialogs. It is assigned only in
     * onActivityCreated and stays null if the Listener check fails or the host returns null.
     */
    private Pagamento mPagamento;

    public PedidoVendaPagamentoFrag()
    {
        super();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_pagamento_view, parent, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        // The Listener check must come before the cast below, which would otherwise throw. On
        // failure an error message is shown and the list is never set up.
        super.onActivityCreated(savedInstanceState);

        if(!(getActivity() instanceof Listener))
        {
            MensagemView.show(getActivity(), "Interface PedidoVendaPagamentoFrag.Listener não implementada.", MensageTipo.ERRO);
            return;
        }

        if((mPagamento = ((Listener) getActivity()).onGetPagamento()) == null)
            return;

        // Components and bindings are only set up after mPagamento is known to be non-null,
        // because both dereference it.
        this.iniciaComponentes();

        this.dataBinding();
    }

    /**
     * Phones get a single column and tablets a two-column grid. The adapter holds no copy of the
     * items and reads them from mPagamento on every bind.
     */
    private void iniciaComponentes()
    {
        RecyclerView rvItens = getView().findViewById(R.id.PagamentoFrag_rvItens);

        if(!FuncoesUteis.isDispositivoTablet(getActivity()))
            rvItens.setLayoutManager(new LinearLayoutManager(getActivity()));
        else
            rvItens.setLayoutManager(new GridLayoutManager(getActivity(), 2));

        rvItens.setAdapter(new CaixaItemAdapter());
    }

    /**
     * Used after ordering may have moved many rows at once, so a full refresh replaces per-item
     * notifications.
     */
    private void atualizarListaAfterItemDuplicado()
    {
        RecyclerView rvItens = getView().findViewById(R.id.PagamentoFrag_rvItens);

        if(rvItens.getAdapter() != null)
            rvItens.getAdapter().notifyDataSetChanged();
    }

    /**
     * Each label is bound one way to a property of mPagamento, so it follows the model but never
     * writes back. Views are looked up through the activity, so these ids must be in the
     * activity's view hierarchy once this runs.
     */
    private void dataBinding()
    {
        UiBinder.bind(getActivity(), R.id.PagamentoFrag_tvTotalPedido, "Text", mPagamento, "TotalPedidoFormatado", BindingMode.ONE_WAY);
        UiBinder.bind(getActivity(), R.id.PagamentoFrag_tvTotalPago, "Text", mPagamento, "TotalPagoFormatado", BindingMode.ONE_WAY);
        UiBinder.bind(getActivity(), R.id.PagamentoFrag_tvTroco, "Text", mPagamento, "TrocoFormatado", BindingMode.ONE_WAY);
        UiBinder.bind(getActivity(), R.id.PagamentoFrag_tvRestante, "Text", mPagamento, "Restante", BindingMode.ONE_WAY);
        UiBinder.bind(getActivity(), R.id.PagamentoFrag_tvImpostos, "Text", mPagamento, "Imposto", BindingMode.ONE_WAY);
        UiBinder.bind(getActivity(), R.id.PagamentoFrag_tvDesconto, "Text", mPagamento, "TotalDescontoFormatado", BindingMode.ONE_WAY);
        UiBinder.bind(getActivity(), R.id.PagamentoFrag_tvAcrescimo, "Text", mPagamento, "TotalAcrescimoFormatado", BindingMode.ONE_WAY);
    }

    /**
     * Maps CARTAODEBITO to DEBITO and CARTAOCREDITO to CREDITO. Any other type throws, so only
     * debit or credit lines may reach this method.
     */
    private CartaoTipo getCartaoTipo(PagamentoItem pItem) throws Exception
    {
        switch (pItem.getTipoPagamento().getTipo())
        {
            case CARTAODEBITO: return CartaoTipo.DEBITO;

            case CARTAOCREDITO: return CartaoTipo.CREDITO;

            default:
                throw new ExceptionRes(R.string.tipo_cartao_invalido);
        }
    }

    /**
     * Holds the inflated row root. Its child views are looked up again on each bind.
     */
    public class CaixaItemViewHolder extends RecyclerView.ViewHolder
    {
        public LinearLayout mLinearLayout;

        public CaixaItemViewHolder(LinearLayout v)
        {
            super(v);
            mLinearLayout = v;
        }
    }

    /**
     * Row positions are indices into mPagamento's item list, so every change to that list must be
     * followed by a matching notify call or the rows will go out of step.
     */
    public class CaixaItemAdapter extends RecyclerView.Adapter<CaixaItemViewHolder>
    {
        private int lastPosition = -1;

        public CaixaItemAdapter()
        {
            super();
        }

        @Override
        public CaixaItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.pagamento_item, parent, false);

            return new CaixaItemViewHolder(v);
        }

        @Override
        public void onBindViewHolder(CaixaItemViewHolder holder, int position)
        {
            // The listeners below capture this item object rather than the position, so they still
            // act on the right line after rows are reordered.
            final PagamentoItem item = mPagamento.getPagamentoItem(position);

            TextView tvDescricao = holder.mLinearLayout.findViewById(R.id.PagamentoItem_tvDescricao);

            TextView tvValor = holder.mLinearLayout.findViewById(R.id.PagamentoItem_tvValor);

            tvDescricao.setText(item.getTipoPagamento().getDescricao());
            tvValor.setText("R$ " + GenericUtils.formatarValor(item.getValor()));

            holder.mLinearLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        // validarItem runs before any dialog. If it throws, the message is shown
                        // and no dialog opens.
                        mPagamento.validarItem(item);

                        setPagamentoValor(item);
                    }
                    catch (Exception e)
                    {
                        MensagemView.show(getActivity(), FuncoesUteis.getExceptionMessage(e), MensageTipo.ERRO);
                    }
                }
            });

            holder.mLinearLayout.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    // Returning false for a zero-value line lets the press fall through without
                    // duplicating, so only a line that already holds a value can be split.
                    if(item.getValor() == 0)
                        return false;

                    try
                    {
                        // Duplication is refused once the order is fully paid. For example, with a
                        // total of 100.00 and 100.00 already paid, this throws.
                        if(mPagamento.getTotalPago() >= mPagamento.getTotalPedido())
                            throw new ExceptionRes(R.string.valor_total_pedido_ja_pago);

                        mPagamento.validarItem(item);

                        duplicarFormaPagamento(item);
                    }
                    catch (Exception e)
                    {
                        MensagemView.show(getActivity(), FuncoesUteis.getExceptionMessage(e), MensageTipo.ERRO);

                        return false;
                    }

                    // Returning true consumes the long press, so the plain click listener does not
                    // also fire.
                    return true;
                }
            });

            // Lines flagged as temporary duplicates play the enter animation on each bind.
            if(item.isPagamentoDuplicadoTemporario())
                this.setAnimation(holder.mLinearLayout, true);
        }

        private void setAnimation(View viewToAnimate, boolean animar)
        {
            if(animar)
            {
                Animation aniEnter = AnimationUtils.loadAnimation(getContext(), R.anim.trans_dialog_enter);

                viewToAnimate.startAnimation(aniEnter);
            }
            else
            {
                Animation aniExit = AnimationUtils.loadAnimation(getContext(), R.anim.trans_dialog_exit);

                viewToAnimate.startAnimation(aniExit);
            }
        }

        /**
         * The new line opens straight away in the value dialog, where cancelling removes it again.
         * If ordering changed, the whole list is refreshed.
         */
        private void duplicarFormaPagamento(PagamentoItem item)
        {
            PagamentoItem pDuplicado = mPagamento.duplicarFormaPagamento(item);

            setPagamentoValor(pDuplicado);

            if(mPagamento.ordenarPagamentos())
                atualizarListaAfterItemDuplicado();
        }

        @Override
        public int getItemCount()
        {
            return mPagamento.getPagamentoItemCount();
        }

        /**
         * An empty line cannot be filled once the order is fully paid, but a line that already
         * holds a value can still be edited. Any failure here, including the throw from the next
         * check, is shown as a message.
         */
        private void setPagamentoValor(final PagamentoItem item)
        {
            try
            {
                if(item.getValor() == 0 && mPagamento.getTotalPago() >= mPagamento.getTotalPedido())
                    throw new ExceptionRes(R.string.valor_total_pedido_ja_pago);

                // TROCADEVOLUCAO lines get their value from the replication flow. All other types
                // use the value dialog.
                if(item.getTipoPagamento().getTipo() == TipoPgto.TROCADEVOLUCAO)
                {
                    setPagamentoTrocaDevolucao(item);
                }
                else
                {
                    PedidoVendaPagamentoItemDialog.show(getActivity(), item, new PedidoVendaPagamentoItemDialog.Listener()
                    {
                        @Override
                        public void onSetValor(PagamentoItem item, final Float valor)
                        {
                            try
                            {
                                // Errors from setValorItem are shown here. One example is the
                                // no-change rule in afterSetPagamentoValor.
                                setValorItem(item, valor);
                            }
                            catch (Exception e)
                            {
                                MensagemView.show(getActivity(), FuncoesUteis.getExceptionMessage(e), MensageTipo.ERRO);
                            }
                        }

                        @Override
                        public void onCancel(PagamentoItem item)
                        {
                            // Cancelling removes the line only when it is a temporary duplicate,
                            // and otherwise leaves it unchanged.
                            deleteValorItem(item);
                        }
                    }, mPagamento);
                }

            }
            catch (Exception e)
            {
                MensagemView.show(getActivity(), FuncoesUteis.getExceptionMessage(e), MensageTipo.ERRO);
            }
        }

        /**
         * Only temporary duplicates are removed, and any other line is left untouched. The value
         * is zeroed first.
         */
        private void deleteValorItem(PagamentoItem item)
        {
            if(!item.isPagamentoDuplicadoTemporario())
                return;

            item.setValor(0);

            // The position is read before removal so that notifyItemRemoved still gets the row's
            // former index.
            int pos = mPagamento.indexOf(item);

            mPagamento.removePagamento(item);

            notifyItemRemoved(pos);
        }

        /**
         * Negative input is treated as 0. A zero value on a type that canRemove accepts leads to
         * deletion. Otherwise, zero clears the card data and keeps the line at 0. Any value goes
         * on to afterSetPagamentoValor, which does nothing for zero. For example, 50.00 on a
         * credit line leads to card selection.
         */
        private void setValorItem(PagamentoItem item, float valor) throws Exception
        {
            if(valor < 0)
                valor = 0;

            if(valor == 0 && mPagamento.canRemove(item.getTipoPagamento()))
            {
                // The flag is set before deleteValorItem, which returns early unless
                // isPagamentoDuplicadoTemporario is true.
                item.setPagamentoDuplicado(true);

                deleteValorItem(item);
            }
            else
            {
                if(valor == 0)
                    item.limparDadosCartao();

                item.setValor(valor);

                // The row is redrawn before the follow-up checks, which may open more dialogs or
                // reset the value again.
                notifyItemChanged(mPagamento.indexOf(item));

                afterSetPagamentoValor(item);
            }
        }

        /**
         * Runs a replication request for this order and handles the result asynchronously in the
         * callbacks. The returned type decides whether the credit is applied directly or the user
         * first picks an order.
         */
        private void setPagamentoTrocaDevolucao(final PagamentoItem pItem) throws Exception
        {
            final ControleReplicacaoGetTrocaDevolucao trocaDevolucao = new ControleReplicacaoGetTrocaDevolucao();

            trocaDevolucao.setPedidoId(mPagamento.getPedido().getId());

            trocaDevolucao.setOnFinalizada(new ReplicadorSincronoRunnable.ReplicacaoFinalizada()
            {
                @Override
                public void OnSucesso()
                {
                    try
                    {
                        // A type other than COMPLETA or SIMPLES leaves the line unchanged.
                        switch (trocaDevolucao.getTrocaPDVTipo())
                        {
                            case COMPLETA:
                                setPagamentoTrocaDevolucaoCompleta(pItem, trocaDevolucao.getCredito(), trocaDevolucao.getPedidos());
                                break;

                            case SIMPLES:
                                setPagamentoTrocaDevolucaoSimples(pItem, trocaDevolucao.getPedidos());
                                break;
                        }
                    }
                    catch (Exception e)
                    {
                        MensagemView.show(getActivity(), FuncoesUteis.getExceptionMessage(e), MensageTipo.ERRO);
                    }
                }

                @Override
                public void OnErro(String mensagem)
                {
                    // A replication error is only reported, and the line keeps its previous value.
                    MensagemView.show(getActivity(), mensagem, MensageTipo.ERRO);
                }
            });

            trocaDevolucao.execute(getActivity());
        }

        /**
         * The credit is capped at what is still owed. For example, a credit of 80 with a total of
         * 100 and 50 already paid becomes 50, so this line never creates change.
         */
        private void setPagamentoTrocaDevolucaoCompleta(PagamentoItem pItem, float credito, TJSONArray pedidos) throws Exception
        {
            float restante = mPagamento.getTotalPedido() - mPagamento.getTotalPago();

            if(credito > restante)
                credito = restante;

            mPagamento.setPedidosTrocaDevolucao(pedidos);

            setValorItem(pItem, credito);
        }

        /**
         * The user picks one order from the list. A null choice does nothing.
         */
        private void setPagamentoTrocaDevolucaoSimples(final PagamentoItem pItem, TJSONArray pedidos) throws Exception
        {
            PedidosTrocaDevolucaoDialog.show(getActivity(), pedidos, new PedidosTrocaDevolucaoDialog.Listener()
            {
                @Override
                public void onGetPedido(TJSONObject pedido)
                {
                    if(pedido == null)
                        return;

                    try
                    {
                        // ID and TOTAL_PEDIDO must be numeric JSON values, because the casts throw
                        // otherwise and the error is shown.
                        TJSONNumber tjID = (TJSONNumber) pedido.get("ID").value;
                        int pedidoID = tjID.getValue().intValue();

                        TJSONNumber tjTP = (TJSONNumber) pedido.get("TOTAL_PEDIDO").value;
                        float totalPedido = tjTP.getValue().floatValue();

                        float restante = mPagamento.getTotalPedido() - mPagamento.getTotalPago();

                        // The same cap applies here. For example, a chosen order of 120 against 30
                        // still owed sets 30.
                        if(totalPedido > restante)
                            totalPedido = restante;

                        mPagamento.setTrocaDevolucaoPedidoID(pedidoID);

                        setValorItem(pItem, totalPedido);
                    }
                    catch (Exception e)
                    {
                        MensagemView.show(getActivity(), FuncoesUteis.getExceptionMessage(e), MensageTipo.ERRO);
                    }
                }
            });
        }

        /**
         * Only DINHEIRO lines may push the total paid past the order total. Any other type is
         * reset to 0, which can also remove it, and the exception goes to the caller's message.
         * For example, with a total of 100, a 70 debit line after 50 paid gives 120, so the line
         * is reset.
         */
        private void afterSetPagamentoValor(PagamentoItem pItem) throws Exception
        {
            if(pItem.getValor() <= 0)
                return;

            if(mPagamento.getTotalPago() > mPagamento.getTotalPedido() && pItem.getTipoPagamento().getTipo() != TipoPgto.DINHEIRO)
            {
                setValorItem(pItem, 0);

                throw new ExceptionRes(R.string.tipo_pagamento_sem_troco);
            }

            // Only debit and credit lines continue to card data. Other types end here.
            switch (pItem.getTipoPagamento().getTipo())
            {
                case CARTAODEBITO:
                case CARTAOCREDITO:

                    setCartaoID(pItem);

                    break;
            }
        }

        /**
         * When getVendaCadastra is false, the card kind is stored and the NSU dialog opens
         * directly. Otherwise the user picks a card for the order's company first. A zero id, a
         * failure while loading, or a dialog error all clear the card data and zero the value.
         */
        private void setCartaoID(final PagamentoItem pItem) throws Exception
        {
            if(!pItem.getTipoPagamento().getVendaCadastra())
            {
                pItem.setTipoCartao(getCartaoTipo(pItem).ordinal());

                setDadosTef(pItem);

                return;
            }

            CartaoDialog.show(getActivity(), mPagamento.getPedido().getEmpresa(), getCartaoTipo(pItem), new CartaoDialog.Listener()
            {
                @Override
                public void onGetCartao(int cartaoId)
                {
                    try
                    {
                        if(cartaoId == 0)
                        {
                            cancelarDadosCartao(pItem);

                            throw new ExceptionRes(R.string.cartao_invalido);
                        }

                        pItem.setCartaoId(cartaoId);

                        pItem.carregarDadosCartao();

                        setDadosTef(pItem);
                    }
                    catch (Exception e)
                    {
                        cancelarDadosCartao(pItem);

                        MensagemView.show(getActivity(), FuncoesUteis.getExceptionMessage(e), MensageTipo.ERRO);
                    }
                }

                @Override
                public void onErro(Exception e)
                {
                    cancelarDadosCartao(pItem);

                    MensagemView.show(getActivity(), FuncoesUteis.getExceptionMessage(e), MensageTipo.ERRO);
                }
            });
        }

        private void setDadosTef(final PagamentoItem pItem) throws Exception
        {
            // Fills in the card kind only when the card-selection path left it unset, so a value
            // stored earlier is kept.
            if(pItem.getTipoCartao() == null)
                pItem.setTipoCartao(getCartaoTipo(pItem).ordinal());

            CartaoNsuDialog.show(getActivity(), pItem, new CartaoNsuDialog.Listener()
            {
                @Override
                public void onConfirmar(PagamentoItem pItem, String admCodigo, String rede, String nsu)
                {
                    // Confirming stores the three entries on the line and redraws only that row.
                    pItem.setDadosTef(admCodigo, rede,nsu);

                    notifyItemChanged(mPagamento.indexOf(pItem));
                }

                @Override
                public void onCancel(PagamentoItem pItem)
                {
                    cancelarDadosCartao(pItem);
                }
            });
        }

        /**
         * Unlike setValorItem with 0, this never removes the line and skips
         * afterSetPagamentoValor, so no further dialogs open after a cancel.
         */
        private void cancelarDadosCartao(PagamentoItem pItem)
        {
            pItem.limparDadosCartao();

            pItem.setValor(0);

            notifyItemChanged(mPagamento.indexOf(pItem));
        }

    }

}
