/*
 * Shows a modal dialog where an order's discount and surcharge can be edited as an amount or as a
 * percentage, and writes the confirmed amounts back to the order. show copies the order's totals
 * into the PDVPedidoTotais held in pedido, builds the dialog and calls iniciaComponentes, which
 * binds the total label and the four numeric inputs to that working copy. Edits change only the
 * working copy until the confirm button runs onConfirma. Closing through the icon or the close
 * button dismisses the dialog and discards them. The instance is its own click listener, so
 * onClick dispatches by view id.
 */
package br.com.syrotix.dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout

import bindroid.BindingMode
import bindroid.converters.ToStringConverter
import bindroid.ui.UiBinder

import br.com.syrotix.architecture.NumericInputUiBinderCompat
import br.com.syrotix.genericmodel.R
import br.com.syrotix.model.produto.PDVPedidoTotais
import br.com.syrotix.widget.NumericInput
import br.com.syrotix.widget.NumericInputValueListener

import futura.android.application.br.MobileApp
import futura.android.util.br.FuncoesUteis

import melbeTec.model.geral.Parametros
import melbeTec.model.pedido.Pedido

import java.text.DecimalFormat

class PDVAcrescimosDescontosDialog : View.OnClickListener {

    /**
     * A new dialog is built on every call to show, and this stays null until the first call.
     */
    var pDVAcrescimosDescontosView: Dialog? = null
    var activity: Activity? = null
    var pedidoOriginal: Pedido? = null
    /**
     * This working copy is created once per instance and refilled by each show, so values left
     * from a dismissed session are overwritten rather than carried over.
     */
    var pedido: PDVPedidoTotais? = PDVPedidoTotais()

    /**
     * pView and pPedido must not be null, since the !! dereferences throw otherwise. With pEnabled
     * false the dialog is read-only: the inputs and the confirm button are disabled, but it can
     * still be closed.
     */
    fun show(pView: Activity?, pPedido: Pedido?, pEnabled: Boolean) {
        this.pedidoOriginal = pPedido
        // All six totals are copied so the dialog starts from the order's current state and not
        // from the previous session's edits.
        this.pedido!!.totalProduto = pedidoOriginal!!.totalProduto
        this.pedido!!.totalPedido = pedidoOriginal!!.totalPedido
        this.pedido!!.totalDesconto = pedidoOriginal!!.totalDesconto
        this.pedido!!.totalAcrescimo = pedidoOriginal!!.totalAcrescimo
        this.pedido!!.totalDescontoPercentual = pedidoOriginal!!.totalDescontoPercentual
        this.pedido!!.totalAcrescimoPercentual = pedidoOriginal!!.totalAcrescimoPercentual
        activity = pView
        pDVAcrescimosDescontosView = object : Dialog(pView!!, MobileApp.getInstance().themes) {}
        pDVAcrescimosDescontosView!!.setContentView(R.layout.dialog_acrescimos_descontos)
        pDVAcrescimosDescontosView!!.setCanceledOnTouchOutside(false)
        val colorDrawable = ColorDrawable(Color.BLACK)
        // Alpha runs from 0 to 255, so 100 gives a black backdrop at roughly 39% opacity.
        colorDrawable.alpha = 100
        pDVAcrescimosDescontosView!!.window!!.setBackgroundDrawable(colorDrawable)
        pDVAcrescimosDescontosView!!.window!!.attributes.windowAnimations = R.style.FullscreenDialogFragmentAnimation_VerticalSlide
        // Bindings and listeners are attached before show, so they are in place when the dialog
        // first appears.
        iniciaComponentes(pEnabled)
        pDVAcrescimosDescontosView!!.show()
    }

    private fun iniciaComponentes(pEnabled: Boolean) {

        pDVAcrescimosDescontosView!!.findViewById<ImageView>(R.id.card_dialog_close_icon).setOnClickListener(this)
        // The close controls are enabled whatever pEnabled is, so a read-only dialog can still be
        // dismissed.
        pDVAcrescimosDescontosView!!.findViewById<ImageView>(R.id.card_dialog_close_icon).isEnabled = true
        pDVAcrescimosDescontosView!!.findViewById<AppCompatButton>(R.id.card_dialog_close_compatbutton).setOnClickListener(this)
        pDVAcrescimosDescontosView!!.findViewById<AppCompatButton>(R.id.card_dialog_close_compatbutton).isEnabled = true
        pDVAcrescimosDescontosView!!.findViewById<AppCompatButton>(R.id.card_dialog_confirm_button).setOnClickListener(this)
        pDVAcrescimosDescontosView!!.findViewById<AppCompatButton>(R.id.card_dialog_confirm_button).isEnabled = pEnabled

        val dialog = pDVAcrescimosDescontosView!!.findViewById<ConstraintLayout>(R.id.dialog_acrescimos_descontos_container)

        // Binds the order total text two-way to TotalPedido on the working copy, formatted with
        // the decimal mask from Parametros.
        UiBinder.bind(dialog, R.id.dialog_acrescimos_descontos_total, "Text", this.pedido, "TotalPedido", BindingMode.TWO_WAY, ToStringConverter(DecimalFormat(Parametros.getInstace().casasDecimaisMask, FuncoesUteis.getDecimalFormatSymbols())))
        // Each binding gets a getter and a setter lambda on the working copy. The lookups below
        // fetch the same views again to attach the listeners.
        NumericInputUiBinderCompat.bindFloat(dialog.findViewById<NumericInput>(R.id.dialog_acrescimos_descontos_desconto_numeric_input), { pedido!!.totalDesconto }, { pedido!!.totalDesconto = it })
        NumericInputUiBinderCompat.bindFloat(dialog.findViewById<NumericInput>(R.id.dialog_acrescimos_descontos_desconto_percentual_numeric_input), { pedido!!.totalDescontoPercentual }, { pedido!!.totalDescontoPercentual = it })
        NumericInputUiBinderCompat.bindFloat(dialog.findViewById<NumericInput>(R.id.dialog_acrescimos_descontos_acrescimo_numeric_input), { pedido!!.totalAcrescimo }, { pedido!!.totalAcrescimo = it })
        NumericInputUiBinderCompat.bindFloat(dialog.findViewById<NumericInput>(R.id.dialog_acrescimos_descontos_acrescimo_percentual_numeric_input), { pedido!!.totalAcrescimoPercentual }, { pedido!!.totalAcrescimoPercentual = it })

        val descontoNumericInput = dialog.findViewById<NumericInput>(R.id.dialog_acrescimos_descontos_desconto_numeric_input)
        val descontoPercentualNumericInput = dialog.findViewById<NumericInput>(R.id.dialog_acrescimos_descontos_desconto_percentual_numeric_input)

        val acrescimoNumericInput = dialog.findViewById<NumericInput>(R.id.dialog_acrescimos_descontos_acrescimo_numeric_input)
        val acrescimoPercentualNumericInput = dialog.findViewById<NumericInput>(R.id.dialog_acrescimos_descontos_acrescimo_percentual_numeric_input)

        descontoNumericInput.isEnabled = pEnabled
        descontoPercentualNumericInput.isEnabled = pEnabled
        acrescimoNumericInput.isEnabled = pEnabled
        acrescimoPercentualNumericInput.isEnabled = pEnabled

        // Each input updates its value/percentage counterpart after the totals are recalculated
        descontoNumericInput.setListener(object : NumericInputValueListener {
            override fun onChangeValue() {
                // The new amount is stored before the counterpart is read, so the percentage input
                // shows the working copy's state after this change.
                pedido!!.totalDesconto = descontoNumericInput.getNumericValueDouble().toFloat()
                descontoPercentualNumericInput.setNumericValue(pedido!!.totalDescontoPercentual.toDouble())
            }
        })

        descontoPercentualNumericInput.setListener(object : NumericInputValueListener {
            override fun onChangeValue() {
                // The order mirrors the amount listener: the percentage is stored first, then the
                // amount input is refreshed from the working copy.
                pedido!!.totalDescontoPercentual = descontoPercentualNumericInput.getNumericValueDouble().toFloat()
                descontoNumericInput.setNumericValueDouble(pedido!!.totalDesconto.toDouble())
            }
        })

        acrescimoNumericInput.setListener(object : NumericInputValueListener {
            override fun onChangeValue() {
                pedido!!.totalAcrescimo = acrescimoNumericInput.getNumericValueDouble().toFloat()
                acrescimoPercentualNumericInput.setNumericValue(pedido!!.totalAcrescimoPercentual.toDouble())
            }
        })

        acrescimoPercentualNumericInput.setListener(object : NumericInputValueListener {
            override fun onChangeValue() {
                pedido!!.totalAcrescimoPercentual = acrescimoPercentualNumericInput.getNumericValueDouble().toFloat()
                acrescimoNumericInput.setNumericValueDouble(pedido!!.totalAcrescimo.toDouble())
            }
        })
    }

    /**
     * Only the absolute discount and surcharge go back to the order; the percentages and
     * totalPedido stay in the working copy. This runs only from the confirm button, which is
     * disabled when pEnabled is false.
     */
    fun onConfirma() {
        pedidoOriginal!!.totalDesconto = pedido!!.totalDesconto
        pedidoOriginal!!.totalAcrescimo = pedido!!.totalAcrescimo
        pDVAcrescimosDescontosView!!.dismiss()
    }

    override fun onClick(v: View?) {
        // Clicks come only from the three registered controls. Any other id falls through the when
        // with no action.
        when (v!!.id) {
            R.id.card_dialog_close_compatbutton,
            R.id.card_dialog_close_icon -> pDVAcrescimosDescontosView!!.dismiss()
            R.id.card_dialog_confirm_button -> onConfirma()
        }
    }
}
