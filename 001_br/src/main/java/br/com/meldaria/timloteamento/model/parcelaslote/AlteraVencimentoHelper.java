/*
 * Changes the due date of one revenue installment and, for allowed origins, runs a correction
 * against the new date before saving it. The constructor strips the time from the new date and
 * builds a CorretorParcelaNormalHelper from it and the renegotiation base date. alterar loads the
 * record into the finVO field, validates it and calls the two private steps, which both work on
 * that field. The private steps are therefore valid only after alterar has loaded a record.
 */
package br.com.meldaria.timloteamento.model.parcelaslote;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class AlteraVencimentoHelper {
	
	private EntityFacadeW dwf = EntityFacadeW.newDWF();
	private Timestamp dtVencNovo;

	private WrapperVO finVO;

	private CorretorParcelaNormalHelper corretor;

	public AlteraVencimentoHelper(Timestamp dtBaseReneg, Timestamp dtVencNovo) throws Exception {
		// The parameter is reassigned too, so the corrector also receives the date without time.
		this.dtVencNovo = dtVencNovo = TimeUtils.clearTime(dtVencNovo);
		corretor = new CorretorParcelaNormalHelper(dtBaseReneg, dtVencNovo);
	}
	
	private void corrigirAtrasoSemDtl() throws Exception {
		corretor.corrigir(finVO, dtVencNovo);
		finVO.persist();
	}
	
	private void salvarDtVencNovo() throws Exception {
		finVO.setProperty("DTVENC", dtVencNovo);
		finVO.persist();

	}

	public void alterar(BigDecimal nuFin) throws Exception {
		finVO = dwf.findEntityByPrimaryKey("Financeiro", nuFin);
		finVO.setProperty("DTVENC", dtVencNovo);
		
		String timOrigem = StringUtils.getNullAsEmpty(finVO.asString("TIMORIGEM"));
		
		// The checks run in order: the entry must have RECDESP equal to 1, must not be settled,
		// and its TIMORIGEM must occur in the allowed list.
		if(BigDecimal.ONE.compareTo(finVO.asBigDecimal("RECDESP")) != 0) {
			// Só é possível alterar o vencimento de parcelas de receita.
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00986", new MGEModelException("N\u00e3o \u00e9 permitido alterar o vencimento de parcelas que n\u00e3o sejam de receita."));
		}else if(finVO.asTimestamp("DHBAIXA") != null) {
			// Não é possível alterar o vencimento de parcelas baixadas.
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00987", new MGEModelException("N\u00e3o \u00e9 permitido alterar o vencimento de parcelas baixadas."));
		}else if("MF,JU,OU,CM".indexOf(timOrigem) > -1) {
			// The finally block resets the recalculation flag even when the correction fails, so
			// later work in the session does not inherit it.
			try {
				//Ativa a propriedade de recálculo de juros/multa durante a correção
				JapeSession.putProperty("br.com.meldaria.mgefin.model.services.recalculo.juros.multa", Boolean.TRUE);
				
				// The correction is persisted first, then DTVENC is set again and persisted so
				// that the new date is what remains saved.
				corrigirAtrasoSemDtl();
				salvarDtVencNovo();
				
			} finally {
				//Desativa a propriedade de recálculo de juros/multa
				JapeSession.putProperty("br.com.meldaria.mgefin.model.services.recalculo.juros.multa", Boolean.FALSE);		
			}
		} else {
			// Origem da parcela não permitida para esta rotina.
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00988", new MGEModelException("N\u00e3o \u00e9 permitido utilizar esta rotina para esta parcela."));
		}
		
	}
	
	
}
