package futura.android.basedados.br.createdb;

/**
 * Base das constantes do banco local (tabelas e versao) de cada aplicacao. A aplicacao informa a
 * sua em BaseApplication.getBaseDadosConstante(); as que nao usam banco local devolvem null.
 */
public abstract class BaseDadosConstantes {
}
