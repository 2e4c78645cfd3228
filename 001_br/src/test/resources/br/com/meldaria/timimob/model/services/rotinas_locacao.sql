-- The rentals' routines (readjustment, renewal, termination, accumulation, condominium, IPTU), over locacao.sql and its
-- contracts: index IGP-M (1) at 0,5% a month from a year back to three years ahead, detail types, the city hall,
-- model titles, a development (shopping) holding both properties, and the parameters.
INSERT INTO TSIMOE (CODMOEDA, NOMEMOEDA) VALUES (1, 'IGP-M');
INSERT INTO TSICOT (CODMOEDA, DTMOV, COTACAO) SELECT 1, DATEADD(MONTH, X, DATE_TRUNC('MONTH', CURRENT_DATE)), 0.5 FROM SYSTEM_RANGE(-12, 36);
UPDATE TIMLOC L SET LOCINDEXADOR = 1, LOCDATAINICIO = (SELECT MIN(N.LCRDATAINICIO) FROM TIMLCR N WHERE N.LCRCONTRATO = L.LOCCODIGO);
INSERT INTO TIMHCB (HCBCODIGO, HCBHISTORICO, HCBRECEBEDE, HCBREPASSAPARA, HCBADM, HCBGARANTIDO, HCBJUROS, HCBIRRF, HCBGERADESP, HCBNATUREZA) VALUES
  (30, 'IPTU', 'I', 'A', 'N', 'N', 'N', 'N', 'N', 1003), (31, 'Comissão de IPTU', 'I', 'A', 'N', 'N', 'N', 'N', 'N', NULL),
  (32, 'Multa contratual', 'I', 'L', 'S', 'N', 'N', 'N', 'N', NULL), (33, 'Comissão de condomínio', 'L', 'A', 'N', 'N', 'N', 'N', 'N', NULL),
  (34, 'Honorários', 'I', 'A', 'N', 'N', 'N', 'N', 'N', NULL), (35, 'Desconto', 'A', 'I', 'N', 'N', 'N', 'N', 'N', NULL),
  (36, 'Compensação de IRRF', 'A', 'L', 'N', 'N', 'N', 'N', 'N', NULL);
MERGE INTO TSIPAR (CHAVE, TIPO, INTEIRO, NUMDEC, LOGICO, TEXTO) KEY (CHAVE)
  SELECT UPPER(C), T, CASE WHEN T = 'I' THEN CAST(V AS INT) END, CASE WHEN T = 'F' THEN CAST(V AS NUMBER) END,
  CASE WHEN T = 'L' THEN V END, CASE WHEN T = 'T' THEN V END FROM (VALUES ('timdtliptu', 'I', '30'), ('timdtlcmiptu', 'I', '31'),
  ('timfinmodiptu', 'I', '9000'), ('timdtlmltctr', 'I', '32'), ('timdtlcondom', 'I', '12'), ('timdtlcomicond', 'I', '33'),
  ('timhisthonorar', 'I', '34'), ('timdtldesconto', 'I', '35'), ('timcompirrf', 'I', '36'), ('timdiascaracm', 'I', '0'),
  ('timmaxparcacm', 'I', '12'), ('timqtdmesanter', 'I', '0'), ('timqtdmesposter', 'I', '0'), ('timperccomcond', 'F', '10'),
  ('timatiperthais', 'L', 'N'), ('timrescisaoadd', 'L', 'S'), ('timexgchkrecloc', 'L', 'N'), ('timatuaalupror', 'L', 'N'),
  ('timrjalapm', 'L', 'N'), ('timaprovincon', 'L', 'S'), ('timzeratxcor', 'L', 'N'), ('timlanscrj', 'L', 'N'),
  ('timgeraiptu', 'L', 'N'), ('timagerenov', 'T', '0 5 1 * *')) AS P(C, T, V);
-- City hall (IPTU expenses) and the properties' city
INSERT INTO TGFPAR (CODPARC, NOMEPARC, RAZAOSOCIAL, TIPPESSOA) VALUES (30, 'Prefeitura', 'Prefeitura Municipal', 'J');
INSERT INTO TSICID (CODCID, NOMECID, TIMPARCPREFEITURA) VALUES (1, 'Cidade', 30);
-- Model titles: IPTU expense (9000), condominium fixed, variable and specific, CDU and percentage rent (9001-9005)
INSERT INTO TGFFIN (NUFIN, CODEMP, RECDESP, CODTIPOPER, DHTIPOPER, CODTIPTIT, CODNAT, CODBCO, CODCTABCOINT, VLRDESDOB, DTVENC)
  SELECT 9000 + X, 1, CASE WHEN X = 0 THEN -1 ELSE 1 END, CASE WHEN X = 0 THEN 600 ELSE 500 END, DATE '2020-01-01', 1,
  CASE WHEN X = 0 THEN 1003 ELSE 1001 END, 237, 1, 0, CURRENT_DATE FROM SYSTEM_RANGE(0, 5);
INSERT INTO TIMEPR (EPRCODIGO, EPRNUFINMODCCF, EPRNUFINMODCCV, EPRNUFINMODCE, EPRNUFINMODCDU, EPRNUFINMODAP) VALUES (1, 9001, 9002, 9003, 9004, 9005);
UPDATE TIMIMV SET IMVCIDADE = 1, IMVEMPREENDIMENTO = 1, IMVIFEAREACONSTRUIDA = 100;
