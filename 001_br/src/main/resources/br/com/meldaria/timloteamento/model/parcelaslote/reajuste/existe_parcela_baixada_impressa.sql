-- Parcelas de venda de lote reajustadas pelo reajuste (com detalhamento dele) que já foram baixadas ou impressas
-- (com nosso número ou data de impressão do boleto). Parâmetro: reajuste
SELECT COUNT(*) COUNT
FROM TGFFIN F
WHERE F.RECDESP = 1
AND F.TIMORIGEM IN ('FI', 'FB', 'PI')
AND EXISTS (
	SELECT 1
	FROM TIMLDT D
	WHERE D.LDTPARCELA = F.NUFIN
	AND D.LDTREAJUSTE = ?
)
AND (F.DHBAIXA IS NOT NULL OR LENGTH(TimTrim(F.NOSSONUM)) > 0 OR F.TIMDTIMPBOL IS NOT NULL)
