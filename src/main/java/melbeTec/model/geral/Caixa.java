/*
 * Maps one row of the caixa table to an object and back: setValores fills the fields from a
 * cursor, getValores writes them into ContentValues, and limpar empties them, with dates kept as
 * text through formatarDataHora and lerDataHora. The display getters resolve the foreign keys by
 * lookups in other tables on each call, and getTrocoInicial sums this register's opening movements
 * in caixa_item.
 */
package melbeTec.model.geral;

import android.content.ContentValues;
import android.database.Cursor;

import br.com.syrotix.lib.tipo.TiposCaixa;
import br.com.syrotix.lib.tipo.TiposComum;

import futura.android.basedados.br.BaseDados;
import futura.android.basedados.br.sistema.BaseCadastro;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Caixa (tabela caixa): aberto num terminal da empresa por um usuario, com data e hora, e fechado
 * quando tem o usuario e a data e hora do fechamento. EmpresaFantasia, UsuarioAberturaNome e
 * CodTerminal sao as propriedades do bindroid que a abertura mostra.
 */
public class Caixa extends BaseCadastro {

    /**
     * Every field is zero-padded, from year down to second; CaixaItem uses the same pair of
     * helpers for its data_hora column.
     */
    private static final String FORMATO_DATA_HORA = "yyyy-MM-dd HH:mm:ss";

    /**
     * Ids of rows in empresa, terminal and sys_usuario, the _id values the lookup getters search
     * for; the closing pair stays null while the register is open.
     */
    private Integer mFk_empresa;
    private Integer mFk_terminal;
    private Integer mFk_abertura_usuario;
    private Integer mFk_fechamento_usuario;
    private Date mAberturaDataHora;
    private Date mFechamentoDataHora;

    /** Data e hora no formato das colunas do banco local (que tambem ordena como texto). */
    public static String formatarDataHora(Date pData) {
        // A new SimpleDateFormat per call, because one instance is not thread-safe to share.
        // Locale.US keeps the digits ASCII whatever the device language, and the device time zone
        // is used both here and in lerDataHora, so a value round-trips on the same device.
        return pData == null ? null : new SimpleDateFormat(FORMATO_DATA_HORA, Locale.US).format(pData);
    }

    public static Date lerDataHora(String pTexto) {
        try {
            // Text that cannot be parsed yields null rather than an exception, so a malformed
            // column loads as an unset date.
            return pTexto == null ? null : new SimpleDateFormat(FORMATO_DATA_HORA, Locale.US).parse(pTexto);
        } catch (ParseException e) {
            return null;
        }
    }

    @Override
    protected String getTabela() {
        return "caixa";
    }

    @Override
    protected void getValores(ContentValues pValores) {
        pValores.put("fk_empresa", mFk_empresa);
        pValores.put("fk_terminal", mFk_terminal);
        pValores.put("fk_abertura_usuario", mFk_abertura_usuario);
        pValores.put("fk_fechamento_usuario", mFk_fechamento_usuario);
        pValores.put("abertura_data_hora", formatarDataHora(mAberturaDataHora));
        pValores.put("fechamento_data_hora", formatarDataHora(mFechamentoDataHora));
    }

    @Override
    protected void setValores(Cursor pCursor) {
        mFk_empresa = getInteger(pCursor, "fk_empresa");
        mFk_terminal = getInteger(pCursor, "fk_terminal");
        mFk_abertura_usuario = getInteger(pCursor, "fk_abertura_usuario");
        mFk_fechamento_usuario = getInteger(pCursor, "fk_fechamento_usuario");
        mAberturaDataHora = lerDataHora(getString(pCursor, "abertura_data_hora"));
        mFechamentoDataHora = lerDataHora(getString(pCursor, "fechamento_data_hora"));
    }

    @Override
    protected void limpar() {
        mFk_empresa = null;
        mFk_terminal = null;
        mFk_abertura_usuario = null;
        mFk_fechamento_usuario = null;
        mAberturaDataHora = null;
        mFechamentoDataHora = null;
    }

    public void setFk_empresaInteger(Integer pFk_empresa) {
        mFk_empresa = pFk_empresa;
    }

    public void setFk_terminalInteger(Integer pFk_terminal) {
        mFk_terminal = pFk_terminal;
    }

    public Integer getFk_abertura_usuarioInteger() {
        return mFk_abertura_usuario;
    }

    public void setFk_abertura_usuarioInteger(Integer pFk_abertura_usuario) {
        mFk_abertura_usuario = pFk_abertura_usuario;
    }

    public Integer getFk_fechamento_usuarioInteger() {
        return mFk_fechamento_usuario;
    }

    public void setFk_fechamento_usuarioInteger(Integer pFk_fechamento_usuario) {
        mFk_fechamento_usuario = pFk_fechamento_usuario;
    }

    public Date getAberturaDataHora() {
        return mAberturaDataHora;
    }

    public void setAberturaDataHora(Date pAberturaDataHora) {
        mAberturaDataHora = pAberturaDataHora;
    }

    public void setFechamentoDataHora(Date pFechamentoDataHora) {
        mFechamentoDataHora = pFechamentoDataHora;
    }

    public String getEmpresaFantasia() {
        return BaseDados.getInstance().getLoockup(String.valueOf(mFk_empresa), "empresa", "_id", "fantasia", "");
    }

    public String getUsuarioAberturaNome() {
        return BaseDados.getInstance().getLoockup(String.valueOf(mFk_abertura_usuario), "sys_usuario", "_id", "nome", "");
    }

    public Integer getCodTerminal() {
        String codigo = BaseDados.getInstance().getLoockup(String.valueOf(mFk_terminal), "terminal", "_id", "cod_terminal", "");
        // The code comes back as text, so an absent terminal gives null instead of a number; a
        // non-numeric code would make Integer.valueOf throw.
        return codigo.isEmpty() ? null : Integer.valueOf(codigo);
    }

    /** Troco inicial: as entradas de movimento do caixa que nao sao de pedido. */
    public float getTrocoInicial() {
        // The columns hold enum ordinals, as CaixaItem writes them, so reordering TipoCaixaItem or
        // TipoMovimento changes which rows match; fk_pedido is null leaves out the rows tied to an
        // order.
        Cursor cursor = BaseDados.getInstance().select("select sum(valor) from caixa_item where fk_caixa = ? and fk_pedido is null and tipo_pagamento = ? and entrada_saida = ?",
                new String[]{String.valueOf(getId()), String.valueOf(TiposComum.TipoCaixaItem.MOVIMENTO.ordinal()), String.valueOf(TiposCaixa.TipoMovimento.ENTRADA.ordinal())});
        // A failed select gives no cursor, and the opening change is then reported as 0.
        if (cursor == null)
            return 0;
        try {
            return cursor.moveToFirst() ? cursor.getFloat(0) : 0;
        } finally {
            // Closed on every path, including when reading the sum throws.
            cursor.close();
        }
    }
}
