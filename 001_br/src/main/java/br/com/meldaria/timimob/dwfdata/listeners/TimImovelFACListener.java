/*
 * Reacts to changes in the rows that link a FAC to a property, keeping the proposal stage of those
 * rows, the property's stage and the FAC's stage consistent. Insert and update of the proposal
 * stage (IPRPROPESTAGIO) go through monitorarEstagioProposta. Setting it to "P" moves the property
 * to stage "CP" via registraPropostaImovel, and leaving "P"/"A" with no other proposal on the
 * property undoes that via retiraPropostaImovel. Deletion is refused depending on the key status
 * reported by ImovelChavesHelper. After every insert, update or delete, ajustarEstagioFAC
 * recomputes and saves the FAC's stage from all its property rows. Changes to the property stage
 * set the session property "br.com.meldaria.timimob.model.pilha.estagio.modificando" to true and
 * reset it to false in a finally block.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.chaves.ImovelChavesHelper;
import br.com.meldaria.timimob.model.utils.EntityFacadeFactoryW;
import br.com.meldaria.timimob.model.utils.MGEParameters;
import br.com.meldaria.timimob.model.utils.StringUtilsImob;
import br.com.meldaria.timimob.model.utils.imoveis.ImovelEstagioHelper;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

public class TimImovelFACListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();

		// Null modified fields make monitorarEstagioProposta treat the row as new, so "P" is
		// registered and "A" is rejected.
		monitorarEstagioProposta(vo, null);

	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		ModifingFields modFields = event.getModifingFields();
		DynamicVO vo = (DynamicVO) event.getVo();

		if (modFields.isModifing("IPRPROPESTAGIO")) {
			monitorarEstagioProposta(vo, modFields);
		}

		// Called on every update, whether or not the proposal stage changed.
		modFields.setReavaliate(true);
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		ImovelChavesHelper helper = new ImovelChavesHelper();
		String statusChave = helper.verificarStatusChaveDoImovel(vo.asBigDecimal("IPRFAC"), vo.asBigDecimal("IPRIMOVEL"));

		// Both checks are substring matches on the returned status, and the in-visit check runs
		// first, so a status containing both codes raises E01243.
		if (StringUtilsImob.safeContains("EV", statusChave)) {
			throw ((MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01243",
					new MGEModelException("Não é permitido remover imóveis com chave em visita, retorne a visita.")));
		} else if (StringUtilsImob.safeContains("NF-PF", statusChave)) {
			throw ((MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01242",
					new MGEModelException("Não é permitido remover imóveis com chave reservada, cancele a reserva.")));
		}
	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		this.ajustarEstagioFAC(vo.asBigDecimal("IPRFAC"));
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		this.ajustarEstagioFAC(vo.asBigDecimal("IPRFAC"));
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		// The FAC number is taken from the event's entity property instead of from the value
		// object.
		BigDecimal nuFAC = (BigDecimal) event.getEntityProperty("IPRFAC");
		this.ajustarEstagioFAC(nuFAC);
	}

	/**
	 * Loads the FAC and, unless its stage is "N" or "R", derives a new stage from its property
	 * rows. It always writes the stage and a change timestamp and persists, even when the stage is
	 * unchanged.
	 */
	private void ajustarEstagioFAC(BigDecimal nuFAC) throws Exception {

		EntityFacadeW dwf = EntityFacadeW.newDWF();

		WrapperVO facVO = dwf.findByPK("TimFichaAtendimentoCliente", nuFAC);

		String estagioFac = facVO.asString("FACESTAGIO");

		// A FAC with no stage is treated as "P", and it is saved with "P" if no rule below changes
		// it.
		if (estagioFac == null) {
			estagioFac = "P";
		}

		// Estágios "N" e "R" não são recalculados a partir dos imóveis
		if (!"N-R".contains(estagioFac)) {

			Collection<DynamicVO> imoveisFacColl = facVO.asCollection("TimImovelFAC");
			boolean temImovel = imoveisFacColl.size() > 0;
			boolean temVisita = false;
			boolean temProposta = false;

			for (DynamicVO imovelFacVO : imoveisFacColl) {

				if ("V".equals(imovelFacVO.getProperty("IPRESTAGIO"))) {
					temVisita = true;
				} else if ("P".equals(imovelFacVO.getProperty("IPRESTAGIO"))) {
					temProposta = true;
				}

				// Once both a visit and a proposal have been seen, the remaining rows cannot
				// change the result.
				if (temVisita && temProposta) {
					break;
				}

			}

			// Precedence is proposal, then visit, then plain rows. With rows in stages "V" and "P"
			// the result is "C"; with only "V" it is "I". With rows in neither stage, a FAC in "P"
			// stays "P", and any other stage becomes "E".
			if (temProposta) {
				estagioFac = "C";
			} else if (temVisita) {
				estagioFac = "I";
			} else if (temImovel && !"P".equals(estagioFac)) {
				estagioFac = "E";
			}

		}

		facVO.setProperty("FACESTAGIO", estagioFac);
		facVO.setProperty("FACDHALTER", TimeUtils.getNow());
		facVO.persist();

	}

	private void monitorarEstagioProposta(DynamicVO vo, ModifingFields modFields) throws Exception {

		if (modFields != null && modFields.isModifing("IPRPROPESTAGIO")) {

			String newEstagio = (String) modFields.getNewValue("IPRPROPESTAGIO");
			String oldEstagio = (String) modFields.getOldValue("IPRPROPESTAGIO");

			// Clearing a stage that was already set is refused. This also guarantees that
			// newEstagio is not null below whenever oldEstagio is set.
			if (oldEstagio != null && newEstagio == null) {
				throw ((MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01244",
						new MGEModelException("Não é permitido selecionar um Estágio vazio depois que ele já esteja definido.")));
			}

		}

		// From beforeUpdate this is always true, because the caller already checked that the stage
		// is being modified.
		if (modFields == null || modFields.isModifing("IPRPROPESTAGIO")) {

			if ("P".equals(vo.asString("IPRPROPESTAGIO"))) {

				this.registraPropostaImovel(vo);

				// The proposal date and user are filled only when empty, so values already
				// supplied are kept.
				if (vo.asTimestamp("IPRDHPROP") == null) {
					vo.setProperty("IPRDHPROP", new Timestamp(System.currentTimeMillis()));
				}

				if (vo.asBigDecimal("IPRCODUSUPROP") == null) {
					vo.setProperty("IPRCODUSUPROP", JapeSessionContext.getRequiredProperty("usuario_logado"));
				}

			} else {

				// An accepted stage "A" may only be reached from an existing stage, never on
				// insert or from an empty one.
				if ("A".equals(vo.asString("IPRPROPESTAGIO"))
						&& (modFields == null || modFields.getOldValue("IPRPROPESTAGIO") == null)) {
					throw ((MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01245",
							new MGEModelException("Não é possível inserir uma proposta já aceita.")));
				}

				if (modFields != null) {

					String newEstagio = (String) modFields.getNewValue("IPRPROPESTAGIO");
					String oldEstagio = (String) modFields.getOldValue("IPRPROPESTAGIO");

					// Saindo de proposta/aceita sem outra proposta no imóvel: desfaz o estágio de proposta
					if (oldEstagio != null && ("P-A".indexOf(oldEstagio) > -1) && ("P-A".indexOf(newEstagio) <= -1) && !this
							.existeOutraProposta(vo.asBigDecimal("IPRFAC"), vo.asBigDecimal("IPRIMOVEL"))) {
						retiraPropostaImovel(vo);
					}

				}

			}

		}

	}

	private void registraPropostaImovel(DynamicVO vo) throws Exception {

		try {

			EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();

			PersistentLocalEntity imovelEntity = dwfFacade.findEntityByPrimaryKey("TimImovel",
					new Object[] { vo.asBigDecimal("IPRIMOVEL") });
			DynamicVO imovelVO = (DynamicVO) imovelEntity.getValueObject();

			String imvEstagio = imovelVO.asString("IMVESTAGIO");

			boolean permiteMultiplasPropostas = MGEParameters.asBoolean("mge.tim",
					"br.com.meldaria.timimob.parametro.timpermprop");

			// This is a substring test against "CA", so it refuses any property stage contained in
			// that text.
			if ("CA".indexOf(imvEstagio) > -1) {
				throw ((MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01246",
						new MGEModelException("Erro ao Realizar proposta. Imóvel (" + imovelVO.getPrimaryKey().toString()
								+ ") com estágio 'Em Visita'.")));
			}

			if (!"CP".equals(imovelVO.asString("IMVESTAGIO"))) {
				// Stages "DI" and "LV" are pushed onto the property's stage history before the
				// property is switched to "CP"; any other stage except "CP" is refused with the
				// option labels for DI, LV and CP.
				if ("DI-LV".indexOf(imovelVO.asString("IMVESTAGIO")) > -1) {
					JapeSession.putProperty("br.com.meldaria.timimob.model.pilha.estagio.modificando", true);

					ImovelEstagioHelper.adicionarEstagio(imovelVO.asBigDecimal("IMVCODIGO"),
							imovelVO.asString("IMVESTAGIO"));

					imovelVO.setProperty("IMVESTAGIO", "CP");

				} else {

					EntityMetadata timImovelMetadata = new EntityMetadata("TimImovel");

					throw ((MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01247",
							new MGEModelException("Para realizar proposta à um imóvel ele deve estar nos estágios '"
									+ timImovelMetadata.getFieldOptionLabel("IMVESTAGIO", "DI") + "' , '"
									+ timImovelMetadata.getFieldOptionLabel("IMVESTAGIO", "LV") + "' ou '"
									+ timImovelMetadata.getFieldOptionLabel("IMVESTAGIO", "CP") + "'.")));
				}
			}

			// The multiple-proposal check runs after the stage switch, but the property is only
			// saved at the next step, so a refusal here leaves the stored property unchanged.
			if (this.existeOutraProposta(vo.asBigDecimal("IPRFAC"), vo.asBigDecimal("IPRIMOVEL"))
					&& !permiteMultiplasPropostas) {
				throw ((MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01248",
						new MGEModelException(
								"Este imóvel já possui uma proposta vinculada! Para mais informações verifique o cadastro do imóvel, na aba 'FACs do imóvel'.")));
			}

			imovelEntity.setValueObject((EntityVO) imovelVO);
		} finally {
			// The finally block resets the flag even when it was never set to true, for example on
			// a property already in "CP".
			JapeSession.putProperty("br.com.meldaria.timimob.model.pilha.estagio.modificando", false);
		}

	}

	private void retiraPropostaImovel(DynamicVO vo) throws Exception {
		try {
			JapeSession.putProperty("br.com.meldaria.timimob.model.pilha.estagio.modificando", true);
			EntityFacade dwfFacade = EntityFacadeFactoryW.newEntityFacade();
			PersistentLocalEntity imovelEntity = dwfFacade.findEntityByPrimaryKey("TimImovel",
					new Object[] { vo.asBigDecimal("IPRIMOVEL") });
			DynamicVO imovelVO = (DynamicVO) imovelEntity.getValueObject();
			// The property's new stage is whatever removerEstagio returns after taking "CP" off
			// its stage history.
			imovelVO.setProperty("IMVESTAGIO",
					ImovelEstagioHelper.removerEstagio(imovelVO.asBigDecimal("IMVCODIGO"), "CP"));
			imovelEntity.setValueObject((EntityVO) imovelVO);
		} finally {
			JapeSession.putProperty("br.com.meldaria.timimob.model.pilha.estagio.modificando", false);
		}
	}

	private boolean existeOutraProposta(BigDecimal iprFac, BigDecimal iprImovel) throws Exception {

		// Matches rows of other FACs (IPRFAC differs) on the same property whose proposal stage is
		// "P" or "A"; the current FAC's own row is never counted.
		FinderWrapper finder = new FinderWrapper("TimImovelFAC",
				"IPRFAC <> ?  AND  IPRIMOVEL = ? AND IPRPROPESTAGIO IN ('P','A') ", new Object[] { iprFac, iprImovel });

		return !EntityFacadeFactoryW.newEntityFacade().findByDynamicFinder(finder).isEmpty();
	}

}
