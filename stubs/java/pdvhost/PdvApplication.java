// STAND-IN for the point-of-sale program's Application (the program itself is not part of this
// project). It plays only the host's part: it gives the library the local database with the
// point-of-sale schema (BaseDadosConstantesPDV) and the point-of-sale server's host and port
// (pdv.example, which stubs/hosts points at this machine), and it puts into the local database the
// sample registers that the program's own download from the server would bring: the device's
// parameters, company, user, clients, products with stock, payment types, cards, payment terms and
// current accounts. It also keeps the library's per-activity object store (ControleActivity).
package pdvhost;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import br.com.renlavio.ceo.R;
import br.com.syrotix.lib.tipo.TiposComum;

import futura.android.application.br.BaseApplication;
import futura.android.basedados.br.BaseDados;
import futura.android.basedados.br.createdb.BaseDadosConstantes;
import futura.android.controle.ControleActivity;
import futura.android.controle.NroSerieController;
import futura.android.geral.Tipos;
import futura.android.interfaces.br.InterfacesGerais;

import melbeTec.bd.BaseDadosConstantesPDV;
import melbeTec.model.geral.TipoPagamento;
import melbeTec.model.pedido.FaturaPrazo;

/**
 * Seeds the local database once and answers the library's host questions with fixed values.
 * createDatabase closes and reopens the BaseDados singleton, returns at once when a parametros row
 * with _id 1 exists, and otherwise inserts the sample rows with replication switched off, turning
 * it back on only after the last insert. inserir reads its varargs as name, value pairs and stores
 * every value as text through String.valueOf, so an odd count throws
 * ArrayIndexOutOfBoundsException. Payment types take ordinal + 1 as id, except VENDAFUNC (7) and
 * TROCADEVOLUCAO (6). onSetCrashlytics, setLastDB and changeDB do nothing; getLastDB, the
 * access-control type and the replicator class type give null.
 */
public class PdvApplication extends BaseApplication {

    public static final int EMPRESA = 1;
    public static final int USUARIO = 1;
    public static final int CLIENTE_CONSUMIDOR = 100;
    public static final int CLIENTE_CADASTRADO = 107;
    public static final int TIPO_PEDIDO_VENDA = 1;

    private final ControleActivity mControleActivity = new ControleActivity();

    @Override
    public void createDatabase() {
        BaseDados.fechar();
        BaseDados baseDados = BaseDados.getInstance();
        if (!baseDados.getLoockup("1", "parametros", "_id", "_id", "").isEmpty())
            return;
        baseDados.setReplicacao(false);
        inserir(baseDados, "parametros", "_id", 1, "fk_empresa", EMPRESA, "casas_decimais", 2, "pedido_baixa_utiliza", "S",
                "tipo_pedido_baixa", Tipos.PedidoBaixaTipo.PDV_CONTROLE_CAIXA.ordinal(), "pedido_baixa_nro_caixa", 1, "multi_empresa", "N", "aprovacao_clientes", 0);
        inserir(baseDados, "empresa", "_id", EMPRESA, "fantasia", "LOJA CENTRO");
        inserir(baseDados, "sys_usuario", "_id", USUARIO, "nome", "CAIXA 1", "login", "CAIXA1", "permissoes", "BAIXA_PEDIDO");
        inserir(baseDados, "sys_usuario", "_id", 2, "nome", "CAIXA 2", "login", "CAIXA2", "permissoes", "BAIXA_PEDIDO");
        inserir(baseDados, "cadastro", "_id", CLIENTE_CONSUMIDOR, "nome", "CONSUMIDOR FINAL", "chk_funcionario", "N", "status_aprovacao", 1);
        inserir(baseDados, "cadastro", "_id", CLIENTE_CADASTRADO, "nome", "DIEGO ROCHA", "chk_funcionario", "S", "status_aprovacao", 1);
        inserir(baseDados, "produto", "_id", 1, "descricao", "CAFE TORRADO 500G", "valor_venda", 18.90, "estoque", 40);
        inserir(baseDados, "produto", "_id", 2, "descricao", "ACUCAR CRISTAL 1KG", "valor_venda", 4.50, "estoque", 100);
        inserir(baseDados, "produto", "_id", 3, "descricao", "LEITE INTEGRAL 1L", "valor_venda", 5.25, "estoque", 12);
        inserir(baseDados, "produto", "_id", 4, "descricao", "PAO DE FORMA", "valor_venda", 8.00, "estoque", 2);
        inserir(baseDados, "produto", "_id", 5, "descricao", "RECARGA CELULAR 20", "valor_venda", 20.00, "estoque", 1000, "trava_valor_qtde", "S");
        inserir(baseDados, "codigo_barra", "_id", 10, "fk_produto", 2, "codigo", "7891000100103");
        inserir(baseDados, "codigo_barra", "_id", 11, "fk_produto", 4, "codigo", "7896004000015");
        // under the server's ids (its TIPO_PAGAMENTO), so that the payments sent point to the same types
        for (TiposComum.TipoPgto tipo : TiposComum.TipoPgto.values())
            inserir(baseDados, "tipo_pagamento", "_id", tipo == TiposComum.TipoPgto.VENDAFUNC ? 7 : tipo == TiposComum.TipoPgto.TROCADEVOLUCAO ? 6 : tipo.ordinal() + 1, "descricao", tipo.toString().toUpperCase(), "tipo", tipo.ordinal(),
                    "venda_utiliza", "S", "venda_cadastra", tipo.isGeraContaPDV() || tipo == TiposComum.TipoPgto.CARTAOCREDITO || tipo == TiposComum.TipoPgto.CARTAODEBITO ? "S" : "N", "status", TipoPagamento.TipoPagamentoStatus.ATIVO.ordinal());
        inserir(baseDados, "cartao", "_id", 1, "descricao", "VISA CREDITO", "tipo_cartao", TiposComum.CartaoTipo.CREDITO.ordinal(), "bandeira", 1, "fk_credenciadora", 1, "fk_empresa", EMPRESA);
        inserir(baseDados, "cartao", "_id", 2, "descricao", "MASTER DEBITO", "tipo_cartao", TiposComum.CartaoTipo.DEBITO.ordinal(), "bandeira", 2, "fk_credenciadora", 1, "fk_empresa", EMPRESA);
        inserir(baseDados, "fatura_prazo", "_id", 1, "descricao", "A VISTA", "tipo_conta", FaturaPrazo.FaturaPrazoTipoConta.RECEBER.ordinal());
        inserir(baseDados, "fatura_prazo", "_id", 2, "descricao", "30 DIAS", "tipo_conta", FaturaPrazo.FaturaPrazoTipoConta.RECEBER.ordinal());
        inserir(baseDados, "fatura_prazo", "_id", 3, "descricao", "PARCELADO 30/60/90", "tipo_conta", FaturaPrazo.FaturaPrazoTipoConta.RECEBER.ordinal());
        inserir(baseDados, "conta_corrente", "_id", 1, "descricao", "CARTEIRA LOJA CENTRO", "fk_empresa", EMPRESA, "cobranca_tipo", TiposComum.CobrancaTipo.EM_CARTEIRA.ordinal());
        inserir(baseDados, "conta_corrente", "_id", 2, "descricao", "BANCO DO BRASIL", "fk_empresa", EMPRESA, "cobranca_tipo", TiposComum.CobrancaTipo.BANCARIA.ordinal());
        baseDados.setReplicacao(true);
    }

    private static void inserir(BaseDados pBaseDados, String pTabela, Object... pCampos) {
        ContentValues valores = new ContentValues();
        for (int i = 0; i < pCampos.length; i += 2)
            valores.put((String) pCampos[i], String.valueOf(pCampos[i + 1]));
        pBaseDados.insert(pTabela, valores);
    }

    @Override
    public boolean isDevBuild() {
        return false;
    }

    @Override
    public boolean getUtilizaDataBase() {
        return true;
    }

    @Override
    public int getSistemaID() {
        return 0;
    }

    @Override
    public NroSerieController.CadastroControleAcessoTipo getCadastroControleAcessoTipo() {
        return null;
    }

    @Override
    public InterfacesGerais.ReplicadorClasseTipo getReplicadorClasseTipo() {
        return null;
    }

    @Override
    public BaseDadosConstantes getBaseDadosConstante() {
        return new BaseDadosConstantesPDV();
    }

    @Override
    public Class<? extends BaseDadosConstantes> getBaseDadosConstanteClass() {
        return BaseDadosConstantesPDV.class;
    }

    @Override
    public int getThemes() {
        return R.style.AppTheme;
    }

    @Override
    public String getSharedPreferencesName() {
        return "PDV_SHARED";
    }

    @Override
    public ControleActivity getControleActivity() {
        return mControleActivity;
    }

    @Override
    public Class<? extends Activity> getMainActivityClass() {
        return PdvActivity.class;
    }

    @Override
    public void onSetCrashlytics(Context context) {
    }

    @Override
    public String getLastDB() {
        return null;
    }

    @Override
    public void setLastDB(String db) {
    }

    @Override
    public String getServidorIP() {
        return "pdv.example";
    }

    @Override
    public Integer getServidorPort() {
        return 8082;
    }

    @Override
    public void changeDB(String db) {
    }
}
