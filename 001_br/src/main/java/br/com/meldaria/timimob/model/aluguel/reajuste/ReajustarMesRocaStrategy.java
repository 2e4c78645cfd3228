/*
 * Selects leases for an adjustment by month. A static query lists the months that have adjustments
 * to make, and an instance bound to one month runs a second query that returns the LOCCODIGO codes
 * due then. Both SQL texts are loaded as resources beside the class and run through Query, with a
 * ResultSetVisitor collecting one column.
 */
package br.com.meldaria.timimob.model.aluguel.reajuste;

import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;
import br.com.meldaria.timimob.model.utils.nativesql.SqlUtil;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

/* Estratégia de reajuste que busca os contratos
 * de aluguel a reajustar no mês informado.
 * */
public class ReajustarMesRocaStrategy implements IReajusteStrategy {
    static Collection<Timestamp> getMesesFazerReajuste() throws Exception{
        String sql = SqlUtil.loadSql(ReajustarMesRocaStrategy.class, 
            "roca_busca_meses_reajustar.sql");
        ResultSetVisitor rset = new ResultSetVisitor();
        Query query = new Query(sql, rset);
        query.execute();
        return rset.getList("MES");
    }
    
    /**
     * Only parameter of the contract query, fixed at construction.
     */
    private Timestamp mesReajustar;
    
    public ReajustarMesRocaStrategy(Timestamp mesReajustar) {
        this.mesReajustar = mesReajustar;
    }
    
    @Override
    public Collection<BigDecimal> buscarContratosReajustar() throws Exception {
        String sql = SqlUtil.loadSql(ReajustarMesRocaStrategy.class, 
            "roca_busca_contratos_reajustar.sql");
        
        ResultSetVisitor rset = new ResultSetVisitor();
        
        Query q = new Query(sql, mesReajustar, rset);
        q.execute();
        
        return rset.getList("LOCCODIGO");
    }
}
