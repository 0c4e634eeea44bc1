package melbeTec.controleacesso;

import android.database.Cursor;

import futura.android.basedados.br.BaseDados;

import java.util.Arrays;

/**
 * Usuario que esta usando o PDV (instancia unica) e as suas permissoes, lidas do cadastro de
 * usuarios do banco local. Sem ninguem entrar, o usuario atual tem id 0 e nenhuma permissao.
 */
public class ControleAcesso {

    private static ControleAcesso mInstance;

    private Usuario mUsuario = new Usuario();

    /** Usuario do sistema. */
    public static class Usuario {
        private Integer mId = 0;
        private String mNome;
        private String[] mPermissoes = new String[0];

        public Integer getId() {
            return mId;
        }

        public String getNome() {
            return mNome;
        }
    }

    /**
     * Only instance creation is synchronized. login replaces mUsuario without a lock.
     */
    public static synchronized ControleAcesso getInstance() {
        if (mInstance == null)
            mInstance = new ControleAcesso();
        return mInstance;
    }

    public Usuario getUser_current() {
        return mUsuario;
    }

    /**
     * Entra com o usuario do cadastro; devolve false (e ninguem fica atual) quando ele nao existe.
     */
    public boolean login(int pUsuarioId) {
        // Replaced before the query, so a failed login leaves id 0 and no permissions.
        mUsuario = new Usuario();
        Cursor cursor = BaseDados.getInstance().select("select _id, nome, permissoes from sys_usuario where _id = ?", new String[]{String.valueOf(pUsuarioId)});
        if (cursor == null)
            return false;
        try {
            if (!cursor.moveToFirst())
                return false;
            mUsuario.mId = cursor.getInt(0);
            mUsuario.mNome = cursor.getString(1);
            // A comma-separated list of module names, e.g. "BAIXA_PEDIDO,X" gives two entries.
            // Spaces around commas stay part of a name.
            mUsuario.mPermissoes = cursor.isNull(2) ? new String[0] : cursor.getString(2).split(",");
            return true;
        } finally {
            cursor.close();
        }
    }

    /** Se o usuario atual pode usar o modulo (o nome dele esta entre as permissoes do usuario). */
    public boolean permicao(ModuloAcesso pModulo) {
        // Exact, case-sensitive match with the constant name, so a renamed constant no longer
        // matches stored permissions.
        return Arrays.asList(mUsuario.mPermissoes).contains(pModulo.name());
    }
}
