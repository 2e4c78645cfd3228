-- Pedidos (TIPMOV P) e notas (V) de comissão da venda do contrato, ativos (TIMORIGEM PC) ou cancelados pela
-- rescisão (CP). Parâmetro: contrato
SELECT C.NUNOTA, C.TIPMOV, C.PENDENTE
FROM TGFCAB C
WHERE C.TIMCONTRATOLTV = ?
AND C.TIMORIGEM IN ('PC', 'CP')
AND C.TIPMOV IN ('P', 'V')
ORDER BY C.NUNOTA
