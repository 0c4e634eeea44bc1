// STAND-IN for the point-of-sale program's order screen (the program is not part of this project).
// It signs the sample user in, keeps the order being typed through the project's CatalogoWTF
// (offering a kept order back when the screen starts), lets items be typed (product, quantity),
// changed and removed, saves the order through PedidoDB, and shows the order (items, totals). Each
// component button opens one project component on this order; the last line shows what that
// component reported to its listener. Saving (Gravar) ends the typing: the order is saved open
// (ABERTO), as a sale of the program's order type. It holds no rule of its own: every value comes
// from the project's classes.
package pdvhost;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import br.com.renlavio.ceo.R;
import br.com.syrotix.dialog.PDVAcrescimosDescontosDialog;
import br.com.syrotix.dialog.PDVPedidoItemDialog;
import br.com.syrotix.lib.tipo.TiposComum;

import futura.android.util.br.FuncoesUteis;

import melbeTec.bd.pedido.PedidoDB;
import melbeTec.controleacesso.ControleAcesso;
import melbeTec.controleacesso.ModuloAcesso;
import melbeTec.geral.CatalogoWTF;
import melbeTec.geral.ControleCaixa;
import melbeTec.geral.PDVControleCaixa;
import melbeTec.geral.PedidoBaixa;
import melbeTec.model.pedido.Pedido;
import melbeTec.model.pedido.PedidoItem;
import melbeTec.utils.GenericUtils;

import java.util.ArrayList;

public class PdvActivity extends AppCompatActivity {

    private final Pedido mPedido = new Pedido();
    private CatalogoWTF mCatalogo;
    private PedidoItem mSelecionado;

    private LinearLayout mItens;
    private LinearLayout mComponentes;
    private TextView mTotais;
    private TextView mRetorno;
    private EditText mProduto;
    private EditText mQuantidade;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        ControleAcesso.getInstance().login(PdvApplication.USUARIO);

        LinearLayout tela = new LinearLayout(this);
        tela.setOrientation(LinearLayout.VERTICAL);
        tela.setPadding(24, 24, 24, 24);
        ScrollView rolagem = new ScrollView(this);
        rolagem.setBackgroundColor(Color.WHITE);
        rolagem.addView(tela);
        setContentView(rolagem);

        tela.addView(texto("PDV - pedido de " + ControleAcesso.getInstance().getUser_current().getNome(), 20));
        LinearLayout digitacao = new LinearLayout(this);
        mProduto = campo(digitacao, "Produto");
        mQuantidade = campo(digitacao, "Qtde");
        tela.addView(digitacao);
        LinearLayout acoes = new LinearLayout(this);
        botao(acoes, "Incluir", v -> incluir());
        botao(acoes, "Alterar qtde", v -> alterarQuantidade());
        botao(acoes, "Excluir", v -> excluir());
        tela.addView(acoes);
        LinearLayout gravacao = new LinearLayout(this);
        botao(gravacao, "Gravar", v -> gravar());
        tela.addView(gravacao);
        mItens = new LinearLayout(this);
        mItens.setOrientation(LinearLayout.VERTICAL);
        tela.addView(mItens);
        mTotais = texto("", 16);
        tela.addView(mTotais);
        mComponentes = new LinearLayout(this);
        mComponentes.setOrientation(LinearLayout.VERTICAL);
        tela.addView(mComponentes);
        mRetorno = texto("Retorno: -", 14);
        tela.addView(mRetorno);
        // Componentes do projeto, um botao cada (addComponente), sobre o pedido desta tela.
        addComponente("Caixa", v -> PDVControleCaixa.execute(this, new ControleCaixa.Listener() {
            @Override
            public void onSucesso() {
                mostrarRetorno("Caixa: onSucesso");
            }

            @Override
            public void onErro(Exception pException) {
                mostrarRetorno("Caixa: onErro: " + FuncoesUteis.getExceptionMessage(pException));
            }
        }));
        addComponente("Item", v -> {
            if (getSelecionado() == null)
                return;
            PDVPedidoItemDialog dialogo = new PDVPedidoItemDialog();
            dialogo.show(this, getSelecionado(), getPedido(), true);
            dialogo.getPedidoItemView().setOnDismissListener(d -> atualizar());
        });
        addComponente("Desconto", v -> {
            PDVAcrescimosDescontosDialog dialogo = new PDVAcrescimosDescontosDialog();
            dialogo.show(this, getPedido(), true);
            dialogo.getPDVAcrescimosDescontosView().setOnDismissListener(d -> atualizar());
        });

        addComponente("Pagar", v -> {
            PedidoBaixa.Listener listener = baixaListener("Pagar");
            try {
                PedidoBaixa.executePDV(this, mPedido.getId(), ModuloAcesso.BAIXA_PEDIDO, listener);
            } catch (Exception e) {
                listener.onErro(e);
            }
        });
        addComponente("Pagar (tela anterior)", v -> {
            PedidoBaixa.Listener listener = baixaListener("Pagar (tela anterior)");
            try {
                PedidoBaixa.execute(this, mPedido.getId(), ModuloAcesso.BAIXA_PEDIDO, listener);
            } catch (Exception e) {
                listener.onErro(e);
            }
        });

        mCatalogo = new CatalogoWTF();
        mPedido.setWorkThreadFile(mCatalogo);
        if (CatalogoWTF.existePedidoComItensEmDigitacao()) {
            new AlertDialog.Builder(this)
                    .setTitle("Pedido em digitação")
                    .setMessage("Continuar o pedido que estava sendo digitado?")
                    .setCancelable(false)
                    .setPositiveButton("Sim", (d, w) -> iniciar(true))
                    .setNegativeButton("Não", (d, w) -> {
                        CatalogoWTF.limparPedidoEmDigitacao();
                        iniciar(false);
                    })
                    .show();
        } else {
            iniciar(false);
        }
    }

    public Pedido getPedido() {
        return mPedido;
    }

    /** Mostra o que o ultimo componente informou ao seu listener. */
    public void mostrarRetorno(String pRetorno) {
        mRetorno.setText("Retorno: " + pRetorno);
        atualizar();
    }

    /** Listener de PedidoBaixa que mostra na linha de retorno o que o botao pTitulo recebeu. */
    private PedidoBaixa.Listener baixaListener(final String pTitulo) {
        return new PedidoBaixa.Listener() {
            @Override
            public void onSucesso(int pPedidoId) {
                mostrarRetorno(pTitulo + ": onSucesso: pedido " + pPedidoId);
            }

            @Override
            public void onErro(Exception pException) {
                mostrarRetorno(pTitulo + ": onErro: " + FuncoesUteis.getExceptionMessage(pException));
            }

            @Override
            public void afterValidarPedido() {
            }

            @Override
            public void afterAtualizarPedido() {
            }

            @Override
            public ArrayList<TiposComum.TipoPgto> onGetTiposPagamentoNaoSuportados() {
                return new ArrayList<>();
            }
        };
    }

    /** Um botao que abre um componente do projeto sobre o pedido desta tela. */
    public void addComponente(String pTitulo, View.OnClickListener pAcao) {
        botao(mComponentes, pTitulo, pAcao);
    }

    private void iniciar(boolean pRestaurar) {
        try {
            if (!pRestaurar) {
                mPedido.Novo();
                mPedido.setEmpresaInteger(PdvApplication.EMPRESA);
                mPedido.setCadastroInteger(PdvApplication.CLIENTE_CONSUMIDOR);
                mPedido.setTipoPedidoInteger(PdvApplication.TIPO_PEDIDO_VENDA);
                mPedido.setSysUsuarioInteger(ControleAcesso.getInstance().getUser_current().getId());
            }
            mCatalogo.init(mPedido, pRestaurar);
            if (!pRestaurar)
                mCatalogo.updatePedido(mPedido);
        } catch (Exception e) {
            mostrarRetorno("erro: " + FuncoesUteis.getExceptionMessage(e));
        }
        atualizar();
    }

    private void incluir() {
        try {
            PedidoItem item = new PedidoItem();
            item.Novo();
            item.carregarProduto(Integer.parseInt(mProduto.getText().toString()), null, quantidade(), 0, null,
                    item.getState());
            mPedido.AddItem(item);
            mSelecionado = item;
        } catch (Exception e) {
            mostrarRetorno("erro: " + FuncoesUteis.getExceptionMessage(e));
        }
        atualizar();
    }

    private void alterarQuantidade() {
        if (mSelecionado != null)
            mSelecionado.setQuantidade(quantidade());
        atualizar();
    }

    private void excluir() {
        if (mSelecionado != null)
            mPedido.RemoveItem(mSelecionado);
        mSelecionado = null;
        atualizar();
    }

    private void gravar() {
        try {
            // gravado, o pedido deixa a digitacao: fica aberto, para a baixa
            mPedido.setStatus(TiposComum.PedidoStatus.ABERTO);
            PedidoDB.getInstance().Save(mPedido);
            mostrarRetorno("pedido " + mPedido.getId() + " gravado");
        } catch (Exception e) {
            mostrarRetorno("erro: " + FuncoesUteis.getExceptionMessage(e));
        }
    }

    private float quantidade() {
        String texto = mQuantidade.getText().toString().replace(',', '.');
        return texto.isEmpty() ? 1 : Float.parseFloat(texto);
    }

    /** Redesenha os itens e os totais do pedido. */
    public void atualizar() {
        mItens.removeAllViews();
        for (final PedidoItem item : mPedido.getPedidoItens()) {
            TextView linha = texto(item.getSequencia() + "  " + item.getProdutoDescricao() + "  "
                    + GenericUtils.formatarValor(item.getQuantidade()) + " x " + GenericUtils.formatarValor(item.getUnitValor())
                    + (item.getDescontoValor() != 0 ? "  desc " + GenericUtils.formatarValor(item.getDescontoValor()) : "")
                    + (item.getAcrescimoValor() != 0 ? "  acr " + GenericUtils.formatarValor(item.getAcrescimoValor()) : "")
                    + "  = " + GenericUtils.formatarValor(item.getTotal()), 15);
            linha.setPadding(8, 12, 8, 12);
            linha.setBackgroundColor(item == mSelecionado ? Color.rgb(255, 236, 179) : Color.rgb(238, 238, 238));
            linha.setOnClickListener(v -> {
                mSelecionado = item;
                atualizar();
            });
            mItens.addView(linha);
        }
        mTotais.setText("Produtos R$ " + GenericUtils.formatarValor(mPedido.getTotalProduto())
                + "   Desconto R$ " + GenericUtils.formatarValor(mPedido.getTotalDesconto())
                + "   Acréscimo R$ " + GenericUtils.formatarValor(mPedido.getTotalAcrescimo())
                + "\nTotal do pedido R$ " + GenericUtils.formatarValor(mPedido.getTotalPedido()));
    }

    public PedidoItem getSelecionado() {
        return mSelecionado;
    }

    private TextView texto(String pTexto, int pTamanho) {
        TextView texto = new TextView(this);
        texto.setText(pTexto);
        texto.setTextSize(pTamanho);
        texto.setTextColor(Color.BLACK);
        return texto;
    }

    private EditText campo(LinearLayout pLinha, String pDica) {
        EditText campo = new EditText(this);
        campo.setHint(pDica);
        campo.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        pLinha.addView(campo, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return campo;
    }

    private void botao(LinearLayout pLinha, String pTitulo, View.OnClickListener pAcao) {
        Button botao = new Button(this);
        botao.setText(pTitulo);
        botao.setAllCaps(false);
        botao.setOnClickListener(pAcao);
        pLinha.addView(botao);
    }
}
