-- As opções de um campo (parâmetro: NUCAMPO), na sua ordem
SELECT VALOR, OPCAO, PADRAO, ORDEM
  FROM TDDOPC
 WHERE NUCAMPO = ?
 ORDER BY ORDEM, VALOR
