package br.com.meldaria.timloteamento.model.bo;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.ModifingFieldsTrigger;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Business rules for a rescission record. Every method reads and writes fields on the wrapped vo
 * in place, and nothing here persists it.
 */
public class RescisaoBO {
	private DynamicVO vo;

	public RescisaoBO(DynamicVO vo) {
		this.vo = vo;
	}
	


	public void calcPercVlrDescontado() {
		// The base is amount paid plus adjustment. Unlike calcValorTotal, it leaves out the
		// improvements value.
		BigDecimal vlrBase = vo.asBigDecimalOrZero("DLVVALORPAGO").add(vo.asBigDecimalOrZero("DLVVALORATUALIZACAO"));
		
		// When the base is zero or negative, the percentage is left unchanged, so the division
		// never runs with a zero divisor.
		if (vlrBase.compareTo(BigDecimal.ZERO) > 0){
			BigDecimal vlrDescontado = vo.asBigDecimalOrZero("DLVVALORDESCONTADO");
			// Worked number: 150 discounted on a base of 1000 gives 0.15 * 100 = 15.00 percent.
			BigDecimal vlrPercDescontado = BigDecimalUtil.divide(vlrDescontado, vlrBase, 64).multiply(new BigDecimal("100"));
			vo.setProperty("DLVVLRPERCDESCONTADO", BigDecimalUtil.getRounded(vlrPercDescontado, 2));
			
		}
	}

	public void ajustarQtdParcelas() {
		//Se o campo estiver marcado, a quantidade de parcelas deverá ser ajustada para 1
		if("S".equals(vo.asString("DLVAPROVEITHASALDO"))) {
			// The value is only forced when the flag is "S". Unmarking the flag does not restore
			// the previous count.
			vo.setProperty("DLVQTDPARCELAS", BigDecimal.ONE);
		}
	}
	/**
	 * Somar os valores pagos e deduzir descontos, custos e taxas
	 * @throws Exception 
	 */
	public void calcValorTotal() throws Exception {
		BigDecimal valorTotal = BigDecimal.ZERO;
		valorTotal = vo.asBigDecimalOrZero("DLVVALORPAGO").add(vo.asBigDecimalOrZero("DLVVALORATUALIZACAO")).add(vo.asBigDecimalOrZero("DLVVALORBENFEITORIA")); 
		valorTotal = valorTotal.subtract(vo.asBigDecimalOrZero("DLVVALORDESCONTADO")).subtract(vo.asBigDecimalOrZero("DLVVALORIMPOSTOS"));
		valorTotal = valorTotal.subtract(vo.asBigDecimalOrZero("DLVVALORCJUSTICA")).subtract(vo.asBigDecimalOrZero("DLVVALORCEDITAL")).subtract(vo.asBigDecimalOrZero("DLVVALORCEXTRA"));
		valorTotal = valorTotal.subtract(vo.asBigDecimalOrZero("DLVVALORHONORARIOS")).subtract(vo.asBigDecimalOrZero("DLVVALOROUTROS"));
		valorTotal = valorTotal.subtract(vo.asBigDecimalOrZero("DLVVALORAGUA")).subtract(vo.asBigDecimalOrZero("DLVVALORENERGIA")).subtract(vo.asBigDecimalOrZero("DLVTXRECISAO"));

		//Se flag DLVAPLICARFRUICAO estiver marcado
		if("S".equals(vo.asString("DLVAPLICARFRUICAO"))) {
			// The fruition fee and the administrative rescission fee are deducted only when the
			// flag is "S". Otherwise they are ignored even if filled in.
			valorTotal = valorTotal.subtract(vo.asBigDecimalOrZero("DLVVLRTXFRUICAO")).subtract(vo.asBigDecimalOrZero("DLVTXADMRESCISAO"));								
		}
		vo.setProperty("DLVVALORTOTAL", BigDecimalUtil.getRounded(valorTotal, 2));
	}

	/**Calcular o valor de cada parcela, arredondado em centavos e acrescido de um centavo por vez
	 * 	até que a soma das parcelas cubra o valor total.
	 */
	public void calcValorParcela() {
		BigDecimal valorTotal = vo.asBigDecimalOrZero("DLVVALORTOTAL");
		BigDecimal qtdParc = vo.asBigDecimalOrZero("DLVQTDPARCELAS");
		// A count below one, including zero from an empty field, becomes 1 and is written back.
		// This keeps the division below from ever dividing by zero.
		if (qtdParc.compareTo(BigDecimal.ONE) < 0) {
			qtdParc = BigDecimal.ONE;
			vo.setProperty("DLVQTDPARCELAS",qtdParc);
		}
		
		
		BigDecimal vlrParc = BigDecimalUtil.divide(valorTotal, qtdParc, 64);
		vlrParc = BigDecimalUtil.getRounded(vlrParc, 2);
		int count = 0;
		// Rounding can leave count * instalment below the total, so one cent is added until it
		// covers it. Example: 100.00 over 3 rounded to 33.33 gives 99.99, so it becomes 33.34
		// (100.02). After 10000 steps the loop stops even if still short.
		while (vlrParc.multiply(qtdParc).compareTo(valorTotal) < 0 ){
			if (count++ >= 10000) {
				break;
			}
			vlrParc = vlrParc.add(new BigDecimal("0.01"));
			vlrParc = BigDecimalUtil.getRounded(vlrParc, 2);
		}
		vo.setProperty("DLVLRPARCELA", BigDecimalUtil.getRounded(vlrParc, 2));
	}

	/**
	 * Definir a data de recisão como hoje por padrão e o estágio como "CA"
	 *
	 */
	public void definirDefaults() {
		//Data da rescisão por default na data atual
		Timestamp dtRecisao = vo.asTimestamp("DLVDATA");
		if (dtRecisao == null) {
			vo.setProperty("DLVDATA", TimeUtils.getNow());
		}
		// The stage is reset to "CA" on every call, whatever it was before.
		vo.setProperty("DLVESTAGIO", "CA");//Criação
		if (vo.asInt("DLVQTDPARCELAS") == 0){
			vo.setProperty("DLVQTDPARCELAS", BigDecimal.ONE);
		}
	}

	public void permiteAlterar(ModifingFieldsTrigger modFields) throws Exception {
		//Quando a rescisão já foi efetivada não é permitido alterar
		if ("EF".equals(vo.asString("DLVESTAGIO")) && !modFields.isModifing("DLVESTAGIO")) {
			//Se já foi gerado as parcelas definitivas não possibilitar nenhuma alteração
			if ("S".equals(vo.asString("DLVGEROUPARCS")) && !modFields.isModifing("DLVGEROUPARCS")) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01235", new MGEModelException("Não é permitida nenhuma alteração depois de terem sido geradas as parcelas definitivas."));
			}
			
			// This comma-separated list feeds both the modification check and the field labels in
			// the message.
			String fields = "DLVVALORTOTAL,DLVTIPORESCISAO,DLVAPROVEITHASALDO,DLVDATA";
			if(modFields.isModifingAny(fields)) {
				EntityMetadata meta = new EntityMetadata("TimRescisao");
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01236", new MGEModelException("Não é permitido alterar o(s) campo(s) \""+meta.getFieldLabelList(fields, "\",\"")+"\" depois da rescisão já ter sido efetivada"));
			}
		}
		//Quando a rescisão já foi cancelada não é permitido alterar
		if ("CN".equals(vo.asString("DLVESTAGIO")) && !modFields.isModifing("DLVESTAGIO")) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01237", new MGEModelException("Não é permitido alterar uma rescisão cancelada."));
		}
		
	}



	public void definirAplicarFruicao() throws Exception {
		EntityFacadeW dwf = EntityFacadeW.newDWF();
		DynamicVO contratoVO = dwf.findByPK("TimContratoVendaLote", vo.asBigDecimal("DLVCONTRATO"));
		// Copies the sale contract's fruition flag, which calcValorTotal later uses.
		vo.setProperty("DLVAPLICARFRUICAO", contratoVO.asString("LTVAPLICARFRUICAO"));
	}

}
