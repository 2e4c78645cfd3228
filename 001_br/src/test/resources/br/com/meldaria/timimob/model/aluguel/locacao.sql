-- Rentals: the module's parameters (TSIPAR, keys br.com.meldaria.timimob.parametro.<name>), the host's records
-- (company, bank account, partners, TOPs, natures, project, title type, services), detail types, an agency, two
-- properties with their administration contracts and owners, a condominium fee, a savings index and an EDI layout.
INSERT INTO TSIPAR (CHAVE, TIPO, INTEIRO) VALUES
  ('timtopgeralug', 'I', 500), ('timnatgeralug', 'I', 1001), ('timnatgeralugar', 'I', 1002),
  ('timprojgeralug', 'I', 1), ('timtitgeralug', 'I', 1), ('timhistdetlalug', 'I', 1),
  ('timhtdetltxint', 'I', 2), ('timhtdtltad', 'I', 3), ('timhisdtlreppro', 'I', 4),
  ('timhisdtlrepben', 'I', 5), ('timhisdtlcomrep', 'I', 6), ('timhistdetlirrf', 'I', 7),
  ('timhistjurosloc', 'I', 8), ('timhistmultaloc', 'I', 9), ('timhistcormoloc', 'I', 10),
  ('timhistdetlzero', 'I', 11), ('timtoprep', 'I', 600), ('timtoprepreccom', 'I', 601),
  ('timtopbaidescom', 'I', 610), ('timtopbaireccom', 'I', 611), ('timtopnfloc', 'I', 700),
  ('timnatrep', 'I', 1003), ('timnattxadmnf', 'I', 1004), ('timnattxintnf', 'I', 1005),
  ('timprojrep', 'I', 1), ('timservtxadm', 'I', 9001), ('timservtxint', 'I', 9002),
  ('timcodcfopnfloc', 'I', 5933), ('timtipnegnfloc', 'I', 1), ('timdiascomprep', 'I', 0),
  ('timdiapasrepaut', 'I', 30), ('timdiaantrepaut', 'I', 5), ('timmindiasalu', 'I', 10),
  ('timmultandias', 'I', 30), ('timcodmmon', 'I', 99), ('timcarjur', 'I', 0),
  ('timdiascaralu', 'I', 0), ('timcodmoepoupa', 'I', 98), ('timtpdiasrepfc', 'I', 2),
  ('timdtlmreal', 'I', 14), ('timdtldesvinc', 'I', 15);
INSERT INTO TSIPAR (CHAVE, TIPO, NUMDEC) VALUES
  ('timtxintermloc', 'F', 100), ('timpercjurosloc', 'F', 1), ('timmultadialoc', 'F', 0.33);
INSERT INTO TSIPAR (CHAVE, TIPO, LOGICO) VALUES
  ('timperrepparc', 'L', 'S'), ('timalteraadm', 'L', 'S'), ('timinctxadmloc', 'L', 'N'),
  ('timalugatevenc', 'L', 'N'), ('timgeraiptu', 'L', 'N'), ('timconsmesfrcgr', 'L', 'N'),
  ('timgerataxasim', 'L', 'S'), ('timflagjuromult', 'L', 'N'), ('timgeralblq', 'L', 'N'),
  ('timlanscrj', 'L', 'N'), ('timexgchkcttloc', 'L', 'N'), ('timexgchkcttadm', 'L', 'N'),
  ('timvldsegind', 'L', 'N'), ('timreajuvar', 'L', 'N'), ('timcanrearen', 'L', 'N'),
  ('timatiperpropini', 'L', 'N'), ('timprmadiant', 'L', 'N'), ('timaltgarjur', 'L', 'N'),
  ('timforprjrep', 'L', 'N'), ('timbolrepas', 'L', 'N'), ('timaltdtlposrep', 'L', 'N'),
  ('timvaldescparc', 'L', 'N'), ('timtxadmindep', 'L', 'N'), ('timnbencomp', 'L', 'N'),
  ('timnottijal', 'L', 'N'), ('timjurincmul', 'L', 'N'), ('timmulcomcor', 'L', 'N'),
  ('timlocpriparal', 'L', 'N'), ('timatureper', 'L', 'N'), ('timgerprpdtvenc', 'L', 'S'),
  ('timsetdtimpbol', 'L', 'S'), ('timedigersac', 'L', 'N'), ('timjobsativos', 'L', 'S');
INSERT INTO TSIPAR (CHAVE, TIPO, TEXTO) VALUES
  ('timaltaprep', 'T', '13'), ('timlocserienf', 'T', 'A'), ('timagegerrep', 'T', '0 6 * * *'),
  ('timpassimp', 'T', 'AL,AV,FC'), ('timfrenimv', 'T', 'IMVESTAGIO'), ('timfrenadm', 'T', 'ADMESTAGIO'),
  ('timfrenpar', 'T', 'EMAIL');
UPDATE TSIPAR SET CHAVE = 'br.com.meldaria.timimob.parametro.' || CHAVE WHERE CHAVE LIKE 'tim%';
INSERT INTO TSIPAR (CHAVE, TIPO, LOGICO) VALUES ('br.com.meldaria.timloteamento.parametro.timtaxavendaltv', 'L', 'N');
-- Host records: company, bank account, partners, TOPs, natures, project, title type, services, negotiation type
INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, RAZAOSOCIAL) VALUES (1, 'Imobiliária Centro', 'Imobiliária Centro Ltda');
INSERT INTO TSICTA (CODCTABCOINT, CODBCO, CODEMP, CODAGE, CODCTABCO, CARTEIRA, TAXA) VALUES (1, 237, 1, '1234', '0012345', '09', 2.50);
INSERT INTO TGFPAR (CODPARC, NOMEPARC, RAZAOSOCIAL, TIPPESSOA) VALUES (10, 'Ana Inquilina', 'Ana Inquilina', 'F');
INSERT INTO TGFPAR (CODPARC, NOMEPARC, RAZAOSOCIAL, TIPPESSOA) VALUES (11, 'Bruno Fiador', 'Bruno Fiador', 'F');
INSERT INTO TGFPAR (CODPARC, NOMEPARC, RAZAOSOCIAL, TIPPESSOA) VALUES (20, 'Carlos Proprietario', 'Carlos Proprietario', 'F');
INSERT INTO TGFPAR (CODPARC, NOMEPARC, RAZAOSOCIAL, TIPPESSOA) VALUES (21, 'Dora Proprietaria', 'Dora Proprietaria', 'F');
INSERT INTO TGFCTT (CODPARC, CODCONTATO, NOMECONTATO) VALUES (21, 1, 'Eva Beneficiaria');
INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER, TIPMOV, ATIVO, ATUALFIN) VALUES (500, DATE '2020-01-01', 'Aluguel', 'F', 'S', 1);
INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER, TIPMOV, ATIVO, ATUALFIN) VALUES (600, DATE '2020-01-01', 'Repasse', 'F', 'S', -1);
INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER, TIPMOV, ATIVO, ATUALFIN) VALUES (601, DATE '2020-01-01', 'Repasse a receber', 'F', 'S', 1);
INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER, TIPMOV, ATIVO, ATUALFIN) VALUES (610, DATE '2020-01-01', 'Baixa desp. compensação', 'F', 'S', 0);
INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER, TIPMOV, ATIVO, ATUALFIN) VALUES (611, DATE '2020-01-01', 'Baixa rec. compensação', 'F', 'S', 0);
INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER, TIPMOV, ATIVO, ATUALFIN, TIPONUMERACAO) VALUES (700, DATE '2020-01-01', 'NF serviço locação', 'V', 'S', 0, 'A');
INSERT INTO TGFNAT (CODNAT, DESCRNAT) VALUES (1001, 'Aluguéis');
INSERT INTO TGFNAT (CODNAT, DESCRNAT) VALUES (1002, 'Aluguéis garantidos');
INSERT INTO TGFNAT (CODNAT, DESCRNAT) VALUES (1003, 'Repasses');
INSERT INTO TGFNAT (CODNAT, DESCRNAT) VALUES (1004, 'Taxa de administração');
INSERT INTO TGFNAT (CODNAT, DESCRNAT) VALUES (1005, 'Taxa de intermediação');
INSERT INTO TCSPRJ (CODPROJ, IDENTIFICACAO) VALUES (1, 'Locação');
INSERT INTO TGFTIT (CODTIPTIT, DESCRTIPTIT, TIMUSADOLOCACAO) VALUES (1, 'Boleto', 'S');
INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, USOPROD) VALUES (9001, 'Taxa de administração', 'UN', 'S');
INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, USOPROD) VALUES (9002, 'Taxa de intermediação', 'UN', 'S');
INSERT INTO TGFTPV (CODTIPVENDA, DHALTER, DESCRTIPVENDA) VALUES (1, DATE '2020-01-01', 'À vista');
-- Detail types: I inquilino, L locador, A administradora
INSERT INTO TIMHCB (HCBCODIGO, HCBHISTORICO, HCBRECEBEDE, HCBREPASSAPARA, HCBADM, HCBGARANTIDO, HCBJUROS, HCBIRRF) VALUES (1, 'Aluguel', 'I', 'L', 'S', 'S', 'S', 'S');
INSERT INTO TIMHCB (HCBCODIGO, HCBHISTORICO, HCBRECEBEDE, HCBREPASSAPARA, HCBADM, HCBGARANTIDO) VALUES (2, 'Taxa de intermediação', 'L', 'A', 'N', 'S');
INSERT INTO TIMHCB (HCBCODIGO, HCBHISTORICO, HCBRECEBEDE, HCBREPASSAPARA, HCBADM, HCBGARANTIDO) VALUES (3, 'Taxa de administração', 'L', 'A', 'N', 'S');
INSERT INTO TIMHCB (HCBCODIGO, HCBHISTORICO, HCBRECEBEDE, HCBREPASSAPARA, HCBADM, HCBGARANTIDO) VALUES (4, 'Repasse ao proprietário', 'A', 'L', 'N', 'S');
INSERT INTO TIMHCB (HCBCODIGO, HCBHISTORICO, HCBRECEBEDE, HCBREPASSAPARA, HCBADM, HCBGARANTIDO) VALUES (5, 'Repasse ao beneficiário', 'A', 'L', 'N', 'S');
INSERT INTO TIMHCB (HCBCODIGO, HCBHISTORICO, HCBRECEBEDE, HCBREPASSAPARA, HCBADM, HCBGARANTIDO) VALUES (6, 'Compensação', 'L', 'A', 'N', 'S');
INSERT INTO TIMHCB (HCBCODIGO, HCBHISTORICO, HCBRECEBEDE, HCBREPASSAPARA, HCBADM, HCBGARANTIDO) VALUES (7, 'IRRF', 'L', 'I', 'N', 'S');
INSERT INTO TIMHCB (HCBCODIGO, HCBHISTORICO, HCBRECEBEDE, HCBREPASSAPARA, HCBADM, HCBGARANTIDO, HCBJUROS) VALUES (8, 'Juros', 'I', 'L', 'S', 'N', 'N');
INSERT INTO TIMHCB (HCBCODIGO, HCBHISTORICO, HCBRECEBEDE, HCBREPASSAPARA, HCBADM, HCBGARANTIDO, HCBJUROS) VALUES (9, 'Multa', 'I', 'L', 'S', 'N', 'N');
INSERT INTO TIMHCB (HCBCODIGO, HCBHISTORICO, HCBRECEBEDE, HCBREPASSAPARA, HCBADM, HCBGARANTIDO, HCBJUROS) VALUES (10, 'Correção monetária', 'I', 'L', 'S', 'N', 'N');
INSERT INTO TIMHCB (HCBCODIGO, HCBHISTORICO, HCBRECEBEDE, HCBREPASSAPARA, HCBADM, HCBGARANTIDO) VALUES (11, 'Repasse zerado', 'A', 'L', 'N', 'S');
INSERT INTO TIMHCB (HCBCODIGO, HCBHISTORICO, HCBRECEBEDE, HCBREPASSAPARA, HCBADM, HCBGARANTIDO, HCBJUROS) VALUES (12, 'Condomínio', 'I', 'L', 'N', 'S', 'S');
INSERT INTO TIMHCB (HCBCODIGO, HCBHISTORICO, HCBRECEBEDE, HCBREPASSAPARA, HCBADM, HCBGARANTIDO, HCBGERADESP, HCBNATUREZA) VALUES (13, 'Reparo pago pela administradora', 'L', 'A', 'N', 'S', 'S', 1003);
-- Agency, property type, properties, their administration contract (owners 20 60% and 21 40%, 21's beneficiary 1 takes 50%)
INSERT INTO TIMIMB (IMBCODIGO, IMBCODEMP, IMBCODCENCUSLOCACAO, IMBTXMINADM) VALUES (1, 1, 10, 0);
INSERT INTO TIMTPI (TPICODIGO, TPIEXIGESEGIND) VALUES (1, 'N');
INSERT INTO TIMIMV (IMVCODIGO, IMVESTAGIO, IMVTIPODOIMOVEL) VALUES (100, 'DI', 1);
INSERT INTO TIMIMV (IMVCODIGO, IMVESTAGIO, IMVTIPODOIMOVEL) VALUES (101, 'DI', 1);
INSERT INTO TIMADM (ADMNUCONTRATO, ADMIMOVEL, ADMESTAGIO, ADMLOCACAO, ADMVENDA, ADMIMOBILIARIA, ADMDIASUTEIS, ADMDATALIBERACAO) VALUES (50, 100, 'A', 'S', 'N', 1, 'CR', DATE '2026-01-01');
INSERT INTO TIMADM (ADMNUCONTRATO, ADMIMOVEL, ADMESTAGIO, ADMLOCACAO, ADMVENDA, ADMIMOBILIARIA, ADMDIASUTEIS, ADMDATALIBERACAO) VALUES (51, 101, 'A', 'S', 'N', 1, 'CR', DATE '2026-01-01');
INSERT INTO TIMIMP (IMPCONTRATO, IMPPROPRIETARIO, IMPIMOVEL, IMPPERCENTUAL, IMPCODTIPTIT) VALUES (50, 20, 100, 60, 1);
INSERT INTO TIMIMP (IMPCONTRATO, IMPPROPRIETARIO, IMPIMOVEL, IMPPERCENTUAL, IMPCODTIPTIT) VALUES (50, 21, 100, 40, 1);
UPDATE TIMIMP SET IMPPERCENTUALRETIDO = 50 WHERE IMPCONTRATO = 50 AND IMPPROPRIETARIO = 21;
INSERT INTO TIMIRB (IRBCONTRATO, IRBPROPIMOVEL, IRBBENEFICIARIO, IRBIMOVEL, IRBPERCENTUAL, IRBTIPOREPASSE) VALUES (50, 21, 1, 100, 100, 'PC');
INSERT INTO TIMIMP (IMPCONTRATO, IMPPROPRIETARIO, IMPIMOVEL, IMPPERCENTUAL, IMPCODTIPTIT) VALUES (51, 20, 101, 100, 1);
-- Condominium fee of property 100 charged with the rent
INSERT INTO TIMCIM (CIMIMOVEL, CIMCODIGO, CIMTIPODECONTA, CIMHISTORICO, CIMVALORFIXO, CIMRESPONSAVEL, CIMCONTRATO) VALUES (100, 1, 1, 12, 300, 'LO', 'N');
INSERT INTO TIMHCB (HCBCODIGO, HCBHISTORICO, HCBRECEBEDE, HCBREPASSAPARA, HCBADM, HCBGARANTIDO, HCBJUROS) VALUES (14, 'Reajuste de aluguel', 'I', 'L', 'S', 'S', 'S');
INSERT INTO TIMHCB (HCBCODIGO, HCBHISTORICO, HCBRECEBEDE, HCBREPASSAPARA, HCBADM, HCBGARANTIDO) VALUES (15, 'Valor desvinculado', 'L', 'I', 'N', 'S');
-- Savings index (poupança) for deposits of guarantee
INSERT INTO TSIMOE (CODMOEDA, NOMEMOEDA) VALUES (98, 'Poupança');
-- A new administration contract for property 100, to take over its rental contract
INSERT INTO TIMADM (ADMNUCONTRATO, ADMIMOVEL, ADMESTAGIO, ADMLOCACAO, ADMVENDA, ADMIMOBILIARIA, ADMDIASUTEIS) VALUES (52, 100, 'C', 'S', 'N', 1, 'CR');
INSERT INTO TIMIMP (IMPCONTRATO, IMPPROPRIETARIO, IMPIMOVEL, IMPPERCENTUAL, IMPCODTIPTIT) VALUES (52, 20, 100, 100, 1);
-- Layout 2.00.00: the rents of a contract due in a period, one line each
INSERT INTO TSIFRM (MODULO, CODIGO, TITULO, ATIVO, NOMEARQ) VALUES ('C', 20000, 'Boletos de aluguel', 'S', '"ALUGUEIS.TXT"');
INSERT INTO TSIFRM (MODULO, CODIGO, CODPAI, ANALITICO, TITULO, ATIVO, NOMEARQ, COMSELECT, FILTRO) VALUES ('C', 20100, 20000, 'S', 'Aluguel', 'S', 'X',
  'SELECT F.NUFIN, F.DTVENC, F.VLRDESDOB, P.NOMEPARC FROM TGFFIN F INNER JOIN TGFPAR P ON P.CODPARC = F.CODPARC',
  'F.TIMORIGEM = ''AL'' .E. F.TIMCONTRATOLOC = [CONTRATO] .E. F.DTVENC >= [DTINI] .E. F.DTVENC <= [DTFIM]');
INSERT INTO TSIIRM (MODULO, CODIGO, SEQUENCIA, CAMPO, TIPO, TAMANHO, QTDDEC) VALUES ('C', 20100, 1, 'NUFIN', 'C', 10, 0);
INSERT INTO TSIIRM (MODULO, CODIGO, SEQUENCIA, CAMPO, TIPO, TAMANHO, QTDDEC) VALUES ('C', 20100, 2, 'DTVENC', 'D', 8, 0);
INSERT INTO TSIIRM (MODULO, CODIGO, SEQUENCIA, CAMPO, TIPO, TAMANHO, QTDDEC) VALUES ('C', 20100, 3, 'VLRDESDOB', 'F', 13, 2);
INSERT INTO TSIIRM (MODULO, CODIGO, SEQUENCIA, CAMPO, TIPO, TAMANHO, QTDDEC) VALUES ('C', 20100, 4, 'NOMEPARC', 'E', 20, 0);
INSERT INTO TSIIRM (MODULO, CODIGO, SEQUENCIA, CAMPO, TIPO, TAMANHO, QTDDEC) VALUES ('C', 20100, 5, 'FIMLINHA', 'E', 2, 0);
