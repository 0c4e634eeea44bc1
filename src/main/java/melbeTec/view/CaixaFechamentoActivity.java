/*
 * Shows a stored cash register, chosen by its id extra, and closes it on request. onCreate loads
 * the Caixa from the local database and wires the two buttons. fechar hands the closing to
 * ControleCaixa.executeFechamentoCaixa. The overridden finish reports a cancellation whenever no
 * close has succeeded. A subclass starts the screen by setting the shared mListener and passing
 * EXTRA_CAIXA_ID in the Intent.
 */
package melbeTec.view;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.syrotix.genericmodel.R;

import futura.android.application.br.ExceptionRes;
import futura.android.mensage.br.MensagemView;
import futura.android.util.br.FuncoesUteis;

import melbeTec.geral.ControleCaixa;
import melbeTec.model.geral.Caixa;
import melbeTec.utils.GenericUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Tela de fechamento de caixa: mostra o caixa (empresa, terminal, quem abriu, quando e com que
 * troco) e, em "Fechar caixa", fecha-o com o usuario atual e envia o fechamento ao servidor. O fim
 * vai para o Listener de quem abriu a tela; sair sem fechar conta como operacao cancelada.
 */
public abstract class CaixaFechamentoActivity extends AppCompatActivity {

    public interface Listener {
        void onSucesso();

        void onErro(Exception ex);
    }

    protected static final String EXTRA_CAIXA_ID = "caixa_id";

    /**
     * Static because a listener cannot travel in an Intent. Every subclass shares it, so the one
     * set last before the screen starts receives the outcome.
     */
    protected static Listener mListener;

    private int mCaixaId;
    /**
     * Once true, finish reports nothing more. This stops a cancellation after a successful close
     * and stops a second cancellation.
     */
    private boolean mFinalizado;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_caixa_fechamento);
        // Without the extra, the id is 0.
        mCaixaId = getIntent().getIntExtra(EXTRA_CAIXA_ID, 0);

        Caixa caixa = new Caixa();
        caixa.LoadDB(mCaixaId);
        ((TextView) findViewById(R.id.CaixaFechamento_tvEmpresa)).setText(caixa.getEmpresaFantasia());
        ((TextView) findViewById(R.id.CaixaFechamento_tvCodTerminal)).setText(String.valueOf(caixa.getCodTerminal()));
        ((TextView) findViewById(R.id.CaixaFechamento_tvUsuario)).setText(caixa.getUsuarioAberturaNome());
        ((TextView) findViewById(R.id.CaixaFechamento_tvAbertura)).setText(caixa.getAberturaDataHora() == null ? ""
                : new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(caixa.getAberturaDataHora()));
        ((TextView) findViewById(R.id.CaixaFechamento_tvTrocoInicial)).setText(GenericUtils.formatarValor(caixa.getTrocoInicial()));

        findViewById(R.id.CaixaFechamento_btnFechar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fechar();
            }
        });
        findViewById(R.id.CaixaFechamento_btnCancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void fechar() {
        // Both buttons stay disabled while the closing runs, so neither a second close nor a
        // cancellation can start in the meantime.
        setBotoesHabilitados(false);
        ControleCaixa.executeFechamentoCaixa(this, mCaixaId, new ControleCaixa.Listener() {
            @Override
            public void onSucesso() {
                // Set before finish() so that the overridden finish skips its cancellation branch;
                // the listener then gets only onSucesso.
                mFinalizado = true;
                finish();
                if (mListener != null)
                    mListener.onSucesso();
            }

            @Override
            public void onErro(Exception pException) {
                // On failure the screen stays open and the buttons come back, so the user can
                // retry or cancel.
                setBotoesHabilitados(true);
                MensagemView.show(CaixaFechamentoActivity.this, FuncoesUteis.getExceptionMessage(pException), MensagemView.MensageTipo.ERRO);
            }
        });
    }

    private void setBotoesHabilitados(boolean pHabilitados) {
        findViewById(R.id.CaixaFechamento_btnFechar).setEnabled(pHabilitados);
        findViewById(R.id.CaixaFechamento_btnCancelar).setEnabled(pHabilitados);
    }

    @Override
    public void finish() {
        super.finish();
        // Any finish without a successful close, such as Cancelar, reaches the listener as onErro
        // with operacao_cancelada_usuario.
        if (!mFinalizado) {
            mFinalizado = true;
            if (mListener != null)
                mListener.onErro(new ExceptionRes(R.string.operacao_cancelada_usuario));
        }
    }
}
