/*
 * Maintains sale proposals for lots and the records they affect. On insert the CPF/CNPJ is reduced
 * to digits, the value must be positive, and the lot must be in situation DI or RR before it is
 * reserved as RE. For an 11- or 14-digit document, the single matching partner is then updated, or
 * a partner is created when none exists, with its region taken from the city or else from the
 * subdivision. On update, a change of stage to FE creates a sale contract and buyer, while CA or
 * EX (allowed only from NE) puts the lot back to DI. Proposal fields are copied to the partner
 * through the mapping in getDeparaParPpv.
 */
package br.com.meldaria.timloteamento.model.listeners;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.timimob.model.utils.LogCadastroMgm;
import br.com.meldaria.timimob.model.utils.data.TimTimeUtils;
import br.com.meldaria.timimob.model.utils.jape.EntityFacadeW;
import br.com.meldaria.timimob.model.utils.jape.WrapperVO;
import br.com.meldaria.timimob.model.utils.metadata.EntityMetadata;
import br.com.meldaria.timimob.model.utils.nativesql.Query;
import br.com.meldaria.timimob.model.utils.nativesql.ResultSetVisitor;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Listener para TimPropostaVenda.
 */
@SuppressWarnings("rawtypes")
public class TimPropostaVendaListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {

		// getLog binds the audit helper to this event and to the proposal's inclusion and change
		// user and time columns.
		getLog(event).inserting();
		EntityFacadeW dwf = EntityFacadeW.newDWF();

		DynamicVO vo = (DynamicVO) event.getVo();
		// Keeps digits only and writes them back, so "123.456.789-09" is stored as "12345678909"
		// (11 digits). A null document becomes "", length 0, so the partner step below is skipped.
		String cpf = StringUtils.getNullAsEmpty(vo.asString("PPVCPFCNPJ")).replaceAll("\\D", "");
		vo.setProperty("PPVCPFCNPJ", cpf);

		// Validation runs before the lot is read or reserved, so a proposal with a zero value
		// never changes the lot.
		validarObrigatorios(vo);

		WrapperVO loteVO = dwf.findEntityByPrimaryKey("TimLote", vo.asBigDecimal("PPVLOTE"));
		if (!("DI".equals(loteVO.asString("LTESITUACAO")) || "RR".equals(loteVO.asString("LTESITUACAO")))) {
			EntityMetadata meta = new EntityMetadata("TimLote");
			StringBuilder msg = new StringBuilder();
			msg.append("Não é permitido cadastrar proposta para ");
			msg.append("lote que não esteja disponível, est\u00e1gio atual: \"");
			msg.append(meta.getFieldOptionLabel("LTESITUACAO", loteVO.asString("LTESITUACAO")));
			msg.append("\"");
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00771", new MGEModelException(msg.toString()));

		}

		// The lot is reserved and persisted at once, before any partner lookup or creation.
		loteVO.setProperty("LTESITUACAO", "RE");
		loteVO.persist();

		// 11 digits are treated as a CPF (person, TIPPESSOA F) and 14 as a CNPJ (company, J). Any
		// other length skips partner handling entirely.
		if (cpf.length() == 11 || cpf.length() == 14) {

			StringBuilder sql = new StringBuilder();
			sql.append(" SELECT COUNT(*) QTD ");
			sql.append(" FROM TGFPAR ");
			sql.append(" WHERE CGC_CPF = ? ");

			ResultSetVisitor rset = new ResultSetVisitor();
			Query query = new Query(sql.toString(), cpf, rset);

			query.execute();

			// One partner with this document is updated and none leads to a new partner. Two or
			// more leaves partners unchanged.
			BigDecimal qtd = (BigDecimal) rset.getFirstValue("QTD");
			if (BigDecimal.ONE.compareTo(qtd) == 0) {
				atualizarParceiro(vo);
			} else if (BigDecimal.ZERO.compareTo(qtd) == 0) {
				DynamicVO parcVO = dwf.getDefaultValueObjectInstance("Parceiro");
				parcVO.setProperty("ATIVO", "S");
				parcVO.setProperty("CLIENTE", "S");
				parcVO.setProperty("TIPPESSOA", cpf.length() == 14 ? "J" : "F");

				// Only non-null proposal values are copied, so the instance's defaults and the
				// flags set above are not overwritten with null.
				Map<String, String> deparaParPpv = getDeparaParPpv();
				Object value = null;
				for (Map.Entry<String, String> e : deparaParPpv.entrySet()) {
					value = vo.getProperty(e.getValue());
					if (value != null) {
						parcVO.setProperty(e.getKey(), value);
					}
				}

				// The same Query and visitor are reused: the SQL buffer is cleared with
				// setLength(0) and a new argument is set before each run.
				BigDecimal codCid = vo.asBigDecimal("PPVCIDADE");
				sql.setLength(0);
				sql.append(" SELECT CODREG ");
				sql.append(" FROM TSICID ");
				sql.append(" WHERE CODCID = ? ");
				query.setSql(sql.toString());
				query.setArgument(codCid);
				query.execute();

				BigDecimal codReg = (BigDecimal) rset.getFirstValue("CODREG");
				// A region from the city must be analytic, otherwise the insert fails here without
				// trying the subdivision's region.
				if (codReg != null) {
					validarRegiaoAnalitica(codReg, "A região informada no cadastro da cidade deve ser analítica");
				}
				// The subdivision is reached through the lot's LTELOTEAMENTO and is consulted only
				// when the city has no region.
				if (codReg == null) {
					BigDecimal lteCodigo = vo.asBigDecimal("PPVLOTE");

					sql.setLength(0);
					sql.append(" SELECT LOTREGIAO ");
					sql.append(" FROM TIMLOT ");
					sql.append(" INNER JOIN TIMLTE ON LTELOTEAMENTO = LOTCODIGO ");
					sql.append(" WHERE LTECODIGO = ? ");
					query.setSql(sql.toString());
					query.setArgument(lteCodigo);
					query.execute();

					codReg = (BigDecimal) rset.getFirstValue("LOTREGIAO");
					if (codReg != null) {
						validarRegiaoAnalitica(codReg, "A região informada no cadastro do loteamento deve ser analítica");
					}
				}

				// With no region from either source the partner is not created and the insert
				// fails.
				if (codReg == null) {
					StringBuilder msg = new StringBuilder();
					msg.append("Não foi possível localizar a região no cadastro da cidade da ");
					msg.append("proposta ou no cadastro do loteamento do lote da proposta");
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00771", new MGEModelException(msg.toString()));
				}

				parcVO.setProperty("CODREG", codReg);
				dwf.createEntity("Parceiro", parcVO);
			}
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		getLog(event).updating();

		DynamicVO vo = (DynamicVO) event.getVo();
		String cpf = StringUtils.getNullAsEmpty(vo.asString("PPVCPFCNPJ")).replaceAll("\\D", "");
		vo.setProperty("PPVCPFCNPJ", cpf);

		validarObrigatorios(vo);

		// The partner is refreshed on update only while the proposal is still at stage NE.
		if (cpf.length() == 11 || cpf.length() == 14) {
			if ("NE".equals(vo.asString("PPVESTAGIO"))) {
				atualizarParceiro(vo);
			}
		}

		ModifingFields modFields = event.getModifingFields();

		// Stage handling runs only when PPVESTAGIO is among the modified fields, so saving other
		// fields never creates a contract or frees the lot.
		if (modFields.isModifing("PPVESTAGIO")) {
			if ("FE".equals(vo.asString("PPVESTAGIO"))) {
				inserirContrato(vo);
			} else if ("CA".equals(vo.asString("PPVESTAGIO"))) {
				// Cancelling is allowed only from NE. For any other old stage the error quotes
				// that stage's label.
				if (!"NE".equals(modFields.getOldValue("PPVESTAGIO"))) {
					EntityMetadata meta = new EntityMetadata("TimPropostaVenda");
					String estagioOld = meta.getFieldOptionLabel("PPVESTAGIO", (String) modFields.getOldValue("PPVESTAGIO"));
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01095", new MGEModelException("Não é possível cancelar proposta com estágio de \"" + estagioOld + "\""));
				}
				disponibilizarLote(vo.asBigDecimal("PPVLOTE"));
			} else if ("EX".equals(vo.asString("PPVESTAGIO"))) {
				if (!"NE".equals(modFields.getOldValue("PPVESTAGIO"))) {
					EntityMetadata meta = new EntityMetadata("TimPropostaVenda");
					String estagioOld = meta.getFieldOptionLabel("PPVESTAGIO", (String) modFields.getOldValue("PPVESTAGIO"));
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E01094", new MGEModelException("Não é possível mudar para expirada proposta com estágio de \"" + estagioOld + "\""));
				}
				disponibilizarLote(vo.asBigDecimal("PPVLOTE"));
			}
		}

		// Runs on every update, whichever branch above was taken.
		event.getModifingFields().setReavaliate(true);

	}

	private void disponibilizarLote(final BigDecimal lteCodigo) throws Exception {
		EntityFacadeW dwf = EntityFacadeW.newDWF();
		WrapperVO loteVO = dwf.findEntityByPrimaryKey("TimLote", lteCodigo);
		loteVO.setProperty("LTESITUACAO", "DI");
		loteVO.persist();
	}

	private void validarObrigatorios(DynamicVO vo) throws Exception {

		// asBigDecimalOrZero turns null into 0, so null, 0 and negative values all fail; 0.01
		// passes.
		if (BigDecimal.ZERO.compareTo(vo.asBigDecimalOrZero("PPVVALORPROPOSTA")) >= 0) {
			EntityMetadata meta = new EntityMetadata("TimPropostaVenda");
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00774", new MGEModelException("O campo \"" + meta.getFieldLabel("PPVVALORPROPOSTA") + "\" deve ser informado com um valor maior que zero"));
		}

	}

	/**
	 * Builds a contract at stage PR from the proposal, its lot and the lot's subdivision, then
	 * adds the buyer when the document matches exactly one partner.
	 */
	private void inserirContrato(DynamicVO vo) throws Exception {
		EntityFacadeW dwf = EntityFacadeW.newDWF();

		// The subdivision is the one whose LOTCODIGO equals the lot's LTELOTEAMENTO, and only the
		// first result is used.
		FinderWrapper finder = new FinderWrapper("TimLoteamento", " LOTCODIGO = ( SELECT LTELOTEAMENTO FROM TIMLTE WHERE LTECODIGO = ? ) ", vo.getProperty("PPVLOTE"));
		DynamicVO loteamVO = (DynamicVO) dwf.findByDynamicFinder(finder).iterator().next();

		WrapperVO loteVO = dwf.findEntityByPrimaryKey("TimLote", vo.getProperty("PPVLOTE"));

		DynamicVO contratoVO = dwf.getDefaultValueObjectInstance("TimContratoVendaLote");
		contratoVO.setProperty("LTVESTAGIO", "PR");
		contratoVO.setProperty("LTVPRAZOESCRITURA", "NI");
		contratoVO.setProperty("LTVLOTE", vo.getProperty("PPVLOTE"));
		contratoVO.setProperty("LTVIMOBILIARIA", vo.getProperty("PPVIMOBILIARIA"));
		contratoVO.setProperty("LTVDATADAVENDA", vo.getProperty("PPVDTPROPOSTA"));
		contratoVO.setProperty("LTVCORRETOR", vo.getProperty("PPVCORRETOR"));
		contratoVO.setProperty("LTVGERENTECOR", vo.getProperty("PPVCORGERENTE"));
		contratoVO.setProperty("LTVSUPERVISORCOR", vo.getProperty("PPVCORSUPERVISOR"));
		// A null maximum number of installments is stored as 0.
		contratoVO.setProperty("LTVPARCELAS", BigDecimalUtil.getValue(loteamVO.asBigDecimal("LOTMAXIMODEPARCELAS"), BigDecimal.ZERO));
		contratoVO.setProperty("LTVINDICECORRECAO", loteamVO.getProperty("LOTINDEXADOR"));
		contratoVO.setProperty("LTVMAISJUROS", loteamVO.getProperty("LOTJUROSDOFINANCIAMENTO"));
		contratoVO.setProperty("LTVPERIODICIDADE", loteamVO.getProperty("LOTPERIODICIDADE"));
		contratoVO.setProperty("LTVPRECODOLOTE", loteVO.getProperty("LTEVLRLOTE"));
		contratoVO.setProperty("LTVPRECOVENDIDO", vo.getProperty("PPVVALORPROPOSTA"));
		// Each commission is the lot value times a percentage of the subdivision, rounded to 2
		// places. For example, 100000 with LOTRECAADM 5 gives 100000 × 5/100 = 5000.00. The next
		// three lines do the same with LOTSINAL, LOTRECAPARCEIRO and LOTARRAS.
		contratoVO.setProperty("LTVRECAADM", BigDecimalUtil.getRounded(loteVO.asBigDecimalOrZero("LTEVLRLOTE").multiply(BigDecimalUtil.divide(loteamVO.asBigDecimalOrZero("LOTRECAADM"), BigDecimal.valueOf(100), 64)), 2));
		contratoVO.setProperty("LTVRECACORRETOR", BigDecimalUtil.getRounded(loteVO.asBigDecimalOrZero("LTEVLRLOTE").multiply(BigDecimalUtil.divide(loteamVO.asBigDecimalOrZero("LOTSINAL"), BigDecimal.valueOf(100), 64)), 2));
		contratoVO.setProperty("LTVRECAFRANQUIA", BigDecimalUtil.getRounded(loteVO.asBigDecimalOrZero("LTEVLRLOTE").multiply(BigDecimalUtil.divide(loteamVO.asBigDecimalOrZero("LOTRECAPARCEIRO"), BigDecimal.valueOf(100), 64)), 2));
		contratoVO.setProperty("LTVADIANTAMENTO", BigDecimalUtil.getRounded(loteVO.asBigDecimalOrZero("LTEVLRLOTE").multiply(BigDecimalUtil.divide(loteamVO.asBigDecimalOrZero("LOTARRAS"), BigDecimal.valueOf(100), 64)), 2));

		// Discount = list price − sold price, set only when positive: 100000 − 95000 stores
		// 5000.00. A sold price equal to or above the list price leaves LTVDESCONTO unset.
		BigDecimal vlrDesc = contratoVO.asBigDecimalOrZero("LTVPRECODOLOTE").subtract(contratoVO.asBigDecimalOrZero("LTVPRECOVENDIDO"));
		if (BigDecimal.ZERO.compareTo(vlrDesc) < 0) {
			contratoVO.setProperty("LTVDESCONTO", BigDecimalUtil.getRounded(vlrDesc, 2));
		}

		// The first installment falls one calendar month after the proposal date copied into
		// LTVDATADAVENDA.
		contratoVO.setProperty("LTVPRIMEIRAPARCELA", TimTimeUtils.add(contratoVO.asTimestamp("LTVDATADAVENDA"), Calendar.MONTH, 1));

		// The lot is persisted as DI before the contract is created. Afterwards it is set back to
		// RE whenever the wrapper does not already hold RE.
		loteVO.setProperty("LTESITUACAO", "DI");
		loteVO.persist();

		// The created entity replaces the local VO so that its LTVCODIGO can be linked to the
		// buyer below.
		contratoVO = dwf.createEntity("TimContratoVendaLote", contratoVO);

		if (!"RE".equals(loteVO.asString("LTESITUACAO"))) {
			loteVO.setProperty("LTESITUACAO", "RE");
			loteVO.persist();
		}

		String cpf = vo.asString("PPVCPFCNPJ");
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT CODPARC ");
		sql.append(" FROM TGFPAR ");
		sql.append(" WHERE CGC_CPF = ? ");
		ResultSetVisitor rset = new ResultSetVisitor();
		Query query = new Query(sql.toString(), cpf, rset);
		query.execute();

		// Zero or several partners with the document leave the contract with no buyer. The single
		// buyer is marked to receive a boleto.
		if (rset.getRows().size() == 1) {
			DynamicVO compradorVO = dwf.getDefaultValueObjectInstance("TimCompradorLote");
			compradorVO.setProperty("LVCCONTRATO", contratoVO.getProperty("LTVCODIGO"));
			compradorVO.setProperty("LVCCLIENTE", rset.getFirstValue("CODPARC"));
			compradorVO.setProperty("LVCBOLETO", "S");

			dwf.createEntity("TimCompradorLote", compradorVO);
		}

	}

	/**
	 * Finds partners by the already-normalized document. Only when exactly one matches are its
	 * non-null mapped proposal values copied over and persisted; otherwise nothing changes.
	 */
	private void atualizarParceiro(DynamicVO vo) throws Exception {

		String cpf = vo.asString("PPVCPFCNPJ");
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT CODPARC ");
		sql.append(" FROM TGFPAR ");
		sql.append(" WHERE CGC_CPF = ? ");
		ResultSetVisitor rset = new ResultSetVisitor();
		Query query = new Query(sql.toString(), cpf, rset);
		query.execute();

		if (rset.getRows().size() == 1) {
			EntityFacadeW dwf = EntityFacadeW.newDWF();

			WrapperVO parcVO = dwf.findEntityByPrimaryKey("Parceiro", rset.getFirstValue("CODPARC"));

			Map<String, String> deparaParPpv = getDeparaParPpv();
			Object value = null;
			for (Map.Entry<String, String> e : deparaParPpv.entrySet()) {
				value = vo.getProperty(e.getValue());
				if (value != null) {
					parcVO.setProperty(e.getKey(), value);
				}
			}

			parcVO.persist();
		}

	}

	/**
	 * Counts regions with this code that are marked analytic. A count below 1, meaning the region
	 * is missing or not analytic, throws with the caller's message.
	 */
	private void validarRegiaoAnalitica(BigDecimal codReg, String errorMsg) throws Exception {

		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT COUNT(*) QTD ");
		sql.append(" FROM TSIREG ");
		sql.append(" WHERE CODREG = ? ");
		sql.append(" AND ANALITICA = 'S' ");

		ResultSetVisitor rset = new ResultSetVisitor();
		Query query = new Query(sql.toString(), codReg, rset);

		query.execute();

		if (BigDecimal.ONE.compareTo((BigDecimal) rset.getFirstValue("QTD")) > 0) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "TIM_E00775", new MGEModelException(errorMsg));
		}
	}

	/**
	 * Keys are partner columns and values are proposal fields, e.g. PPVTELEFONE1 fills TELEFONE
	 * and PPVCELULAR fills FAX. A new map is built on each call.
	 */
	private Map<String, String> getDeparaParPpv() {
		Map<String, String> deparaParPpv = new HashMap<>();
		deparaParPpv.put("NOMEPARC", "PPVPROSPECT");
		deparaParPpv.put("CGC_CPF", "PPVCPFCNPJ");
		deparaParPpv.put("CODCID", "PPVCIDADE");
		deparaParPpv.put("SEXO", "PPVSEXO");
		deparaParPpv.put("EMAIL", "PPVEMAIL");
		deparaParPpv.put("TELEFONE", "PPVTELEFONE1");
		deparaParPpv.put("FAX", "PPVCELULAR");

		return deparaParPpv;
	}

	private LogCadastroMgm getLog(PersistenceEvent e) throws Exception {
		LogCadastroMgm logMgm = new LogCadastroMgm(e);
		logMgm.setFieldUsuInclusao("PPVUSUINCLUSAO");
		logMgm.setFieldUsuAlteracao("PPVUSUALTERACAO");
		logMgm.setFieldDhInclusao("PPVDHINCLUSAO");
		logMgm.setFieldDhAlteracao("PPVDHALTERACAO");
		return logMgm;
	}

}
