/*
 * Drives the payment step of an order: it holds the order, the payment types offered and the
 * payments chosen in StateFlows, and derives the amount paid, the amount still due and the change
 * from them. setup must run first, because it sets the activity and the order, picks read-only
 * mode from the order status and then sends the server query whose reply later feeds validarFatura
 * and validarConvenio. addPagamento and removePagamento replace the selected list and recompute
 * isNoPayment; for card types, addPagamento suspends on a card dialog and a TEF dialog. finalizar
 * validates the selection, builds a Pagamento with card data copied over and passes it to the
 * activity's salvarDados on the main thread.
 */
package br.com.syrotix.interactor

import android.app.Activity
import android.content.Intent
import android.database.Cursor

import br.com.syrotix.extensions.CustomStateFlow
import br.com.syrotix.extensions.asStateFlow
import br.com.syrotix.extensions.round
import br.com.syrotix.genericmodel.R
import br.com.syrotix.lib.tipo.TiposComum
import br.com.syrotix.tipo.TipoMovimento

import com.embarcadero.javaandroid.JSONValueType
import com.embarcadero.javaandroid.TJSONArray
import com.embarcadero.javaandroid.TJSONNumber
import com.embarcadero.javaandroid.TJSONObject

import futura.android.application.br.ExceptionRes
import futura.android.basedados.br.BaseDados
import futura.android.geral.Tipos
import futura.android.mensage.br.MensagemView
import futura.android.util.br.FuncoesUteis

import melbeTec.controleacesso.ControleAcesso
import melbeTec.dialog.CartaoDialog
import melbeTec.dialog.CartaoNsuDialog
import melbeTec.geral.ControleCaixa
import melbeTec.model.geral.CadastroLoockup
import melbeTec.model.geral.Parametros
import melbeTec.model.geral.TipoPagamento
import melbeTec.model.pedido.CaixaItem
import melbeTec.model.pedido.Pagamento
import melbeTec.model.pedido.PedidoLookup
import melbeTec.replicador.controle.ControleReplicacaoGetRegistrosSQL
import melbeTec.replicador.core.ReplicadorSincronoRunnable
import melbeTec.view.PDVPedidoVendaPagamentoView

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow

class PagamentoInteractor {
    private val PEDIDO_PAGAMENTO_INTENT_FILTER = "pedido_pagamento_intent_filter"
    private val PEDIDO_PAGAMENTO_EXTRA_EXECUTOU = "pedido_pagamento_extra_executou"
    private val PEDIDO_PAGAMENTO_EXTRA_PARCELABLE = "pedido_pagamento_extra_parcelable"

    lateinit var activity: Activity

    /**
     * The order's totalPedido feeds pagar, troco and every isNoPayment check, so assigning a new
     * order updates all of them.
     */
    var pedido = MutableStateFlow(PedidoLookup())
    /**
     * Payment types offered for the sale, filled by setup from getTiposPagamentoVenda.
     */
    var pagamentos = MutableStateFlow<List<TipoPagamento>>(emptyList())
    /**
     * Every change assigns a whole new PagamentoList here instead of mutating the current one.
     */
    val pagamentosSelecionados = MutableStateFlow(PagamentoList())

    var mPagamento // Associa os dados do pedido aos dados do pagamento
            : Pagamento? = null
    /**
     * FK_CLIENTE from the server reply. It stays 0 until onSuccess runs, or when the value is not
     * a number.
     */
    private var mClienteConsumidorID = 0
    /**
     * Null until the server answers, and also when the customer has no CADASTRO_CREDIARIO row.
     */
    private var mCadastroCrediario: Pagamento.CadastroCrediario? = null
    private val SQL_CONSULTA_PARAMETROS = "SELECT FK_CLIENTE FROM PARAMETROS"

    /**
     * The :FK_CADASTRO placeholder is replaced as text by getSQLConsultaServidor with the order's
     * cadastro.
     */
    private val SQL_CONSULTA_CONVENIO = ("SELECT TRABALHO_DEMITIDO, EMPRESA_CONVENIADA, FK_EMPREGO FROM CADASTRO_CREDIARIO WHERE FK_CADASTRO = :FK_CADASTRO")

    /**
     * Sum of valor over the selected payments, rounded to 2 places; for example, entries of 30.0
     * and 20.0 give 50.0.
     */
    val pago: CustomStateFlow<Double> = flow { pagamentosSelecionados.collect { emit(it.sumOf { it.valor }.round(2)) } }.asStateFlow(Dispatchers.IO, 0.0)
    /**
     * Order total minus the amount paid, which goes negative when overpaid: a total of 80 with 100
     * paid gives -20.
     */
    val pagar: CustomStateFlow<Double> = flow {
        combine(pago, pedido) { valorPago, pedidoAtual ->
            (pedidoAtual.totalPedido - valorPago).round(2)
        }.collect { emit(it) }
    }.asStateFlow(Dispatchers.IO, 0.0)
    /**
     * Amount paid minus the order total, floored at zero: a total of 80 with 100 paid gives 20,
     * and 60 paid gives 0.
     */
    val troco: CustomStateFlow<Double> = flow {
        combine(pago, pedido) { valorPago, pedidoAtual ->
            max(valorPago - pedidoAtual.totalPedido, 0.0).round(2)
        }.collect { emit(it) }
    }.asStateFlow(Dispatchers.IO, 0.0)

    /**
     * True when the order status is neither DIGITACAO nor ABERTO; set in setup.
     */
    private val isReadOnly = MutableStateFlow(false)
    private val isNoPayment = MutableStateFlow(false)

    /**
     * Picks the PARAMETROS result by the enum ordinal, which matches the order in which
     * getSQLConsultaServidor() added the SQLs, then reads FK_CLIENTE from the first row. A
     * non-numeric value such as JSON null yields 0.
     */
    internal fun getClienteConsumidorID(pJSONArray: TJSONArray): Int {
        val jsonValue = pJSONArray.getAsJsonObject(SqlConsultaServidor.PARAMETROS.ordinal)
            .getJSONArray("resultado").getAsJsonObject(0).get("FK_CLIENTE").value
        if (jsonValue.jsonValueType == JSONValueType.JSONNumber) {
            return (jsonValue as TJSONNumber).value.toInt()
        }
        return 0
    }

    /**
     * Reads the CONVENIO result at the same ordinal position and returns null when it has no rows.
     * Each field is set only when its column is not JSON null, so null columns keep the
     * CadastroCrediario defaults. "S" in any case means true, and any other text means false.
     */
    internal fun getCadastroCrediario(pJSONArray: TJSONArray): Pagamento.CadastroCrediario? {
        val jsonArray = pJSONArray.getAsJsonObject(SqlConsultaServidor.CONVENIO.ordinal)
            .getJSONArray("resultado")
        if (jsonArray.size() == 0L) return null
        val crediario = Pagamento.CadastroCrediario()
        val jsonObject = jsonArray.getAsJsonObject(0)
        if (jsonObject.get("TRABALHO_DEMITIDO").value.jsonValueType != JSONValueType.JSONNull) {
            crediario.setDemitido(jsonObject.getString("TRABALHO_DEMITIDO").equals("S", true))
        }
        if (jsonObject.get("EMPRESA_CONVENIADA").value.jsonValueType != JSONValueType.JSONNull) {
            crediario.setConvenio(jsonObject.getString("EMPRESA_CONVENIADA").equals("S", true))
        }
        if (jsonObject.get("FK_EMPREGO").value.jsonValueType != JSONValueType.JSONNull) {
            crediario.setEmpregoID(jsonObject.getInt("FK_EMPREGO"))
        }
        return crediario
    }

    /**
     * Builds one SQL per SqlConsultaServidor entry, in declaration order; the reply array is read
     * back by that same ordinal.
     */
    private fun getSQLConsultaServidor(): ArrayList<String> {
        val sqls = ArrayList<String>()
        for (i in 0 until SqlConsultaServidor.entries.toTypedArray().size) {
            sqls.add(getSQLConsultaServidor(SqlConsultaServidor.entries[i]))
        }
        return sqls
    }

    /**
     * An entry without its own branch here throws, so a new query type needs a branch as well.
     */
    private fun getSQLConsultaServidor(pConsulta: SqlConsultaServidor): String {
        return when (pConsulta) {
            SqlConsultaServidor.PARAMETROS -> SQL_CONSULTA_PARAMETROS
            SqlConsultaServidor.CONVENIO -> SQL_CONSULTA_CONVENIO.replace(
                Regex(":FK_CADASTRO"),
                pedido.value.cadastro.toString()
            )
            else -> throw Exception("Consulta n\u00e3o implementada.")
        }
    }

    /**
     * Sends both queries in one request. On success it stores the consumer customer id and the
     * crediario data; on error it shows the server's message.
     */
    internal fun consultarServidor() {
        val sql = ControleReplicacaoGetRegistrosSQL()
        sql.setSQLs(getSQLConsultaServidor())
        sql.setOnFinalizada(object : ReplicadorSincronoRunnable.ReplicacaoFinalizada {
            override fun onSuccess(pJSONArray: TJSONArray) {
                mClienteConsumidorID = getClienteConsumidorID(pJSONArray)
                mCadastroCrediario = getCadastroCrediario(pJSONArray)
            }

            override fun onError(pJSONObject: TJSONObject) {
                exibirErroFinishActivity(Exception(sql.getErro(pJSONObject)))
            }
        })
        sql.execute(activity)
    }

    /**
     * Shows the exception text as an error dialog. The OK handler is empty, so nothing else
     * happens after the message.
     */
    fun exibirErroFinishActivity(pException: Exception) {
        MensagemView.show(
            activity,
            FuncoesUteis.getExceptionMessage(pException),
            MensagemView.MensageTipo.ERRO,
            MensagemView.OnMensageClickOK { }
        )
    }

    /**
     * The new entry starts with the remaining amount, clamped at 0: a total of 100 with 70 paid
     * proposes 30, and an overpaid order proposes 0. beforeAdd may change the entry before the
     * card step. A false result from prepararDadosCartao drops the entry, while exceptions from
     * card selection propagate to the caller.
     */
    suspend fun addPagamento(tipoPagamento: TipoPagamento, beforeAdd: suspend (PagamentoEntity) -> Unit) {
        val pagamento = PagamentoEntity(tipoPagamento).apply {
            this.valor = max(this@PagamentoInteractor.pagar.value, 0.0)
        }
        beforeAdd(pagamento)
        if (!prepararDadosCartao(pagamento)) return

        // A new PagamentoList is handed to the StateFlow, so it sees a changed value and emits; pago
        // and the observers react.
        pagamentosSelecionados.value = PagamentoList(pagamentosSelecionados.value).apply {
            add(pagamento)
        }
        // isNoPayment turns true once the rounded sum reaches the order total, compared as a Float
        // with the Float total. The same expression is repeated after every change to the list and
        // must stay identical everywhere.
        isNoPayment.value = pagamentosSelecionados.value.sumOf { it.valor }.round(2)!!.toFloat() >= pedido.value.totalPedido
    }

    /**
     * Uses the same copy-and-assign as addPagamento, then recomputes isNoPayment from the new
     * list.
     */
    fun removePagamento(pagamentoEntity: PagamentoEntity) {
        pagamentosSelecionados.value = PagamentoList(pagamentosSelecionados.value).apply {
            remove(pagamentoEntity)
        }
        isNoPayment.value = pagamentosSelecionados.value.sumOf { it.valor }.round(2)!!.toFloat() >= pedido.value.totalPedido
    }

    /**
     * Returns the mutable flow itself, so callers can both observe it and set it; setup writes
     * through this getter.
     */
    fun isReadOnly(): MutableStateFlow<Boolean> =
        isReadOnly

    fun isNoPayment(): MutableStateFlow<Boolean> =
        isNoPayment

    /**
     * The cash type always comes first. Credit, debit and fatura follow, each only when an active
     * type enabled for sales exists.
     */
    private fun getTiposPagamentoVenda(): List<TipoPagamento> {
        val tipos = mutableListOf<TipoPagamento>()
        tipos += TipoPagamento.loadTipoPagamento(CaixaItem.getTipoPagamentoDinheiro())
        addTipoPagamentoVenda(tipos, TiposComum.TipoPgto.CARTAOCREDITO)
        addTipoPagamentoVenda(tipos, TiposComum.TipoPgto.CARTAODEBITO)
        addTipoPagamentoVenda(tipos, TiposComum.TipoPgto.FATURA)
        return tipos
    }

    private fun addTipoPagamentoVenda(
        tipos: MutableList<TipoPagamento>,
        tipo: TiposComum.TipoPgto
    ) {
        val tipoPagamento = getTipoPagamentoVenda(tipo) ?: return
        tipos.add(tipoPagamento)
    }

    /**
     * Queries tipo_pagamento with the enum's ordinal, filtered to venda_utiliza = 'S' and ATIVO
     * status. A null or blank result means no such type, and the type is then left out.
     */
    private fun getTipoPagamentoVenda(tipo: TiposComum.TipoPgto): TipoPagamento? {
        val primeiroReduzidoId = BaseDados.getInstance().getLoockup(
            tipo.ordinal.toString(), "tipo_pagamento",
            "tipo",
            "_id",
            "venda_utiliza = 'S' and status = " +
                    TipoPagamento.TipoPagamentoStatus.ATIVO.ordinal
        )
        if (primeiroReduzidoId.isNullOrBlank()) return null
        return TipoPagamento.loadTipoPagamento(primeiroReduzidoId.toInt())
    }

    /**
     * Non-card payments pass through with true. For cards it clears old data, sets tipoCartao,
     * lets the user pick a registered card when vendaCadastra is true and finally asks for TEF
     * data. It returns false only when no TEF data is given.
     */
    private suspend fun prepararDadosCartao(pagamento: PagamentoEntity): Boolean {
        if (!isPagamentoCartao(pagamento)) return true

        pagamento.limparDadosCartao()
        val cartaoTipo = getCartaoTipo(pagamento.tipoPagamento)
        // This ordinal can be overwritten by carregarDadosCartao with the card row's tipo_cartao
        // when a card is selected.
        pagamento.tipoCartao = cartaoTipo.ordinal
        if (pagamento.tipoPagamento.vendaCadastra == true) {
            val idCartao = selecionarCartao(cartaoTipo)
            // A card id of 0 counts as no card chosen and aborts the add with cartao_invalido.
            if (idCartao == 0) {
                pagamento.limparDadosCartao()
                throw ExceptionRes(R.string.cartao_invalido)
            } else {
                pagamento.cartaoId = idCartao
                carregarDadosCartao(pagamento)
            }
        }
        val dadosTef = informarDadosTef(pagamento)
        if (dadosTef == null) {
            pagamento.limparDadosCartao()
            return false
        } else {
            pagamento.setDadosTef(
                dadosTef.nroDocumento,
                dadosTef.codigoAutorizacao,
                dadosTef.nsu
            )
        }
        return true
    }

    private fun isPagamentoCartao(pagamento: PagamentoEntity): Boolean {
        return pagamento.tipoPagamento.getTipo() == TiposComum.TipoPgto.CARTAOCREDITO ||
                pagamento.tipoPagamento.getTipo() == TiposComum.TipoPgto.CARTAODEBITO
    }

    private fun getCartaoTipo(tipo: TipoPagamento): TiposComum.CartaoTipo {
        return when (tipo.tipo) {
            TiposComum.TipoPgto.CARTAOCREDITO -> TiposComum.CartaoTipo.CREDITO
            TiposComum.TipoPgto.CARTAODEBITO -> TiposComum.CartaoTipo.DEBITO
            else -> throw ExceptionRes(R.string.tipo_cartao_invalido)
        }
    }

    /**
     * Suspends until the dialog's listener reports an id. If show itself throws, the coroutine
     * resumes with that exception.
     */
    private suspend fun selecionarCartao(cartaoTipo: TiposComum.CartaoTipo): Int =
        suspendCoroutine { continuation ->
            try {
                CartaoDialog.show(
                    activity,
                    pedido.value.empresa ?: 0,
                    cartaoTipo,
                    object : CartaoDialog.Listener {
                        override fun onSucess(id: Int?) {
                            continuation.resume(id!!)
                        }
                    }
                )
            } catch (e: Exception) {
                continuation.resumeWithException(e)
            }
        }

    /**
     * The dialog is prefilled with the entry's current TEF values. Confirming yields DadosTef,
     * while declining resumes with null.
     */
    private suspend fun informarDadosTef(pagamento: PagamentoEntity): DadosTef? =
        suspendCoroutine { continuation ->
            val exibiu = CartaoNsuDialog.show(
                activity,
                pagamento.nroDocumento,
                pagamento.codigoAutorizacao,
                pagamento.nsu,
                object : CartaoNsuDialog.DadosTefListener {
                    override fun onInformarDados(nroDocumento: Int, codigoAutorizacao: String?, nsu: Int) {
                        continuation.resume(DadosTef(nroDocumento, codigoAutorizacao!!, nsu))
                    }

                    override fun onNaoInformarDados() {
                        continuation.resume(null)
                    }
                }
            )
            // When show reports that no dialog appeared, the entry is treated as if TEF data were
            // declined.
            if (!exibiu) {
                continuation.resume(null)
            }
        }

    /**
     * Clears the three fields first so no values from an earlier card remain. A cartaoId of 0
     * leaves them null, and a missing cartao row throws cartao_invalido. use closes the cursor.
     */
    private fun carregarDadosCartao(pagamento: PagamentoEntity) {
        pagamento.bandeira = null
        pagamento.tipoCartao = null
        pagamento.credenciadoraId = null
        if (pagamento.cartaoId == 0) return
        val sql = "select bandeira, tipo_cartao, fk_credenciadora from cartao where _id = ?"
        BaseDados.getInstance().select(sql, arrayOf(pagamento.cartaoId.toString())).use { cursor ->
            if (cursor == null || !cursor.moveToFirst()) throw ExceptionRes(R.string.cartao_invalido)
            pagamento.bandeira = cursor.getIntegerOrNull("bandeira")
            pagamento.tipoCartao = cursor.getIntegerOrNull("tipo_cartao")
            pagamento.credenciadoraId = cursor.getIntegerOrNull("fk_credenciadora")
        }
    }

    /**
     * Returns null for an absent column (index -1) or an SQL NULL, where getInt would give 0.
     */
    private fun Cursor.getIntegerOrNull(coluna: String): Int? {
        val index = getColumnIndex(coluna)
        return if (index >= 0 && !isNull(index)) getInt(index) else null
    }

    /**
     * Rebuilds the payments already recorded in caixa_item for this order, limited to VENDA type
     * and ENTRADA direction and ordered by _id. Rows with type id 0 or a non-positive value are
     * skipped. The value is read as a Float and widened to Double.
     */
    private fun loadPagamentosRealizados(): PagamentoList {
        val pagamentos = PagamentoList()
        BaseDados.getInstance().select(
            "select fk_tipo_pagamento, valor\nfrom caixa_item\nwhere fk_pedido = ?\n  and tipo_pagamento = ?\n  and entrada_saida = ?\norder by _id",
            arrayOf(
                pedido.value.id.toString(),
                TiposComum.TipoCaixaItem.VENDA.ordinal.toString(),
                TipoMovimento.ENTRADA.ordinal.toString()
            )
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                do {
                    val col = cursor.getColumnIndex("fk_tipo_pagamento")
                    val tipoPagamentoId = cursor.getInt(col)
                    val col2 = cursor.getColumnIndex("valor")
                    val valor = cursor.getFloat(col2).toDouble()
                    if (tipoPagamentoId != 0 && valor > 0.0) {
                        pagamentos.add(
                            PagamentoEntity(
                                TipoPagamento.loadTipoPagamento(tipoPagamentoId),
                                TipoMovimento.ENTRADA,
                                valor
                            )
                        )
                    }
                } while (cursor.moveToNext())
            }
        }
        return pagamentos
    }

    /**
     * Runs on IO. The order and the activity are set before consultarServidor, which needs both.
     * In read-only mode the recorded payments replace the selection and isNoPayment is recomputed.
     * The server query is started on the main thread.
     */
    suspend fun setup(pedido: PedidoLookup, pActivity: Activity) {
        withContext(Dispatchers.IO) {
            this@PagamentoInteractor.pedido.value = pedido

            pagamentos.value = getTiposPagamentoVenda()
            activity = pActivity
            isReadOnly().value =
                !listOf(TiposComum.PedidoStatus.DIGITACAO, TiposComum.PedidoStatus.ABERTO)
                    .contains(pedido.status)
            if (isReadOnly().value) {
                pagamentosSelecionados.value = loadPagamentosRealizados()
                isNoPayment().value = pagamentosSelecionados.value.sumOf { it.valor }.round(2)!!.toFloat() >= pedido.totalPedido
            }
            withContext(Dispatchers.Main) {
                consultarServidor()
            }
        }
    }

    /**
     * The resulting list is empty, so isNoPayment becomes true only when totalPedido is at most 0.
     */
    fun removeAllPagamentos() {
        pagamentosSelecionados.value = PagamentoList(pagamentosSelecionados.value).apply {
            // Removes the list's own elements from a copy of it, emptying the copy, which is then
            // assigned as a new value, as in addPagamento.
            removeAll(pagamentosSelecionados.value)
        }
        isNoPayment.value = pagamentosSelecionados.value.sumOf { it.valor }.round(2)!!.toFloat() >= pedido.value.totalPedido
    }

    /**
     * Throws once a second selected entry with a positive value has a type whose isGeraContaPDV is
     * true. Two such entries of 50 each fail, while one of 50 and one of 0 pass.
     */
    private fun validarGerarContaQuantidade() {
        var quantidade = false
        val size = this.pagamentosSelecionados.value.size
        for (i in 0 until size) {
            val pagamento = this.pagamentosSelecionados.value[i]
            if (pagamento.tipoPagamento.tipo.isGeraContaPDV()
                && pagamento.valor > 0.0f
            ) {
                if (quantidade) {
                    throw ExceptionRes(R.string.indicar_maximo_uma_forma_pagamento_conta_receber)
                }
                quantidade = true
            }
        }
    }

    /**
     * Picks the check by payment type. A null entry, or any other type, passes without a check.
     */
    fun validarItem(pPagamentoEntityItem: PagamentoEntity?) {
        when (pPagamentoEntityItem?.tipoPagamento?.tipo) {
            TiposComum.TipoPgto.FATURA -> validarFatura()
            TiposComum.TipoPgto.VENDAFUNC -> validarVendaFuncionario()
            TiposComum.TipoPgto.CONVENIO -> validarConvenio()
            else -> {}
        }
    }

    private fun validarFatura() {
        // Refuses fatura when the order's customer is the consumer customer id taken from the
        // server parameters.
        if (pedido.value.cadastro != null && pedido.value.cadastro == mClienteConsumidorID) throw ExceptionRes(R.string.erro_tipo_pagamento_fatura_consumidor)
    }

    /**
     * Loads the order's customer and requires the chk_funcionario flag.
     */
    private fun validarVendaFuncionario() {
        val lookup = CadastroLoockup()
        lookup.LoadDB(pedido.value.cadastro)
        if (!lookup.chk_funcionario) throw ExceptionRes(R.string.validacao_tipo_pagamento_venda_funcionario)
    }

    /**
     * Requires consultarServidor to have stored crediario data; the !! throws when
     * mCadastroCrediario is null. It needs a covenant flag and a non-zero employment id, and
     * rejects a dismissed customer.
     */
    private fun validarConvenio() {
        if (mCadastroCrediario!!.isConvenio != true ||
            mCadastroCrediario!!.empregoID == 0
        ) {
            throw ExceptionRes(R.string.cliente_sem_empresa_conveniada)
        }
        if (mCadastroCrediario!!.isDemitido == true) {
            throw ExceptionRes(R.string.cliente_demitido)
        }
    }

    /**
     * Returns the first positive entry whose type generates an account. After
     * validarGerarContaQuantidade there is at most one such entry.
     */
    fun getPagamentoItemGerarConta(): PagamentoEntity? {
        val size = pagamentosSelecionados.value.size
        for (i in 0 until size) {
            val pagamento = pagamentosSelecionados.value[i]
            if (pagamento.valor > 0.0f && pagamento.tipoPagamento.tipo.isGeraContaPDV()
            ) {
                return pagamento
            }
        }
        return null
    }

    /**
     * Checks run in this order: paid against total (as Float), at most one account-generating
     * entry, type validation, then change below cash. With a total of 90, cash 50 plus card 50
     * gives change 10, which is below 50 and passes. Cash 10 plus card 90 gives change 10, which
     * is not below 10 and fails.
     */
    suspend fun finalizar() {
        withContext(Dispatchers.IO) {
            // This copy is used only for the cash sum below.
            val pagamentos = pagamentosSelecionados.value.toMutableList()
            if (pago.value.toFloat() < pedido.value.totalPedido) throw IllegalStateException("O valor pago deve ser igual ou superior ao valor total do pedido.")

            // verifica se pode finalizar com fatura
            validarGerarContaQuantidade()
            validarItem(getPagamentoItemGerarConta())
            // Without change there is no cash limit to check.
            if (troco.value > 0.0f) {
                // Sums only the DINHEIRO entries, rounded to 2 places.
                val totalDinheiro = pagamentos.sumOf { if (it.tipoPagamento.tipo == TiposComum.TipoPgto.DINHEIRO) it.valor else 0.0 }.round(2)!!
                if (troco.value >= totalDinheiro) {
                    throw IllegalStateException("O valor do troco deve ser inferior ao total pago em dinheiro.")
                }
            }
            mPagamento = null
            // Every selected entry becomes one item, with its valor narrowed to Float.
            mPagamento = Pagamento(pedido.value.id, ArrayList())
            for (pagamento in pagamentosSelecionados.value) {
                val itemPagamento =
                    mPagamento!!.addPagamento(pagamento.tipoPagamento, pagamento.valor.toFloat())
                copiarDadosCartao(pagamento, itemPagamento!!)
            }
            mPagamento!!.setTotalPago(pago.value.toFloat())
            mPagamento!!.setTroco(troco.value.toFloat())

            // salvarDados is called on Main, and activity must be a PDVPedidoVendaPagamentoView or
            // the cast throws.
            withContext(Dispatchers.Main) {
                (activity as PDVPedidoVendaPagamentoView).salvarDados(mPagamento!!)
            }
        }
    }

    /**
     * Only credit and debit entries carry card and TEF fields onto the item.
     */
    private fun copiarDadosCartao(
        pagamento: PagamentoEntity,
        itemPagamento: Pagamento.PagamentoItem
    ) {
        if (!isPagamentoCartao(pagamento)) return

        itemPagamento.setCartaoId(pagamento.cartaoId)
        itemPagamento.setBandeira(pagamento.bandeira)
        itemPagamento.setTipoCartao(pagamento.tipoCartao)
        itemPagamento.setCredenciadoraId(pagamento.credenciadoraId)
        itemPagamento.setDadosTef(
            pagamento.nroDocumento,
            pagamento.codigoAutorizacao,
            pagamento.nsu
        )
    }

    /**
     * Returns the tipoPagamento id of the first selected DINHEIRO entry, and throws when none is
     * selected.
     */
    private fun getTipoPagamentoDinheiroId(): Int? {
        val size = pagamentosSelecionados.value.size
        for (i in 0 until size) {
            val pagamento = pagamentosSelecionados.value[i]
            if (pagamento.tipoPagamento.tipo === TiposComum.TipoPgto.DINHEIRO) {
                return pagamento.tipoPagamento.id
            }
        }
        throw ExceptionRes(R.string.troco_inicial_dinheiro_nao_encontrado)
    }

    /**
     * Deletes this order's caixa_item rows that have a negative _id. A result equal to codigoErro
     * counts as failure and is thrown with the database's last error message.
     */
    private fun excluirCaixaItem(pBaseDados: BaseDados) {
        val nroRegEx = pBaseDados.delete(
            "caixa_item", "_id < 0 and fk_pedido = ?",
            arrayOf(pedido.value.id.toString())
        )

        if (nroRegEx == pBaseDados.codigoErro) {
            throw Exception(
                FuncoesUteis.formatDoisPontos(
                    R.string.erro_ao_deletar,
                    pBaseDados.ultimoErro.Menssage
                )
            )
        }
    }

    /**
     * In the two PDV_CONTROLE_CAIXA modes it loads the open cash register and requires a non-zero
     * caixa id. It then fills in the order, the current user, the VENDA type and the current date;
     * the item is returned without being saved.
     */
    private fun createCaixaItem(): CaixaItem {
        val caixaItem = CaixaItem()
        if (Parametros.getInstace().tipoPedidoBaixa === Tipos.PedidoBaixaTipo.PDV_CONTROLE_CAIXA ||
            Parametros.getInstace().tipoPedidoBaixa === Tipos.PedidoBaixaTipo.PDV_CONTROLE_CAIXA_MULTIDIAS
        ) {
            ControleCaixa.loadCaixaEmAberto(activity)
            val caixaId = ControleCaixa.getConfig().getCaixaId()
            if (caixaId == 0) throw ExceptionRes(R.string.nenhum_caixa_aberto_efetuar_baixa_pedido)
            caixaItem.setFk_caixaInteger(caixaId)
        }
        caixaItem.setFk_pedidoInteger(pedido.value.id)
        caixaItem.setUsuarioInteger(ControleAcesso.getInstance().user_current.id)
        caixaItem.setCaixaItemTipo(TiposComum.TipoCaixaItem.VENDA)
        caixaItem.setDataHora(FuncoesUteis.getCurrentDate())
        return caixaItem
    }
}
