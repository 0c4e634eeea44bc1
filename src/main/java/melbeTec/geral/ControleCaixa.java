package melbeTec.geral;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import br.com.syrotix.genericmodel.R;
import br.com.syrotix.lib.tipo.TiposCaixa;
import br.com.syrotix.lib.tipo.TiposComum;

import com.embarcadero.javaandroid.TJSONArray;

import futura.android.application.br.ApplicationContext;
import futura.android.application.br.ExceptionRes;
import futura.android.basedados.br.BaseDados;
import futura.android.geral.Tipos;
import futura.android.mensage.br.MensagemView;
import futura.android.replicador.br.controle.ReplicadorEnvio;
import futura.android.util.br.FuncoesUteis;

import melbeTec.controleacesso.ControleAcesso;
import melbeTec.dialog.CaixaAberturaDialog;
import melbeTec.model.geral.Caixa;
import melbeTec.model.geral.Parametros;
import melbeTec.model.geral.Terminal;
import melbeTec.model.pedido.CaixaItem;
import melbeTec.replicador.core.ReplicadorSincronoRunnable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Controle do caixa do ponto de venda. Guarda a configuracao deste aparelho (o terminal dele, achado
 * pelo nome do computador, e o caixa aberto nele, lidos do banco local) e leva o usuario ate um
 * caixa aberto: sem terminal, o cadastro do terminal; com um caixa pendente (aberto em outro dia) ou
 * aberto por outro usuario, o fechamento dele; sem caixa aberto, a abertura, gravada no banco local
 * e enviada ao servidor. O fim vai para o Listener, com a orientacao da tela solta de novo.
 */
public abstract class ControleCaixa {

    public interface Listener {
        void onSucesso();

        void onErro(Exception pException);
    }

    /** Terminal deste aparelho e caixa aberto nele (0 quando nao ha; negativo enquanto nao foi enviado ao servidor). */
    public static class Config {
        private int mTerminalId;
        private int mCaixaId;

        public int getTerminalId() {
            return mTerminalId;
        }

        public int getCaixaId() {
            return mCaixaId;
        }
    }

    private static final String HISTORICO_TROCO_INICIAL = "TROCO INICIAL";

    private static Config mConfig;

    protected final Activity mActivity;
    private final Listener mListener;
    protected int mEmpresaId;
    /** O caixa aberto precisa ser fechado antes de abrir outro (de outro dia ou de outro usuario). */
    protected boolean mCaixaPendente;
    private Caixa mCaixa;

    public ControleCaixa(Activity pActivity, Listener pListener) throws Exception {
        mActivity = pActivity;
        mListener = pListener;
        // A user id of 0 means no user is logged in.
        if (ControleAcesso.getInstance().getUser_current().getId() == 0)
            throw new ExceptionRes(R.string.caixa_usuario_nao_informado);
        Integer empresa = Parametros.getInstace().getEmpresaInteger();
        if (empresa == null)
            throw new ExceptionRes(R.string.caixa_empresa_padrao_nao_configurada);
        mEmpresaId = empresa;
    }

    //********************************************************************************************
    // Configuracao
    //********************************************************************************************

    /** A configuracao lida por ultimo (lida agora na primeira chamada). */
    public static synchronized Config getConfig() {
        // The config is static and shared by every instance. It is loaded lazily under the class
        // lock.
        if (mConfig == null)
            mConfig = lerConfig(ApplicationContext.get());
        return mConfig;
    }

    /** Le de novo, do banco local, o terminal deste aparelho e o caixa aberto nele. */
    public static synchronized void loadCaixaEmAberto(Activity pActivity) {
        mConfig = lerConfig(pActivity);
    }

    private static Config lerConfig(Context pContext) {
        Config config = new Config();
        Integer empresa = Parametros.getInstace().getEmpresaInteger();
        Cursor cursor = BaseDados.getInstance().select("select _id from terminal where nome_computador = ? and fk_empresa = ?",
                new String[]{getNomeComputador(pContext), String.valueOf(empresa == null ? 0 : empresa)});
        if (cursor != null) {
            try {
                // A missing row, or a null cursor, leaves the terminal at 0, meaning no terminal.
                config.mTerminalId = cursor.moveToFirst() ? cursor.getInt(0) : 0;
            } finally {
                cursor.close();
            }
        }
        config.mCaixaId = getCaixaAberto(config.mTerminalId);
        return config;
    }

    private static int getCaixaAberto(int pTerminalId) {
        if (pTerminalId == 0)
            return 0;
        // An open caixa is one with no closing user. When several are open, the one with the
        // latest opening time is used.
        Cursor cursor = BaseDados.getInstance().select("select _id from caixa where fk_terminal = ? and fk_fechamento_usuario is null order by abertura_data_hora desc",
                new String[]{String.valueOf(pTerminalId)});
        if (cursor == null)
            return 0;
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /** Nome deste aparelho (o que o usuario deu a ele; sem nome, o modelo). */
    private static String getNomeComputador(Context pContext) {
        // The user-given device name is read only from API 25 on. Below that, or when the name is
        // empty, the model is used.
        String nome = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
                ? Settings.Global.getString(pContext.getContentResolver(), Settings.Global.DEVICE_NAME) : null;
        return TextUtils.isEmpty(nome) ? Build.MODEL : nome;
    }

    protected String getNomeComputadorTerminal() {
        return getNomeComputador(mActivity);
    }

    /** O terminal deste aparelho passa a ser pTerminalId (e o caixa aberto, o dele). */
    protected void setTerminalId(int pTerminalId) {
        // This changes the shared config in place, so every later getConfig call sees the new
        // terminal.
        getConfig().mTerminalId = pTerminalId;
        getConfig().mCaixaId = getCaixaAberto(pTerminalId);
    }

    //********************************************************************************************
    // Fluxo
    //********************************************************************************************

    /**
     * Sem terminal, o cadastro dele; com um caixa pendente, o fechamento; sem caixa aberto, a data
     * e a abertura; com caixa aberto, o usuario da abertura.
     */
    public void executeControleCaixa() throws Exception {
        // The config is read again on every run, so changes made elsewhere since the last read are
        // picked up.
        loadCaixaEmAberto(mActivity);
        if (getConfig().getTerminalId() == 0) {
            exibirTerminalCadastro();
        } else if (existeCaixaPendente()) {
            exibirCaixaPendente();
        } else if (!existeCaixaEmAberto()) {
            validarDataAbertura();
            exibirCaixaAbertura();
        } else {
            // This relies on existeCaixaPendente having loaded mCaixa, which it does whenever a
            // caixa id is set. It must therefore run after that check.
            validarUsuarioAbertura();
        }
    }

    /** Pergunta o terminal deste aparelho (e segue com consultarTerminal). */
    protected abstract void exibirTerminalCadastro() throws Exception;

    /** Confere o codigo informado no servidor (e segue com enviarCadastroTerminal ou exibirTerminalExistente). */
    protected abstract void consultarTerminal(int pCodTerminal);

    /** Fecha o caixa aberto (e segue com a abertura quando ele estava pendente). */
    protected abstract void exibirCaixaFechamento();

    /** O codigo ja pertence a um terminal no servidor: avisa e pergunta de novo. */
    protected void exibirTerminalExistente() {
        // After the message, the terminal code is asked for again.
        MensagemView.show(mActivity, mActivity.getString(R.string.terminal_codigo_em_uso), MensagemView.MensageTipo.ERRO, new MensagemView.OnMensageClickOK() {
            @Override
            public void OnClickOK() {
                try {
                    exibirTerminalCadastro();
                } catch (Exception ex) {
                    onErro(ex);
                }
            }
        });
    }

    /**
     * Cadastra o terminal deste aparelho com o codigo e o envia ao servidor; enviado, segue o
     * fluxo. Se o envio falha, o cadastro local e desfeito.
     */
    protected void enviarCadastroTerminal(int pCodTerminal) throws Exception {
        final Terminal terminal = new Terminal();
        terminal.Novo();
        terminal.setFk_empresaInteger(mEmpresaId);
        terminal.setCodTerminal(pCodTerminal);
        terminal.setNomeComputador(getNomeComputadorTerminal());
        terminal.Save(true, true);
        enviar(mActivity, "table_name = 'terminal' and pk_value = ?", new String[]{String.valueOf(terminal.getId())}, new Listener() {
            @Override
            public void onSucesso() {
                try {
                    // After the send, the whole flow runs again and finds the new terminal by this
                    // device's name.
                    executeControleCaixa();
                } catch (Exception ex) {
                    onErro(ex);
                }
            }

            @Override
            public void onErro(Exception pException) {
                // The local terminal is removed when the send fails, so the next attempt registers
                // it again. A failure to delete is attached to the original error, and only the
                // original error is reported.
                try {
                    terminal.Delete();
                } catch (Exception ex) {
                    pException.addSuppressed(ex);
                }
                ControleCaixa.this.onErro(pException);
            }
        });
    }

    /** Caixa aberto num dia anterior (o controle de caixa de varios dias aceita). */
    protected boolean existeCaixaPendente() {
        // Both fields are reset first, so a later run never reuses the caixa or flag from an
        // earlier one.
        mCaixa = null;
        mCaixaPendente = false;
        if (getConfig().getCaixaId() == 0)
            return false;
        mCaixa = new Caixa();
        mCaixa.LoadDB(getConfig().getCaixaId());
        String hoje = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(FuncoesUteis.getCurrentDate());
        // The multi-day type never leaves a caixa pending, and neither does a caixa with no
        // opening time. Otherwise the caixa is pending when its opening time does not start with
        // today's yyyy-MM-dd.
        mCaixaPendente = Parametros.getInstace().getTipoPedidoBaixa() != Tipos.PedidoBaixaTipo.PDV_CONTROLE_CAIXA_MULTIDIAS
                && mCaixa.getAberturaDataHora() != null
                && !Caixa.formatarDataHora(mCaixa.getAberturaDataHora()).startsWith(hoje);
        return mCaixaPendente;
    }

    protected void exibirCaixaPendente() {
        MensagemView.show(mActivity, mActivity.getString(R.string.caixa_pendente_fechar, formatarDataHora(mCaixa.getAberturaDataHora())),
                MensagemView.MensageTipo.AVISO, new MensagemView.OnMensageClickOK() {
                    @Override
                    public void OnClickOK() {
                        exibirCaixaFechamento();
                    }
                });
    }

    protected boolean existeCaixaEmAberto() {
        return getConfig().getCaixaId() != 0;
    }

    /** A data do aparelho nao pode ser anterior a abertura do ultimo caixa deste terminal (relogio atrasado). */
    protected void validarDataAbertura() throws Exception {
        Cursor cursor = BaseDados.getInstance().select("select max(abertura_data_hora) from caixa where fk_terminal = ?",
                new String[]{String.valueOf(getConfig().getTerminalId())});
        // A null cursor reports the database's last error.
        if (cursor == null)
            throw new Exception(BaseDados.getInstance().getUltimoErro().Menssage);
        String ultima;
        try {
            // Max over no rows still returns one row holding null, so a terminal's first opening
            // skips the check.
            ultima = cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
        // The comparison is done as text, which orders dates correctly only while both sides share
        // the fixed-width, year-first layout that is parsed just below. A stored opening later
        // than the device clock means the clock is behind, so the opening is refused.
        if (ultima != null && ultima.compareTo(Caixa.formatarDataHora(FuncoesUteis.getCurrentDate())) > 0)
            throw new Exception(mActivity.getString(R.string.caixa_data_anterior_ultima_abertura,
                    formatarDataHora(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(ultima))));
    }

    /** Pede o troco inicial e abre o caixa deste terminal com o usuario atual. */
    protected void exibirCaixaAbertura() throws Exception {
        final Caixa caixa = new Caixa();
        caixa.Novo();
        caixa.setFk_empresaInteger(mEmpresaId);
        caixa.setFk_terminalInteger(getConfig().getTerminalId());
        caixa.setFk_abertura_usuarioInteger(ControleAcesso.getInstance().getUser_current().getId());
        CaixaAberturaDialog.show(mActivity, caixa, new CaixaAberturaDialog.Listener() {
            @Override
            public void onAbrirCaixa(float trocoInicial) {
                try {
                    abrirCaixa(caixa, trocoInicial);
                } catch (Exception ex) {
                    onErro(ex);
                }
            }

            @Override
            public void onCancel() {
                // Cancelling the opening is reported through the error path, not as success.
                onErro(new ExceptionRes(R.string.operacao_cancelada_usuario));
            }
        });
    }

    /** Grava o caixa e o troco inicial (em dinheiro) no banco local e os envia ao servidor. */
    private void abrirCaixa(Caixa pCaixa, float pTrocoInicial) throws Exception {
        BaseDados baseDados = BaseDados.getInstance();
        pCaixa.setAberturaDataHora(FuncoesUteis.getCurrentDate());
        // The caixa and its opening change are saved in one transaction, so either both are stored
        // or neither is.
        baseDados.StartTransaction();
        try {
            pCaixa.Save();
            // An amount of zero or less records no change entry.
            if (pTrocoInicial > 0) {
                int dinheiro = CaixaItem.getTipoPagamentoDinheiro();
                // Without a cash payment type the whole opening is rolled back, including the
                // caixa.
                if (dinheiro == 0)
                    throw new ExceptionRes(R.string.troco_inicial_dinheiro_nao_encontrado);
                CaixaItem troco = new CaixaItem();
                troco.setValor(pTrocoInicial);
                troco.setMovimentoTipo(TiposCaixa.TipoMovimento.ENTRADA);
                troco.setTipoPagamentoInteger(dinheiro);
                troco.setHistorico(HISTORICO_TROCO_INICIAL);
                troco.setFk_caixaInteger(pCaixa.getId());
                troco.setUsuarioInteger(ControleAcesso.getInstance().getUser_current().getId());
                troco.setCaixaItemTipo(TiposComum.TipoCaixaItem.MOVIMENTO);
                // The change entry takes the caixa's own opening time, set above before the save.
                troco.setDataHora(pCaixa.getAberturaDataHora());
                troco.Save();
            }
            baseDados.CommitTransaction();
        } catch (Exception ex) {
            baseDados.RollbackTransaction();
            throw ex;
        }
        // The id is kept only after the commit. A failed send still leaves this local caixa as the
        // open one.
        getConfig().mCaixaId = pCaixa.getId();
        executeEnvioCaixaAbertura(mActivity, getListenerFim());
    }

    /**
     * O caixa aberto e do usuario atual: termina (enviando antes a abertura, se ela ainda nao foi ao
     * servidor). De outro usuario: avisa e leva ao fechamento dele.
     */
    protected void validarUsuarioAbertura() throws Exception {
        Integer usuario = ControleAcesso.getInstance().getUser_current().getId();
        // If the caixa has no opening user, this comparison fails and the caixa is treated as
        // belonging to another user.
        if (usuario.equals(mCaixa.getFk_abertura_usuarioInteger())) {
            // A negative id means the opening has not reached the server yet, so it is sent again
            // before finishing.
            if (getConfig().getCaixaId() < 0)
                executeEnvioCaixaAbertura(mActivity, getListenerFim());
            else
                onSucesso();
            return;
        }
        MensagemView.show(mActivity, mActivity.getString(R.string.caixa_aberto_outro_usuario, mCaixa.getUsuarioAberturaNome(), formatarDataHora(mCaixa.getAberturaDataHora())),
                MensagemView.MensageTipo.AVISO, new MensagemView.OnMensageClickOK() {
                    @Override
                    public void OnClickOK() {
                        // The flag marks this closing as pending, so the closing continues into a
                        // new opening instead of ending the flow.
                        mCaixaPendente = true;
                        exibirCaixaFechamento();
                    }
                });
    }

    private Listener getListenerFim() {
        return new Listener() {
            @Override
            public void onSucesso() {
                ControleCaixa.this.onSucesso();
            }

            @Override
            public void onErro(Exception pException) {
                ControleCaixa.this.onErro(pException);
            }
        };
    }

    private static String formatarDataHora(Date pData) {
        // A null date is shown as an empty string. The fixed locale keeps the digits and layout
        // the same on every device.
        return pData == null ? "" : new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(pData);
    }

    //********************************************************************************************
    // Envio ao servidor
    //********************************************************************************************

    /** Envia ao servidor a abertura do caixa (e o que mais dos caixas ainda nao foi enviado). */
    public static void executeEnvioCaixaAbertura(Activity pActivity, Listener pListener) {
        enviarCaixas(pActivity, pListener);
    }

    /**
     * Fecha o caixa com o usuario atual e a data e hora de agora (se ainda nao estiver fechado) e
     * envia o fechamento ao servidor.
     */
    public static void executeFechamentoCaixa(Activity pActivity, int pCaixaId, Listener pListener) {
        try {
            Caixa caixa = new Caixa();
            if (!caixa.LoadDB(pCaixaId))
                throw new ExceptionRes(R.string.caixa_nao_encontrado);
            // A caixa that is already closed keeps its closing user and time, but it is still
            // sent.
            if (caixa.getFk_fechamento_usuarioInteger() == null) {
                caixa.setFk_fechamento_usuarioInteger(ControleAcesso.getInstance().getUser_current().getId());
                caixa.setFechamentoDataHora(FuncoesUteis.getCurrentDate());
                caixa.Save();
            }
        } catch (Exception ex) {
            // If the load or save fails, the error is reported and nothing is sent.
            pListener.onErro(ex);
            return;
        }
        enviarCaixas(pActivity, pListener);
    }

    /**
     * Envia os caixas e os movimentos deles (os lancamentos que nao sao de pedido) que estao no
     * log, na ordem em que foram gravados, e le de novo a configuracao.
     */
    private static void enviarCaixas(Activity pActivity, Listener pListener) {
        // The filter covers every logged caixa row, plus only those caixa_item rows not linked to
        // a pedido.
        enviar(pActivity, "table_name = 'caixa' or (table_name = 'caixa_item' and pk_value in (select _id from caixa_item where fk_pedido is null))",
                new String[0], pListener);
    }

    private static void enviar(final Activity pActivity, final String pFiltro, final String[] pArgs, final Listener pListener) {
        ReplicadorSincronoRunnable envio = new ReplicadorSincronoRunnable() {
            @Override
            protected TJSONArray executar() throws Exception {
                new ReplicadorEnvio(pFiltro, pArgs).enviar();
                // The send returns nothing useful, so an empty array is returned.
                return new TJSONArray();
            }
        };
        envio.setOnFinalizada(new ReplicadorSincronoRunnable.ReplicacaoFinalizada() {
            @Override
            public void OnSucesso() {
                // After a successful send the config is read again, so it reflects the rows as
                // they stand after the send.
                loadCaixaEmAberto(pActivity);
                pListener.onSucesso();
            }

            @Override
            public void OnErro(String pMensagem) {
                // The server message reaches the listener as a plain Exception.
                pListener.onErro(new Exception(pMensagem));
            }
        });
        envio.execute(pActivity);
    }

    //********************************************************************************************
    // Fim
    //********************************************************************************************

    protected void onSucesso() {
        onSucesso(mActivity, mListener);
    }

    protected void onErro(Exception pException) {
        onErro(mActivity, mListener, pException);
    }

    public static void onSucesso(Activity pActivity, Listener pListener) {
        // The screen orientation is released on both the success and the error path. A null
        // listener is allowed.
        pActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        if (pListener != null)
            pListener.onSucesso();
    }

    public static void onErro(Activity pActivity, Listener pListener, Exception pException) {
        pActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        if (pListener != null)
            pListener.onErro(pException);
    }
}
