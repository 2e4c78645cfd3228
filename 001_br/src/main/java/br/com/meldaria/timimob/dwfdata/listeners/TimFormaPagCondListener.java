/*
 * Normalizes and validates a payment-condition record before it is saved, through the insert and
 * update persistence hooks. Both hooks call insertORupdate, which first moves the reference date
 * to the start of its month and then checks the record. A "V" type must have no fixed value, an
 * "F" type must have one, and no closing item may already use the same contract and month. Any
 * failure is registered as an error and thrown, which stops the save.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;
import java.util.Collection;

public class TimFormaPagCondListener extends PersistenceEventAdapter {

	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		insertORupdate(event);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		insertORupdate(event);		
		// Runs only after the checks pass, because a thrown error skips it.
		event.getModifingFields().setReavaliate(true);
	}
	
	public void insertORupdate(PersistenceEvent event) throws Exception{
		DynamicVO newVO = (DynamicVO) event.getVo();
		// Truncation must come before validacoes, because the closing lookup compares against the
		// truncated date. For example, a date on the 17th becomes the 1st of that month.
		truncMesReferencia(newVO);
		validacoes(newVO);
	}
	
	public void truncMesReferencia(DynamicVO newVO){
		// A null reference date fails here with a NullPointerException at getTime.
		Timestamp dtReferencia = newVO.asTimestamp("FPCREFERENCIA");
		newVO.setProperty("FPCREFERENCIA", new Timestamp(TimeUtils.getMonthStart(dtReferencia.getTime())));
	}
	
	public void validacoes(DynamicVO newVO) throws Exception{
		if("V".equals(newVO.asString("FPCTIPO")) && newVO.asBigDecimal("FPCVLRFIXO") != null){
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01144", new MGEModelException("Condomínios do Tipo \"Variável\" não poder possuir valor definido."));
		}else if("F".equals(newVO.asString("FPCTIPO")) && newVO.asBigDecimal("FPCVLRFIXO") == null){
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01145", new MGEModelException("Condomínios do Tipo \"Fixo\" devem possuir valor definido."));
		}
		
		FinderWrapper finder = new FinderWrapper("TimFechamentoItens", "FEICONTRATOLOC  = ? AND FEIREFFORMAPGTO = ? ", new Object [] { newVO.asBigDecimal("FPCCONTRATOLOC"), newVO.asTimestamp("FPCREFERENCIA") });
		Collection<EntityVO> itensFechamentoColl = EntityFacadeFactoryW.newEntityFacade().findByDynamicFinderAsVO(finder);
		if(!itensFechamentoColl.isEmpty()){
			// When several closing items match, only the first one's closing number is reported.
			DynamicVO fechamentoItemVO = (DynamicVO) itensFechamentoColl.iterator().next();
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01146", new MGEModelException("Esta forma de pagamento está vinculada ao Fechamento (" + fechamentoItemVO.asBigDecimal("FEIFECHAMENTO") + "), por isso não pode ser alterada"));
		}
	}


}
