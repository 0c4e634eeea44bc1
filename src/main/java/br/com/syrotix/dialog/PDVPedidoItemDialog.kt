/*
 * Shows a dialog for editing one order item: quantity, unit price, and surcharge and discount as
 * both value and percentage, each held in a NumericInput tied to a field of the item. show must be
 * called first. It stores the activity, item and order in the fields, builds and styles the
 * dialog, wires the inputs, and only then displays it. Edits flow from an input into the item, and
 * the related inputs are then reloaded from the item. The buttons all route through onClick:
 * confirm runs a stock check that closes the dialog on success, remove asks before taking the item
 * off the order, and cancel or finish just close it.
 */
package br.com.syrotix.dialog

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.appcompat.widget.AppCompatButton

import bindroid.BindingMode
import bindroid.converters.ToStringConverter
import bindroid.ui.UiBinder

import br.com.syrotix.architecture.NumericInputUiBinderCompat
import br.com.syrotix.genericmodel.R
import br.com.syrotix.widget.NumericInput
import br.com.syrotix.widget.NumericInputValueListener

import futura.android.application.br.MobileApp
import futura.android.basedados.br.sistema.BaseCadastro
import futura.android.br.R.string
import futura.android.mensage.br.MensagemView
import futura.android.util.br.FuncoesUteis

import melbeTec.controle.ControleEstoqueVenda
import melbeTec.model.pedido.Pedido
import melbeTec.model.pedido.PedidoItem
import melbeTec.model.pedido.PedidoItemTravaValorQtde

/**
 * Serves as the click listener for all four buttons of its own dialog, so onClick tells them apart
 * by view id.
 */
class PDVPedidoItemDialog : View.OnClickListener {

    var activity : Activity? = null
    var pedido : Pedido? = null
    var pedidoItemView : Dialog? = null
    var pedidoItem : PedidoItem? = null
    /**
     * Created anew on each show call and used only by validarEstoque.
     */
    var cnsEstoque : ControleEstoqueVenda? = null

    /**
     * pView must not be null, since it is forced with !!. pItem is also forced when the field
     * listeners are added. pEnabled decides whether the item can be edited, confirmed or removed,
     * while closing stays possible either way.
     */
    fun show(pView : Activity?, pItem : PedidoItem?, pPedido : Pedido?, pEnabled : Boolean) {
        pedidoItem = pItem
        pedido = pPedido
        activity = pView
        cnsEstoque = ControleEstoqueVenda()

        val theme = MobileApp.getInstance().themes
        this.pedidoItemView = PedidoItemDialogView(this, pView!!, theme)
        // The layout must be set before iniciaComponentes, because every findViewById there looks
        // inside it.
        this.pedidoItemView!!.setContentView(R.layout.dialog_pedido_item)

        // Touches outside the dialog do not close it, so only the buttons wired in
        // iniciaComponentes can.
        this.pedidoItemView!!.setCanceledOnTouchOutside(false)

        val colorDialog = ColorDrawable(Color.BLACK)
        // Alpha runs from 0 to 255, so 100 gives black at about 39% opacity (100 / 255) behind the
        // content.
        colorDialog.alpha = 100
        this.pedidoItemView!!.window!!.setBackgroundDrawable(colorDialog)
        this.pedidoItemView!!.window!!.attributes.windowAnimations = R.style.FullscreenDialogFragmentAnimation_VerticalSlide

        iniciaComponentes(pEnabled)

        // Shown only after all inputs, bindings and button listeners are wired.
        this.pedidoItemView!!.show()

        // Registered after show(), so the lock check runs only for edits made while the dialog is
        // open. Both are taken off the item when the dialog's window goes away (dismissed or
        // cancelled), so a later dialog or edit of the same item does not run them again.
        val quantidadeListener = BaseCadastro.FieldOnChangeListener { f, v ->
            if(f.equals("quantidade", true))
                // The field-name match ignores case, so "QUANTIDADE" triggers it too, and changes
                // to any other field are ignored by this listener.
                PedidoItemTravaValorQtde.execute(pedidoItem, QuantidadeTravaListener(this, pView))
        }

        val valorUnitarioListener = BaseCadastro.FieldOnChangeListener { f, v ->
            if(f.equals("valor_unitario", true))
                PedidoItemTravaValorQtde.execute(pedidoItem, ValorUnitarioTravaListener(this, pView))
        }
        pedidoItem!!.addFieldOnChangeListener(quantidadeListener)
        pedidoItem!!.addFieldOnChangeListener(valorUnitarioListener)
        // The two listener objects are held in local vals so that these exact instances can be
        // removed again on detach.
        this.pedidoItemView!!.window!!.decorView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}

            override fun onViewDetachedFromWindow(v: View) {
                pedidoItem!!.removeFieldOnChangeListener(quantidadeListener)
                pedidoItem!!.removeFieldOnChangeListener(valorUnitarioListener)
            }
        })
    }


    private fun iniciaComponentes(pEnabled: Boolean) {
        // Enables or disables everything under the main layout at once. The button states set
        // after this call are the ones that remain.
        FuncoesUteis.SetEnableAllItens(pedidoItemView!!.findViewById<View>(R.id.dialog_pedido_item_lyPrincipal), pEnabled)

        this.pedidoItemView!!.findViewById<AppCompatButton>(R.id.dialog_pedido_item_confirmar_button).setOnClickListener(this)
        this.pedidoItemView!!.findViewById<AppCompatButton>(R.id.dialog_pedido_item_confirmar_button).isEnabled = pEnabled
        this.pedidoItemView!!.findViewById<AppCompatButton>(R.id.dialog_pedido_item_cancelar_button).setOnClickListener(this)
        // Cancel and finish are enabled regardless of pEnabled, so a read-only dialog can still be
        // closed.
        this.pedidoItemView!!.findViewById<AppCompatButton>(R.id.dialog_pedido_item_cancelar_button).isEnabled = true
        this.pedidoItemView!!.findViewById<ImageView>(R.id.dialog_pedido_item_finish_button).setOnClickListener(this)
        this.pedidoItemView!!.findViewById<ImageView>(R.id.dialog_pedido_item_finish_button).isEnabled = true
        this.pedidoItemView!!.findViewById<AppCompatButton>(R.id.dialog_pedido_item_remove_button).setOnClickListener(this)
        this.pedidoItemView!!.findViewById<AppCompatButton>(R.id.dialog_pedido_item_remove_button).isEnabled = pEnabled

        val vlScroll = this.pedidoItemView!!.findViewById<ScrollView>(R.id.dialog_pedido_item_Scroll)
        val vlTopBar = this.pedidoItemView!!.findViewById<LinearLayout>(R.id.dialog_pedido_item_top_bar)

        // ONE_WAY: the description label follows the item's ProdutoDescricao and never writes back
        // to it.
        UiBinder.bind(vlTopBar, R.id.dialog_pedido_item_descricao, "Text", this.pedidoItem, "ProdutoDescricao", BindingMode.ONE_WAY, ToStringConverter())

        val vlQuantidade = vlScroll.findViewById<NumericInput>(R.id.dialog_pedido_item_quantidade_numeric_input_cell)
        val vlAcrescimo = vlScroll.findViewById<NumericInput>(R.id.dialog_pedido_item_acrescimo_numeric_input_cell)
        val vlAcrescimoPercentual = vlScroll.findViewById<NumericInput>(R.id.dialog_pedido_item_percentual_acrescimo_numeric_input_cell)
        val vlDesconto = vlScroll.findViewById<NumericInput>(R.id.dialog_pedido_item_desconto_numeric_input_cell)
        val vlDescontoPercentual = vlScroll.findViewById<NumericInput>(R.id.dialog_pedido_item_percentual_desconto_numeric_input_cell)
        val vlPreco = vlScroll.findViewById<NumericInput>(R.id.dialog_pedido_item_valor_numeric_input_cell)

        NumericInputUiBinderCompat.bindFloat(vlQuantidade, { pedidoItem!!.quantidade }, { 
            pedidoItem!!.quantidade = it
        })

        // Writes the typed quantity into the item as a Float. It then reads surcharge and
        // discount, value and percent, back from the item into their inputs, so the screen shows
        // whatever the item holds after the quantity change.
        vlQuantidade.setListener(object : NumericInputValueListener {
            override fun onChangeValue() {
                this@PDVPedidoItemDialog.pedidoItem!!.quantidade =
                    vlQuantidade.getNumericValueDouble().toFloat()
                vlAcrescimo.setNumericValue(this@PDVPedidoItemDialog.pedidoItem!!.acrescimoValor.toDouble())
                vlAcrescimoPercentual.setNumericValue(this@PDVPedidoItemDialog.pedidoItem!!.acrescimoPercentual.toDouble())
                vlDesconto.setNumericValue(this@PDVPedidoItemDialog.pedidoItem!!.descontoValor.toDouble())
                vlDescontoPercentual.setNumericValue(this@PDVPedidoItemDialog.pedidoItem!!.descontoPercentual.toDouble())
            }
        })

        NumericInputUiBinderCompat.bindFloat(vlPreco, { pedidoItem!!.unitValor }, { 
            pedidoItem!!.unitValor = it
        })

        // Mirrors the quantity listener: after the new unit price is stored, all four adjustment
        // inputs are reloaded from the item.
        vlPreco.setListener(object : NumericInputValueListener {
            override fun onChangeValue() {
                this@PDVPedidoItemDialog.pedidoItem!!.unitValor =
                    vlPreco.getNumericValueDouble().toFloat()
                vlAcrescimo.setNumericValue(this@PDVPedidoItemDialog.pedidoItem!!.acrescimoValor.toDouble())
                vlAcrescimoPercentual.setNumericValue(this@PDVPedidoItemDialog.pedidoItem!!.acrescimoPercentual.toDouble())
                vlDesconto.setNumericValue(this@PDVPedidoItemDialog.pedidoItem!!.descontoValor.toDouble())
                vlDescontoPercentual.setNumericValue(this@PDVPedidoItemDialog.pedidoItem!!.descontoPercentual.toDouble())
            }
        })

        NumericInputUiBinderCompat.bindFloat(vlAcrescimo, { pedidoItem!!.acrescimoValor }, { 
            pedidoItem!!.acrescimoValor = it
        })

        NumericInputUiBinderCompat.bindFloat(vlAcrescimoPercentual, { pedidoItem!!.acrescimoPercentual }, { 
            pedidoItem!!.acrescimoPercentual = it
        })

        // Surcharge value and percentage form a pair. A new value refreshes only the percentage
        // input, and the next listener does the reverse, so the input being typed in is never
        // overwritten from the item.
        vlAcrescimo.setListener(object : NumericInputValueListener {
            override fun onChangeValue() {
                this@PDVPedidoItemDialog.pedidoItem!!.acrescimoValor =
                    vlAcrescimo.getNumericValueDouble().toFloat()
                vlAcrescimoPercentual.setNumericValue(this@PDVPedidoItemDialog.pedidoItem!!.acrescimoPercentual.toDouble())
            }
        })

        vlAcrescimoPercentual.setListener(object : NumericInputValueListener {
            override fun onChangeValue() {
                this@PDVPedidoItemDialog.pedidoItem!!.acrescimoPercentual =
                    vlAcrescimoPercentual.getNumericValueDouble().toFloat()
                vlAcrescimo.setNumericValue(this@PDVPedidoItemDialog.pedidoItem!!.acrescimoValor.toDouble())
            }
        })

        NumericInputUiBinderCompat.bindFloat(vlDesconto, { pedidoItem!!.descontoValor }, { 
            pedidoItem!!.descontoValor = it
        })

        NumericInputUiBinderCompat.bindFloat(vlDescontoPercentual, { pedidoItem!!.descontoPercentual }, { 
            pedidoItem!!.descontoPercentual = it
        })

        // Discount uses the same paired refresh as the surcharge: value updates the percentage
        // input, and percentage updates the value input.
        vlDesconto.setListener(object : NumericInputValueListener {
            override fun onChangeValue() {
                this@PDVPedidoItemDialog.pedidoItem!!.descontoValor =
                    vlDesconto.getNumericValueDouble().toFloat()
                vlDescontoPercentual.setNumericValue(this@PDVPedidoItemDialog.pedidoItem!!.descontoPercentual.toDouble())
            }
        })

        vlDescontoPercentual.setListener(object : NumericInputValueListener {
            override fun onChangeValue() {
                this@PDVPedidoItemDialog.pedidoItem!!.descontoPercentual =
                    vlDescontoPercentual.getNumericValueDouble().toFloat()
                vlDesconto.setNumericValue(this@PDVPedidoItemDialog.pedidoItem!!.descontoValor.toDouble())
            }
        })
    }

    override fun onClick(v: View) {

        when (v.id) {
            R.id.dialog_pedido_item_cancelar_button,
            R.id.dialog_pedido_item_finish_button -> {
                // Closes without undoing anything, so values already written into the item by the
                // input listeners stay there.
                this.pedidoItemView!!.dismiss()
            }
            R.id.dialog_pedido_item_confirmar_button -> {
                // Focus is cleared before validarEstoque, so the stock check reads the item after
                // whatever the focused input does on losing focus.
                clearFocus()
                validarEstoque()
            }
            R.id.dialog_pedido_item_remove_button -> {
                removerProduto()
            }
        }
    }

    private fun clearFocus() {
        val vlItem = this.pedidoItemView!!.currentFocus
        // currentFocus is null when no view holds focus, hence the safe call.
        vlItem?.clearFocus()
    }

    private fun validarEstoque() {
        // The dialog stays open unless onResult is reached. An error only shows a message, and a
        // confirmation request waits for the user's answer.
        this.cnsEstoque!!.calcularEstoque(
            this.pedidoItem,
            this.pedido,
            object : ControleEstoqueVenda.CalculoEstoqueListener {
                override fun onShowConfirmacao(
                    pListener: ControleEstoqueVenda.CalculoEstoqueConfirmacaoListener,
                    pMsg: String
                ) {
                    // Only the positive button continues the calculation through pListener. The
                    // negative button closes the prompt and nothing further is called.
                    exibirConfirmacao(R.string.confirmacao, pMsg) { pListener.onConfirmacao() }
                }

                override fun onPreExecute() {}

                override fun onError(pMensagem: String) {
                    MensagemView.show(activity, pMensagem, MensagemView.MensageTipo.ERRO)
                }

                override fun onResult() {
                    this@PDVPedidoItemDialog.pedidoItemView!!.dismiss()
                }
            })

    }

    private fun removerProduto() {
        exibirConfirmacao(R.string.excluir_item, activity!!.getString(R.string.excluir_item_confirmacao)) {
            try {
                // The order is changed first and the dialog closed only afterwards. If RemoveItem
                // throws, the dialog stays open and the exception's message is shown.
                this.pedido!!.RemoveItem(this.pedidoItem)
                this.pedidoItemView!!.dismiss()
            } catch (e: Exception) {
                MensagemView.show(activity, FuncoesUteis.getExceptionMessage(e), MensagemView.MensageTipo.ERRO)
            }
        }
    }

    private fun exibirConfirmacao(tituloResId: Int, mensagem: String, onConfirmar: () -> Unit) {
        // Prefers the dialog's own context and falls back to the activity. With neither available,
        // no prompt is shown and onConfirmar never runs.
        val context = pedidoItemView?.context ?: activity ?: return
        AlertDialog.Builder(context)
            .setTitle(tituloResId)
            .setMessage(mensagem)
            .setPositiveButton(string.sim) { dialog, _ ->
                dialog.dismiss()
                // The prompt is dismissed before the action runs, so an action that shows a
                // message or closes the item dialog starts with the prompt already gone.
                onConfirmar()
            }
            .setNegativeButton(string.nao) { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

}
