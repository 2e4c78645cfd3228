-- Os campos de uma instância (1º parâmetro: NOMEINSTANCIA) para montar o formulário, todos ou só os da lista
-- (2º parâmetro: nomes separados por vírgula, ou nulo). EHLIGACAO/NOMEINSTDEST/NOMECAMPODEST: a ligação "um" do campo
-- (a pesquisa); OPCIONADO: o campo tem opções; BOLEANO: as suas opções são só S e N.
SELECT C.NUCAMPO,
       C.NOMECAMPO,
       C.DESCRCAMPO,
       C.TIPCAMPO,
       C.TAMANHO,
       C.PRECISAO,
       C.SCALA,
       C.PERMITEPESQUISA,
       C.CALCULADO,
       C.PERMITEPADRAO,
       C.APRESENTACAO,
       C.ORDEM,
       C.VISIVELGRIDPESQUISA,
       CASE WHEN L.NUINSTDEST IS NULL THEN 'N' ELSE 'S' END EHLIGACAO,
       C.REQUERIDO,
       D.NOMEINSTANCIA NOMEINSTDEST,
       CD.NOMECAMPO NOMECAMPODEST,
       CASE WHEN EXISTS (SELECT 1 FROM TDDOPC O WHERE O.NUCAMPO = C.NUCAMPO)
             AND NOT EXISTS (SELECT 1 FROM TDDOPC O WHERE O.NUCAMPO = C.NUCAMPO AND O.VALOR NOT IN ('S', 'N'))
            THEN 'S' ELSE 'N' END BOLEANO,
       CASE WHEN EXISTS (SELECT 1 FROM TDDOPC O WHERE O.NUCAMPO = C.NUCAMPO) THEN 'S' ELSE 'N' END OPCIONADO
  FROM TDDINS I
 INNER JOIN TDDCAM C ON C.NOMETAB = I.NOMETAB
  LEFT JOIN TDDLGC L ON L.NUINSTORIG = I.NUINSTANCIA
                    AND L.NUCAMPOORIG = C.NUCAMPO
                    AND L.NUINSTDEST = (SELECT MIN(X.NUINSTDEST)
                                          FROM TDDLGC X
                                         INNER JOIN TDDLIG G ON G.NUINSTORIG = X.NUINSTORIG AND G.NUINSTDEST = X.NUINSTDEST
                                         WHERE X.NUINSTORIG = I.NUINSTANCIA
                                           AND X.NUCAMPOORIG = C.NUCAMPO
                                           AND G.TIPLIGACAO = 'U')
  LEFT JOIN TDDINS D ON D.NUINSTANCIA = L.NUINSTDEST
  LEFT JOIN TDDCAM CD ON CD.NUCAMPO = L.NUCAMPODEST
 WHERE I.NOMEINSTANCIA = ?
   AND INSTR(',' || REPLACE(NVL(?, C.NOMECAMPO), ' ', '') || ',', ',' || C.NOMECAMPO || ',') > 0
 ORDER BY C.ORDEM, C.NUCAMPO
