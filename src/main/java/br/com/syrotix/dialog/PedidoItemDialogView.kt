package br.com.syrotix.dialog

import android.app.Activity
import android.app.Dialog

/**
 * Janela do dialogo de item do pedido (PDVPedidoItemDialog), aberta sobre a activity com o tema
 * dado.
 */
class PedidoItemDialogView(val pedidoItemDialog: PDVPedidoItemDialog, activity: Activity, theme: Int) :
    Dialog(activity, theme)
