package futura.android.basedados.br.createdb;

/**
 * Base das constantes do banco local (tabelas e versao) de cada aplicacao. A aplicacao informa a
 * sua em BaseApplication.getBaseDadosConstante(); as que nao usam banco local devolvem null.
 */
public abstract class BaseDadosConstantes {

    /** Nome do arquivo do banco local. */
    public abstract String getNome();

    /**
     * Must be 1 or more, as SQLiteOpenHelper requires. getScripts runs only when the database file
     * is first created.
     */
    public abstract int getVersao();

    /** Comandos que criam as tabelas, na ordem em que rodam. */
    public abstract String[] getScripts();

    /**
     * Coluna que liga os registros da tabela ao registro mestre (gravada em change.pk_master_value),
     * ou null quando a tabela nao tem mestre.
     */
    public abstract String getCampoMestre(String pTabela);

    /**
     * Colunas que apontam para os registros da tabela, como {tabela, coluna}: o replicador troca
     * nelas o id local de um registro novo pelo id que o servidor devolve.
     */
    public abstract String[][] getReferencias(String pTabela);
}
