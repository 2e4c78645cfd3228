/*
 * Before insert, gives FACPROSPECT the next number from a counter shared by the whole JVM when no
 * value was sent.
 */
package br.com.meldaria.timimob.model.crudlisteners;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.timimob.model.utils.nativesql.Query;

import java.math.BigDecimal;

public class TimFACCRUDListener extends CRUDServiceListenerAdapter {
    /**
     * Static, so it keeps the last number handed out across instances; it starts null.
     */
    private static BigDecimal seqTIMPPR = null;

    public TimFACCRUDListener() {}

    @Override
    public void beforeInsert(DynamicVO vo) throws Exception {
        if (vo.getProperty("FACPROSPECT") == null) {
            vo.setProperty("FACPROSPECT", nextValSeqTIMPPR());
        }
    }

    /**
     * Synchronized so concurrent inserts in one JVM never get the same number. The base is the
     * larger of MAX(PPRCODIGO) and the last issued value, plus one. Example: table max 10 and
     * counter 12 gives 13; table max 20 gives 21.
     */
    public static synchronized BigDecimal nextValSeqTIMPPR() throws Exception {
        // Usa o MAX(PPRCODIGO) atual como base
        BigDecimal result = Query.findBigDecimal("SELECT MAX(PPRCODIGO) PPRCODIGO FROM TIMPPR");
        if (result == null)
            result = BigDecimal.ZERO;

        if (seqTIMPPR == null || result.compareTo(seqTIMPPR) > 0) {
            seqTIMPPR = result;
        }

        // Incrementa o contador
        seqTIMPPR = seqTIMPPR.add(BigDecimal.ONE);

        return seqTIMPPR;
    }
}
