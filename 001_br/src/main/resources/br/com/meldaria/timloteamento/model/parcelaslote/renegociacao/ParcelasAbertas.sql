-- Parcelas a vencer do contrato na data base: em aberto, vencendo nela ou depois.
-- Parâmetros: contrato, data base (parcelas do financiamento), contrato, data base (entrada, arras, diferenciadas)
SELECT F.NUFIN
FROM TGFFIN F
WHERE F.TIMCONTRATOLTV = ?
AND F.RECDESP = 1
AND F.DHBAIXA IS NULL
AND F.NUFIN > 0
AND F.TIMORIGEM IN ('FI','PI','AC')
AND TIMTRUNCDAY(F.DTVENCINIC) >= TIMTRUNCDAY(?)
UNION ALL
SELECT F.NUFIN
FROM TGFFIN F
WHERE F.TIMCONTRATOLTV = ?
AND F.RECDESP = 1
AND F.DHBAIXA IS NULL
AND F.NUFIN > 0
AND F.TIMORIGEM IN ('EN','AR','PD')
AND TIMTRUNCDAY(F.DTVENCINIC) >= TIMTRUNCDAY(?)
ORDER BY 1
