/*
 * Keeps customer-service (SAC) records consistent through persistence hooks on rows of table
 * TIMSAC. Before an insert it assigns the next SACCODIGO from a JVM-wide counter that is
 * synchronized with the table maximum, then fills the linked property fields through
 * defineComplementos. After the insert it rejects a record that has no SACOCORRENCIA, or one
 * marked as a service request with no service type. Before an update it puts back the old value of
 * many fields that already held one while SACDATARES is empty, blocks edits once SACDATARES is set
 * unless a parameter allows them, and reruns defineComplementos.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

public class TimAtendimentoClienteListener extends PersistenceEventAdapter {
	
	private static final long serialVersionUID = 1L;
	/**
	 * The lock and counter are static, so every listener instance in the JVM shares them; next
	 * holds the last code handed out.
	 */
	private static final Object pkGenLockMonitor = new Object();
	private static BigDecimal next = BigDecimal.ONE;

	/**
	 * Takes the larger of the in-memory counter and the table maximum, then adds one. With next=1
	 * and MAX=41 it returns 42. A second call before that row is visible still sees 41, keeps 42
	 * and returns 43, so codes keep increasing inside this JVM.
	 */
	private BigDecimal nextSacCodigo()throws Exception{
		synchronized (pkGenLockMonitor) {
			ResultSetVisitor rset = new ResultSetVisitor();
			// NVL turns an empty table into 0, so the first code is 2, since next starts at 1 and
			// 1 is not below 0.
			Query query = new Query("SELECT NVL(MAX(SACCODIGO),0) NEXT FROM TIMSAC",rset);
			query.execute();
			if(next.compareTo((BigDecimal)rset.getList("NEXT").get(0))<0) {
				next = (BigDecimal) rset.getList("NEXT").get(0);
			}
			next = next.add(BigDecimal.ONE);
			return next;
		}
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		
		DynamicVO vo = (DynamicVO) event.getVo();
		// The key is set before defineComplementos, so it is present even if the lookups there
		// throw.
		vo.setProperty("SACCODIGO", nextSacCodigo());
		defineComplementos(vo);
		
	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// A record flagged SACEHOS="S" must carry SACTIPOOS; the check reads the saved values and
		// throws a registered error.
		if("S".equals(vo.asString("SACEHOS")) && vo.asString("SACTIPOOS")==null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "TIM_E00980", new Exception("O SAC foi definido como solicitação de serviços e não foi escolhido o tipo do serviço."));
		}
		
		if(vo.asString("SACOCORRENCIA") == null){
			throw (Exception) SKError.registry(TSLevel.ERROR, "TIM_E00981", new Exception("A 'Ocorrência' do SAC não pode estar vazia."));
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		DynamicVO oldVo = (DynamicVO) event.getOldVO();
		ModifingFields modFields = event.getModifingFields();
		
		// While SACDATARES is empty, each listed field that already had a non-null value and is
		// being modified is overwritten with its old value. This silently discards the new value.
		// A field that was null can still be filled once.
		if(oldVo.asTimestamp("SACDATARES") == null){
			// SACCODPARCPREST, and SACTIPOOS further down, stay editable when the old SACESTAGIOOS
			// is "SO".
			if(modFields.isModifing("SACCODPARCPREST") && !"SO".equals(oldVo.asString("SACESTAGIOOS")) && oldVo.asBigDecimal("SACCODPARCPREST") != null){vo.setProperty("SACCODPARCPREST", oldVo.asBigDecimal("SACCODPARCPREST"));}
			if(modFields.isModifing("SACCORRETOR") && oldVo.asBigDecimal("SACCORRETOR") != null){vo.setProperty("SACCORRETOR", oldVo.asBigDecimal("SACCORRETOR"));}
			if(modFields.isModifing("SACEHOS") && oldVo.asString("SACEHOS") != null){vo.setProperty("SACEHOS", oldVo.asString("SACEHOS"));}
			if(modFields.isModifing("SACEMPREENDIMENTO") && oldVo.asBigDecimal("SACEMPREENDIMENTO") != null){vo.setProperty("SACEMPREENDIMENTO", oldVo.asBigDecimal("SACEMPREENDIMENTO"));}
			if(modFields.isModifing("SACIMOVEL") && oldVo.asBigDecimal("SACIMOVEL") != null){vo.setProperty("SACIMOVEL", oldVo.asBigDecimal("SACIMOVEL"));}
			if(modFields.isModifing("SACLOCACAO") && oldVo.asBigDecimal("SACLOCACAO") != null){vo.setProperty("SACLOCACAO", oldVo.asBigDecimal("SACLOCACAO"));}
			if(modFields.isModifing("SACOCORRENCIA") && oldVo.asString("SACOCORRENCIA") != null){vo.setProperty("SACOCORRENCIA", oldVo.asString("SACOCORRENCIA"));}
			if(modFields.isModifing("SACORIGCHAMADA") && oldVo.asString("SACORIGCHAMADA") != null){vo.setProperty("SACORIGCHAMADA", oldVo.asString("SACORIGCHAMADA"));}
			if(modFields.isModifing("SACORIGEM") && oldVo.asString("SACORIGEM") != null){vo.setProperty("SACORIGEM", oldVo.asString("SACORIGEM"));}
			if(modFields.isModifing("SACPARCEIRO") && oldVo.asBigDecimal("SACPARCEIRO") != null){vo.setProperty("SACPARCEIRO", oldVo.asBigDecimal("SACPARCEIRO"));}
			if(modFields.isModifing("SACORIGEM") && oldVo.asString("SACORIGEM") != null){vo.setProperty("SACORIGEM", oldVo.asString("SACORIGEM"));}
			// SACQUEMPAGA and SACVALORSERVICO stay editable when the old SACESTAGIOOS is "AC" or
			// "CA".
			if(modFields.isModifing("SACQUEMPAGA") && (!"AC".equals(oldVo.asString("SACESTAGIOOS")) && !"CA".equals(oldVo.asString("SACESTAGIOOS"))) && oldVo.asString("SACQUEMPAGA") != null){vo.setProperty("SACQUEMPAGA", oldVo.asString("SACQUEMPAGA"));}
			if(modFields.isModifing("SACRESULTADO") && oldVo.asString("SACRESULTADO") != null){vo.setProperty("SACRESULTADO", oldVo.asString("SACRESULTADO"));}
			if(modFields.isModifing("SACTIPO") && oldVo.asString("SACTIPO") != null){vo.setProperty("SACTIPO", oldVo.asString("SACTIPO"));}
			if(modFields.isModifing("SACTIPOCOMUNICACAO") && oldVo.asString("SACTIPOCOMUNICACAO") != null){vo.setProperty("SACTIPOCOMUNICACAO", oldVo.asString("SACTIPOCOMUNICACAO"));}
			if(modFields.isModifing("SACTIPOHIST") && oldVo.asBigDecimal("SACTIPOHIST") != null){vo.setProperty("SACTIPOHIST", oldVo.asBigDecimal("SACTIPOHIST"));}
			if(modFields.isModifing("SACTIPOOS") && !"SO".equals(oldVo.asString("SACESTAGIOOS")) && oldVo.asString("SACTIPOOS") != null){vo.setProperty("SACTIPOOS", oldVo.asString("SACTIPOOS"));}
			if(modFields.isModifing("SACVALORSERVICO") && (!"AC".equals(oldVo.asString("SACESTAGIOOS")) && !"CA".equals(oldVo.asString("SACESTAGIOOS"))) && oldVo.asBigDecimal("SACVALORSERVICO") != null){vo.setProperty("SACVALORSERVICO", oldVo.asBigDecimal("SACVALORSERVICO"));}
			if(modFields.isModifing("SACVENDAIMV") && oldVo.asBigDecimal("SACVENDAIMV") != null){vo.setProperty("SACVENDAIMV", oldVo.asBigDecimal("SACVENDAIMV"));}
			if(modFields.isModifing("SACVENDALOTE") && oldVo.asBigDecimal("SACVENDALOTE") != null){vo.setProperty("SACVENDALOTE", oldVo.asBigDecimal("SACVENDALOTE"));}
			// An update that touches SACDTCONCLUSAO returns here, so it skips defineComplementos
			// and the reavaliate flag below.
			if(modFields.isModifing("SACDTCONCLUSAO")){return;}
		} else {
			// Once SACDATARES is set, the update passes without the parameter only when no
			// SACDTCONCLUSAO existed before and getNewValue gives a non-null one. Any other edit
			// needs timperaltsacfec to be true.
			if(oldVo.asTimestamp("SACDTCONCLUSAO") != null || modFields.getNewValue("SACDTCONCLUSAO") == null){
				boolean paramPermAltSacFec = (Boolean)MGECoreParameter.getParameter("mge.tim","br.com.meldaria.timimob.parametro.timperaltsacfec");
				if(!paramPermAltSacFec){
					throw (Exception) SKError.registry(TSLevel.ERROR,"TIM_E00982",new Exception("Não é permitido alterar o SAC depois de encerrado."));					
				}
			}
		}
		
		defineComplementos(vo);
		// Set after defineComplementos, which may have written SACIMOVEL, SACLOTE or SACLOTEAMENTO
		// into the VO.
		modFields.setReavaliate(true);
	}

	/**
	 * Copies identifiers from the linked contract, lease or lot into the SAC VO, chosen by
	 * SACORIGEM. Any other origin, including null, leaves the VO unchanged.
	 */
	private void defineComplementos(DynamicVO voSac)throws Exception{
	    EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();		
	    String produto = (String) voSac.asString("SACORIGEM");
	    // "CB" and "VI" both read TimContratoVenda by SACVENDAIMV and take its CLAIMOVEL as
	    // SACIMOVEL.
	    if("CB".equals(produto)){
			BigDecimal codigo = ((BigDecimal)voSac.asBigDecimal("SACVENDAIMV"));
			PersistentLocalEntity ple = dwfFacade.findEntityByPrimaryKey ("TimContratoVenda", new Object[]{codigo});
			DynamicVO vo  = (DynamicVO) ple.getValueObject();
			voSac.setProperty("SACIMOVEL", vo.asBigDecimal("CLAIMOVEL"));
	    } else if("CL".equals(produto)){
			BigDecimal codigo = ((BigDecimal)voSac.asBigDecimal("SACLOCACAO"));
			PersistentLocalEntity ple = dwfFacade.findEntityByPrimaryKey ("TimLocacao", new Object[]{codigo});
			DynamicVO vo  = (DynamicVO) ple.getValueObject();
			voSac.setProperty("SACIMOVEL", vo.asBigDecimal("LOCIMOVEL"));
	    } else if("VI".equals(produto)){
			BigDecimal codigo = ((BigDecimal)voSac.asBigDecimal("SACVENDAIMV"));
			PersistentLocalEntity ple = dwfFacade.findEntityByPrimaryKey ("TimContratoVenda", new Object[]{codigo});
			DynamicVO vo  = (DynamicVO) ple.getValueObject();
			voSac.setProperty("SACIMOVEL", vo.asBigDecimal("CLAIMOVEL"));
	    } else if("LE".equals(produto)){
			// "LE" uses the lot already on the record and fills only SACLOTEAMENTO.
			BigDecimal codigo = ((BigDecimal)voSac.asBigDecimal("SACLOTE"));
			PersistentLocalEntity ple = dwfFacade.findEntityByPrimaryKey ("TimLote", new Object[]{codigo});
			DynamicVO vo  = (DynamicVO) ple.getValueObject();
			voSac.setProperty("SACLOTEAMENTO", vo.asBigDecimal("LTELOTEAMENTO"));
	    } else if("VL".equals(produto)){
			// "VL" fills SACLOTE from the lot-sale contract and SACLOTEAMENTO from that contract's
			// related TimLote VO.
			BigDecimal codigo = ((BigDecimal)voSac.asBigDecimal("SACVENDALOTE"));
			PersistentLocalEntity ple = dwfFacade.findEntityByPrimaryKey ("TimContratoVendaLote", new Object[]{codigo});
			DynamicVO vo  = (DynamicVO) ple.getValueObject();
			BigDecimal lote = vo.asBigDecimal("LTVLOTE");
			DynamicVO loteVO = vo.asDymamicVO("TimLote");
			voSac.setProperty("SACLOTE", lote);
			voSac.setProperty("SACLOTEAMENTO", loteVO.asBigDecimal("LTELOTEAMENTO"));
	    }		
	}
}
