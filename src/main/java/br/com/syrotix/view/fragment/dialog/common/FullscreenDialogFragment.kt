package br.com.syrotix.view.fragment.dialog.common

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModel
import br.com.syrotix.architecture.SuspendableEventObserver
import br.com.syrotix.genericmodel.R
import br.com.syrotix.viewmodel.BaseViewModel
import futura.android.mensage.br.MensagemView

/**
 * Base dos dialogos de tela cheia do PDV: mostrado como dialogo (show), ocupa a tela toda; posto
 * num container de uma activity, e a propria tela. Avisa quando e ligado a activity (setOnAttach) e
 * mostra os erros da view model (observeBaseUserEvents).
 */
open class FullscreenDialogFragment : DialogFragment() {

    private var onAttach: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle must run here, before the dialog is created, or the theme is not applied.
        setStyle(STYLE_NORMAL, R.style.FullscreenDialogFragmentTheme_VerticalSlide)
    }

    /** O que fazer quando o fragment e ligado a activity (antes de a tela existir). */
    fun setOnAttach(onAttach: () -> Unit) {
        // The callback is held only in memory, so a fragment recreated by the system has none.
        this.onAttach = onAttach
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // This runs after super.onAttach, so the fragment already has its context.
        onAttach?.invoke()
    }

    /** Mostra ao usuario os erros que a view model avisa. */
    fun observeBaseUserEvents(viewModel: ViewModel) {
        // Other view models have no erroEvent, so nothing is observed.
        if (viewModel !is BaseViewModel) return
        // The fragment is the lifecycle owner, so the observer is removed when the fragment is
        // destroyed.
        viewModel.erroEvent.observe(this, SuspendableEventObserver { mensagem, _ ->
            MensagemView.show(requireActivity(), mensagem, MensagemView.MensageTipo.ERRO)
        })
    }

    fun show(fragmentManager: FragmentManager) {
        // The class simple name is the tag, so findFragmentByTag can locate the dialog by that
        // name.
        show(fragmentManager, javaClass.simpleName)
    }
}
