/*
 * Runs DetalhamentoHelper.calculoProporcional from main on a detail VO with start and end dates
 * inside one month and value 100, then prints the result with no assertion.
 */
package br.com.meldaria.timimob.model.aluguel;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOPojo;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;

public class DetalhamentoHelperTest {

    public static void main(String[] args) throws Exception {
        DynamicVO dtlVO = new DynamicVOPojo();
        dtlVO.setProperty("DTLDTINIC", TimeUtils.buildTimestamp("01/04/2019"));
        dtlVO.setProperty("DTLDTFIM", TimeUtils.buildTimestamp("20/04/2019"));
        dtlVO.setProperty("DTLVALOR", BigDecimal.valueOf(100L));
        BigDecimal valor = DetalhamentoHelper.calculoProporcional(dtlVO);
        System.out.println(valor);
    }
}
