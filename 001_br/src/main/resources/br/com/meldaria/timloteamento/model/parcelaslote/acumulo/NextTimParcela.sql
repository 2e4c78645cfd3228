-- Número da próxima parcela de acúmulo (TIMORIGEM AC) do contrato. Parâmetro: contrato
SELECT NVL(MAX(TIMPARCELA), 0) + 1 NEXT
FROM TGFFIN
WHERE TIMCONTRATOLTV = ?
AND TIMORIGEM = 'AC'
