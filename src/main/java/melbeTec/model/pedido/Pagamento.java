/*
 * Models how one order is paid: it loads the order and builds one zero-valued payment entry per
 * active payment type, keeps the paid total and change in observable fields, and on save writes
 * cash-register rows inside a transaction. Each PagamentoItem calls back into the outer calcular
 * whenever its value changes, so TotalPago and Troco follow the list of items. The flow is
 * construction, then editing item values, then save(), which validates first and then collects TEF
 * card data as JSON that getCaixaItemDadosTefJson exposes afterwards.
 */
package melbeTec.model.pedido;

import android.database.Cursor;

import bindroid.trackable.TrackableField;

import br.com.syrotix.genericmodel.R;
import br.com.syrotix.lib.tipo.TiposCaixa;
import br.com.syrotix.lib.tipo.TiposComum;

import com.embarcadero.javaandroid.TJSONArray;
import com.embarcadero.javaandroid.TJSONObject;

import futura.android.application.br.ExceptionRes;
import futura.android.basedados.br.BaseDados;
import futura.android.basedados.br.BaseDadosUtil;
import futura.android.geral.Tipos;
import futura.android.util.br.FuncoesUteis;

import melbeTec.controleacesso.ControleAcesso;
import melbeTec.geral.ControleCaixa;
import melbeTec.model.geral.CadastroLoockup;
import melbeTec.model.geral.Parametros;
import melbeTec.model.geral.TipoPagamento;
import melbeTec.utils.GenericUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Pagamento {

    /**
     * GROUP BY 2 groups on DESCRICAO, so types sharing a description come back as a single row;
     * :FILTRO is replaced with the WHERE condition built by getSqlTipoPagamento.
     */
    static final String SQL_TIPO_PAGAMENTO = "SELECT      (_ID)_ID," +
            "      (DESCRICAO)DESCRICAO," +
            "      (VENDA_CADASTRA)VENDA_CADASTRA," +
            "      (TIPO)TIPO" +
            " FROM TIPO_PAGAMENTO" +
            " WHERE :FILTRO" +
            " GROUP BY 2" +
            " ORDER BY TIPO";

    /**
     * Rebuilt at the start of every save(); holds one JSON entry per positive card payment, and
     * stays null until the first save.
     */
    private TJSONArray  mCaixaItemDadosTef;
	/**
	 * Only stored and returned by this class; nothing here reads it.
	 */
	private TJSONArray  mPedidosTrocaDevolucao;
	
    /**
     * One payment line: a payment type with its value, plus optional card and TEF data. It is an
     * inner class because setValor must recalculate the totals of the owning Pagamento.
     */
    public class PagamentoItem {
    	private TipoPagamento 	mTipoPagamento;
        private float 			mValor;
        private int 			mCartaoId;
        private Integer 		mBandeira;
        private Integer 		mTipoCartao;
        private Integer 		mCredenciadoraId;
        private String  		mNroDocumento;
        private String  		mCodigoAutorizacao;
        private String  		mNsu;
        /**
         * Set to true only by duplicarFormaPagamento; this class never reads it except through the
         * getter.
         */
        private boolean 		mPagamentoDuplicadoTemporario;

        private PagamentoItem() {
        }

        public void setPagamentoDuplicado(boolean b) {
            mPagamentoDuplicadoTemporario = b;
        }

        public boolean isPagamentoDuplicadoTemporario() {
            return mPagamentoDuplicadoTemporario;
        }

        public TipoPagamento getTipoPagamento() {
            return mTipoPagamento;
        }

        public void setTipoPagamento(TipoPagamento value) {
            mTipoPagamento = value;
        }

        public float getValor() {
            return mValor;
        }

        /**
         * Each change recalculates TotalPago and Troco on the outer instance.
         */
        public void setValor(float value) {
            mValor = value;
            calcular();
        }

        public int getCartaoId() {
            return mCartaoId;
        }

        /**
         * Setting 0 means no card is selected, and it wipes the brand, card type, acquirer and TEF
         * fields together.
         */
        public void setCartaoId(int value) {
            mCartaoId = value;

            if(value == 0) {
                limparDadosCartao();
            }
        }

        /**
         * The three card fields are cleared first, so they stay null when no card is selected or
         * when the lookup throws. A card id with no matching row fails with cartao_invalido, and
         * the cursor is closed in the finally block either way.
         */
        public void carregarDadosCartao() throws Exception {
            mBandeira = null;
            mTipoCartao = null;
            mCredenciadoraId = null;

            if(getCartaoId() != 0) {
                Cursor cursor = BaseDados.getInstance().select("select bandeira, tipo_cartao, fk_credenciadora from cartao where _id = ?", new String[]{String.valueOf(getCartaoId())});

                try {
                    if (cursor == null || !cursor.moveToFirst()) {
                        throw new ExceptionRes(R.string.cartao_invalido);
                    }

                    setBandeira(getIntegerOrNull(cursor, "bandeira"));
                    setTipoCartao(getIntegerOrNull(cursor, "tipo_cartao"));
                    setCredenciadoraId(getIntegerOrNull(cursor, "fk_credenciadora"));
                }
                finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }

        /**
         * Returns null both when the column is missing (index -1) and when the value is SQL NULL,
         * so an absent value is not mistaken for 0.
         */
        private Integer getIntegerOrNull(Cursor cursor, String columnName) {
            int index = cursor.getColumnIndex(columnName);

            if(index < 0 || cursor.isNull(index)) {
                return null;
            }

            return cursor.getInt(index);
        }

        public Integer getBandeira() {
            return mBandeira;
        }

        public void setBandeira(Integer value) {
            mBandeira = value;
        }

        public Integer getTipoCartao() {
            return mTipoCartao;
        }

        public void setTipoCartao(Integer value) {
            mTipoCartao = value;
        }

        public Integer getCredenciadoraId() {
            return mCredenciadoraId;
        }

        public void setCredenciadoraId(Integer value) {
            mCredenciadoraId = value;
        }

        public String getNroDocumento() {
            return mNroDocumento;
        }

        public void setNroDocumento(String value) {
            mNroDocumento = value;
        }

        public String getCodigoAutorizacao() {
            return mCodigoAutorizacao;
        }

        public void setCodigoAutorizacao(String value) {
            mCodigoAutorizacao = value;
        }

        public String getNsu() {
            return mNsu;
        }

        public void setNsu(String value) {
            mNsu = value;
        }

        public void setDadosTef(String pNroDocumento, String pCodigoAutorizacao, String pNsu) {
            setNroDocumento(pNroDocumento);
            setCodigoAutorizacao(pCodigoAutorizacao);
            setNsu(pNsu);
        }

        /**
         * Clears all three TEF strings at once through setDadosTef.
         */
        public void limparDadosTef() {
            setDadosTef(null, null, null);
        }

        /**
         * Unlike carregarDadosCartao, this also resets the card id to 0 and drops the TEF data.
         */
        public void limparDadosCartao() {
            mCartaoId = 0;
            mBandeira = null;
            mTipoCartao = null;
            mCredenciadoraId = null;
            limparDadosTef();
        }
    }
    

    public String getTotalPedidoFormatado() {
        return "R$ " + GenericUtils.formatarValor(getTotalPedido());
    }

    /**
     * Remaining amount never goes below zero: with a total of 100 and 30 paid it shows "R$ " plus
     * 70 formatted; with 120 paid it shows 0.
     */
    public String getRestante() {
        return "R$ " + GenericUtils.formatarValor(((getTotalPedido() - getTotalPago()) < 0 ? 0 : getTotalPedido() - getTotalPago()));
    }

    public float getRestanteFloat() {
        return ((getTotalPedido() - getTotalPago()) < 0 ? 0 : getTotalPedido() - getTotalPago());
    }

    /**
     * Passes the order total through formatarValorCasasDecimais, and calcular and validar compare
     * against that returned value.
     */
    public Float getTotalPedido() {
        return GenericUtils.formatarValorCasasDecimais(mPedido.getTotalPedido());
    }

    /**
     * Bindroid trackable field, so bound views see changes written by calcular.
     */
    private TrackableField<Float> TotalPago = new TrackableField<Float>(0.0f);
    public String getTotalPagoFormatado() {
        return "R$ " + GenericUtils.formatarValor(getTotalPago());
    }

    /**
     * Counts items whose type is the same object reference; returns true only when at least two
     * exist, so the last item of a type cannot be removed.
     */
    public boolean canRemove(TipoPagamento pTipoPagamento) {
        int qtd = 0;
        for(int i = 0; i < mItens.size(); i++) {
            if(mItens.get(i).getTipoPagamento() == pTipoPagamento) {
                qtd++;
            }
        }

        return qtd > 1;
    }

    public Float getTotalPago() {
        return TotalPago.get();
    }

    public void setTotalPago(Float value) {
        TotalPago.set(value);
    }

    /**
     * Change owed to the customer, kept at zero or above by calcular.
     */
    private TrackableField<Float> Troco = new TrackableField<Float>((float)0.0);

    public String getTrocoFormatado() {
        return "R$ " + GenericUtils.formatarValor(getTroco());
    }

    public Float getTroco() {
        return Troco.get();
    }

    public void setTroco(Float value) {
        Troco.set(value);
    }

    private ArrayList<PagamentoItem> mItens;
    private PedidoLookup mPedido;
    private ArrayList<TiposComum.TipoPgto> mTiposNaoSuportados;

    /**
     * mItens and mTiposNaoSuportados must be set before load(), because load adds items to the
     * list and its SQL filter reads the unsupported types. calcular then runs once so the fields
     * start consistent.
     */
    public Pagamento(int pedidoID, ArrayList<TiposComum.TipoPgto> pTiposNaoSuportados) throws Exception {
        mPedido = PedidoLookup.loadPedido(pedidoID);
        mItens = new ArrayList<PagamentoItem>();
        mTiposNaoSuportados = pTiposNaoSuportados;

        load();
        calcular();
    }

    public void addPagamento(PagamentoItem pItem) {
        mItens.add(pItem);
    }

    /**
     * Sorts by the type's integer code and then by payment-type id, so lines of the same type,
     * including duplicates, end up next to each other. The method returns true in every case.
     */
    public boolean ordenarPagamentos(){
        Collections.sort(mItens, new Comparator<PagamentoItem>() {
            @Override
            public int compare(PagamentoItem pe1, PagamentoItem pe2) {
                TipoPagamento i1 = pe1.getTipoPagamento();
                TipoPagamento i2 = pe2.getTipoPagamento();
                int tipoPagamento1 = i1.getTipoInteger();
                int tipoPagamento2 = i2.getTipoInteger();
                if (tipoPagamento1 != tipoPagamento2) {
                    return tipoPagamento1-tipoPagamento2;
                } else {
                    return pe1.getTipoPagamento().getId()-pe2.getTipoPagamento().getId();
                }
            }
        });
        return true;
    }

    /**
     * Copies only the card id and the payment type. Brand, card type, acquirer and TEF data are
     * not copied, and the value starts at 0, which recalculates the totals.
     */
    public PagamentoItem duplicarFormaPagamento(PagamentoItem pPagamentoItem) {
        PagamentoItem pagamentoItem = new PagamentoItem();
        pagamentoItem.setCartaoId(pPagamentoItem.getCartaoId());
        pagamentoItem.setTipoPagamento(pPagamentoItem.getTipoPagamento());
        pagamentoItem.setValor(0f);
        pagamentoItem.setPagamentoDuplicado(true);
        addPagamento(pagamentoItem);

        ordenarPagamentos();

        return pagamentoItem;
    }
    
    /**
     * setValor runs calcular before the item is appended to the list.
     */
    public PagamentoItem addPagamento(TipoPagamento pTipopagamento, float pValor) {
    	PagamentoItem pagamento = new PagamentoItem();
    	pagamento.setTipoPagamento(pTipopagamento);
    	pagamento.setValor(pValor);
    	
    	addPagamento(pagamento);
    	
    	return pagamento;
    }

    public int getPagamentoItemCount() {
        return mItens.size();
    }

    public PagamentoItem getPagamentoItem(int index) {
        return mItens.get(index);
    }

    public ArrayList<PagamentoItem> getPagamentoItens() {
    	return mItens;
    }

    /**
     * Uses reference equality, because PagamentoItem does not override equals.
     */
    public int indexOf(PagamentoItem pPagamentoItem) {
        return mItens.indexOf(pPagamentoItem);
    }

    public boolean removePagamento(PagamentoItem pItem) {
        return mItens.remove(pItem);
    }

    public PedidoLookup getPedido(){
        return mPedido;
    }

    /**
     * Values are summed as BigDecimal and rounded HALF_UP to the configured number of decimal
     * places. Example with 2 places: an order of 95.00 paid with 50 and 50 gives TotalPago 100.00
     * and Troco 5.00; paying 80 gives -15, which is clamped to 0.
     */
    private void calcular() {
        float totalPedido = getTotalPedido();
        BigDecimal totalPago = new BigDecimal(0);

        for(int i = 0; i < mItens.size(); i++) {
            totalPago = totalPago.add(new BigDecimal(mItens.get(i).getValor()));
        }

	    float valorTotalPagoFormatado = totalPago.setScale(Parametros.getInstace().getCasasDecimais(), RoundingMode.HALF_UP).floatValue();
	    float troco = valorTotalPagoFormatado - totalPedido;
	    troco = troco < 0 ? 0 : troco;

	    setTotalPago(valorTotalPagoFormatado);
        setTroco(troco);
    }

    /**
     * Creates one empty item for each type row returned; if the query returns no rows, the
     * constructor fails with tipo_pagamento_nao_configurado. The cursor is closed in the finally
     * block even when an exception is thrown.
     */
    private void load() throws Exception {
        Cursor cursor = BaseDados.getInstance().select(getSqlTipoPagamento(), new String[] {});

        try {
            if (cursor == null || !cursor.moveToFirst()) {
                throw new ExceptionRes(R.string.tipo_pagamento_nao_configurado);
            }

            do {
                // ignora tipos sem correspondente no enum TipoPgto
                if (cursor.getInt(cursor.getColumnIndex("TIPO")) <= TiposComum.TipoPgto.values().length - 1) {
                    PagamentoItem item = new PagamentoItem();
                    item.setTipoPagamento(TipoPagamento.loadTipoPagamento(cursor.getInt(cursor.getColumnIndex("_ID"))));
                    addPagamento(item);
                }

            } while(cursor.moveToNext());
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds the WHERE condition in layers: VENDA_UTILIZA equal to 'S', then STATUS equal to the
     * ATIVO ordinal, then TIPO not in the unsupported types passed to the constructor.
     */
    private String getSqlTipoPagamento() {
        return SQL_TIPO_PAGAMENTO
                .replaceAll(":FILTRO",
                        BaseDadosUtil.SetFiltroEnumNotIn("TIPO",
                                BaseDadosUtil.SetFiltroInteger("STATUS",
                                        BaseDadosUtil.SetFiltroString("VENDA_UTILIZA", "", "S", BaseDadosUtil.FiltroStringTipo.IGUAL),
                                        TipoPagamento.TipoPagamentoStatus.ATIVO.ordinal(),
                                        BaseDadosUtil.FiltroIntegerTipo.IGUAL),
                                mTiposNaoSuportados));
    }

    /**
     * Validation runs before the transaction begins, so a rejected payment writes nothing. Any
     * failure after StartTransaction, including a missing cash type while change is owed, rolls
     * back and rethrows.
     */
    public void save() throws Exception {
        validar();

        BaseDados baseDados = BaseDados.getInstance();
        baseDados.StartTransaction();

        try {
            CaixaItem item;
            // Reset so that the exported JSON reflects only this save.
            mCaixaItemDadosTef = new TJSONArray();

            // Rows with a negative id for this order are deleted before the new rows are written,
            // within the same transaction.
            excluirCaixaItem(baseDados);

            for (int i = 0; i < mItens.size(); i++) {
                PagamentoItem pagamento = mItens.get(i);

                // Zero-valued lines, such as the empty ones made by load, produce no register row.
                if (pagamento.getValor() > 0) {
                    item = createCaixaItem();
                    item.setValor(pagamento.getValor());
                    item.setMovimentoTipo(TiposCaixa.TipoMovimento.ENTRADA);
                    item.setTipoPagamentoInteger(pagamento.getTipoPagamento().getId());
                    item.setHistorico("PGTO. TABLET");
                    item.setFk_cartaoInteger(pagamento.getCartaoId() != 0 ? pagamento.getCartaoId() : null);
                    // addDadosTef runs after Save because it reads the id of the saved row.
                    item.Save();

                    addDadosTef(item, pagamento);
                }
            }

            // Change is written as a separate outgoing row under the cash type. Example: an order
            // of 100 paid with 120 in cash writes an ENTRADA of 120 and a SAIDA of 20.
            if (getTroco() > 0) {
                item = createCaixaItem();
                item.setValor(getTroco());
                item.setMovimentoTipo(TiposCaixa.TipoMovimento.SAIDA);
                item.setTipoPagamentoInteger(getTipoPagamentoDinheiroId());
                item.setHistorico("TROCO TABLET");
                item.Save();
            }

            baseDados.CommitTransaction();
        }
        catch(Exception ex) {
            baseDados.RollbackTransaction();
            throw ex;
        }
    }

    /**
     * Returns the id of the first item whose type is DINHEIRO, and throws when the list has none.
     */
    private Integer getTipoPagamentoDinheiroId() throws Exception {
        for(int i = 0; i < mItens.size(); i++) {
            PagamentoItem item = mItens.get(i);
            if (item.getTipoPagamento().getTipo() == TiposComum.TipoPgto.DINHEIRO) {
                return item.getTipoPagamento().getId();
            }
        }

        throw new ExceptionRes(R.string.troco_inicial_dinheiro_nao_encontrado);
    }

    /**
     * Adds an entry only for a positive credit or debit card line. Optional fields are added only
     * when they are non-blank strings (trimmed) or non-null integers.
     */
    private void addDadosTef(CaixaItem item, PagamentoItem pagamento) {
        if(!isPagamentoCartao(pagamento)) {
            return;
        }

        if(pagamento.getValor() <= 0) {
            return;
        }

        TJSONObject itemDadosTef = new TJSONObject();

        itemDadosTef.addPairs("fk_caixa_item", item.getId().intValue());
        itemDadosTef.addPairs("valor", pagamento.getValor());

        if(item.getCodigo_Integracao() != null && !item.getCodigo_Integracao().trim().equals("")) {
            itemDadosTef.addPairs("codigo_integracao_caixa_item", item.getCodigo_Integracao());
        }

        addString(itemDadosTef, "nro_documento", pagamento.getNroDocumento());
        addString(itemDadosTef, "codigo_autorizacao", pagamento.getCodigoAutorizacao());
        addString(itemDadosTef, "nsu", pagamento.getNsu());
        addInteger(itemDadosTef, "bandeira", pagamento.getBandeira());
        addInteger(itemDadosTef, "tipo_cartao", pagamento.getTipoCartao());
        addInteger(itemDadosTef, "fk_credenciadora", pagamento.getCredenciadoraId());

        mCaixaItemDadosTef.add(itemDadosTef);
    }

    private void addString(TJSONObject json, String fieldName, String value) {
        if(value != null && !value.trim().equals("")) {
            json.addPairs(fieldName, value.trim());
        }
    }

    private void addInteger(TJSONObject json, String fieldName, Integer value) {
        if(value != null) {
            json.addPairs(fieldName, value.intValue());
        }
    }

    /**
     * A cash-register id is required only in the two PDV cash-control settlement modes; a register
     * id of 0 there means none is open and raises an error. In other modes fk_caixa is left unset.
     */
    private CaixaItem createCaixaItem() throws Exception {
        CaixaItem item = new CaixaItem();

        if (Parametros.getInstace().getTipoPedidoBaixa() == Tipos.PedidoBaixaTipo.PDV_CONTROLE_CAIXA
                || Parametros.getInstace().getTipoPedidoBaixa() == Tipos.PedidoBaixaTipo.PDV_CONTROLE_CAIXA_MULTIDIAS) {
            int caixaId = ControleCaixa.getConfig().getCaixaId();

            if (caixaId == 0) {
                throw new ExceptionRes(R.string.nenhum_caixa_aberto_efetuar_baixa_pedido);
            }

            item.setFk_caixaInteger(caixaId);
        }

        item.setFk_pedidoInteger(mPedido.getId());
        item.setUsuarioInteger(ControleAcesso.getInstance().getUser_current().getId());
        item.setCaixaItemTipo(TiposComum.TipoCaixaItem.VENDA);
        item.setDataHora(FuncoesUteis.getCurrentDate());

        return item;
    }

    /**
     * A delete result equal to the base's error code becomes an exception carrying the last error
     * message, which the catch in save turns into a rollback.
     */
    private void excluirCaixaItem(BaseDados baseDados) throws Exception {
        int r;

        r = baseDados.delete("caixa_item", "_id < 0 and fk_pedido = ?",  new String[] {String.valueOf(mPedido.getId())});

        if(r == baseDados.getCodigoErro() ) {
            throw new Exception(FuncoesUteis.formatDoisPontos(R.string.erro_ao_deletar, baseDados.getUltimoErro().Menssage));
        }
    }

    /**
     * Order of checks: the paid total must be at least the order total, then card TEF data, then
     * account-generating payment rules.
     */
    public void validar() throws Exception {
        if(getTotalPago() < getTotalPedido()){
            throw new ExceptionRes(R.string.valor_pago_informado_invalido);
        }

        validarDadosTef();
        validarGerarConta();
    }

    /**
     * Returns "[]" until save() has run at least once.
     */
    public String getCaixaItemDadosTefJson() {
        if(mCaixaItemDadosTef != null) {
            return mCaixaItemDadosTef.toString();
        }

        return "[]";
    }

    /**
     * Any credit or debit line with a positive value needs the document number, authorization code
     * and NSU all non-blank; zero-valued lines are skipped.
     */
    private void validarDadosTef() throws Exception {
        for(int i = 0; i < mItens.size(); i++) {
            PagamentoItem pagamento = mItens.get(i);

            if(pagamento.getValor() <= 0) {
                continue;
            }

            if(isPagamentoCartao(pagamento)) {
                if(isEmpty(pagamento.getNroDocumento()) || isEmpty(pagamento.getCodigoAutorizacao()) || isEmpty(pagamento.getNsu())) {
                    throw new ExceptionRes(R.string.informe_dados_cartao_pendente);
                }
            }
        }
    }

    private boolean isPagamentoCartao(PagamentoItem pagamento) {
        return pagamento.getTipoPagamento().getTipo() == TiposComum.TipoPgto.CARTAOCREDITO
                || pagamento.getTipoPagamento().getTipo() == TiposComum.TipoPgto.CARTAODEBITO;
    }

    private boolean isEmpty(String value) {
        return value == null || value.trim().equals("");
    }

    /**
     * First ensures there is at most one such payment, then applies the type-specific rules to it.
     */
    private void validarGerarConta() throws Exception {
        validarGerarContaQuantidade();

        PagamentoItem pgtoGerarConta = getPagamentoItemGerarConta();

        if(pgtoGerarConta != null) {
            validarItem(pgtoGerarConta);
        }
    }

    /**
     * Counts positive lines whose type is flagged isGeraContaPDV and fails on the second one, so
     * two such types with values in the same payment raise an error.
     */
    private void validarGerarContaQuantidade() throws Exception {
        PagamentoItem pgtoGerarConta;
        boolean isVendaFaturada = false;

        for (int i = 0; i < mItens.size(); i++) {
            pgtoGerarConta = mItens.get(i);

            if (pgtoGerarConta.getTipoPagamento().getTipo().isGeraContaPDV()) {
                if (pgtoGerarConta.getValor() > 0) {

                    if (isVendaFaturada) {
                        throw new ExceptionRes(R.string.indicar_maximo_uma_forma_pagamento_conta_receber);
                    }

                    isVendaFaturada = true;
                }
            }
        }
    }

    /**
     * Each setValor(0) recalculates, so after the loop both TotalPago and Troco are 0.
     */
    public void limparValores() {
        for(int i = 0; i < mItens.size(); i++) {
            mItens.get(i).setValor(0);
        }
    }

    /**
     * Returns the first positive line whose type generates an account, in the current list order,
     * or null if none.
     */
    public PagamentoItem getPagamentoItemGerarConta() {
        PagamentoItem pgtoGerarConta;

        for(int i = 0; i < mItens.size(); i++) {
            pgtoGerarConta = mItens.get(i);

            if(pgtoGerarConta.getValor() > 0) {
                if(pgtoGerarConta.getTipoPagamento().getTipo().isGeraContaPDV()) {
                    return pgtoGerarConta;
                }
            }
        }

        return null;
    }

    /**
     * Same scan as getPagamentoItemGerarConta, but it matches only the TROCADEVOLUCAO type.
     */
    public PagamentoItem getPagamentoItemTrocaDevolucao() {
        PagamentoItem pgtoGerarConta;

        for(int i = 0; i < mItens.size(); i++) {
            pgtoGerarConta = mItens.get(i);

            if(pgtoGerarConta.getValor() > 0) {
                if(pgtoGerarConta.getTipoPagamento().getTipo() == TiposComum.TipoPgto.TROCADEVOLUCAO) {
                    return pgtoGerarConta;
                }
            }
        }

        return null;
    }

    /**
     * A null item passes; only FATURA, CONVENIO and VENDAFUNC have extra checks, and every other
     * type is accepted as it is.
     */
    public void validarItem(PagamentoItem item) throws Exception {
        if(item == null) {
            return;
        }

        TiposComum.TipoPgto tipoPgto = item.getTipoPagamento().getTipo();
        switch (tipoPgto) {
            case FATURA:
                validarFatura();
                break;
            case CONVENIO:
                validarConvenio();
                break;
            case VENDAFUNC:
                validarVendaFuncionario();
                break;
        }
    }

    /**
     * Invoice payment is refused when the order's customer is the consumer id set through
     * setClienteConsumidorID, which stays 0 until set.
     */
    private void validarFatura() throws Exception {
        if(getPedido().getCadastro() == getClienteConsumidorID()) {
            throw new ExceptionRes(R.string.erro_tipo_pagamento_fatura_consumidor);
        }
    }

    /**
     * Loads the order's customer record and requires its employee flag.
     */
    private void validarVendaFuncionario() throws Exception {
        CadastroLoockup cadastro = new CadastroLoockup();
        cadastro.LoadDB(mPedido.getCadastro());

        if (!cadastro.getChk_funcionario()) {
            throw new ExceptionRes(R.string.validacao_tipo_pagamento_venda_funcionario);
        }
    }

    /**
     * Relies on a CadastroCrediario supplied by setCadastroCrediario: a null one, one that is not
     * a convênio, or one with employer id 0 fails first, and a dismissed customer fails after
     * that.
     */
    private void validarConvenio() throws Exception {
        CadastroCrediario cadastroCrediario = getCadastroCrediario();

        if (cadastroCrediario == null || !cadastroCrediario.isConvenio() || cadastroCrediario.getEmpregoID() == 0) {
            throw new ExceptionRes(R.string.cliente_sem_empresa_conveniada);
        }

        if (cadastroCrediario.isDemitido()) {
            throw new ExceptionRes(R.string.cliente_demitido);
        }
    }

    private int mTrocaDevolucaoPedidoID;
    public int getTrocaDevolucaoPedidoID() {
        return mTrocaDevolucaoPedidoID;
    }

    public void setTrocaDevolucaoPedidoID(int value) {
        mTrocaDevolucaoPedidoID = value;
    }

    private int mClienteConsumidorID;
    public void setClienteConsumidorID(int value) {
        mClienteConsumidorID = value;
    }

    public int getClienteConsumidorID() {
        return mClienteConsumidorID;
    }

    /**
     * Customer credit data that validarConvenio reads; it is filled by callers through its setters
     * and never loaded here.
     */
    public static class CadastroCrediario {
        private boolean mDemitido;
        private boolean mConvenio;
        private int mEmpregoID;

        public boolean isDemitido() {
            return mDemitido;
        }

        public void setDemitido(boolean value) {
            mDemitido = value;
        }

        public boolean isConvenio() {
            return mConvenio;
        }

        public void setConvenio(boolean value) {
            mConvenio = value;
        }

        public int getEmpregoID() {
            return mEmpregoID;
        }

        public void setEmpregoID(int value) {
            mEmpregoID = value;
        }
    }

    private CadastroCrediario mCadastroCrediario;
    public void setCadastroCrediario(CadastroCrediario value) {
        mCadastroCrediario = value;
    }

    public CadastroCrediario getCadastroCrediario() {
        return mCadastroCrediario;
    }

	public void setPedidosTrocaDevolucao(TJSONArray pPedidosTroca) {
		mPedidosTrocaDevolucao = pPedidosTroca;
	}

	public String getImposto(){
        return mPedido.getImpostFormatado();
	}

    public String getTotalDescontoFormatado() {
        return "R$ " + GenericUtils.formatarValor(mPedido.getTotalDesconto());
    }

    public String getTotalAcrescimoFormatado() {
        return "R$ " + GenericUtils.formatarValor(mPedido.getTotalAcrescimo());
    }

	public TJSONArray getPedidosTrocaDevolucao() {
		return mPedidosTrocaDevolucao;
	}
}
