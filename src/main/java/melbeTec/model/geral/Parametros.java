package melbeTec.model.geral;

import futura.android.basedados.br.BaseDados;
import futura.android.geral.Tipos;

/**
 * Parametros do sistema neste aparelho (instancia unica). Os do PDV sao lidos, a cada consulta,
 * do registro 1 da tabela parametros do banco local.
 */
public class Parametros {

    private static Parametros mInstance;

    private Dispositivo mDispositivo;

    /**
     * Lazy single instance. It is synchronized so two threads cannot each create one.
     */
    public static synchronized Parametros getInstace() {
        if (mInstance == null)
            mInstance = new Parametros();
        return mInstance;
    }

    private Parametros() {
    }

    /**
     * Cadastro deste aparelho; criado vazio na primeira chamada.
     */
    public synchronized Dispositivo getInstanceDispositivo() {
        if (mDispositivo == null)
            mDispositivo = new Dispositivo();
        return mDispositivo;
    }

    private String getParametro(String pCampo) {
        // Read again on every call with no cache, so a changed row takes effect at once. A missing
        // value comes back as an empty string.
        return BaseDados.getInstance().getLoockup("1", "parametros", "_id", pCampo, "");
    }

    private int getParametroInt(String pCampo) {
        String valor = getParametro(pCampo);
        // An empty value means 0. Non-numeric text throws NumberFormatException.
        return valor.isEmpty() ? 0 : Integer.parseInt(valor);
    }

    public int getCasasDecimais() {
        String valor = getParametro("casas_decimais");
        // Defaults to two places when the parameter is empty.
        return valor.isEmpty() ? 2 : Integer.parseInt(valor);
    }

    /** Mascara de DecimalFormat com as casas decimais dos parametros (#,##0.00 com duas). */
    public String getCasasDecimaisMask() {
        int casas = getCasasDecimais();
        // Only 0 to 10 places fit the substring. For example, 3 gives "#,##0.000".
        return casas == 0 ? "#,##0" : "#,##0." + "0000000000".substring(0, casas);
    }

    /** Empresa padrao do aparelho; null quando nao ha. */
    public Integer getEmpresaInteger() {
        String valor = getParametro("fk_empresa");
        return valor.isEmpty() ? null : Integer.valueOf(valor);
    }

    public boolean getPedidoBaixaUtiliza() {
        return "S".equals(getParametro("pedido_baixa_utiliza"));
    }

    public Tipos.PedidoBaixaTipo getTipoPedidoBaixa() {
        // Stored as the enum ordinal. An empty value reads as 0, the first constant.
        return Tipos.PedidoBaixaTipo.values()[getParametroInt("tipo_pedido_baixa")];
    }

    public int getPedidoBaixaNroCaixa() {
        return getParametroInt("pedido_baixa_nro_caixa");
    }

    public boolean getMultiEmpresa() {
        return "S".equals(getParametro("multi_empresa"));
    }

    public ParametrosTipos.AprovacaoClientesTipo getAprovacaoClientes() {
        // Same ordinal rule: an empty parameter gives the first constant, NAO.
        return ParametrosTipos.AprovacaoClientesTipo.values()[getParametroInt("aprovacao_clientes")];
    }
}
