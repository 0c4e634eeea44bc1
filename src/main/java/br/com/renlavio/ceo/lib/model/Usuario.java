/*
 * User credentials holder: the constructor's login goes into the name field and CI stays null
 * until setCI is called.
 */
package br.com.renlavio.ceo.lib.model;

import java.util.Objects;

public class Usuario {

    private String mCI;
    private String mNome;
    private String mSenha;

    public Usuario(String login, String senha) {
        mNome = login;
        mSenha = senha;
    }

    public String getCI() {
        return mCI;
    }

    public void setCI(String CI) {
        mCI = CI;
    }

    public String getNome() {
        return mNome;
    }

    public void setNome(String nome) {
        mNome = nome;
    }

    public String getSenha() {
        return mSenha;
    }

    public void setSenha(String senha) {
        mSenha = senha;
    }

    /**
     * The hash combines only name and password, so changing CI leaves it unchanged.
     */
    @Override
    public int hashCode() {
        return Objects.hash(mNome, mSenha);
    }
}
