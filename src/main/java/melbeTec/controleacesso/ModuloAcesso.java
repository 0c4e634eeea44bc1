package melbeTec.controleacesso;

/**
 * Modulos do sistema cujo acesso depende da permissao do usuario.
 */
public enum ModuloAcesso {
    /**
     * Matched by name against sys_usuario.permissoes, so the name must stay as stored.
     */
    BAIXA_PEDIDO
}
