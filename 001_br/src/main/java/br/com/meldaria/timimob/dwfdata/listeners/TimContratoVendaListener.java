/*
 * Keeps sale contract records consistent before they are saved and after they are deleted. On
 * insert and update it stamps the change time and recomputes the commission percentage, the VGV
 * and the target value from the contract's own amounts. It also syncs the linked property's stage
 * to the contract stage through definirEstagioImovel, which can reject the change when the
 * property has an active lease. Stage changes also require buyer percentages summing to 100 and,
 * for stage CO, a finished checklist when a parameter demands it. Deleting a contract returns a
 * property in stage VE or RE to AD.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.bo.ContratoVendaBO;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.PersistenceEventUtils;
import br.com.meldaria.timimob.model.utils.imoveis.ImovelEstagioHelper;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.timimob.model.utils.metadata.MetaUtil;
import br.com.meldaria.timimob.model.utils.nativesql.NativeQuery;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetByIndex;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({ "rawtypes" })
public class TimContratoVendaListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// CLADHALTER is restamped on every insert and update, so it holds the time of the last
		// save.
		vo.setProperty("CLADHALTER", TimeUtils.getNow());
		
		// The property stage is synced before the amounts are computed and before any of the
		// validations below run.
		definirEstagioImovel(vo.asString("CLAESTAGIO"), vo.asBigDecimal("CLAIMOVEL"));	
		calcularComissao(vo);
		calcularVGV(vo);
		calcularVlrMeta(vo);
		// A new contract with no stage skips the buyer-percentage check; on update the check
		// instead runs whenever the stage field changes.
		if (StringUtils.getEmptyAsNull(vo.asString("CLAESTAGIO")) != null) {
			validarPercentuaisDeCompra(vo);
		}
			
		ContratoVendaBO contratoVendaBO = new ContratoVendaBO();
		// Null is passed as the previous stage because an inserted record has none.
		contratoVendaBO.validarEstagio(vo, null);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modFields = event.getModifingFields();
		
		DynamicVO vo = (DynamicVO) event.getVo();
		vo.setProperty("CLADHALTER", TimeUtils.getNow());
		
		// Derived amounts are recomputed on every update, whether or not the fields they read were
		// changed.
		calcularComissao(vo);
		calcularVGV(vo);
		calcularVlrMeta(vo);
		// The property link is fixed after insert: any change to CLAIMOVEL aborts the update with
		// TIM_E01550, after the derived amounts above were already set on the VO.
		if (modFields.isModifing("CLAIMOVEL")) {
			throw SKError.registry(TSLevel.ERROR, "TIM_E01550", new MGEModelException(String.format("Não é permitido alterar o campo %s.",  MetaUtil.label("TimContratoVenda", "CLAIMOVEL"))));
		}
		if (modFields.isModifing("CLAESTAGIO")) {
			definirEstagioImovel(vo.asString("CLAESTAGIO"), vo.asBigDecimal("CLAIMOVEL"));
			validarPercentuaisDeCompra(vo);
		}	
		if (modFields.isModifing("CLAESTAGIO")){
			ContratoVendaBO contratoVendaBO = new ContratoVendaBO();
			// The stage being replaced, taken from ModifingFields, is handed to ContratoVendaBO
			// together with the record.
			contratoVendaBO.validarEstagio(vo, (String)modFields.getOldValue("CLAESTAGIO"));		
			
			String  novoEstagio = (String) modFields.getNewValue("CLAESTAGIO");
			// Only a change into stage CO triggers the checklist requirement.
			if(novoEstagio != null && modFields.getNewValue("CLAESTAGIO").equals("CO")) {
				verificaCheckList(vo);
			}
		}
		event.getModifingFields().setReavaliate(true);
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		// After deletion the VO is rebuilt from the event through PersistenceEventUtils and is
		// read only for its property key.
		DynamicVO vo = PersistenceEventUtils.buildVO(event);
		EntityFacadeW dwf = EntityFacadeW.newDWF();

		WrapperVO imovelVO = dwf.findByPK("TimImovel", vo.asBigDecimal("CLAIMOVEL"));
		// Only a property in stage VE or RE is set back to AD; other stages are left untouched.
		if ("VE-RE".contains(StringUtils.getNullAsEmpty(imovelVO.asString("IMVESTAGIO")))) {
			imovelVO.setProperty("IMVESTAGIO", "AD");
			imovelVO.persist();
		}
	}

	private void verificaCheckList(DynamicVO vo) throws Exception {
		// The checklist rule applies only when the mge.tim parameter timexgchkcttcla is true;
		// otherwise a contract can reach CO without one.
		if (MGEParameters.requiredAsBoolean("mge.tim", "br.com.meldaria.timimob.parametro.timexgchkcttcla")){
			if (vo.asBigDecimal("CLANUCHECKLIST") == null) {
				throw SKError.registry(TSLevel.ERROR, "TIM_E00106", new MGEModelException("O contrato precisa ter um checklist para ser aprovado."));
			}else {
				WrapperVO checklist = EntityFacadeW.newDWF().findEntityByPrimaryKey("TimCheckList", vo.asBigDecimal("CLANUCHECKLIST"));
				if (!checklist.asBoolean("CHKCONCLUIDO")) {
					throw SKError.registry(TSLevel.ERROR, "TIM_E01551", new MGEModelException("É necessário concluir o checklist deste contrato para ativá-lo."));
				}
			}
		}
	}

	// Sums CLCPERCENTUALDACOMPRA over every TimCompradorVenda row of this contract, counting
	// missing values as zero, and requires the total rounded to 2 places to equal 100. For
	// example, 60 and 30 give 90 and raise TIM_E01552, with the sum shown using a comma as decimal
	// separator, while 33.33, 33.33 and 33.34 pass. A contract with no buyers sums to 0 and fails.
	private void validarPercentuaisDeCompra(DynamicVO vendaVO) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();
		FinderWrapper compradoresFinder = new FinderWrapper("TimCompradorVenda", " CLCCONTRATO = ? ", vendaVO.asBigDecimal("CLACODIGO"));
		Collection<DynamicVO> compradoresVOs = dwfFacade.findByDynamicFinderAsVO(compradoresFinder);

		BigDecimal somaPercentuais = BigDecimal.ZERO;
		for (DynamicVO comprador : compradoresVOs) {
			somaPercentuais = somaPercentuais.add(comprador.asBigDecimalOrZero("CLCPERCENTUALDACOMPRA"));
		}

		somaPercentuais = BigDecimalUtil.getRounded(somaPercentuais, 2);
		// compareTo is used rather than equals, so 100 and 100.00 count as equal regardless of
		// scale.
		if (somaPercentuais.compareTo(BigDecimal.valueOf(100)) != 0) {
			EntityMetadata meta = new EntityMetadata("TimContratoVenda");
			throw SKError.registry(TSLevel.ERROR, "TIM_E01552",
					new MGEModelException(new StringBuilder().append("Para definir o campo '")
					.append(meta.getFieldLabel("CLAESTAGIO"))
					.append("' a soma dos percentuais de posse dos proprietários(").append(somaPercentuais.toString().replace(".", ",")).append("%")
					.append(") deve ser 100%. Verifique a aba 'Compradores'").toString()));
		}
	}

	// Maps the contract stage to a target property stage and applies it to TimImovel under
	// transition rules. A stage not in the map, including null, leaves the property untouched. A
	// property without a stage takes the target directly. Otherwise, targets RE and VE first fail
	// if TIMLOC holds a lease for the property with stage EF or JU, and only the listed source
	// stages are then moved. Example: contract CO maps to VE, so a property in DI with no such
	// lease becomes VE.
	private void definirEstagioImovel(String estagioContrato, BigDecimal imvcodigo) throws Exception, PersistenceException {
		// estágio do contrato -> estágio do imóvel
		Map<String, String> deContratoParaImovel = new HashMap<>();
		deContratoParaImovel.put("PR", "RE");
		deContratoParaImovel.put("CO", "VE");
		deContratoParaImovel.put("ES", "VE");
		deContratoParaImovel.put("FI", "VE");
		deContratoParaImovel.put("FZ", "VE");
		deContratoParaImovel.put("HA", "VE");
		deContratoParaImovel.put("RE", "VE");
		deContratoParaImovel.put("CA", "AD");
		
		String novoEstagioImovel = deContratoParaImovel.get(estagioContrato);
		if (novoEstagioImovel != null) {
			EntityFacadeW dwf = EntityFacadeW.newDWF();		
			WrapperVO imovelVO = dwf.findByPK("TimImovel", imvcodigo);
	
			// Empty and null both count as no stage, and that path skips the lease check and the
			// transition rules.
			String estagioImovel = StringUtils.getEmptyAsNull(imovelVO.asString("IMVESTAGIO")); 
			if (estagioImovel == null) {
				imovelVO.setProperty("IMVESTAGIO", novoEstagioImovel);
				imovelVO.persist();
			} else {
				
				// Only targets RE and VE run the lease check; AD does not.
				if("RE-VE".contains(novoEstagioImovel)) {
					StringBuilder sql = new StringBuilder();
					sql.append(" SELECT LOCCODIGO ");
					sql.append(" FROM TIMLOC ");
					sql.append(" WHERE LOCIMOVEL = :IMOVEL ");
					sql.append(" AND LOCESTAGIO IN ('EF','JU') ");
					
					Map<String, Object> params = new HashMap<>();
					params.put("IMOVEL", imvcodigo);
					
					ResultSetByIndex rset = NativeQuery.execute(sql.toString(), params);
					// The message names the first matching LOCCODIGO even when several leases
					// match.
					if (rset.getRows().size() > 0) {
						String msg = "Não é possível vender o imóvel de Nº %s ele possui o contrato de locação de Nº %s vinculado e ativo.";
						msg = String.format(msg, imvcodigo, rset.getFirstValue(0));
						throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00109", new MGEModelException(msg));
					}
				}
				
				try {
					// The session flag is TRUE only while the property is being changed; the
					// finally block sets it back to FALSE even when a step throws.
					JapeSession.putProperty("br.com.meldaria.timimob.model.pilha.estagio.modificando", Boolean.TRUE);
					// RE is allowed only from DI, CP or LV, and the current stage is recorded with
					// ImovelEstagioHelper.adicionarEstagio before it is replaced.
					if ("RE".equals(novoEstagioImovel) && "DI-CP-LV".contains(estagioImovel)) {
						ImovelEstagioHelper.adicionarEstagio(imvcodigo, estagioImovel);
						imovelVO.setProperty("IMVESTAGIO", novoEstagioImovel);
						imovelVO.persist();
					} else if ("VE".equals(novoEstagioImovel) && "DI-CP-LV-RE".contains(estagioImovel)) {
						imovelVO.setProperty("IMVESTAGIO", novoEstagioImovel);
						imovelVO.persist();				
					} else if ("AD".equals(novoEstagioImovel) && "VE-RE-CP".contains(estagioImovel)) {
						ImovelEstagioHelper.removerEstagio(imvcodigo, "RE"); // remove APENAS o RE
						imovelVO.setProperty("IMVESTAGIO", novoEstagioImovel);
						imovelVO.persist();
					}
				} finally {
					JapeSession.putProperty("br.com.meldaria.timimob.model.pilha.estagio.modificando", Boolean.FALSE);
				}
			}
		}
	}
	
	// Sets CLACOMISSAO to the commission value as a percentage of CLAVALORTOTAL, rounded to 2
	// places. Example: 10000 over 200000 gives 0.05, and times 100 gives 5.00.
	private void calcularComissao(DynamicVO vendaVO) throws Exception {
        BigDecimal vlrTotal = vendaVO.asBigDecimalOrZero("CLAVALORTOTAL");
        BigDecimal vlrComissao = vendaVO.asBigDecimalOrZero("CLACOMISSAOVALOR");

        // A total of zero or below skips the division and leaves CLACOMISSAO as it was.
        if (BigDecimal.ZERO.compareTo(vlrTotal) < 0) {
        	//vlrComissao * 100 / vlrTotal
            BigDecimal percComissao = BigDecimalUtil.divide(vlrComissao, vlrTotal, 64).multiply(BigDecimal.valueOf(100));
            vendaVO.setProperty("CLACOMISSAO", BigDecimalUtil.getRounded(percComissao, 2));
        }
    }

	
	
	// Derives CLAVGV from the sale commission and the admin contract's commission percentage, and
	// only when CLACONTRATOADM is set and CLACOMISSAOVALOR is positive. Example: ADMDFCOMISSAO 6
	// becomes 0.06, and a commission of 12000 divided by 0.06 gives 200000.00.
	private void calcularVGV(DynamicVO vendaVO) throws Exception {
		BigDecimal nuContratoAdm = vendaVO.asBigDecimal("CLACONTRATOADM");
		if (nuContratoAdm != null) {
	        BigDecimal comissaoValorVenda = vendaVO.asBigDecimalOrZero("CLACOMISSAOVALOR");
	        
	        if (comissaoValorVenda.compareTo(BigDecimal.ZERO) > 0) {
	    		EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();
				DynamicVO admVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TimContratoAdm", nuContratoAdm);
				BigDecimal comissaoAdm = admVO.asBigDecimalOrZero("ADMDFCOMISSAO");
				
	            // A zero or missing admin commission is rejected with TIM_E01553, which also keeps
	            // the later divisor non-zero.
	            if (comissaoAdm.compareTo(BigDecimal.ZERO) <= 0) {
		    		EntityMetadata metaContratoAdm = new EntityMetadata("TimContratoAdm");
		            throw SKError.registry(TSLevel.ERROR, "TIM_E01553", new MGEModelException("O campo \"" + metaContratoAdm.getFieldLabel("ADMDFCOMISSAO") + "\" não foi informado no contrato de administração."));
	            }
	            
	            // comissao / 100
	            comissaoAdm = BigDecimalUtil.divide(comissaoAdm, BigDecimal.valueOf(100), 64);
	            
		        // vgv = comissao venda / comissao adm
		        BigDecimal vlrVGV = BigDecimalUtil.divide(comissaoValorVenda, comissaoAdm, 64);
		        vendaVO.setProperty("CLAVGV", BigDecimalUtil.getRounded(vlrVGV, 2));
	        }		
		}
	}
	
	// Sets CLAVALORMETA to the total minus the partnership share. Example: a total of 500000 with
	// 40 percent gives 500000 - 200000 = 300000.00. A percentage of zero or less keeps the whole
	// total, rounded to 2 places.
	private void calcularVlrMeta(DynamicVO vendaVO) throws Exception {
		//valor meta = valor - (percentual da parceria/100 * valor)
		BigDecimal percParceria = vendaVO.asBigDecimalOrZero("CLAPERCENTUALPARCERIA");
        BigDecimal vlrTotal = vendaVO.asBigDecimalOrZero("CLAVALORTOTAL");
        BigDecimal vlrMeta = BigDecimal.ZERO;
        
        if (BigDecimal.ZERO.compareTo(percParceria) < 0) {
        	// percentual / 100
        	percParceria = BigDecimalUtil.divide(percParceria, new BigDecimal("100"), 64);
        	//percentual * total
        	vlrMeta = vlrTotal.multiply(percParceria);
        	//valor - parceria
        	vlrMeta = vlrTotal.subtract(vlrMeta);
        	
            vlrMeta = BigDecimalUtil.getRounded(vlrMeta, 2);
            vendaVO.setProperty("CLAVALORMETA", vlrMeta);
        } else {
            vendaVO.setProperty("CLAVALORMETA", BigDecimalUtil.getRounded(vlrTotal, 2));
        }
	}
}
