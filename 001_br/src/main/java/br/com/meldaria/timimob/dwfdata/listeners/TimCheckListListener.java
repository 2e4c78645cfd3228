/*
 * Keeps a checklist and the one contract or termination record it belongs to in step, choosing the
 * linked entity, key field and back-reference column from the type code in CHKTIPOCONTRATO. On
 * insert and on update it first checks that the type is set and that the key field for that type
 * is filled. After insert it writes the checklist's number into the linked record, and after
 * delete it clears that column again. Before delete it refuses removal when the linked record's
 * state forbids it, or, for type "E", deletes the checklist's item rows.
 */
package br.com.meldaria.timimob.dwfdata.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.timimob.model.utils.PersistenceEventUtils;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

public class TimCheckListListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		// Validation runs before the inclusion date is stamped, so a rejected row never gets a
		// date; any CHKDTINC value the caller sent is overwritten with the current time.
		DynamicVO vo = (DynamicVO) event.getVo();
		validarCamposObrigatorios(vo);
		vo.setProperty("CHKDTINC", TimeUtils.getNow());
	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// One facade serves every branch; each branch loads the target record by primary key,
		// rejects it if it already holds a checklist, then stores CHKNUCHECK there and persists
		// it.
		EntityFacadeW dwf = EntityFacadeW.newDWF();

		// Vincular o CheckList ao contrato de locação quando o tipo de
		// contrato for "L"
		if (vo.asString("CHKTIPOCONTRATO").equals("L")) {
			// The message is built from the data dictionary description of the field, so the user
			// sees its screen label rather than the column name.
			if (vo.getProperty("CHKCONTRATOLOC") == null)
				throw SKError.registry(TSLevel.ERROR, "TIM_E01420",
						new MGEModelException("O contrato de "
								+ DataDictionaryUtils
										.getFieldMetadata("TimCheckList",
												"CHKCONTRATOLOC")
										.getDescription() + " não pode ser nulo."));

			WrapperVO contrato = dwf.findEntityByPrimaryKey("TimLocacao",
					vo.getProperty("CHKCONTRATOLOC"));

			// One checklist per lease: a non-null LOCNUCHECKLIST means another checklist is
			// already linked, so this raises an error instead of overwriting the link.
			if (contrato.asBigDecimal("LOCNUCHECKLIST") != null) {
				throw SKError.registry(TSLevel.ERROR, "TIM_E01421",
						new MGEModelException("Já existe um checklist para esse contrato."));
			}

			// afterDelete sets this same column back to null, so the two hooks must keep using the
			// same column names.
			contrato.setProperty("LOCNUCHECKLIST", vo.getProperty("CHKNUCHECK"));
			contrato.persist();
		}

		// Vincular o CheckList ao contrato de administração quando o tipo de
		// contrato for "A"
		if (vo.asString("CHKTIPOCONTRATO").equals("A")) {
			if (vo.getProperty("CHKCONTRATOADM") == null)
				throw SKError.registry(TSLevel.ERROR, "TIM_E01422",
						new MGEModelException("O contrato de "
								+ DataDictionaryUtils
										.getFieldMetadata("TimCheckList",
												"CHKCONTRATOADM")
										.getDescription() + " não pode ser nulo."));

			WrapperVO contrato = dwf.findEntityByPrimaryKey("TimContratoAdm",
					vo.getProperty("CHKCONTRATOADM"));

			// An administration contract accepts a checklist only when ADMESTAGIO is null or "C";
			// any other stage code fails, and the message shows that code's option label from the
			// TIMADM dictionary.
			if (contrato.asString("ADMESTAGIO") != null
					&& !contrato.asString("ADMESTAGIO").equals("C")) {
				throw SKError.registry(TSLevel.ERROR, "TIM_E01423",
						new MGEModelException("Não é possível inserir um checklist em um contrato no estágio "
								+ DataDictionaryUtils
										.getFieldOptionPorValor("TIMADM",
												"ADMESTAGIO",
												contrato.asString("ADMESTAGIO"))
										.getDescription()));
			}

			if (contrato.asBigDecimal("ADMNUCHECKLIST") != null) {
				throw SKError.registry(TSLevel.ERROR, "TIM_E01421",
						new MGEModelException("Já existe um checklist para esse contrato."));
			}

			contrato.setProperty("ADMNUCHECKLIST", vo.getProperty("CHKNUCHECK"));
			contrato.persist();
		}

		// Vincular o CheckList ao contrato de venda quando o tipo de
		// contrato for "V"
		if (vo.asString("CHKTIPOCONTRATO").equals("V")) {
			if (vo.getProperty("CHKCONTRATOCLA") == null)
				throw SKError.registry(TSLevel.ERROR, "TIM_E01424",
						new MGEModelException("O contrato de "
								+ DataDictionaryUtils
										.getFieldMetadata("TimCheckList",
												"CHKCONTRATOCLA")
										.getDescription() + " não pode ser nulo."));

			WrapperVO contrato = dwf.findEntityByPrimaryKey("TimContratoVenda",
					vo.getProperty("CHKCONTRATOCLA"));

			// Sale contracts follow the same rule, with "PR" as the only allowed non-null stage
			// and option labels taken from TIMCLA.
			if ((contrato.asString("CLAESTAGIO") != null)&& !("PR".equals(contrato.asString("CLAESTAGIO")))) {
				throw SKError.registry(
						TSLevel.ERROR,
						"TIM_E01425",
						new MGEModelException(
								"Não é possível inserir um checklist em um contrato no estágio "
										+ DataDictionaryUtils
												.getFieldOptionPorValor(
														"TIMCLA",
														"CLAESTAGIO",
														contrato.asString("CLAESTAGIO"))
												.getDescription()));
			}

			if (contrato.asBigDecimal("CLANUCHECKLIST") != null) {
				throw SKError.registry(TSLevel.ERROR, "TIM_E01421",
						new MGEModelException("Já existe um checklist para esse contrato."));
			}

			contrato.setProperty("CLANUCHECKLIST", vo.getProperty("CHKNUCHECK"));
			contrato.persist();
		}
		
		//rescisao
		if (vo.asString("CHKTIPOCONTRATO").equals("R")) {
			if (vo.getProperty("CHKRESCISAOLOC") == null)
				throw SKError.registry(TSLevel.ERROR, "TIM_E01426",
						new MGEModelException("A "
								+ DataDictionaryUtils
										.getFieldMetadata("TimCheckList",
												"CHKRESCISAOLOC")
										.getDescription() + " não pode ser nula."));

			WrapperVO rescisaoVO = dwf.findEntityByPrimaryKey("TimRescisaoLoc",
					vo.getProperty("CHKRESCISAOLOC"));

			// A termination with RECGEROURESCISAO = "S" takes no new checklist; any other value,
			// null included, lets the link go ahead.
			if ("S".equals(rescisaoVO.asString("RECGEROURESCISAO"))) {
				throw SKError.registry(TSLevel.ERROR, "TIM_E01427",
						new MGEModelException("Não é possível inserir um checklist em uma rescisão já efetivada"));
			}

			if (rescisaoVO.asBigDecimal("RECNUCHECKLIST") != null) {
				throw SKError.registry(TSLevel.ERROR, "TIM_E01428",
						new MGEModelException("Já existe um checklist para essa rescisão."));
			}

			rescisaoVO.setProperty("RECNUCHECKLIST", vo.getProperty("CHKNUCHECK"));
			rescisaoVO.persist();
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// Updates rerun the same required-field checks, so the type or its key cannot be cleared
		// later; the inclusion date is not touched here.
		validarCamposObrigatorios(vo);
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		// The deleted row's values come from PersistenceEventUtils.buildVO; its type and key
		// fields decide which record has its checklist column set back to null.
		DynamicVO vo = PersistenceEventUtils.buildVO(event);
		EntityFacadeW dwf = EntityFacadeW.newDWF();

		String tipoContrato = vo.asString("CHKTIPOCONTRATO");
		// The column is cleared without comparing it to this checklist's number; type "E" and any
		// code with no branch change nothing here.
		if (tipoContrato.equals("L")) {
			WrapperVO contrato = dwf.findEntityByPrimaryKey("TimLocacao",
					vo.getProperty("CHKCONTRATOLOC"));

			contrato.setProperty("LOCNUCHECKLIST", null);
			contrato.persist();
		} else if (tipoContrato.equals("A")) {

			WrapperVO contrato = dwf.findEntityByPrimaryKey("TimContratoAdm",
					vo.getProperty("CHKCONTRATOADM"));

			contrato.setProperty("ADMNUCHECKLIST", null);
			contrato.persist();
		} else if (tipoContrato.equals("V")) {

			WrapperVO contrato = dwf.findEntityByPrimaryKey("TimContratoVenda",
					vo.getProperty("CHKCONTRATOCLA"));

			contrato.setProperty("CLANUCHECKLIST", null);
			contrato.persist();
		}else if (tipoContrato.equals("R")) {
			WrapperVO rescisao = dwf.findEntityByPrimaryKey("TimRescisaoLoc",
					vo.getProperty("CHKRESCISAOLOC"));
			rescisao.setProperty("RECNUCHECKLIST", null);
			rescisao.persist();
		}
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacadeW dwf = EntityFacadeW.newDWF();

		// Each branch either throws to refuse the deletion or, for type "E", removes dependent
		// rows.
		String tipoContrato = vo.asString("CHKTIPOCONTRATO");
		if (tipoContrato.equals("L")) {

			// For a lease, deletion is refused when any TimNegociacao row has LCRCONTRATO equal to
			// the lease key; only the size of the result is checked, so a single match is enough.
			StringBuffer where = new StringBuffer(" this.LCRCONTRATO = ? ");
			FinderWrapper finder = new FinderWrapper("TimNegociacao",
					where.toString());
			finder.setFinderArguments(new Object[] { vo.getProperty("CHKCONTRATOLOC") });

			if (dwf.findByDynamicFinder(finder).size() > 0) {
				throw SKError
						.registry(
								TSLevel.ERROR,
								"TIM_E01432",
								new MGEModelException(
										"Não é possível excluir um checklist de um contrato de locação com negociações"));
			}

		} else if (tipoContrato.equals("A")) {

			WrapperVO contrato = dwf.findEntityByPrimaryKey("TimContratoAdm",
					vo.getProperty("CHKCONTRATOADM"));

			// Same stage rule as on insert: only a null or "C" ADMESTAGIO allows the deletion,
			// while sale contracts below use "PR".
			if (contrato.asString("ADMESTAGIO") != null
					&& !contrato.asString("ADMESTAGIO").equals("C")) {
				throw SKError.registry(TSLevel.ERROR, "TIM_E01431",
						new MGEModelException("Não é possível excluir um checklist de um contrato no estágio "
								+ DataDictionaryUtils
										.getFieldOptionPorValor("TIMADM",
												"ADMESTAGIO",
												contrato.asString("ADMESTAGIO"))
										.getDescription()));
			}
		} else if (tipoContrato.equals("V")) {

			WrapperVO contrato = dwf.findEntityByPrimaryKey("TimContratoVenda",
					vo.getProperty("CHKCONTRATOCLA"));

			if (contrato.asString("CLAESTAGIO") != null
					&& !contrato.asString("CLAESTAGIO").equals("PR")) {
				throw SKError.registry(
						TSLevel.ERROR,
						"TIM_E01430",
						new MGEModelException(
								"Não é possível excluir um checklist de um contrato no estágio "
										+ DataDictionaryUtils
												.getFieldOptionPorValor(
														"TIMCLA",
														"CLAESTAGIO",
														contrato.asString("CLAESTAGIO"))
												.getDescription()));
			}
		} else if ("E".equals(tipoContrato)) {
			// Removes every TimItensCheckList row whose CHICHKNUCHECK equals this checklist's
			// number.
			FinderWrapper finderItens = new FinderWrapper("TimItensCheckList",
					" CHICHKNUCHECK = ? ", vo.getProperty("CHKNUCHECK"));
			dwf.removeByCriteria(finderItens);
		}else if ("R".equals(tipoContrato)) {
			WrapperVO rescisao = dwf.findEntityByPrimaryKey("TimRescisaoLoc", vo.getProperty("CHKRESCISAOLOC"));
			if("S".equals(rescisao.asString("RECGEROURESCISAO"))){
				throw SKError.registry(TSLevel.ERROR,"TIM_E01429",
						new MGEModelException("Não é possível excluir o checklist de uma rescisão já efetivada"));
			}
		}
	}

	/**
	 * Checks that the type is present, then requires the key field for its code: L needs
	 * CHKCONTRATOLOC, A needs CHKCONTRATOADM, V needs CHKCONTRATOCLA, E needs CHKCONTRATOLTV, R
	 * needs CHKRESCISAOLOC, and other codes need none. Every failure uses code TIM_E01433, with
	 * the field's dictionary description in quotes.
	 */
	private void validarCamposObrigatorios(DynamicVO vo) throws Exception {
		if (vo.getProperty("CHKTIPOCONTRATO") == null) {
			String fieldDescription = DataDictionaryUtils.getFieldMetadata("TimCheckList", "CHKTIPOCONTRATO").getDescription();
			throw SKError.registry(TSLevel.ERROR, "TIM_E01433",
					new MGEModelException("É obrigatório informar o campo \"" + fieldDescription + "\"."));
		}

		if ("L".equals(vo.asString("CHKTIPOCONTRATO")) && vo.getProperty("CHKCONTRATOLOC") == null) {
			String fieldDescription = DataDictionaryUtils.getFieldMetadata("TimCheckList", "CHKCONTRATOLOC").getDescription();
			throw SKError.registry(TSLevel.ERROR, "TIM_E01433",
					new MGEModelException("É obrigatório informar o campo \"" + fieldDescription + "\"."));
		}

		if ("A".equals(vo.asString("CHKTIPOCONTRATO")) && vo.getProperty("CHKCONTRATOADM") == null) {
			String fieldDescription = DataDictionaryUtils.getFieldMetadata("TimCheckList", "CHKCONTRATOADM").getDescription();
			throw SKError.registry(TSLevel.ERROR, "TIM_E01433",
					new MGEModelException("É obrigatório informar o campo \"" + fieldDescription + "\"."));
		}

		if ("V".equals(vo.asString("CHKTIPOCONTRATO")) && vo.getProperty("CHKCONTRATOCLA") == null) {
			String fieldDescription = DataDictionaryUtils.getFieldMetadata("TimCheckList", "CHKCONTRATOCLA").getDescription();
			throw SKError.registry(TSLevel.ERROR, "TIM_E01433",
					new MGEModelException("É obrigatório informar o campo \"" + fieldDescription + "\"."));
		}

		if ("E".equals(vo.asString("CHKTIPOCONTRATO")) && vo.getProperty("CHKCONTRATOLTV") == null) {
			String fieldDescription = DataDictionaryUtils.getFieldMetadata("TimCheckList", "CHKCONTRATOLTV").getDescription();
			throw SKError.registry(TSLevel.ERROR, "TIM_E01433",
					new MGEModelException("É obrigatório informar o campo \"" + fieldDescription + "\"."));
		}
		
		if ("R".equals(vo.asString("CHKTIPOCONTRATO")) && vo.getProperty("CHKRESCISAOLOC") == null) {
			String fieldDescription = DataDictionaryUtils.getFieldMetadata("TimCheckList", "CHKRESCISAOLOC").getDescription();
			throw SKError.registry(TSLevel.ERROR, "TIM_E01433",
					new MGEModelException("É obrigatório informar o campo \"" + fieldDescription + "\"."));
		}
	}
}
