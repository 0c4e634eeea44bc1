/* Stand-in for the company web service: sample data we made for its Firebird database. Dates are
   relative to CURRENT_DATE at load time (setup.sh reloads it), so the data stays recent.

   Enum columns hold Java ordinals:
     CADASTRO.STATUS            TiposCadastro.CadastroStatus   INATIVO=0 ATIVO=1
     PEDIDO.STATUS              TiposComum.PedidoStatus        DIGITACAO=0 ABERTO=1 FATURADO=2 CANCELADO=3 BAIXADO=4
     PEDIDO.ORIGEM              TiposPedido.PedidoOrigem       RETAGUARDA=0 PDV=1 TABLET=2
     PEDIDO.FRETE_POR_CONTA     TiposPedido.PedidoFretePorConta EMITENTE=0 DESTINATARIO=1 TERCEIROS=2 SEM_FRETE=3
     PEDIDO.FINALIDADE_NFE      TiposPedido.PedidoFinalidadeNfe NORMAL=0
     TIPO_PEDIDO.TIPO           TiposPedido.TipoPedidoTipo     VENDA=0 COMPRA=1
     PEDIDO_SITUACAO.STATUS     TiposComum.PedidoSituacaoStatus ATIVO=0 INATIVO=1
     TIPO_PAGAMENTO.TIPO        TiposComum.TipoPgto            DINHEIRO=0 CARTAOCREDITO=1 CARTAODEBITO=2 CONVENIO=3 FATURA=4 VENDAFUNC=5 TROCADEVOLUCAO=6
     CAIXA_ITEM.TIPO_PAGAMENTO  TiposComum.TipoCaixaItem       VENDA=0 FECHAMENTO=1 MOVIMENTO=2 PAGTO_CONTAS=3 TROCA_DEVOLUCAO=4
     CAIXA_ITEM.ENTRADA_SAIDA   TiposCaixa.TipoMovimento       ENTRADA=0 SAIDA=1
     CONTA.ORIGEM               TiposComum.ContaOrigem         RECEBER=0 PAGAR=1
     CONTA_PARCELA.STATUS       TiposComum.ParcelaStatus       ABERTO=0 FECHADO=1
     PRODUTO.STATUS             ProdutoStatus                  ATIVO=0 INATIVO=1
     REPN_APURACAO.STATUS       TiposComum.ApuracaoStatus      ABERTA=0 FECHADA=1
     REPN_APURACAO_FUNCIONARIO_DIA.HOR_HE_TIPO  TiposComum.HorHeTipo  Uteis=0 Sabado=1 Domingo=2 Feriado=3 Folga=4 Ferias=5 Afastamento=6 */

/* Web-service users (X-AUTH-TOKEN "NOME:SENHA"; the app types both in capitals) */
INSERT INTO WS_USUARIO (NOME, SENHA, CNPJ_CPF, EMAIL) VALUES ('DEMO', '1234', '123.456.789-09', 'demo@loja.example');
INSERT INTO WS_USUARIO (NOME, SENHA, CNPJ_CPF, EMAIL) VALUES ('GERENTE', 'ABC123', '55.666.777/0001-81', 'gerente@loja.example');

/* CI: chars 21-24 + 1-4 give the client id 34560012; chars 1-7 give 12345 */
INSERT INTO PARAMETROS (ID, CI) VALUES (1, '0012345ABCDEFGHIJKLM3456');

/* Companies */
INSERT INTO CADASTRO (ID, FANTASIA, RAZAO_SOCIAL, CNPJ_CPF, STATUS, CHK_EMPRESA) VALUES (1, 'Loja Centro', 'Comercial Centro Ltda', '11.222.333/0001-81', 1, 'S');
INSERT INTO CADASTRO (ID, FANTASIA, RAZAO_SOCIAL, CNPJ_CPF, STATUS, CHK_EMPRESA) VALUES (2, 'Loja Shopping', 'Comercial Shopping Ltda', '11.222.333/0002-62', 1, 'S');
INSERT INTO CADASTRO (ID, FANTASIA, RAZAO_SOCIAL, CNPJ_CPF, STATUS, CHK_EMPRESA) VALUES (3, 'Distribuidora Norte', 'Norte Distribuidora de Alimentos S.A.', '44.555.666/0001-10', 1, 'S');
INSERT INTO CADASTRO (ID, FANTASIA, RAZAO_SOCIAL, CNPJ_CPF, STATUS, CHK_EMPRESA) VALUES (4, 'Filial Fechada', 'Comercial Centro Ltda - Filial 3', '11.222.333/0003-43', 0, 'S');

/* Clients (100 = walk-in; 108 is also a supplier; 109 is inactive) */
INSERT INTO CADASTRO (ID, FANTASIA, RAZAO_SOCIAL, CNPJ_CPF, STATUS, CHK_CLIENTE) VALUES (100, 'Consumidor Final', 'Consumidor Final', NULL, 1, 'S');
INSERT INTO CADASTRO (ID, FANTASIA, RAZAO_SOCIAL, CNPJ_CPF, STATUS, CHK_CLIENTE) VALUES (101, 'Ana Souza', 'Ana Paula de Souza', '123.456.789-09', 1, 'S');
INSERT INTO CADASTRO (ID, FANTASIA, RAZAO_SOCIAL, CNPJ_CPF, STATUS, CHK_CLIENTE) VALUES (102, 'Bruno Lima', 'Bruno Carvalho Lima', '987.654.321-00', 1, 'S');
INSERT INTO CADASTRO (ID, FANTASIA, RAZAO_SOCIAL, CNPJ_CPF, STATUS, CHK_CLIENTE) VALUES (103, 'Mercado Boa Vista', 'Boa Vista Comércio de Alimentos Ltda', '22.333.444/0001-05', 1, 'S');
INSERT INTO CADASTRO (ID, FANTASIA, RAZAO_SOCIAL, CNPJ_CPF, STATUS, CHK_CLIENTE) VALUES (104, 'Padaria Pão Quente', 'Pão Quente Panificadora ME', '33.444.555/0001-96', 1, 'S');
INSERT INTO CADASTRO (ID, FANTASIA, RAZAO_SOCIAL, CNPJ_CPF, STATUS, CHK_CLIENTE) VALUES (105, 'Carla Mendes', 'Carla Regina Mendes', '111.222.333-96', 1, 'S');
INSERT INTO CADASTRO (ID, FANTASIA, RAZAO_SOCIAL, CNPJ_CPF, STATUS, CHK_CLIENTE) VALUES (106, 'Restaurante Sabor Caseiro', 'Sabor Caseiro Restaurante Ltda', '55.666.777/0001-80', 1, 'S');
INSERT INTO CADASTRO (ID, FANTASIA, RAZAO_SOCIAL, CNPJ_CPF, STATUS, CHK_CLIENTE) VALUES (107, 'Diego Rocha', 'Diego Alves Rocha', '444.555.666-70', 1, 'S');
INSERT INTO CADASTRO (ID, FANTASIA, RAZAO_SOCIAL, CNPJ_CPF, STATUS, CHK_CLIENTE, CHK_FORNECEDOR) VALUES (108, 'Hotel Vista Mar', 'Vista Mar Hotelaria Ltda', '66.777.888/0001-44', 1, 'S', 'S');
INSERT INTO CADASTRO (ID, FANTASIA, RAZAO_SOCIAL, CNPJ_CPF, STATUS, CHK_CLIENTE) VALUES (109, 'Cliente Inativo', 'Cliente Inativo da Silva', '777.888.999-00', 0, 'S');

/* Suppliers */
INSERT INTO CADASTRO (ID, FANTASIA, RAZAO_SOCIAL, CNPJ_CPF, STATUS, CHK_FORNECEDOR) VALUES (201, 'Atacadão Alimentos', 'Atacadão Alimentos S.A.', '77.888.999/0001-15', 1, 'S');
INSERT INTO CADASTRO (ID, FANTASIA, RAZAO_SOCIAL, CNPJ_CPF, STATUS, CHK_FORNECEDOR) VALUES (202, 'Bebidas Sul', 'Sul Bebidas Distribuidora Ltda', '88.999.000/0001-27', 1, 'S');
INSERT INTO CADASTRO (ID, FANTASIA, RAZAO_SOCIAL, CNPJ_CPF, STATUS, CHK_FORNECEDOR) VALUES (203, 'Limpa Tudo Química', 'Limpa Tudo Indústria Química Ltda', '99.000.111/0001-39', 1, 'S');
INSERT INTO CADASTRO (ID, FANTASIA, RAZAO_SOCIAL, CNPJ_CPF, STATUS, CHK_FORNECEDOR) VALUES (204, 'Energia Elétrica SA', 'Companhia de Energia Elétrica', '00.111.222/0001-50', 1, 'S');

/* Sellers */
INSERT INTO CADASTRO (ID, FANTASIA, RAZAO_SOCIAL, CNPJ_CPF, STATUS, FK_EMPRESA) VALUES (301, 'Vendedor Paulo', 'Paulo Henrique Dias', '222.333.444-05', 1, 1);
INSERT INTO CADASTRO (ID, FANTASIA, RAZAO_SOCIAL, CNPJ_CPF, STATUS, FK_EMPRESA) VALUES (302, 'Vendedora Júlia', 'Júlia Martins Costa', '333.444.555-16', 1, 2);
INSERT INTO CADASTRO (ID, FANTASIA, RAZAO_SOCIAL, CNPJ_CPF, STATUS, FK_EMPRESA) VALUES (303, 'Representante Marcos', 'Marcos Vinícius Prado', '555.666.777-27', 1, 3);
INSERT INTO CADASTRO (ID, FANTASIA, RAZAO_SOCIAL, CNPJ_CPF, STATUS) VALUES (350, 'Transportadora Rápida', 'Rápida Transportes Ltda', '12.345.678/0001-90', 1);

/* Employees (time clock) */
INSERT INTO CADASTRO (ID, FANTASIA, RAZAO_SOCIAL, CNPJ_CPF, STATUS, FK_EMPRESA) VALUES (401, 'Fernanda Alves', 'Fernanda Alves', '401.000.000-01', 1, 1);
INSERT INTO CADASTRO (ID, FANTASIA, RAZAO_SOCIAL, CNPJ_CPF, STATUS, FK_EMPRESA) VALUES (402, 'Gustavo Pereira', 'Gustavo Pereira', '402.000.000-02', 1, 1);
INSERT INTO CADASTRO (ID, FANTASIA, RAZAO_SOCIAL, CNPJ_CPF, STATUS, FK_EMPRESA) VALUES (403, 'Helena Ribeiro', 'Helena Ribeiro', '403.000.000-03', 1, 1);
INSERT INTO CADASTRO (ID, FANTASIA, RAZAO_SOCIAL, CNPJ_CPF, STATUS, FK_EMPRESA) VALUES (404, 'Igor Santos', 'Igor Santos', '404.000.000-04', 1, 1);
INSERT INTO CADASTRO (ID, FANTASIA, RAZAO_SOCIAL, CNPJ_CPF, STATUS, FK_EMPRESA) VALUES (405, 'Juliana Costa', 'Juliana Costa', '405.000.000-05', 1, 2);
INSERT INTO CADASTRO (ID, FANTASIA, RAZAO_SOCIAL, CNPJ_CPF, STATUS, FK_EMPRESA) VALUES (406, 'Leonardo Gomes', 'Leonardo Gomes', '406.000.000-06', 1, 2);
INSERT INTO CADASTRO (ID, FANTASIA, RAZAO_SOCIAL, CNPJ_CPF, STATUS, FK_EMPRESA) VALUES (407, 'Mariana Duarte', 'Mariana Duarte', '407.000.000-07', 1, 2);
INSERT INTO CADASTRO (ID, FANTASIA, RAZAO_SOCIAL, CNPJ_CPF, STATUS, FK_EMPRESA) VALUES (408, 'Nelson Barbosa', 'Nelson Barbosa', '408.000.000-08', 1, 3);
INSERT INTO CADASTRO (ID, FANTASIA, RAZAO_SOCIAL, CNPJ_CPF, STATUS, FK_EMPRESA) VALUES (409, 'Olívia Teixeira', 'Olívia Teixeira', '409.000.000-09', 1, 3);

INSERT INTO CADASTRO_FUNCAO (ID, DESCRICAO) VALUES (1, 'Vendedor(a)');
INSERT INTO CADASTRO_FUNCAO (ID, DESCRICAO) VALUES (2, 'Operador(a) de caixa');
INSERT INTO CADASTRO_FUNCAO (ID, DESCRICAO) VALUES (3, 'Gerente');
INSERT INTO CADASTRO_FUNCAO (ID, DESCRICAO) VALUES (4, 'Estoquista');
INSERT INTO CADASTRO_DEPARTAMENTO (ID, DESCRICAO) VALUES (1, 'Vendas');
INSERT INTO CADASTRO_DEPARTAMENTO (ID, DESCRICAO) VALUES (2, 'Administrativo');
INSERT INTO CADASTRO_DEPARTAMENTO (ID, DESCRICAO) VALUES (3, 'Logística');
INSERT INTO CADASTRO_FUNCIONARIO (FK_CADASTRO, FK_FUNCAO, FK_DEPARTAMENTO) VALUES (401, 3, 2);
INSERT INTO CADASTRO_FUNCIONARIO (FK_CADASTRO, FK_FUNCAO, FK_DEPARTAMENTO) VALUES (402, 2, 1);
INSERT INTO CADASTRO_FUNCIONARIO (FK_CADASTRO, FK_FUNCAO, FK_DEPARTAMENTO) VALUES (403, 1, 1);
INSERT INTO CADASTRO_FUNCIONARIO (FK_CADASTRO, FK_FUNCAO, FK_DEPARTAMENTO) VALUES (404, 4, 3);
INSERT INTO CADASTRO_FUNCIONARIO (FK_CADASTRO, FK_FUNCAO, FK_DEPARTAMENTO) VALUES (405, 3, 2);
INSERT INTO CADASTRO_FUNCIONARIO (FK_CADASTRO, FK_FUNCAO, FK_DEPARTAMENTO) VALUES (406, 1, 1);
INSERT INTO CADASTRO_FUNCIONARIO (FK_CADASTRO, FK_FUNCAO, FK_DEPARTAMENTO) VALUES (407, 2, NULL);
INSERT INTO CADASTRO_FUNCIONARIO (FK_CADASTRO, FK_FUNCAO, FK_DEPARTAMENTO) VALUES (408, 4, 3);
INSERT INTO CADASTRO_FUNCIONARIO (FK_CADASTRO, FK_FUNCAO, FK_DEPARTAMENTO) VALUES (409, NULL, 1);

/* System users of the point of sale */
INSERT INTO SYS_USUARIO (ID, NOME) VALUES (1, 'ADMIN');
INSERT INTO SYS_USUARIO (ID, NOME) VALUES (2, 'MARIA');
INSERT INTO SYS_USUARIO (ID, NOME) VALUES (3, 'JOAO');

/* Terminals (STATUS 0 = active): 1 and 2 in company 1, 3 in company 2, 4 in company 3 */
INSERT INTO TERMINAL (ID, COD_TERMINAL, FK_EMPRESA, NOME_COMPUTADOR, STATUS) VALUES (1, 1, 1, 'CENTRO-CAIXA-1', 0);
INSERT INTO TERMINAL (ID, COD_TERMINAL, FK_EMPRESA, NOME_COMPUTADOR, STATUS) VALUES (2, 2, 1, 'CENTRO-CAIXA-2', 0);
INSERT INTO TERMINAL (ID, COD_TERMINAL, FK_EMPRESA, NOME_COMPUTADOR, STATUS) VALUES (3, 11, 2, 'SHOPPING-CAIXA-1', 0);
INSERT INTO TERMINAL (ID, COD_TERMINAL, FK_EMPRESA, NOME_COMPUTADOR, STATUS) VALUES (4, 21, 3, 'NORTE-CAIXA-1', 0);

INSERT INTO TIPO_PAGAMENTO (ID, DESCRICAO, TIPO) VALUES (1, 'Dinheiro', 0);
INSERT INTO TIPO_PAGAMENTO (ID, DESCRICAO, TIPO) VALUES (2, 'Cartão de Crédito', 1);
INSERT INTO TIPO_PAGAMENTO (ID, DESCRICAO, TIPO) VALUES (3, 'Cartão de Débito', 2);
INSERT INTO TIPO_PAGAMENTO (ID, DESCRICAO, TIPO) VALUES (4, 'Convênio', 3);
INSERT INTO TIPO_PAGAMENTO (ID, DESCRICAO, TIPO) VALUES (5, 'Fatura', 4);
INSERT INTO TIPO_PAGAMENTO (ID, DESCRICAO, TIPO) VALUES (6, 'Troca/Devolução', 6);

INSERT INTO FATURA_PRAZO (ID, DESCRICAO) VALUES (1, 'À vista');
INSERT INTO FATURA_PRAZO (ID, DESCRICAO) VALUES (2, '30 dias');
INSERT INTO FATURA_PRAZO (ID, DESCRICAO) VALUES (3, 'Parcelado 30/60/90');

/* Products: 6 groups (so the top-5 chart has 'Outros'), product 13 has no subgroup, product 14 no
   barcode and no reference, product 12 is inactive */
INSERT INTO PRODUTO_GRUPO (ID, DESCRICAO) VALUES (1, 'Bebidas');
INSERT INTO PRODUTO_GRUPO (ID, DESCRICAO) VALUES (2, 'Mercearia');
INSERT INTO PRODUTO_GRUPO (ID, DESCRICAO) VALUES (3, 'Limpeza');
INSERT INTO PRODUTO_GRUPO (ID, DESCRICAO) VALUES (4, 'Higiene');
INSERT INTO PRODUTO_GRUPO (ID, DESCRICAO) VALUES (5, 'Hortifruti');
INSERT INTO PRODUTO_GRUPO (ID, DESCRICAO) VALUES (6, 'Padaria');
INSERT INTO PRODUTO_SUBGRUPO (ID, DESCRICAO, FK_PRODUTO_GRUPO) VALUES (11, 'Refrigerantes', 1);
INSERT INTO PRODUTO_SUBGRUPO (ID, DESCRICAO, FK_PRODUTO_GRUPO) VALUES (12, 'Sucos', 1);
INSERT INTO PRODUTO_SUBGRUPO (ID, DESCRICAO, FK_PRODUTO_GRUPO) VALUES (21, 'Grãos', 2);
INSERT INTO PRODUTO_SUBGRUPO (ID, DESCRICAO, FK_PRODUTO_GRUPO) VALUES (22, 'Massas', 2);
INSERT INTO PRODUTO_SUBGRUPO (ID, DESCRICAO, FK_PRODUTO_GRUPO) VALUES (31, 'Detergentes', 3);
INSERT INTO PRODUTO_SUBGRUPO (ID, DESCRICAO, FK_PRODUTO_GRUPO) VALUES (41, 'Sabonetes', 4);
INSERT INTO PRODUTO_SUBGRUPO (ID, DESCRICAO, FK_PRODUTO_GRUPO) VALUES (51, 'Frutas', 5);
INSERT INTO PRODUTO_SUBGRUPO (ID, DESCRICAO, FK_PRODUTO_GRUPO) VALUES (61, 'Pães', 6);

INSERT INTO PRODUTO_UNIDADE (ID, SIGLA) VALUES (1, 'UN');
INSERT INTO PRODUTO_UNIDADE (ID, SIGLA) VALUES (2, 'KG');
INSERT INTO PRODUTO_UNIDADE (ID, SIGLA) VALUES (3, 'CX');
INSERT INTO PRODUTO_MARCA (ID, DESCRICAO) VALUES (1, 'Refrescante');
INSERT INTO PRODUTO_MARCA (ID, DESCRICAO) VALUES (2, 'Sabor do Campo');
INSERT INTO PRODUTO_MARCA (ID, DESCRICAO) VALUES (3, 'Brilho');
INSERT INTO PRODUTO_TAMANHO (ID, TAMANHO) VALUES (1, '2 L');
INSERT INTO PRODUTO_TAMANHO (ID, TAMANHO) VALUES (2, '1 kg');
INSERT INTO PRODUTO_TAMANHO (ID, TAMANHO) VALUES (3, '500 ml');
INSERT INTO PRODUTO_ESPECIFICACAO (ID, DESCRICAO) VALUES (1, 'Sem açúcar');
INSERT INTO PRODUTO_ESPECIFICACAO (ID, DESCRICAO) VALUES (2, 'Tipo 1');
INSERT INTO PRODUTO_COR (ID, DESCRICAO) VALUES (1, 'Verde');
INSERT INTO PRODUTO_COR (ID, DESCRICAO) VALUES (2, 'Azul');

INSERT INTO PRODUTO (ID, REFERENCIA, DESCRICAO, CUSTO, STATUS, FK_PRODUTO_UNIDADE, FK_PRODUTO_MARCA, FK_PRODUTO_TAMANHO, FK_PRODUTO_ESPECIFICACAO, FK_PRODUTO_COR, FK_PRODUTO_SUBGRUPO) VALUES (1, 'REF-COLA2L', 'Refrigerante Cola 2L', 5.20, 0, 1, 1, 1, NULL, NULL, 11);
INSERT INTO PRODUTO (ID, REFERENCIA, DESCRICAO, CUSTO, STATUS, FK_PRODUTO_UNIDADE, FK_PRODUTO_MARCA, FK_PRODUTO_TAMANHO, FK_PRODUTO_ESPECIFICACAO, FK_PRODUTO_COR, FK_PRODUTO_SUBGRUPO) VALUES (2, 'REF-GUAR2L', 'Refrigerante Guaraná 2L', 4.80, 0, 1, 1, 1, 1, NULL, 11);
INSERT INTO PRODUTO (ID, REFERENCIA, DESCRICAO, CUSTO, STATUS, FK_PRODUTO_UNIDADE, FK_PRODUTO_MARCA, FK_PRODUTO_TAMANHO, FK_PRODUTO_ESPECIFICACAO, FK_PRODUTO_COR, FK_PRODUTO_SUBGRUPO) VALUES (3, 'SUC-LAR1L', 'Suco de Laranja 1L', 6.10, 0, 1, 2, NULL, NULL, NULL, 12);
INSERT INTO PRODUTO (ID, REFERENCIA, DESCRICAO, CUSTO, STATUS, FK_PRODUTO_UNIDADE, FK_PRODUTO_MARCA, FK_PRODUTO_TAMANHO, FK_PRODUTO_ESPECIFICACAO, FK_PRODUTO_COR, FK_PRODUTO_SUBGRUPO) VALUES (4, 'ARR-5KG', 'Arroz Branco 5kg', 18.90, 0, 1, 2, NULL, 2, NULL, 21);
INSERT INTO PRODUTO (ID, REFERENCIA, DESCRICAO, CUSTO, STATUS, FK_PRODUTO_UNIDADE, FK_PRODUTO_MARCA, FK_PRODUTO_TAMANHO, FK_PRODUTO_ESPECIFICACAO, FK_PRODUTO_COR, FK_PRODUTO_SUBGRUPO) VALUES (5, 'FEI-1KG', 'Feijão Carioca 1kg', 6.40, 0, 1, 2, 2, 2, NULL, 21);
INSERT INTO PRODUTO (ID, REFERENCIA, DESCRICAO, CUSTO, STATUS, FK_PRODUTO_UNIDADE, FK_PRODUTO_MARCA, FK_PRODUTO_TAMANHO, FK_PRODUTO_ESPECIFICACAO, FK_PRODUTO_COR, FK_PRODUTO_SUBGRUPO) VALUES (6, 'MAC-500', 'Macarrão Espaguete 500g', 3.10, 0, 1, 2, NULL, NULL, NULL, 22);
INSERT INTO PRODUTO (ID, REFERENCIA, DESCRICAO, CUSTO, STATUS, FK_PRODUTO_UNIDADE, FK_PRODUTO_MARCA, FK_PRODUTO_TAMANHO, FK_PRODUTO_ESPECIFICACAO, FK_PRODUTO_COR, FK_PRODUTO_SUBGRUPO) VALUES (7, 'DET-500', 'Detergente Líquido 500ml', 1.70, 0, 1, 3, 3, NULL, 1, 31);
INSERT INTO PRODUTO (ID, REFERENCIA, DESCRICAO, CUSTO, STATUS, FK_PRODUTO_UNIDADE, FK_PRODUTO_MARCA, FK_PRODUTO_TAMANHO, FK_PRODUTO_ESPECIFICACAO, FK_PRODUTO_COR, FK_PRODUTO_SUBGRUPO) VALUES (8, 'SAB-90', 'Sabonete Erva-doce 90g', 1.30, 0, 1, 3, NULL, NULL, 2, 41);
INSERT INTO PRODUTO (ID, REFERENCIA, DESCRICAO, CUSTO, STATUS, FK_PRODUTO_UNIDADE, FK_PRODUTO_MARCA, FK_PRODUTO_TAMANHO, FK_PRODUTO_ESPECIFICACAO, FK_PRODUTO_COR, FK_PRODUTO_SUBGRUPO) VALUES (9, 'BAN-KG', 'Banana Prata (kg)', 3.20, 0, 2, NULL, NULL, NULL, NULL, 51);
INSERT INTO PRODUTO (ID, REFERENCIA, DESCRICAO, CUSTO, STATUS, FK_PRODUTO_UNIDADE, FK_PRODUTO_MARCA, FK_PRODUTO_TAMANHO, FK_PRODUTO_ESPECIFICACAO, FK_PRODUTO_COR, FK_PRODUTO_SUBGRUPO) VALUES (10, 'MAC-KG', 'Maçã Fuji (kg)', 5.90, 0, 2, NULL, NULL, NULL, NULL, 51);
INSERT INTO PRODUTO (ID, REFERENCIA, DESCRICAO, CUSTO, STATUS, FK_PRODUTO_UNIDADE, FK_PRODUTO_MARCA, FK_PRODUTO_TAMANHO, FK_PRODUTO_ESPECIFICACAO, FK_PRODUTO_COR, FK_PRODUTO_SUBGRUPO) VALUES (11, 'PAO-KG', 'Pão Francês (kg)', 8.50, 0, 2, NULL, NULL, NULL, NULL, 61);
INSERT INTO PRODUTO (ID, REFERENCIA, DESCRICAO, CUSTO, STATUS, FK_PRODUTO_UNIDADE, FK_PRODUTO_MARCA, FK_PRODUTO_TAMANHO, FK_PRODUTO_ESPECIFICACAO, FK_PRODUTO_COR, FK_PRODUTO_SUBGRUPO) VALUES (12, 'SUC-UVA1L', 'Suco de Uva 1L (fora de linha)', 7.00, 1, 1, 2, NULL, NULL, NULL, 12);
INSERT INTO PRODUTO (ID, REFERENCIA, DESCRICAO, CUSTO, STATUS, FK_PRODUTO_UNIDADE, FK_PRODUTO_MARCA, FK_PRODUTO_TAMANHO, FK_PRODUTO_ESPECIFICACAO, FK_PRODUTO_COR, FK_PRODUTO_SUBGRUPO) VALUES (13, 'SAC-ECO', 'Sacola Retornável', 1.00, 0, 1, NULL, NULL, NULL, NULL, NULL);
INSERT INTO PRODUTO (ID, REFERENCIA, DESCRICAO, CUSTO, STATUS, FK_PRODUTO_UNIDADE, FK_PRODUTO_MARCA, FK_PRODUTO_TAMANHO, FK_PRODUTO_ESPECIFICACAO, FK_PRODUTO_COR, FK_PRODUTO_SUBGRUPO) VALUES (14, NULL, 'Bolo Caseiro (fatia)', 2.50, 0, 1, NULL, NULL, NULL, NULL, 61);

INSERT INTO PRODUTO_CODIGO_BARRA (ID, FK_PRODUTO, CODIGO_BARRA) VALUES (1, 1, '7891000000011');
INSERT INTO PRODUTO_CODIGO_BARRA (ID, FK_PRODUTO, CODIGO_BARRA) VALUES (2, 2, '7891000000028');
INSERT INTO PRODUTO_CODIGO_BARRA (ID, FK_PRODUTO, CODIGO_BARRA) VALUES (3, 3, '7891000000035');
INSERT INTO PRODUTO_CODIGO_BARRA (ID, FK_PRODUTO, CODIGO_BARRA) VALUES (4, 4, '7891000000042');
INSERT INTO PRODUTO_CODIGO_BARRA (ID, FK_PRODUTO, CODIGO_BARRA) VALUES (5, 5, '7891000000059');
INSERT INTO PRODUTO_CODIGO_BARRA (ID, FK_PRODUTO, CODIGO_BARRA) VALUES (6, 6, '7891000000066');
INSERT INTO PRODUTO_CODIGO_BARRA (ID, FK_PRODUTO, CODIGO_BARRA) VALUES (7, 7, '7891000000073');
INSERT INTO PRODUTO_CODIGO_BARRA (ID, FK_PRODUTO, CODIGO_BARRA) VALUES (8, 8, '7891000000080');
INSERT INTO PRODUTO_CODIGO_BARRA (ID, FK_PRODUTO, CODIGO_BARRA) VALUES (9, 9, '2000000000091');
INSERT INTO PRODUTO_CODIGO_BARRA (ID, FK_PRODUTO, CODIGO_BARRA) VALUES (10, 10, '2000000000107');
INSERT INTO PRODUTO_CODIGO_BARRA (ID, FK_PRODUTO, CODIGO_BARRA) VALUES (11, 11, '2000000000114');
INSERT INTO PRODUTO_CODIGO_BARRA (ID, FK_PRODUTO, CODIGO_BARRA) VALUES (12, 12, '7891000000127');
INSERT INTO PRODUTO_CODIGO_BARRA (ID, FK_PRODUTO, CODIGO_BARRA) VALUES (13, 13, '7891000000134');
INSERT INTO PRODUTO_CODIGO_BARRA (ID, FK_PRODUTO, CODIGO_BARRA) VALUES (14, 1, '17891000000018');

INSERT INTO TABELA_PRECO (ID, DESCRICAO, STATUS) VALUES (1, 'Varejo', 0);
INSERT INTO TABELA_PRECO (ID, DESCRICAO, STATUS) VALUES (2, 'Atacado', 0);
INSERT INTO TABELA_PRECO (ID, DESCRICAO, STATUS) VALUES (3, 'Promoção (encerrada)', 1);
/* Retail price = cost * 1.6, wholesale = cost * 1.35, old promotion = cost * 1.2 */
INSERT INTO PRODUTO_PRECO (ID, FK_PRODUTO, FK_TABELA_PRECO, VALOR) SELECT ID, ID, 1, CAST(CUSTO * 1.6 AS NUMERIC(15,2)) FROM PRODUTO;
INSERT INTO PRODUTO_PRECO (ID, FK_PRODUTO, FK_TABELA_PRECO, VALOR) SELECT 100 + ID, ID, 2, CAST(CUSTO * 1.35 AS NUMERIC(15,2)) FROM PRODUTO;
INSERT INTO PRODUTO_PRECO (ID, FK_PRODUTO, FK_TABELA_PRECO, VALOR) SELECT 200 + ID, ID, 3, CAST(CUSTO * 1.2 AS NUMERIC(15,2)) FROM PRODUTO WHERE ID <= 5;

/* Orders */
INSERT INTO TIPO_PEDIDO (ID, DESCRICAO, TIPO) VALUES (1, 'Venda', 0);
INSERT INTO TIPO_PEDIDO (ID, DESCRICAO, TIPO) VALUES (2, 'Compra', 1);
INSERT INTO PEDIDO_SITUACAO (ID, DESCRICAO, STATUS) VALUES (1, 'Normal', 0);
INSERT INTO PEDIDO_SITUACAO (ID, DESCRICAO, STATUS) VALUES (2, 'Aguardando entrega', 0);
INSERT INTO PEDIDO_SITUACAO (ID, DESCRICAO, STATUS) VALUES (3, 'Situação antiga', 1);

COMMIT;

SET TERM ^ ;

/* Orders: 2-4 per company per day over the last 60 days, then one every third day back to about
   14 months ago. Every 10th is cancelled, every 3rd invoiced (FATURADO), a few recent ones open,
   the rest settled (BAIXADO); every 19th is not a sale. */
EXECUTE BLOCK AS
  DECLARE d INTEGER = 0;
  DECLARE e INTEGER;
  DECLARE k INTEGER;
  DECLARE n INTEGER;
  DECLARE j INTEGER;
  DECLARE ni INTEGER;
  DECLARE pid INTEGER = 0;
  DECLARE iid INTEGER = 0;
  DECLARE st SMALLINT;
  DECLARE prod INTEGER;
  DECLARE qtd NUMERIC(15,4);
  DECLARE preco NUMERIC(15,2);
  DECLARE dia DATE;
  DECLARE cli INTEGER;
BEGIN
  WHILE (d <= 420) DO
  BEGIN
    dia = CURRENT_DATE - d;
    e = 1;
    WHILE (e <= 3) DO
    BEGIN
      n = 0;
      IF (d <= 60) THEN n = 2 + MOD(d + e, 3);
      ELSE IF (MOD(d, 3) = 0) THEN n = 1;
      k = 0;
      WHILE (k < n) DO
      BEGIN
        pid = pid + 1;
        st = 4;
        IF (MOD(pid, 3) = 0) THEN st = 2;
        IF (MOD(pid, 10) = 7) THEN st = 3;
        IF (MOD(pid, 23) = 5 AND d < 20) THEN st = 1;
        cli = 100 + MOD(pid + d * 2, 9);
        INSERT INTO PEDIDO (ID, NRO_PEDIDO, FK_EMPRESA, FK_TIPO_PEDIDO, FK_CADASTRO, FK_PEDIDO_SITUACAO,
                            FK_VENDEDOR, FK_VENDEDOR_EXTERNO, FK_TRANSPORTADORA, FK_TABELA_PRECO, FK_FATURA_PRAZO,
                            FK_SYS_USUARIO, STATUS, ORIGEM, FRETE_POR_CONTA, FINALIDADE_NFE, SEU_NRO_PEDIDO, CONTATO,
                            OBSERVACAO, DATA_EMISSAO, DATA_PREVISAO, DATA_SAIDA_ENTRADA, DATA_MOVIMENTACAO)
        VALUES (:pid, 1000 + :pid, :e, IIF(MOD(:pid, 19) = 0, 2, 1), :cli, 1 + MOD(:pid, 2),
                300 + :e, IIF(:e = 3, 303, NULL), IIF(:e = 3, 350, NULL), 1, IIF(:cli IN (103, 104, 106, 108), 2, 1),
                1 + MOD(:pid, 3), :st, IIF(:e = 3, 0, 1 + MOD(:pid, 2)), IIF(:e = 3, 1, 3), 0,
                IIF(:cli IN (103, 106, 108), 'OC-' || (7000 + :pid), NULL),
                IIF(:cli IN (103, 104, 106, 108), 'Compras', NULL),
                IIF(MOD(:pid, 4) = 0, 'Entregar na portaria.' || ASCII_CHAR(10) || 'Cliente pediu nota fiscal.', NULL),
                :dia, IIF(:e = 3, :dia + 2, NULL), :dia, :dia);
        j = 0;
        ni = 1 + MOD(pid, 3);
        WHILE (j < ni) DO
        BEGIN
          iid = iid + 1;
          prod = 1 + MOD(pid * 5 + j * 3 + e, 14);
          qtd = 1 + MOD(pid + j, 4);
          IF (prod IN (9, 10, 11)) THEN qtd = qtd - 0.35;
          SELECT VALOR FROM PRODUTO_PRECO WHERE FK_PRODUTO = :prod AND FK_TABELA_PRECO = 1 INTO :preco;
          INSERT INTO PEDIDO_ITEM (ID, FK_PEDIDO, FK_PRODUTO, SEQUENCIA, QUANTIDADE, VALOR_UNITARIO, VALOR_DESCONTO, VALOR_ACRESCIMO)
          VALUES (:iid, :pid, :prod, :j + 1, :qtd, :preco, IIF(MOD(:iid, 7) = 0, 1, 0), IIF(MOD(:iid, 11) = 0, 0.5, 0));
          j = j + 1;
        END
        UPDATE PEDIDO PED SET
          TOTAL_PRODUTO = (SELECT SUM(QUANTIDADE * VALOR_UNITARIO) FROM PEDIDO_ITEM WHERE FK_PEDIDO = PED.ID),
          TOTAL_DESCONTO = (SELECT SUM(VALOR_DESCONTO) FROM PEDIDO_ITEM WHERE FK_PEDIDO = PED.ID),
          TOTAL_ACRESCIMO = (SELECT SUM(VALOR_ACRESCIMO) FROM PEDIDO_ITEM WHERE FK_PEDIDO = PED.ID),
          TOTAL_FRETE = IIF(PED.FK_EMPRESA = 3, 15, 0)
         WHERE ID = :pid;
        UPDATE PEDIDO SET
          TOTAL_PEDIDO = TOTAL_PRODUTO - TOTAL_DESCONTO + TOTAL_ACRESCIMO + TOTAL_FRETE,
          TOTAL_DESCONTO_PERCENTUAL = CAST(TOTAL_DESCONTO * 100 / TOTAL_PRODUTO AS NUMERIC(9,2)),
          TOTAL_ACRESCIMO_PERCENTUAL = CAST(TOTAL_ACRESCIMO * 100 / TOTAL_PRODUTO AS NUMERIC(9,2))
         WHERE ID = :pid;
        k = k + 1;
      END
      e = e + 1;
    END
    d = d + 1;
  END
END^

/* Cash registers: one per terminal per day over the last 14 days (terminals 1 and 2 belong to
   company 1, 3 to company 2, 4 to company 3). Today's registers of terminals 1 and 3 are still
   open. Items: an opening float, the settled sales of the day (change given back as an exit), a
   bill payment every other day, a withdrawal, a trade-in now and then, and at closing the amounts
   counted per payment type (cash 2.00 short on some days). Cancellations are logged on the
   closed ones. */
EXECUTE BLOCK AS
  DECLARE d INTEGER = 0;
  DECLARE t INTEGER;
  DECLARE emp INTEGER;
  DECLARE cx INTEGER = 0;
  DECLARE it INTEGER = 0;
  DECLARE lg INTEGER = 0;
  DECLARE usr INTEGER;
  DECLARE aberto SMALLINT;
  DECLARE abertura TIMESTAMP;
  DECLARE fechamento TIMESTAMP;
  DECLARE pid INTEGER;
  DECLARE total NUMERIC(15,2);
  DECLARE tp INTEGER;
  DECLARE valor NUMERIC(15,2);
BEGIN
  WHILE (d <= 13) DO
  BEGIN
    t = 1;
    WHILE (t <= 4) DO
    BEGIN
      cx = cx + 1;
      emp = IIF(t <= 2, 1, t - 1);
      usr = 1 + MOD(t + d, 3);
      aberto = IIF(d = 0 AND t IN (1, 3), 1, 0);
      abertura = DATEADD(8 HOUR TO CAST(CURRENT_DATE - :d AS TIMESTAMP));
      fechamento = IIF(aberto = 1, NULL, DATEADD(IIF(d = 0, 4, 10) HOUR TO abertura));
      INSERT INTO CAIXA (ID, FK_EMPRESA, FK_TERMINAL, FK_ABERTURA_USUARIO, FK_FECHAMENTO_USUARIO,
                         ABERTURA_DATA_HORA, FECHAMENTO_DATA_HORA)
      VALUES (:cx, :emp, :t, :usr, IIF(:aberto = 1, NULL, :usr), :abertura, :fechamento);

      it = it + 1;
      INSERT INTO CAIXA_ITEM (ID, FK_CAIXA, FK_PEDIDO, FK_TIPO_PAGAMENTO, TIPO_PAGAMENTO, ENTRADA_SAIDA, VALOR, DATA_HORA, HISTORICO)
      VALUES (:it, :cx, NULL, 1, 2, 0, 150, DATEADD(1 MINUTE TO :abertura), 'Suprimento inicial');

      FOR SELECT ID, TOTAL_PEDIDO FROM PEDIDO
           WHERE FK_EMPRESA = :emp AND DATA_MOVIMENTACAO = CURRENT_DATE - :d
             AND STATUS IN (2, 4) AND FK_TIPO_PEDIDO = 1
             AND (:emp <> 1 OR MOD(ID, 2) = :t - 1)
           ORDER BY ID
          INTO :pid, :total DO
      BEGIN
        tp = 1 + MOD(pid, 5);
        it = it + 1;
        INSERT INTO CAIXA_ITEM (ID, FK_CAIXA, FK_PEDIDO, FK_TIPO_PAGAMENTO, TIPO_PAGAMENTO, ENTRADA_SAIDA, VALOR, DATA_HORA, HISTORICO)
        VALUES (:it, :cx, :pid, :tp, 0, 0, :total + IIF(:tp = 1, 5, 0),
                DATEADD(60 + MOD(:pid * 37, 180) MINUTE TO :abertura), 'Venda #' || (1000 + :pid));
        IF (tp = 1) THEN
        BEGIN
          it = it + 1;
          INSERT INTO CAIXA_ITEM (ID, FK_CAIXA, FK_PEDIDO, FK_TIPO_PAGAMENTO, TIPO_PAGAMENTO, ENTRADA_SAIDA, VALOR, DATA_HORA, HISTORICO)
          VALUES (:it, :cx, :pid, 1, 0, 1, 5, DATEADD(60 + MOD(:pid * 37, 180) MINUTE TO :abertura), 'Troco');
        END
      END

      IF (MOD(d, 2) = 0) THEN
      BEGIN
        it = it + 1;
        INSERT INTO CAIXA_ITEM (ID, FK_CAIXA, FK_PEDIDO, FK_TIPO_PAGAMENTO, TIPO_PAGAMENTO, ENTRADA_SAIDA, VALOR, DATA_HORA, HISTORICO)
        VALUES (:it, :cx, NULL, 1, 3, 0, 80, DATEADD(150 MINUTE TO :abertura), 'Recebimento de conta');
      END

      IF (MOD(cx, 3) = 0) THEN
      BEGIN
        pid = NULL;
        SELECT MIN(ID) FROM PEDIDO WHERE FK_EMPRESA = :emp AND DATA_MOVIMENTACAO < CURRENT_DATE - :d
                                     AND STATUS IN (2, 4) AND FK_TIPO_PEDIDO = 1
                                     AND DATA_MOVIMENTACAO >= CURRENT_DATE - :d - 7
          INTO :pid;
        IF (pid IS NOT NULL) THEN
        BEGIN
          SELECT TOTAL_PEDIDO FROM PEDIDO WHERE ID = :pid INTO :total;
          it = it + 1;
          INSERT INTO CAIXA_ITEM (ID, FK_CAIXA, FK_PEDIDO, FK_TIPO_PAGAMENTO, TIPO_PAGAMENTO, ENTRADA_SAIDA, VALOR, DATA_HORA, HISTORICO)
          VALUES (:it, :cx, :pid, 6, 4, 0, :total, DATEADD(100 MINUTE TO :abertura), 'Troca do pedido #' || (1000 + :pid));
        END
      END

      IF (aberto = 0) THEN
      BEGIN
        it = it + 1;
        INSERT INTO CAIXA_ITEM (ID, FK_CAIXA, FK_PEDIDO, FK_TIPO_PAGAMENTO, TIPO_PAGAMENTO, ENTRADA_SAIDA, VALOR, DATA_HORA, HISTORICO)
        VALUES (:it, :cx, NULL, 1, 2, 1, 100, DATEADD(-30 MINUTE TO :fechamento), 'Sangria');

        FOR SELECT CXIT.FK_TIPO_PAGAMENTO,
                   SUM(IIF(CXIT.ENTRADA_SAIDA = 0, CXIT.VALOR, -CXIT.VALOR))
              FROM CAIXA_ITEM CXIT
             WHERE CXIT.FK_CAIXA = :cx AND CXIT.TIPO_PAGAMENTO IN (0, 2, 3)
             GROUP BY 1
             ORDER BY 1
            INTO :tp, :valor DO
        BEGIN
          IF (tp = 1 AND MOD(cx, 4) = 1) THEN valor = valor - 2;
          it = it + 1;
          INSERT INTO CAIXA_ITEM (ID, FK_CAIXA, FK_PEDIDO, FK_TIPO_PAGAMENTO, TIPO_PAGAMENTO, ENTRADA_SAIDA, VALOR, DATA_HORA, HISTORICO)
          VALUES (:it, :cx, NULL, :tp, 1, 0, :valor, :fechamento, 'Fechamento');
        END

        IF (MOD(cx, 2) = 0) THEN
        BEGIN
          lg = lg + 1;
          INSERT INTO LOG_PEDIDO_PDV (ID, FK_TERMINAL, DATA_HORA, NRO_PEDIDO, FK_PRODUTO, VALOR_TOTAL)
          SELECT :lg, :t, DATEADD(125 MINUTE TO :abertura), 5000 + :cx, ID, CAST(CUSTO * 1.6 * 2 AS NUMERIC(15,2))
            FROM PRODUTO WHERE ID = 1 + MOD(:cx, 11);
        END
      END
      t = t + 1;
    END
    d = d + 1;
  END
END^

/* Accounts: per company 8 to receive (from clients) and 6 to pay (to suppliers), each with 1-3
   instalments 30 days apart. Two thirds of the past-due instalments are paid (with a FINANCEIRO
   payment, some late with fine and interest); the others are overdue, some half paid; one
   instalment of each account kind is due today; some future ones were paid early today. Every
   4th instalment carries a 3.50 financial fee (taken off a receivable, added to a payable). */
EXECUTE BLOCK AS
  DECLARE e INTEGER = 1;
  DECLARE o INTEGER;
  DECLARE r INTEGER;
  DECLARE nr INTEGER;
  DECLARE i INTEGER;
  DECLARE np INTEGER;
  DECLARE ct INTEGER = 0;
  DECLARE cp INTEGER = 0;
  DECLARE fin INTEGER = 0;
  DECLARE emissao_dias INTEGER;
  DECLARE emissao DATE;
  DECLARE venc DATE;
  DECLARE parcela NUMERIC(15,2);
  DECLARE multa NUMERIC(15,2);
  DECLARE juros NUMERIC(15,2);
  DECLARE desconto NUMERIC(15,2);
  DECLARE taxa NUMERIC(15,2);
  DECLARE pago NUMERIC(15,2);
  DECLARE st SMALLINT;
  DECLARE pagamento TIMESTAMP;
BEGIN
  WHILE (e <= 3) DO
  BEGIN
    o = 0;
    WHILE (o <= 1) DO
    BEGIN
      nr = IIF(o = 0, 8, 6);
      r = 1;
      WHILE (r <= nr) DO
      BEGIN
        ct = ct + 1;
        np = 1 + MOD(r, 3);
        emissao_dias = MOD(r * 11 + e * 5 + o * 3, 75);
        IF (r = 1) THEN emissao_dias = 15;
        IF (r = nr) THEN emissao_dias = 0;
        emissao = CURRENT_DATE - emissao_dias;
        INSERT INTO CONTA (ID, ORIGEM, FK_EMPRESA, FK_CADASTRO, FK_FATURA_PRAZO, DOCUMENTO, DATA_EMISSAO, HISTORICO)
        VALUES (:ct, :o, :e, IIF(:o = 0, 100 + MOD(:r + :e, 9), 201 + MOD(:r + :e, 4)),
                IIF(:np = 1, 2, 3), TRIM(IIF(:o = 0, 'NF-', 'DUP-')) || (:e * 1000 + :ct), :emissao,
                TRIM(IIF(:o = 0, 'Venda a prazo', 'Compra de mercadorias')) || ' - documento ' || (:e * 1000 + :ct));
        i = 1;
        WHILE (i <= np) DO
        BEGIN
          cp = cp + 1;
          venc = emissao + 30 * i - 15 * MOD(r, 2);
          parcela = 100 + 37 * r + 11 * e + 5 * i + 0.5 * o;
          multa = 0; juros = 0; desconto = 0; pago = 0; st = 0; pagamento = NULL;
          taxa = IIF(MOD(cp, 4) = 1 + o, 3.5, 0);
          IF (venc < CURRENT_DATE AND MOD(cp, 3) <> 0) THEN
          BEGIN
            st = 1;
            IF (MOD(cp, 2) = 0) THEN
            BEGIN
              multa = CAST(parcela * 0.02 AS NUMERIC(15,2));
              juros = CAST(parcela * 0.01 AS NUMERIC(15,2));
              pagamento = DATEADD(14 HOUR TO CAST(venc + 3 AS TIMESTAMP));
            END
            ELSE
              pagamento = DATEADD(10 HOUR TO CAST(venc AS TIMESTAMP));
          END
          ELSE IF (venc > CURRENT_DATE AND MOD(cp, 5) = 0) THEN
          BEGIN
            st = 1;
            desconto = 5;
            pagamento = DATEADD(9 HOUR TO CAST(CURRENT_DATE AS TIMESTAMP));
          END
          IF (st = 1) THEN
            pago = parcela + multa + juros - desconto + IIF(o = 0, -taxa, taxa);
          ELSE IF (venc < CURRENT_DATE AND MOD(cp, 4) = 0) THEN
          BEGIN
            pago = CAST(parcela / 2 AS NUMERIC(15,2));
            pagamento = DATEADD(11 HOUR TO CAST(venc AS TIMESTAMP));
          END
          IF (r = 1 AND i = 1) THEN
          BEGIN
            venc = CURRENT_DATE;
            st = 0; pago = 0; pagamento = NULL; multa = 0; juros = 0; desconto = 0;
          END
          INSERT INTO CONTA_PARCELA (ID, FK_CONTA, DOCUMENTO, STATUS, DATA_VENCIMENTO, VALOR_PARCELA, VALOR_MULTA,
                                     VALOR_JUROS, ACRESCIMO_FINANCEIRO, VALOR_DESCONTO, TAXA_FINANCEIRA, VALOR_PAGO)
          VALUES (:cp, :ct, TRIM(IIF(:o = 0, 'NF-', 'DUP-')) || (:e * 1000 + :ct) || '/' || :i, :st, :venc, :parcela, :multa,
                  :juros, 0, :desconto, :taxa, :pago);
          IF (pagamento IS NOT NULL) THEN
          BEGIN
            fin = fin + 1;
            INSERT INTO FINANCEIRO (ID, DATA_PAGAMENTO) VALUES (:fin, :pagamento);
            INSERT INTO CONTA_PARCELA_FINANCEIRO (ID, FK_CONTA_PARCELA, FK_FINANCEIRO) VALUES (:fin, :cp, :fin);
          END
          i = i + 1;
        END
        UPDATE CONTA CT SET
          TOTAL_NOMINAL = (SELECT SUM(VALOR_PARCELA) FROM CONTA_PARCELA WHERE FK_CONTA = CT.ID),
          TOTAL_MULTA = (SELECT SUM(VALOR_MULTA) FROM CONTA_PARCELA WHERE FK_CONTA = CT.ID),
          TOTAL_JUROS = (SELECT SUM(VALOR_JUROS) FROM CONTA_PARCELA WHERE FK_CONTA = CT.ID),
          TOTAL_ACRESCIMO = (SELECT SUM(ACRESCIMO_FINANCEIRO) FROM CONTA_PARCELA WHERE FK_CONTA = CT.ID),
          TOTAL_DESCONTO = (SELECT SUM(VALOR_DESCONTO) FROM CONTA_PARCELA WHERE FK_CONTA = CT.ID),
          TOTAL_TAXA_FINANCEIRA = (SELECT SUM(TAXA_FINANCEIRA) FROM CONTA_PARCELA WHERE FK_CONTA = CT.ID),
          TOTAL_PAGO = (SELECT SUM(VALOR_PAGO) FROM CONTA_PARCELA WHERE FK_CONTA = CT.ID)
         WHERE ID = :ct;
        UPDATE CONTA SET SALDO = TOTAL_NOMINAL + TOTAL_MULTA + TOTAL_JUROS + TOTAL_ACRESCIMO - TOTAL_DESCONTO
                                 + TOTAL_TAXA_FINANCEIRA * IIF(ORIGEM = 0, -1, 1) - TOTAL_PAGO
         WHERE ID = :ct;
        r = r + 1;
      END
      o = o + 1;
    END
    e = e + 1;
  END
END^

/* Time clock: apuração 1 = the current month (open), 2 = the previous month (closed). One day row
   per employee per day of each. Past working days have 4 punches, weekends none. Today and
   yesterday are set per employee so that every group shows up: working (odd punch count), resting
   (even), not arrived, day off, holidays, leave. Distribuidora Norte's employees (408, 409) start
   on the second day of apuração 2, so that company has no rows on its first day. */
EXECUTE BLOCK AS
  DECLARE ini DATE;
  DECLARE fim DATE;
  DECLARE a INTEGER;
  DECLARE f INTEGER;
  DECLARE af INTEGER = 0;
  DECLARE afd INTEGER = 0;
  DECLARE bat INTEGER = 0;
  DECLARE dia DATE;
  DECLARE wd INTEGER;
  DECLARE tipo SMALLINT;
  DECLARE entrada TIME;
  DECLARE nb INTEGER;
  DECLARE b1 INTEGER; DECLARE b2 INTEGER; DECLARE b3 INTEGER; DECLARE b4 INTEGER; DECLARE b5 INTEGER;
  DECLARE k INTEGER;
  DECLARE extra TIMESTAMP;
  DECLARE falta TIMESTAMP;
  DECLARE zero TIMESTAMP = '1899-12-30 00:00:00';
  DECLARE min_normais INTEGER;
  DECLARE min_trab INTEGER;
  DECLARE min_falta INTEGER;
  DECLARE min_extra INTEGER;
BEGIN
  ini = CURRENT_DATE - EXTRACT(DAY FROM CURRENT_DATE) + 1;
  INSERT INTO REPN_APURACAO (ID, DATA_INI, DATA_FIM, STATUS) VALUES (1, :ini, DATEADD(1 MONTH TO :ini) - 1, 0);
  INSERT INTO REPN_APURACAO (ID, DATA_INI, DATA_FIM, STATUS) VALUES (2, DATEADD(-1 MONTH TO :ini), :ini - 1, 1);
  a = 1;
  WHILE (a <= 2) DO
  BEGIN
    SELECT DATA_INI, DATA_FIM FROM REPN_APURACAO WHERE ID = :a INTO :ini, :fim;
    FOR SELECT ID FROM CADASTRO WHERE ID BETWEEN 401 AND 409 ORDER BY ID INTO :f DO
    BEGIN
      af = af + 1;
      min_normais = 0; min_trab = 0; min_falta = 0; min_extra = 0;
      INSERT INTO REPN_APURACAO_FUNCIONARIO (ID, FK_REPN_APURACAO, FK_FUNCIONARIO) VALUES (:af, :a, :f);
      dia = IIF(a = 2 AND f >= 408, ini + 1, ini);
      WHILE (dia <= fim) DO
      BEGIN
        wd = EXTRACT(WEEKDAY FROM dia);
        tipo = CASE wd WHEN 0 THEN 2 WHEN 6 THEN 1 ELSE 0 END;
        entrada = IIF(wd = 0, NULL, IIF(wd = 6, IIF(MOD(f, 2) = 0, TIME '08:00:00', NULL), TIME '08:00:00'));
        nb = IIF(dia < CURRENT_DATE AND wd BETWEEN 1 AND 5, 4, 0);
        /* holidays of 404 over the last 10 days, leave of 407 all month, an absence now and then */
        IF (f = 404 AND dia BETWEEN CURRENT_DATE - 10 AND CURRENT_DATE + 5) THEN BEGIN tipo = 5; nb = 0; END
        IF (f = 407 AND a = 1) THEN BEGIN tipo = 6; nb = 0; END
        IF (nb = 4 AND MOD(EXTRACT(DAY FROM dia) + f, 13) = 0) THEN nb = 0;
        IF (dia = CURRENT_DATE - 1) THEN
        BEGIN
          tipo = 0; entrada = TIME '08:00:00';
          nb = CASE f WHEN 403 THEN 0 WHEN 404 THEN 0 WHEN 406 THEN 0 WHEN 407 THEN 0 WHEN 408 THEN 3 ELSE 4 END;
          IF (f = 404) THEN tipo = 5;
          IF (f = 406) THEN tipo = 4;
          IF (f = 407) THEN tipo = 6;
        END
        IF (dia = CURRENT_DATE) THEN
        BEGIN
          tipo = 0; entrada = TIME '08:00:00';
          nb = CASE f WHEN 401 THEN 1 WHEN 402 THEN 2 WHEN 403 THEN 0 WHEN 404 THEN 0 WHEN 405 THEN 3
                      WHEN 406 THEN 0 WHEN 407 THEN 0 WHEN 408 THEN 1 ELSE 4 END;
          IF (f = 404) THEN tipo = 5;
          IF (f = 406) THEN tipo = 4;
          IF (f = 407) THEN tipo = 6;
        END
        b1 = NULL; b2 = NULL; b3 = NULL; b4 = NULL; b5 = NULL;
        k = 1;
        WHILE (k <= nb) DO
        BEGIN
          bat = bat + 1;
          INSERT INTO REPN_BATIDA (ID, HORA, JUSTIFICATIVA)
          VALUES (:bat,
                  DATEADD(MOD(:f + EXTRACT(DAY FROM :dia) * :k, 7) - 2 MINUTE TO
                          CASE :k WHEN 1 THEN TIME '08:00:00' WHEN 2 THEN TIME '12:00:00'
                                  WHEN 3 THEN TIME '13:00:00' ELSE IIF(MOD(EXTRACT(DAY FROM :dia), 5) = 0, TIME '17:45:00', TIME '17:00:00') END),
                  IIF(MOD(:bat, 17) = 0, 'Esqueceu de registrar o ponto', NULL));
          IF (k = 1) THEN b1 = bat;
          IF (k = 2) THEN b2 = bat;
          IF (k = 3) THEN b3 = bat;
          IF (k = 4) THEN b4 = bat;
          k = k + 1;
        END
        extra = IIF(nb = 4 AND MOD(EXTRACT(DAY FROM dia), 5) = 0, DATEADD(45 MINUTE TO zero), NULL);
        falta = IIF(nb = 0 AND tipo = 0 AND dia <= CURRENT_DATE AND (dia < CURRENT_DATE OR f = 403), DATEADD(8 HOUR TO zero), NULL);
        IF (tipo = 0 AND dia <= CURRENT_DATE) THEN min_normais = min_normais + 480;
        IF (nb = 4) THEN min_trab = min_trab + 480;
        IF (extra IS NOT NULL) THEN BEGIN min_extra = min_extra + 45; min_trab = min_trab + 45; END
        IF (falta IS NOT NULL) THEN min_falta = min_falta + 480;
        afd = afd + 1;
        INSERT INTO REPN_APURACAO_FUNCIONARIO_DIA (ID, FK_REPN_APURACAO_FUNC, DIA, HOR_HE_TIPO, HOR_ENTRADA_1,
               FK_REPN_BATIDA_1, FK_REPN_BATIDA_2, FK_REPN_BATIDA_3, FK_REPN_BATIDA_4, HORA_EXTRA_1, HORA_EXTRA_2, HORA_FALTA)
        VALUES (:afd, :af, :dia, :tipo, :entrada, :b1, :b2, :b3, :b4, :extra, NULL, :falta);
        dia = dia + 1;
      END
      UPDATE REPN_APURACAO_FUNCIONARIO SET
        TOTAL_H_NORMAIS = DATEADD(:min_normais MINUTE TO :zero),
        TOTAL_H_TRABALHADAS = DATEADD(:min_trab MINUTE TO :zero),
        TOTAL_H_FALTA = DATEADD(:min_falta MINUTE TO :zero),
        TOTAL_H_EXTRA_1 = DATEADD(:min_extra MINUTE TO :zero),
        TOTAL_H_EXTRA_2 = :zero,
        TOTAL_H_ABONO = IIF(:f = 402, DATEADD(8 HOUR TO :zero), :zero),
        TOTAL_H_BANCO_HORAS = (:min_extra - :min_falta) * 60000,
        TOTAL_H_AJUSTE_BH = IIF(:f = 401, 3600000, 0)
       WHERE ID = :af;
    END
    a = a + 1;
  END
END^

SET TERM ; ^

/* The point-of-sale server's new rows take ids after the sample ones (a new sequence is at 0). */
SELECT GEN_ID(GEN_TERMINAL_ID, (SELECT COALESCE(MAX(ID), 0) FROM TERMINAL)) FROM RDB$DATABASE;
SELECT GEN_ID(GEN_CAIXA_ID, (SELECT COALESCE(MAX(ID), 0) FROM CAIXA)) FROM RDB$DATABASE;
SELECT GEN_ID(GEN_CAIXA_ITEM_ID, (SELECT COALESCE(MAX(ID), 0) FROM CAIXA_ITEM)) FROM RDB$DATABASE;

COMMIT;
