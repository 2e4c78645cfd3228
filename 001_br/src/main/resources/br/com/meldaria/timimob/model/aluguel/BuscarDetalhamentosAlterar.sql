-- The open rents of a negotiation from an installment on, with the value of their rent details (rent and readjustment)
-- Parameters: contract, negotiation, first installment, rent detail type, readjustment detail type
SELECT F.NUFIN,
       F.TIMPARCELA,
       SUM(CASE WHEN D.DTLRECEBEDE = 'I' THEN D.DTLVALOR ELSE -D.DTLVALOR END) VALORALUGUEL
  FROM TGFFIN F, TIMDTL D
 WHERE F.TIMCONTRATOLOC = ?
   AND F.TIMNEGOCIACAO = ?
   AND F.TIMPARCELA >= ?
   AND D.DTLPARCELA = F.NUFIN
   AND D.DTLHISTORICO IN (?, ?)
   AND F.TIMPARCELA < 900
   AND F.RECDESP = 1
   AND F.TIMORIGEM = 'AL'
   AND NVL(F.TIMORIGRENEG, 'N') = 'N'
   AND F.DHBAIXA IS NULL
 GROUP BY F.NUFIN, F.TIMPARCELA
 ORDER BY F.TIMPARCELA
