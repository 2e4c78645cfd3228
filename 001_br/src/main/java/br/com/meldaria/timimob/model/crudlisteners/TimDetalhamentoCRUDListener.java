/*
 * Before a detail line is inserted or updated, fills in a prorated rent. Only lines of rent
 * history type are touched, and only when DTLVALOR is empty, zero or negative. The value starts as
 * the last negotiated rent of the linked installment, and DetalhamentoHelper then prorates it and
 * builds the period complement.
 */
package br.com.meldaria.timimob.model.crudlisteners;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.timimob.model.aluguel.DetalhamentoHelper;
import br.com.meldaria.timimob.model.utils.metadata.MetaUtil;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class TimDetalhamentoCRUDListener extends CRUDServiceListenerAdapter {

    @Override
    public void beforeInsert(DynamicVO vo) throws Exception {
        calcularProporcional(vo, true);
    }

    @Override
    public void beforeUpdate(DynamicVO vo) throws Exception {
        calcularProporcional(vo, false);
    }
    
    private void calcularProporcional(final DynamicVO vo, boolean isInserting) throws Exception{
        if( !DetalhamentoHelper.ehTipoHistAluguel(vo))
            return;
        
        BigDecimal valor = vo.asBigDecimalOrZero("DTLVALOR");

        // Zero or negative (null reads as zero) triggers the calculation. Example: 0 is
        // recalculated, while 1200 typed by the user is kept.
        if (BigDecimal.ZERO.compareTo(valor) >= 0) {
                Timestamp dtInicio = vo.asTimestamp("DTLDTINIC");
                Timestamp dtFinal = vo.asTimestamp("DTLDTFIM");
                // Both period dates are needed; otherwise TIM_E01036 names their field labels.
                if (dtInicio == null || dtFinal == null){
                    throw (MGEModelException) SKError.registry(
                            TSLevel.ERROR,
                            "TIM_E01036",
                            new MGEModelException("Os campos "+ MetaUtil.listFields("TimDetalhamento",new String[] {"DTLDTINIC","DTLDTFIM"}) + " são obrigatórios para o cálculo automático do valor proporcional."));                  
                }
                vo.setProperty("DTLVALOR", buscarUltimoAluguelNegociado(vo.asBigDecimal("DTLPARCELA")));
                vo.setProperty("DTLVALOR", DetalhamentoHelper.calculoProporcional(vo));
                // Computed after the value so it sees the finished record.
                vo.setProperty("DTLCOMPLEMENTO",DetalhamentoHelper.getComplementoPeriodo(vo));

        }
    }
    
    private void retirarEspacoComplemento(DynamicVO detalhamentoVO){
        String complemento = StringUtils.getNullAsEmpty(detalhamentoVO.asString("DTLCOMPLEMENTO")).trim();
        if(complemento.isEmpty()){
            complemento = null;
        }

        detalhamentoVO.setProperty("DTLCOMPLEMENTO", complemento);
    }
    
    /**
     * Takes the TGFFIN row with NUFIN equal to the installment and returns LCRVALORALUGUEL of the
     * TIMLCR row for the same contract and negotiation counter. Only the first returned row is
     * used.
     */
    private BigDecimal buscarUltimoAluguelNegociado(BigDecimal fin) throws Exception{
        final StringBuilder sql = new StringBuilder();       
        sql.append(" SELECT LCRVALORALUGUEL  ");
        sql.append(" FROM TIMLCR LCR  ");
        sql.append(" WHERE EXISTS ( ");
        sql.append(" \tSELECT NULL ");
        sql.append("     FROM TGFFIN FIN  ");
        sql.append("     WHERE NUFIN = ? ");
        sql.append("     AND TIMCONTRATOLOC = LCR.LCRCONTRATO  ");
        sql.append("     AND TIMNEGOCIACAO = LCR.LCRCONTADOR ");
        sql.append(" ) ");

        return (BigDecimal) Query.execute(sql.toString(), fin).getFirstValue("LCRVALORALUGUEL");
    }
}
