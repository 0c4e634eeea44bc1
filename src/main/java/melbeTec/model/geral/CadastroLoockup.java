package melbeTec.model.geral;

import android.content.ContentValues;
import android.database.Cursor;

import futura.android.basedados.br.sistema.BaseCadastro;

/**
 * Consulta de um cliente (cadastro) do banco local.
 */
public class CadastroLoockup extends BaseCadastro {

    private String mNome;
    private boolean mChk_funcionario;

    @Override
    protected String getTabela() {
        return "cadastro";
    }

    @Override
    protected void getValores(ContentValues pValores) {
        pValores.put("nome", mNome);
        // The flag is stored as "S" or "N". On read, anything but "S", null included, counts as
        // false.
        pValores.put("chk_funcionario", mChk_funcionario ? "S" : "N");
    }

    @Override
    protected void setValores(Cursor pCursor) {
        mNome = getString(pCursor, "nome");
        mChk_funcionario = "S".equals(getString(pCursor, "chk_funcionario"));
    }

    @Override
    protected void limpar() {
        // Same defaults that a row with null columns would give.
        mNome = null;
        mChk_funcionario = false;
    }

    /** Se o cliente e funcionario da empresa (pode comprar em venda a funcionario). */
    public boolean getChk_funcionario() {
        return mChk_funcionario;
    }
}
