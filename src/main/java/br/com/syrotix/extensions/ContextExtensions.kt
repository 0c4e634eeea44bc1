package br.com.syrotix.extensions

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.util.AttributeSet
import androidx.lifecycle.LifecycleOwner

/**
 * O LifecycleOwner (a Activity) por tras do contexto, seguindo os ContextWrapper (tema de um
 * Dialog, por exemplo). Falha se nenhum for LifecycleOwner.
 */
fun Context.findLifecycleOwner(): LifecycleOwner {
    var context: Context? = this
    while (context != null) {
        if (context is LifecycleOwner) return context
        // A context that is neither a LifecycleOwner nor a ContextWrapper ends the walk with null,
        // which leads to the exception below.
        context = (context as? ContextWrapper)?.baseContext
    }
    throw IllegalStateException("Nenhum LifecycleOwner no contexto $this")
}

/** O atributo booleano de index no styleable, lido dos attrs (ou o default, sem ele). */
fun Resources.Theme.getBooleanAttribute(attrs: AttributeSet?, styleable: IntArray, index: Int, default: Boolean): Boolean {
    val values = obtainStyledAttributes(attrs, styleable, 0, 0)
    try {
        return values.getBoolean(index, default)
    } finally {
        // recycle runs in finally, so the TypedArray is released even if getBoolean throws.
        values.recycle()
    }
}
