/*
 * Swaps the administration contract linked to a rental contract (TimLocacao). trocarContratoAdm
 * raises a JapeSession flag and loads the rental record. It runs two checks that throw on pending
 * items, then deletes the contract's open financial entries. It then closes the old administration
 * contract, activates the new one and saves the new LOCCONTRATOADM. Every lookup and save goes
 * through the shared facade field; only the bulk removal uses its own EntityFacadeW.
 * baixarContratoAdm and ativarContratoAdm are public and stamp the current time, so they can also
 * be called on their own.
 */
package br.com.meldaria.timimob.model.contrato;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

public class ContratoLocacaoHelper {

	/**
	 * Created once per helper instance and reused by every method here except alterarNegociacao.
	 */
	private EntityFacade dwf = EntityFacadeFactoryW.newEntityFacade();
	
	public void trocarContratoAdm(BigDecimal locCodigo, BigDecimal contratoAdmNovo) throws Exception{
		try {
			// The flag is true for the whole swap so code reading this session property sees it.
			// The finally resets it to false even when a check throws.
			JapeSession.putProperty(ContratoAdmHelper.TROCANDO_CONTRATO_ADM_DO_CONTRATO_DE_LOC, true);
			
			PersistentLocalEntity contratoLocPLE = dwf.findEntityByPrimaryKey("TimLocacao", locCodigo);
			DynamicVO contratoLocVO = (DynamicVO) contratoLocPLE.getValueObject();
			
			// The checks run before alterarNegociacao, which deletes financial rows, so a failed
			// check aborts before anything is removed. All three calls use LOCCODIGO from the
			// loaded record.
			validarNegociacaoComRepasse(contratoLocVO.asBigDecimal("LOCCODIGO"));	
			validarNegociacaoAtiva(contratoLocVO.asBigDecimal("LOCCODIGO"));
			alterarNegociacao(contratoLocVO.asBigDecimal("LOCCODIGO"));
			
			
			BigDecimal contratoAdmAtual = contratoLocVO.asBigDecimal("LOCCONTRATOADM");	
			baixarContratoAdm(contratoAdmAtual);		
			ativarContratoAdm(contratoAdmNovo);
			
			//atualiza o contrato adm do contrato de locação com o novo
			contratoLocVO.setProperty("LOCCONTRATOADM", contratoAdmNovo);
			contratoLocPLE.setValueObject((EntityVO) contratoLocVO);
		}finally{
			JapeSession.putProperty(ContratoAdmHelper.TROCANDO_CONTRATO_ADM_DO_CONTRATO_DE_LOC, false);
		}
	}
	
	/**
	 * Sets ADMDATADESOCUPADO to now and moves the stage. ADMVENDA and ADMLOCACAO count as true
	 * only when equal to "S", so null counts as false.
	 */
	public void baixarContratoAdm(BigDecimal admNuContrato) throws Exception{
		//atualiza o contrato adm atual
		PersistentLocalEntity contratoAdmAtualPLE = dwf.findEntityByPrimaryKey("TimContratoAdm", admNuContrato);
		DynamicVO contratoAdmAtualVO = (DynamicVO) contratoAdmAtualPLE.getValueObject();
		
		//atualiza data de desocupado
		Timestamp currentDate = new Timestamp(System.currentTimeMillis());
		contratoAdmAtualVO.setProperty("ADMDATADESOCUPADO", currentDate);
		
		//Atualiza estagio  contrato adm
		boolean admVenda = "S".equals(contratoAdmAtualVO.asString("ADMVENDA"));
		boolean admLocacao = "S".equals(contratoAdmAtualVO.asString("ADMLOCACAO"));
		
		// Both flags "S" gives stage V, and only ADMLOCACAO "S" gives B. Any other mix, for
		// example ADMLOCACAO "N", leaves ADMESTAGIO unchanged while still stamping the date.
		if (admVenda && admLocacao) {
			contratoAdmAtualVO.setProperty("ADMESTAGIO", "V");
		}else if (!admVenda && admLocacao) {
			contratoAdmAtualVO.setProperty("ADMESTAGIO", "B");
		}
		
		contratoAdmAtualPLE.setValueObject((EntityVO) contratoAdmAtualVO);
	}
	
	/**
	 * Sets ADMDATALIBERACAO to now and stage A whatever the current stage is.
	 */
	public void ativarContratoAdm(BigDecimal admNuContrato) throws Exception{
		//ativar novo contrato adm
		PersistentLocalEntity contratoAdmAtualPLE = dwf.findEntityByPrimaryKey("TimContratoAdm", admNuContrato);
		DynamicVO contratoAdmAtualVO = (DynamicVO) contratoAdmAtualPLE.getValueObject();
		
		//atualiza data de liberação e estágio
		Timestamp currentDate = new Timestamp(System.currentTimeMillis());
		contratoAdmAtualVO.setProperty("ADMDATALIBERACAO",  currentDate);
		contratoAdmAtualVO.setProperty("ADMESTAGIO",  "A");
		
		contratoAdmAtualPLE.setValueObject((EntityVO) contratoAdmAtualVO);
	}
	
	/**
	 * Counts open (DHBAIXA null) entries of the contract with RECDESP not 0 and TIMPARCELA below
	 * 900 whose installment number occurs more than once under the same filters. Example:
	 * installment 3 has two such rows, one still open, so the count is 1 and TIM_E01185 is thrown.
	 */
	private void validarNegociacaoComRepasse(BigDecimal locContrato) throws Exception{
		StringBuilder sql = new StringBuilder();
		
		sql.append(" SELECT COUNT(1) FROM TGFFIN ");
		sql.append(" WHERE TIMPARCELA IN ");
		sql.append(" (SELECT TIMPARCELA FROM TGFFIN ");         
		sql.append(" WHERE TIMCONTRATOLOC = ? ");              
		sql.append(" AND RECDESP <> 0 "); 
		sql.append(" AND TIMPARCELA < 900 ");
		sql.append(" GROUP BY TIMPARCELA HAVING Count(1) > 1) ");    
		sql.append(" AND TIMCONTRATOLOC = ? ");
		sql.append(" AND RECDESP <> 0 ");
		sql.append(" AND TIMPARCELA < 900 ");
		sql.append(" AND DHBAIXA IS NULL ");                            

		// The contract code is passed twice because the SQL has two placeholders: first the
		// subquery's, then the outer one.
		BigDecimal validarNegociacaoRepasse = Query.findBigDecimal(sql.toString(), new Object[]{locContrato,locContrato});                                                               
		
		// A null result is treated like a count of zero.
		if (validarNegociacaoRepasse != null && validarNegociacaoRepasse.compareTo(BigDecimal.ZERO) > 0) {
			throw (MGEModelException) SKError.registry(
					TSLevel.ERROR,
					"TIM_E01185",
					new MGEModelException("Existe parcela com repasse gerado sem estar baixada no financeiro ou o repasse gerado não está com a baixa, para trocar de contrato de 'Adm' é necessário que todas as pendências do contrato atual estejam quitadas."));
		}
	}
	
	/**
	 * Any TIMLCR negotiation of this contract whose stage is not RE blocks the swap with
	 * TIM_E01186.
	 */
	private void validarNegociacaoAtiva(BigDecimal locContrato) throws Exception{
		StringBuilder sql = new StringBuilder();

		sql.append(" SELECT COUNT(1) FROM TIMLCR ");          
		sql.append(" WHERE LCRCONTRATO = ? ");      
		sql.append(" AND LCRESTAGIO <> 'RE' ");
		
		BigDecimal validarNegociacaoAtivaparaAl = Query.findBigDecimal(sql.toString(), new Object[]{locContrato});
		
		if (validarNegociacaoAtivaparaAl != null && validarNegociacaoAtivaparaAl.compareTo(BigDecimal.ZERO) > 0) {
			throw (MGEModelException) SKError.registry(
					TSLevel.ERROR,
					"TIM_E01186",
					new MGEModelException("Não é possível alterar Contrato de 'Adm' com Negociação no contrato com o estágio diferente de 'Renegociado', para alterar as negociações devem estar com o estágio 'Renegociado'."));
		}
	}
	
	/**
	 * Rejects the contract when any open financial entry with RECDESP not 0 has NURENEG not 0. The
	 * error is registered without a code.
	 */
	private void validarFinReneg(BigDecimal locContrato) throws Exception{
		FinderWrapper finder = new FinderWrapper("Financeiro", "this.DHBAIXA IS NULL AND this.RECDESP <> 0 AND this.NURENEG <> 0 AND this.TIMCONTRATOLOC = ?");
        finder.setFinderArguments(new Object[] { locContrato });
        Collection<DynamicVO> finRenegColl = dwf.findByDynamicFinderAsVO(finder);
        
        if (!finRenegColl.isEmpty()) {
			throw (MGEModelException) SKError.registry(
					TSLevel.ERROR,
					null,
					new MGEModelException("Não é possível remover financeiros com renegociação."));
        }
	}
	
	/**
	 * Fails with TIM_E01187 unless the timreajuvar parameter is on. It then deletes every open
	 * financial entry of the contract with RECDESP not 0.
	 */
	private void alterarNegociacao(BigDecimal locContrato) throws Exception{
        
        if( !MGEParameters.requiredAsBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timreajuvar"))
            throw (MGEModelException) SKError.registry(
                    TSLevel.ERROR,
                    "TIM_E01187",
                    new MGEModelException("E necessario ligar o parametro 'timreajuvar', para que a data de Término de vigência seja corrigida após a alteração"));
        
        // Runs before the removal so that open renegotiated entries block the delete instead of
        // being removed.
        validarFinReneg(locContrato);
        
        // This local facade shadows the field; it is the one that offers removeByCriteria.
        EntityFacadeW dwf = EntityFacadeW.newDWF();
		
		dwf.removeByCriteria("Financeiro",
                "this.DHBAIXA IS NULL AND this.RECDESP <> 0 AND this.TIMCONTRATOLOC = ?", new Object[]{locContrato} );
		
	}
}
