package melbeTec.model.geral;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;

import bindroid.trackable.TrackableField;

import br.com.syrotix.genericmodel.R;

import futura.android.application.br.ExceptionRes;
import futura.android.basedados.br.BaseDados;
import futura.android.basedados.br.sistema.BaseCadastro;

import melbeTec.replicador.consulta.TerminalConsultaServidor;
import melbeTec.replicador.core.ReplicadorSincronoRunnable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Terminal (caixa) de uma empresa, na tabela terminal do banco local: o codigo que o identifica na
 * empresa e o nome do aparelho que o usa. O codigo e a propriedade CodTerminal do bindroid.
 */
public class Terminal extends BaseCadastro {

    private Integer mFk_empresa;
    /**
     * Trackable so that bindings refresh when the code changes. 0 means no code, and Validar
     * rejects it.
     */
    private final TrackableField<Integer> CodTerminal = new TrackableField<>(0);
    private String mNomeComputador;
    private int mStatus;

    /** Codigo sugerido por terminalDisponivel, enquanto o usuario nao o troca. */
    private int mCodSugerido;
    /** Codigos que os terminais da empresa ja tem no servidor (lidos por terminalDisponivel). */
    private final ArrayList<Integer> mCodigosServidor = new ArrayList<>();

    @Override
    protected String getTabela() {
        return "terminal";
    }

    @Override
    protected void getValores(ContentValues pValores) {
        pValores.put("fk_empresa", mFk_empresa);
        pValores.put("cod_terminal", getCodTerminal());
        pValores.put("nome_computador", mNomeComputador);
        pValores.put("status", mStatus);
    }

    @Override
    protected void setValores(Cursor pCursor) {
        mFk_empresa = getInteger(pCursor, "fk_empresa");
        Integer codigo = getInteger(pCursor, "cod_terminal");
        // A null column becomes 0, the same value limpar sets.
        CodTerminal.set(codigo == null ? 0 : codigo);
        mNomeComputador = getString(pCursor, "nome_computador");
        Integer status = getInteger(pCursor, "status");
        mStatus = status == null ? 0 : status;
    }

    @Override
    protected void limpar() {
        mFk_empresa = null;
        CodTerminal.set(0);
        mNomeComputador = null;
        mStatus = 0;
    }

    public void setFk_empresaInteger(Integer pFk_empresa) {
        mFk_empresa = pFk_empresa;
    }

    public int getCodTerminal() {
        Integer codigo = CodTerminal.get();
        return codigo == null ? 0 : codigo;
    }

    public void setCodTerminal(int pCodTerminal) {
        CodTerminal.set(pCodTerminal);
    }

    public void setNomeComputador(String pNomeComputador) {
        mNomeComputador = pNomeComputador;
    }

    /**
     * Sugere um codigo livre na empresa: logo o seguinte ao maior do banco local e, quando o
     * servidor responde, o seguinte ao maior de todos, se o usuario ainda nao trocou a sugestao.
     * Sem resposta do servidor fica a sugestao local; o codigo e conferido no servidor ao confirmar.
     */
    public void terminalDisponivel(Activity pActivity) {
        // The local suggestion comes first so the field has a value even if the server never
        // answers. For example, a local max of 4 suggests 5.
        mCodSugerido = getMaiorCodigoLocal() + 1;
        setCodTerminal(mCodSugerido);

        final TerminalConsultaServidor consulta = new TerminalConsultaServidor();
        if (mFk_empresa != null)
            consulta.setEmpresaId(mFk_empresa);
        consulta.setActivity(pActivity);
        consulta.setOnFinalizada(new ReplicadorSincronoRunnable.ReplicacaoFinalizada() {
            @Override
            public void OnSucesso() {
                // Starts again from the local max so the result is the highest of both sources.
                // For example, local 4 and server 7 suggest 8.
                int maior = getMaiorCodigoLocal();
                // Cleared so that a repeated query leaves only the latest server codes for
                // Validar.
                mCodigosServidor.clear();
                for (HashMap<String, String> terminal : consulta.getResultado()) {
                    String codigo = terminal.get("COD_TERMINAL");
                    // Terminals without a code arrive as null or as the text "NULL", and are
                    // skipped.
                    if (codigo == null || codigo.equalsIgnoreCase("NULL"))
                        continue;
                    mCodigosServidor.add(Integer.parseInt(codigo));
                    maior = Math.max(maior, Integer.parseInt(codigo));
                }
                // Replaces the suggestion only while the field still holds it, so a code the user
                // typed is kept.
                if (getCodTerminal() == mCodSugerido) {
                    mCodSugerido = maior + 1;
                    setCodTerminal(mCodSugerido);
                }
            }
        });
        consulta.consultar();
    }

    private int getMaiorCodigoLocal() {
        // ifnull maps a null company to 0, matching the parameter, so terminals without a company
        // are compared with each other.
        Cursor cursor = BaseDados.getInstance().select("select max(cod_terminal) from terminal where ifnull(fk_empresa, 0) = ?",
                new String[]{String.valueOf(mFk_empresa == null ? 0 : mFk_empresa)});
        if (cursor == null)
            return 0;
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /** O codigo deve ser maior que zero e nao pode ser de outro terminal da empresa (local ou no servidor). */
    public void Validar() throws Exception {
        if (getCodTerminal() <= 0)
            throw new ExceptionRes(R.string.terminal_codigo_invalido);
        // Server codes exist only after a successful terminalDisponivel query. Otherwise only
        // local duplicates are caught.
        if (mCodigosServidor.contains(getCodTerminal()))
            throw new ExceptionRes(R.string.terminal_codigo_em_uso);
        // Excluding its own _id lets a saved terminal keep its code when edited.
        Cursor cursor = BaseDados.getInstance().select("select 1 from terminal where cod_terminal = ? and ifnull(fk_empresa, 0) = ? and _id <> ?",
                new String[]{String.valueOf(getCodTerminal()), String.valueOf(mFk_empresa == null ? 0 : mFk_empresa), String.valueOf(getId())});
        // No cursor means the query failed. Its error is raised instead of letting validation
        // pass.
        if (cursor == null)
            throw new Exception(BaseDados.getInstance().getUltimoErro().Menssage);
        try {
            if (cursor.moveToFirst())
                throw new ExceptionRes(R.string.terminal_codigo_em_uso);
        } finally {
            cursor.close();
        }
    }

    /**
     * Grava o terminal, validado ou nao, registrando ou nao a gravacao no log da replicacao. Um
     * terminal com id que ainda nao esta no banco local (a copia de um terminal do servidor) e
     * inserido com esse id.
     */
    public void Save(boolean pValidar, boolean pReplicar) throws Exception {
        // Validation runs before the replication flag is touched, so a failure leaves the flag
        // unchanged.
        if (pValidar)
            Validar();
        BaseDados baseDados = BaseDados.getInstance();
        Boolean replicacao = baseDados.getReplicacao();
        // This global flag decides whether the write is logged for replication. It is restored in
        // finally, even when the save throws.
        baseDados.setReplicacao(pReplicar);
        try {
            // A nonzero id missing locally is a copy of a server terminal. It is inserted with
            // that id instead of going through the base Save.
            if (getId() != 0 && baseDados.getLoockup(String.valueOf(getId()), getTabela(), "_id", "_id", "").isEmpty()) {
                ContentValues valores = new ContentValues();
                getValores(valores);
                valores.put("_id", getId());
                // When insert returns the error code, the save stops with the database's last
                // error.
                if (baseDados.insert(getTabela(), valores) == baseDados.getCodigoErro())
                    throw new Exception(baseDados.getUltimoErro().Menssage);
            } else {
                Save();
            }
        } finally {
            baseDados.setReplicacao(replicacao);
        }
    }
}
